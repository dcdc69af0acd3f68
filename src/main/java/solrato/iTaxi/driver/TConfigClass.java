/*
 * Builds the driver settings screen in code on a framework PreferenceActivity; each choice is
 * stored in the default SharedPreferences under the key set here. onCreate first applies the theme
 * saved under "UseInthernalTheme", then inserts a toolbar above the list and adds the preference
 * tree. Choosing value "1" for the external printer or the lantern starts a Bluetooth flow.
 * Request codes 2 and 4 ask for Bluetooth to be switched on, and 1 and 3 open DeviceListActivity.
 * onActivityResult then stores the returned address as PrintDeviceAddress or LanternDeviceAddress.
 * The font and sound subscreens each have a "use default" checkbox that disables their detail
 * entries.
 */
package solrato.iTaxi.driver;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.taxi.LocaleContextWrapper;

import java.util.ArrayList;
import java.util.List;

import solrato.iTaxi.R;

import app.taxi.ExceptionLogger;

public class TConfigClass extends PreferenceActivity {

    /**
     * Set by the printer and lantern change listeners from getDefaultAdapter; it is null on a
     * device without Bluetooth, which they report with a toast instead of starting any request.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * No menu items are inflated; this only turns on the up arrow in the action bar, whose press
     * onOptionsItemSelected handles by finishing the activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        ActionBar ab = getActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    /**
     * The base context is wrapped before super.attachBaseContext because the activity's resources
     * are tied to the context attached here, so strings and titles built in onCreate come out in
     * the locale that LocaleContextWrapper applies.
     */
    @Override
    public void attachBaseContext(Context base) {
        Context context = LocaleContextWrapper.wrapWithLocale(base);
        super.attachBaseContext(context);
    }

    /**
     * Request codes form a two-step chain for each device kind: 2 (Bluetooth enabled for the
     * printer) leads to 1 (printer picked), and 4 (enabled for the lantern) leads to 3 (lantern
     * picked). Any result other than RESULT_OK ends the chain and leaves the stored address
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1:
                if (resultCode==RESULT_OK){
                    // DeviceListActivity returns the chosen device in the "DeviceAddress" extra;
                    // apply() writes it asynchronously to the same default preferences the rest of
                    // the screen uses.
                    String address = data.getExtras().getString("DeviceAddress");
                    Log.v("iTaxi_Conf", "Coming incoming address " + address);
                    SharedPreferences.Editor editor_p_obj = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor_p_obj.putString("PrintDeviceAddress", address);
                    editor_p_obj.apply();
                }break;

            case 2:
                if (resultCode==RESULT_OK){
                    Log.v("iTaxi_Conf", "REQUEST_CONNECT_DEVICE " );
                    // Bluetooth is now on, so the picker is opened with code 1 and its result
                    // lands in the printer branch above.
                    Intent serverIntent = new Intent(this,DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                } break;

            case 3:
                if (resultCode==RESULT_OK){
                    String address = data.getExtras().getString("DeviceAddress");
                    Log.v("iTaxi_Conf", "Coming incoming address " + address);
                    SharedPreferences.Editor editor_p_obj = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor_p_obj.putString("LanternDeviceAddress", address);
                    editor_p_obj.apply();
                } break;

            case 4:
                if (resultCode==RESULT_OK){
                    Log.v("iTaxi_Conf", "REQUEST_CONNECT_DEVICE " );
                    // Same as the printer case, but code 3 routes the picked address to the
                    // lantern key.
                    Intent serverIntent = new Intent(this,DeviceListActivity.class);
                    startActivityForResult(serverIntent, 3);
                } break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // ListPreference stores strings, so the theme index is parsed here; "0" (the default)
        // leaves the manifest theme, while "1" and "2" choose dark or light.
        int  selectedTheme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("UseInthernalTheme", "0"));
        // A framework activity: the dark and light framework themes give it the action bar that
        // the AppCompat screens' BlackTheme/WhiteTheme (NoActionBar, for their own toolbar) leave out.
        if (selectedTheme==1) setTheme(android.R.style.Theme_Material);
        if (selectedTheme==2) this.setTheme(android.R.style.Theme_Material_Light);

        // setTheme must come before super.onCreate, because the window and its views are created
        // with whatever theme is current at that point.
        super.onCreate(savedInstanceState);


        // Climbs three parents from the framework list to the LinearLayout that holds it; the cast
        // requires that ancestor to be a LinearLayout in the framework layout.
        LinearLayout root0 = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated with attachToRoot false so it can be inserted at index 0, which places the
        // toolbar above the list rather than after it.
        Toolbar bar0 = (Toolbar) LayoutInflater.from(TConfigClass.this).inflate(R.layout.settings_toolbar, root0, false);
        root0.addView(bar0, 0); // insert at top
        bar0.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TConfigClass.this.finish();
            }
        });


        // Every preference added below binds to the default SharedPreferences by its key;
        // setDefaultValue only takes effect when that key has no stored value yet.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);


        PreferenceCategory categ = new PreferenceCategory(this);
        categ.setKey("categ1");
        categ.setTitle(R.string.Order_1);
        categ.setSummary(R.string.PropOrder);
        root.addPreference(categ);

        // If building any preference throws, the exception is logged and the screen keeps whatever
        // preferences were added before the failure.
        try {
            CheckBoxPreference cb = new CheckBoxPreference(this);
            cb.setKey("ListShowTimeOrder");
            cb.setSummary(R.string.ListShowTimeOrder);
            cb.setDefaultValue(Boolean.TRUE);
            categ.addPreference(cb);


            PreferenceCategory categ_mt = new PreferenceCategory(this);
            categ_mt.setKey("mini_taxo");
            categ_mt.setTitle(R.string.MinTaxoCaption);
            root.addPreference(categ_mt);


            // Entries and values are parallel arrays: choosing the n-th caption stores "n", so
            // MinTaxoPos2 saves "2".
            ListPreference PrintLst = new ListPreference(this);
            PrintLst.setKey("MiniTaxoPos");
            PrintLst.setSummary(R.string.MinTaxoPos);
            List list_pr = new ArrayList();
            list_pr.add(getResources().getString(R.string.MinTaxoPos0));
            list_pr.add(getResources().getString(R.string.MinTaxoPos1));
            list_pr.add(getResources().getString(R.string.MinTaxoPos2));
            list_pr.add(getResources().getString(R.string.MinTaxoPos3));

            CharSequence[] pr_values = {"0", "1", "2", "3"};
            CharSequence[] pr_list = new CharSequence[list_pr.size()];
            // The copy keeps the list order, which must match pr_values index for index.
            for (int n = 0; n < list_pr.size(); n++)
                pr_list[n] = (CharSequence) list_pr.get(n);

            PrintLst.setEntries(pr_list);
            PrintLst.setEntryValues(pr_values);
            PrintLst.setDefaultValue("0");
            categ_mt.addPreference(PrintLst);


            PreferenceCategory CategSMS = new PreferenceCategory(this);
            CategSMS.setKey("ConfigTxtMessage");
            CategSMS.setTitle(R.string.ConfigTxtMessage);
            root.addPreference(CategSMS);
            CheckBoxPreference cbSMS = new CheckBoxPreference(this);
            cbSMS.setKey("ParamDelTxtMessage");
            cbSMS.setSummary(R.string.ParamDelTxtMessage);
            cbSMS.setDefaultValue(Boolean.TRUE);
            CategSMS.addPreference(cbSMS);

            PreferenceCategory categ_pref_fonts = new PreferenceCategory(this);
            categ_pref_fonts.setKey("ConfigPrefFonts");
            categ_pref_fonts.setTitle(R.string.ConfigFonts);
            root.addPreference(categ_pref_fonts);

            PreferenceScreen root_pref_fonts = getPreferenceManager().createPreferenceScreen(this);
            root_pref_fonts.setKey("screen");
            root_pref_fonts.setSummary(R.string.ConfigFontsProgram);

            // Declared final because the click listener below reads it together with the three
            // font fields.
            final CheckBoxPreference cb_pref_fonts = new CheckBoxPreference(this);
            cb_pref_fonts.setKey("UseDefConfigFonts");
            cb_pref_fonts.setTitle(R.string.UseDefault);
            cb_pref_fonts.setDefaultValue(Boolean.TRUE);
            root_pref_fonts.addPreference(cb_pref_fonts);

            final EditTextPreference BaseButtonFontSize = new EditTextPreference(this);
            BaseButtonFontSize.setDefaultValue("0");
            // Only the keyboard is limited to digits; EditTextPreference still saves the text as a
            // string, "0" by default.
            BaseButtonFontSize.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            BaseButtonFontSize.setKey("BaseButtonFontSize");
            BaseButtonFontSize.setSummary(R.string.BaseButtonFontSize);
            root_pref_fonts.addPreference(BaseButtonFontSize);

            final EditTextPreference ShowTaxoFont = new EditTextPreference(this);
            ShowTaxoFont.setDefaultValue("0");
            ShowTaxoFont.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            ShowTaxoFont.setKey("ShowTaxoFont");
            ShowTaxoFont.setSummary(R.string.ShowOrderBaseFont);
            root_pref_fonts.addPreference(ShowTaxoFont);

            final EditTextPreference ShowOrdersListFont = new EditTextPreference(this);
            ShowOrdersListFont.setDefaultValue("0");
            ShowOrdersListFont.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            ShowOrdersListFont.setKey("ShowOrdersListBaseFont");
            ShowOrdersListFont.setSummary(R.string.ShowOrdersListBaseFont);
            ShowOrdersListFont.getEditText().setHint("+к шрифту");
            root_pref_fonts.addPreference(ShowOrdersListFont);

            root.addPreference(root_pref_fonts);

            // A CheckBoxPreference flips its state before calling this listener, so isChecked
            // already holds the new value. If it is checked (use defaults), the three font sizes
            // are disabled. Returning false lets the normal click handling continue.
            cb_pref_fonts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (cb_pref_fonts.isChecked()){
                        BaseButtonFontSize.setEnabled(false);
                        ShowTaxoFont.setEnabled(false);
                        ShowOrdersListFont.setEnabled(false);
                    } else {
                        BaseButtonFontSize.setEnabled(true);
                        ShowTaxoFont.setEnabled(true);
                        ShowOrdersListFont.setEnabled(true);
                    }
                    return false;
                }
            });

            // The listener fires only on clicks, so the enabled state is also synced once here
            // from the stored checkbox value (true when unset), which greys out the font fields on
            // first open.
            if (cb_pref_fonts.isChecked()){
                BaseButtonFontSize.setEnabled(false);
                ShowTaxoFont.setEnabled(false);
                ShowOrdersListFont.setEnabled(false);
            } else {
                BaseButtonFontSize.setEnabled(true);
                ShowTaxoFont.setEnabled(true);
                ShowOrdersListFont.setEnabled(true);
            }

            PreferenceCategory categ_sound = new PreferenceCategory(this);
            categ_sound.setKey("ConfigPrefSound");
            categ_sound.setTitle(R.string.ConfigPrefSound);
            root.addPreference(categ_sound);

            PreferenceScreen root_sound = getPreferenceManager().createPreferenceScreen(this);
            root_sound.setKey("screenConfigPrefSound");
            root_sound.setSummary(R.string.ConfigPrefSound);

            final CheckBoxPreference cb_sound = new CheckBoxPreference(this);
            cb_sound.setKey("UseDefConfigSound");
            cb_sound.setTitle(R.string.UseDefault);
            cb_sound.setDefaultValue(Boolean.TRUE);
            cb_sound.setChecked(true);
            root_sound.addPreference(cb_sound);

            // setShowSilent adds a silent choice to the ringtone picker; the three ringtone
            // entries form the group that cb_sound switches on and off.
            final RingtonePreference NewOrderInListSound = new RingtonePreference(this);
            NewOrderInListSound.setKey("NewOrderList");
            NewOrderInListSound.setShowSilent(true);
            NewOrderInListSound.setDefaultValue("Silent");
            NewOrderInListSound.setTitle(R.string.NewOrderList);
            root_sound.addPreference(NewOrderInListSound);

            final RingtonePreference ToPointSound = new RingtonePreference(this);
            ToPointSound.setKey("InComeNewOrder");
            ToPointSound.setShowSilent(true);
            ToPointSound.setDefaultValue("Silent");
            ToPointSound.setTitle(R.string.InComeNewOrder);
            root_sound.addPreference(ToPointSound);

            final RingtonePreference OnPointSound = new RingtonePreference(this);
            OnPointSound.setKey("OnChangeStatusOrder");
            OnPointSound.setShowSilent(true);
            OnPointSound.setDefaultValue("Silent");
            OnPointSound.setTitle(R.string.OnChangeStatusOrder);
            root_sound.addPreference(OnPointSound);

            // The chat sound checkbox is not part of the group that cb_sound disables, so it stays
            // editable whatever the "use default" state is.
            CheckBoxPreference cb_chat_sound = new CheckBoxPreference(this);
            cb_chat_sound.setKey("PlayChatSound");
            cb_chat_sound.setTitle(R.string.PlayChatSound);
            cb_chat_sound.setDefaultValue(Boolean.TRUE);
            cb_chat_sound.setChecked(true);
            root_sound.addPreference(cb_chat_sound);

            root.addPreference(root_sound);

            // Same pattern as the font checkbox: the new checked state disables the three ringtone
            // pickers, and returning false keeps default click handling.
            cb_sound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (cb_sound.isChecked()) {
                        NewOrderInListSound.setEnabled(false);
                        ToPointSound.setEnabled(false);
                        OnPointSound.setEnabled(false);
                    } else {
                        NewOrderInListSound.setEnabled(true);
                        ToPointSound.setEnabled(true);
                        OnPointSound.setEnabled(true);
                    }
                    return false;
                }

            });

            // Initial sync from the stored "UseDefConfigSound" value, since the listener only runs
            // on later clicks.
            if (cb_sound.isChecked()) {
                NewOrderInListSound.setEnabled(false);
                ToPointSound.setEnabled(false);
                OnPointSound.setEnabled(false);
            } else {
                NewOrderInListSound.setEnabled(true);
                ToPointSound.setEnabled(true);
                OnPointSound.setEnabled(true);
            }


            CheckBoxPreference Refresh = new CheckBoxPreference(this);
            Refresh.setKey("SilentRefresh");
            Refresh.setSummary(R.string.SilentRefresh);
            Refresh.setDefaultValue(Boolean.TRUE);
            categ_sound.addPreference(Refresh);

            PreferenceCategory theme_categ = new PreferenceCategory(this);
            theme_categ.setKey("categ2");
            theme_categ.setTitle(R.string.Themes);
            root.addPreference(theme_categ);
            ListPreference ThemesLst = new ListPreference(this);
            // This key is the one read at the top of onCreate, so a new theme is applied only the
            // next time this screen is created.
            ThemesLst.setKey("UseInthernalTheme");
            ThemesLst.setSummary(R.string.InthernalTheme);
            List list1 = new ArrayList();
            list1.add(getResources().getString(R.string.ThemeDefaulth));
            list1.add(getResources().getString(R.string.ThemeBlack));
            list1.add(getResources().getString(R.string.ThemeWhite));
            // The stored value is the entry index: "0" default, "1" dark, "2" light, in the order
            // of the entries above.
            CharSequence[] theme_values = {"0", "1", "2"};
            CharSequence[] theme_list = new CharSequence[list1.size()];
            for (int n = 0; n < list1.size(); n++)
                theme_list[n] = (CharSequence) list1.get(n);
            ThemesLst.setEntries(theme_list);
            ThemesLst.setEntryValues(theme_values);
            ThemesLst.setDefaultValue("0");
            theme_categ.addPreference(ThemesLst);

            PreferenceCategory Categ4 = new PreferenceCategory(this);
            Categ4.setKey("categ3");
            Categ4.setTitle(R.string.Cartography);
            root.addPreference(Categ4);

            ListPreference GPSLst = new ListPreference(this);
            GPSLst.setKey("UseExtMap");
            GPSLst.setSummary(R.string.UseMap);
            List list2 = new ArrayList();
            list2.add(getResources().getString(R.string.OpenAnyMap));
            list2.add(getResources().getString(R.string.Shturmann));
            list2.add(getResources().getString(R.string.Progorod));
            list2.add(getResources().getString(R.string.YandexNavigator));
            list2.add(getResources().getString(R.string.YandexMap));
            list2.add(getResources().getString(R.string.CityGuideMapTaxi));
            list2.add(getResources().getString(R.string.CityGuideMap));
            list2.add(getResources().getString(R.string.GeoNet));
            list2.add(getResources().getString(R.string.bGeo));
            list2.add(getResources().getString(R.string.Sygic));
            list2.add(getResources().getString(R.string.Navitel));
            // Eleven values "0" to "10" match the eleven entries in order; the default "8" selects
            // the ninth entry, R.string.bGeo.
            CharSequence[] GPSValues = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
            CharSequence[] GPSList = new CharSequence[list2.size()];
            for (int n = 0; n < list2.size(); n++)
                GPSList[n] = (CharSequence) list2.get(n);
            GPSLst.setEntries(GPSList);
            GPSLst.setEntryValues(GPSValues);
            GPSLst.setDefaultValue("8");
            Categ4.addPreference(GPSLst);


            PreferenceCategory Categ6 = new PreferenceCategory(this);
            Categ6.setKey("categ6");
            Categ6.setTitle(R.string.EnergySaving);
            Categ6.setEnabled(true);
            root.addPreference(Categ6);
            CheckBoxPreference CheckEnergySaving = new CheckBoxPreference(this);
            CheckEnergySaving.setKey("IsScreenOn");
            CheckEnergySaving.setSummary(R.string.Screenon);
            CheckEnergySaving.setDefaultValue(Boolean.TRUE);
            Categ6.addPreference(CheckEnergySaving);


            PreferenceCategory Categ5 = new PreferenceCategory(this);
            Categ5.setKey("categ7");
            Categ5.setTitle(R.string.UsePrint);
            root.addPreference(Categ5);
            ListPreference PrintLstExt = new ListPreference(this);
            PrintLstExt.setKey("UseExtPrinter");
            PrintLstExt.setSummary(R.string.PrintSelect);
            List list3 = new ArrayList();
            list3.add(getResources().getString(R.string.Print0));
            list3.add(getResources().getString(R.string.Print1));
            CharSequence[] EPntVal = {"0", "1"};
            CharSequence[] EPntList = new CharSequence[list3.size()];
            for (int n = 0; n < list3.size(); n++)
                EPntList[n] = (CharSequence) list3.get(n);
            PrintLstExt.setDefaultValue("0");
            PrintLstExt.setEntries(EPntList);
            PrintLstExt.setEntryValues(EPntVal);
            Categ5.addPreference(PrintLstExt);

            // newValue is the entry value string; only "1" starts the Bluetooth flow. Returning
            // true saves the choice even when there is no adapter or the user later cancels the
            // enable or picker step, so "1" can be stored without a PrintDeviceAddress.
            PrintLstExt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.equals("1")) {
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter==null)
                        {
                            Toast.makeText(TConfigClass.this,"BlueTooth модуль не обнаружен", Toast.LENGTH_LONG).show();
                        } else{
                            if (!bluetoothAdapter.isEnabled())
                            {
                                // The system dialog asks the user to turn Bluetooth on; on
                                // RESULT_OK, code 2 in onActivityResult goes on to the device
                                // picker.
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 2);
                            } else
                            {
                                // Bluetooth is already on, so the enable step is skipped and the
                                // picker is opened at once with code 1.
                                Intent serverIntent = new Intent(TConfigClass.this,DeviceListActivity.class);
                                startActivityForResult(serverIntent, 1);
                            }

                        }
                    }
                    return true;
                }
            });

            PreferenceCategory CategLanternSet = new PreferenceCategory(this);
            CategLanternSet.setKey("categ8");
            CategLanternSet.setTitle(R.string.UseLanterForTaxi);
            root.addPreference(CategLanternSet);
            ListPreference UseLanternListPref = new ListPreference(this);
            UseLanternListPref.setKey("UseLanterForTaxi");
            UseLanternListPref.setSummary(R.string.LanterForTaxi);
            List list4 = new ArrayList();
            list4.add(getResources().getString(R.string.Lanter0));
            list4.add(getResources().getString(R.string.Lanter1));
            CharSequence[] LanternValues = {"0", "1"};
            CharSequence[] LanternsList = new CharSequence[list4.size()];
            for (int n = 0; n < list4.size(); n++)
                LanternsList[n] = (CharSequence) list4.get(n);
            UseLanternListPref.setEntries(LanternsList);
            UseLanternListPref.setEntryValues(LanternValues);
            UseLanternListPref.setDefaultValue("0");
            CategLanternSet.addPreference(UseLanternListPref);

            // Mirrors the printer listener, but uses codes 4 and 3 so that the picked address is
            // stored under LanternDeviceAddress.
            UseLanternListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.equals("1")) {
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter == null) {
                            Toast.makeText(TConfigClass.this, "BlueTooth модуль не обнаружен", Toast.LENGTH_LONG).show();
                        } else {
                            if (!bluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 4);
                            } else {
                                Intent serverIntent = new Intent(TConfigClass.this, DeviceListActivity.class);
                                startActivityForResult(serverIntent, 3);
                            }
                        }
                    }
                    return true;
                }
            });

            PreferenceCategory languages = new PreferenceCategory(this);
            languages.setKey("categ5");
            languages.setTitle(R.string.LangTitle);
            root.addPreference(languages);

            ListPreference language_cfg = new ListPreference(this);
            language_cfg.setKey("lang");
            language_cfg.setSummary(R.string.LangDialogTitle);

            // Display names and stored values are parallel: choosing "Russian" saves "ru" under
            // "lang", and "default" is used until a choice is made.
            CharSequence[] Values = {"Default", "English","Russian","Bulgarian","Azerbaijani"};
            CharSequence[] Values10 = {"default", "en","ru","bg","az"};
            language_cfg.setDefaultValue("default");
            language_cfg.setEntries(Values);
            language_cfg.setEntryValues(Values10);
            languages.addPreference(language_cfg);

            PreferenceCategory HelpTreeAbout = new PreferenceCategory(this);
            HelpTreeAbout.setKey("categ9");
            HelpTreeAbout.setTitle(R.string.Help);
            HelpTreeAbout.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    String mes = "Что нового?";
                    Toast toast = Toast.makeText(TConfigClass.this, mes, Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
                }
            });

            root.addPreference(HelpTreeAbout);
            Preference TestGPS = new Preference(this);
            TestGPS.setSummary(R.string.TestGPS);
            TestGPS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    String SearchPackage = "com.chartcross.gpstest";
                    Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(SearchPackage);
                    Intent ii = getPackageManager().getLaunchIntentForPackage(SearchPackage);
                    if (ii != null) {
                        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        // App not installed: open its store page instead
                        ii = new Intent(Intent.ACTION_VIEW);
                        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ii.setData(Uri.parse("market://details?id=" + SearchPackage));
                    }

                    startActivity(ii);
                    return false;
                }
            });

            HelpTreeAbout.addPreference(TestGPS);
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка:"),"iTaxi_Conf");
        }
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreateOptionsMenu; the super call still runs
        // after finish.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply();
        super.onPause();
    }
}
