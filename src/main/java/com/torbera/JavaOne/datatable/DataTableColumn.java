/*
 * Describes one column of a DataTable: its position, name, label, data type, click target and a
 * raw width string. parseRawWidth turns that raw string into a justification and a location the
 * widest value comes from. That location is the header, a given row, the aggregate last row or a
 * fixed width, and one int field holds either a row index or a width. getWidestValue,
 * getWidestValueRowIndex, getFixedWidth, isHidden and isAutoAdjust only reflect a new raw width
 * once parseRawWidth has run after setRawWidth. setName also reports the new name back to the
 * owning table.
 */
package com.torbera.JavaOne.datatable;

import com.torbera.JavaOne.constant.Enums.EWidestValueLocation;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

public class DataTableColumn {

    protected static final char COLUMN_WIDTH_SPACER = 'w';

    /**
     * Justification codes: the short constructor uses 0 (left), and parseRawWidth switches to 2
     * (right) when it meets the '-' indicator; nothing in this class sets it back to left.
     */
    private static final int leftJustification = 0;
    private static final int rightJustification = 2;

    /**
     * Characters of the raw width grammar: an 'R' prefix means the width comes from a value,
     * optionally followed by '-' for right alignment, then 'H' (header), 'A' (aggregate) or a row
     * number; without 'R' the string is a fixed width, optionally prefixed by '-'.
     */
    private static final char headerRowIndicator = 'H';
    private static final char aggregateRowIndicator = 'A';
    private static final char useRowWidthIndicator = 'R';
    private static final char rightAlignWidthIndicator = '-';

    /**
     * isImage matches the data type against this string exactly and case-sensitively.
     */
    public static final String TYPE_BYTE_ARRAY = "Byte[]";
    public static final String TYPE_STRING = "String";

    /**
     * Fixed position of the column in its table, used for cell lookups and when reporting a rename
     * to the table.
     */
    private final int mIndex;
    private int mJustification;
    private EWidestValueLocation mWidestValueLocation;
    /**
     * Meaning depends on mWidestValueLocation: for FIXEDWIDTH it is the width, where 0 makes the
     * column hidden; otherwise it is a row index, with -1 meaning no row.
     */
    private int mRowIndexOrWidth;
    private String mName;
    private String mLabel;
    private String mDataType;
    private int mClickTo;
    /**
     * Kept unparsed; it only changes the width settings when parseRawWidth is called.
     */
    private String mRawWidth;
    private String mAggregateValue;
    private DataTable mTable;

    /**
     * Defaults to left justification and CONTEXT with row -1, so getWidestValue returns null until
     * a raw width is parsed.
     */
    public DataTableColumn(DataTable pTable, int pIndex) {
        this(pTable, pIndex, null, null, null, 0, null, null, leftJustification, EWidestValueLocation.CONTEXT, -1);
    }

    public DataTableColumn(DataTable pTable, int pIndex, String pName, String pLabel, String pDataType, int pClickTo, String pRawWidth, String pAggregateValue, int pJustification, EWidestValueLocation pWidestValueLocation, int pRowIndexOrWidth) {
        mTable = pTable;
        mIndex = pIndex;
        mName = pName;
        mLabel = pLabel;
        mDataType = pDataType;
        mClickTo = pClickTo;
        mRawWidth = pRawWidth;
        mAggregateValue = pAggregateValue;
        mJustification = pJustification;
        mWidestValueLocation = pWidestValueLocation;
        mRowIndexOrWidth = pRowIndexOrWidth;
    }

    /**
     * Copies every field into a new column owned by pParentTable; the strings and the enum value
     * are immutable, so sharing them with the copy is harmless.
     */
    public DataTableColumn deepCopy(DataTable pParentTable) {
        return new DataTableColumn(pParentTable, this.getIndex(), mName, mLabel, mDataType, mClickTo, mRawWidth, mAggregateValue, mJustification, mWidestValueLocation, mRowIndexOrWidth);
    }

    public int getIndex() {
        return mIndex;
    }

    public String getName() {
        return mName;
    }

    /**
     * Reporting the rename to the table keeps its name lookups in step with this column; a column
     * with no table only updates its own field.
     */
    public void setName(String pName ) {
        mName = pName;
        if ( mTable != null ) {
            mTable.updateColumnNames(pName, mIndex);
        }
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String pLabel) {
        mLabel = pLabel;
    }

    public String getDataType() {
        return mDataType;
    }

    public void setDataType(String pDataType) {
        mDataType = pDataType;
    }

    public int getClickTo() {
        return mClickTo;
    }

    public void setClickTo(int pClickTo) {
        mClickTo = pClickTo;
    }

    public void setRawWidth(String pRawWidth) {
        mRawWidth = pRawWidth;
    }

    public void setAggregateValue(String pAggregateValue) {
        mAggregateValue = pAggregateValue;
    }

    public boolean isImage() {
        return mDataType == null ? false : mDataType.equals(TYPE_BYTE_ARRAY);
    }

    /**
     * Hidden means a fixed width of exactly 0; a negative fixed width does not count as hidden.
     */
    public boolean isHidden() {
        return mWidestValueLocation == EWidestValueLocation.FIXEDWIDTH && mRowIndexOrWidth == 0;
    }

    public boolean isAutoAdjust() {
        return mWidestValueLocation != EWidestValueLocation.FIXEDWIDTH;
    }

    public int getJustification() {
        return mJustification;
    }


    /**
     * Returns the text used to size the column. For image columns only a HEADER location yields a
     * value, the label; every other case gives null. CONTEXT reads the cell at the stored row and
     * gives null for row -1, AGGREGATE reads the table's last row, and FIXEDWIDTH gives null.
     */
    public String getWidestValue() {
        String widestValue = null;

        // If the column is an image, we only care about the header value
        if( !isImage() || mWidestValueLocation == EWidestValueLocation.HEADER ) {
            switch (mWidestValueLocation) {
                case HEADER:
                    widestValue = mLabel;
                    break;
                case CONTEXT:
                    if (mRowIndexOrWidth != -1) {
                        widestValue = mTable.getCell(mIndex, mRowIndexOrWidth).getValue();
                    }
                    break;
                case FIXEDWIDTH:
                    break;
                case AGGREGATE:
                    widestValue = mTable.getCellValue(mIndex, mTable.getRowCount() - 1);
                    break;
            }
        }

        return widestValue;
    }

    /**
     * Each of these two getters gives -1 when the field holds the other meaning: with FIXEDWIDTH
     * and 120 this returns -1, while getFixedWidth returns 120.
     */
    public int getWidestValueRowIndex() {
        return mWidestValueLocation != EWidestValueLocation.FIXEDWIDTH ? mRowIndexOrWidth : -1;
    }

    public int getFixedWidth(){
        return mWidestValueLocation == EWidestValueLocation.FIXEDWIDTH ? mRowIndexOrWidth : -1;
    }

    /**
     * Null or empty input leaves all width state unchanged. Traces: "R-H" gives right
     * justification, HEADER, and row -1 because nothing remains. "R5" with 10 rows and sticky rows
     * 1, 3 and 7 gives CONTEXT and row 5 - 2 = 3. "-80" gives FIXEDWIDTH, right justification and
     * width 80.
     */
    public void parseRawWidth( final int pRowCount ) {

        if ( mRawWidth != null && mRawWidth.length() != 0 ) {
            String unparsedString;
            char firstChar = mRawWidth.charAt(0);
            if ( firstChar == useRowWidthIndicator ) {
                unparsedString = mRawWidth.substring(1);
                // The 0 char stands for no more characters; it matches none of the indicators, so
                // the checks below fall through.
                firstChar = unparsedString.length() > 0 ? unparsedString.charAt(0) : 0;
                if ( firstChar == rightAlignWidthIndicator ) {
                    mJustification = rightJustification;
                    unparsedString = unparsedString.substring(1);
                    // nothing may follow the alignment indicator
                    if ( unparsedString.length() > 0 ) {
                        firstChar = unparsedString.charAt(0);
                    } else {
                        firstChar = 0;
                    }
                }
                if ( firstChar == headerRowIndicator ) {
                    mWidestValueLocation = EWidestValueLocation.HEADER;
                    unparsedString = unparsedString.substring(1);
                } else if ( firstChar == aggregateRowIndicator ) {
                    mWidestValueLocation = EWidestValueLocation.AGGREGATE;
                    unparsedString = unparsedString.substring(1);
                } else {
                    // Without 'H' or 'A' and with no rows there is nothing to read a value from,
                    // so the header is used; any digits are then ignored, because the row branch
                    // below needs pRowCount > 0.
                    if (pRowCount < 1) {
                        mWidestValueLocation = EWidestValueLocation.HEADER;
                    } else {
                        mWidestValueLocation = EWidestValueLocation.CONTEXT;
                    }
                }
                // Each sticky row index strictly below the requested row lowers the stored index
                // by one; sticky rows at or above it do not count.
                if ( unparsedString.length() > 0 && pRowCount > 0 ) {
                    int originalRowValue = Utilities.IntValue(unparsedString);
                    int stickyRowOffset = 0;
                    ArrayList<Integer> stickyRows = mTable.getStickRowIndexes();
                    if ( stickyRows != null ) {
                        for (Integer currentRowIndex : stickyRows) {
                            if ( currentRowIndex < originalRowValue ) {
                                ++stickyRowOffset;
                            }
                        }
                    }
                    mRowIndexOrWidth = originalRowValue - stickyRowOffset;
                } else {
                    mRowIndexOrWidth = -1;
                }
            } else {
                // Without the 'R' prefix the whole string is a width, so the location is always
                // FIXEDWIDTH here.
                unparsedString = mRawWidth;
                mWidestValueLocation = EWidestValueLocation.FIXEDWIDTH;
                if ( firstChar == rightAlignWidthIndicator) {
                    mJustification = rightJustification;
                    unparsedString = unparsedString.substring(1);
                }
                mRowIndexOrWidth = Utilities.IntValue(unparsedString);
            }
        }
    }

    /**
     * mTable is left out, as in equals. The location term maps AGGREGATE to 2, HEADER to 1 and all
     * else to 0, which stays consistent with equals because equal columns share one location.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mIndex;
        result = prime * result
                + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result
                + ((mLabel == null) ? 0 : mLabel.hashCode());
        result = prime * result
                + ((mDataType == null) ? 0 : mDataType.hashCode());
        result = prime * result + mClickTo;
        result = prime * result + ((mRawWidth == null) ? 0 : mRawWidth.hashCode());
        result = prime * result + ((mAggregateValue == null) ? 0 : mAggregateValue.hashCode());
        result = prime * result + mJustification;
        result = prime * result
                + ((mWidestValueLocation == EWidestValueLocation.AGGREGATE) ? 2 : ((mWidestValueLocation == EWidestValueLocation.HEADER) ? 1 : 0));
        result = prime * result + mRowIndexOrWidth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DataTableColumn))
            return false;
        DataTableColumn other = (DataTableColumn) obj;
        if (mIndex != other.mIndex)
            return false;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (mLabel == null) {
            if (other.mLabel != null)
                return false;
        } else if (!mLabel.equals(other.mLabel))
            return false;
        if (mDataType == null) {
            if (other.mDataType != null)
                return false;
        } else if (!mDataType.equals(other.mDataType))
            return false;
        if (mClickTo != other.mClickTo)
            return false;
        if (mRawWidth == null) {
            if (other.mRawWidth != null)
                return false;
        } else if (!mRawWidth.equals(other.mRawWidth))
            return false;
        if (mAggregateValue == null) {
            if (other.mAggregateValue != null)
                return false;
        } else if (!mAggregateValue.equals(other.mAggregateValue))
            return false;
        if (mJustification != other.mJustification)
            return false;
        if (mWidestValueLocation != other.mWidestValueLocation)
            return false;
        if (mRowIndexOrWidth != other.mRowIndexOrWidth)
            return false;
        return true;
    }

    /**
     * Re-points the column at another table without copying it and without reporting its name to
     * that table, unlike setName.
     */
    public void updateTable(DataTable pTable) {
        mTable = pTable;
    }
}
