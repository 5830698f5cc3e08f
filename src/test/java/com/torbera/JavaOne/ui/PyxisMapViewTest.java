package com.torbera.JavaOne.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.BaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PyxisMapViewTest
{
	public static class MapScreen extends BaseActivity
	{
		@Override
		protected BaseView create(int currentViewID)
		{
			return null;
		}
	}

	@Test
	public void markersComeFromRowsWithAPosition()
	{
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
		DataTable table = new DataTable();
		for (String name : new String[] { "Name", "City", "Latitude", "LONGITUDE" }) {
			DataTableColumn column = table.newColumn();
			column.setName(name);
			column.setDataType("String");
		}
		String[][] rows = { { "Depot", "Paris", "48.8566", "2.3522" }, { "Van", "", "", "" },
				{ "Office", "Oslo", "59.91", "bad" }, { "Store", "Lima", "-12.0464", "-77.0428" } };
		for (String[] values : rows) {
			DataTableRow row = table.newRow();
			row.newCell("Name").setValue(values[0]);
			row.newCell("City").setValue(values[1]);
			row.newCell("Latitude").setValue(values[2]);
			row.newCell("LONGITUDE").setValue(values[3]);
		}
		DataTableAdapter adapter = new DataTableAdapter();
		adapter.onNewData(table);

		BaseActivity activity = Robolectric.buildActivity(MapScreen.class).get();
		PyxisMapView map = new PyxisMapView(activity, null, null, null, null, adapter);
		map.prepare();

		// Rows without a usable latitude and longitude get no marker.
		ArrayList<MapMarker> markers = map.getMarkers();
		assertEquals(2, markers.size());
		assertEquals("Depot", markers.get(0).getTitle());
		assertEquals("Paris", markers.get(0).getSnippet());
		assertEquals(48856600, markers.get(0).getPoint().getLatitudeE6());
		assertEquals(2352200, markers.get(0).getPoint().getLongitudeE6());
		assertEquals(-77042800, markers.get(1).getPoint().getLongitudeE6());
		assertSame(adapter.getItem(3), markers.get(1).getDataRow());
	}
}
