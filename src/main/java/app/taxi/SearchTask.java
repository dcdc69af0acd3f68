/*
 * A background task that takes a command name and coordinate strings and, after a wait, returns a
 * fixed failure message for either known command. The constructor reads a preference without
 * keeping its value, and onPreExecute does nothing.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Messenger;
import android.preference.PreferenceManager;

public class SearchTask extends AsyncTask {

    public SearchTask(Context ctx, Messenger msg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.getString("KEY3","");
    }
    @Override
    public void onPreExecute() {
    }

    // No lookup is done: each command waits out three one-second retries and reports a failure
    @Override
    public Object doInBackground(Object[] objs) {
        String result_gis_address = "";
        // objs must be a String[]: FindNearStreet reads two more entries and FindLatLongStreetNum
        // four, and a shorter array throws.
        if(((String[])objs)[0].equals("FindNearStreet")) {
            for(int i=3; i>0; i--)
            {
                String minLan = ((String[])objs)[1];
                String minLona = ((String[])objs)[2];
                try {
                    // An interrupt is printed and the loop goes on, so the wait can end early but
                    // the result stays the same.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            result_gis_address = "Ошибка поиска";
        }else
        if(((String[])objs)[0].equals("FindLatLongStreetNum")) {
            for(int i=3; i>0; i--)
            {
                String minLan = ((String[])objs)[1];
                String minLona = ((String[])objs)[2];
                String addLan = ((String[])objs)[3];
                String addLona = ((String[])objs)[4];

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            result_gis_address = "Ошибка регистрации";
        }
        // An unknown command returns an empty string at once.
        return  result_gis_address;
    }


}
