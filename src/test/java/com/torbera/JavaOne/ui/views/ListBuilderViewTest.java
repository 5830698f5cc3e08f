package com.torbera.JavaOne.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.controller.MenuController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows added to and deleted from a list builder, within its row limit. */
@RunWith(RobolectricTestRunner.class)
public class ListBuilderViewTest
{
	@Test
	public void rowsAreAddedWithDefaultsAndDeletedWithinTheLimits() throws Exception
	{
		ViewsTestConfig config = new ViewsTestConfig();
		config.screen(100, 1, 0, 200);
		config.control(301, 200, 1, "EDIT_FIELD", "Item", "UploadDefault", "new item");
		config.control(302, 200, 2, "EDIT_FIELD", "Qty");
		config.close();

		BaseActivity activity = Robolectric.buildActivity(ViewsTestConfig.TestActivity.class).get();
		activity.menuController = new MenuController(activity);
		ListBuilderView list = new ListBuilderView(activity, DBConfig.getInstance().getScreenConfig(100), 200, null, true);
		list.preventInitialRequest();
		list.prepare();

		DataTable table = new DataTable();
		for (String name : new String[] { "Item", "Qty" })
		{
			DataTableColumn column = table.newColumn();
			column.setName(name);
		}
		for (String item : new String[] { "bolts", "nuts" })
		{
			DataTableRow row = table.newRow();
			row.newCell("Item").setValue(item);
			row.newCell("Qty").setValue("1");
		}
		list.updateData(table);
		assertEquals(2, list.getRowCount());

		// A new row starts with the controls' upload defaults.
		list.addNewRow();
		assertEquals(3, list.getRowCount());
		assertEquals("new item", list.getDataTableAdapter().getItem(2).getValue("Item"));

		// Deleting a row removes that row only; a row made undeletable stays.
		list.deleteRow(0);
		assertEquals(2, list.getRowCount());
		assertEquals("nuts", list.getDataTableAdapter().getItem(0).getValue("Item"));
		list.setRowDeletable(false, 0);
		list.deleteRow(0);
		assertEquals(2, list.getRowCount());

		// At the maximum no row can be added until one is deleted.
		list.maxCardinality = 3;
		list.addNewRow();
		assertEquals(3, list.getRowCount());
		assertFalse(list.isAddRowAllowed());
		list.addNewRow();
		assertEquals(3, list.getRowCount());
		list.deleteRow(2);
		assertTrue(list.isAddRowAllowed());
		assertEquals(2, list.getRowCount());
	}
}
