/*
 * Holds a table built up piece by piece: newColumn and newRow create columns and rows,
 * updateColumnNames fills a parallel name list, and images are kept as raw base64 text or bytes in
 * one indexed list. Base64 text can arrive in chunks: addImage(char[]...) starts a StringBuilder
 * and appendImageAtIndex extends it. onCompleted then turns those builders into Strings and
 * computes column widths. Bitmaps are decoded only when asked for and cached behind soft
 * references, so the runtime can drop them under memory pressure. When a response digest is set,
 * it stands in for the contents in hashCode and quickEquals.
 */
package com.torbera.JavaOne.datatable;

import android.graphics.Bitmap;

import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DataTable {
	private boolean hasAggregates;
	private boolean completed;
	private boolean hasMaxCount;
	/**
	 * Row count as set through setRowCount; getRowCount ignores it and returns the size of rows.
	 */
	private int reportedRowCount;
	private final ArrayList<DataTableRow> rows;
	private final ArrayList<DataTableColumn> columns;
	private ArrayList<String> columnNames;
	/**
	 * Each entry is a String, a byte[] or, while its text is still being appended, a
	 * StringBuilder; cells refer to entries by position.
	 */
	private final ArrayList<Object> rawImages;
	/**
	 * Parallel to rawImages by index and allocated on the first getBitmap call; volatile so the
	 * double-checked allocation there publishes the array to other threads.
	 */
	private volatile SoftReference<Bitmap>[] convertedImages;
	/**
	 * Filled lazily by getClickTos from each column's click target, then kept as is.
	 */
	private int[] clickTos;
	private int conditionalNavScreenId = -1;
	private int conditionalNavViewId = -1;
	private String responseDigest;
	private String mInResponseTo;
	/**
	 * Null after the public constructor until addSortColumn creates it, so getSortColumns can
	 * return null on a new table.
	 */
	private ArrayList<Integer> mSortColumns;
    private ArrayList<Integer> mStickyRowIndexes;

	public DataTable() {
		rows = new ArrayList<DataTableRow>();
		columns = new ArrayList<DataTableColumn>();
		columnNames = new ArrayList<String>();
		rawImages = new ArrayList<Object>();
		setResponseDigest(null);
		completed = false;
        mStickyRowIndexes = new ArrayList<Integer>();
	}

	/**
	 * Rows and columns are deep-copied, the lists of names, images, sort columns and sticky
	 * indexes become new lists holding the same elements, and the two arrays are copied slot by
	 * slot; a null argument gives an empty list or leaves the array null.
	 */
	protected DataTable(final ArrayList<DataTableRow> rows,
			final ArrayList<DataTableColumn> columns,
			final ArrayList<String> columnNames,
			final ArrayList<Object> rawImages,
			final SoftReference<Bitmap>[] convertedImages,
			final int[] clickTos,
			final ArrayList<Integer> sortColumns,
			final int reportedRowCount, final boolean hasAggregates,
			final boolean hasMaxCount, final boolean completed,
            final ArrayList<Integer> stickyRowIndexes) {
		this.completed = completed;
		this.hasMaxCount = hasMaxCount;
		this.hasAggregates = hasAggregates;
		this.reportedRowCount = reportedRowCount;

		this.rows = rows != null ? new ArrayList<DataTableRow>(rows.size())
				: new ArrayList<DataTableRow>();
		if (rows != null) {
			for (final DataTableRow row : rows) {
				// The row copy is given this new table as its owner, so it never refers back to
				// the source table.
				final DataTableRow copy = row.deepCopy(this);
				this.rows.add(copy);
			}
		}

		this.columns = columns != null ? new ArrayList<DataTableColumn>(
				columns.size()) : new ArrayList<DataTableColumn>();
		if (columns != null) {
			for (final DataTableColumn column : columns) {
				final DataTableColumn copy = column.deepCopy(this);
				this.columns.add(copy);
			}
		}

		this.columnNames = columnNames != null ? new ArrayList<String>(
				columnNames) : new ArrayList<String>();
		this.rawImages = rawImages != null ? new ArrayList<Object>(rawImages)
				: new ArrayList<Object>();
		this.mSortColumns = sortColumns != null ? new ArrayList<Integer>(sortColumns)
				: new ArrayList<Integer>();
        this.mStickyRowIndexes = stickyRowIndexes != null ? new ArrayList<Integer>(stickyRowIndexes)
                : new ArrayList<Integer>();

		// Only the references are copied, so both tables share any bitmap already decoded until
		// one side re-decodes it.
		if (convertedImages != null) {
			this.convertedImages = new SoftReference[convertedImages.length];
			for (int ii = 0; ii < convertedImages.length; ii++) {
				this.convertedImages[ii] = convertedImages[ii];
			}
		}

		if (clickTos != null) {
			this.clickTos = new int[clickTos.length];
			for (int ii = 0; ii < clickTos.length; ii++) {
				this.clickTos[ii] = clickTos[ii];
			}
		}
	}

	/**
	 * The response digest and in-response-to text are not passed on, so the copy starts with a
	 * null digest.
	 */
	public DataTable deepCopy() {
		return new DataTable(rows, columns, columnNames,
				rawImages, convertedImages, clickTos,mSortColumns, reportedRowCount,
				hasAggregates, hasMaxCount, completed , mStickyRowIndexes);
	}

	public DataTableRow newRow() {
		DataTableRow row = new DataTableRow(this, rows.size(), columns.size());
		rows.add(row);
		return row;
	}

	/**
	 * Later rows keep their old stored index after this insert until reIndexRows or a sort
	 * renumbers them.
	 */
	public DataTableRow newRow(int postion) {
		DataTableRow row = new DataTableRow(this, postion, columns.size());
		rows.add(postion, row);

		return row;
	}

	public DataTableColumn newColumn() {
		DataTableColumn column = new DataTableColumn(this, columns.size());
		columns.add(column);
		return column;
	}

	/**
	 * A StringBuilder entry decodes to a null bitmap in getBitmap, so this conversion has to run
	 * before images are shown.
	 */
	public void onCompleted() {
		// convert StringBuilder references to String
		final int size = rawImages.size();
		for (int i = 0; i < size; i++) {
			Object obj = rawImages.get(i);
			if (obj instanceof StringBuilder) {
				rawImages.set(i, ((StringBuilder) obj).toString());
			}
		}

		calculateColumnWidths();
		completed = true;
	}

	public void setMaxCount(boolean b) {
		hasMaxCount = b;
	}

	public void setRowCount(int rowCount) {
		this.reportedRowCount = rowCount;
	}

	public boolean hasMaxCount() {
		return hasMaxCount;
	}

	public void setHasAggregates(boolean b) {
		hasAggregates = b;
	}

	/**
	 * The returned index is the value a cell stores to refer to this image.
	 */
	public int addImage(Object image) {
		rawImages.add(image);
		return rawImages.size() - 1;
	}

	/**
	 * Returns nothing; the new entry's index is the list size minus one right after the call.
	 */
	public void addImage(char[] ch, int start, int length) {
		StringBuilder sb = new StringBuilder();
		sb.append(ch, start, length);
		rawImages.add(sb);
	}

	/**
	 * An index past the end, or an entry that is no longer a StringBuilder, is ignored silently.
	 */
	public void appendImageAtIndex(int index, char[] ch, int start, int length) {
		if (index < rawImages.size()) {
			Object obj = rawImages.get(index);
			if (obj instanceof StringBuilder) {
				((StringBuilder) obj).append(ch, start, length);
			}
		}
	}

	/**
	 * Decodes a String entry as base64 and a byte[] entry as image bytes. The result is cached per
	 * index, and a cleared soft reference just triggers another decode.
	 */
	public Bitmap getBitmap(int index) {
		if (convertedImages == null) {
			synchronized (this) {
				if (convertedImages == null) {
					// The array is sized to the image count at first use, so images added later
					// fall outside it and return null.
					convertedImages = new SoftReference[rawImages.size()];
				}
			}
		}

		Bitmap b = null;
		if (index >= 0 && index < convertedImages.length
				&& index < rawImages.size()) {
			SoftReference<Bitmap> soft = convertedImages[index];
			if (soft != null)
				b = soft.get();
			if (b == null) {
				Object raw = rawImages.get(index);
				if (raw instanceof String) {
					b = Utilities.decodeImageFromBase64((String) raw);
				} else if (raw instanceof byte[]) {
					b = Utilities.decodeImage((byte[]) raw);
				}
				// A failed decode is cached as a reference to null, which makes the next call try
				// to decode again.
				convertedImages[index] = new SoftReference<Bitmap>(b);
			}
		}
		return b;
	}

	/**
	 * StringBuilder text is returned as it stands so far; a byte[] is encoded to base64.
	 */
	public String getImageAsString(int index) {
		String image = null;

		if (index >= 0 && index < rawImages.size()) {
			Object raw = rawImages.get(index);
			if (raw instanceof String) {
				image = (String) raw;
			} else if (raw instanceof StringBuilder) {
				image = raw.toString();
			} else {
				image = Utilities.toBase64String((byte[]) raw);
			}
		}
        return image;
	}

	/**
	 * Any entry that is not a byte[] is treated as base64 text and decoded.
	 */
	public byte[] getImageAsByteArray(int index) {
        byte[] data = null;

		if (index >= 0 && index < rawImages.size()) {
			Object raw = rawImages.get(index);
			if (raw instanceof byte[]) {
                data = (byte[]) raw;
			} else if (raw instanceof StringBuilder) {
				data = Utilities.fromBase64String(raw.toString());
			} else {
				data = Utilities.fromBase64String((String) raw);
			}
		}
        return data;
	}

	public boolean hasImageAtIndex(int index) {
		return index >= 0 && index < rawImages.size();
	}

	/**
	 * An out-of-range row gives an empty string, while an unknown column name in getColumnValue
	 * gives null; the column index is checked by the row itself.
	 */
	public String getCellValue(int column, int row) {
		String value = "";
		if (row >= 0 && row < rows.size()) {
			value = rows.get(row).valueAtIndex(column);
		}

		return value;
	}

	public int getCellImageIndex(int column, int row) {
		int imageIndex = -1;
		if (row >= 0 && row < rows.size()) {
			DataTableCell cell = rows.get(row).cellAtIndex(column);
			imageIndex = cell.getImageIndex();
		}

		return imageIndex;
	}

	public DataTableCell getCell(int column, int row) {
		DataTableCell cell = null;
		if (row >= 0 && row < rows.size()) {
			cell = rows.get(row).cellAtIndex(column);
		}

		return cell;
	}

	public String getColumnValue(final String columnName) {
		return getColumnValue(columnName, 0);
	}

	public String getColumnValue(final String columnName, final int row) {
		int column = getColumnIndex(columnName);
		return column < 0 ? null : getCellValue(column, row);
	}

	public int getColumnImageIndex(String columnName) {
		return getColumnImageIndex(columnName, 0);
	}

	public int getColumnImageIndex(String columnName, final int row) {
		int column = getColumnIndex(columnName);
		return column < 0 ? -1 : getCellImageIndex(column, row);
	}

	/**
	 * Looks the name up in columnNames, but returns -1 while no column objects exist, even if
	 * names were already set.
	 */
	public int getColumnIndex(String columnName) {
        return columns.size() > 0 ? getColumnNames().indexOf(columnName) : -1;
	}
	
	public int getLabelColumnIndex(String labelName) {
        return columns.size() > 0 ? getColumnDisplayNames().indexOf(labelName) : -1;
	}

	public boolean hasColumn(String columnName) {
        return columns.size() > 0 ? getColumnNames().contains(columnName) : false;
	}

	public ArrayList<String> getColumnNames() {
		return columnNames;
	}

	/**
	 * Built anew on each call from the columns' labels, in column order.
	 */
	public ArrayList<String> getColumnDisplayNames() {
		ArrayList<String> columnDisplayNames = new ArrayList<String>();
		for (int i = 0; i < columns.size(); i++) {
			columnDisplayNames.add(columns.get(i).getLabel());
		}

		return columnDisplayNames;
	}

	/**
	 * Columns added after the first call are not reflected, because the cached array is returned
	 * unchanged.
	 */
	public int[] getClickTos() {
		if (clickTos == null) {
			clickTos = new int[columns.size()];
			for (int i = 0; i < columns.size(); i++) {
				clickTos[i] = columns.get(i).getClickTo();
			}
		}

		return clickTos;
	}

	public int getRowCount() {
		return rows.size();
	}

	public ArrayList<DataTableRow> getAllRows() {
		return rows;
	}

	public DataTableRow getRow(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	public int getColumnCount() {
		return columns.size();
	}

	public DataTableColumn getColumn(int column) {
        return column >= 0 && column < columns.size() ? columns.get(column) : null;
	}

	public ArrayList<DataTableColumn> getColumns() {
		return columns;
	}

	/**
	 * Passes the actual row count to each column, which derives its width from its raw width
	 * setting.
	 */
	public void calculateColumnWidths() {
		for (int i = 0; i < columns.size(); i++) {
			columns.get(i).parseRawWidth(getRowCount());
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result;
		// With a digest the hash comes from it alone; otherwise it combines click targets, names,
		// columns, flags, reported count and rows, using the same 1231/1237 constants as
		// Boolean.hashCode.
		if (getResponseDigest() != null) {
			result = getResponseDigest().hashCode();
		} else {
			result = 1;
			result = prime * result + Arrays.hashCode(clickTos);
			result = prime * result
					+ ((columnNames == null) ? 0 : columnNames.hashCode());
			result = prime * result
					+ ((columns == null) ? 0 : columns.hashCode());
			result = prime * result + (hasAggregates ? 1231 : 1237);
            result = prime * result + (hasMaxCount ? 1231 : 1237);
			result = prime * result + reportedRowCount;
			result = prime * result + ((rows == null) ? 0 : rows.hashCode());
		}
		return result;
	}

	/**
	 * Only identity or matching non-null digests count as equal; with a null digest only the same
	 * object gives true.
	 */
	public boolean quickEquals(DataTable otherGuy) {
		if (this == otherGuy)
			return true;
		if (otherGuy == null)
			return false;
		if (responseDigest == null) {
			return false;
		} else {
			return responseDigest.equals(otherGuy.responseDigest);
		}
	}

	@Override
	public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (!(obj instanceof DataTable)) {
            result = false;
        } else {
            final DataTable other = (DataTable) obj;
            // The cheap scalar and digest checks run first, so the row and column lists are
            // compared only when all of those match.
            if (!Arrays.equals(clickTos, other.clickTos)) {
                result = false;
            } else if (reportedRowCount != other.reportedRowCount) {
                result = false;
            } else if (hasAggregates != other.hasAggregates) {
                result = false;
            } else if (hasMaxCount != other.hasMaxCount) {
                result = false;
            } else if (responseDigest == null ? other.responseDigest != null
                    : !responseDigest.equals(other.responseDigest)) {
                result = false;
            } else {
                if (columnNames == null) {
                    if (other.columnNames != null) {
                        return false;
                    }
                } else if (!columnNames.equals(other.columnNames)) {
                    return false;
                }
                if (columns == null) {
                    if (other.columns != null) {
                        return false;
                    }
                } else if (!columns.equals(other.columns)) {
                    return false;
                }
                if (rows == null) {
                    if (other.rows != null) {
                        return false;
                    }
                } else {
                    if (!rows.equals(other.rows)) {
                        return false;
                    }
                }
            }
        }
        return result;
	}

	public void setResponseDigest(String responseDigest) {
		this.responseDigest = responseDigest;
	}

	public String getResponseDigest() {
		return responseDigest;
	}

	public void removeRow(int rowIndex) {
		rows.remove(rowIndex);
	}

	public void putRow(DataTableRow row, int pos) {
		rows.add(pos, row);
	}

	public void setInResponseTo(String inResponseTo) {
		mInResponseTo = inResponseTo;
	}

	public String getInResponseTo() {
		return mInResponseTo;
	}

	/**
	 * addSortColumn(String) with an unknown name adds -1, because getColumnIndex returns -1.
	 */
	public void addSortColumn(int columnIndex) {
		if (mSortColumns == null) {
			mSortColumns = new ArrayList<Integer>();
		}
		mSortColumns.add(columnIndex);
	}

	public void addSortColumn(String columnName) {
		int columnIndex = this.getColumnIndex(columnName);
		this.addSortColumn(columnIndex);
	}

	public void clearSortColumns() {
		if (mSortColumns != null) {
			mSortColumns.clear();
		}
	}

	public ArrayList<Integer> getSortColumns() {
		return mSortColumns;
	}

	/**
	 * Orders rows by DataTableRow's own comparison, then renumbers each row so its stored index
	 * matches its new position.
	 */
	public void sort() {
		Collections.sort(rows);
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			rows.get(rowIndex).setRowIndex(rowIndex);
		}
	}

	public void reverseSort() {
		Collections.sort(rows, Collections.reverseOrder());
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			rows.get(rowIndex).setRowIndex(rowIndex);
		}
	}

	/*
	 Sets the column name at the given index. A duplicate name is replaced by a
	 unique variant and logged; gaps before the index are filled with placeholder names.
	 */
	public void updateColumnNames(String value, int mIndex) {
		if (columnNames != null) {
			String tempvalue = value;
			// The check includes the slot being overwritten, so setting an index to the name it
			// already holds still gives a suffixed variant.
			if(columnNames.contains(value)){
				tempvalue=createUniqueColumnname(value);
				PyxisLog.e("Pyxis", "Bad Config: Duplicate Columns Name, "+ value + ". We will use "  + tempvalue + " instead.  This will cause a control or column to have blank data." );
			}
			if (mIndex == columnNames.size()) {
				columnNames.add(tempvalue);
			} else if (mIndex < columnNames.size()) {
				columnNames.set(mIndex, tempvalue);
			} else {
				// add placeholder columns for any gap before mIndex
				String baseColumnName="BLANK";
				// Each placeholder is made unique from the previous one. For names [A] and a call
				// with ("B", 3) the list becomes [A, BLANK, BLANK002, B], and a further gap slot
				// would be named BLANK002002.
				for (int i = columnNames.size(); i < mIndex; i++) {
					baseColumnName=createUniqueColumnname(baseColumnName);
					columnNames.add(baseColumnName);
				}
				columnNames.add(tempvalue);
			}
		}
	}
	
	private String createUniqueColumnname(String value){
		String name=null;
		if(columnNames==null){
			name=null;
		} else {
			name=value;
			int ix=2;
			// The suffix is always added to the original value, with a three-digit counter
			// starting at 2: "Price" already present gives "Price002", then "Price003".
			while(columnNames.contains(name)){
				name=value+String.format("%03d", ix++);
			}
		}
		return name;		
	}

    // Sticky row indexes
    public ArrayList<Integer> getStickRowIndexes() {
        return mStickyRowIndexes;
    }
    /**
     * Only the index is recorded; it is not checked against the rows.
     */
    public void addStickyRowIndex(int rowIndex) {
        mStickyRowIndexes.add(rowIndex);
    }

    /**
     * Needed after newRow(position), putRow or removeRow, which shift positions without updating
     * the rows' stored indexes.
     */
    public void reIndexRows() {
        for (int ii = 0; ii < rows.size(); ii++) {
            DataTableRow currentRow = rows.get(ii);
            currentRow.setRowIndex(ii);
        }
    }
}
