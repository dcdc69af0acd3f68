/*
 * Converts support-library menu items and submenus into framework MenuItem and SubMenu wrappers
 * bound to the stored context, keeping one wrapper per source object. Each wrap method creates its
 * cache map on first use. It returns the cached wrapper when the same source comes back, and
 * otherwise builds, stores and returns a new one. Objects that are not support types, including
 * null, come back unchanged.
 */
package app.wrapper;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Map;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.SubMenuWrapper;
import androidx.collection.ArrayMap;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

public abstract class MenuWrapper<T> extends ObjectWrapper<T> {
    public final Context context;
    /**
     * Null until the first wrapMenuItem call with a support item; keyed by the source item, so
     * repeated calls with it yield the same wrapper.
     */
    public Map<SupportMenuItem, MenuItem> menuItemWrappers;
    public Map<SupportSubMenu, SubMenu> subMenuWrappers;

    public MenuWrapper(Context context, T target) {
        super(target);
        this.context = context;
    }

    public final MenuItem wrapMenuItem(MenuItem object) {
        if (object instanceof SupportMenuItem) {
            SupportMenuItem supportMenuItem = (SupportMenuItem) object;
            if (this.menuItemWrappers == null) {
                this.menuItemWrappers = new ArrayMap<>();
            }
            // The lookup result replaces object, so a miss leaves it null and falls into the
            // creation branch.
            object = this.menuItemWrappers.get(object);
            if (object == null) {
                MenuItem wrapper = new MenuItemWrapperICS(this.context, supportMenuItem);
                this.menuItemWrappers.put(supportMenuItem, wrapper);
                object = wrapper;
            }
        }
        return object;
    }

    public final SubMenu wrapSubMenu(SubMenu object) {
        if (object instanceof SupportSubMenu) {
            SupportSubMenu supportSubMenu = (SupportSubMenu) object;
            if (this.subMenuWrappers == null) {
                this.subMenuWrappers = new ArrayMap<>();
            }
            SubMenu wrapper = this.subMenuWrappers.get(supportSubMenu);
            if (wrapper == null) {
                wrapper = new SubMenuWrapper(this.context, supportSubMenu);
                this.subMenuWrappers.put(supportSubMenu, wrapper);
            }
            return wrapper;
        }
        return object;
    }
}
