package com.torbera.JavaOne.adapter;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.AdaptedDataTableRow;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableCell;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

/**
 * Holds one or more pages of DataTables and exposes their rows as one flat list, optionally
 * narrowed by a lowercase text filter. rows is the visible list, and unfilteredSize is the total
 * row count across all tables.
 */
public class DataTableAdapter {
	
	/**
	 * Marks a table that has no integer NextID value.
	 */
	protected static final int NO_NEXT_VAL = -1;
	
	// Data section
	protected final ArrayList<DataTable> dataTables = new ArrayList<DataTable>();
	protected final ArrayList<IDataTableRow> rows = new ArrayList<IDataTableRow>(25);
	
	protected Enums.ELocalSearchMode searchMode;

	protected IDataTableRow selectedRow;
	protected String filter = "";
	protected int unfilteredSize = 0;
	
	/**
	 * Set to true to signal that another page of data should be requested.
	 */
	protected boolean wantsMore = false;

	/**
	 * Set to true when a next page of data is being requested, so that the incoming dataTable
	 * is added to the existing data instead of replacing it.
	 */
	protected boolean expectingMore = false;
	
	/**
	 * Set by clearAllItems. The next onNewData then drops all existing tables, even while a
	 * further page is expected.
	 */
	protected boolean clearOnUpdate = false;
	

	public DataTableAdapter() { }
	
	/**
	 * The wantsMore flag indicates whether another page of data should be requested.
	 */
	public boolean wantsMore() {
		return wantsMore;
	}
	
	/**
	 * When set to true, signals that another page of data should be requested.
	 */
	public void setWantsMore(boolean value) {
		wantsMore = value;
	}
	
	public boolean isClearOnUpdate() {
		return clearOnUpdate;
	}
	
	public void clearAllItems() {
		clearOnUpdate = true;
	}
	
	/**
	 * When true, the dataTable being updated is a subsequent page of data.
	 * When false, the dataTable being updated is a first or only page of data.
	 */
	public boolean isExpectingMore() {
		return expectingMore;
	}
	
	public void setExpectingMore(boolean value) {
		expectingMore = value;
	}
	
	/**
	 * The UI aspects of getView ask what the count is.
	 * @return the number of elements in the blackbox of this adapter.
	 */
	public synchronized int getCount() {
		return rows.size();
	}
	
	public int getNumberOfTables() {
		return dataTables.size();
	}
	
	/**
	 * unfilteredSize bounds the loops that rebuild rows, so it must be refreshed whenever
	 * dataTables changes.
	 */
	protected synchronized void updateTableSize() {
		int newSize = 0;
		for (DataTable dt : dataTables) {
			newSize += dt.getRowCount();
		}
		unfilteredSize = newSize;
	}
	
	public String getNextID()
	{
		DataTable dt = getLastFilteredTable();
		
		// NextID is read from the last row of the table that owns the last visible row. The result
		// is empty when there are no rows.
		return dt != null ? dt.getColumnValue("NextID", dt.getRowCount()-1) : "";
	}
	
	public boolean hasMaxCount()
	{
		DataTable dt = getLastFilteredTable();
		return dt != null ? dt.hasMaxCount() : false;
	}
	
	public DataTable getFirstDataTable()
	{
		return getDataTableAt(0);
	}

	
	public DataTable getLastFilteredTable() {
		IDataTableRow dtr = getLastRow();
		return dtr != null ? dtr.getTable() : null;
	}
	
	
	public synchronized DataTable getDataTableAt(int i) {
		if (i >= 0 && i < dataTables.size())
			return dataTables.get(i);
		
		return null;	
	}
	
	public IDataTableRow getLastRow() {
		int count = getCount();
		return count < 1 ? null : getItem(count - 1);
	}
	
	public synchronized IDataTableRow getItem(final int pos) {
		
		if (pos >= 0 && pos < rows.size())
			return rows.get(pos);
		else
			return null;
	}
	
	public synchronized boolean isStickyRow(final int pos) {
		
		boolean result = false;
		if (pos >= 0 && pos < rows.size() && rows.get(pos) != null) {
		
			DataTableCell cell = rows.get(pos).cellAtColumn("PyxFreezeRow");
			if (cell != null) {
				String val = cell.getValue();
				if (val != null && val.length() > 0) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public synchronized void replaceCellValues(IDataTableRow row, int pos) {
		
		if (pos >= 0 && pos < rows.size()) {
			IDataTableRow myRowAtPosition = rows.get(pos);
			DataTableRow myTablesRowAtPosition = null;
			int tables = dataTables.size();
			// Under a filter the visible position is not the table position; the row knows its own.
			int relativePos = filter.length() > 0 ? myRowAtPosition.getIndex() : pos;
			// Positions are walked across the tables in order. With tables of 10 and 5 rows,
			// position 12 maps to row 2 of the second table.
			for (int i = 0; i < tables; i++) {
				DataTable dt = dataTables.get(i);
				if (dt != null) {
					if (relativePos < dt.getRowCount()) {
						myTablesRowAtPosition = dt.getRow(relativePos);
						break;
					}
					else {
						relativePos -= dt.getRowCount();
					}
				}
			}
			
			// New values go into both the visible row and the underlying table row, whichever of
			// them is found.
			int cellCount = row.getSize();
			for (int ii = 0; ii < cellCount; ii++) {
				String valueToInsert = row.getValue(ii);
				String columnName = row.getColumnName(ii);
				if (myRowAtPosition != null) {
					myRowAtPosition.setValue(columnName, valueToInsert);
				}
				if (myTablesRowAtPosition != null) {
					myTablesRowAtPosition.setValue(columnName, valueToInsert);
				}
			}
		}
	}
	
	protected synchronized IDataTableRow getUnfilteredItem(final int pos) {
		
		int tables = dataTables.size();
		int relativePos = pos;
		DataTableRow dtr = null;
		for (int i = 0; i < tables; i++) {
			DataTable dt = dataTables.get(i);
			if (dt != null) {
				if (relativePos < dt.getRowCount()) {
					dtr = dt.getRow(relativePos);
					break;
				}
				else {
					relativePos -= dt.getRowCount();
				}
			}
		}
		
		// The wrapper records the flat position it was made for.
		return (dtr != null) ? new AdaptedDataTableRow(dtr, this, pos) : null;
	}
	
	public synchronized IDataTableRow getSelectedItem() {
		return selectedRow;
	}
	
	public synchronized void setSelectedItem(IDataTableRow selectedRow) {
		this.selectedRow = selectedRow;
	}
	
	protected boolean containsColumn(final String columnName)
	{
		for (DataTable dt : dataTables)
			if (dt.getColumnNames().contains(columnName))
				return true;
		
		return false;
	}

	
	/**
	 * Clears our table data and rows.  Also clears the filter and the selected item.
	 */
	public void clear() {
		dataTables.clear();
		rows.clear();
		selectedRow = null;
		filter = "";
		updateTableSize();
	}
	
	protected static final int getNextIntValue(DataTable table) {
		// A missing NextID column and a non-integer value both give NO_NEXT_VAL.
		int next = NO_NEXT_VAL; 
		if (table.hasColumn("NextID")) {
			String str = table.getColumnValue("NextID");
			if (Utilities.isInt(str)) {
				next = Utilities.IntValue(str);
			}
		}
		return next;
	}
	
	public synchronized boolean onNewData(final DataTable dt) {
		
		if (dt == null)
			return false;
		
		// A first or only page normally replaces everything. An identical single table, with no
		// filter and no pending clear, is skipped and reported as unchanged.
		if (!expectingMore || clearOnUpdate) {
			
			if (clearOnUpdate == false && filter.length() == 0 && dataTables.size() == 1) {
				DataTable oldTable = dataTables.get(0);
				if (oldTable.quickEquals(dt)) {
					return false;
				}
			}
			
			clear();
		}
		
		boolean dataChanged = addAndClearFilter(dt);
		
		// Both flags are one-shot and are reset after each update.
		expectingMore = false;
		clearOnUpdate = false;
		return dataChanged;
	}
	
	/**
	 * Merges the new data into our list of tables, ordered by their NextID values.
	 * A table without a NextID replaces a trailing table without one; a table whose NextID
	 * matches an existing one replaces it; otherwise it is inserted before the first table
	 * with a greater NextID, or appended at the end.
	 * 
	 * Note that the local table history grows over time and never shrinks until a full refresh of
	 * the table.
	 * @param dt the new data table of records 
	 * @return true if the rows have been rebuilt, false otherwise.
	 */
	public synchronized boolean addAndClearFilter(final DataTable dt) {
		
		int newNextVal = getNextIntValue(dt);
		boolean dataChanged = true;
		boolean added = false;
		int sz = dataTables.size();
		if (newNextVal == NO_NEXT_VAL) {
			// Replace the trailing NO_NEXT_VAL
			if (sz > 0) {
				int i = sz - 1;
				DataTable tbl = dataTables.get(i);
				int oldNextVal = getNextIntValue(tbl);
				if (oldNextVal == NO_NEXT_VAL) {
					if (tbl.quickEquals(dt)) {
						dataChanged = false;
					}
					else {
						dataTables.remove(i);
						dataTables.add(i, dt);
					}
					added = true;
				}
			}
		}
		else {
			// Tables are kept in ascending NextID order. With NextIDs 20 and 40, a new table with
			// 30 goes in at index 1, and one with 40 replaces the existing table.
			for (int i = 0; added == false && i < sz; i++) {
				DataTable tbl = dataTables.get(i);
				if(tbl != null) {
					int oldNextVal = getNextIntValue(tbl);
					if (newNextVal == oldNextVal) {
						// Replace 
						if (tbl.quickEquals(dt)) {
							dataChanged = false;
						}
						else {
							dataTables.remove(i);
							dataTables.add(i, dt);
						}						
						added = true;
					}
					else if (newNextVal < oldNextVal) {
						// Add in order
						dataTables.add(i, dt);
						added = true;
					}
				}
			}
		}
		
		// If not added in order, add to the trailing list
		if (!added)
			dataTables.add(dt);
		
		boolean result;
		// Rows are also rebuilt when only a clear is pending or a filter is active, because the
		// rebuild drops the filter and must show every row again.
		if (dataChanged || clearOnUpdate || filter.length() > 0)  {
			updateTableSize();
			addAllRows();
			result = true;
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	public synchronized DataTableRow addNewRow() {

		DataTableRow dtRow;
		if (dataTables != null && dataTables.size() > 0) {
			DataTable dt = dataTables.get(dataTables.size()-1);
			dtRow = dt.newRow();
			rows.add(dtRow);
		}
		else {
			PyxisLog.w("Pyxis", "Add New Row called when there is no DataTable to add the row to.");
			dtRow = null;
		}
		
		return dtRow;
	}
	
	
	
	public synchronized boolean setFilter(String newFilter, String findField)
	{
		boolean rowsChanged = false;
		// OFF mode disables filtering entirely, and quick-find mode requires a field.
		if (searchMode == Enums.ELocalSearchMode.OFF) {
			return false;
		}
		else if (searchMode == Enums.ELocalSearchMode.SEARCH_QUICK_FIND_FIELD && findField == null) {
			PyxisLog.e("Pyxis", "No find field given for control name.");
			return false;
		}

		// A null or empty filter, or a field that no table has, restores all rows and clears the
		// filter. The return value is false even then.
		if (newFilter != null && newFilter.length() >= 1 && (findField == null || containsColumn(findField))) { 
			if (!Utilities.equals(newFilter, filter) && dataTables.size() > 0) {
				
				rows.clear();
				filter = newFilter.toLowerCase();
				
				IDataTableRow row;
				for (int pos = 0; pos < unfilteredSize; pos++) {
					
					row = getUnfilteredItem(pos);
					DataTableCell cell;
					int cols = 0;
					if (row != null)
						cols = row.getColumnCount();
					String value = null;
					
					if (findField == null) {
						for (int i = 0; i < cols; i++) {
							value = row.valueAtIndex(i);
							if (value != null && value.toLowerCase().contains(filter)) {
								// The hosting position equals the index the row is about to take
								// in rows.
								row.setHostingViewPosition(rows.size()); // Must set before we add
								rows.add(row);
								break;
							}
						}
					}
					else {
						cell = row.cellAtColumn(findField);
						if (cell != null)
							value = cell.getValue();
						
						if (value != null && value.toLowerCase().contains(filter)) {
							row.setHostingViewPosition(rows.size()); // Must set before we add
							rows.add(row);
						}
					}
				}
				
				// A selection that has been filtered out of view is dropped.
				if (!rows.contains(selectedRow))
					selectedRow = null;
				
				rowsChanged = true;
			}			
		}
		else {
			addAllRows();
		}
			
		return rowsChanged;
	}
	
	public void setLocalSearchMode(Enums.ELocalSearchMode mode) {
		searchMode = mode;
	}
	
	private synchronized void addAllRows()
	{
		filter = "";
		rows.clear();
		
		IDataTableRow row;
		for (int pos = 0; pos < unfilteredSize; pos++) {
			row = getUnfilteredItem(pos);
			row.setHostingViewPosition(pos); // Must set before we add
			rows.add(row);
		}
		
		if (!rows.contains(selectedRow))
			selectedRow = null;
	}
	
	public String getFilterText()
	{
		return filter;
	}
	
	public void removeItemAt(int position)
	{
		
		if (position < 0 || position >= rows.size())
			return;
		
		// The row's table position is then removed from the table it maps to, walking the tables
		// as replaceCellValues does.
		IDataTableRow removed = rows.remove(position);
		
		int tables = dataTables.size();
		int relativePos = filter.length() > 0 ? removed.getIndex() : position;
		for (int i = 0; i < tables; i++) {
			DataTable dt = dataTables.get(i);
			if (dt != null) {
				if (relativePos < dt.getRowCount()) {
					dt.removeRow(relativePos);
					break;
				}
				else {
					relativePos -= dt.getRowCount();
				}
			}
		}
		updateTableSize();
		// Under a filter, the rows shown after the removed one now sit one table position lower.
		for (int i = position; filter.length() > 0 && i < rows.size(); i++) {
			IDataTableRow row = getUnfilteredItem(rows.get(i).getIndex() - 1);
			row.setHostingViewPosition(i);
			rows.set(i, row);
		}
	}
	
	public ArrayList<IDataTableRow> getRows()
	{
		// Returns the live list itself, not a copy.
		return rows;
	}
	
}
