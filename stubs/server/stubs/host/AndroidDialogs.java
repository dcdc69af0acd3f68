package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the phone (host) stand-in: an activity's managed dialogs as Android keeps them. Robolectric's
 * ShadowActivity.showDialog(id, args) calls onCreateDialog(id) without the args, so a dialog the app builds in
 * onCreateDialog(id, args) never shows; here showDialog, dismissDialog and removeDialog run Android's own
 * Activity code (onCreateDialog(id, args), onPrepareDialog(id, dialog, args), the dialog kept until removeDialog).
 */
@Implements(Activity.class)
public class AndroidDialogs extends ShadowActivity {
    @RealObject Activity real;

    @ForType(Activity.class)
    public interface Framework {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) { showDialog(id, null); }

    @Implementation
    protected boolean showDialog(int id, Bundle args) { return reflector(Framework.class, real).showDialog(id, args); }

    @Implementation
    protected void dismissDialog(int id) { reflector(Framework.class, real).dismissDialog(id); }

    @Implementation
    protected void removeDialog(int id) { reflector(Framework.class, real).removeDialog(id); }
}
