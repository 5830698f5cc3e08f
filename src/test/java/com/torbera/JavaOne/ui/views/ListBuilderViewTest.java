package com.torbera.JavaOne.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.config.ConfigSchema;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.MenuController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.ListBuilderControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows added to and deleted from a list builder, within its row limit. */
@RunWith(RobolectricTestRunner.class)
public class ListBuilderViewTest
{
	/** The activity of a form screen, with the screen set as onCreate sets it from the ScreenID extra. */
	public static class FormScreen extends ConfigSchema.TestActivity
	{
		void show(int id)
		{
			screenID = id;
			screenConfig = DBConfig.getInstance().getScreenConfig(id);
			menuController = new MenuController(this);
		}
	}

	@Test
	public void rowsAreAddedWithDefaultsAndDeletedWithinTheLimits() throws Exception
	{
		// As the app builds one: a LIST_BUILDER control on a form screen (100) hosts the list
		// screen (105) it launches, on the activity showing the form.
		ConfigSchema config = new ConfigSchema();
		config.screen(100, 2, 0, 200);
		config.screen(105, 1, 0, 250);
		config.control(301, 250, 1, ConfigSchema.EDIT_FIELD, "Item", "UploadDefault", "new item");
		config.control(302, 250, 2, ConfigSchema.EDIT_FIELD, "Qty");
		config.control(310, 200, 1, ConfigSchema.LIST_BUILDER, "Items", "LaunchScreenID", 105, "LaunchViewID", 250);
		config.close();

		FormScreen activity = Robolectric.buildActivity(FormScreen.class).get();
		activity.show(100);
		ViewConfig form = DBConfig.getInstance().getViewConfig(200);
		FormControl[] built = FormFactory.addControls(form.getControls(), new FormDataView(activity, null, null, form), activity, null, Enums.EPane.FORM);
		ListBuilderView list = (ListBuilderView) ((ListBuilderControl) built[0]).getBaseView();

		list.updateData(table("bolts", "nuts"));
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

		// Clearing the quick find after a delete shows the rows that are left.
		list.getDataTableAdapter().setLocalSearchMode(Enums.ELocalSearchMode.SEARCH_ON_ALL_FIELDS);
		list.deleteRow(1);
		list.filterData("");
		assertEquals(1, list.getRowCount());

		// Under a quick find, a delete and then an edit reach the rows shown, not the rows at
		// those places in the whole list.
		list.updateData(table("bolts", "nuts", "hex nuts", "washers"));
		list.setAllRowsDeletable(true);
		list.filterData("nuts");
		list.deleteRow(0);
		DataTable edit = table("hex nuts");
		edit.getRow(0).setValue("Qty", "5");
		list.getDataTableAdapter().replaceCellValues(edit.getRow(0), 0);
		list.filterData("");
		assertEquals(3, list.getRowCount());
		String[] left = { "bolts 1", "hex nuts 5", "washers 1" };
		for (int i = 0; i < left.length; i++)
		{
			assertEquals(left[i], list.getDataTableAdapter().getItem(i).getValue("Item") + " " + list.getDataTableAdapter().getItem(i).getValue("Qty"));
		}
	}

	/** A table of items, each with a quantity of 1. */
	private static DataTable table(String... items)
	{
		DataTable table = new DataTable();
		for (String name : new String[] { "Item", "Qty" })
		{
			DataTableColumn column = table.newColumn();
			column.setName(name);
		}
		for (String item : items)
		{
			DataTableRow row = table.newRow();
			row.setValue("Item", item);
			row.setValue("Qty", "1");
		}
		return table;
	}
}
