/*
 * Checks, under Robolectric, how Utilities reads QR scan text either as a link or as key=value
 * columns. It also checks how Utilities replaces #Name# macros from a row, a map and global values
 * such as the current user's id: in plain text, in SQL as bound parameters, and in date bounds
 * given in ticks.
 */
package com.torbera.JavaOne.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.sqlite.QueryAndBinds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
	/**
	 * 10000 ticks to a millisecond, so a day is 864,000,000,000 ticks.
	 */
	private static final long TICKS_PER_DAY = 24L * 3600 * 1000 * 10000;

	@Test
	public void qrScanIsEitherAUrlOrKeyValueData()
	{
		assertTrue(Utilities.isURL(" https://example.com/order?id=3 "));
		assertTrue(Utilities.isURL("www.example.com"));
		assertFalse(Utilities.isURL("Name=Jo Smith\nCity=Rome"));
		assertFalse(Utilities.isURL("http://"));

		// Lines may end in \r\n or \n, a line without '=' is skipped, and a repeated key keeps one
		// column whose value is the last one, Paris.
		DataTable lines = Utilities.parseQRScanResults("Name=Jo Smith\r\nnoise\nCity=Rome\nCity=Paris\n");
		assertEquals(1, lines.getRowCount());
		assertEquals(Arrays.asList("Name", "City"), lines.getColumnNames());
		assertEquals("Jo Smith", lines.getColumnValue("Name"));
		assertEquals("Paris", lines.getColumnValue("City"));

		// one line: '&' separates the pairs, and only the first '=' splits key from value
		DataTable query = Utilities.parseQRScanResults("a=1&b=x=y");
		assertEquals("x=y", query.getColumnValue("b"));
		// Text without any '=' gives a table with no columns.
		assertEquals(0, Utilities.parseQRScanResults("no pairs here").getColumnCount());
	}

	@Test
	public void replacesMacrosInTextsQueriesAndDateBounds()
	{
		// Makes jo the current user, which is the value #UserID# and #userid# give.
		User.Current().ReInitialize("jo", "pw");
		DataTable table = new DataTable();
		DataTableRow row = table.newRow();
		row.setValue("OrderID", "42");
		row.setValue("Phone", "555");

		// context columns, the bound field (column 1 here) and globals; unknown names stay
		assertEquals("Order 42 by jo, call 555 #Missing#",
				Utilities.replaceMacros("Order #OrderID# by #UserID#, call #FieldValue# #Missing#", row, 1, null));
		assertEquals("# 42", Utilities.replaceMacros("# #OrderID#", row, 0, null));
		assertEquals("jo-x", Utilities.replaceGlobalMacroValue("#userid#-x"));

		// in SQL every macro becomes a bound parameter, "" when unknown
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("parentid", "9");
		// The map key is lower case yet matches #ParentID#, and the binds follow the order of the
		// macros in the query.
		QueryAndBinds qb = Utilities.replaceMacros("SELECT * FROM T WHERE P = #ParentID# AND U = #UserID# AND C = #Nope#", values, null);
		assertEquals("SELECT * FROM T WHERE P = ? AND U = ? AND C = ?", qb.getQuery());
		assertEquals(Arrays.asList("9", "jo", ""), qb.getBinds());

		// date bounds: another date field plus days, in ticks; an unknown name is an error
		values.put("Start", "630822816000000000");
		// 9 and 6 are the lengths of "#Start+2#" and "#Nope#"; "Start+2" adds 2 * TICKS_PER_DAY,
		// that is 1,728,000,000,000, to the Start value.
		assertEquals(String.valueOf(630822816000000000L + 2 * TICKS_PER_DAY),
				Utilities.getDateMacroValue("Start+2", "#Start+2#", values, 0, 9));
		try {
			Utilities.getDateMacroValue("Nope", "#Nope#", values, 0, 6);
			fail("unknown date macro accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
