/*
 * Activation screen that hosts one of four fragments in R.id.container and swaps them through
 * showStep; getActiveStep reads back which tagged fragment is visible. onCreate loads a country
 * list from the flags.json asset, and the country picker dialog (id 0) uses it to set the phone
 * field's mask, hint and prefix. setupMenu rebuilds the options menu each time it is prepared,
 * hiding items by the current step and the saved language, and picking a language saves it and
 * restarts the activity. Managed dialogs 18, 19 and 20 make up the PIN flow: entry form, progress
 * while sending, and the result.
 */
package solrato.iTaxi.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;

import app.taxi.ActivateFragment;
import app.taxi.ActivationFragment;
import app.taxi.AppConfig;
import app.taxi.CountryInfo;
import app.taxi.LocaleContextWrapper;
import app.taxi.MenuAdapter;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormMainActivate extends AppCompatActivity{
    public String placeholder = "";
    public String language;
    public Locale locale;
    /**
     * Progress dialog created for id 19; dialog 20 also uses this reference, so dialog 19 must
     * have been created first.
     */
    public ProgressDialog sdialog = null;


    /**
     * Default preferences, assigned only in setupMenu; setLanguage writes through it, which works
     * because a language item can only be picked after the menu has been built.
     */
    public SharedPreferences prefs;
    // Список стран для выбора в комбо бокса
    public ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>();

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            if (intent.getExtras()!=null)
            {
                // A new intent with extras switches to the activation step only when no tagged
                // fragment is visible; any exception here is ignored.
                if (getActiveStep() == -1) showStep(4);
            }
        }
        catch ( Exception ex1){
        }

    }



    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }



    // Установка интерфейса раскладки по языкам
    public final void setLanguage(String locale_str) {
        // Saves the choice under "lang", the key setupMenu reads to hide the current language's
        // menu item.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lang",locale_str);
        editor.apply();
        editor.commit();


        locale = new Locale(locale_str);

        // Sets the JVM default locale and applies it to the current resources, through
        // createConfigurationContext on API 24 and later and updateConfiguration before that.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        final Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getApplicationContext().createConfigurationContext(configuration);
        } else {
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }


        // Starts a fresh instance and finishes this one so every view is rebuilt, and
        // attachBaseContext runs again for the new instance.
        Intent intent = new Intent(this, FormMainActivate.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because the framework only accepts window features
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_form_activate);

        // Чтение списка стран
        InputStream is;
        try {
            is = getAssets().open("flags.json");
            // available() sizes the buffer for the whole asset, and one read fills it.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json_txt = new String(buffer, "UTF-8");
            JSONArray jarray = new JSONArray(json_txt);

            // Every entry needs icon, name, prefix, mask, hint and an integer is_default. A
            // missing key throws and ends the loop, keeping only the countries already added, and
            // an unreadable asset leaves the list empty. Countries are kept in file order, so
            // picker positions index straight into the list.
            for (int i=0; i < jarray.length(); i++) {
                JSONObject object = jarray.getJSONObject(i);

                CountryInfo country_info = new CountryInfo();
                country_info.icon = object.getString("icon");
                country_info.name = object.getString("name");

                country_info.prefix = object.getString("prefix");
                country_info.mask = object.getString("mask");
                country_info.hint = object.getString("hint");

                country_info.isDefault = object.getInt("is_default");

                countries.add(country_info);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);

        // Step 4 (ActivateFragment) is the first screen, and invalidateOptionsMenu then asks for
        // the menu to be rebuilt against it.
        showStep(4);
        invalidateOptionsMenu();


        //ЗАПРОС РАЗРЕШЕНИЯ
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    123);
        }

    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        // Managed dialogs by id: 18 is the account activation form, 19 a non-cancelable progress
        // dialog, 20 the PIN result and 0 the country picker; any other id returns null.
        if (id == 18) {
            View fillFormActvity = getLayoutInflater().inflate(R.layout.account_activate, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(fillFormActvity);
            return builder.create();
        }

        if (id == 19) {
            sdialog = new ProgressDialog(this);
            sdialog.setMessage(getResources().getString(R.string.TitleSendPIN));
            sdialog.setCancelable(false);

            return sdialog;
        }

        if (id == 20) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Relies on dialog 19 having been created already, since sdialog is set only there;
            // the bundle must also carry Result and MessageText.
            sdialog.setCancelable(false);

            int pin_result_bundle = bundle.getInt("Result");
            String pin_err_info = bundle.getString("MessageText");

            // Result 1 means success and gets one button that closes the dialog. Any other value
            // appends the retry prompt and offers Yes, which reopens the form (18), or No, which
            // just closes.
            if (pin_result_bundle == 1) {
                builder.setMessage(pin_err_info);
                builder.setTitle(R.string.activate_appl);
                builder.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Managed dialogs are cached by id, so removing 20 makes the next
                        // showDialog(20) build a new one from the new bundle's text.
                        removeDialog(20);
                    }
                });
            }
            else {
                builder.setMessage(pin_err_info + "\n" + getString(R.string.Tryagain));
                builder.setTitle(R.string.activate_appl);
                builder.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        removeDialog(20);
                        showDialog(18);
                    }
                });

                builder.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        removeDialog(20);
                    }
                });
            }

            return builder.create();
        }

        if (id == 0) {

            View layout = getLayoutInflater().inflate(R.layout.dialog_main_menu,
                    (ViewGroup) findViewById(R.id.main_menu_listView));
            ListView menu_listview = layout.findViewById(R.id.main_menu_listView);
            TextView Menu_text_filter = layout.findViewById(R.id.textView6);
            // Clears the filter label each time the picker is built.
            Menu_text_filter.setText("");


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            //----- Задаем источник для списка........
            menu_listview.setAdapter(new MenuAdapter(this,countries));
            // Rows appear in countries order, so a clicked position is the same index in that
            // list.
            menu_listview.setOnItemClickListener(countryClickListener);


            builder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            return builder.create();
        }

        return null;
    }
    public AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
            try {
                // Removed rather than dismissed, so the cached picker is rebuilt on the next
                // showDialog(0).
                removeDialog(0);

                CountryInfo ci = countries.get(position);

                MaskedEditText editText = (MaskedEditText) findViewById(R.id.edit_enter_phone);
                // The chosen country's mask, hint and dial prefix replace those of the phone
                // field, with the prefix becoming the field's starting text; any failure here is
                // ignored.
                editText.setMask(countries.get(position).mask);
                editText.setHint(countries.get(position).hint);
                editText.setText(countries.get(position).prefix);

            } catch (Exception ex) {
            }
        }
    };


    public final void setupMenu(Menu menu) {
        // Clearing and re-inflating on every call means items hidden for an earlier step or
        // language never carry over.
        menu.clear();


        getMenuInflater().inflate(R.menu.menu_sel_lang_all, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "ru" when no language has been saved.
        language = prefs.getString("lang", "ru");
        int activeStep = getActiveStep();

        // Only items inside submenus are touched; each is first made visible and then hidden by
        // the rules below.
        for (int k = 0; k < menu.size(); k++)
            if (menu.getItem(k).getSubMenu() != null)
                for (int j = 0; j < menu.getItem(k).getSubMenu().size(); j++) {
                    MenuItem subItem = menu.getItem(k).getSubMenu().getItem(j);
                    subItem.setVisible(true);

                    // For example, with language "en" on step 4 the restore, activate-PIN and
                    // English items are hidden, while registration and the other languages stay
                    // visible. On step 2, registration is hidden instead of activate-PIN.
                    if ((activeStep == 2) && (menu.getItem(k).getSubMenu().getItem(j).getItemId() == R.id.menu_reg))
                        menu.getItem(k).getSubMenu().getItem(j).setVisible(false);

                    if ((menu.getItem(k).getSubMenu().getItem(j).getItemId() == R.id.menu_restore)) // Пункт восстановления всегда скрыт
                        menu.getItem(k).getSubMenu().getItem(j).setVisible(false);

                        if ((activeStep == 4) && (menu.getItem(k).getSubMenu().getItem(j).getItemId() == R.id.menu_activate_pin))
                            menu.getItem(k).getSubMenu().getItem(j).setVisible(false);

                    if ((language.equals("ru")) && (menu.getItem(k).getSubMenu().getItem(j).getItemId() == R.id.menu_lang_ru))
                        menu.getItem(k).getSubMenu().getItem(j).setVisible(false);

                    if ((language.equals("az")) && (menu.getItem(k).getSubMenu().getItem(j).getItemId() == R.id.menu_lang_az))
                        menu.getItem(k).getSubMenu().getItem(j).setVisible(false);

                    if ((language.equals("en")) && (menu.getItem(k).getSubMenu().getItem(j).getItemId() == R.id.menu_lang_en))
                        menu.getItem(k).getSubMenu().getItem(j).setVisible(false);

                    if ((language.equals("bg")) && (menu.getItem(k).getSubMenu().getItem(j).getItemId() == R.id.menu_lang_bg))
                        menu.getItem(k).getSubMenu().getItem(j).setVisible(false);
                }
    }


    @Override
    public void onBackPressed() {

        getActiveStep();
        // Reports cancellation to any caller that started this activity for a result.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu callbacks run setupMenu, so the menu matches the current step and language
        // whenever it is prepared.
        setupMenu(menu);
        return true;
    }

    public synchronized void showStep(int activeStep) {
        FragmentManager fm = getFragmentManager();


        try {
            // Clears any fragment at R.id.map from both fragment managers before a step is shown;
            // failures are only logged.
            if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.map)).commit();
            }
            if (getFragmentManager().findFragmentById(R.id.map) != null)
                fm.beginTransaction().remove(getFragmentManager().findFragmentById(R.id.map)).commit();

        } catch (Exception ex) {
            Log.e("iTaxi", "++" + ex.getMessage());
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String uuid_anket = prefs.getString("UUIDAnket", "");


        // The saved UUIDAnket decides between steps 1 and 2: without it a request for 2 becomes 1,
        // and with it a request for 1 becomes 2, so showStep(1) after a questionnaire exists opens
        // FormAnket.
        if (uuid_anket.equals("") && (activeStep == 2)) activeStep = 1;
        if (!uuid_anket.equals("") && (activeStep == 1)) activeStep = 2;


        // Each step replaces the container under a tag that getActiveStep looks up; a value
        // outside 1 to 4 changes nothing.
        if (activeStep == 1) {
            ActivationFragment activateFragment = new ActivationFragment();
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.replace(R.id.container, activateFragment, "ActivateAnket");
            ft2.commit();
        }

        if (activeStep == 2) {
            FormAnket wallet_fragment = new FormAnket();
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.replace(R.id.container, wallet_fragment, "Anket");
            ft2.commit();
        }

        if (activeStep == 3) {

            FormEnterPhoneAndPIN restore_fragment = new FormEnterPhoneAndPIN();
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.replace(R.id.container, restore_fragment, "Restore");
            ft2.commit();
        }

        if (activeStep == 4) {

            ActivateFragment activate_app = new ActivateFragment();
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.replace(R.id.container, activate_app, "ActivateApp");
            ft2.commit();
        }

    }



    public FormMainActivate() {
        // Handler bound to the looper of the thread that constructs the activity; it dispatches on
        // arg1: 3 for server replies, 24 for the activation result and 25 to open the PIN form.
        new Handler() {


            @Override
            public void handleMessage(Message msg) {

                // Any exception from these branches is swallowed by the outer catch.
                try {

                    if (msg.arg1 == 3) {
                        String action_name = msg.getData().getString("ActionName");

                        if (action_name.equals("LoadQuestionnaire")) {

                            if (msg.arg2 == 10) {
                                try {
                                    JSONObject object = new JSONObject(msg.getData().getString("MessageText"));
                                    String result = (String) object.get("result");
                                    String err_txt = (String) object.get("err_txt");


                                    // A "worked" reply to LoadQuestionnaire with arg2 10 stores
                                    // tmp_key as KEY3, both in default preferences and through
                                    // AppConfig.saveKey3.
                                    if (result.equals("worked")) {
                                        String tmp_key = (String) object.get("tmp_key");
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FormMainActivate.this).edit();
                                        editor.putString("KEY3", tmp_key);
                                        editor.apply();
                                        editor.commit();
                                        AppConfig.saveKey3(tmp_key, FormMainActivate.this);

                                        String message_restart = getString(R.string.restat_app);
                                    }
                                } catch (JSONException e) {
                                    Log.d("iTaxi", "JSON :" + e.getMessage());
                                    return;
                                }
                            }
                        }
                    }
                    /* Обработчик сообщений от потока активации приложения*/
                    if (msg.arg1 == 24) {
                        Log.e("iTaxi", "Собщения от потока активации приложения");


                        // Closes the progress dialog, then passes arg2 as Result together with the
                        // message text to dialog 20, which picks its buttons from that Result.
                        FormMainActivate.this.removeDialog(19); // Удалить сообщение окна проверка пин

                        Bundle bundle = new Bundle();//переносим данные из обработчика в диалог

                        bundle.putInt("Result", msg.arg2);
                        bundle.putString("MessageText", msg.getData().getString("MessageText"));
                        FormMainActivate.this.showDialog(20, bundle);
                    }

                    /* Открытие окна ввода PIN кода */
                    if (msg.arg1 == 25) {
                        Log.e("iTaxi", "Открыте окна с вводом PIN кода");
                        // Opens the PIN entry form built by onCreateDialog for id 18.
                        FormMainActivate.this.showDialog(18);
                    }
                } catch (Exception ex) {

                }
            }
        };
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();


        if (itemId == R.id.call_taxi) {
            // The call item opens the dialer through ACTION_VIEW with a tel: URI.
            Uri number = Uri.parse(String.format("tel:+70000000000"));
            Intent dial = new Intent(Intent.ACTION_VIEW, number);
            startActivity(dial);
        }

        // Registration, restore and activation items map to steps 2, 3 and 4; the language items
        // go through setLanguage, which restarts the activity.
        if (itemId == R.id.menu_reg) {
            showStep(2);
        }

        if (itemId == R.id.menu_restore) {
            showStep(3);
        }

        if (itemId == R.id.menu_activate_pin) {
            showStep(4);
        }

        if (itemId == R.id.menu_lang_ru) {
            setLanguage("ru");

        }

        if (itemId == R.id.menu_lang_az) {
            setLanguage("az");

        }

        if (itemId == R.id.menu_lang_en) {
            setLanguage("en");

        }

        if (itemId == R.id.menu_lang_bg) {
            setLanguage("bg");

        }

        // Asks for the menu to be rebuilt after any selection, so item visibility follows the new
        // step or language.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the step of the first visible tagged fragment, checked in the order ActivateAnket,
     * Anket, Restore, ActivateApp, or -1 if none is visible; ActivateAnket and Anket both report
     * 2. Because fragment commits run later, a call right after showStep can still see the
     * previous fragment.
     */
    public int getActiveStep() {
        FragmentManager fm = getFragmentManager();
        Fragment f11 = fm.findFragmentByTag("ActivateAnket");
        if ((f11 != null && f11.isVisible())) return 2;

        FragmentManager fm2 = getFragmentManager();
        Fragment f2 = fm2.findFragmentByTag("Anket");
        if ((f2 != null && f2.isVisible())) return 2;

        FragmentManager fm3 = getFragmentManager();
        Fragment f3 = fm3.findFragmentByTag("Restore");
        if ((f3 != null && f3.isVisible())) return 3;

        FragmentManager fm4 = getFragmentManager();
        Fragment f4 = fm4.findFragmentByTag("ActivateApp");
        if ((f4 != null && f4.isVisible())) return 4;
        return -1;
    }
}
