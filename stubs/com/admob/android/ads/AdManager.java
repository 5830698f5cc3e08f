/*
 * Stand-in for the AdMob ads library (com.admob.android.ads, not served by any registry), written
 * from this app's calls (ui/views/BaseView.addAdvertisementView). It requests and shows no ads.
 */
package com.admob.android.ads;

/**
 * Ad settings of the app. The stand-in asks for no ads, so it only keeps them.
 */
public class AdManager
{
	private static String[] testDevices = new String[0];
	private static boolean allowUseOfLocation;

	private AdManager()
	{
	}

	/** @param devices the devices that get test ads ("emulator") */
	public static void setTestDevices(String[] devices)
	{
		testDevices = devices == null ? new String[0] : devices.clone();
	}

	/** @param allow whether ads may be chosen by the device's location */
	public static void setAllowUseOfLocation(boolean allow)
	{
		allowUseOfLocation = allow;
	}
}
