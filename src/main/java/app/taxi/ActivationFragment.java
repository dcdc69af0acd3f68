/*
 * Runs a two-step phone activation screen: the user enters a phone number in a masked field, asks
 * for a PIN by SMS, then types a four-digit PIN and confirms it. Country entries from an asset
 * (flag icon, prefix, mask, hint) set the first mask and pick the flag shown beside the field.
 * Button clicks start DriverRegistrationTask with an action name and a value. Replies come back as
 * messages to the shared handler, which shows or hides the PIN widgets, opens the next step or
 * offers a restart. A background thread, started in onCreateView and stopped through running in
 * onDestroyView, posts a tick about once a second that drives the resend countdown held in
 * resendCountdown.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.AnketLicence;
import solrato.iTaxi.driver.FormMainActivate;
import solrato.iTaxi.driver.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationFragment extends Fragment {
    /**
     * Holds the live ticker; the thread itself checks this field on each pass of its loop.
     */
    public Thread timeThread = null;
    /**
     * Set true in onCreateView just before the ticker starts and false in onDestroyView; the
     * ticker reads it at the top of each pass.
     */
    public Boolean running = true;
    /**
     * Ticks left before resend may be used again; -1 means idle. A click on resend or next sets it
     * to 60, and each tick at 0 or above shows it and then decrements it, so 60 is shown first and
     * 0 last over 61 ticks before it reaches -1. A failed phone request resets it to -1 at once.
     */
    public int resendCountdown=-1;
    /**
     * Set once the server accepts the PIN (result done or activate_app); after that the next
     * button stops sending PINs and instead finishes the activity and opens MainActivity.
     */
    public boolean pinConfirmed=false;
    /**
     * Filled from flags.json in onCreateView, in the order of the asset; searched by is_default to
     * choose the first mask and by hint to choose the flag.
     */
    public ArrayList<CountryInfo> countries = new ArrayList();
    /**
     * The inflated layout; every listener and the handler look their widgets up through it instead
     * of keeping references.
     */
    public View rootView = null;
    /**
     * Set in onAttach, which runs before onCreateView; used as the context for assets, resources,
     * the keyboard service and dialogs.
     */
    public Activity activity = null;

    /**
     * Uses the window token of the activity's decor view, so the keyboard is hidden whichever
     * field has focus; activity must already be set.
     */
    public static void hideKeyboard(ActivationFragment activationFragment) {
        ((InputMethodManager) activationFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activationFragment.activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Builds the whole screen: loads the country list, wires the phone field, the PIN field and
     * both buttons, creates and starts the ticker, and leaves next disabled until a valid PIN is
     * typed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onCreate(savedInstanceState);
        this.rootView = inflater.inflate(R.layout.activate_anket, container, false);
        try {
            // The buffer is sized from available() and filled by a single read; the bytes are then
            // decoded as UTF-8 and parsed as a JSON array of country objects.
            InputStream is = this.activity.getAssets().open("flags.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            JSONArray arr = new JSONArray(new String(buffer, "UTF-8"));
            for (int j = 0; j < arr.length(); j++) {
                JSONObject item = arr.getJSONObject(j);
                // Each entry needs icon, name, prefix, mask, hint and is_default. A missing key
                // throws JSONException, which ends the loop, so countries keeps only the entries
                // that came before the bad one.
                CountryInfo country = new CountryInfo();
                country.icon = item.getString("icon");
                country.name = item.getString("name");
                country.prefix = item.getString("prefix");
                country.mask = item.getString("mask");
                country.hint = item.getString("hint");
                country.isDefault = item.getInt("is_default");
                this.countries.add(country);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex2) {
            ex2.printStackTrace();
        }
        TextView tv_licence = (TextView) this.rootView.findViewById(R.id.text_licence);
        // The licence text comes from an HTML string resource; a tap on it opens AnketLicence.
        tv_licence.setText(Html.fromHtml(getString(R.string.TextLicenceActivate)));
        tv_licence.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ActivationFragment.this.activity, AnketLicence.class));
            }
        });
        final MaskedEditText edit_anket_phone = (MaskedEditText) this.rootView.findViewById(R.id.edit_enter_phone);
        try {
            // Applies the first country with is_default 1, using its prefix as the text plus its
            // hint and mask. If no country is marked, the field keeps what the layout gave it.
            for (int i = 0; i < this.countries.size(); i++) {
                if (this.countries.get(i).isDefault == 1) {
                    edit_anket_phone.setText(this.countries.get(i).prefix);
                    edit_anket_phone.setHint(this.countries.get(i).hint);
                    edit_anket_phone.setMask(this.countries.get(i).mask);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("iTaxi", e.getMessage());
        }
        edit_anket_phone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Recomputes the flag, the clear icon and the resend button after each edit. The flag
            // is found by matching the field's current hint against each country's hint; with an
            // empty hint or no match the flag is null and the left drawable is removed.
            public void afterTextChanged(Editable s) {
                MaskedEditText current_edit_phone = (MaskedEditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_phone);
                String hint_phone = current_edit_phone.getHint().toString();
                Drawable draw_flag = null;
                if (!hint_phone.equals("")) {
                    for (int i = 0; i < ActivationFragment.this.countries.size(); i++) {
                        if (ActivationFragment.this.countries.get(i).hint.equals(hint_phone)) {
                            // The icon string is a drawable resource name, resolved to an id at
                            // run time within this app's package.
                            draw_flag = ActivationFragment.this.getResources().getDrawable(ActivationFragment.this.activity.getResources().getIdentifier(ActivationFragment.this.countries.get(i).icon, "drawable", ActivationFragment.this.activity.getPackageName()));
                            break;
                        }
                    }
                }
                // The clear icon on the right appears only when the field holds more than one
                // character and has focus; the touch handler detects taps on it through that right
                // drawable.
                if (s.length() <= 1 || !current_edit_phone.isFocused()) {
                    current_edit_phone.setCompoundDrawablesWithIntrinsicBounds(draw_flag, null, null, null);
                } else {
                    current_edit_phone.setCompoundDrawablesWithIntrinsicBounds(draw_flag, null, ActivationFragment.this.getResources().getDrawable(R.drawable.ic_clear_edit), null);
                }
                Button btn_resend_pin = (Button) ActivationFragment.this.rootView.findViewById(R.id.button_resend_pin);
                String hint_clear = current_edit_phone.getHint().toString();
                // While the countdown is above zero, the ticker controls the button. Otherwise the
                // number counts as complete when its length equals the mask length and the text,
                // stripped of spaces and plus signs, differs from the hint. For example, with a
                // 16-character mask, 15 characters keep resend disabled, and 16 non-hint
                // characters enable it and hide the keyboard.
                if (ActivationFragment.this.resendCountdown <= 0) {
                    if (current_edit_phone.getMask().length() != current_edit_phone.getText().length() || hint_clear.equals(current_edit_phone.getText().toString().replace(" ", "").replace("+", ""))) {
                        btn_resend_pin.setEnabled(false);
                        return;
                    }
                    btn_resend_pin.setEnabled(true);
                    ActivationFragment.hideKeyboard(ActivationFragment.this);
                }
            }
        });
        edit_anket_phone.setOnFocusChangeListener(new OnFocusChangeListener() {
            // Writing the same text back fires the text watcher again, so the clear icon is shown
            // or hidden for the new focus state.
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText) v;
                et.setText(et.getText().toString());
            }
        });
        edit_anket_phone.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a KEYCODE_ENTER key event hides the keyboard. Editor actions
                // without a key event fall through to default handling.
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                ActivationFragment.hideKeyboard(ActivationFragment.this);
                return true;
            }
        });
        // Set after the listeners are attached, so the watcher runs for this value and sets the
        // flag and the resend state; it also replaces any prefix the default country put in the
        // field.
        edit_anket_phone.setText("+7");
        edit_anket_phone.setOnTouchListener(new OnTouchListener() {
            // Handles taps on the two drawables of the phone field. It returns false on every
            // path, so the field still gets the touch and places the cursor as usual.
            public boolean onTouch(View v, MotionEvent event) {
                EditText current_edit_phone = (EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_phone);
                try {
                    // Other touch phases skip the icon hit tests.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Index 2 is the right drawable, the clear icon. The hit area starts one
                        // icon width in from the right edge and runs to the right padding edge,
                        // within the padded height, all widened by 10 pixels on each side.
                        Drawable x = current_edit_phone.getCompoundDrawables()[2];
                        if (x != null) {
                            int eventX = (int) event.getX();
                            int eventY = (int) event.getY();
                            if (eventX >= (current_edit_phone.getWidth() - x.getBounds().width()) - 10 && eventX <= (current_edit_phone.getWidth() - current_edit_phone.getPaddingRight()) + 10 && eventY >= current_edit_phone.getPaddingTop() - 10 && eventY <= (current_edit_phone.getHeight() - current_edit_phone.getPaddingBottom()) + 10) {
                                // Clearing fires the watcher; with empty text it drops the clear
                                // icon and, if no countdown is running, disables resend because
                                // the length no longer matches the mask.
                                current_edit_phone.setText("");
                                current_edit_phone.requestFocus();
                                return false;
                            }
                        }
                        // Index 0 is the left flag; a tap within its width plus 10 pixels of the
                        // left edge asks the activity for dialog 0.
                        Drawable drawable = current_edit_phone.getCompoundDrawables()[0];
                        if (drawable != null) {
                            int eventX2 = (int) event.getX();
                            int eventY2 = (int) event.getY();
                            if (eventX2 >= 0 && eventX2 <= drawable.getBounds().width() + 10) {
                                ActivationFragment.this.activity.showDialog(0);
                                return false;
                            }
                        }
                    }
                    // Reached for moves, lifts and any down touch that hits neither icon.
                    current_edit_phone.invalidate();
                } catch (Exception e) {
                }
                return false;
            }
        });
        final EditText editPIN = (EditText) this.rootView.findViewById(R.id.edit_enter_pin);
        editPIN.setOnFocusChangeListener(new OnFocusChangeListener() {
            // Same refresh as on the phone field: rewriting the text lets the watcher redo the
            // clear icon for the new focus state.
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText) v;
                et.setText(et.getText().toString());
            }
        });
        editPIN.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The clear icon shows here from the first character, while the phone field needs two.
            // Next is enabled and the keyboard hidden only at exactly four characters; any other
            // length disables next.
            public void afterTextChanged(Editable s) {
                EditText current_edit_phone = (EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin);
                if (s.length() <= 0 || !current_edit_phone.isFocused()) {
                    current_edit_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    current_edit_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, ActivationFragment.this.getResources().getDrawable(R.drawable.ic_clear_edit), null);
                }
                Button btn_next = (Button) ActivationFragment.this.rootView.findViewById(R.id.button_next);
                if (current_edit_phone.getText().length() == 4) {
                    btn_next.setEnabled(true);
                    ActivationFragment.hideKeyboard(ActivationFragment.this);
                    return;
                }
                btn_next.setEnabled(false);
            }
        });
        editPIN.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                ActivationFragment.hideKeyboard(ActivationFragment.this);
                return true;
            }
        });
        editPIN.setOnTouchListener(new OnTouchListener() {
            // Only the clear icon is handled here; after clearing, the icon is also removed
            // directly, and false is still returned so the field keeps normal touch handling.
            public boolean onTouch(View v, MotionEvent event) {
                EditText current_edit_phone = (EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin);
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Drawable x = current_edit_phone.getCompoundDrawables()[2];
                        if (x != null) {
                            int eventX = (int) event.getX();
                            int eventY = (int) event.getY();
                            if (eventX >= (current_edit_phone.getWidth() - x.getBounds().width()) - 10 && eventX <= (current_edit_phone.getWidth() - current_edit_phone.getPaddingRight()) + 10 && eventY >= current_edit_phone.getPaddingTop() - 10 && eventY <= (current_edit_phone.getHeight() - current_edit_phone.getPaddingBottom()) + 10) {
                                current_edit_phone.setText("");
                                current_edit_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                current_edit_phone.requestFocus();
                                return false;
                            }
                        }
                    }
                    current_edit_phone.invalidate();
                } catch (Exception e) {
                }
                return false;
            }
        });
        // Ticker thread. Each tick is a message with arg1 12, which selects the countdown branch
        // of the handler. Polling every 200 ms means a tick can be up to about 200 ms late. Errors
        // inside the loop are logged and the loop goes on; it ends when running becomes false or
        // another thread replaces it in timeThread.
        this.timeThread = new Thread() {
            public void run() {
                try {
                    // Starting 2000 ms in the past makes the first pass already more than a second
                    // old, so a tick is sent at once.
                    long tmrADS = System.currentTimeMillis() - 2000;
                    while (ActivationFragment.this.running.booleanValue() && ActivationFragment.this.timeThread == this) {
                        try {
                            if (System.currentTimeMillis() - tmrADS > 1000) {
                                // A new Message is built for each tick. The handler reads only
                                // arg1 and, in the reply branch, arg2, so what is not used.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = 12;
                                msg.arg2 = 12;
                                ActivationFragment.this.handler.sendMessage(msg);
                                tmrADS = System.currentTimeMillis();
                            }
                            Thread.sleep(200);
                        } catch (Exception e) {
                            Log.e("iTaxi", "backgroundTimeService=>" + e.getMessage());
                        }
                    }
                } catch (Exception e2) {
                    ExceptionLogger.appendAndLog(e2, new StringBuilder("backgroundTimeService2=>"), "iTaxi");
                }
            }
        };
        ((Button) this.rootView.findViewById(R.id.button_resend_pin)).setOnClickListener(new OnClickListener() {
            // Asks for an SMS PIN. The countdown is set to 60 before the request, so the next tick
            // shows the wait text and keeps resend disabled.
            public void onClick(View v) {
                ActivationFragment.this.resendCountdown = 60;
                EditText edit_phone = (EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_phone);
                ActivationFragment.hideKeyboard(ActivationFragment.this);
                String phone = edit_phone.getText().toString();
                // The code length comes from the fixed +7, which strips to one character, so the
                // first digit becomes code and the rest phone_number. For example, "+7 999 111 22
                // 33" cleans to "79991112233", giving code "7" and phone_number "9991112233";
                // joining them sends the cleaned digits.
                String prefix = "+7".replace("+", "").replace(" ", "");
                phone = phone.replace("+", "").replace(" ", "");
                String code = phone.substring(0, prefix.length());
                String phone_number = phone.substring(code.length(), phone.length());
                ((ProgressBar) ActivationFragment.this.rootView.findViewById(R.id.progressBar_wait_sms)).setVisibility(View.VISIBLE);
                // The handler's reply branch for arg1 3 matches this action name when the reply
                // arrives.
                new DriverRegistrationTask(ActivationFragment.this.activity, ActivationFragment.this.handler).execute(new String[]{"PhoneNewDriver", code + phone_number});
            }
        });
        ((Button) this.rootView.findViewById(R.id.button_next)).setOnClickListener(new OnClickListener() {
            // Before the PIN is confirmed, this sends the typed PIN as NewDriverEnterPIN, restarts
            // the countdown and disables itself until the handler re-enables it on a reply. After
            // pinConfirmed is set, it finishes this activity and opens MainActivity.
            public void onClick(View v) {
                if (!ActivationFragment.this.pinConfirmed) {
                    ActivationFragment.this.resendCountdown = 60;
                    EditText edit_email = (EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin);
                    ActivationFragment.hideKeyboard(ActivationFragment.this);
                    ((ProgressBar) ActivationFragment.this.rootView.findViewById(R.id.progressBar_wait_sms)).setVisibility(View.VISIBLE);
                    new DriverRegistrationTask(ActivationFragment.this.activity, ActivationFragment.this.handler).execute(new String[]{"NewDriverEnterPIN", edit_email.getText().toString()});
                    v.setEnabled(false);
                    return;
                }
                ActivationFragment.this.activity.finish();
                Intent main = new Intent(ActivationFragment.this.activity, MainActivity.class);
                ActivationFragment.this.startActivity(main);
            }
        });
        // The loop ends at its first check if running is false, so it is set true before start;
        // this also restores it when the view is built again after onDestroyView.
        this.running = true;
        if (this.timeThread != null) {
            this.timeThread.start();
        }
        ((Button) this.rootView.findViewById(R.id.button_next)).setEnabled(false);
        ((Button) this.rootView.findViewById(R.id.button_next)).setEnabled(false);
        ((TextView) this.rootView.findViewById(R.id.button_next)).setHeight(0);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // The ticker exits at its next check, within about 200 ms; a tick that is already queued
        // can still reach the handler.
        this.running = false;
        super.onDestroyView();
    }

    /**
     * Keeps the host activity for all later calls and sets its title. The cast needs the host to
     * be a FormMainActivate, or attaching throws ClassCastException.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        activity.invalidateOptionsMenu();
        ((FormMainActivate) this.activity).setTitle(R.string.menu_reg);
    }

    /**
     * Runs on the Looper of the thread that created the fragment and branches on arg1: 3 carries a
     * server reply with ActionName and MessageText in its data bundle, and 12 is a ticker tick.
     * Any exception, including a null ActionName, is swallowed by the outer catch.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                MaskedEditText current_edit_phone = (MaskedEditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_phone);
                String phone;
                if (msg.arg1 == 3) {
                    // Phone step: RestoreDriverPhone and PhoneNewDriver share this path. With arg2
                    // 10, MessageText is parsed for result and err_txt. A result of done shows
                    // err_txt, hides resend, and reveals the PIN field, its hint, next and the
                    // licence text; any other result only shows err_txt.
                    if (msg.getData().getString("ActionName").equals("RestoreDriverPhone") || msg.getData().getString("ActionName").equals("PhoneNewDriver")) {
                        ((ProgressBar) ActivationFragment.this.rootView.findViewById(R.id.progressBar_wait_sms)).setVisibility(View.INVISIBLE);
                        if (msg.arg2 == 10) {
                            try {
                                JSONObject json = new JSONObject(msg.getData().getString("MessageText"));
                                String restore_status = (String) json.get("result");
                                // Despite the name, phone holds the server's err_txt message,
                                // which is the text shown in the Snackbars below.
                                phone = (String) json.get("err_txt");
                                if (restore_status.equals("done")) {
                                    try {
                                        // The value is read and discarded; a missing max_msg_count
                                        // is only logged and does not stop the done path.
                                        json.getInt("max_msg_count");
                                    } catch (JSONException e) {
                                        Log.d("iTaxi", "JSON :" + e.getMessage());
                                    }
                                    Snackbar.make(current_edit_phone, phone, Snackbar.LENGTH_LONG).show();
                                    ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_resend_pin)).setVisibility(View.INVISIBLE);
                                    ((EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin)).setVisibility(View.VISIBLE);
                                    ((TextView) ActivationFragment.this.rootView.findViewById(R.id.hint_enter_pin)).setVisibility(View.VISIBLE);
                                    ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_next)).setVisibility(View.VISIBLE);
                                    ((TextView) ActivationFragment.this.rootView.findViewById(R.id.text_licence)).setVisibility(View.VISIBLE);
                                } else {
                                    Snackbar.make(current_edit_phone, phone, Snackbar.LENGTH_LONG).show();
                                }
                            } catch (JSONException e2) {
                                Log.d("iTaxi", "JSON :" + e2.getMessage());
                                return;
                            }
                        } else {
                            // A reply without arg2 10 ends the countdown at once, so the next tick
                            // can re-enable resend for a complete number.
                            ActivationFragment.this.resendCountdown = -1;
                            Snackbar.make(current_edit_phone, ActivationFragment.this.activity.getString(R.string.ErrorConnectServer), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Restore PIN step: any arg2 10 reply clears the PIN field. A result of done
                    // confirms the PIN, turns next into the restart button, disables resend and
                    // opens dialog 18. Otherwise the PIN widgets are hidden and resend is shown
                    // again so a new PIN can be requested. Next is re-enabled afterwards unless
                    // the JSON failed to parse.
                    if (msg.getData().getString("ActionName").equals("RestoreDriverPhoneEnterPIN")) {
                        ((ProgressBar) ActivationFragment.this.rootView.findViewById(R.id.progressBar_wait_sms)).setVisibility(View.INVISIBLE);
                        if (msg.arg2 == 10) {
                            ((EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin)).setText("");
                            try {
                                JSONObject json2 = new JSONObject(msg.getData().getString("MessageText"));
                                String restore_status2 = (String) json2.get("result");
                                phone = (String) json2.get("err_txt");
                                if (restore_status2.equals("done")) {
                                    ActivationFragment.this.pinConfirmed = true;
                                    ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_next)).setText(R.string.RestartApp);
                                    ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_resend_pin)).setEnabled(false);
                                    ActivationFragment.this.activity.showDialog(18);
                                } else {
                                    Snackbar.make(current_edit_phone, phone, Snackbar.LENGTH_LONG).show();
                                    ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_resend_pin)).setVisibility(View.VISIBLE);
                                    ((EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin)).setVisibility(View.INVISIBLE);
                                    ((TextView) ActivationFragment.this.rootView.findViewById(R.id.hint_enter_pin)).setVisibility(View.INVISIBLE);
                                    ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_next)).setVisibility(View.INVISIBLE);
                                    ((TextView) ActivationFragment.this.rootView.findViewById(R.id.text_licence)).setVisibility(View.INVISIBLE);
                                }
                            } catch (JSONException e22) {
                                Log.d("iTaxi", "JSON :" + e22.getMessage());
                                return;
                            }
                        } else {
                            Snackbar.make(current_edit_phone, ActivationFragment.this.activity.getString(R.string.ErrorConnectServer), Snackbar.LENGTH_LONG).show();
                        }
                        ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_next)).setEnabled(true);
                    }
                    // New-driver PIN check. The JSON is parsed before the field is cleared, so on
                    // a parse failure the method returns and leaves the typed PIN in place, with
                    // next still disabled from the click.
                    if (msg.getData().getString("ActionName").equals("NewDriverEnterPIN")) {
                        ((ProgressBar) ActivationFragment.this.rootView.findViewById(R.id.progressBar_wait_sms)).setVisibility(View.INVISIBLE);
                        if (msg.arg2 == 10) {
                            JSONObject json3;
                            String restore_status3;
                            try {
                                json3 = new JSONObject(msg.getData().getString("MessageText"));
                                restore_status3 = (String) json3.get("result");
                                phone = (String) json3.get("err_txt");
                            } catch (JSONException e222) {
                                Log.d("iTaxi", "JSON :" + e222.getMessage());
                                return;
                            }
                            ((EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin)).setText("");
                            if (restore_status3.equals("done")) {
                                // Stores the returned uuid under UUIDAnket in the default shared
                                // preferences and asks the activity for step 2. If uuid is
                                // missing, get throws JSONException, which the outer catch
                                // swallows; then pinConfirmed stays false, step 2 is not shown and
                                // next stays disabled.
                                String tmpUuidAnket = (String) json3.get("uuid");
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivationFragment.this.activity).edit();
                                editor.putString("UUIDAnket", tmpUuidAnket);
                                editor.apply();
                                editor.commit();
                                ActivationFragment.this.pinConfirmed = true;
                                Snackbar.make(current_edit_phone, phone, Snackbar.LENGTH_LONG).show();
                                ((FormMainActivate) ActivationFragment.this.activity).showStep(2);
                            } else if (restore_status3.equals("activate_app")) {
                                // An activate_app result is handled like a confirmed restore: next
                                // becomes the restart button, resend is disabled and dialog 18
                                // opens.
                                ActivationFragment.this.pinConfirmed = true;
                                ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_next)).setText(R.string.RestartApp);
                                ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_resend_pin)).setEnabled(false);
                                ActivationFragment.this.activity.showDialog(18);
                            } else {
                                // Any other result hides the PIN widgets and shows resend
                                // disabled. The countdown set by the click keeps running, and the
                                // ticker enables resend once it drops below zero and the number is
                                // complete.
                                Snackbar.make(current_edit_phone, phone, Snackbar.LENGTH_LONG).show();
                                Button btn_resend_pin = (Button) ActivationFragment.this.rootView.findViewById(R.id.button_resend_pin);
                                btn_resend_pin.setVisibility(View.VISIBLE);
                                btn_resend_pin.setEnabled(false);
                                ((EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin)).setVisibility(View.INVISIBLE);
                                ((TextView) ActivationFragment.this.rootView.findViewById(R.id.hint_enter_pin)).setVisibility(View.INVISIBLE);
                                ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_next)).setVisibility(View.INVISIBLE);
                                ((TextView) ActivationFragment.this.rootView.findViewById(R.id.text_licence)).setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Snackbar.make(current_edit_phone, ActivationFragment.this.activity.getString(R.string.ErrorConnectServer), Snackbar.LENGTH_LONG).show();
                        }
                        ((Button) ActivationFragment.this.rootView.findViewById(R.id.button_next)).setEnabled(true);
                    }
                }
                // Tick branch. While resendCountdown is zero or more and resend is visible, it
                // hides next and the licence text, keeps resend disabled and shows the wait text.
                // The count drops by one per tick even when resend is hidden.
                if (msg.arg1 == 12) {
                    TextView tv_resend = (TextView) ActivationFragment.this.rootView.findViewById(R.id.text_resend);
                    Button btn_resend_pin = (Button) ActivationFragment.this.rootView.findViewById(R.id.button_resend_pin);
                    TextView hint_enter_pin = (TextView) ActivationFragment.this.rootView.findViewById(R.id.hint_enter_pin);
                    EditText edit_enter_pin = (EditText) ActivationFragment.this.rootView.findViewById(R.id.edit_enter_pin);
                    Button btn_next = (Button) ActivationFragment.this.rootView.findViewById(R.id.button_next);
                    TextView tv_licence = (TextView) ActivationFragment.this.rootView.findViewById(R.id.text_licence);
                    if (ActivationFragment.this.resendCountdown >= 0) {
                        if (btn_resend_pin.getVisibility() == View.VISIBLE) {
                            btn_next.setVisibility(View.INVISIBLE);
                            tv_licence.setVisibility(View.INVISIBLE);
                            btn_resend_pin.setEnabled(false);
                            tv_resend.setVisibility(View.VISIBLE);
                            btn_resend_pin.setEnabled(false);
                            tv_resend.setVisibility(View.VISIBLE);
                            // ReSendPIN has @P1 replaced by the count before this tick's
                            // decrement; for example, with 45 left the text shows 45 and the next
                            // tick shows 44.
                            tv_resend.setText(ActivationFragment.this.activity.getString(R.string.ReSendPIN).replace("@P1", new StringBuilder().append("").append(ActivationFragment.this.resendCountdown).toString()));
                        } else {
                            tv_resend.setVisibility(View.INVISIBLE);
                        }
                        ActivationFragment.this.resendCountdown--;
                    } else if (btn_resend_pin.getVisibility() == View.VISIBLE) {
                        tv_resend.setVisibility(View.INVISIBLE);
                        btn_resend_pin.setEnabled(true);
                        String hint_clear = current_edit_phone.getHint().toString();
                        if (current_edit_phone.getMask().length() != current_edit_phone.getText().length() || hint_clear.equals(current_edit_phone.getText().toString().replace(" ", "").replace("+", ""))) {
                            btn_resend_pin.setEnabled(false);
                        } else {
                            btn_resend_pin.setEnabled(true);
                        }
                    } else {
                        tv_resend.setVisibility(View.INVISIBLE);
                    }
                    btn_resend_pin.invalidate();
                    tv_resend.invalidate();
                }
            } catch (Exception e2222) {
            }
        }
    };

}
