/*
 * Inflates a layout using the parent's context, attaching it to root only when attachToRoot is
 * true.
 */
package app.taxi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewInflater {
    public static View inflate(final ViewGroup parent, final int layoutId, final ViewGroup root, final boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }
}
