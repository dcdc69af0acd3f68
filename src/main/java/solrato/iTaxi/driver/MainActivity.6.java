package solrato.iTaxi.driver;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ListView;
import android.widget.NumberPicker;

import base.BaseActivity;
import callback.ActivityCallback;
import com.google.android.gms.common.api.GoogleApiClient;
import app.taxi.AppConfig;
import app.taxi.AppState;
import app.taxi.OrderDatabase;
import app.taxi.GeoPoint;
import app.taxi.MainMenuAdapter;
import app.taxi.ManagementConfig;
import app.taxi.OrderInfo;
import app.taxi.TimeUtil2;
import app.taxi.TripInfo;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import solrato.iTaxi.R;

/**
 * Main application activity
 */
public class MainActivity extends BaseActivity
        implements ActivityCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public AppState session;
    public int counter = 0;
    public OrderManager driverState = null;
    public ManagementConfig carStore = null;
    public ArrayList<Object> extraList = new ArrayList();
    public TripInfo gpsData = new TripInfo(); // GPS data
    public int selectedIndex = 0;
    public Boolean enabled = true;
    public MainMenuAdapter listAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList(); // menu items

    public OrderDatabase dispatchManager = new OrderDatabase(this);

    /** Last known status */
    public int driverStatus = -1;

    /** Current api mode */
    public int apiMode = AppConfig.version;

    public NumberPicker minutePicker;
    public AlertDialog alertDialog;
    public Thread worker;

    public int retryCount;
    public Handler dialogHandler;

    public Boolean pendingFlag;

    /**
     * Dispatches one menu action code. Only the two regrouping codes (-2, and 2000 or more) return
     * true; every other code, unknown ones included, returns false. The code ranges do not
     * overlap, so at most one branch runs even where a branch has no return.
     */
    public Boolean handleMenuItem(int item) {

        if (item == -2) {

            /*
             * Get actual menu items
             */
            carStore.getButtonsForGroup(0, menuItems);

            ListView lv;
            lv = (ListView) MainActivity.this
                    .findViewById(R.id.main_menu_list_view);
            // menuItems is refilled in place, and the adapter is then told that its data changed.
            listAdapter.notifyDataSetChanged();

            return true;

        }

        /* Handle groups */
        if (item >= 2000) {

            /*
             * Get actual menu items
             */
            carStore.getButtonsForGroup(item - 2000, menuItems);

            ListView lv;
            lv = (ListView) MainActivity.this
                    .findViewById(R.id.main_menu_list_view);

            listAdapter.notifyDataSetChanged();
            return true;

        }

        /* Open external map or navigator */
        if (item == 1) {

            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // The map choice is stored as a string preference and parsed here. With no stored
            // value branch 8 runs, and a non-numeric value throws NumberFormatException out of
            // this method.
            int apiMap = Integer.parseInt(sharedPrefs.getString("UseExtMap",
                    "8"));
            GeoPoint rtPoint = driverState.getCurrentCharge();
            // This fallback view is used only by branch 0 when there is no current target.
            Uri loc = Uri.parse("geo:59.9502,30.3170?z=10");

            if (rtPoint != null) {
                loc = Uri.parse("geo:" + Double.valueOf(rtPoint.latitude).toString()
                        + "," + Double.valueOf(rtPoint.longitude).toString() + "?z=10");
            }

            if (apiMap == 0) {

                startActivity(new Intent(Intent.ACTION_VIEW, loc));

            }

            // A broadcast does not fail when no receiver is registered, so a missing navigator
            // goes unnoticed here. This branch does nothing without a target.
            if ((apiMap == 1) && (rtPoint != null)) {

                // navigate only to valid point

                final String INTEGRATION_ACTION =
                        "com.shturmann.nav.action.REMOTE_CALL";

                final String PARAM_ROUTETO =
                        "ipc://com.shturmann.nav/routeto";

                Intent nav = new Intent(INTEGRATION_ACTION);
                nav.addCategory(Intent.CATEGORY_DEFAULT);
                nav.setData(Uri.parse(new String(PARAM_ROUTETO
                        + "?lat=" + Double.valueOf(rtPoint.latitude).toString()
                        + "&lon=" + Double.valueOf(rtPoint.longitude).toString())));
                sendBroadcast(nav);

            }

            // Without a target, the view action is sent with fixed coordinates instead of a route.
            if (apiMap == 2) {

                String BROADCAST_ACTION = "com.cdcom.naviapps.progorod.VIEW";
                Intent intent = new Intent();
                if (rtPoint != null) {
                    intent
                            .setAction("com.cdcom.naviapps.progorod.ROUTE");
                    intent.putExtra("points", new double[]{
                            rtPoint.latitude,
                            rtPoint.longitude
                    });
                } else {
                    intent.setAction(BROADCAST_ACTION);
                    intent
                            .putExtra("points", new double[]{55.35563, 37.424264});
                }
                sendBroadcast(intent);

            }

            if (apiMap == 3) {

                Intent intent = new Intent(
                        "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");

                // проверим, что приложение может быть вызвано с
                // указанными параметрами
                PackageManager packageManager = this.getPackageManager();
                // Resolution is checked before setPackage, so any handler of this action counts as
                // installed.
                List<ResolveInfo> activities = packageManager
                        .queryIntentActivities(intent, 0);
                boolean isIntentSafe = activities != null && activities.size() > 0;

                // если нет, то отправляем на скачивание и завершаем
                // процесс
                if (!isIntentSafe) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri
                            .parse("market://details?id=ru.yandex.yandexnavi"));
                    startActivity(intent);
                    return false;
                }

                // заполним параметры приложения
                intent.setPackage("ru.yandex.yandexnavi");

                if (rtPoint != null) {
                    // укажем "назначение"

                    intent.putExtra("lat_to", rtPoint.latitude);

                    intent.putExtra("lon_to", rtPoint.longitude);

                }

                startActivity(intent);

            }

            /* Yandex Maps */
            if (apiMap == 4) {
                // This branch has no install check and no catch, so a missing package makes
                // startActivity throw ActivityNotFoundException to the caller.
                Intent intent = new Intent(
                        "ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");

                intent.setPackage("ru.yandex.yandexmaps");
                if (rtPoint != null) {
                    // With a target the route runs from the last GPS fix to it. Without one, the
                    // last fix itself becomes the destination.
                    intent.putExtra("lat_from", gpsData.latitude);
                    intent.putExtra("lon_from", gpsData.longitude);
                    intent.putExtra("lat_to", rtPoint.latitude);
                    intent.putExtra("lon_to", rtPoint.longitude);
                } else {
                    intent.putExtra("lat_to", gpsData.latitude);
                    intent.putExtra("lon_to", gpsData.longitude);

                }
                startActivity(intent);
            }

            if (apiMap == 5) {

                // Any failure to start is only logged, so the user sees nothing.
                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        // Coordinates use Double's default toString, separated by spaces: "cgcmd
                        // setroute 1 <lat> <lon>".
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("net.probki.cityguide.taxi");
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd view 0 0");
                        cgIntent.setPackage("net.probki.cityguide.taxi");
                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }
            }

            if (apiMap == 6) {
                // выбран CG probki

                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("cityguide.probki.net");
                        PackageManager packageManager = this
                                .getPackageManager();
                        // Resolution is checked after setPackage, so only the named package
                        // counts. When it is missing, the store page opens and the method returns
                        // false without sending the command.
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri
                                            .parse("market://details?id=cityguide.probki.net"));
                            startActivity(cgIntent);
                            return false;
                        }
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        // Without a target the existing route is cleared rather than a plain view
                        // being opened.
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd delroute");
                        cgIntent.setPackage("cityguide.probki.net");

                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri
                                            .parse("market://details?id=cityguide.probki.net"));
                            startActivity(cgIntent);
                            return false;
                        }

                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

            if (apiMap == 7) {
                // выбран probkiNET

                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("net.probki.geonet");
                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.geonet"));
                            startActivity(cgIntent);
                            return false;
                        }
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd delroute");
                        cgIntent.setPackage("net.probki.geonet");

                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.geonet"));
                            startActivity(cgIntent);
                            return false;
                        }

                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

            if (apiMap == 8) {
                // выбран ProbkiBGEO
                try {
                    Intent cgIntent;
                    if (rtPoint != null) {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd setroute 1 "
                                + rtPoint.latitude + " " + rtPoint.longitude);
                        cgIntent.setPackage("net.probki.bgeo");
                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.bgeo"));
                            startActivity(cgIntent);
                            return false;
                        }
                    } else {
                        cgIntent = new Intent();
                        cgIntent.setAction(android.content.Intent.ACTION_SEND);
                        cgIntent
                                .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                        cgIntent.putExtra("android.intent.extra.TEXT", "cgcmd delroute");
                        cgIntent.setPackage("net.probki.bgeo");

                        PackageManager packageManager = this
                                .getPackageManager();
                        List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(cgIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (!isIntentSafe) {
                            // app not installed
                            cgIntent = new Intent(Intent.ACTION_VIEW);
                            cgIntent
                                    .setData(Uri.parse("market://details?id=net.probki.bgeo"));
                            startActivity(cgIntent);
                            return false;
                        }

                    }
                    startActivity(cgIntent);
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }
            }

            if (apiMap == 9) {
                // выбран навигатор Sygic Navigator
                try {
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is absent.
                        // That opens the store listing and ends the method with false.
                        getPackageManager().getPackageInfo("com.sygic.aura", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // app not installed
                        Intent cidirect = new Intent(Intent.ACTION_VIEW);
                        cidirect
                                .setData(Uri.parse("market://details?id=com.sygic.aura"));
                        startActivity(cidirect);
                        return false;
                    }
                    if (rtPoint != null) {
                        String lon = "" + rtPoint.longitude;
                        String lat = "" + rtPoint.latitude;
                        // Sygic expects longitude first
                        String url = "com.sygic.aura://coordinate|" + lon + "|"
                                + lat + "|drive";
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        startActivity(cgIntent);

                        // Every outcome of this branch returns false.
                        return false;
                    } else {
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("com.sygic.aura://"));
                        startActivity(cgIntent);
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

            if (apiMap == 10) {
                // выбран навигатор Navitel Navigator

                try {

                    Uri gmmIntentUri_ = Uri.parse("navitelApi:navigate/to/waypoint/Home");
                    Intent mapIntent_ = new Intent(Intent.ACTION_VIEW, gmmIntentUri_);
                    mapIntent_.setPackage("com.navitel");

                    // This probe intent only tests whether the package is installed and is never
                    // started itself.
                    if (mapIntent_.resolveActivity(getPackageManager()) == null) {
                        Intent navitelDirect = new Intent(Intent.ACTION_VIEW);
                        navitelDirect.setData(Uri.parse("market://details?id=com.navitel"));
                        startActivity(navitelDirect);
                        return false;
                    }
                    // With a target this starts two activities: first the plain navigation URI,
                    // which the system may hand to any matching app, then the same URI pinned to
                    // the package.
                    if (rtPoint != null) {
                        String lon = "" + rtPoint.longitude;
                        String lat = "" + rtPoint.latitude;
                        String url = "google.navigation:ll=" + lat + "," + lon;
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        startActivity(cgIntent);

                        // Ссылка для навигации по адресу в Navitel Navigator
                        cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url))
                                .setPackage("com.navitel");
                        startActivity(cgIntent);
                        return false;
                    } else {
                        Intent cgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("navitelApi:"))
                                .setPackage("com.navitel");
                        startActivity(cgIntent);
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("iTaxi_", "Ошибка :" + e.getMessage());
                }

            }

        }

        /* Zvonok */
        if (item == 2) {
            showDialog(0);
        }

        if (item == 4) {
            final String orderID = driverState.getFirstOrderId();
            // "0" is treated as the no-order value from getFirstOrderId.
            if (orderID.equals("0")) {
                showTitledErrorMessage(getResources().getString(R.string.Orderno),
                        getResources().getString(R.string.Callcustomer), 5000);

            } else {
                // The result of findOrder is used without a null check, so the id above must be
                // present among the orders.
                OrderInfo ci = driverState.findOrder(orderID);

                if (!ci.details.phone.equals("")) {
                    Uri loc = Uri.parse(String.format("tel:" + ci.details.phone));
                    startActivity(new Intent(Intent.ACTION_VIEW, loc));

                } else {
                    showTitledErrorMessage(getResources().getString(R.string.Callcustomer),
                            getResources().getString(R.string.InOrderNoPhone),
                            5000);

                }

            }
        }

        /* Driver events  */
        if ((item >= 50) && (item <= 69)) {

            // This is the time of the last GPS fix, not the send time. It is formatted in the
            // device's default time zone with no offset. Replacing the space gives the pattern
            // yyyy-MM-ddTHH:mm:ss.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String dateStr1 = dt.format(new Date(gpsData.fixTime));
            dateStr1 = dateStr1.replace(" ", "T");
            String outMsg = "";

            /* Events message */

            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"event_message\" Event_ID=\""
                        + Integer.toString(item) + "\" " + "Sat=\""
                        + gpsData.satellites + "\" " + "gpstype=\""
                        + gpsData.gpsType + "\" " + "course=\""
                        + gpsData.course + "\" " + "speed=\""
                        + gpsData.speed + "\" " + "lat=\""
                        + gpsData.latitude + "\" " + "lon=\""
                        + gpsData.longitude + "\" " + "teletime=\""
                        + dateStr1 + "\" " + "/>";
            }

            // All values go out as JSON strings, numbers included. If AppConfig.format is neither
            // "xml" nor "json", outMsg stays empty and the empty string is still sent.
            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();

                sb.append("{ \"cmd\":\"event_message\", ");
                sb.append("\"Event_ID\":\"" + Integer.toString(item) + "\",");
                sb.append("\"Sat\":\"" + gpsData.satellites + "\",");
                sb.append("\"gpstype\":\"" + gpsData.gpsType + "\",");
                sb.append("\"course\":\"" + gpsData.course + "\",");
                sb.append("\"speed\":\"" + gpsData.speed + "\",");
                sb.append("\"lat\":\"" + gpsData.latitude + "\",");
                sb.append("\"lon\":\"" + gpsData.longitude + "\",");
                sb.append("\"teletime\":\"" + dateStr1 + "\" ");
                sb.append("}");
                outMsg = sb.toString();
            }

            sendXmlToServer(outMsg, true, true, TimeUtil2.deadlineMillis(15), false);

        }

        /* Driver status  */
        if ((item >= 70) && (item <= 89)) {

            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String dateStr3 = dt.format(new Date(gpsData.fixTime));
            dateStr3 = dateStr3.replace(" ", "T");
            String outMsg = "";
            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"driver_status\" Status_ID=\""
                        + Integer.toString(item) + "\" "
                        + "lat=\"" + gpsData.latitude + "\" "
                        + "lon=\"" + gpsData.longitude + "\" "
                        + "teletime=\"" + dateStr3 + "\" " + "/>";
            }

            // The JSON form carries only Status_ID, while the XML form also carries the position
            // and fix time.
            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();
                sb.append("{ \"cmd\":\"driver_status\", ");
                sb.append(" \"Status_ID\":\"" + Integer.toString(item) + "\" ");

                sb.append("}");
                outMsg = sb.toString();
            }

            sendXmlToServer(outMsg, true, true, TimeUtil2.deadlineMillis(15), false);

        }

        /* Get Tarrif  */
        if (item == 90) {

            // Tariffs are allowed only for a known status from 0 to 49. The initial driverStatus
            // of -1 is denied.
            if ((driverStatus >= 0) && (driverStatus < 50)) {

                String outMsg = "";
                if (AppConfig.format.equals("xml")) {
                    outMsg = "<mdv ver=\"1\" command=\"get_board_tarrifs\" />";
                }

                if (AppConfig.format.equals("json")) {

                    final StringBuilder sb;
                    // JSON format
                    sb = new StringBuilder();
                    sb.append("{ \"cmd\":\"get_board_tarrifs\" }");
                    outMsg = sb.toString();
                }
                sendXmlToServer(outMsg, true, true, TimeUtil2.deadlineMillis(15), false);
                // Dialog 10 opens as soon as the request is queued, without waiting for the reply.
                showDialog(10);
            } else {
                showMessage(getString(R.string.AccessDenied), 6000);
            }
        }

        /**
         * Bookable orders
         */
        if (item == 20) {

            sendOrderListRequest("");
            // counter is set to the same number passed to switchFragment. The order-list request
            // is sent before the switch.
            counter = 4;
            switchFragment(4);
            return false;

        }

        /**
         * Dispatch card
         */
        if (item == 21) {

            counter = 11;
            switchFragment(11);
            return false;

        }

        /**
         * Dispatch priors
         */
        if (item == 25) {

            // These codes set counter and call refreshStatus without switching fragment; counter
            // is assigned before the call.
            counter = 14;
            this.refreshStatus();
            return false;

        }

        /**
         * Dispatch priors
         */
        if (item == 26) {

            counter = 10;
            this.refreshStatus();
            return false;

        }

        /**
         * Dispatch zones
         */
        if (item == 23) {

            this.updateZonesList();
            return false;

        }

        /**
         * Dispatcher message
         */
        if (item == 24) {

            counter = 12;

            // Command 53 is sent with an empty payload and a length of 0.
            byte[] payload = new byte[0];
            sendPacketToServer(53, payload, 0,
                    true, true, TimeUtil2.deadlineMillis(15), false);
            return false;

        }

        /**
         * Driver balance
         */
        if (item == 22) {

            String outMsg = "";
            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"get_balance\" />";
            }

            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();
                sb.append("{ \"cmd\":\"get_balance\" }");
                outMsg = sb.toString();
            }
            sendXmlToServer(outMsg, true, true, TimeUtil2.deadlineMillis(15), false);

        }

        /* Настройки */
        if (item == 5) {
            Intent intent = new Intent(MainActivity.this,
                    TConfigClass.class);
            // The request code comes back with the activity result, so it must stay distinct from
            // the other codes used here (14, 8 and 5).
            startActivityForResult(intent, 3);
            return false;
        }

        /* Запросить параметры смены */
        if (item == 6) {
            Log.d("iTaxi_", "Start GetSmenaParam OnClick Menu");

            String outMsg = "";
            if (AppConfig.format.equals("xml")) {
                outMsg = "<mdv ver=\"1\" command=\"GetSmenaParam\" />";
            }

            if (AppConfig.format.equals("json")) {

                final StringBuilder sb;
                // JSON format
                sb = new StringBuilder();
                sb.append("{ \"cmd\":\"GetSmenaParam\" }");
                outMsg = sb.toString();
            }
            sendXmlToServer(outMsg, true, true, TimeUtil2.deadlineMillis(15), false);

        }

        /* Свяжитесь с диспетчером приложения */
        if (item == 7) {
            Intent intent = new Intent(MainActivity.this,
                    TFeedBack.class);
            startActivityForResult(intent, 14);
            return false;
        }

        /* Расписание рейсов */
        if (item == 8) {
            Intent intent = new Intent(MainActivity.this,
                    TFligthSchedule.class);
            startActivityForResult(intent, 8);
            return false;
        }

        if (item == 9) {
            showDialog(17);
            return false;
        }

        if (item == 10) {
            showDialog(22);
            return false;
        }

        /* Take a photo into the Temp folder */
        if (item == 200) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // The file name is the capture time to the second (pattern yyyyMMddHHmmss.jpg) in the
            // Temp subfolder. Two captures within the same second get the same name.
            String caldate = dateFormatLocal.format(new Date());

            Uri imgURI = Uri.fromFile(new File(getAppFolder().toString() + "/Temp/", caldate + ".jpg"));
            String filePath = imgURI.toString();

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgURI);
            startActivityForResult(intent, 5);
        }

        if (item == 201) {

            // The URL carries the first order id, which is "0" when there is no order, together
            // with AppConfig.getLastValue as the device value.
            Uri loc = Uri.parse("http://" + getServerIP() + ":6532/?Command=2&Order_ID=" + driverState.getFirstOrderId() + "&IDDevice=" + AppConfig.getLastValue());
            startActivity(new Intent(Intent.ACTION_VIEW, loc));

        }

        if (item == 202) {

            showDialog(40);
            return false;

        }

        /**
         * Share the application
         */
        if (item == 95) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String def_msg_text = "Таксометр "
                    + getResources().getString(R.string.app_name) + " "
                    + getResources().getString(R.string.AboutCreate);
            // Stored preferences, when present, replace the default share text and subject.
            String text = sharedPrefs.getString("Share_msg", def_msg_text);
            String subj = sharedPrefs.getString("Share_topic",
                    "Приложение таксометр!");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sendIntent, "Share via"));
            return false;
        }

        if (item == 177) {

            counter = 12;
            switchFragment(12);
            return false;

        }

        return false;
    }
}
