package solrato.iTaxi.driver;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import app.compat.BaseActivity;

import app.lifecycle.ByteCodec;
import app.service.ActivityCallback;
import app.service.ServiceHelper;
import app.taxi.MainMenuAdapter;
import app.taxi.EquipmentAdapter;
import app.taxi.StringRecord;
import app.taxi.UpdateChecker;
import app.taxi.AppState;
import app.taxi.ManagementConfig;
import app.taxi.SoundPlayTask;
import app.taxi.AppConfig;
import app.taxi.CheckItem;
import app.taxi.TripInfo;
import app.taxi.OrganizationItem;
import app.taxi.OrderDatabase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for Google API client connection results and for the callbacks
 * declared by ActivityCallback.
 */
public class MainActivity extends BaseActivity
        implements ActivityCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * one.
     */
    public static Boolean DEFAULT_FLAG = Boolean.FALSE;
    public LocationRequest locationRequest;
    public GoogleApiClient googleApiClient;
    public ServiceConnection serviceConnection;
    public AppState session;
    public Context context;
    public String message = "";
    public ProgressDialog progressDialog2 = null;
    public AlertDialog alertDialog2 = null;
    public int counter = 0;
    /**
     * Starts as the string "0" rather than null, so it can be compared before any status arrives.
     */
    public String lastStatus = "0";
    public String lastOrderId = "0";
    /**
     * Built during field initialization, before the constructor body and onCreate run, so at this
     * point the activity passed in is only a reference.
     */
    public ByteCodec packetBuilder = new ByteCodec(this, 9);
    public OrderManager driverState = null;
    public ManagementConfig dbHelper = null;
    public OrderDatabase dataSource = null;
    public UpdateChecker trackingQueue = null;
    public ArrayList<Object> pendingItems = new ArrayList<>();
    public ArrayList<Object> cachedItems = new ArrayList<>();
    public ArrayList<CheckItem> checkItems = new ArrayList<>();
    public Messenger serviceMessenger = null;
    /**
     * Final, so the service always replies through this same messenger for the life of the
     * instance.
     */
    public final Messenger replyMessenger = new Messenger(new IncomingHandler());
    public ArrayList<Object> eventList = new ArrayList<>();
    public ArrayList<Object> extraList = new ArrayList<>();
    public TripInfo gpsData = new TripInfo();
    public int selectedIndex = 0;
    public Boolean enabled = Boolean.TRUE;
    public MainMenuAdapter listAdapter = null;
    public EquipmentAdapter equipAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList<>();
    public ArrayList<Object> alertItems = new ArrayList<>();
    public ArrayList<OrganizationItem> listItems = new ArrayList<>();
    /**
     * Also built during field initialization, before onCreate, with the same not-yet-started
     * activity.
     */
    public OrderDatabase dispatchManager = new OrderDatabase(this);
    public long lastUpdateTime = 0L;
    public View primaryView = null;
    public View secondaryView = null;
    public TMainClassApp appInstance = null;
    public long lastUpdateTime2 = 0L;
    public int clickCount = 0;
    public int driverStatus = -1;
    public int mode = AppConfig.DEFAULT_MODE;
    /**
     * Unlike the other Boolean flags this starts as null; unboxing it before assignment throws
     * NullPointerException.
     */
    public Boolean pendingFlag;
    public Handler uiHandler;
    public Handler timerHandler;
    public Thread worker;
    public AlertDialog alertDialog;
    public Handler retryHandler;
    public int retryCount;
    public ProgressDialog progressDialog;
    public Handler dialogHandler;
    public int dialogCount;
    public DialogInterface.OnClickListener clickListener;
    public Handler confirmTimeoutHandler;
    public AdapterView.OnItemClickListener itemClickListener;
    public AdapterView.OnItemClickListener eventItemClickListener;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public NumberPicker secondPicker;
    public SeekBar volumeBar;
    public TextView label;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener dismissListener;
    public ArrayList<StringRecord> tariffList;
    public ListView listView;
    public SeekBar.OnSeekBarChangeListener seekListener;
    public DialogInterface.OnClickListener negativeListener;
    /**
     * Also starts as null; unboxing it before it is assigned throws NullPointerException.
     */
    public Boolean enterSmenOpen;
    public DialogInterface.OnClickListener carSelectListener;
    public Timer pollTimer;
    public int counterA;
    public int counterC;
    public ProgressBar progressBar;
    public SoundPlayTask settingsItem;
    public String captionText;
    public Handler networkHandler;
    public ServiceHelper serviceHelper;
    public int accuracyLevel;
    public Pattern phonePattern;
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;
}
