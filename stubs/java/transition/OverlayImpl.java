package transition;

import android.view.View;

/**
 * Stand-in for AndroidX transition's ViewGroupOverlayImpl (package-private in androidx.transition):
 * an overlay views can be taken off.
 */
public interface OverlayImpl {
    void removeOverlayView(View view);
}
