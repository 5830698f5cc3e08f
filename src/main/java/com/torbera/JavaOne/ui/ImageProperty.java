package com.torbera.JavaOne.ui;

import android.content.Context;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;

/**
 * Packaged images looked up by kind: each kind names a drawable resource that a build may or may
 * not carry.
 */
public class ImageProperty
{
	private ImageProperty()
	{
	}

	/**
	 * @return the id of the drawable for this kind (SPLASH_BACKGROUND: "splash_background"), 0 when
	 *         the application has none
	 */
	public static int getImageProperty(Enums.EImagePropertyType type)
	{
		Context context = AppController.getAppContext();
		String name = type.name().toLowerCase(java.util.Locale.US);
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
