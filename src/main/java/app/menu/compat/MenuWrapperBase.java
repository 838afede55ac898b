package app.menu.compat;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Caches wrappers so that one support item or sub-menu always maps to the same wrapper object.
 * Both caches are created on first use.
 */
public abstract class MenuWrapperBase {

  public final Context context;
  public SimpleArrayMap<SupportMenuItem, MenuItem> menuItemWrappers;
  public SimpleArrayMap<SupportSubMenu, SubMenu> subMenuWrappers;

  public MenuWrapperBase(Context context) {
    this.context = context;
  }

  /**
   * Returns the wrapper cached for a support menu item, creating it on first use. Any other item
   * is returned unchanged.
   */
  public final MenuItem wrapMenuItem(MenuItem menuItem) {
    if (menuItem instanceof SupportMenuItem) {
      SupportMenuItem supportMenuItem = (SupportMenuItem) menuItem;

      // Wrap the support item.
      if (menuItemWrappers == null) {
        menuItemWrappers = new SimpleArrayMap<>();
      }

      MenuItem wrappedItem = menuItemWrappers.get(supportMenuItem);
      if (wrappedItem == null) {
        wrappedItem = new MenuItemWrapperICS(context, supportMenuItem);

        menuItemWrappers.put(supportMenuItem, wrappedItem);
      }
      return wrappedItem;
    }
    return menuItem;
  }

  /**
   * Returns the wrapper cached for a support sub-menu, creating it on first use. Any other sub-menu
   * is returned unchanged.
   */
  public final SubMenu wrapSubMenu(SubMenu subMenu) {
    if (subMenu instanceof SupportSubMenu) {
      SupportSubMenu supportSubMenu = (SupportSubMenu) subMenu;

      // Wrap the support sub-menu.
      if (subMenuWrappers == null) {
        subMenuWrappers = new SimpleArrayMap<>();
      }

      SubMenu wrappedMenu = subMenuWrappers.get(supportSubMenu);
      if (wrappedMenu == null) {
        wrappedMenu = new SubMenuWrapper(context, supportSubMenu);

        subMenuWrappers.put(supportSubMenu, wrappedMenu);
      }
      return wrappedMenu;
    }
    return subMenu;
  }

  /**
   * Empties both caches, so later wrap calls create fresh wrappers.
   */
  public final void clearWrappers() {
    if (menuItemWrappers != null) {
      menuItemWrappers.clear();
    }
    if (subMenuWrappers != null) {
      subMenuWrappers.clear();
    }
  }

  /**
   * With no cache nothing has been wrapped, so there is nothing to remove.
   */
  public final void removeItemsByGroup(int groupId) {
    if (menuItemWrappers == null) {
      return;
    }
    // Drops every cached wrapper in the group. For example, wrappers in groups 1, 2, 2, 3 minus
    // group 2 leave 1 and 3.
    for (int i = 0; i < menuItemWrappers.size(); ) {
      MenuItem item = menuItemWrappers.valueAt(i);
      if (item.getGroupId() == groupId) {
        menuItemWrappers.removeAt(i);
        // Removed an item, so we want to stay at the same item.
        continue;
      }
      // We don't match the ID, so we just continue looking.
      i++;
    }
  }

  /**
   * Drops only the first cached wrapper with this id, then stops.
   */
  public final void removeItemById(int itemId) {
    if (menuItemWrappers == null) {
      return;
    }

    for (int i = 0; i < menuItemWrappers.size(); i++) {
      MenuItem item = menuItemWrappers.valueAt(i);
      if (item.getItemId() == itemId) {
        menuItemWrappers.removeAt(i);
        break;
      }
    }
  }

}
