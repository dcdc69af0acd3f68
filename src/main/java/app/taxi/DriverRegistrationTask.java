/*
 * Runs driver activation, phone restore, new-driver sign-up and questionnaire requests against
 * remote HTTP services on an AsyncTask worker thread, picking the request from the first string
 * passed to execute. Each request is built from the stored KEY2 key, the app version, the OS
 * release, the device model, the push token and the language. It is sent as a GET query for
 * activation, a multipart upload for images, or a form-encoded POST body for the rest, and the
 * reply body is read only on HTTP 200. Results go back through the Handler given to the
 * constructor: activation posts status messages, and every other command posts action messages
 * tagged with its command name. When a reply reports a finished activation, KEY3 is saved, the
 * returned addresses fill servers, and an organization record built from the reply is replaced and
 * activated in the application's OrderDatabase.
 */
package app.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import solrato.iTaxi.driver.TMainClassApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task instance carries the handler, context and preferences for one run. An AsyncTask can be
 * executed only once, so each command needs a new instance. The public helper methods can also be
 * called directly, but then tokenFb is not reloaded first.
 */
public class DriverRegistrationTask extends AsyncTask {

    /**
     * Receives every status and action message posted by this task. sendActionMessage skips
     * posting when it is null, but sendStatusText calls it without a check.
     */
    public Handler handler;
    /**
     * Push token sent with each request. doInBackground reloads it from the token_fb preference at
     * the start of every run, so a helper method called on its own sends whatever the field last
     * held.
     */
    public String tokenFb = "";
    /**
     * Used for package info, for building service addresses and for key storage. On a finished
     * activation it is also cast to Activity to reach the application's database.
     */
    public Context context;

    /**
     * Default shared preferences of the context, set once in the constructor. They supply token_fb
     * and lang.
     */
    public SharedPreferences prefs = null;

    /**
     * Server list rebuilt on each reply that reports a finished activation. It is cleared, then
     * IP1/Port1 is added, then IP2/Port2 only when IP2 is non-empty, so it ends with one or two
     * entries.
     */
    public ArrayList<IpAddress> servers=new ArrayList<IpAddress>();

    public DriverRegistrationTask(Context context, Handler h){
        handler = h;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the installed versionName of this package, or the text ErrorPackage when the package
     * manager cannot find it. The activation, restore, new-driver and questionnaire-loading
     * requests send this value as Ver.
     */
    public final String getAppVersion() {
        String version = "ErrorPackage";
        try {
            PackageManager pm = context.getPackageManager();
            // Flag 0 asks only for the basic package info, which already holds versionName.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException ef) {
            // keep the fallback version text
        }
        return version;
    }



    /**
     * Posts a status message with arg1 24 and arg2 set to the status type, with the text under
     * MessageText. In this file type 1 follows a done result, type 2 any other result, and type 3
     * a connection failure or a reply that could not be parsed.
     */
    public void sendStatusText(int type, String v) {
        // A fresh Message is built for every call, because a message handed to sendMessage belongs
        // to the handler's queue until it is delivered.
        Message m = new Message();
        m.arg1 = 24;
        m.arg2 = type;
        Bundle b = new Bundle();
        b.putString("MessageText", v);
        m.setData(b);
        handler.sendMessage(m);
    }

    /**
     * Posts an action message with arg1 3, arg2 the type, the command name under ActionName and
     * the text under MessageText. The types used here are 2 for a transport or I/O error, 10 for
     * the raw reply text, and 3 for a reply that is not JSON.
     */
    public void sendActionMessage(int type, String act, String v) {
        // With no handler the result is dropped silently, so commands still run and return their
        // text.
        if (handler==null)
            return;
        try {
            Message m = new Message();
            m.arg1 = 3;
            m.arg2= type;
            Bundle b = new Bundle();
            b.putString("MessageText", v);
            b.putString("ActionName", act);
            m.setData(b);
            handler.sendMessage(m);
        }
        catch (Exception j)
        {
            // Any failure while posting is logged as a warning and swallowed, so the calling
            // request carries on.
            Log.w("iTaxi", "JSON :"+j.getMessage());
        }
    }

    /**
     * Language code from the lang preference, defaulting to ru. Every request except the image
     * upload appends it as stored, with no URL encoding, so the stored value must already be
     * URL-safe.
     */
    public String getLang(){
        return prefs.getString("lang", "ru");
    }

    /**
     * Percent-encodes one query value. URLEncoder uses form encoding, where a space becomes "+",
     * and the replace turns that into "%20". For example "Pixel 7" gives "Pixel+7", then
     * "Pixel%207". A literal plus in the input is already "%2B", so the replace does not touch it:
     * "a+b" gives "a%2Bb".
     */
    private static String encodeQueryValue(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this fallback, which returns the raw value,
            // is not reached on a standard runtime.
            return v;
        }
    }

    /**
     * Callers pass a String[] (execute(new String[]{...}), the screens) or separate strings
     * (execute("ActivateApplication", pin), MainActivity's PIN dialog, which arrive as an Object[]):
     * both are copied into a String[]. params[0] picks the command. ActivateApplication, RestoreDriverPhone, RestoreDriverPhoneEnterPIN,
     * PhoneNewDriver, NewDriverEnterPIN and LoadQuestionnaire need one more value.
     * SaveQuestionnaire needs uuid and questionnaire text. ApplyImageQuestionnaire needs uuid,
     * field id and a file path.
     */
    @Override
    public Object doInBackground(Object[] params) {
        // Every element must be a String, or the copy throws ArrayStoreException. The array length
        // limits how many values a branch may read, and a command given too few values throws
        // ArrayIndexOutOfBoundsException.
        String[] param = java.util.Arrays.copyOf(params, params.length, String[].class);
        Log.d("iTaxi", "Task Activate "+ param[0]);
        // Reloaded on every run so that all requests of this run send the latest stored token.
        tokenFb = prefs.getString("token_fb", "");
        // Activation by PIN through a GET request. The return value shows only whether the reply
        // could be read. A reply with any result other than done still returns the OK text, and
        // the outcome reaches the screen only through the status message.
        if (param[0].equals("ActivateApplication"))
        {
            String PIN = param[1];
            // KEY2 comes from the static AppConfig.lastKey and goes into the query without
            // encoding.
            String KEY2 = AppConfig.lastKey;
            String ver = getAppVersion();
            String PlatformName = "Android "+ Build.VERSION.RELEASE;
            String OemInfo = Build.MODEL;
            // PIN, model and token are URL-encoded, and ChkSumm is always sent empty.
            String fUrl = "https://activation-api.example/ActivateMobile/?KEY2="+KEY2+"&PIN="+encodeQueryValue(PIN)+"&PlatformName="+PlatformName+"&Ver="+ver+"&ChkSumm="+"&OemInfo="+encodeQueryValue(OemInfo)+"&token_fb="+encodeQueryValue(tokenFb)+"&lang="+getLang();
            // Remaining spaces are escaped here. "Android 13" becomes "Android%2013", and a model
            // "Pixel 7" is already sent as "Pixel%207".
            fUrl = fUrl.replace(" ","%20");
            // Reply lines are joined with no separators, since readLine strips them. A JSON reply
            // spread over several lines still parses as one text.
            StringBuffer chaine = new StringBuffer("");
            URL url;
            // Becomes true only when no exception was thrown and the body, if any, was read
            // without error. It decides between parsing the reply and the failure return.
            boolean ok = false;
            try {
                // The built address is passed through AppConfig.serviceUrl with the context before
                // it is opened. A malformed result throws into the outer catch and ends as status
                // 3.
                url = new URL(AppConfig.serviceUrl(context, fUrl));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Configure
                connection.setRequestMethod("GET");
                // Connect and read each wait up to 25000 ms. A stalled server can therefore hold
                // this worker for about 50 seconds before the outer catch reports the connection
                // error.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(25000);
                // GET with no request body, so output stays disabled and only the reply is read.
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "application/json");

                // getResponseCode sends the request and blocks for the status line. The call on
                // the next check returns the same stored code without a second round trip.
                connection.getResponseCode();

                boolean readOk = true;
                // Only a 200 reply body is read. Any other code leaves chaine empty while ok still
                // becomes true. The empty text then fails JSON parsing and is reported as status 3
                // with the response-error text.
                if (connection.getResponseCode() == 200) {
                    BufferedReader reader = null;
                    String line;
                    try {
                        reader = new BufferedReader(new InputStreamReader(
                                connection.getInputStream()));

                        while ((line = reader.readLine()) != null) {
                            chaine.append(line);
                        }
                    } catch (IOException e) {
                        // A failed read reports status 3 and clears readOk, so ok stays false and
                        // the failure return is taken.
                        sendStatusText(3, "Ошибка подключения, проверте подсоединение к интернет.");
                        readOk = false;
                    } finally {
                        // The reader is closed in finally even when the read failed. A close error
                        // is reported the same way as a read error.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                sendStatusText(3, "Ошибка подключения, проверте подсоединение к интернет.");
                                readOk = false;
                            }
                        }
                    }
                }

                // a failed read ends the activation without touching the connection
                if (readOk) {
                    connection.disconnect();
                    ok = true;
                }
            } catch (Exception e) {
                // Catches everything else, such as a bad address, a refused connection or a
                // timeout. It reports status 3 and leaves ok false.
                sendStatusText(3, "Ошибка подключения, проверте подсоединение к интернет.");
            }

            if (ok){
                try {
                    // Throws JSONException for an empty or non-JSON body. The catch below turns
                    // that into status 3.
                    JSONObject object = new JSONObject(chaine.toString());
                    if (object.get("result").toString().equals("done")) {
                        try {
                            // KEY3 is saved before the other fields are read. If a later field is
                            // missing, or a port is not a number, before the database calls run,
                            // the inner catch only logs it: KEY3 stays saved, the database is
                            // untouched, and servers may be cleared or partly filled.
                            AppConfig.saveKey3(object.get("KEY3").toString(), context);

                            // Organization record from the reply: groupName takes UUID, title
                            // takes name, description takes Logo, and count is 1.
                            ItemGroup item = new ItemGroup();
                            item.groupName = object.get("UUID").toString();
                            item.title = object.get("name").toString();
                            item.description = object.get("Logo").toString();
                            item.count = 1;

                            // Cleared first, so servers holds only the addresses of this reply and
                            // never entries from an earlier run.
                            servers.clear();
                            IpAddress ip = new IpAddress();
                            ip.host = object.get("IP1").toString();
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // Port1. The inner catch only logs it.
                            ip.port = Integer.parseInt(object.get("Port1").toString());
                            servers.add(ip);

                            // A second IpAddress with the same values goes into item.entries, so
                            // servers and the stored record do not share one instance.
                            ip = new IpAddress();
                            ip.host = object.get("IP1").toString();
                            ip.port = Integer.parseInt(object.get("Port1").toString());
                            item.entries.add(ip);

                            // The second address is optional: an empty IP2 skips it. A missing IP2
                            // key throws JSONException, which the inner catch logs after IP1 has
                            // already been added.
                            if (!object.get("IP2").toString().equals("")) {
                                ip = new IpAddress();
                                ip.host = object.get("IP2").toString();
                                ip.port = Integer.parseInt(object.get("Port2").toString());
                                servers.add(ip);
                                ip = new IpAddress();
                                ip.host = object.get("IP2").toString();
                                ip.port = Integer.parseInt(object.get("Port2").toString());
                                item.entries.add(ip);
                            }
                            // The task runs from MainActivity or from the activation screen
                            // (FormMainActivate), so its context is taken as an Activity whose
                            // application is a TMainClassApp. Any other context throws
                            // ClassCastException, which the surrounding catch only logs, and
                            // nothing is stored.
                            OrderDatabase dbHelper = ((TMainClassApp) ((Activity)context).getApplication()).dbHelper;
                            // Delete, add, then activate, in that order, all keyed by the record
                            // built above. Activation uses groupName, which holds the reply's
                            // UUID.
                            dbHelper.deleteOrganization(item);
                            dbHelper.addOrganization(item);
                            dbHelper.activateOrganization(item.groupName);
                            Log.e("iTaxi", "Next1Activate");
                        } catch (Exception e) {
                            Log.e("iTaxi", "Ошибка " + e.getMessage());
                        }
                    }
                    // Status type 1 for done and 2 otherwise, carrying err_txt as the text. A
                    // missing err_txt throws JSONException and is reported as status 3, even after
                    // done data were stored.
                    sendStatusText(object.get("result").toString().equals("done") ? 1 : 2, object.get("err_txt").toString());
                } catch (JSONException je) {
                    sendStatusText(3, "Ошибка ответа.");
                }
            }
            // Reached only when the transport failed. The task pauses one second, then returns the
            // failure text.
            if (!ok){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return "Ошибка регистрации";
            }
            // Returned whenever the reply was read, whatever its result value.
            return "OK отправлено";
        }
        // Asks the server to restore a driver by phone number through a form-encoded POST. The
        // reply is not parsed here; it is passed on raw as action 10. Every failure posts action 2
        // and falls through to the shared pause and failure return at the end of this method.
        if (param[0].equals("RestoreDriverPhone")) {
            String phone = param[1];
            String KEY2 = AppConfig.lastKey;
            String ver = getAppVersion();
            String PlatformName = "Android "+ Build.VERSION.RELEASE;
            String OemInfo = Build.MODEL;
            String UrlAdress = "https://driver-api.example/dw2/api/RestoreDriverPhone/";
            URL url;
            boolean ok = false;
            StringBuffer chaine = new StringBuffer();
            try {
                // A malformed address posts action 2 and sets url to null, which skips the request
                // entirely.
                url = new URL(AppConfig.serviceUrl(context, UrlAdress));
            } catch (MalformedURLException e) {
                sendActionMessage(2, "RestoreDriverPhone", "MalformedURLException:"+e.toString());
                url = null;
            }
            if (url != null) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Configure
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(25000);
                    connection.setReadTimeout(25000);
                    // Output must be enabled before getOutputStream can take the form body.
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Accept", "application/json");

                    // Body fields are UTF-8 form-encoded, in the order phone, KEY2, Ver,
                    // PlatformName, lang, token_fb, OemInfo. For example the phone "+7 900" is
                    // sent as "%2B7+900", where "+" means a space in a form body.
                    String param1 = "phone="+ URLEncoder.encode( phone, "UTF-8" );
                    param1 += "&KEY2="+ URLEncoder.encode( KEY2, "UTF-8" );
                    param1 += "&Ver="+ URLEncoder.encode( ver, "UTF-8" );
                    param1 += "&PlatformName="+ URLEncoder.encode(PlatformName, "UTF-8");
                    param1 += "&lang="+getLang();
                    param1 += "&token_fb="+ URLEncoder.encode(tokenFb, "UTF-8");
                    param1 += "&OemInfo="+ URLEncoder.encode(OemInfo, "UTF-8");

                    // The byte count of the finished body. getBytes uses the platform default
                    // charset, which is UTF-8 on Android, so it matches what the UTF-8 writer
                    // sends.
                    connection.setRequestProperty("Content-Length", ""
                            + Integer.toString(param1.getBytes().length));

                    OutputStream output = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

                    // The body is written, flushed and its stream closed before getResponseCode
                    // runs, which completes the request.
                    writer.write(param1);
                    writer.flush();
                    writer.close();
                    output.close();

                    boolean readOk = true;
                    // A non-200 code skips the read, but ok still becomes true, so action 10 is
                    // posted with empty text.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = null;
                        String line;
                        try {
                            reader = new BufferedReader(new InputStreamReader(
                                    connection.getInputStream()));

                            while ((line = reader.readLine()) != null) {
                                chaine.append(line);
                            }
                        } catch (java.io.IOException e) {
                            // Read and close failures post action 2 and clear readOk, so ok stays
                            // false and control reaches the shared failure return.
                            sendActionMessage(2, "RestoreDriverPhone", "UnsupportedEncodingException:"+e.toString());
                            readOk = false;
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (java.io.IOException e) {
                                    sendActionMessage(2, "RestoreDriverPhone", "UnsupportedEncodingException:"+e.toString());
                                    readOk = false;
                                }
                            }
                        }
                        if (readOk)
                            Log.d("iTaxi", chaine.toString());
                    }

                    if (readOk) {
                        connection.disconnect();
                        ok = true;
                    }
                } catch (Exception e) {
                    sendActionMessage(2, "RestoreDriverPhone", e.toString());
                }
            }
            // Only a completed request posts the raw reply. Every other path falls through to the
            // pause and the failure text.
            if (ok == true) {
                sendActionMessage(10, "RestoreDriverPhone", chaine.toString());
                return "OK отправлено";
            }
        } else if (param[0].equals("RestoreDriverPhoneEnterPIN")) {
            // Each helper branch maps a true result to the OK text. A false result falls through
            // to the shared failure tail below.
            if (enterRestoreDriverPin(param[1]))
                return "OK отправлено";
        } else if (param[0].equals("PhoneNewDriver")) {
            if (submitNewDriverPhone(param[1]))
                return "OK отправлено";
        } else if (param[0].equals("NewDriverEnterPIN")) {
            if (enterNewDriverPin(param[1]))
                return "OK отправлено";
        } else if (param[0].equals("LoadQuestionnaire")) {
            if (loadQuestionnaire(param[1]))
                return "OK отправлено";
        } else if (param[0].equals("SaveQuestionnaire")) {
            if (saveQuestionnaire(param[1], param[2]))
                return "OK отправлено";
        } else if (param[0].equals("ApplyImageQuestionnaire")) {
            if (applyImageQuestionnaire(param[1], param[2], param[3]))
                return "OK отправлено";
        } else {
            // An unknown command returns null at once, with no pause and no message to the
            // handler.
            return null;
        }

        // Shared failure tail for the restore branch and for helpers that returned false: a
        // one-second pause, then the failure text.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return "Ошибка регистрации";
    }

    /**
     * Uploads one file as a multipart/form-data POST, with uuid and FieldID in the query string.
     * Any failure posts action 2 and returns false. Otherwise the reply text, which is empty for a
     * non-200 code, is posted as action 10 and the method returns true.
     */
    public final Boolean applyImageQuestionnaire(String uuid, String fieldID, String fileName) {
        getAppVersion();
        String osVersion = Build.VERSION.RELEASE;
        String OemInfo = Build.MODEL;
        // uuid and fieldID are joined into the address without encoding, so both must already be
        // URL-safe.
        String UrlAdress = "https://driver-api.example/dw2/api/ApplyImageQuestionnaire/?uuid="+uuid+"&FieldID="+fieldID;
        URL url = null;
        String line;

        String message = null;
        StringBuffer chaine = new StringBuffer();

        try {
            url = new URL(AppConfig.serviceUrl(context, UrlAdress));
        } catch (MalformedURLException e) {
            message = "MalformedURLException:"+e.toString();
            sendActionMessage(2, "ApplyImageQuestionnaire", message);
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // A random UUID serves as the part boundary: 36 characters of hex digits and hyphens.
            // Such a text is unlikely to appear inside the file bytes.
            String boundary =  UUID.randomUUID().toString();
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // writeBytes writes one byte per character, dropping the high byte. The header lines
            // are written through it, so the file name must be ASCII to be sent unchanged.
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            // Part layout: the opening boundary line, the disposition with form field NAME, the
            // content type, a blank line, the raw file bytes, CRLF, then the closing boundary that
            // ends in "--".
            request.writeBytes("--"+boundary+"\r\n");
            // Only the last path segment is sent as the file name. For example
            // "/storage/photos/car.jpg" is sent as "car.jpg".
            String filename = (new File(fileName)).getName();
            request.writeBytes("Content-Disposition: form-data; name=\"NAME\"; filename=\"" + filename +"\"\r\n");
            request.writeBytes("Content-Type: image/*"+"\r\n");
            request.writeBytes("\r\n");

            // The file is opened after the part headers are written. A missing file throws
            // FileNotFoundException into the outer catch, which posts action 2 and returns false.
            FileInputStream inputStream = new FileInputStream(fileName);
            int bytesRead;
            // The file is copied in 1024-byte chunks. A 2500-byte file goes out as 1024, 1024 and
            // 452 bytes, and the final read returns -1, which ends the loop.
            byte[] dataBuffer = new byte[1024];
            try {
                while((bytesRead = inputStream.read(dataBuffer)) != -1)
                {
                    request.write(dataBuffer, 0, bytesRead);
                }
            } finally {
                // The file stream is closed in finally, even when writing to the connection fails.
                inputStream.close();
            }

            // The CRLF ends the file data before the closing boundary. Without it the boundary
            // would not start on its own line.
            request.writeBytes("\r\n");
            request.writeBytes("--"+boundary+"--"+"\r\n");
            request.flush();
            // The request stream is closed before the response code is read, so the body is
            // complete when the server answers.
            request.close();
            // A non-200 code skips the read, and the method still returns true with empty reply
            // text.
            if (connection.getResponseCode() == 200) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        chaine.append(line);
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "ApplyImageQuestionnaire", message);
                    return false;
                } catch (java.io.IOException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "ApplyImageQuestionnaire", message);
                    return false;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "ApplyImageQuestionnaire", message);
                            return false;
                        }
                    }
                }
                Log.d("iTaxi", chaine.toString());
            }

            connection.disconnect();
        } catch (Exception e) {
            message = e.toString();
            sendActionMessage(2, "ApplyImageQuestionnaire", message);
            return false;
        }

        // Also reached after a non-200 code, in which case the posted text is empty.
        sendActionMessage(10, "ApplyImageQuestionnaire", chaine.toString());
        return true;
    }

    /**
     * Sends the questionnaire text for one uuid as a form-encoded POST, with KEY2, token_fb and
     * lang. A reply with result activate_app stores KEY3, the servers and the organization record,
     * the same way ActivateApplication does. The method returns false only when the request itself
     * fails and true once it completes, even for an unparsable reply.
     */
    public final Boolean saveQuestionnaire(String uuid, String inq) {
        String KEY2 = AppConfig.lastKey;
        getAppVersion();
        String osVersion = Build.VERSION.RELEASE;
        String OemInfo = Build.MODEL;
        String urlString = "https://driver-api.example/dw2/api/SaveQuestionnaire/";
        URL url = null;

        String line = "";
        String message = null;
        StringBuffer chaine = new StringBuffer();

        try {
            url = new URL(AppConfig.serviceUrl(context, urlString));
        } catch (MalformedURLException e) {
            message = "MalformedURLException:"+e.toString();
            sendActionMessage(2, "SaveQuestionnaire", message);
            return false;
        }
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Configure
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(25000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "application/json");

            String param1 = "uuid="+ URLEncoder.encode( uuid, "UTF-8" );
            param1 += "&KEY2="+ URLEncoder.encode( KEY2, "UTF-8" );
            param1 += "&token_fb="+ URLEncoder.encode(tokenFb, "UTF-8");

            param1 += "&lang="+getLang();

            // The questionnaire text is form-encoded, so line breaks and non-ASCII characters go
            // as percent escapes and spaces as "+". For example "a b" is sent as "a+b".
            param1 += "&questionnaire="+ URLEncoder.encode( inq, "UTF-8" );

            urlConnection.setRequestProperty("Content-Length", ""
                    + Integer.toString(param1.getBytes().length));

            OutputStream output = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            writer.write(param1);
            writer.flush();
            writer.close();
            output.close();

            // A non-200 code leaves chaine empty. The parse below then fails and posts action 3
            // with empty text, and the method still returns true.
            if (urlConnection.getResponseCode() == 200) {
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        chaine.append(line);
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "SaveQuestionnaire", message);
                    return false;
                } catch (java.io.IOException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "SaveQuestionnaire", message);
                    return false;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (java.io.UnsupportedEncodingException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "SaveQuestionnaire", message);
                            return false;
                        } catch (java.io.IOException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "SaveQuestionnaire", message);
                            return false;
                        }
                    }
                }
            }

            urlConnection.disconnect();
        } catch (Exception e) {
            message = e.toString();
            sendActionMessage(2, "SaveQuestionnaire", message);
            return false;
        }

        try {
            JSONObject object = new JSONObject(chaine.toString());
            // In this flow activate_app marks a finished activation, unlike the done value checked
            // in the activation and restore-PIN flows.
            if (object.get("result").toString().equals("activate_app")) {
                try {
                    AppConfig.saveKey3(object.get("KEY3").toString(), context);

                    ItemGroup item = new ItemGroup();
                    item.groupName = object.get("UUID").toString();
                    item.title = object.get("name").toString();
                    item.description = object.get("Logo").toString();
                    item.count = 1;

                    servers.clear();
                    IpAddress ip = new IpAddress();
                    ip.host = object.get("IP1").toString();
                    ip.port = Integer.parseInt(object.get("Port1").toString());
                    servers.add(ip);

                    ip = new IpAddress();
                    ip.host = object.get("IP1").toString();
                    ip.port = Integer.parseInt(object.get("Port1").toString());
                    item.entries.add(ip);

                    if (!object.get("IP2").toString().equals("")) {
                        ip = new IpAddress();
                        ip.host = object.get("IP2").toString();
                        ip.port = Integer.parseInt(object.get("Port2").toString());
                        servers.add(ip);
                        ip = new IpAddress();
                        ip.host = object.get("IP2").toString();
                        ip.port = Integer.parseInt(object.get("Port2").toString());
                        item.entries.add(ip);
                    }
                    // The context must be an Activity whose application is a TMainClassApp.
                    // Otherwise the cast throws into the catch below, which only logs it.
                    OrderDatabase dbHelper = ((TMainClassApp) ((Activity)context).getApplication()).dbHelper;
                    dbHelper.deleteOrganization(item);
                    dbHelper.addOrganization(item);
                    dbHelper.activateOrganization(item.groupName);
                    Log.e("iTaxi", "Next1Activate");
                } catch (Exception e) {
                    Log.e("iTaxi", "Ошибка " + e.getMessage());
                }
            }
            // The raw reply is posted as action 10 whether or not activation data were stored.
            sendActionMessage(10, "SaveQuestionnaire", chaine.toString());
            return true;
        } catch (JSONException je) {
            // The raw reply text goes out with type 3. enterNewDriverPin sends a fixed
            // response-error text instead.
            sendActionMessage(3, "SaveQuestionnaire", chaine.toString());
        }

        return true;
    }

    /**
     * Sends the PIN for a new driver as a form-encoded POST. A reply with result activate_app
     * stores KEY3, the servers and the organization record. The method returns false only when the
     * request fails, and true once it completes, whether or not the reply parses.
     */
    public final Boolean enterNewDriverPin(String pin) {
        String KEY2 = AppConfig.lastKey;
        String ver = getAppVersion();
        String PlatformName = "Android "+ Build.VERSION.RELEASE;
        String OemInfo = Build.MODEL;
        String urlString = "https://driver-api.example/dw2/api/NewDriverEnterPIN/";
        URL url = null;
        String line;

        String message = null;
        StringBuffer chaine = new StringBuffer();

        try {
            url = new URL(AppConfig.serviceUrl(context, urlString));
        } catch (MalformedURLException e) {
            message = "MalformedURLException:"+e.toString();
            sendActionMessage(2, "NewDriverEnterPIN", message);
            return false;
        }
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Configure
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(25000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "application/json");

            // Fields are UTF-8 form-encoded in the order pin, KEY2, Ver, PlatformName, token_fb,
            // lang, OemInfo. lang is the only field left unencoded.
            String param1 = "pin="+ URLEncoder.encode( pin, "UTF-8" );
            param1 += "&KEY2="+ URLEncoder.encode( KEY2, "UTF-8" );
            param1 += "&Ver="+ URLEncoder.encode( ver, "UTF-8" );
            param1 += "&PlatformName="+ URLEncoder.encode(PlatformName, "UTF-8");
            param1 += "&token_fb="+ URLEncoder.encode(tokenFb, "UTF-8");
            param1 += "&lang="+getLang();
            param1 += "&OemInfo="+ URLEncoder.encode(OemInfo, "UTF-8");

            urlConnection.setRequestProperty("Content-Length", ""
                    + Integer.toString(param1.getBytes().length));

            // Send the request
            OutputStream output = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            writer.write(param1);
            writer.flush();
            writer.close();
            output.close();

            // A non-200 code skips the read. The empty text then fails the parse below and is
            // reported as action 3.
            if (urlConnection.getResponseCode() == 200) {
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        chaine.append(line);
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "NewDriverEnterPIN", message);
                    return false;
                } catch (java.io.IOException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "NewDriverEnterPIN", message);
                    return false;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (java.io.UnsupportedEncodingException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "NewDriverEnterPIN", message);
                            return false;
                        } catch (java.io.IOException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "NewDriverEnterPIN", message);
                            return false;
                        }
                    }
                }
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            message = e.toString();
            sendActionMessage(2, "NewDriverEnterPIN", message);
            return false;
        }
        try {
            JSONObject object = new JSONObject(chaine.toString());
            // Only activate_app triggers the stored activation. Any other result just passes the
            // raw reply on.
            if (object.get("result").toString().equals("activate_app")) {
                try {
                    // KEY3 is saved first. A missing later field leaves it saved with the database
                    // unchanged, because the inner catch only logs.
                    AppConfig.saveKey3(object.get("KEY3").toString(), context);

                    ItemGroup item = new ItemGroup();
                    item.groupName = object.get("UUID").toString();
                    item.title = object.get("name").toString();
                    item.description = object.get("Logo").toString();
                    item.count = 1;

                    servers.clear();
                    IpAddress ip = new IpAddress();
                    ip.host = object.get("IP1").toString();
                    ip.port = Integer.parseInt(object.get("Port1").toString());
                    servers.add(ip);

                    ip = new IpAddress();
                    ip.host = object.get("IP1").toString();
                    ip.port = Integer.parseInt(object.get("Port1").toString());
                    item.entries.add(ip);

                    if (!object.get("IP2").toString().equals("")) {
                        ip = new IpAddress();
                        ip.host = object.get("IP2").toString();
                        ip.port = Integer.parseInt(object.get("Port2").toString());
                        servers.add(ip);
                        ip = new IpAddress();
                        ip.host = object.get("IP2").toString();
                        ip.port = Integer.parseInt(object.get("Port2").toString());
                        item.entries.add(ip);
                    }
                    // This cast needs an Activity whose application is a TMainClassApp. A
                    // ClassCastException is logged by the inner catch, and nothing more is stored.
                    OrderDatabase dbHelper = ((TMainClassApp) ((Activity)context).getApplication()).dbHelper;
                    dbHelper.deleteOrganization(item);
                    dbHelper.addOrganization(item);
                    dbHelper.activateOrganization(item.groupName);
                    Log.e("iTaxi", "Next1Activate");
                } catch (Exception e) {
                    Log.e("iTaxi", "Ошибка " + e.getMessage());
                }
            }
            // The raw reply is posted as action 10 after any activation storing, so the receiver
            // sees the full server answer.
            sendActionMessage(10, "NewDriverEnterPIN", chaine.toString());
            return true;
        } catch (JSONException je) {
            // A reply that is not JSON, including the empty text from a non-200 code, posts a
            // fixed response-error text. The method still returns true.
            sendActionMessage(3, "NewDriverEnterPIN", "Ошибка ответа.");
            return true;
        }
    }

    /**
     * Requests the questionnaire for one uuid through a form-encoded POST. The reply is not parsed
     * here; it is posted raw as action 10. The method returns false after posting action 2 on any
     * failure.
     */
    public final Boolean loadQuestionnaire(String uuid) {
        String ver = getAppVersion();
        String KEY2 = AppConfig.lastKey;
        String PlatformName = "Android "+ Build.VERSION.RELEASE;
        String OemInfo = Build.MODEL;
        String UrlAdress = "https://driver-api.example/dw2/api/LoadQuestionnaire/";
        URL url = null;
        String line = "";

        String message = null;
        StringBuffer chaine = new StringBuffer();

        try {
            url = new URL(AppConfig.serviceUrl(context, UrlAdress));
        } catch (MalformedURLException e) {
            message = "MalformedURLException:"+e.toString();
            sendActionMessage(2, "LoadQuestionnaire", message);
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Configure
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");

            // Fields are UTF-8 form-encoded in the order uuid, KEY2, Ver, PlatformName, token_fb,
            // lang, OemInfo.
            String param1 = "uuid="+ URLEncoder.encode( uuid, "UTF-8" );
            param1 += "&KEY2="+ URLEncoder.encode( KEY2, "UTF-8" );
            param1 += "&Ver="+ URLEncoder.encode( ver, "UTF-8" );
            param1 += "&PlatformName="+ URLEncoder.encode(PlatformName, "UTF-8");
            param1 += "&token_fb="+ URLEncoder.encode(tokenFb, "UTF-8");
            param1 += "&lang="+getLang();
            param1 += "&OemInfo="+ URLEncoder.encode(OemInfo, "UTF-8");

            connection.setRequestProperty("Content-Length", ""
                    + Integer.toString(param1.getBytes().length));

            // Send the request
            OutputStream output = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            writer.write(param1);
            writer.flush();
            writer.close();
            output.close();

            // A non-200 code skips the read, so action 10 below carries empty text and the method
            // returns true.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    while ((line = reader.readLine()) != null) {
                        chaine.append(line);
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "LoadQuestionnaire", message);
                    return false;
                } catch (java.io.IOException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "LoadQuestionnaire", message);
                    return false;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (java.io.UnsupportedEncodingException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "LoadQuestionnaire", message);
                            return false;
                        } catch (java.io.IOException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "LoadQuestionnaire", message);
                            return false;
                        }
                    }
                }
                Log.d("iTaxi", chaine.toString());
            }

            connection.disconnect();
        } catch (Exception e) {
            message = e.toString();
            sendActionMessage(2, "LoadQuestionnaire", message);
            return false;
        }

        // Also reached after a non-200 code, carrying empty text.
        sendActionMessage(10, "LoadQuestionnaire", chaine.toString());

        return true;
    }

    /**
     * Submits a phone number to start new-driver sign-up through a form-encoded POST. The reply is
     * posted raw as action 10, and any failure posts action 2 and returns false. Nothing is stored
     * locally by this step.
     */
    public final Boolean submitNewDriverPhone(String phone) {
        String KEY2 = AppConfig.lastKey;
        String ver = getAppVersion();
        String PlatformName = "Android "+ Build.VERSION.RELEASE;
        String OemInfo = Build.MODEL;
        String UrlAdress = "https://driver-api.example/dw2/api/PhoneNewDriver/";
        URL url = null;
        String line;

        String message = null;
        StringBuffer chaine = new StringBuffer();

        try {
            url = new URL(AppConfig.serviceUrl(context, UrlAdress));
        } catch (MalformedURLException e) {
            message = "MalformedURLException:"+e.toString();
            sendActionMessage(2, "PhoneNewDriver", message);
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Configure
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");

            // The phone number is form-encoded, so a leading "+" goes as "%2B" and is not read as
            // a space.
            String param1 = "phone="+ URLEncoder.encode( phone, "UTF-8" );
            param1 += "&KEY2="+ URLEncoder.encode( KEY2, "UTF-8" );
            param1 += "&Ver="+ URLEncoder.encode( ver, "UTF-8" );
            param1 += "&PlatformName="+ URLEncoder.encode(PlatformName, "UTF-8");
            param1 += "&token_fb="+ URLEncoder.encode(tokenFb, "UTF-8");
            param1 += "&lang="+getLang();
            param1 += "&OemInfo="+ URLEncoder.encode(OemInfo, "UTF-8");

            connection.setRequestProperty("Content-Length", ""
                    + Integer.toString(param1.getBytes().length));

            // Send the request
            OutputStream output = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            writer.write(param1);
            writer.flush();
            writer.close();
            output.close();

            // A non-200 code skips the read, and the method still returns true with empty text.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    while ((line = reader.readLine()) != null) {
                        chaine.append(line);
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "PhoneNewDriver", message);
                    return false;
                } catch (java.io.IOException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "PhoneNewDriver", message);
                    return false;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (java.io.UnsupportedEncodingException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "PhoneNewDriver", message);
                            return false;
                        } catch (java.io.IOException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "PhoneNewDriver", message);
                            return false;
                        }
                    }
                }
                Log.d("iTaxi", chaine.toString());
            }

            connection.disconnect();
        } catch (Exception e) {
            message = e.toString();
            sendActionMessage(2, "PhoneNewDriver", message);
            return false;
        }

        // Also reached after a non-200 code, carrying empty text.
        sendActionMessage(10, "PhoneNewDriver", chaine.toString());
        return true;
    }

    /**
     * Sends the restore PIN as a form-encoded POST, with messages tagged
     * RestoreDriverPhoneEnterPIN. A reply with result done stores KEY3, the servers and the
     * organization record. The method returns false only when the request fails.
     */
    public final Boolean enterRestoreDriverPin(String pin) {
        String KEY2 = AppConfig.lastKey;
        String ver = getAppVersion();
        String PlatformName = "Android "+ Build.VERSION.RELEASE;
        String OemInfo = Build.MODEL;
        String urlString = "https://driver-api.example/dw2/api/EnterPINRestoreDriverPhone/";
        URL url = null;
        String line;

        String message = null;
        StringBuffer chaine = new StringBuffer();

        try {
            url = new URL(AppConfig.serviceUrl(context, urlString));
        } catch (MalformedURLException e) {
            message = "MalformedURLException:"+e.toString();
            sendActionMessage(2, "RestoreDriverPhoneEnterPIN", message);
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Configure
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");

            // Fields are UTF-8 form-encoded in the order pin, KEY2, Ver, PlatformName, token_fb,
            // lang, OemInfo.
            String param1 = "pin="+ URLEncoder.encode( pin, "UTF-8" );
            param1 += "&KEY2="+ URLEncoder.encode( KEY2, "UTF-8" );
            param1 += "&Ver="+ URLEncoder.encode( ver, "UTF-8" );
            param1 += "&PlatformName="+ URLEncoder.encode(PlatformName, "UTF-8");
            param1 += "&token_fb="+ URLEncoder.encode(tokenFb, "UTF-8");
            param1 += "&lang="+getLang();
            param1 += "&OemInfo="+ URLEncoder.encode(OemInfo, "UTF-8");

            connection.setRequestProperty("Content-Length", ""
                    + Integer.toString(param1.getBytes().length));

            OutputStream output = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            writer.write(param1);
            writer.flush();
            writer.close();
            output.close();

            // A non-200 code skips the read. The empty text then fails the parse below and is
            // reported as action 3.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    while ((line = reader.readLine()) != null) {
                        chaine.append(line);
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "RestoreDriverPhoneEnterPIN", message);
                    return false;
                } catch (java.io.IOException e) {
                    message = "UnsupportedEncodingException:"+e.toString();
                    sendActionMessage(2, "RestoreDriverPhoneEnterPIN", message);
                    return false;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (java.io.UnsupportedEncodingException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "RestoreDriverPhoneEnterPIN", message);
                            return false;
                        } catch (java.io.IOException e) {
                            message = "UnsupportedEncodingException:"+e.toString();
                            sendActionMessage(2, "RestoreDriverPhoneEnterPIN", message);
                            return false;
                        }
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            message = e.toString();
            sendActionMessage(2, "RestoreDriverPhoneEnterPIN", message);
            return false;
        }

        try {
            JSONObject object = new JSONObject(chaine.toString());
            // This flow checks for done, like ActivateApplication, not for activate_app.
            if (object.get("result").toString().equals("done")) {
                try {
                    // KEY3 is saved before the other fields. A missing field or a non-numeric port
                    // before the database calls leaves KEY3 saved and the database unchanged.
                    AppConfig.saveKey3(object.get("KEY3").toString(), context);

                    ItemGroup item = new ItemGroup();
                    item.groupName = object.get("UUID").toString();
                    item.title = object.get("name").toString();
                    item.description = object.get("Logo").toString();
                    item.count = 1;

                    servers.clear();
                    IpAddress ip = new IpAddress();
                    ip.host = object.get("IP1").toString();
                    ip.port = Integer.parseInt(object.get("Port1").toString());
                    servers.add(ip);

                    ip = new IpAddress();
                    ip.host = object.get("IP1").toString();
                    ip.port = Integer.parseInt(object.get("Port1").toString());
                    item.entries.add(ip);

                    if (!object.get("IP2").toString().equals("")) {
                        ip = new IpAddress();
                        ip.host = object.get("IP2").toString();
                        ip.port = Integer.parseInt(object.get("Port2").toString());
                        servers.add(ip);
                        ip = new IpAddress();
                        ip.host = object.get("IP2").toString();
                        ip.port = Integer.parseInt(object.get("Port2").toString());
                        item.entries.add(ip);
                    }
                    // The context must be an Activity whose application is a TMainClassApp.
                    // Otherwise the inner catch only logs the failure.
                    OrderDatabase dbHelper = ((TMainClassApp) ((Activity)context).getApplication()).dbHelper;
                    dbHelper.deleteOrganization(item);
                    dbHelper.addOrganization(item);
                    dbHelper.activateOrganization(item.groupName);
                    Log.e("iTaxi", "Next1Activate");
                } catch (Exception e) {
                    Log.e("iTaxi", "Ошибка " + e.getMessage());
                }
            }
            // The raw reply is posted as action 10 whatever the result value, after any storing
            // above.
            sendActionMessage(10, "RestoreDriverPhoneEnterPIN", chaine.toString());
            return true;
        } catch (JSONException je) {
            // A reply that is not JSON posts a fixed response-error text. The method still returns
            // true, so doInBackground returns the OK text.
            sendActionMessage(3, "RestoreDriverPhoneEnterPIN", "Ошибка ответа.");
            return true;
        }
    }
}
