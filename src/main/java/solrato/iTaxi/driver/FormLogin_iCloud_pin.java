/*
 * PIN entry screen that signs a driver in to a chosen organization. Digit keys append to the
 * MainCalcEdit field, and three menu keys delete, go back or submit; updateButtons shows only the
 * keys that fit the current entry length. Submitting sends the organization uuid from default
 * preferences and the typed PIN to a CloudLoginTask, whose reply arrives on messageHandler. A
 * "done" reply stores the token, server list and organization uuid in the "iCloud" preferences
 * file and opens MainActivity. Any other reply, or a parse error, shows its text in the
 * org_name_textView error line.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.taxi.CloudLoginTask;
import app.taxi.LocaleContextWrapper;

import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormLogin_iCloud_pin  extends Activity {
    /**
     * Request code passed to startActivityForResult when MainActivity is opened after a successful
     * login.
     */
    public static final int ZERO = 0;
    /**
     * Default shared preferences, assigned in onCreate; the submit path and messageHandler both
     * read findorginfo_uuid from it.
     */
    public SharedPreferences prefs = null;

    public View.OnClickListener digitListener = new View.OnClickListener() {
        public void onClick(View v){
            // добавляем выбранную цифру
            TextView edit = findViewById(R.id.MainCalcEdit);
            // Each digit button carries its digit as a String tag, so pressing a "7" key turns
            // "12" into "127".
            edit.setText(edit.getText() + (String) v.getTag());

            // обновляем кнопки
            FormLogin_iCloud_pin.this.updateButtons();
            // Any new keystroke hides the error line left by a previous failed attempt.
            TextView orgname_info = findViewById(R.id.org_name_textView);
            orgname_info.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Holds the entry text only while the delete key trims it; the submit path reads the TextView
     * directly instead.
     */
    public String pin = "";
    public View.OnClickListener menuListener = new View.OnClickListener() {
        public void onClick(View v){
            // Tags select the action: "1" deletes, "2" returns to FormLogin_iCloud1, and "3"
            // submits the PIN.
            String tag = (String) v.getTag();
            if (tag.equals("1")){
// удаляем последний символ
                TextView edit = findViewById(R.id.MainCalcEdit);
                pin = (String) edit.getText();
                // Delete is reachable only while ButtonMenu1 is visible, and updateButtons shows
                // it only for a non-empty entry, so there is always a character to drop; "127"
                // becomes "12".
                pin = pin.substring(0, pin.length() - 1);
                edit.setText(FormLogin_iCloud_pin.this.pin);
            }
            if (tag.equals("2")){
                // Same exit path as onBackPressed: this screen closes and the organization step
                // starts again.
                finish();
                Intent intent = new Intent(FormLogin_iCloud_pin.this, FormLogin_iCloud1.class);
                startActivity(intent);
            }
            if (tag.equals("3")){
                ProgressBar progressBar = findViewById(R.id.enter_password_progress);
                // The spinner stays up until messageHandler gets the EnterSmen reply and hides it.
                progressBar.setVisibility(View.VISIBLE);

                TextView edit = findViewById(R.id.MainCalcEdit);
                String PIN_Password = "" + edit.getText();

                CloudLoginTask apiRequestTask = new CloudLoginTask(FormLogin_iCloud_pin.this, messageHandler);
                // Arguments are the action name, the organization uuid saved by an earlier step
                // (empty if none was saved) and the entered PIN; the reply is matched back by the
                // same "EnterSmen" name.
                apiRequestTask.execute("EnterSmen",prefs.getString("findorginfo_uuid",""), PIN_Password);
            }
            // Runs after every menu action, so the error line is cleared and button visibility
            // matches the new entry length.
            TextView orgname_info = findViewById(R.id.org_name_textView);
            orgname_info.setVisibility(View.INVISIBLE);

            // обновляем кнопки
            FormLogin_iCloud_pin.this.updateButtons();
        }
    };


    /**
     * Handles replies from CloudLoginTask. Only arg1 == 3 with ActionName "EnterSmen" is acted
     * on. MessageText must be JSON with "result" and "err_txt", plus "token" and "servers" when
     * the result is "done".
     */
    final public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            if (msg.arg1 == 3) {
                String action_name	 = bundle.getString("ActionName");
                String message_txt	 = bundle.getString("MessageText");

                if (action_name.equals("EnterSmen")){
                    ProgressBar progressBar = findViewById(R.id.enter_password_progress);
                    // The spinner is hidden before parsing, so it also goes away on a rejected or
                    // malformed reply.
                    progressBar.setVisibility(View.INVISIBLE);

                    try {
                        JSONObject object = new JSONObject(bundle.getString("MessageText"));
                        // A missing result or err_txt key throws JSONException, which the catch
                        // below turns into an on-screen message.
                        String result = (String) object.get("result");
                        String err_txt = (String) object.get("err_txt");
                        if (result.equals("done")) {

                            String token = (String) object.get("token");
                            JSONArray iCloud_servers = object.getJSONArray("servers");

                            // The server array is stored as its JSON text, so whoever reads it
                            // must parse it back into a JSONArray.
                            saveSetting(FormLogin_iCloud_pin.this, "iCloudSrv",  iCloud_servers.toString());
                            saveSetting(FormLogin_iCloud_pin.this, "token", token);

                            // The uuid is copied from default preferences into the "iCloud" file,
                            // so it sits beside the token it was issued with.
                            saveSetting(FormLogin_iCloud_pin.this, "org_uuid", prefs.getString("findorginfo_uuid",""));

                            // переходим на главный экран
                            Intent intent = new Intent(FormLogin_iCloud_pin.this, MainActivity.class);

                            // err_txt is forwarded even on success so MainActivity receives it as
                            // an extra.
                            intent.putExtra("err_txt", err_txt);

                            startActivityForResult(intent, ZERO);

                            // Finishing here keeps the PIN screen off the back stack once the main
                            // screen is started.
                            finish ();
                        }
                        else {
                            // Any result other than "done" counts as a rejection, and its err_txt
                            // replaces the text in the error line.
                            TextView orgname_info = findViewById(R.id.org_name_textView);
                            orgname_info.setVisibility(View.VISIBLE);
                            orgname_info.setText(err_txt);
                        }
                    } catch (JSONException e) {
                        // Parse errors are logged and shown in the error line.
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                        TextView orgname_info = findViewById(R.id.org_name_textView);
                        orgname_info.setVisibility(View.VISIBLE);
                        orgname_info.setText(e.getMessage());
                    }
                }
            }
        }
    };


    /**
     * Writes one string to the "iCloud" preferences file, which is separate from the default
     * preferences used elsewhere in this class; commit writes synchronously, so all three values
     * are stored before MainActivity is started.
     */
    public static void saveSetting (
            FormLogin_iCloud_pin iCloud1_pin,
            String param_name,
            String param_value) {

        String FILENAME = "iCloud";
        SharedPreferences sPref = iCloud1_pin.getSharedPreferences(FILENAME, MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(param_name, param_value);
        ed.commit();
    }

    /**
     * Entry length decides the key set: at length 0 only the back key (ButtonMenu2) shows; at
     * length 1 or more the delete (ButtonMenu1) and submit (ButtonMenu3) keys show and back is
     * hidden.
     */
    public final void updateButtons()
    {
        TextView edit = findViewById(R.id.MainCalcEdit);
        int len = edit.getText().length();

        Button b1 = findViewById(R.id.ButtonMenu1);
        Button b2 = findViewById(R.id.ButtonMenu2);
        Button b3 = findViewById(R.id.ButtonMenu3);

        if (len == 0){
            b1.setVisibility(View.INVISIBLE);
            b2.setVisibility(View.VISIBLE);
            b3.setVisibility(View.INVISIBLE);
        }else{
            b1.setVisibility(View.VISIBLE);
            b2.setVisibility(View.INVISIBLE);
            b3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleContextWrapper before the activity uses it, so
        // resources load for the locale that wrapper supplies.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the ButtonMenu2 key.
        finish();
        Intent intent = new Intent(FormLogin_iCloud_pin.this, FormLogin_iCloud1.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Assigned before any listener is attached, because the menu actions and messageHandler
        // both depend on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.login_pin);

        // Digit keys; each needs a String tag holding its digit for digitListener to append.
        Button btn = findViewById(R.id.Button1);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button2);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button3);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button4);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button5);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button6);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button7);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button8);
        btn.setOnClickListener(digitListener);
        btn = findViewById(R.id.Button9);
        btn.setOnClickListener(digitListener);

        btn = findViewById(R.id.Button11);
        btn.setOnClickListener(digitListener);

        // The three menu keys share menuListener and are told apart by their tags.
        btn = findViewById(R.id.ButtonMenu1);
        btn.setOnClickListener(menuListener);
        btn = findViewById(R.id.ButtonMenu2);
        btn.setOnClickListener(menuListener);
        btn = findViewById(R.id.ButtonMenu3);
        btn.setOnClickListener(menuListener);

        // Sets the key state for the empty entry, so only the back key is visible at start.
        updateButtons();

        TextView orgname_info = findViewById(R.id.name_org);
        // Shows the organization name saved by an earlier step, or nothing if none was saved.
        orgname_info.setText(prefs.getString("findorginfo_name",""));
    }
}
