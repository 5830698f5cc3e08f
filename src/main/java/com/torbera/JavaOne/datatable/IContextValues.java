package com.torbera.JavaOne.datatable;

import android.graphics.Bitmap;

import com.torbera.JavaOne.configobjects.Screen;

import java.util.HashMap;

/**
 * Interface IContextValues.
 */
public interface IContextValues {

    /**
     * Returns the value at the given column.
     *
     * @param columnName
     *            the name of the column
     * @return the value
     */
    public String getValue(String columnName);

    /**
     * Returns the value in the context values, by column index.
     *
     * @param index
     *            the column's index
     * @return the value
     */
    public String getValue(int index);

    /**
     * Gets the column name.
     *
     * @param index
     *            the column's index
     * @return the column name
     */
    public String getColumnName(int index);

    /**
     * Gets the column label.
     *
     * @param index
     *            the column's index
     * @return the label
     */
    public String getLabel(int index);

    /**
     * Returns the number of values in the context values.
     *
     * @return the value count
     */
    public int getValueCount();

    /**
     * Gets the index of the given column name
     *
     * @param columnName
     *            the name of the column
     * @return the index of the column
     */
    public int getIndex(String columnName);

    /**
     * Returns the click to's of the underlying data.
     *
     * @return array of click to's
     */
    public int[] getClickTos();

    /**
     * Returns the image in the given column.
     *
     * @param index
     *            the column's index
     * @return the image
     */
    public Bitmap getImage(int index);

    /**
     * Returns image data as a string.
     *
     * @param columnIndex
     *            the column's index
     * @return the image data
     */
    public String getImageData(int columnIndex);

    /**
     * Returns a ContextValues object built from these values and the
     * required fields of the target screen.
     *
     * @param listContextValues
     *            additional values to carry along
     * @param keyName
     *            passed on to the ContextValues object
     * @param keyValue
     *            passed on to the ContextValues object
     * @param pTargetScreenConfig
     *            the target screen
     * @return the context values
     */
    public abstract ContextValues getContextValuesObject(HashMap<String, String> listContextValues, String keyName, String keyValue, Screen pTargetScreenConfig);

    /**
     * DataTableRow takes this value from its table, so every row of one table reports the same
     * value.
     */
    public abstract String getInResponseTo();

    /**
     * In DataTableRow this is the number of cells held. getValueCount instead reports the table's
     * column count, and the two can differ after newCell or setValue grow a row. Callers looping
     * over values should pick the count that matches the accessor they use, since index lookups
     * past the cells give null.
     */
    public abstract int getSize();

    /**
     * Sets the value.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    void setValue(String name, String value);
}
