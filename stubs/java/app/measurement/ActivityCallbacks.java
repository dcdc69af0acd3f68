package app.measurement;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for the measurement library's activity lifecycle callbacks (obfuscated in
 * play-services-measurement): a resumed activity becomes the current screen; a destroyed one's
 * screen entry is dropped.
 */
public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public final ClientIdHolder holder;

    public ActivityCallbacks(ClientIdHolder holder, Object unused) {
        this.holder = holder;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ScreenTracker tracker = holder.getScreenTracker();
        tracker.setCurrentScreen(activity, tracker.screenForActivity(activity), false);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        holder.getScreenTracker().screensByActivity.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
