package solrato.iTaxi.driver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import base.BaseActivity;
import callback.ActivityCallback;
import com.google.android.gms.common.api.GoogleApiClient;
import app.taxi.AppConfig;
import core.FollowThread;
import app.taxi.ManagementConfig;
import app.taxi.StatusHolder;
import app.taxi.TripInfo;
import core.UserOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import solrato.iTaxi.R;

public class MainActivity extends BaseActivity implements ActivityCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  public Thread worker;
  public int counter = 0;
  public ManagementConfig carStore = null;
  public OrderManager driverState = null;
  public FollowThread followThread = null;
  public String lastOrderId = "0";
  public TripInfo gpsData = new TripInfo();
  public long lastTimestamp = 0L;

  public View rootView = null;
  public NumberPicker firstPicker;
  public NumberPicker secondPicker;


  public void refreshScreen(Boolean butonPressed_) {
    // Each step has its own try block, so a failure in the robot icon does not stop the fragment
    // and status refresh.
    try {
      ImageView robotStat = (ImageView) rootView.findViewById(R.id.robot_stat);
      if (robotStat.getVisibility() == View.VISIBLE) {
        SharedPreferences mPrefs = PreferenceManager
            .getDefaultSharedPreferences(this);
        // Missing keys read as 0, so the icon shows "off" only when none of the four robots is
        // enabled.
        if (mPrefs.getInt("Robot1_enabled", 0) == 0 &&
                mPrefs.getInt("Robot2_enabled", 0) == 0 &&
                mPrefs.getInt("Robot4_enabled", 0) == 0 &&
                mPrefs.getInt("Robot5_enabled", 0) == 0) {
          robotStat.setImageResource(R.drawable.robot_off);
        } else {
          robotStat.setImageResource(R.drawable.robot_on);
        }
      }
    } catch (Exception e_) {
      android.util.Log.e("iTaxi_", "-2 " + e_.toString());
    }
    int activeFragment;
    try {
      activeFragment = getActiveFragmentType();
    } catch (Exception e_) {
      android.util.Log.e("iTaxi_", "-2 " + e_.toString());
      // -2 matches none of the counter states, so a failed lookup always forces the fragment
      // switch below.
      activeFragment = -2;
    }
    try {
      // A driver left in the idle (0) or -1 state is moved to state 1 as soon as a trip is active.
      if ((counter == 0) || (counter == -1)) {
        if (driverState.getTripStatus() == 1) {
          counter = 1;
        }
      }
      if (activeFragment != counter) {
        switchFragment(counter);
      }
      driverState.refreshState();
      int mTripOrderStatus = driverState.getTripStatus();
      String txt = "" + driverState.orders.size();
      Button counterButton = (Button) rootView.findViewById(R.id.Counter_stat_button);
      if (counterButton != null) {
        counterButton.setText(txt);
      }


      if (counter == 0) {
        if (butonPressed_) {
          setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                  .format(new Date()), Color.BLACK);
        }
      }
      // The idle state (0) falls through to the regular status refresh below.
      if (counter == 11) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if ((counter == 6) || (counter == 10)) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if (counter == 7) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if ((counter == 12) || (counter == 14)) {
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if (counter == 5) {
        lastOrderId = "0";
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else if (counter == 4) {
        lastOrderId = "0";
        setTimeStatus(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date()), Color.BLACK);
      } else {
        setTimeStatus(driverState.statusText, driverState.statusColor);

        if (mTripOrderStatus == 1) {
          UserOrder currentOrder = driverState.currentOrder;
          if (currentOrder != null) {
            refreshFragments();
            int state = currentOrder.state;
          } else {
            lastOrderId = "0";
          }
        }

        if (mTripOrderStatus == 2) {
          StatusHolder bholder = driverState.statusHolder;
          if (counter == mTripOrderStatus) {
            if (!lastOrderId.equals(bholder.statusInfo.text)) {
              lastOrderId = bholder.statusInfo.text;
            }
          } else {
            lastOrderId = bholder.statusInfo.text;
          }
        }
        // From here on, counter follows the trip status reported by driverState.
        counter = mTripOrderStatus;
        if (mTripOrderStatus == 0) {
          // If carStore is null this throws, and the catch below only logs it, so no order list is
          // requested and counter stays 0.
          Objects.requireNonNull(carStore);
          sendOrderListRequest("");
          // After requesting the order list, the screen moves to state 4 instead of staying idle.
          counter = 4;
          // Recursion ends after one level: with counter now 4, the nested call takes the
          // counter-4 branch, which never reaches this block.
          refreshScreen(true);
        }
      }


    } catch (Exception e_) {
      android.util.Log.e("iTaxi_", "RefreshButton:" + e_.toString());
    }
  }

  public Boolean openNavigation(int servicefunction_,
                                String strDriverCmd_) {
    // strDriverCmd_ must not be null. An empty command is handled as a menu item, and anything
    // else is opened as a view intent with the GPS position appended.
    if (strDriverCmd_.equals(""))
      return handleMenuItem(servicefunction_);
    else {

      String _url = strDriverCmd_ + "&key3=" + AppConfig.lastValue +
              "&lon=" + gpsData.toLng +
              "&lat=" + gpsData.toLat;

      Uri gmmIntentUri = Uri.parse(_url);
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
      startActivity(mapIntent);
      return false;
    }
  }

  public Boolean enabled = Boolean.TRUE;

}
