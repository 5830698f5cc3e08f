/*
 * Stand-in for the Google Maps add-on for Android (com.google.android.maps, not served by any
 * registry), written from this app's calls (ui/MapMarker extends it; ui/PyxisMapView and
 * ui/views/PyxisStaticMapView read it). The app's own views draw the map from these points.
 */
package com.google.android.maps;

/**
 * One marked point of a map, with its title. The short text (snippet) is read by no caller and not kept.
 */
public class OverlayItem
{
	private final GeoPoint point;
	private final String title;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint()
	{
		return point;
	}

	public String getTitle()
	{
		return title;
	}
}
