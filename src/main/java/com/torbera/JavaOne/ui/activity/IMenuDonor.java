/*
 * Lets an object supply extra menu items keyed by command; ListActivity merges these.
 */
package com.torbera.JavaOne.ui.activity;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;

import java.util.EnumMap;

public interface IMenuDonor {

	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus();
}
