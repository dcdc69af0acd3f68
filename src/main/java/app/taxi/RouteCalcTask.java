/*
 * Asks an HTTP service for the distance and travel time between two points and posts the outcome
 * to a Handler. doInBackground builds a GET URL from the string arguments, reads the whole body
 * into a buffer and parses it as JSON. It then calls sendRoute on result "done" or sendErrorCode
 * otherwise. In the posted message, arg2 is 1 for a route, 2 for a request failure and 3 for
 * "disable" or an unparsable body. The pre-execute and post-execute hooks are empty, so the
 * Handler is the only output.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background route calculation. arg0[0] selects the mode, and only "SolratoN1" makes a request.
 * Results reach handler as messages with arg1=2.
 */
public class RouteCalcTask extends AsyncTask<String, Integer, String> {
/**
 * Считалка расстояния....
 */
    public Handler handler;
    /**
     * Used only to read shared preferences.
     */
    public Context context;

    public RouteCalcTask(Context cons, Handler hnd) {
        handler = hnd;
        context = cons;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public String doInBackground(String... arg0) {

        // arg0[0] must be present. "Mail" and "Solrato" only copy arguments into locals and fall
        // through to the one-second sleep and the error-string return; any other value returns
        // null.
        String typeCalculate = arg0[0];

        if (typeCalculate.equals("Mail")) {

            String Lat1 = arg0[1];
            String Lon1 = arg0[2];
            String Lat2 = arg0[3];
            String Lon2 = arg0[4];
            String UUID = arg0[5];
        } else if (typeCalculate.equals("SolratoN1")) {
        /*
        Расчет по двум точкам через сайт
         */
            String Lat1 = arg0[2];
            // In this mode at least eight arguments are needed. arg0[1] is a route key that
            // sendRoute echoes back under "UUID", while arg0[6] is sent to the server and used in
            // error messages.
            String Lon1 = arg0[3];
            String Lat2 = arg0[4];
            String Lon2 = arg0[5];
            String UUID = arg0[6];
            String TypeGPS = arg0[7];//Определяем параметры которые используем для определения точек

            StringBuffer buffer = new StringBuffer();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String site_calc_route = sp.getString("SITE_CALC_ROUTE", "");
            // An empty preference falls back to the built-in host.
            if (site_calc_route.equals("")) {
                site_calc_route = "http://server2.example";
            }
            String Link = site_calc_route + "/api_m/calc_route/";

             // Example: points 55.7,37.6 and 55.8,37.5 give
             // ?Coords=55.7;37.6~55.8;37.5&TypeDevice=mobile&UUID=...&typegps=....
             Link =Link+"?Coords="+Lat1+";"+Lon1+"~"+Lat2+";"+Lon2+"&TypeDevice=mobile&UUID="+UUID+"&typegps="+TypeGPS;


            // Set only when the labelled block runs to its end, which makes the method return the
            // "OK" string. Every break request leaves it false, and the method then sleeps one
            // second and returns the error string.
            Boolean resulSumm = false;
            // any request failure reports error code 2 and skips the answer parsing
            request:
            {
                URL url = null;
                try {
                    url = new URL(Link);
                } catch (MalformedURLException e) {
                    Log.e("iTaxi_CalcDist", "GetServerRouteN1:" + e.toString());
                    sendErrorCode(2, UUID);
                    break request;
                }


                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    // optional default is GET
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Accept-Encoding","identity");

                    // Connect and read each time out after 3000 ms. The resulting exception is
                    // caught below and reported as code 2.
                    int timeoutURL = 3000;
                    connection.setConnectTimeout(timeoutURL);
                    connection.setReadTimeout(timeoutURL);
                    connection.setDoOutput(false); // true для метода отправки/записи
                    connection.setDoInput(true);
                    connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.getResponseCode();


                    // A non-200 status skips reading and leaves the buffer empty. Parsing "" as
                    // JSON then throws and reports code 3.
                    if (connection.getResponseCode() == 200) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                        } catch (IOException e) {
                            Log.d("iTaxi_CalcDist", "UnsupportedEncodingException:" + e.toString());
                            sendErrorCode(2, UUID);
                            break request;
                        } finally {
                            // A failure to close the reader reports code 2 and skips parsing, even
                            // though the body was read.
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e2) {
                                    Log.d("iTaxi_CalcDist", "UnsupportedEncodingException:" + e2.toString());
                                    sendErrorCode(2, UUID);
                                    break request;
                                }
                            }
                        }
                    }
                }catch (Exception ec){
                    Log.d("iTaxi_CalcDist", ec.toString());
                    sendErrorCode(2, UUID);
                    break request;
                } finally {
                    // The connection is disconnected on every path, including break request,
                    // because finally runs before the labelled break completes.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                //end client

                try {

                    // A missing "result", or a missing dist, time or text_error for its case,
                    // throws JSONException and is reported as code 3.
                    JSONObject Codestring = new JSONObject(buffer.toString());
                    String s=Codestring.get("result").toString();
                    if (s.equals("done")) {
                     // Len receives dist, Time receives 0 and jamsTime receives the server time.
                     // For example, {"result":"done","dist":"12.5","time":"20"} posts Len=12.5,
                     // Time=0, jamsTime=20 with UUID=arg0[1].
                     sendRoute(arg0[1],new Double(Codestring.get("dist").toString()),0d,new Double(Codestring.get("time").toString()));

                    }

                    // Only code 3 is sent for "disable". Any other result value posts nothing, yet
                    // the method still returns the "OK" string.
                    if (s.equals("disable")) {
                        String smErr;
                        smErr = Codestring.get("text_error").toString();
                        sendErrorCode(3, UUID);

                    }


                } catch (JSONException e) {
                    sendErrorCode(3, UUID);
                    Log.d("iTaxi_CalcDist", "JSON :" + e.getMessage());

                }



                resulSumm = true;
            }
            if (resulSumm)
                return "OK отправлено";
        } else if (typeCalculate.equals("Solrato")) {
            String routeKey = arg0[1];
            String Lat1 = arg0[2];
            String Lon1 = arg0[3];
            String Lat2 = arg0[4];
            String Lon2 = arg0[5];
            String UUID = arg0[6];
        } else {
            return null;
        }

        // Reached by the non-request modes and by failed requests.
        try {
            int time = 1;
            Thread.sleep(time * 1000);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "Ошибка регистрации";
    }

    @Override
    public void onPostExecute(String result) {
    }

    @Override
    public void onCancelled() {
    }


    /**
     * Posts arg1=2 with the failure kind in arg2, and the second argument under the key "UUID";
     * doInBackground passes arg0[6].
     */
    public void sendErrorCode(int kindmes, String smError) {
        Message msgObj = new Message();
        msgObj.arg1 = 2;//Сообщение ошибкаб полученное ...
        msgObj.arg2 = kindmes;
        // Create the data object
        Bundle data = new Bundle();

        data.putString("UUID", smError);
        msgObj.setData(data);
        handler.sendMessage(msgObj);

    }

    /**
     * Posts arg2=1 with the first argument under "UUID" and the numbers under Len, Time and
     * jamsTime, in parameter order.
     */
    public void sendRoute(String smError, double dist, double summ , double time) {
        Message msgObj = new Message();
        msgObj.arg1 = 2;
        msgObj.arg2 = 1;
        // Create the data object
        Bundle data = new Bundle();

        data.putString("UUID", smError);
        data.putDouble("Len", dist);
        data.putDouble("Time", summ);
        data.putDouble("jamsTime", time);
        msgObj.setData(data);
        handler.sendMessage(msgObj);

    }



}
