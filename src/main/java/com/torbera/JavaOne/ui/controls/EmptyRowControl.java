/*
 * A blank, non-editable form row that only reserves vertical space: createInnerField returns a
 * plain View that cannot take focus or clicks, and setWidthAndHeightParams sizes it from the
 * configured height and width, falling back to this row's scaled height and the parent's full
 * width. The value, required and editable setters do nothing, and getValue returns null.
 */
package com.torbera.JavaOne.ui.controls;

import android.view.View;
import android.view.ViewGroup;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;

public class EmptyRowControl extends FormControl {
	
	public static final int DEFAULT_EMPTY_ROW_HEIGHT = 15;
	/**
	 * Unscaled units, turned into pixels only inside setWidthAndHeightParams, so setHeight changes
	 * only params computed after it.
	 */
	private int height = DEFAULT_EMPTY_ROW_HEIGHT;

	public EmptyRowControl(BaseActivity activity) {
		super(activity);
	}

	public EmptyRowControl(BaseActivity activity, Control controlConfig,
			RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	protected View createInnerField() {
		View emptyView = new View(this.activity);
	    emptyView.setFocusable(false);
	    emptyView.setClickable(false);
	    return emptyView;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void setRequired(boolean isrequired) {}

	@Override
	public void setEditable(boolean iseditable) {}
	
	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		// The row height passed in is scaled at this point, so the default 15 reaches
		// getConfigHeight as getScaledPixels(15).
		params.height = this.getConfigHeight(this.activity, this.baseConfigHeight,
				this.activity.getScaledPixels(this.height));
		params.width = FormFactory.getConfigWidth(this.activity, this.baseConfigWidth,
				this.controlConfig,ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public void setValue(String data) {}

}
