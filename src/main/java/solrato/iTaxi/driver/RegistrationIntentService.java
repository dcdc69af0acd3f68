/*
 * Runs on the IntentService worker thread, one start request at a time. It makes sure Firebase is
 * initialized, reads the current registration token, stores it in default preferences under
 * "token_fb" and posts it together with AppConfig.lastValue to the token endpoint. The
 * "sentTokenToServer" flag is set to true only when sendTokenToServer confirms a 200 reply, and
 * nothing here sets it back to false. It is started by the token-refresh listener.
 */
package solrato.iTaxi.driver;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import app.taxi.AppConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import app.taxi.ExceptionLogger;

public class RegistrationIntentService extends IntentService {



    /**
     * The name is given to IntentService for its worker thread.
     */
    public RegistrationIntentService() {
        super("iTaxi");

    }


    /**
     * Sends KEY3 and Token form-encoded, and says whether the server took them (a 200 reply read
     * whole). Nothing is sent when AppConfig.lastValue is empty. A null value throws before the
     * try, and onHandleIntent logs it.
     */
    public final boolean sendTokenToServer(String token) {

        PreferenceManager.getDefaultSharedPreferences(RegistrationIntentService.this);

        BufferedReader reader = null;
        StringBuffer sb = null;
        URL url = null;


        String USER3 = AppConfig.lastValue;
        Log.d("iTaxi_RegService", "Start3_token KEY3");
        if (!USER3.equals("")) {
            try {
                // If AppConfig.serviceUrl yields an address that URL cannot parse, false is
                // returned before any connection opens.
                url = new URL(app.taxi.AppConfig.serviceUrl(this, "https://api.service.example/dev/update_token/"));

            } catch (MalformedURLException e) {
                return false;
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                // Both timeouts are 3 s. Every failure is swallowed and reported as false.
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("http.protocol.content-charset", "UTF-8");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Accept", "application/json");

                // Both values are form-encoded: for example, lastValue "a b" and token "x:y" give
                // "KEY3=a+b&Token=x%3Ay". A null token makes URLEncoder.encode throw, and the
                // outer catch turns that into false, so a run whose token is null never uploads.
                String postParameters = "KEY3=" + URLEncoder.encode(USER3, "UTF-8")
                        + "&Token=" + URLEncoder.encode(token, "UTF-8");
                // The encoded body is plain ASCII, so its byte count in the default charset equals
                // the UTF-8 length written below.
                con.setRequestProperty("Content-Length", "" + Integer.toString(postParameters.getBytes().length));
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postParameters);
                writer.flush();
                writer.close();
                os.close();

                // Reading the status completes the request; any code other than 200 falls through
                // to the final return false.
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { //connection ok

                    // The body is joined with its line breaks dropped and is only logged; its
                    // content does not affect the result.
                    sb = new StringBuffer();
                    String line = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } catch (IOException e) {
                        // a failed read ends the request without logging
                        return false;
                    } finally {
                        // If close throws after a full read, the outer catch takes it and the
                        // method returns false instead of true.
                        if (reader != null) {
                            reader.close();
                        }
                    }
                    Log.d("iTaxi_RegService", sb.toString());
                    return true;
                }
            } catch (Exception e) {
                // errors are ignored
            } finally {
                // Runs on every exit, including the returns inside the try.
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        return false;
    }




    @Override
    public void onHandleIntent(Intent intent) {


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = null;
        try {

            Log.d("iTaxi_RegService", "GetToken1_1");

            // Makes sure the default FirebaseApp exists before FirebaseInstanceId.getInstance,
            // which depends on it.
            FirebaseApp.initializeApp(RegistrationIntentService.this);

            Log.d("iTaxi_RegService", "GetToken2");

            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            // getToken returns the cached token and starts a refresh when it is absent or stale,
            // so an absent cached token gives null on this run.
            token = instanceID.getToken();

            Log.d("iTaxi_RegService", "Token:" + (token == null ? "null" : "***"));
            // Stored even when null, and putString with null removes the key.
            sharedPreferences.edit().putString("token_fb", token).apply();

            // the flag marks a confirmed upload
            if (sendTokenToServer(token))
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {

            // An exception from any step above ends this run without touching the flag.
            ExceptionLogger.appendAndLog(e, new StringBuilder("Failed to complete token refresh"), "iTaxi_RegService");
        }


    }


}
