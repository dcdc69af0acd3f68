/*
 * Relays its own Fragment lifecycle events to every LifecycleCallback in a string-keyed map and
 * records the current stage in lifecycleState. Most overrides call the superclass first, then set
 * the stage and loop over the callbacks. onActivityResult and onSaveInstanceState only loop. Saved
 * state is split per callback: each callback writes into its own sub-bundle stored under its map
 * key. onCreate hands that same sub-bundle back to the callback under the same key.
 */
package app.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class CallbackHostFragment
        extends Fragment
        implements ActivityStarter {
    /**
     * Activities are weak keys and fragments are held through WeakReference, so this map alone
     * keeps neither alive.
     */
    public static WeakHashMap<FragmentActivity, WeakReference<CallbackHostFragment>> fragmentsByActivity = new WeakHashMap<>();
    public Map<String, LifecycleCallback> lifecycleCallbacks = new ArrayMap<String, LifecycleCallback>();
    /**
     * Stage codes set below: 0 before onCreate, 1 created, 2 started, 3 resumed, 4 stopped, 5
     * destroyed.
     */
    public int lifecycleState = 0;
    /**
     * Null when the fragment is created fresh rather than restored.
     */
    public Bundle savedBundle;

    @Override
    public final void onStart() {
        super.onStart();
        this.lifecycleState = 2;
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onStart();
        }
    }

    @Override
    public final void dump(String string2, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] object) {
        super.dump(string2, fileDescriptor, printWriter, object);
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().dump(string2, fileDescriptor, printWriter, object);
        }
    }

    /**
     * Every callback gets its destroy call here.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.lifecycleState = 5;
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onDestroy();
        }
    }

    @Override
    public final void onActivityResult(int n, int n2, Intent intent) {
        // No superclass call and no stage change here; only the callbacks see the result.
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityResult(n, n2, intent);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lifecycleState = 1;
        this.savedBundle = bundle;
        for (Map.Entry<String, LifecycleCallback> entry : this.lifecycleCallbacks.entrySet()) {
            LifecycleCallback lifecycleCallback = entry.getValue();
            // A callback stored under "k" gets bundle.getBundle("k"), the sub-bundle that
            // onSaveInstanceState wrote. It gets null on a fresh start or when no entry exists.
            Bundle bundle2 = bundle != null ? bundle.getBundle(entry.getKey()) : null;
            lifecycleCallback.onCreate(bundle2);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // With a null bundle nothing is saved and no callback is asked for state.
        if (bundle == null) return;
        Iterator<Map.Entry<String, LifecycleCallback>> iterator = this.lifecycleCallbacks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LifecycleCallback> entry = iterator.next();
            // A fresh bundle per callback keeps the keys of different callbacks from colliding.
            Bundle bundle2 = new Bundle();
            entry.getValue().onSaveInstanceState(bundle2);
            bundle.putBundle(entry.getKey(), bundle2);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.lifecycleState = 3;
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onResume();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.lifecycleState = 4;
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onStop();
        }
    }
}
