/*
 * Stands in for a form element that has no view. It copies visibility, focus and display value
 * from another element at construction, and reads and writes its value through a DataTableCell.
 * View-related overrides return null or 0, and focus and visibility are only stored fields.
 */
package com.torbera.JavaOne.ui.controls;

import android.view.View;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.datatable.DataTableCell;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;

public class ConfiguredFormElement extends AbstractFormElement {
    
    protected int visibility;
    protected boolean focused;
    protected String displayValue;
    protected DataTableCell cell;
    protected int[] framePadding;
    protected int rowPosition;
    
    /**
     * deepCopy must be non-null; its state is copied once and not kept in sync afterwards.
     */
    public ConfiguredFormElement(BaseActivity activity, Control controlConfig,
            RelativeDataView parentDataView, AbstractFormElement deepCopy, DataTableCell cellToWorkOn) {
        super(activity, controlConfig, parentDataView);
        this.visibility = deepCopy.getVisibility();
        this.focused = deepCopy.isFocused();
        this.displayValue = deepCopy.getDisplayValue();
        this.cell = cellToWorkOn;
    }

    @Override
    protected View createInnerField() {
        return null;
    }

    /**
     * There is no view to build, so init does nothing.
     */
    @Override
    public void init() {
    }

    @Override
    public int getInnerLayoutRightBound() {
        return 0;
    }

    @Override
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    @Override
    public int getVisibility() {
        return this.visibility;
    }

    /**
     * Without a cell the value is an empty string and setValue does nothing.
     */
    @Override
    public String getValue() {
        return cell == null? "" : cell.getValue();
    }

    @Override
    public void setValue(String data) {
        if (cell != null) {
            cell.setValue(data);
        }
    }
    
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

    @Override
    public void setFocus() {
        this.focused = true;
    }
    
    /**
     * Copies the values into its own array, created on the first non-null call with that call's
     * length; a null argument leaves the stored padding unchanged.
     */
    @Override
    public void setFramePadding(int[] padding) {
        if (padding != null) {
            if (this.framePadding == null) {
                this.framePadding = new int[padding.length];
            }
            for (int ii = 0; ii < padding.length; ii++) {
                this.framePadding[ii] = padding[ii];
            }
        }
    }
    
    /**
     * Returns the stored array itself, which is null until setFramePadding receives a non-null
     * array.
     */
    @Override
    public int[] getFramePadding() {
        return this.framePadding;
    }
    
    public BaseActivity getActivity() {
        return this.activity;
    }
}
