package com.torbera.JavaOne.ui.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.ui.MapMarker;
import com.torbera.JavaOne.ui.PyxisMapView;
import com.torbera.JavaOne.ui.activity.BaseActivity;

import java.util.ArrayList;

/**
 * A map picture that does not move (map views inside a screen host): a marker for each row with a
 * position (its "Latitude" and "Longitude" columns in decimal degrees; 0 = none), framed so that
 * every marker is in view, on a plain background (the map library's stand-in has no tiles).
 */
public class PyxisStaticMapView extends View
{
	private static final int TILE_SIZE = 256;
	private static final int MAX_ZOOM = 17;

	private DataTableAdapter dataTableAdapter;
	private final ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double centerLatitude = 0;
	private double centerLongitude = 0;
	private int zoom = 1;
	private boolean framed = false;

	public PyxisStaticMapView(BaseActivity activity, ListGridView listGridView, DataTableAdapter dataTableAdapter, Screen screenConfig, ViewConfig viewConfig)
	{
		super(activity);
		this.dataTableAdapter = dataTableAdapter;
		paint.setTextSize(12 * activity.getResources().getDisplayMetrics().scaledDensity);
	}

	public DataTableAdapter getDataTableAdapter()
	{
		return dataTableAdapter;
	}

	/** Builds the picture for the current rows: their markers and a frame around them. */
	public void rebuildMarkers()
	{
		markers.clear();
		if (dataTableAdapter != null)
		{
			for (int i = 0; i < dataTableAdapter.getCount(); i++)
			{
				MapMarker marker = PyxisMapView.createMarker(dataTableAdapter.getItem(i));
				if (marker != null)
				{
					markers.add(marker);
				}
			}
		}
		framed = false;
		frameMarkers();
		invalidate();
	}

	/** The rows changed: the picture is rebuilt. */
	public void notifyDataSetChanged()
	{
		rebuildMarkers();
	}

	public void dispose()
	{
		markers.clear();
		dataTableAdapter = null;
	}

	/** Centre on the markers' bounds and take the highest zoom at which they all fit. */
	private void frameMarkers()
	{
		if (markers.isEmpty() || getWidth() == 0 || getHeight() == 0)
		{
			return;
		}
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (MapMarker marker : markers)
		{
			GeoPoint p = marker.getPoint();
			double lat = p.getLatitudeE6() / 1e6;
			double lon = p.getLongitudeE6() / 1e6;
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		centerLatitude = (minLat + maxLat) / 2;
		centerLongitude = (minLon + maxLon) / 2;
		zoom = MAX_ZOOM;
		while (zoom > 1)
		{
			double width = Math.abs(x(maxLon, zoom) - x(minLon, zoom));
			double height = Math.abs(y(minLat, zoom) - y(maxLat, zoom));
			if (width <= getWidth() * 0.8 && height <= getHeight() * 0.8)
			{
				break;
			}
			zoom--;
		}
		framed = true;
	}

	private static double x(double longitude, int zoom)
	{
		return (longitude + 180) / 360 * TILE_SIZE * Math.pow(2, zoom);
	}

	private static double y(double latitude, int zoom)
	{
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * Math.pow(2, zoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		framed = false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!framed)
		{
			frameMarkers();
		}
		canvas.drawColor(Color.rgb(230, 228, 222));
		double originX = x(centerLongitude, zoom) - getWidth() / 2.0;
		double originY = y(centerLatitude, zoom) - getHeight() / 2.0;
		float radius = 6 * getResources().getDisplayMetrics().density;
		for (MapMarker marker : markers)
		{
			GeoPoint p = marker.getPoint();
			float px = (float) (x(p.getLongitudeE6() / 1e6, zoom) - originX);
			float py = (float) (y(p.getLatitudeE6() / 1e6, zoom) - originY);
			paint.setColor(Color.RED);
			canvas.drawCircle(px, py - radius, radius, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(marker.getTitle(), px + radius * 1.5f, py - radius, paint);
		}
	}
}
