/*
 * Keeps track of which screen is current and copies screen details into event bundles.
 * screenForActivity lazily gives each Activity its own ScreenEventData, with a generated id and
 * the simple class name. setCurrentScreen moves the current screen into previousScreen and hands
 * the change to a ScreenChangeTask on the task executor. putScreenParams writes the _sn, _sc and
 * _si bundle keys, and updateScreenTimestamp records elapsed time and engagement for a screen.
 */
package app.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.util.DefaultClock;

import java.util.Map;
import java.util.Objects;

public final class ScreenTracker extends BaseTracker {

    /**
     * Entries are only added, in screenForActivity, so an Activity keeps the same screen id across
     * calls.
     */
    public final Map<Activity, ScreenEventData> screensByActivity = new ArrayMap<>();
    /**
     * Volatile because setCurrentScreen writes it on the caller's thread while queued tasks may
     * read it.
     */
    public volatile ScreenEventData currentScreen;
    public ScreenEventData previousScreen;
    public ScreenEventData pendingScreen;
    public String lastEventName;

    public ScreenTracker(MeasurementManager manager) {
        super(manager);
    }

    /**
     * Records the current elapsed time. needsUpdate is cleared only when the engagement tracker
     * records the engagement.
     */
    public static void updateScreenTimestamp(ScreenTracker tracker, ScreenEventData screen) {
        TimeTracker timeTracker = tracker.getTimeTracker();
        Objects.requireNonNull((DefaultClock) tracker.getClock());
        timeTracker.recordTime(SystemClock.elapsedRealtime());
        if (tracker.getEngagementTracker().recordEngagement(screen.needsUpdate)) {
            screen.needsUpdate = false;
        }
    }

    @Override
    public final boolean isSdkEnabled() {
        return false;
    }

    public final void setCurrentScreen(Activity activity, ScreenEventData data, boolean async) {
        // The screen passed to the task as previous is the current one, or, when no screen is
        // current, the one before it.
        ScreenEventData previous = this.currentScreen;
        if (this.currentScreen == null) {
            previous = this.previousScreen;
        }

        ScreenEventData screen = data;
        // A missing class name is filled from the activity's class. A new ScreenEventData is built
        // instead of changing the caller's object.
        if (data.className == null) {
            String className = getSimpleClassName(activity.getClass().getCanonicalName());
            screen = new ScreenEventData(data.name, className, data.id);
        }

        this.previousScreen = this.currentScreen;
        Objects.requireNonNull((DefaultClock) this.getClock());
        this.currentScreen = screen;
        this.getTaskExecutor().execute(new ScreenChangeTask(this, async, previous, screen));
    }

    public final void updateLastEvent(String event, ScreenEventData screen) {
        this.checkThread();
        synchronized (this) {
            // The name is stored only when none is set yet or it equals the stored one, so the
            // first name recorded is never replaced by a different one.
            if (this.lastEventName == null || this.lastEventName.equals(event)) {
                this.lastEventName = event;
            }
        }
    }

    public static void putScreenParams(ScreenEventData screen, Bundle bundle, boolean retain) {
        // Writes the screen keys when a screen exists and either the bundle lacks _sc or retain is
        // true. A null name removes _sn instead of storing null. With no screen and retain true,
        // all three keys are removed. Every other case leaves the bundle unchanged.
        if (bundle != null && screen != null && (!bundle.containsKey("_sc") || retain)) {
            String name = screen.name;
            if (name != null) {
                bundle.putString("_sn", name);
            } else {
                bundle.remove("_sn");
            }

            bundle.putString("_sc", screen.className);
            bundle.putLong("_si", screen.id);
        } else if (bundle != null && screen == null && retain) {
            bundle.remove("_sn");
            bundle.remove("_sc");
            bundle.remove("_si");
        }
    }

    public final ScreenEventData screenForActivity(Activity activity) {
        Objects.requireNonNull(activity, "null reference");
        ScreenEventData screen = this.screensByActivity.get(activity);
        if (screen == null) {
            String className = getSimpleClassName(activity.getClass().getCanonicalName());
            // The new screen has no name and takes its id from the id generator.
            ScreenEventData created = new ScreenEventData((String) null, className, this.getIdGenerator().nextId());
            this.screensByActivity.put(activity, created);
            screen = created;
        }

        return screen;
    }

    public final ScreenEventData getPendingScreen() {
        this.ensureInitialized();
        this.checkThread();
        return this.pendingScreen;
    }

    public static String getSimpleClassName(String name) {
        // Keeps the text after the last dot, capped at 100 characters. For example,
        // "a.b.HomeActivity" gives "HomeActivity". A name made only of dots splits into an empty
        // array and gives "".
        String[] parts = name.split("\\.");
        String simpleName = parts.length > 0 ? parts[parts.length - 1] : "";
        return simpleName.length() > 100 ? simpleName.substring(0, 100) : simpleName;
    }
}
