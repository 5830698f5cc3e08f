package com.torbera.JavaOne.datatable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The context a data row hands to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextValuesTest
{
	@Test
	public void keepsRequiredColumnsCarriedValuesAndKey()
	{
		DataTable table = new DataTable();
		for (String name : new String[] { "AccountID", "Name", "Phone" })
		{
			table.newColumn().setName(name);
		}
		table.newRow();
		DataTableRow row = table.newRow();
		row.setValue("AccountID", "A7");
		row.setValue("Name", "Smith");
		row.setValue("Phone", "555");

		HashMap<String, String> carried = new HashMap<String, String>();
		carried.put("Name", "default name");
		carried.put("Region", "North");
		ContextValues values = new ContextValues(row, carried, "ParentID", "P1",
				new ArrayList<String>(Arrays.asList("AccountID", "Name")));

		assertNull(values.getValue("Phone"));
		assertEquals("Smith", values.getValue("Name"));
		assertEquals("North", values.getValue("Region"));
		assertEquals("P1", values.getValue("ParentID"));
		assertEquals(1, values.getRowIndex());

		Parcel parcel = Parcel.obtain();
		values.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ContextValues copy = ContextValues.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(values, copy);
		assertArrayEquals(values.getAllColumnNames(), copy.getAllColumnNames());
		assertEquals(1, copy.getRowIndex());

		ContextValues all = new ContextValues(row, null, null, null, null);
		assertEquals("555", all.getValue("Phone"));
	}
}
