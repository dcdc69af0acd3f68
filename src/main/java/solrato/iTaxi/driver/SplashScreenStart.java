/*
 * Shows a splash screen with the app version, then moves on to MainActivity after about 1.5
 * seconds. The move is made by navigateThread calling onBackPressed, so pressing back and waiting
 * for the timer take the same path, and both pass the "TypeGetPhone" = "restore" extra. onDestroy
 * interrupts the thread, so a splash that closes early does not start MainActivity a second time.
 */
package solrato.iTaxi.driver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.taxi.LocaleContextWrapper;

import solrato.iTaxi.R;

public class SplashScreenStart extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen_start);
        // The thread is started before the version text is filled in; its 1500 ms sleep leaves
        // enough time for that.
        navigateThread.start();

        TextView verinfo =findViewById(R.id.ver_info);
        String Version="ErrorPackage";
        try {
            // The version name gets a fixed suffix; if the package lookup fails, the label keeps
            // "ErrorPackage".
            Version=getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ".57ru";
        } catch (PackageManager.NameNotFoundException e) {
        }
        verinfo.setText(Version);
    }

    @Override
    public void attachBaseContext(Context base){
        Context context = LocaleContextWrapper.wrapWithLocale(base);
        super.attachBaseContext(context);
    }



    @Override
    protected void onDestroy() {
        navigateThread.interrupt();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        TMainClassApp app = (TMainClassApp) getApplication();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("TypeGetPhone", "restore");
        startActivity(intent);
        // The splash is finished so that back from MainActivity does not return to it.
        SplashScreenStart.this.finish();
    }

    // Shows the splash for a moment, then moves on to the main screen
    public Thread navigateThread = new Thread() {
        @Override
        public void run() {
            try {
                // An interrupt cancels the pending navigation.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            // The timer has run out but the activity may already be closing, so navigation is
            // skipped to avoid starting MainActivity twice.
            if (SplashScreenStart.this.isFinishing() || SplashScreenStart.this.isDestroyed()) {
                return;
            }
            try {
                onBackPressed();
            } catch (Exception e) {
                Log.e("iTaxi",e.getMessage());
            }
        }
    };
}
