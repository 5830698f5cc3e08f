/*
 * Stand-in for the Google Maps add-on for Android (com.google.android.maps, not served by any
 * registry), written from this app's calls (ui/views/ListGridView, ui/MapMarker, ui/PyxisMapView,
 * ui/views/PyxisStaticMapView). The app's own views draw the map from these points.
 */
package com.google.android.maps;

/**
 * A point on the map, in millionths of a degree (37037778 is 37.037778 degrees).
 */
public class GeoPoint
{
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6()
	{
		return latitudeE6;
	}

	public int getLongitudeE6()
	{
		return longitudeE6;
	}
}
