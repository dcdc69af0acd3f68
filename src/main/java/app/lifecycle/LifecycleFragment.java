/*
 * Fans its own lifecycle events out to LifecycleCallback objects, each registered under a string
 * key. Each event records a stage number in state (1 created, 2 started, 3 resumed, 4 stopped, 5
 * destroyed), and onCreate keeps the saved bundle. A callback registered later can then be caught
 * up by TaskRunnable, which replays the stages already reached. Saved state is split per key: on
 * save each callback writes its own sub-bundle, and on create it reads the one under its key.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Fragment;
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

public final class LifecycleFragment extends Fragment implements ActivityStarter {
    /**
     * Each key names a callback and also the sub-bundle it saves into and restores from.
     */
    public Map<String, LifecycleCallback> callbacks = new ArrayMap<>();
    public Bundle savedBundle;
    /**
     * Stays 0 until onCreate runs. onPause is not overridden, so a paused fragment still reports 3
     * until onStop.
     */
    public int state = 0;

    /**
     * Keys and values are both weak, so this table keeps neither an activity nor its fragment
     * alive.
     */
    public static WeakHashMap<Activity, WeakReference<LifecycleFragment>> fragments = new WeakHashMap<>();

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] as) {
        super.dump(prefix, fd, writer, as);
        Iterator<LifecycleCallback> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().dump(prefix, fd, writer, as);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Iterator<LifecycleCallback> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        state = 1;
        savedBundle = bundle;
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
            // The callback gets null when there is no saved state or nothing was saved under its
            // key.
            entry.getValue().onCreate(bundle != null ? bundle.getBundle(entry.getKey()) : null);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Every callback gets its destroy call here.
        state = 5;
        Iterator<LifecycleCallback> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onDestroy();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        state = 3;
        Iterator<LifecycleCallback> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onResume();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // With no bundle, callbacks are not asked to save anything.
        if (bundle == null) {
            return;
        }
        Iterator iterator = callbacks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            // A fresh bundle per callback keeps their saved keys from clashing.
            Bundle bundle2 = new Bundle();
            ((LifecycleCallback)entry.getValue()).onSaveInstanceState(bundle2);
            bundle.putBundle((String)entry.getKey(), bundle2);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        state = 2;
        Iterator<LifecycleCallback> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onStart();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        state = 4;
        Iterator<LifecycleCallback> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().onStop();
        }
    }
}
