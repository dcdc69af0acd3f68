/*
 * Sets up process-wide state when the application starts and keeps the chosen language applied
 * afterwards. onCreate makes sure the shared AppConfig singleton exists and points at this
 * application, creates the order database, and loads two stored strings from the "iTaxi"
 * preferences into AppConfig.lastValue and AppConfig.lastKey. If no key is stored, one is derived:
 * from the telephony device id or system serial when lastValue has 6 to 39 characters, otherwise
 * from a random UUID, and it is written back under KEY2. Finally the language from the default
 * preferences ("ru" if unset) becomes the default locale, and onConfigurationChanged reapplies it.
 */
package solrato.iTaxi.driver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.taxi.AnketItem;
import app.taxi.AppConfig;
import app.taxi.ManagementConfig;
import app.taxi.OrderDatabase;
import app.taxi.UpdateChecker;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import solrato.iTaxi.R;

public class TMainClassApp extends Application {

	public int mode = 1;
	public UpdateChecker manager=null;
	public OrderManager dataCache=null;
	public ManagementConfig reader =null;
	/**
	 * dbHelper is the only one of these holders that this class assigns, in onCreate.
	 */
	public OrderDatabase dbHelper =null;

	public Thread workerThread = null;
	public Messenger messenger = null;
	public ArrayList<AnketItem> items = new ArrayList<AnketItem>();


    /**
     * language is read once in onCreate and reused by onConfigurationChanged, so it must be set
     * before any configuration change arrives.
     */
    public Locale locale;
    public SharedPreferences preferences;
    public String language;




	@Override
	public void attachBaseContext(Context base) {

		super.attachBaseContext(base);

		// MultiDex must be installed here, right after super, before classes from secondary dex
		// files are loaded.
		MultiDex.install(this);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Creates the AppConfig singleton at most once: a check, a lock on the class, then a
		// recheck, so concurrent callers share one instance.
		if (AppConfig.instance == null) {
			AppConfig created;
			synchronized (AppConfig.class) {
				if (AppConfig.instance == null) {
					AppConfig.instance = new AppConfig();
				}
				created = AppConfig.instance;
			}
			AppConfig.instance = created;
		}
		AppConfig appSettings = AppConfig.instance;
		// The preference reads below go through appSettings.context, so this assignment must come
		// first.
		appSettings.context = this;
		// the activation screen stores its organisation here before MainActivity runs
		dbHelper = new OrderDatabase(this);

		SharedPreferences settings=null;

		// Both reads use the shared "iTaxi" file in multi-process mode; missing entries come back
		// as empty strings, so the length and equals checks below do not meet null.
		settings=appSettings.context.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS);
		AppConfig.lastValue= settings.getString("KEY3", "");


		settings=appSettings.context.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS);
		AppConfig.lastKey= settings.getString("KEY2", "");

		// the stored key is written back only when it was (re)generated here
		boolean keyChanged = true;

		// Hardware path is taken only when lastValue has 6 to 39 characters and no key is stored.
		// Example: a 10-character lastValue with empty lastKey goes here; a 3-character one falls
		// to the UUID branch.
		if (AppConfig.lastValue.length()>5 && AppConfig.lastValue.length()<40 && AppConfig.lastKey.equals("")) {
			String s=null;
			s=AppConfig.lastKey;
			TelephonyManager mTelephonyManager = null;

			// A failure to get the telephony service is swallowed, leaving the manager null and s
			// still empty.
			try{
				mTelephonyManager = (TelephonyManager) appSettings.context.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception ex) {}

			if (mTelephonyManager!=null) {
				s=mTelephonyManager.getDeviceId();
			}


			// If the telephony id fails hasMixedChars, the system serial is read by reflection; if
			// that also fails the check, or reflection throws and s keeps the rejected id, the key
			// becomes empty.
			if (!appSettings.hasMixedChars(s)) {
				try {
					Class<?> c = Class.forName("android.os.SystemProperties");
					Method get = c.getMethod("get", String.class);
					s = (String) get.invoke(c, "ro.serialno");
				}
				catch (Exception ignored) {
					Log.d("iTaxi",ignored.getMessage());
				}

				if (!appSettings.hasMixedChars(s)) {
					s="";
				}
			}

			AppConfig.lastKey=s;


		}
		else if (AppConfig.lastKey.equals("")) {
			// Key is "M" + the dashless UUID minus its first 4 characters + "V". A UUID has 36
			// characters, 32 without dashes, 28 after substring(4), so the key has 30.
			String s="M";

			UUID	uid	=	UUID.randomUUID();


			StringBuilder guid=new StringBuilder(uid.toString());
			int ind=-1;

			// Removes dashes one at a time until indexOf returns -1; ind>0 suffices because a UUID
			// never starts with a dash.
			while (true){ ind=guid.indexOf("-"); if (ind>0){guid.deleteCharAt(ind);} else break; }

			s=s+guid.substring(4)+"V";

			AppConfig.lastKey=s;
		}
		else {
			// An already stored key is kept and not rewritten.
			keyChanged = false;
		}

		// Storing the key makes later starts reuse it; an empty key from the hardware path is
		// stored empty and is regenerated on the next start.
		if (keyChanged) {
			SharedPreferences prefs=null;
			SharedPreferences.Editor editor = null;
			prefs=appSettings.context.getSharedPreferences("iTaxi",Context.MODE_MULTI_PROCESS);
			editor = prefs.edit();
			editor.putString("KEY2", AppConfig.lastKey);
			editor.apply();
			editor.commit();
		}


        // получаем из настроек выбранный язык:
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // prefListener is a field initialised at construction, so it is already non-null here, and
        // holding it in a field keeps the registered listener reachable.
        preferences.registerOnSharedPreferenceChangeListener(prefListener);
        language = preferences.getString("lang", "ru");

        // устанавливаем выбранный язык:
        locale = new Locale(language);
        // On API 24 and later the locale is set on the current resource configuration and a
        // configuration context is created from it; older versions push a fresh Configuration
        // holding only the locale into the base resources.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Configuration configuration = getResources().getConfiguration();
        int sdk  = Build.VERSION.SDK_INT;
        configuration.setLocale(locale);
        if (sdk >= Build.VERSION_CODES.N ){
            getApplicationContext().createConfigurationContext(configuration);
        } else
        {
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Reapplies the saved language after any configuration change; failures are only
            // logged.
            locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }
        catch (Exception ex){
            Log.e("iTaxi", ex.getMessage());
        }



    }



    /**
     * Reacts only to UseInthernalTheme: 1 selects BlackTheme, 2 WhiteTheme, any other number
     * changes nothing; a non-numeric value makes parseInt throw.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d("iTaxi", "Изменили настройки " + key);
            // проверяем, та ли это настройка:
            if (key.equals("UseInthernalTheme")) {
                    int TypeTheme=Integer.parseInt(preferences.getString("UseInthernalTheme", "0"));
				    if (TypeTheme==1) setTheme(R.style.BlackTheme);
				    if (TypeTheme==2) setTheme(R.style.WhiteTheme);
            }
        }
    };



}
