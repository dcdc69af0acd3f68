/*
 * Runs a background upload loop over a SQLite queue of image files. Each pass reads the first row
 * of SendFile ordered by its first column, reads that file into memory, Base64-encodes it and
 * POSTs it as a form to a host and port taken from preferences. Before each attempt it reports
 * status through the Messenger: 0 when the queue is empty, 1 when busy. On HTTP 200 the reply body
 * goes to the same Messenger, and then the file and its row are deleted. A missing or undecodable
 * file only loses its row, while other failures keep the row so it is retried on a later pass.
 */
package app.taxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class FileSendThread extends Thread {

    /**
     * Receives both status messages (arg1 2000) and server replies (arg1 2001), so it must be set
     * before start, because each send happens without a null check.
     */
    public Messenger replyMessenger;
    /**
     * Checked only at the top of each pass, so clearing it ends the loop only after the current
     * upload and its 5 s sleep finish.
     */
    public Boolean running = true;
    public Context context = null;

    @SuppressLint("NewApi")
    public void run() {

        // Holds the raw bytes of the last file read; it is replaced on every upload.
        byte[] basefile = null;
        OrderDatabase db = null;
        try {
            // Создаем соединение с БД
            db = new OrderDatabase(context);
        } catch (Exception e) {
            Log.e("iTaxi_SendHttp:", e.toString());
        }

        while (running) {

            // Первая запись из очереди отправки файлов
            MessageInfo mi = null;
            try {
                db.database = db.dbHelper.getReadableDatabase();
                db.database.setLockingEnabled(false);
                // Only the first row is used, so files go out one per pass in ascending order of
                // the first column, normally _id.
                Cursor cursor = db.database.rawQuery("SELECT * FROM SendFile ORDER BY 1 ", new String[0]);
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        mi = new MessageInfo();
                        // MessageInfo fields are reused for queue columns: priority is the row key
                        // that deleteSendFile needs, extra the device id, title the document name,
                        // status the order id, text the file URI, version the command, note the
                        // UUID.
                        mi.priority = (int) cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        mi.extra = cursor.getString(cursor.getColumnIndexOrThrow("IDDevice"));
                        mi.title = cursor.getString(cursor.getColumnIndexOrThrow("NameDoc"));
                        mi.status = cursor.getString(cursor.getColumnIndexOrThrow("OrderID"));
                        mi.text = cursor.getString(cursor.getColumnIndexOrThrow("PathFile"));
                        mi.version = cursor.getString(cursor.getColumnIndexOrThrow("Command"));
                        mi.note = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
                    } catch (SQLiteException e) {
                        Log.e("iTaxi_DB", "Ошибка получения файла " + e.getMessage());
                    }
                }
                cursor.close();
                db.database.close();
            } catch (SQLiteException e) {
                DbLogger.logError(e, new StringBuilder("Ошибка получения файла2 "), "iTaxi_DB");
            }

            // A null mi means the queue was empty or the read failed; either way the Messenger
            // gets status 0.
            if (mi == null) {
                sendStatus(0);
            } else {
                try {
                    sendStatus(1);
                    Uri file = Uri.parse(mi.text);

                    File fe = new File(file.getPath());
                    if (!fe.exists()) {
                        Log.d("iTaxi_SendHttp", "Файл не обнаружен удаляем запись:" + mi.priority + " =>" + mi.text + " =>" + file.getPath());
                        db.deleteSendFile(mi.priority);
                        // The continue skips the 5 s sleep, so the next queued row is tried at
                        // once.
                        continue;
                    }
                    Log.d("iTaxi_SendHttp", "Готовим отправку 1 :" + mi.priority + " File:" + mi.text);

                    StringBuffer responseString = new StringBuffer();
                    URL url;
                    try {
                        String Ip = getServerIp();
                        // The port comes from the default preferences, where the authorization reply
                        // stores it, with a default of 6532. The host comes from a different
                        // preferences file, read in getServerIp.
                        String PortSend = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(
                                "PortSendFile", "6532");
                        url = new URL("http://" + Ip + ":" + PortSend);
                    } catch (MalformedURLException e) {
                        Log.e("iTaxi", "ErrSSend " + e.getMessage());
                        continue;
                    }

                    HttpURLConnection connection;
                    String s = null;
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        // Connecting and reading each get 30 s before a timeout exception, which
                        // the outer catch logs, leaving the row for the next pass.
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestProperty("Accept", "application/json");

                        // The decode only checks that the file is a readable image; the bitmap is
                        // recycled unused, and the raw file bytes are what get sent.
                        Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                        if (bm == null) {
                            Log.d("iTaxi", "Ошибка загрузки файла:" + mi.priority);
                            db.deleteSendFile(mi.priority);
                            continue;
                        }
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();

                        // The whole file is copied into memory in 1 KB chunks; Base64 then grows
                        // it by a third, so a 300000-byte JPEG becomes 400000 characters before
                        // URL encoding.
                        FileInputStream inputStream = new FileInputStream(file.getPath());
                        byte[] buffer1 = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer1)) != -1) {
                            bout.write(buffer1, 0, bytesRead);
                        }
                        inputStream.close();
                        Log.d("iTaxi_SendHttp", "Отправка файла size:" + bout.size());
                        basefile = bout.toByteArray();
                        bm.recycle();
                        // Resetting only empties the stream's buffer; basefile keeps the copy
                        // returned by toByteArray.
                        bout.reset();

                        try {
                            // NO_WRAP keeps the encoding on one line with no newlines.
                            s = android.util.Base64.encodeToString(basefile, 0, basefile.length, android.util.Base64.NO_WRAP);
                        } catch (RuntimeException e) {
                        }
                    } catch (Exception e) {
                        throw e;
                    }

                    try {
                        StringBuilder ss = new StringBuilder();
                        // Every value is URL-encoded, so Base64's '+', '/' and '=' survive form
                        // decoding on the server; FileName carries the full local path.
                        ss.append("Command=").append(URLEncoder.encode(mi.version, "UTF-8"));
                        ss.append("&Order_ID=").append(URLEncoder.encode(mi.status, "UTF-8"));
                        ss.append("&IDDevice=").append(URLEncoder.encode(mi.extra, "UTF-8"));
                        ss.append("&FileName=").append(URLEncoder.encode(file.getPath(), "UTF-8"));
                        ss.append("&BinData_JPGFile_ToSave=").append(URLEncoder.encode(s, "UTF-8"));
                        ss.append("&UUID=").append(URLEncoder.encode(mi.note, "UTF-8"));

                        String param = ss.toString();
                        // After URL encoding the body holds only ASCII, so its default-charset
                        // byte count matches what the UTF-8 writer below sends.
                        connection.setRequestProperty("Content-Length", "" + Integer.toString(param.getBytes().length));
                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(param);
                        writer.flush();
                        writer.close();
                        os.close();

                        // Only 200 counts as delivered; any other code leaves the file and row in
                        // place for the next pass.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = null;
                            try {
                                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                String line;

                                while ((line = reader.readLine()) != null) {
                                    responseString.append(line);
                                }
                            } catch (IOException e) {
                                if (reader != null)
                                    try {
                                        reader.close();
                                    } catch (IOException e1) {
                                    }
                                throw e;
                            } catch (Throwable e) {
                                if (reader != null)
                                    reader.close();
                                throw e;
                            }
                            reader.close();
                            String responseOut = responseString.toString();

                            // Transmit the response to the Activity
                            Message msg = new Message();
                            // arg1 2001 tells the receiver this is a server reply, not a status
                            // from sendStatus.
                            msg.what = 1;
                            msg.arg1 = 2001;
                            Bundle data = new Bundle();
                            data.putString("Message", responseOut);
                            msg.setData(data);
                            try {
                                replyMessenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            Log.e("iTaxi_SendHttp", "Responce Out:" + responseOut);

                            // Удаляем старый файл
                            File f = new File(file.getPath());
                            f.delete();
                            db.deleteSendFile(mi.priority);
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        // Disconnect first, then rethrow so the outer catch logs the error and the
                        // row stays queued.
                        connection.disconnect();
                        throw e;
                    }
                } catch (Exception e) {
                    //Ошибка
                    Log.e("iTaxi:", "Ошибка" + "ErrSend:" + e.toString());
                    e.getMessage();
                }
            }

            try {
                // The pause follows every pass, including an empty queue and a successful upload.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Конструктор
    public FileSendThread(Messenger aMessenger, boolean RadioStatus, Context c, ManagementConfig cfg) {
        // RadioStatus sets the initial running flag; with false, run opens the database and
        // returns without a single pass.
        super();
        replyMessenger = aMessenger;
        context = c;
        running = RadioStatus;
    }

    /**
     * Метод формирования IP адреса
     */
    public String getServerIp() {
        // The host is read from a separate preferences file in multi-process mode. Server_IP holds
        // a JSON array, and only the "IP" of its first element is used. An empty value, bad JSON,
        // an empty array or a missing "IP" key all give 127.0.0.1.
        SharedPreferences prefs = context.getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS);
        String Prefix = prefs.getString("Server_IP", "");

        if (Prefix.equals("")) {
            return "127.0.0.1";
        } else {
            // Разбираем JSON
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(Prefix);
            } catch (JSONException e) {
                Log.d("iTaxi", "JSON :" + e.getMessage());
                return "127.0.0.1";
            }
            try {
                if (jsonArray.length() > 0) {
                    JSONObject iteminfo = jsonArray.getJSONObject(0);
                    return iteminfo.getString("IP");
                }
            } catch (Exception e) {
                ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi");
                return "127.0.0.1";
            }
            return "127.0.0.1";
        }
    }

    /**
     * Сообщение статуса
     */
    public final void sendStatus(int status) {

        // Status messages use what 1 and arg1 2000, with arg2 carrying 0 for idle or 1 for
        // sending. A failed send is only printed.
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 2000;
        msg.arg2 = status;
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

}
