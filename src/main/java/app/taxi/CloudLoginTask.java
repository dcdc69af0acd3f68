/*
 * Posts a login-related form to the service and reports the result to a Handler. The constructor
 * reads the device id once. doInBackground builds a URL-encoded body from that id, appid, the
 * street-language preference and the call's arguments, then reads the reply as text. sendStatus
 * wraps each outcome in a Message whose Bundle carries the action name and text. For the two known
 * actions the handler gets at most one message per execution.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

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

//Находит организацию и открывает смену

public class CloudLoginTask extends AsyncTask<String, Void, String> {

    /**
     * Two actions: "FindOrg" (args[1] organisation name) and "EnterSmen" (args[1] organisation
     * UUID, args[2] PIN). Each posts a form, tries up to 3 times with 1000 ms pauses, and passes
     * the raw response body to the handler with status 10; after three failures it passes an
     * error reply with status 2.
     */
    public Context context = null;
    /**
     * Sent as the IMEA field of every request. It stays empty when no id can be read, and the
     * field then goes out empty.
     */
    public String deviceid = "";
    /**
     * Only the field initializer sets it in this class; its value goes out as APPID in both
     * requests.
     */
    public String appid = "";

    /**
     * Receives the result messages; when it is null, sendStatus sends nothing, but the request is
     * still made.
     */
    public Handler handler;

    public CloudLoginTask(Context context, Handler handler)
    {
        this.handler = handler;
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String UUID_temp_main = prefs.getString("UUID_Client", "");
        String UUID_temp_client = prefs.getString("UUID_Tmp", "");

        // The device id is read only when a telephony service exists and reports a non-empty
        // network country code, which needs a registered mobile network; otherwise deviceid keeps
        // its initial value.
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        if(telephonyManager != null) {
            // Any exception here, such as a SecurityException when the phone-state permission is
            // missing, is swallowed and leaves deviceid as far as it got: if getDeviceId succeeded
            // and a later call throws, the id is kept.
            try {
                if (!telephonyManager.getNetworkCountryIso().isEmpty()) {
                    deviceid = telephonyManager.getDeviceId();
                    // getDeviceId may return null; it is mapped to empty so that URLEncoder.encode
                    // later gets a non-null string and does not throw.
                    if (deviceid == null) deviceid = "";
                    String mPhoneNumber = telephonyManager.getLine1Number();
                }
            }
            catch (Exception E){

            }
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public String doInBackground(final String... args) {
        // args[0] picks the action; any other value falls through to return an empty string
        // without contacting the server or the handler.
        if (args[0].equals("FindOrg"))
        {
            for (int ii=0;ii<3;ii++) // 3 попытки всего
            {
                // Reset on every attempt. Each error path below sets it false, and its final value
                // decides between returning and pausing before the next try.
                Boolean ok = true;
                String org_name = args[1]; // название организации
                StringBuffer response = new StringBuffer();

                HttpURLConnection conn = null;
                try {
                    // The address comes from AppConfig.serviceUrl, given the context and this
                    // literal.
                    URL url = new URL(AppConfig.serviceUrl(context, "https://service.example/api/GetOrg/"));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // Each attempt may wait up to 7 s to connect and up to 7 s on any single read
                    // before failing with a timeout.
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(7000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("http.protocol.content-charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Accept","application/json");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    
                    String urlParameters = "";

                    Log.d("iTaxi","Send findOrg=>"+org_name);

                    // Lang comes from the lang_street preference, RU when unset.
                    String sleng = prefs.getString("lang_street", "RU");
                    // Every value is URL-encoded as UTF-8, so an organisation name "Taxi 1" is
                    // sent as org_name=Taxi+1 and the whole body is plain ASCII.
                    urlParameters="IMEA="+ URLEncoder.encode(deviceid, "UTF-8") +"&APPID="+URLEncoder.encode(appid, "UTF-8") +"&Lang="+URLEncoder.encode(sleng,"UTF-8")+"&org_name="+URLEncoder.encode(org_name, "UTF-8");

                    // getBytes uses the platform charset, but after encoding the body is pure
                    // ASCII, so its byte count equals the UTF-8 bytes written below.
                    conn.setRequestProperty("Content-Length", ""  + Integer.toString(urlParameters.getBytes().length));

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));

                    // The body is written and both streams closed before getResponseCode, which
                    // blocks until the server's status line arrives.
                    writer.write(urlParameters);
                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode=conn.getResponseCode();
                    // Any other status marks the attempt failed, so the next attempt follows.
                    if (responseCode != HttpURLConnection.HTTP_OK)
                        ok = false;
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br=null;
                        try {
                            // The reply is decoded with the platform default charset, and readLine
                            // drops line breaks, so a multi-line JSON reply is handed on as a
                            // single line.
                            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                            while ((line=br.readLine()) != null) {
                                response.append(line);
                            }
                        }
                        catch (IOException e)
                        {
                            // A failure part-way through discards the attempt even if part of the
                            // body is already in response; the buffer is created afresh on the
                            // next try.
                            ok = false;
                        }
                        finally {
                            if (br != null)
                            {
                                try {
                                    br.close();
                                }
                                catch (IOException e)
                                {
                                    ok = false;
                                }
                            }
                        }
                        if (ok)
                            Log.d("iTaxi",response.toString());
                    }

                    // при ошибке чтения ответа сразу идём на следующую попытку
                    if (ok)
                    {
                        // The result is sent on success; the connection is closed in every case.
                        // A failed read goes straight to the pause and the next attempt.
                        sendStatus(10,"FindOrg",response.toString());
                    }
                }
                catch (MalformedURLException e)
                {
                    ok=false;
                }
                catch (final Exception e) {

                    // Any other exception, including an IOException or timeout while connecting or
                    // writing, also fails the attempt.
                    ok=false;
                }
                finally {
                    if (conn != null)
                        conn.disconnect();
                }

                // By this point the finally block has disconnected and the reply has already been
                // sent to the handler.
                if (ok)
                {
                    return "OK"; // передали 
                }
                else
                {
                    try {
                        // The pause also runs after the third failure, so the error message below
                        // arrives about a second after the last attempt ends.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // After three failures the handler hears of it too, in the reply's own form.
            sendStatus(2,"FindOrg","{\"result\":\"error\",\"err_txt\":\"Ошибка подключения\"}");
            // This text is only the task's return value; the handler learns of the failure through
            // the status 2 message.
            return "Ошибка подключения";

        }
        else if (args[0].equals("EnterSmen"))
        {
            // Same retry loop as FindOrg; only the endpoint, the extra fields and the action name
            // differ.
            for (int ii=0;ii<3;ii++) // 3 попытки всего
            {
                Boolean ok = true;
                String org_uuid = args[1]; // UUID организации
                String pin_code = args[2]; // пин-код
                StringBuffer response = new StringBuffer();

                HttpURLConnection conn = null;
                try {
                    URL url = new URL(AppConfig.serviceUrl(context, "https://service.example/api/EnterSmen/"));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(7000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("http.protocol.content-charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Accept","application/json");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    String urlParameters = "";

                    String sleng = prefs.getString("lang_street", "RU");
                    // The body starts with the same three fields as FindOrg, then adds org_uuid
                    // and pin, e.g. ...&org_uuid=<uuid>&pin=1234.
                    urlParameters="IMEA="+ URLEncoder.encode(deviceid, "UTF-8") +"&APPID="+URLEncoder.encode(appid, "UTF-8") +"&Lang="+URLEncoder.encode(sleng,"UTF-8")+"&org_uuid="+URLEncoder.encode(org_uuid, "UTF-8")+"&pin="+URLEncoder.encode(pin_code, "UTF-8");

                    conn.setRequestProperty("Content-Length", ""  + Integer.toString(urlParameters.getBytes().length));

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));

                    writer.write(urlParameters);
                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode=conn.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK)
                        ok = false;
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br=null;
                        try {
                            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                            while ((line=br.readLine()) != null) {
                                response.append(line);
                            }
                        }
                        catch (IOException e)
                        {
                            ok = false;
                        }
                        finally {
                            if (br != null)
                            {
                                try {
                                    br.close();
                                }
                                catch (IOException e)
                                {
                                    ok = false;
                                }
                            }
                        }
                        if (ok)
                            Log.d("iTaxi",response.toString());
                    }

                    // при ошибке чтения ответа сразу идём на следующую попытку
                    if (ok)
                    {
                        // ActionName EnterSmen lets the handler tell this reply from a FindOrg
                        // reply, because both carry status 10.
                        sendStatus(10,"EnterSmen",response.toString());
                    }
                }
                catch (MalformedURLException e)
                {
                    ok=false;
                }
                catch (final Exception e) {

                    ok=false;
                }
                finally {
                    if (conn != null)
                        conn.disconnect();
                }

                if (ok)
                {
                    return "OK"; // передали
                }
                else
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The same error reply as FindOrg, tagged EnterSmen.
            sendStatus(2,"EnterSmen","{\"result\":\"error\",\"err_txt\":\"Ошибка подключения\"}");
            return "Ошибка подключения";

        }
        return "";
    }

    // Отправляет статус обработчику
    public void sendStatus(int status,String action_name, String message)
    {
        if (handler == null) return;
        try {
            // arg1 is fixed at 3 and arg2 carries the status: 10 for a server reply, 2 after three
            // failed attempts; the text and action name travel in the Bundle.
            android.os.Message msg = new android.os.Message();
            msg.arg1 = 3;
            msg.arg2 = status;
            Bundle params = new Bundle();
            params.putString("MessageText",message);
            params.putString("ActionName",action_name);
            msg.setData(params);
            // sendMessage queues the message, so the handler processes it on its own thread rather
            // than on this worker thread.
            handler.sendMessage(msg);
        }
        catch (Exception e)
        {
            // A failure while building or sending the message is only logged, with the prefix JSON
            // :.
            StringBuilder nextInstruction;
            (nextInstruction = new StringBuilder("JSON :")).append(e.getMessage());
            Log.d("iTaxi", nextInstruction.toString());
        }
    }
}
