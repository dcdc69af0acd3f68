/*
 * Timer task that counts ticks in the activity's counterA. At ticks 40, 80 and 120 it asks the
 * activity to reconnect and shows a message. Above 140 it finishes the activity, stops the service
 * and kills the process.
 */
package app.taxi;

import java.util.TimerTask;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

public class ActivityWatchdogTask extends TimerTask {
    public final MainActivity activity;


    @Override
    public void run() {
        if (activity.counterA > 140) {
            activity.finish();
            activity.stopSolratoService();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (activity.counterA == 40 || activity.counterA == 80 || activity.counterA == 120) {
            activity.sendReconnect();
            // The number substituted for @P1 is counterC minus counterA. For example, counterC 150
            // at tick 40 shows 110.
            activity.showSuccessMessage(activity.getString(R.string.LoginONTime).replace("@P1", "" + (activity.counterC - activity.counterA)), 5000);
        }
        activity.counterA++;
    }

    public ActivityWatchdogTask(MainActivity activity) {
        super();

        this.activity = activity;

    }
}
