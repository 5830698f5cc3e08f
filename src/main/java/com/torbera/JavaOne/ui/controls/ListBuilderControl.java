package com.torbera.JavaOne.ui.controls;

import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.ListBuilderView;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

/**
 * A Multi-line group of controls
 */
public class ListBuilderControl extends ScreenHostControl
{
    /**
     * The parent constructor does all the setup; this class only changes how values are read and
     * written.
     */
    public ListBuilderControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
    {
        super(activity, controlConfig, parentDataView);
    }

    /**
     * ListBuilder will synthesize everything in its controls into a ^
     * and ; delimited string
     * @return The ^ and ; delimited string representing the values in the View's controls.
     */
    @Override public String getValue()
    {
        StringBuilder result = new StringBuilder();

        BaseView view = this.getBaseView();
        ViewConfig viewConfig = view.getCurrentViewConfig();
        ArrayList<String> controlNames = new ArrayList<String>();

        ArrayConfigCollection<Control> controls;
        Control current;
        Enums.EControlType type;

        // Loop through all controls, append ID to result string
        if (viewConfig != null)
        {
            controls = viewConfig.getControls();
            if (controls != null)
            {
                for (int ii = 0; ii < controls.size(); ii++)
                {
                    current = controls.getItemAt(ii);
                    type = current.getType();

                    // Only process on the form pane, not on separators or
                    // collapsible fields
                    if (current.getPane() == Enums.EPane.FORM && type != Enums.EControlType.COLLAPSIBLE_FIELD
                        && type != Enums.EControlType.SEPARATOR)
                    {
                        result.append(current.getID());
                        result.append("~");
                        result.append(";");
                        controlNames.add(current.getControlName());

                    }
                }
            }
        }
        // Remove the terminating ;
        if (result.length() > 0)
            result.deleteCharAt(result.length() - 1);

        // Now cycle through the ListView and add its data to the result string
        if (view instanceof ListGridView)
        {
            ListGridView listView = ((ListGridView)view);
            DataTableAdapter dataTableAdapter = listView.getDataTableAdapter();
            if (dataTableAdapter != null)
            {
                ArrayList<IDataTableRow> rows = dataTableAdapter.getRows();
                IDataTableRow currentValues;
                if (rows != null && rows.size() > 0)
                {
                    String currentColumnName;
                    int offsetStart;
                    String valueToWrite;
                    boolean insertCaretBefore;

                    for (int jj = 0; jj < rows.size(); jj++)
                    {
                        // When basic headers are on, row 0 is the header and is never written. Row
                        // 1 then takes the place of the first data row.
                        if (jj == 0 && listView.hasBasicHeadersEnabled())
                        {
                        }
                        else
                        {
                            currentValues = rows.get(jj);

                            offsetStart = 0;
                            insertCaretBefore = false;
                            boolean notFirstRow;

                            for (int ii = 0; ii < controlNames.size(); ii++)
                            {
                                currentColumnName = controlNames.get(ii);
                                // This moves offsetStart past the ~ of the ii-th entry. The search
                                // relies on no inserted value containing ~, ; or ^, because values
                                // are inserted without escaping.
                                offsetStart = result.indexOf("~", offsetStart) + 1;
                                if (jj != 0)
                                {
                                    notFirstRow = true;
                                }
                                else
                                {
                                    notFirstRow = false;
                                }
                                // With a header row, jj == 1 is the first data row, so it must not
                                // get a leading ^.
                                if (listView.hasBasicHeadersEnabled() && jj == 1)
                                {
                                    notFirstRow = false;
                                }

                                // The cell already holds a value, so the new value goes at the
                                // cell's end (the next ;) behind a ^. If no ; follows, indexOf
                                // returns -1, which is handled below.
                                if (result.indexOf(";") != -1 && result.length() > offsetStart && result.charAt(offsetStart) != ';')
                                {
                                    offsetStart = result.indexOf(";", offsetStart);
                                    insertCaretBefore = true;
                                }
                                //Handle empty values
                                else if (notFirstRow && result.indexOf(";", offsetStart) == offsetStart)
                                {
                                    offsetStart = result.indexOf(";", offsetStart);
                                    insertCaretBefore = true;
                                }
                                else if (notFirstRow && (result.length() == offsetStart || result.indexOf(";")== -1))
                                {
                                    offsetStart = result.length();
                                    insertCaretBefore = true;
                                }

                                // This happens when the last entry's value runs to the end of the
                                // string and no ; follows it.
                                if (offsetStart == -1)
                                    offsetStart = result.length();

                                // Insert value into result string, split rows with ^ and ;
                                valueToWrite = currentValues.getValue(currentColumnName);
                                if (valueToWrite == null)
                                {
                                    valueToWrite = "";
                                }
                                //If there is no value for first column, put ^ for additional columns to indicate empty values
                                if (insertCaretBefore)
                                {
                                    result.insert(offsetStart, "^" + valueToWrite);
                                    insertCaretBefore = false;
                                }
                                else
                                {
                                    result.insert(offsetStart, valueToWrite);
                                }
                            }
                        }

                    }
                }
                else
                {
                    // An adapter with no rows yields "", not the ID skeleton.
                    return "";
                }
            }
        }
        return result.toString();

    }

    /**
     * Push the given data into this ListBuilder's rows/columns
     * @param data The '^'-delimited and ';'-delimited data to push down into this ListBuilder
     */
    @Override public void setValue(String data)
    {
        // Each ;-separated entry sets one column across all rows. Entry IDs are resolved through
        // the view config's controls, the same IDs getValue writes.
        BaseView view = this.getBaseView();

        if (view instanceof ListGridView)
        {
            ListGridView listView = ((ListGridView)view);
            // This flag stays true while rows are written. It is cleared on both exits, including
            // the format-error return.
            listView.stopUpdateAdapter = true;
            DataTableAdapter dataTableAdapter = listView.getDataTableAdapter();
            ViewConfig viewConfig = view.getCurrentViewConfig();

            ArrayConfigCollection<Control> controls = viewConfig.getControls();
            String[] controlData = data.split(";");
            String[] controlIDAndData;
            Control currentControl;
            String currentControlName;
            String[] splitData;

            // Go through each ; separated string
            for (int ii = 0; ii < controlData.length; ii++)
            {
                controlIDAndData = controlData[ii].split("~", -1);
                // An entry without exactly one ~, such as "", ends up here. Processing
                // then stops, and entries already applied stay applied without
                // notifyDataSetChanged.
                if (controlIDAndData.length != 2)
                {
                    PyxisLog.e("Pyxis", "SetValue for ListBuilder control is in the wrong format.  " +
                            "Cannot split on ~ to ControlID/Row data.");
                    listView.stopUpdateAdapter = false;
                    return;
                }
                // ^ has to be escaped because split takes a regex. Trailing empty values are
                // dropped, so "a^b^" writes only two rows.
                splitData = controlIDAndData[1].split("\\^");

                currentControl = controls.getItem(Utilities.IntValue(controlIDAndData[0]));
                currentControlName = currentControl.getControlName();
                ArrayList<IDataTableRow> allRows = dataTableAdapter.getRows();

                // The header occupies row 0, so data value jj goes into row jj + 1.
                int rowOffset = 0;
                if (this.getBaseView() instanceof ListGridView && (((ListGridView)this.getBaseView()).hasBasicHeadersEnabled()))
                {
                    rowOffset = 1;
                }

                //Split each ^ delimited data and put row by row into the ListBuilder view
                for (int jj = 0; jj < splitData.length; jj++)
                {
                    if(allRows != null && ((jj + rowOffset) < allRows.size()) && allRows.get(jj + rowOffset) != null)
                    {
                        allRows.get(jj + rowOffset).setValue(currentControlName, splitData[jj]);
                    }
                    //If there are not enough existing items in the ListView, manually add a new row so we won't get NPE
                    else if(allRows != null)
                    {
                        ((ListBuilderView)mBaseView).executeAddRowLogic(true);
                        // The new row is read back from allRows, so the add must grow this same
                        // list up to index jj + rowOffset.
                        allRows.get(jj + rowOffset).setValue(currentControlName, splitData[jj]);
                    }
                }
            }
            listView.notifyDataSetChanged();
            listView.stopUpdateAdapter = false;
        }
    }

    /**
     * Called when context data is being processed.  This Control sets its parentDataView's context row,
     * which includes this Control's value, to the context row data structure.
     */
    public void setParentContextAsControlValue()
    {
        if (parentDataView != null)
        {
            IContextValues contextValues = parentDataView.getContextValues();
            // If this view doesn't currently have a row set into it, create a row and add it
            if (contextValues == null)
            {
                // If there is no context row yet, the value goes into a fresh one-row table.
                DataTable table = new DataTable();
                contextValues = new DataTableRow(table, 0, 0);
            }
            contextValues.setValue(this.getControlName(), this.getValue());
            parentDataView.updateData(contextValues);
            // This marks the parent's context as holding a screen-host value.
            parentDataView.includesScreenHostContextValues = true;
        }
    }

    /**
     * Tell the ListBuilder to add a new row for the user to start working with.
     */
    public void addNewRow()
    {
        if (this.mBaseView instanceof ListBuilderView)
        {
            ((ListBuilderView)this.mBaseView).addNewRow();
        }
    }

    /**
     * Tell a ListBuilder to delete a row at a specified index/position.
     * @param index The index of the row in the ListBuilder to delete.
     */
    public void deleteRowAt(int index)
    {
        if (this.mBaseView instanceof ListBuilderView)
        {
            ((ListBuilderView)this.mBaseView).deleteRow(index);
        }
    }

    /**
     * Get the row count of a ListBuilder control.
     * @return The number of rows in this ListBuilder.
     */
    public int getRowCount()
    {
        // This assumes mBaseView is a ListGridView. There is no instanceof check here.
        return ((ListGridView)this.mBaseView).getRowCount();
    }

    /**
     * For use by the Edit Screen of a control with Min Cardinality > 0, so we can differentiate when
     * we can close the Edit Screen with no data presented due to normal Edit Screen usage if we've met Min Cardinality.
     * @return true if Cardinality was met and the Row Matching routines found at least one row that matched,
     * false otherwise.
     */
    public boolean isMinCardinalityMet()
    {
        if (this.mBaseView instanceof ListBuilderView)
        {
            return ((ListBuilderView)this.mBaseView).isMinCardinalityMet();
        }
        // Views other than ListBuilderView always report that min cardinality has not been met.
        return false;
    }
}
