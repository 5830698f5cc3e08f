/*
 * Represents one row of a DataTable as a list of cells plus its index, a tag and a back-reference
 * to the table. Access by column name resolves the index through the table, then falls through to
 * index access, which returns null out of range. compareTo orders rows by the table's sort columns
 * and then by index. Images go from a cell's image index to the table's store. setValue may pad
 * the row or add a column to the table, so rows and table share the column layout.
 */
package com.torbera.JavaOne.datatable;

import android.graphics.Bitmap;

import com.torbera.JavaOne.configobjects.Screen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class implements a row in a DataTable. Rows are obtained through the
 * {@link DataTable#getRow(int) getRow(int)} method.
 *
 */
public class DataTableRow implements IDataTableRow, Comparable<DataTableRow> {

    /**
     * Back-reference used for name lookups, sort columns, images and sibling rows; deepCopy and
     * updateTable change which table it points to.
     */
    private DataTable table;
    /**
     * Position of the row; it breaks ties in compareTo, is reported as the hosting view position
     * and changes only through setRowIndex.
     */
    private int index;
    private ArrayList<DataTableCell> cells;
    /**
     * Part of equals and hashCode, so two rows with the same cells and index differ if their tags
     * differ.
     */
    private String DDFTag;

    /**
     * Fills the row with pSize blank cells, so every in-range index has a cell.
     */
    public DataTableRow(DataTable pTable, int pIndex, int pSize) {
        this.table = pTable;
        this.index = pIndex;
        this.cells = new ArrayList<>(pSize);
        for (int i = 0; i < pSize; i++) {
            this.cells.add(new DataTableCell());
        }
    }

    /**
     * Each cell is deep-copied, so changing a cell in this row does not affect the row pCells came
     * from.
     */
    public DataTableRow(DataTable pTable, int pIndex, ArrayList<DataTableCell> pCells) {
        this.table = pTable;
        this.index = pIndex;
        this.cells = new ArrayList<>(pCells.size());
        for ( DataTableCell currentCell : pCells ) {
            DataTableCell newCell = currentCell.deepCopy();
            this.cells.add(newCell);
        }
    }

    /**
     * The copy keeps this row's index and gets its own cells, but belongs to pNewParent.
     */
    public DataTableRow deepCopy( DataTable pNewParent ) {
        return new DataTableRow(pNewParent, this.index, this.cells);
    }

    public void setDDFTag(String pDDFTag) {
        this.DDFTag = pDDFTag;
    }

    @Override
    public String valueAtIndex(int columnNumber) {
        // Any out-of-range index yields null instead of an exception, including a negative index
        // returned by a failed name lookup in valueAtColumn.
        return columnNumber >= 0 && columnNumber < cells.size() ? cells.get(columnNumber).getValue() : null;
    }

    @Override
    public DataTableCell cellAtIndex(int columnNumber) {
        return columnNumber >= 0 && columnNumber < cells.size() ? cells.get(columnNumber) : null;
    }

    @Override
    public String valueAtColumn(String columnName) {
        int index = table.getColumnIndex(columnName);
        return valueAtIndex(index);
    }

    @Override
    public DataTableCell cellAtColumn(String columnName) {
        int index = table.getColumnIndex(columnName);
        return cellAtIndex(index);
    }

    /**
     * An unknown name, negative index, returns null; otherwise a blank cell is inserted at that
     * position and later cells shift right, so the row grows by one.
     */
    public DataTableCell newCell(String name) {
        int index = table.getColumnIndex(name);
        return index >= 0 ? newCell(index) : null;
    }

    public DataTableCell newCell(int index) {
        DataTableCell cell = new DataTableCell();
        cells.add(index, cell);
        return cell;
    }

    @Override
    public int getSize() {
        return this.cells.size();
    }

    /**
     * Built from the tag, the cells' own hash codes and the index, matching what equals compares;
     * the table is left out.
     */
    @Override
    public int hashCode() {
        final int prime = 131;
        int result = 1;
        result = prime * result
                + ((this.DDFTag == null) ? 0 : this.DDFTag.hashCode());
        result = prime * result
                + ((cells == null) ? 0 : cells.hashCode());
        result = prime * result + this.index;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DataTableRow)) {
            return false;
        }
        DataTableRow other = (DataTableRow) obj;
        if (this.DDFTag == null) {
            if (other.DDFTag != null) {
                return false;
            }
        } else if (!this.DDFTag.equals(other.DDFTag)) {
            return false;
        }
        if (cells == null) {
            if (other.cells != null) {
                return false;
            }
        } else if (!cells.equals(other.cells)) {
            return false;
        }
        return this.index == other.index;
    }

    @Override
    public String toString() {
        return this.cells.toString();
    }

    public void setHostingViewPosition(int index) {
        // the hosting position always follows the row index
    }

    @Override
    public int getHostingViewPosition() {
        return index;
    }

    @Override
    public DataTable getTable() {
        return this.table;
    }

    /**
     * Returns the owning table's last row, whichever row this is.
     */
    @Override
    public IDataTableRow getLastRow() {
        return this.table.getRow( this.table.getRowCount()-1 );
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getColumnCount() {
        return table.getColumnCount();
    }

    /**
     * Each in-range sort column is compared in turn until one differs; out-of-range sort columns
     * are skipped. A null value sorts before a non-null one, and strings compare
     * lexicographically, so "10" comes before "9". If all match, row indexes decide: rows 3 and 7
     * give -4. A null other always gives 1.
     */
    @Override
    public int compareTo(DataTableRow other) {
        int retValue = 0;
        if ( other == null ) {
            retValue = 1;
        } else {
            ArrayList<Integer> sortColumns = this.getTable().getSortColumns();
            if ( sortColumns != null ) {
                for (int sortColumnCounter = 0; sortColumnCounter < sortColumns.size() && retValue == 0; sortColumnCounter++) {
                    int columnIndex = sortColumns.get(sortColumnCounter);
                    if ( columnIndex > -1 && columnIndex < this.getTable().getColumnCount() ) {
                        String myValue = this.valueAtIndex(columnIndex);
                        String otherValue = other.valueAtIndex(columnIndex);

                        // we will compare nulls, so that we get a predictable ordering
                        if ( myValue == null ) {
                            if ( otherValue != null ) {
                                retValue = -1;
                            }
                        } else {
                            if ( otherValue == null ) {
                                retValue = 1;
                            } else {
                                retValue = myValue.compareTo(otherValue);
                            }
                        }
                    }
                }
            }
            if ( retValue == 0 ) {
                // The sort columns were all equal, so fall back to the row index.
                retValue = getIndex() - other.getIndex();
            }
        }
        return retValue;
    }

    @Override
    public IDataTableRow[] getTableRows() {
        // Takes a snapshot of every row of the owning table, in row-index order.
        IDataTableRow[] rowsArray = new IDataTableRow[getTable().getRowCount()];

        for ( int i = 0; i < getTable().getRowCount(); i++ ) {
            rowsArray[i] = this.getTable().getRow(i);
        }

        return rowsArray;
    }

    @Override
    public String getInResponseTo() {
        return getTable().getInResponseTo();
    }

    @Override
    public String getValue(String columnName) {
        return valueAtColumn(columnName);
    }

    @Override
    public String getValue(int columnIndex) {
        return valueAtIndex(columnIndex);
    }

    /**
     * Looks the column up in the table; this method does no range check of its own.
     */
    @Override
    public String getColumnName(int columnIndex) {
        return getTable().getColumn(columnIndex).getName();
    }

    @Override
    public String getLabel(int columnIndex) {
        return getTable().getColumn(columnIndex).getLabel();
    }

    @Override
    public int getValueCount() {
        return getColumnCount();
    }

    @Override
    public int getIndex(String columnName) {
        return getTable().getColumnIndex(columnName);
    }

    public void setRowIndex(int pIndex) {
        index = pIndex;
    }

    @Override
    public int[] getClickTos() {
        return getTable().getClickTos();
    }

    /**
     * A cell stores an index into the table's image store, with -1 for no image; a missing cell or
     * a negative index yields null.
     */
    @Override
    public Bitmap getImage(int columnIndex) {
        Bitmap retBitmap = null;

        // If the cell has an image index, the image is looked up in the table.
        DataTableCell targetCell = cellAtIndex(columnIndex);
        if ( targetCell != null ) {
            int imageIndex = targetCell.getImageIndex();
            if ( imageIndex > -1 ) {
                retBitmap = getTable().getBitmap(imageIndex);
            }
        }

        return retBitmap;
    }

    @Override
    public String getImageData(int columnIndex) {

        String retImageString = null;

        // If the cell has an image index, the image is looked up in the table.
        DataTableCell targetCell = cellAtIndex(columnIndex);
        if (targetCell != null) {
            int imageIndex = targetCell.getImageIndex();
            if (imageIndex > -1) {
                retImageString = getTable().getImageAsString(imageIndex);
            }
        }

        return retImageString;
    }

    /**
     * A null target screen gives null. An empty required-field list is replaced by null, so
     * ContextValues sees the same null whether the list was missing or empty.
     */
    @Override
    public ContextValues getContextValuesObject(HashMap<String, String> listContextValues, String keyName, String keyValue, Screen pTargetScreenConfig) {

        ContextValues contextValues;

        if ( pTargetScreenConfig == null) {
            contextValues = null;
        } else {
            ArrayList<String> requiredFields = pTargetScreenConfig.getAllCompositeRequiredFields();
            if ( requiredFields != null && requiredFields.size() == 0 ) {
                requiredFields = null;
            }
            contextValues = new ContextValues(this, listContextValues, keyName, keyValue, requiredFields);
        }

        return contextValues;
    }

    /**
     * Scans the table's column names for an exact, case-sensitive match.
     */
    public boolean containsColumn(String pColumnName) {
        boolean retContains = false;

        ArrayList<String> listColumnNames = table.getColumnNames();
        for ( String aColumnName : listColumnNames) {
            if ( aColumnName.equals(pColumnName) ) {
                retContains = true;
                break;
            }
        }

        return retContains;
    }

    public void updateTable(DataTable pTable) {
        table = pTable;
    }

    /**
     * For a known column, blank cells are added until the index exists: with 2 cells and index 4,
     * cells 2, 3 and 4 are added before the value is set. For an unknown name a new column is
     * created and named in the table, and the cell is appended at the end of this row's list.
     */
    @Override
    public void setValue(String pName, String pValue) {
        int index = table.getColumnIndex(pName);
        if (index >= 0) {
            while (cells.size() <= index) {
                cells.add(new DataTableCell());
            }
            DataTableCell cell = cells.get(index);
            cell.setValue(pValue);
        } else {
            DataTableColumn col = table.newColumn();
            col.setName(pName);
            DataTableCell cell = new DataTableCell();
            cell.setValue(pValue);
            cells.add(cell);
        }

    }

    /**
     * Both null and empty string count as empty, so a row with no cells, or only blank cells,
     * returns true.
     */
    public boolean hasAllNullValues() {
        boolean retHasAllNull = true;

        for (DataTableCell currentCell : cells ) {
            if ( currentCell.getValue() != null && !currentCell.getValue().equals("") ) {
                retHasAllNull = false;
                break;
            }
        }
        return retHasAllNull;
    }



}
