package com.torbera.JavaOne.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.PyxisMapActivity;
import com.torbera.JavaOne.ui.views.DummyRelativeLayout;
import com.torbera.JavaOne.ui.views.IContentView;
import com.torbera.JavaOne.ui.views.ListGridView;

import java.util.ArrayList;

/**
 * The dynamic map of a list: one marker (MapMarker) for each row that has a position, the row's
 * "Latitude" and "Longitude" columns (decimal degrees, any letter case; 0 counts as no position).
 * A marker's title is the row's first other column and its snippet the second. The map shows
 * its markers around a center at a zoom level (Web Mercator, 256-pixel tiles) and pans by
 * dragging; the map library's stand-in draws no tiles.
 */
public class PyxisMapView extends View implements IContentView
{
	/** What a map shows, kept while the map itself is released (ListGridView.saveMap). */
	public static class MapState
	{
		public DataTableAdapter data;
		public GeoPoint center;
		public int zoom;
		public boolean satellite;

		public MapState(DataTableAdapter data, GeoPoint center, int zoom, boolean satellite)
		{
			this.data = data;
			this.center = center;
			this.zoom = zoom;
			this.satellite = satellite;
		}
	}

	private static final int TILE_SIZE = 256;

	private final PyxisMapActivity mapActivity;
	private DataTableAdapter dataTableAdapter;
	private final ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private boolean satellite;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastTouchX, lastTouchY;

	public PyxisMapView(BaseActivity activity, PyxisMapActivity mapActivity, ListGridView listGridView,
			Screen screenConfig, ViewConfig viewConfig, DataTableAdapter dataTableAdapter)
	{
		super(activity);
		this.mapActivity = mapActivity;
		this.dataTableAdapter = dataTableAdapter;
		StyleFactory.setBaseLineFontSize(paint);
	}

	/** Builds the markers from the rows. */
	public void prepare()
	{
		notifyDataSetChanged();
	}

	/** Rebuilds the markers after the rows changed. */
	public void notifyDataSetChanged()
	{
		markers.clear();
		if (dataTableAdapter != null) {
			for (int i = 0; i < dataTableAdapter.getCount(); i++) {
				MapMarker marker = createMarker(dataTableAdapter.getItem(i));
				if (marker != null)
					markers.add(marker);
			}
		}
		invalidate();
	}

	/** The marker of a row, or null when the row has no position (also PyxisStaticMapView's). */
	public static MapMarker createMarker(IDataTableRow row)
	{
		double latitude = 0, longitude = 0;
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < row.getValueCount(); i++) {
			String name = row.getColumnName(i);
			String value = row.getValue(i);
			if ("latitude".equalsIgnoreCase(name))
				latitude = parseDegrees(value);
			else if ("longitude".equalsIgnoreCase(name))
				longitude = parseDegrees(value);
			else
				texts.add(value);
		}
		if (latitude == 0 || longitude == 0)
			return null;
		GeoPoint point = new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
		return new MapMarker(row, point, texts.size() > 0 ? texts.get(0) : "", texts.size() > 1 ? texts.get(1) : "");
	}

	private static double parseDegrees(String value)
	{
		try {
			return value == null ? 0 : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public DataTableAdapter getDataTableAdapter()
	{
		return dataTableAdapter;
	}

	public MapState saveState()
	{
		return new MapState(dataTableAdapter, center, zoom, satellite);
	}

	/** Shows the state's rows around its center at its zoom; null keeps the map as it is. */
	public void restoreState(MapState state)
	{
		if (state == null)
			return;
		if (state.data != null && state.data != dataTableAdapter) {
			dataTableAdapter = state.data;
			notifyDataSetChanged();
		}
		if (state.center != null)
			center = state.center;
		zoom = state.zoom;
		satellite = state.satellite;
		invalidate();
	}

	/* ---------------------------------------------------------------- drawing and panning */

	private double worldSize()
	{
		return TILE_SIZE * Math.pow(2, zoom);
	}

	private double worldX(int longitudeE6)
	{
		return (longitudeE6 / 1e6 + 180) / 360 * worldSize();
	}

	private double worldY(int latitudeE6)
	{
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1e6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(satellite ? Color.rgb(40, 60, 40) : Color.rgb(230, 228, 222));
		double originX = worldX(center.getLongitudeE6()) - getWidth() / 2.0;
		double originY = worldY(center.getLatitudeE6()) - getHeight() / 2.0;
		float radius = StyleFactory.cornerRadius * 2;
		for (MapMarker marker : markers) {
			GeoPoint point = marker.getPoint();
			float x = (float) (worldX(point.getLongitudeE6()) - originX);
			float y = (float) (worldY(point.getLatitudeE6()) - originY);
			paint.setColor(Color.RED);
			canvas.drawCircle(x, y - radius, radius, paint);
			paint.setColor(satellite ? Color.WHITE : Color.BLACK);
			canvas.drawText(marker.getTitle(), x + radius * 1.5f, y - radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			panBy(lastTouchX - event.getX(), lastTouchY - event.getY());
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/** Moves the center by dx, dy pixels. */
	private void panBy(float dx, float dy)
	{
		double x = worldX(center.getLongitudeE6()) + dx;
		double y = worldY(center.getLatitudeE6()) + dy;
		double longitude = x / worldSize() * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize()))));
		center = new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
		invalidate();
	}

	/* ---------------------------------------------------------------- IContentView */

	@Override
	public View getContentView()
	{
		return this;
	}

	@Override
	public DataTable getTable()
	{
		return dataTableAdapter != null ? dataTableAdapter.getFirstDataTable() : null;
	}

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays()
	{
		return new ArrayList<DummyRelativeLayout>();
	}

	@Override
	public void onDisplayChanged()
	{
		invalidate();
	}

	/** A map shows no asynchronous images. */
	@Override
	public void resetAllAsyncImageControls()
	{
	}

	/** Lets go of the rows and of the map activity's reference to this map. */
	@Override
	public void dispose()
	{
		markers.clear();
		if (mapActivity != null)
			mapActivity.setMapView(null);
	}
}
