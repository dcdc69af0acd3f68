package androidx.appcompat.view.menu;

import android.content.Context;

import androidx.core.internal.view.SupportSubMenu;

/**
 * Public door to appcompat's SubMenuWrapperICS (package-private in appcompat 1.3.1): the served
 * submenu wrapper itself, constructible from outside its package.
 */
public class SubMenuWrapper extends SubMenuWrapperICS {
    public SubMenuWrapper(Context context, SupportSubMenu subMenu) {
        super(context, subMenu);
    }
}
