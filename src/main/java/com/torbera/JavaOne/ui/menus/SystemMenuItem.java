/*
 * Abstract base for built-in menu commands. Constructors pass an empty title to BaseMenuItem and
 * keep the given title aside as a last-resort label. setupAlias resolves the displayed alias,
 * setMenuAlias re-runs it and expands macros against the context row, and the icon comes from the
 * system menu configuration keyed by command.
 */
package com.torbera.JavaOne.ui.menus;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.Utilities;

import java.util.HashMap;

public abstract class SystemMenuItem extends BaseMenuItem {

	private String configIndependentTitle;

	// Constructors
	public SystemMenuItem(Enums.EMenuCommand eMenuCommand, char hotKey, String title, BaseActivity activity) {
		super(eMenuCommand, "", activity);
		this.configIndependentTitle = title;
		this.hotKey = hotKey;
	}

	public SystemMenuItem(Enums.EMenuCommand eMenuCommand, String title) {
		super(eMenuCommand, "");
		this.configIndependentTitle = title;
	}

	public SystemMenuItem(Enums.EMenuCommand eMenuCommand, String title, BaseActivity activity, IContextValues contaxtValue,
			int clickToColumnIndex, String controlData) {
		super(eMenuCommand, "", activity);
		this.mColumnIndex = clickToColumnIndex;
		this.mControlData = controlData;
		this.configIndependentTitle = title;
		// Overridable call from a constructor: subclass overrides run before the subclass's own
		// constructor body and field initialisers.
		setupMenuItem(contaxtValue);
	}

	/**
	 * Set the alias for a menu item
	 */
	@Override
	protected void setMenuAlias(IContextValues contaxtValue) {
		// Cleared first so setupAlias recomputes the alias instead of returning the previous one.
		mMenuAlias = null;
		String menuTitle = setupAlias();
		if (menuTitle != null && menuTitle.length() > 0) {
			mMenuAlias = Utilities.replaceMacros(menuTitle, contaxtValue, mColumnIndex, mFieldValue);
		}
	}

	@Override
	public void setupMenuIcon() {
		// Cached once found; a command absent from the system menu config leaves it null, so the
		// lookup repeats on the next call.
		if (menuItemImageBitmap == null) {
			HashMap<Enums.EMenuCommand, MenuConfig> sysMenuConfig = DBConfig.getInstance().getSystemMenuConfig();
			if (sysMenuConfig.containsKey(mCommand)) {
				MenuConfig menuConfig = sysMenuConfig.get(mCommand);
				menuItemImageBitmap = menuConfig.getMenuItemImageBitmap();
			}
		}
	}

	@Override
	public String setupAlias() {
		String menuTitle;
		HashMap<Enums.EMenuCommand, MenuConfig> sysMenuConfig;

		if (mMenuAlias != null && mMenuAlias.length() > 0) {
			menuTitle = mMenuAlias;
		} else {
			sysMenuConfig = DBConfig.getInstance().getSystemMenuConfig();

			menuTitle = mTitle;
			if (menuTitle == null || menuTitle.equals("")) {
				if (sysMenuConfig.containsKey(mCommand)) {
					MenuConfig menuConfig = sysMenuConfig.get(mCommand);
					menuTitle = menuConfig.getMenuAlias();
				}
			}

			if (menuTitle == null || menuTitle.equals("")) {
				menuTitle = configIndependentTitle;
			}

			// Order is existing alias, mTitle, configured alias, then configIndependentTitle. If
			// all are empty, the alias becomes the command name, or "" without a command, while
			// the returned menuTitle stays empty or null.
			if (menuTitle != null && !menuTitle.equals(""))
				mMenuAlias = menuTitle;
			else
				if (mCommand != null)
					mMenuAlias = mCommand.toString();
				else
					mMenuAlias = "";
		}
		return menuTitle;
	}
}
