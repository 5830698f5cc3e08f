package com.torbera.JavaOne.ui.views;

import android.widget.ListView;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.layouts.HorizontalLayout;
import com.torbera.JavaOne.util.Utilities;

/**
 * The GridRowView is the implementation of a row in a list grid, holding the row's data and configuration.
 * 
 */
public class ListGridRowView extends HorizontalLayout implements IListRow {

	private Screen screenConfig;
	private ViewConfig viewConfig;
	private IDataTableRow dataRow;
	private ListGridView listGridView;

	/**
	 * Holds the row's data and configuration. Measuring also depends on the parent being a
	 * ListView.
	 */
	public ListGridRowView(BaseActivity activity, Screen screenConfig, ViewConfig viewConfig, IDataTableRow dtr, ListGridView listGridView) {
		super(activity);
		this.screenConfig = screenConfig;
		this.viewConfig = viewConfig;
		this.dataRow = dtr;
		this.listGridView = listGridView;
	}

	public Screen getScreenConfig() {
		return screenConfig;
	}

	public ViewConfig getViewConfig() {
		return viewConfig;
	}

	@Override
	public IDataTableRow getDataRow() {
		return this.dataRow;
	}

	public void setDataRow(IDataTableRow dataRow) {
		this.dataRow = dataRow;
	}

	@Override
	public void refreshDrawableState() {
		if (this.isPressed() && this.getParent() != null) {
			// A row pressed before it has a parent gets no selector colour. Its parent must be a
			// ListGridView.ExpandableListView, or the cast throws.
			ListGridView.ExpandableListView view = (ListGridView.ExpandableListView) this.getParent();
			ListGridView listGridView = view.getParentListGridView();
			if (listGridView.isListTargetingScreenhost())
				listGridView.setSelectorColor(this);
		}
		super.refreshDrawableState();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Push heights smaller than the minimum of 20DIP up to the minimum
		// and stretch the row to the width of the parent list
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		int minimumHeight = Utilities.getScaledPixels(20.0F);

		// Example: a 13 px row with a 20 px minimum needs 7 px, rounded to 8: 4 px of padding
		// above and below, for a height of 21.
		if (height < minimumHeight) {
			int spaceNeeded = minimumHeight - height;
			spaceNeeded += (spaceNeeded % 2);
			int paddingNeeded = spaceNeeded / 2;

			int newPaddingTop = getPaddingTop();
			int newPaddingBot = getPaddingBottom();
			newPaddingTop += paddingNeeded;
			newPaddingBot += paddingNeeded;
			setPadding(getPaddingLeft(), newPaddingTop, getPaddingRight(), newPaddingBot);
			height += spaceNeeded;
		}
		// The parent must be a ListView or null. With no parent, the measured width is kept.
		ListView lv = (ListView) getParent();
		if (lv != null)
			width = lv.getRight() - lv.getLeft();
		// Children are not remeasured after the padding change.
		setMeasuredDimension(width, height);
	}

	public ListGridView getListView() {
		return listGridView;
	}

}
