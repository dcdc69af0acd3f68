package solrato.iTaxi.driver;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import callback.ActivityCallback;
import solrato.iTaxi.R;
import app.taxi.ManagementConfig;
import app.taxi.StringRecord;
import app.taxi.TripInfo;
import ui.BaseActivity;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends BaseActivity implements ActivityCallback,
        com.google.android.gms.common.api.c_2.a_2,
com.google.android.gms.common.api.c_2.b_2 {

    public View statusBarView = null;
    public NumberPicker minutePicker;
    public TextView label;
    public OrderManager driverState = null;
    public ManagementConfig carStore = null;
    public Messenger serviceMessenger = null;

    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener dismissListener;
    public ArrayList<StringRecord> tariffList;
    public ListView listView;
    public SeekBar.OnSeekBarChangeListener seekListener;
    public DialogInterface.OnClickListener negativeListener;
    public int accuracyLevel;
    public TripInfo gpsData = new TripInfo();
    public ArrayList<Object> objectList = new ArrayList<>();
    public long lastTime = 0L;

    /**
     * Counts orders whose status is 2, 3, 4 or 9 and sends the count to the bound service. Needs
     * driverState to be set. If no messenger is bound, the count is worked out but not sent.
     */
    public static void sendCurrentOrderCount(MainActivity mainActivity) {
        int nOrders = 0;
        OrderManager OsM = mainActivity.driverState;
        int nr= OsM.orders.size();

        for (int i = 0; i < nr; i++) {
            OrderContainer oc = OsM.orders.get(i);
            int sOrder = oc.order.status;
            if ((sOrder == 3) || (sOrder == 4) || (sOrder == 2) || (sOrder==9)) {
                nOrders++;
            }
        }
        if (mainActivity.serviceMessenger != null) {

            Message msg = new Message();
            msg.what = 1;

            // The count always goes in arg2. what and arg1 stay fixed for this message.
            msg.arg1 = 3000;
            msg.arg2 = nOrders;

            try {
                mainActivity.serviceMessenger.send(msg);
            } catch (Exception e) {

                Log.e("iTaxi_", "SetCountCurOrder2 " + e.getMessage());
                // A failed send is taken as a lost binding, so the service is bound again. The
                // count is not resent here.
                mainActivity.reBindService();

            }

        }
    }

    /**
     * Meant to be called repeatedly. accuracyLevel counts calls, and types 4 and 7 share it. A
     * refresh runs on the call after the counter passes refreshInterval. With refreshInterval 3
     * the counter goes 0,1,2,3,4, so the fifth call refreshes.
     */
    public static void pollListsForRefresh(MainActivity mainActivity) {

        int currentType = mainActivity.getActiveFragmentType();
        switch (currentType){
            case 4:

                if (mainActivity.accuracyLevel > mainActivity.carStore.refreshInterval) {

                    mainActivity.accuracyLevel =0;
                    try {
                        mainActivity.sendOrderListRequest("");
                    } catch (Exception e) {
                        Log.e("iTaxi_", "Update Orders List :" + e.getMessage());
                    }//try
                } else {
                    mainActivity.accuracyLevel++;
                }

                break;

            case 7:

                if (mainActivity.accuracyLevel > mainActivity.carStore.refreshInterval) {

                    mainActivity.accuracyLevel =0;
                    try {
                        mainActivity.updateZonesList2();
                    } catch (Exception e) {
                        Log.e("iTaxi_", "Update Zones List :" + e.getMessage());
                    }//try
                } else {
                    mainActivity.accuracyLevel++;
                }
                break;

            default:
                // Any other screen resets the counter, so coming back to a list starts a full wait
                // again.
                mainActivity.accuracyLevel =0;
                break;
        }
    }

    public static void setGpsStatusIcon(MainActivity mainActivity, int status) {
        // Returns quietly if the status bar or icon is not there. An unknown status leaves the
        // icon as it was.
        if (mainActivity.statusBarView == null) return;

        ImageView IMV = (ImageView) mainActivity.statusBarView.findViewById(R.id.gps_stat);

        if (IMV == null) return;

        try {
            switch (status) {
                case 0:
                    IMV.setImageResource(R.drawable.ic_a1gps);
                    break;

                case 1:
                    IMV.setImageResource(R.drawable.ic_a2gps);
                    break;

                case 2:
                    IMV.setImageResource(R.drawable.ic_a3gps);
                    break;

                default:
            }
        } catch (Exception e) {
            Log.e("iTaxi_", "SetGPSStatus:" + e.getMessage());
        }

    }

    public static File createPhotoFile(MainActivity mainActivity) throws IOException {
        String timeStamp = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile makes a new, unique name, so two photos in the same second do not clash.
        File photoFile = File.createTempFile(timeStamp, ".jpg", storageDir);
        // This path is stored without the "file:" prefix that createPhotoFileIfMounted adds.
        // Readers of "FotoURL" get either form.
        mainActivity.saveStringPref("FotoURL", photoFile.getAbsolutePath());
        return photoFile;
    }

    /**
     * Returns null if the file cannot be created or external storage is not mounted.
     */
    public static File createPhotoFileIfMounted(MainActivity mainActivity)  {
        File storageDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String timeStamp = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";

        File photoFile = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                photoFile = File.createTempFile(timeStamp, ".jpg", storageDir);
             } catch (Exception e) {
                return null;
            }

            try {
                if (photoFile != null) {
                    mainActivity.saveStringPref("FotoURL", "file:" + photoFile.getAbsolutePath());
                }
            } catch (Exception e) {
                // the file is returned even if its path could not be saved
            }
        }
        return photoFile;
    }

    public static void setUpdateStatusIcon(MainActivity mainActivity, int status) {
        if (mainActivity.statusBarView == null) return;

        ImageView IMV = (ImageView) mainActivity.statusBarView.findViewById(R.id.update_stat);

        if (IMV == null) return;

        try {
            switch (status) {

                case 0:
                     IMV.setImageResource(R.drawable.a1p);
                    break;
                case 3:

                     IMV.setImageResource(R.drawable.a3p);
                    break;

                // Statuses 1 and 2 share one icon.
                case 1:
                case 2:
                    IMV.setImageResource(R.drawable.a2p);
                    break;
                case 4:

                    IMV.setImageResource(R.drawable.a4p);
                    break;

                case 5:

                    IMV.setImageResource(R.drawable.a5p);

                    break;

                case 6:
                    IMV.setImageResource(R.drawable.a6p);

                    break;

                case 7:
                    IMV.setImageResource(R.drawable.a7p);

                    break;

                case 8:
                    IMV.setImageResource(R.drawable.a8p);

                    break;


                default:
                    // Unlike the GPS icon, an unknown status clears the image.
                    IMV.setImageDrawable(null);

                    break;

            }
        } catch (Exception e) {
            Log.e("iTaxi_", "SetUpdateStatus:" + e.getMessage());
        }

    }

}
