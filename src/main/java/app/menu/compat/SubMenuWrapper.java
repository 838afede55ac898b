/*
 * Adapts a support-library sub-menu to the framework SubMenu type. The constructor hands the
 * sub-menu to MenuWrapperICS, which serves the ordinary Menu calls, and also keeps it typed as
 * SupportSubMenu for the header and icon calls that Menu lacks. Each of those calls forwards and
 * then answers this wrapper. getItem converts the sub-menu's item back to a framework MenuItem
 * when it is a support item.
 */
package app.menu.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Framework SubMenu over a support sub-menu, as MenuWrapperBase.wrapSubMenu hands out (appcompat's
 * own sub-menu wrapper is not public). Menu calls go through MenuWrapperICS; the header calls go
 * to the wrapped sub-menu and return this wrapper.
 */
class SubMenuWrapper extends MenuWrapperICS implements SubMenu {
    /**
     * Kept only so getItem can build MenuItemWrapperICS objects with it.
     */
    private final Context context;
    /**
     * The same object the superclass wraps, held with its sub-menu type for the header and icon
     * methods.
     */
    private final SupportSubMenu subMenu;

    SubMenuWrapper(Context context, SupportSubMenu subMenu) {
        super(context, subMenu);
        this.context = context;
        this.subMenu = subMenu;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        subMenu.setHeaderTitle(titleRes);
        // Answering this, rather than what the support sub-menu returns, keeps chained calls on
        // the framework SubMenu type.
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        subMenu.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        subMenu.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        subMenu.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        subMenu.setHeaderView(view);
        return this;
    }

    @Override
    public void clearHeader() {
        subMenu.clearHeader();
    }

    /**
     * Sets the icon of the item that opens this sub-menu in its parent menu, not a header icon.
     */
    @Override
    public SubMenu setIcon(int iconRes) {
        subMenu.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        subMenu.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem getItem() {
        // A support item is wrapped anew on every call, so two calls give two distinct wrapper
        // objects; any other item is returned as it is.
        MenuItem item = subMenu.getItem();
        return item instanceof SupportMenuItem ? new MenuItemWrapperICS(context, (SupportMenuItem) item) : item;
    }
}
