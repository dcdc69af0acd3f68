package stubs.host;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzax;
import com.google.android.gms.maps.internal.zzbz;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.internal.zzr;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Maps renderer of Google Play services on the phone (what the maps library loads as
 * com.google.android.gms.maps.internal.CreatorImpl from the com.google.android.gms package). Robolectric has no
 * Play services, and the library accepts only a Play services package signed by Google's own key, so install()
 * hands the library this creator in the field where zzbz keeps the one it loaded. It draws no tiles: each object
 * the library asks for (map fragment or view, map, UI settings, marker, circle, polyline, camera update, bitmap
 * descriptor) keeps what was set on it, so the library's GoogleMap, Marker, Circle, CameraUpdateFactory and
 * BitmapDescriptorFactory run on it; tap() and locate() deliver a marker tap and a location fix as the renderer does.
 */
public class PlayServicesMaps implements InvocationHandler {
    /** The maps made since install(). */
    public static final List<PlayServicesMaps> maps = new ArrayList<>();
    static int count = 0;

    public final Map<String, Object> state = new HashMap<>();
    /** Markers, circles and polylines on this map. */
    public final List<Object> shapes = new ArrayList<>();
    final Context context;
    final PlayServicesMaps owner;
    Object map, self;
    View view;
    String id;
    CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);

    PlayServicesMaps(Context context, PlayServicesMaps owner) {
        this.context = context;
        this.owner = owner;
    }

    public static void install() throws Exception {
        maps.clear();
        creator(make(zze.class, new PlayServicesMaps(null, null)));
    }

    public static void uninstall() throws Exception {
        creator(null);
    }

    static void creator(Object creator) throws Exception {
        Field f = zzbz.class.getDeclaredField("zzcl");
        f.setAccessible(true);
        f.set(null, creator);
    }

    static Object make(Class<?> type, PlayServicesMaps h) {
        return h.self = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h);
    }

    /** The driver taps the marker: the map's marker click listener gets it. */
    public static boolean tap(String markerId) throws Exception {
        for (PlayServicesMaps m : maps)
            for (Object s : m.shapes)
                if (markerId.equals(((PlayServicesMaps) Proxy.getInvocationHandler(s)).id) && m.state.get("OnMarkerClickListener") != null)
                    return ((zzar) m.state.get("OnMarkerClickListener")).zza((com.google.android.gms.internal.maps.zzt) s);
        return false;
    }

    /** A fix reaches the maps that show the driver's location. */
    public static void locate(Location fix) throws Exception {
        for (PlayServicesMaps m : maps) {
            if (!Boolean.TRUE.equals(m.state.get("MyLocationEnabled"))) continue;
            m.state.put("MyLocation", fix);
            if (m.state.get("OnMyLocationChangeListener") != null) ((zzax) m.state.get("OnMyLocationChangeListener")).zza(ObjectWrapper.wrap(fix));
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
        String n = method.getName();
        Class<?> r = method.getReturnType();
        if (a == null) a = new Object[0];
        // a map fragment or view for this context (the library passes it wrapped), and the map it shows
        if (r.getSimpleName().matches("IMap(Fragment|View)Delegate"))
            return make(r, new PlayServicesMaps((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0]), null));
        if (r == IGoogleMapDelegate.class) return map();
        if (n.equals("getMapAsync")) {
            Object ready = map();
            final zzap callback = (zzap) a[0];
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    callback.zza((IGoogleMapDelegate) ready);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return null;
        }
        if (n.equals("onCreateView") || n.equals("getView")) {
            if (view == null) view = new View(a.length > 0 ? ((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext() : context);
            return ObjectWrapper.wrap(view);
        }
        // the map's UI settings, the creator's camera update and bitmap descriptor factories
        if (IInterface.class.isAssignableFrom(r) && r != IObjectWrapper.class && a.length == 0) {
            if (!state.containsKey(n)) state.put(n, make(r, new PlayServicesMaps(context, this)));
            return state.get(n);
        }
        if (n.startsWith("add") && a.length == 1) {
            PlayServicesMaps shape = new PlayServicesMaps(context, this);
            shape.id = a[0].getClass().getSimpleName().replace("Options", "").toLowerCase() + count++;
            for (Method g : a[0].getClass().getDeclaredMethods())
                if (g.getParameterCount() == 0 && g.getName().matches("(get|is)[A-Z].*")) shape.state.put(g.getName().replaceFirst("^(get|is)", ""), g.invoke(a[0]));
            shapes.add(make(r, shape));
            return shape.self;
        }
        switch (n) {
            case "clear": shapes.clear(); return null;
            case "remove": owner.shapes.remove(proxy); return null;
            case "getId": return id;
            case "toString": return id + state;
            case "hashCode": case "equals": case "zzj": case "zzb":
                // the library's Marker, Circle and Polyline compare and hash by their delegates
                if (r == int.class) return System.identityHashCode(proxy);
                if (r == boolean.class) return a[0] == proxy;
                break;
            case "getCameraPosition": return camera;
            case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                // a camera update is what the factory was given: a position, or bounds shown around their centre
                Object to = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                if (to instanceof Object[]) to = ((Object[]) to)[0];
                if (to instanceof CameraPosition) camera = (CameraPosition) to;
                if (to instanceof LatLngBounds) camera = new CameraPosition(((LatLngBounds) to).getCenter(), camera.zoom, camera.tilt, camera.bearing);
                if (state.get("OnCameraMoveListener") != null) ((zzr) state.get("OnCameraMoveListener")).onCameraMove();
                return null;
            case "setMyLocationEnabled":
                if ((Boolean) a[0] && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // camera updates and bitmap descriptors: what the factory was given
        if (r == IObjectWrapper.class) return ObjectWrapper.wrap(a.length == 0 ? n : a.length == 1 ? a[0] : a);
        String key = n.replaceFirst("^(set|get|is)", "");
        if (n.startsWith("set") && a.length == 1) {
            state.put(key, a[0]);
            return r == boolean.class ? true : null;
        }
        if (state.containsKey(key)) return state.get(key);
        if (r == boolean.class) return false;
        if (r.isPrimitive() && r != void.class) return r == float.class ? 0f : r == double.class ? 0d : 0;
        return null;
    }

    Object map() {
        if (map == null) {
            PlayServicesMaps m = new PlayServicesMaps(context, this);
            maps.add(m);
            map = make(IGoogleMapDelegate.class, m);
        }
        return map;
    }
}
