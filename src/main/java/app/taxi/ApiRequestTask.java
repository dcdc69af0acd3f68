/*
 * Sends one POST request to the server's API in the background and reports the outcome to a
 * Handler rather than through the return value. The constructor fixes the base URL and picks the
 * token. doInBackground builds the URL from the method name and token, writes the encoded body and
 * reads a 200 response. notify posts a Message with arg1 3, a code in arg2, and the text and
 * method name in its Bundle. Each connection failure moves server_num on through
 * ChangeNextIPServer, which reads the server list stored in shared preferences.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.json.JSONArray;
import org.json.JSONException;


public class ApiRequestTask extends AsyncTask<String, Void, String> {
    public Handler handler;

    public Context context = null;
    public String serverUrl = "http://api.taxi.example:20407";
    public String token;
    public int server_num;//ожидаемый номер сервера

    public ApiRequestTask(Context context, Handler h) {
        this.token = "";
        this.server_num = 0;
        this.handler = h;
        this.context = context;
        this.serverUrl = AppConfig.serviceUrl(context, this.serverUrl);

        // With the xml format the token comes from AppConfig.lastValue; otherwise it is read from
        // the "iCloud" preferences, defaulting to an empty string when none is stored.
        if (AppConfig.format.equals("xml"))
            this.token = AppConfig.lastValue;
        else {
            SharedPreferences prefs = context.getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS);
            this.token = prefs.getString("token", "");
            prefs.getString("org_uuid", "");
        }
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public String doInBackground(String[] param) {
        // param must hold at least two strings, the API method name and the form body; fewer
        // throws before any try block, so no message is sent.
        final String get_method = param[0];
        String postParameters = param[1];

        BufferedReader reader = null;

        StringBuffer sb = new StringBuffer();

        URL url;
        try {
            url = new URL(this.serverUrl + "/api/" + get_method + "/?TOKEN=" + this.token);

        } catch (MalformedURLException e) {
            Log.e("iTaxi_Api", "Except URL :" + e.getMessage());

            this.ChangeNextIPServer();

            this.notify(2, "Add", "MalformedURLException:" + e.toString());
            return "Ошибка подключения";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            // The whole body is encoded as one value, separators included, so a=1&b=2 is sent as
            // a%3D1%26b%3D2.
            String encodeData = URLEncoder.encode(postParameters, "UTF-8");

            // URLEncoder output is ASCII, so the default-charset byte count equals the number of
            // UTF-8 bytes written below.
            connection.setRequestProperty("Content-Length", "" + Integer.toString(encodeData.getBytes().length));

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(encodeData);
            writer.flush();
            writer.close();
            os.close();

            // Only a 200 status reads the body; any other status leaves sb empty and still ends in
            // the code 10 message below.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                boolean readComplete = false;
                try {
                    try {
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    } catch (IOException e) {
                        throw e;
                    }
                    try {
                        String line;

                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        readComplete = true;
                    } catch (IOException e) {
                        // a broken read is reported as a connection failure
                        throw e;
                    }
                } catch (Throwable e) {
                    // The reader is closed before the error is rethrown to the outer catch; if
                    // closing itself fails, the method returns at once without sending a message.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e1) {
                            return "Ошибка подключения";
                        }
                    }
                    throw e;
                }
                // A failed close after a complete read also returns the error text without sending
                // the body.
                if (readComplete) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        return "Ошибка подключения";
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.e("iTaxi_Api", "Except2 :" + e.getMessage());
            if (connection != null) connection.disconnect();
            this.ChangeNextIPServer();
            notify(2, "Add", e.toString());

            return "Ошибка подключения";
        }
        // The response body, or an empty string after a non-200 status, goes out as code 10 with
        // the method name as ActionName; the returned string is the same fixed text on every path.
        notify(10, get_method, sb.toString());
        return "Ошибка подключения";
    }

    /**
     * Parses the Server_IP preference as a JSON array and moves server_num forward; an empty value
     * or invalid JSON leaves it unchanged.
     */
    public void ChangeNextIPServer() {
        Log.d("iTaxi_Api", "ChangeNextIPServer");
        String sAPIIP_list;
        JSONArray server_ip_json;
        SharedPreferences prefs = this.context.getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS);
        sAPIIP_list = prefs.getString("Server_IP", "");
        if (sAPIIP_list.equals("")) return;
        try {
            server_ip_json = new JSONArray(sAPIIP_list);
        } catch (JSONException e) {
            Log.e("iTaxi_Api", "JSON :" + e.getMessage());
            return;
        }

        try {
            // server_num resets to 0 when it reaches the array length. Inside the range it
            // grows by exactly one per call.
            if (this.server_num >= server_ip_json.length()) this.server_num = 0;

            // Each increment makes the next i match again, so from any index inside the range the
            // loop runs server_num up to the array length: with three entries and server_num 0 it
            // ends at 3, and the next call resets it to 0.
            for (int i = 0; i < server_ip_json.length(); i++) {
                if (i == this.server_num) {
                    this.server_num++;
                    // An entry that is not an object holding an IP string throws here, after
                    // server_num has already moved past it, and the rest of the loop is skipped.
                    server_ip_json.getJSONObject(i).getString("IP");
                }
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi_Api");
        }
    }

    /**
     * param1 becomes arg2 (2 for failures, 10 for a response in this class), while arg1 is always
     * 3.
     */
    public void notify(int param1, String getMethod, String MessageText) {
        if (this.handler == null) return;
        //Функция оповещения контролёра о событии
        try {
            Message msg = new Message();
            msg.arg1 = 3;
            msg.arg2 = param1;
            Bundle rBundle = new Bundle();
            rBundle.putString("MessageText", MessageText);
            rBundle.putString("ActionName", getMethod);
            msg.setData(rBundle);
            this.handler.sendMessage(msg);
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi_Api");
        }
    }
}
