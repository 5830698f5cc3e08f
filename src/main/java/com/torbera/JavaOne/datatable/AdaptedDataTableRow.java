package com.torbera.JavaOne.datatable;

import android.graphics.Bitmap;

import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.configobjects.Screen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A row of one of a DataTableAdapter's tables, seen at its place in the adapter's flat list of
 * rows: its index is the position across all the adapter's tables, its hosting position the place
 * it is shown at, and its "table rows" are the rows the adapter shows. Values are read from and
 * written to the table row itself.
 */
public class AdaptedDataTableRow implements IDataTableRow
{
	private final DataTableRow row;
	private final DataTableAdapter adapter;
	private final int position;
	private int hostingViewPosition;

	/**
	 * @param position the row's position across all of the adapter's tables
	 */
	public AdaptedDataTableRow(DataTableRow row, DataTableAdapter adapter, int position)
	{
		this.row = row;
		this.adapter = adapter;
		this.position = position;
		this.hostingViewPosition = position;
	}

	@Override
	public void setHostingViewPosition(int index)
	{
		hostingViewPosition = index;
	}

	@Override
	public int getHostingViewPosition()
	{
		return hostingViewPosition;
	}

	@Override
	public int getIndex()
	{
		return position;
	}

	/**
	 * The rows the adapter shows now, in which this row sits at its hosting position.
	 */
	@Override
	public IDataTableRow[] getTableRows()
	{
		ArrayList<IDataTableRow> rows = adapter.getRows();
		synchronized (adapter)
		{
			return rows.toArray(new IDataTableRow[rows.size()]);
		}
	}

	@Override
	public IDataTableRow getLastRow()
	{
		return adapter.getLastRow();
	}

	/**
	 * As the table row's, with the row index set to the hosting position, so the next screen can
	 * step to the neighbouring rows of getTableRows().
	 */
	@Override
	public ContextValues getContextValuesObject(HashMap<String, String> listContextValues, String keyName, String keyValue,
			Screen targetScreenConfig)
	{
		ContextValues contextValues = row.getContextValuesObject(listContextValues, keyName, keyValue, targetScreenConfig);
		if (contextValues != null)
		{
			contextValues.setRowIndex(hostingViewPosition);
		}
		return contextValues;
	}

	@Override
	public String valueAtIndex(int columnNumber)
	{
		return row.valueAtIndex(columnNumber);
	}

	@Override
	public DataTableCell cellAtIndex(int index)
	{
		return row.cellAtIndex(index);
	}

	@Override
	public String valueAtColumn(String columnName)
	{
		return row.valueAtColumn(columnName);
	}

	@Override
	public DataTableCell cellAtColumn(String name)
	{
		return row.cellAtColumn(name);
	}

	@Override
	public DataTable getTable()
	{
		return row.getTable();
	}

	@Override
	public int getColumnCount()
	{
		return row.getColumnCount();
	}

	@Override
	public int getSize()
	{
		return row.getSize();
	}

	@Override
	public void setDDFTag(String DDFTag)
	{
		row.setDDFTag(DDFTag);
	}

	@Override
	public String getValue(String columnName)
	{
		return row.getValue(columnName);
	}

	@Override
	public String getValue(int index)
	{
		return row.getValue(index);
	}

	@Override
	public String getColumnName(int index)
	{
		return row.getColumnName(index);
	}

	@Override
	public String getLabel(int index)
	{
		return row.getLabel(index);
	}

	@Override
	public int getValueCount()
	{
		return row.getValueCount();
	}

	@Override
	public int getIndex(String columnName)
	{
		return row.getIndex(columnName);
	}

	@Override
	public int[] getClickTos()
	{
		return row.getClickTos();
	}

	@Override
	public Bitmap getImage(int index)
	{
		return row.getImage(index);
	}

	@Override
	public String getImageData(int columnIndex)
	{
		return row.getImageData(columnIndex);
	}

	@Override
	public String getInResponseTo()
	{
		return row.getInResponseTo();
	}

	@Override
	public void setValue(String name, String value)
	{
		row.setValue(name, value);
	}

	/**
	 * Wrappers of the same table row are equal, so a selection survives the adapter rebuilding
	 * its list.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof AdaptedDataTableRow && row.equals(((AdaptedDataTableRow) o).row);
	}

	@Override
	public int hashCode()
	{
		return row.hashCode();
	}

	@Override
	public String toString()
	{
		return row.toString();
	}
}
