/*
 * Maps the rows of a DataTableAdapter onto list positions, reserving position 0 for a column
 * header row when headers are shown and the last position for a "more" row when the data adapter
 * wants one. The constructor caches header visibility and scaled row and column padding from the
 * ViewConfig. Column widths are measured lazily by getColumnWidth and cached per column index
 * until notifyDataSetChanged or dispose clears the cache. createColumnHeaders measures each
 * visible header through that same method, and getTotalWidth sums whatever has been cached.
 * getView is left to subclasses, and setAlternateRowColor is a static helper for striped row
 * backgrounds.
 */
package com.torbera.JavaOne.adapter;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.ButtonControl;
import com.torbera.JavaOne.ui.controls.SeparatorControl;
import com.torbera.JavaOne.ui.controls.StyledTextView;
import com.torbera.JavaOne.ui.layouts.HorizontalLayout;
import com.torbera.JavaOne.ui.layouts.VerticalLayout;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public abstract class ListViewAdapter extends BaseAdapter {
	protected BaseActivity activity;
	/**
	 * Set only by dispose and read through the synchronized isDisposed(), so callers on other
	 * threads see the flag.
	 */
	protected boolean isDisposed = false;
	protected boolean isListTargetingScreenHost = false;
	protected boolean addSelectorColor = false;
	public boolean isListBuilder = false;

	/**
	 * Width cache indexed by column index and sized to the first data table's column count; a null
	 * entry means that column has not been measured since the last reset.
	 */
	protected Integer [] mSavedColumnWidths;
	/**
	 * Holds the header built by the most recent createColumnHeaders call and stays null until that
	 * runs.
	 */
	protected VerticalLayout columnHeaderView; 
	
	protected final boolean showHeaders;
    protected final Screen screenConfig;
    protected final ViewConfig viewConfig;
    protected final DataTableAdapter dataTableAdapter;
    protected final int rowPadding;
    protected final int columnPadding;

    protected static final int DEFAULT_ROW_PADDING = 0;
	protected static final int DEFAULT_COL_PADDING = 0;

    protected ButtonControl moreButton;
    protected ListGridView listGridView;

	/**
	 * These three view types are the values 0 to 2, and each must stay below getViewTypeCount.
	 */
	protected static final int ROW_VIEW_TYPE = 0;
	protected static final int HEADER_VIEW_TYPE = 1;
	protected static final int MORE_VIEW_TYPE = 2;
	
	
	public ListViewAdapter(BaseActivity activity,  Screen screenConfig, ViewConfig viewConfig, 
    		DataTableAdapter dataTableAdapter,  ButtonControl moreButton, ListGridView listGridViewIn) 
	{
		this.dataTableAdapter = dataTableAdapter;
		this.activity = activity;
		this.screenConfig = screenConfig;
		this.viewConfig = viewConfig;
		this.moreButton = moreButton;
        this.listGridView = listGridViewIn;
        
		// Cache config settings
		if (viewConfig != null){
			Enums.EExtendedDataMode dataMode = viewConfig.getExtendedDataMode();
			// Headers appear only when the config asks for them and the extended data mode is a
			// list grid.
			this.showHeaders = viewConfig.showHeaderRow() && dataMode.isListGrid();
			// Math.max clamps negative configured padding to the default before scaling, so a
			// padding of -4 becomes 0.
			this.rowPadding = Utilities.getScaledPixels(Math.max(DEFAULT_ROW_PADDING, viewConfig.getRowPadding()));
			this.columnPadding = Utilities.getScaledPixels(Math.max(DEFAULT_COL_PADDING, viewConfig.getColumnPadding()));
		} else {
			this.showHeaders = false;
			this.rowPadding = Utilities.getScaledPixels((float) DEFAULT_ROW_PADDING);
			this.columnPadding = Utilities.getScaledPixels((float) DEFAULT_COL_PADDING);			
		}
	}

	/**
	 * Clears activity and the width cache, so createColumnHeaders and getColumnWidth should not be
	 * called after disposal.
	 */
	public synchronized void dispose(){
		isDisposed = true;
		activity = null;
		moreButton = null;
		mSavedColumnWidths = null;
	}
	
	public synchronized boolean isDisposed(){
		return isDisposed;
	}
	
	//
	// Public Methods
	//
	public DataTableAdapter getDataTableAdapter(){
		return dataTableAdapter;
	}
	
	public ButtonControl getMoreButton(){
		return moreButton;
	}
	
	public int getRowPadding() {
		return rowPadding;
	}
	
	public int getColumnPadding() {
		return columnPadding;
	}
	
    @Override
	public boolean areAllItemsEnabled()
	{
		// While a header row occupies position 0, not every item is enabled.
		return !showHeaders;
	}
	
    @Override
	public boolean isEnabled(int position)
	{
		// Only the header position is disabled; every other position, including the "more" row,
		// stays enabled.
		return (!showHeaders) || (position != 0);
	}
	
	@Override
	public int getCount()
	{
		// Count is header plus "more" row plus data rows; for example, headers shown, wantsMore
		// true and 10 data rows give 12.
		int result = showHeaders ? 1 : 0;
		if (dataTableAdapter.wantsMore())
			result++;
			
		result += dataTableAdapter.getCount();
		
		return result;
	}
	
	@Override
	public IDataTableRow getItem(int position)
	{
		IDataTableRow result = null;

		// adjust for header
		if (showHeaders && (--position == -1))
			result = null;
		else
			result = dataTableAdapter.getItem(position);
		
		return result;
	}
	
	public boolean isStickyRow(int position) {
		return dataTableAdapter.isStickyRow(position);
	}
	
    @Override
	public long getItemId(int position)
	{
		// Ids are just positions, which is why hasStableIds reports false.
		return position;
	}
		
	@Override
	public int getItemViewType(int position)
	{
		// The header is tested first, so position 0 is the header even when it is also the last
		// position; with a count of 12 and wantsMore, position 11 is the "more" row.
		int result = ROW_VIEW_TYPE;
		if (position == 0 && showHeaders)
		{
			result = HEADER_VIEW_TYPE;
		}
		else if (position == getCount() - 1 && dataTableAdapter.wantsMore())
		{
			result = MORE_VIEW_TYPE;
		}
		
		return result;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 3; // must be large enough to account for all the ROW_VIEW_TYPE's	
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void onDisplayChanged(){
		
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void onSizeChanged(int displayWidth, int displayHeight) {

	}
	
	/**
	 * Each call builds a new header, replacing columnHeaderView, with labels for the first table's
	 * non-hidden columns, followed by a one-pixel separator line.
	 */
	protected View createColumnHeaders() {
		DBConfig dbConf = DBConfig.getInstance();
		columnHeaderView = new VerticalLayout(activity);
		columnHeaderView.removeAllViews();
		HorizontalLayout columnHeaderRow = new HorizontalLayout(activity);
		
		DataTable table = dataTableAdapter.getFirstDataTable();
		if (table != null){
			ArrayList<DataTableColumn> columns = table.getColumns();
			for (int i = 0; i < columns.size(); i++) {
				DataTableColumn column = columns.get(i);
	
				// Skip hidden columns
				if (!column.isHidden()) {
					TextView columnHeader =  new StyledTextView(activity);
					columnHeader.setText(column.getLabel());
					// Right padding equal to columnPadding, matching the padding getColumnWidth
					// adds to each width.
					StyleFactory.setPadding(columnHeader, 0, 0, columnPadding, 0);
					int headerColor = dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_TEXT_COLOR);
					StyleFactory.setFontColor(columnHeader, headerColor, headerColor);
					
					// Calculate column width
					columnHeader.setSingleLine();
					columnHeader.setEllipsize(TextUtils.TruncateAt.END);
					// The header's own paint is passed in, so auto-adjusted text columns are
					// measured with header styling when first cached here.
					int columnWidth = getColumnWidth(column, columnHeader.getPaint());
					LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Set justification (2 = right)
					int justification = column.getJustification();
					if (justification == 2){
						columnLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
						columnHeader.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}else{
						// Any justification other than 2 only centres vertically, leaving the
						// default horizontal alignment.
						columnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
						columnHeader.setGravity(Gravity.CENTER_VERTICAL);						
					}
					columnHeaderRow.addView(columnHeader, columnLayoutParams);
				}
			}
		}
		// The row is added even when there is no table, giving an empty styled header.
		columnHeaderView.addView(columnHeaderRow);
		// Apply some styling
		StyleFactory.setBackgroundStyle(columnHeaderRow,
				dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_BACKGROUND_COLOR),
				dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_BACKGROUND_COLOR), 0, false);
		SeparatorControl separator = new SeparatorControl(activity);
		separator.prepare();
		// Full width, one pixel tall, and coloured with the header border colour below.
		columnHeaderView.addView(separator.getInnerLayout(), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		StyleFactory.setBackgroundStyle(separator.getInnerControl(),
				dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_BORDER_COLOR), 0, 0, false);
		
		return columnHeaderView;
	}

	
	/** 
	 * Convenience method to set View alternate row color.
	 */
	public static final View setAlternateRowColor(Screen screenConfig, int position, View row, boolean isListTargetingScreenHost){
		// Even positions clear the background and odd ones get the alternate colour; the position
		// is used as given, so it is not shifted for a header.
		if (screenConfig.isAlternateRowColors()){
			if (position % 2 == 0)
				row.setBackgroundDrawable(null);
			else {
				StateListDrawable stateDrawable = new StateListDrawable();
			    PaintDrawable drawable = new PaintDrawable(DBConfig.getInstance().getAppPropertyInt(AppProperty.ALTERNATE_ROW_BACKGROUND_COLOR));

			    int state_selected = android.R.attr.state_selected;
				int state_focused = android.R.attr.state_focused;
				int state_pressed = android.R.attr.state_pressed;

				// The first matching state wins, so the selected, focused and pressed entries must
				// come before the not-selected entry to override the alternate colour in those
				// states.
				if (isListTargetingScreenHost){
					Drawable selectedDrawable = StyleFactory.createBackground(
							DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_START),
							DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_END),
							0, false, false);
					stateDrawable.addState(new int [] {state_selected}, selectedDrawable);
					stateDrawable.addState(new int [] {state_focused}, selectedDrawable);
					stateDrawable.addState(new int [] {state_pressed}, selectedDrawable);
				}else{
					// Transparent entries let the list's own selector show through while a striped
					// row is selected, focused or pressed.
					stateDrawable.addState(new int [] {state_selected}, new PaintDrawable(Color.TRANSPARENT));
					stateDrawable.addState(new int [] {state_focused}, new PaintDrawable(Color.TRANSPARENT));
					stateDrawable.addState(new int [] {state_pressed}, new PaintDrawable(Color.TRANSPARENT));
				}
				stateDrawable.addState(new int [] {-state_selected}, drawable);
				row.setBackgroundDrawable(stateDrawable);
			}
		}
		return row;
	}
	
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Force remeasurement of column widths
		mSavedColumnWidths = null;
	}
	
	/**
	 * Returns the cached width if present; hidden columns return -1 and are not cached. Otherwise
	 * it measures, from the widest image or text for auto-adjust columns or from the scaled fixed
	 * width, adds columnPadding, and caches the result.
	 */
	protected int getColumnWidth(DataTableColumn column, Paint paint) {
		DataTable table =  dataTableAdapter.getFirstDataTable();
		int columnWidth = 0;

		// Check cache
		if (mSavedColumnWidths == null)
			mSavedColumnWidths = new Integer [table.getColumnCount()];
		Integer savedWidth = mSavedColumnWidths[column.getIndex()];
		if (savedWidth != null) {
			columnWidth = savedWidth.intValue();
		} else if (column.isHidden()) {
			columnWidth = -1;
		} else {
			// Calculate column width
			if (column.isAutoAdjust()) {
				if (column.isImage()) {
					int rowIndex = column.getWidestValueRowIndex();
					// Only a positive row index measures an image; 0 or negative falls back to
					// measuring the widest text value.
					if (rowIndex > 0) {
						int imageIndex = table.getCellImageIndex(column.getIndex(), rowIndex);
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Bounds-only decoding fills outWidth with the image's pixel width without
						// allocating the bitmap.
						options.inJustDecodeBounds = true;
						// Get bitmap info, but notice that bitmap is null
						BitmapFactory.decodeStream(new ByteArrayInputStream(table.getImageAsByteArray(imageIndex)), null, options);
						columnWidth = options.outWidth;
						columnWidth += columnPadding;
						PyxisLog.w("Pyxis", String.format("Autoadjust Image Column in use.  The Width of the first image will be used. Column %d.  First image row %d.", column.getIndex(),rowIndex));
					}else{
						String widestValue = column.getWidestValue();
						if (widestValue == null){
							PyxisLog.e("Pyxis", "Error setting column width:" + column.getName());
							widestValue = " "; // default to space for empty columns
						}
						// Callers may pass no paint, so a temporary StyledTextView supplies its
						// default text paint.
						if (paint == null){
							TextView tempColumnHeader =  new StyledTextView(activity);
							paint =  tempColumnHeader.getPaint();
						}						
						// Adding 0.5 before rounding pushes fractional widths up: 41.2 becomes 42,
						// and an exact 41.0 also becomes 42.
						columnWidth = Math.round(paint.measureText(widestValue) + 0.5f);
						columnWidth += columnPadding;
					}
				} else {
					String widestValue = column.getWidestValue();
					if (widestValue == null){
						PyxisLog.e("Pyxis", "Error setting column width for:" + column.getName());
						widestValue = " "; // default to space for empty columns
					}
					columnWidth = Math.round(paint.measureText(widestValue) + 0.5f);
					// Apply column padding
					columnWidth += columnPadding;
					// Apply percentage of device width limit
					int maxColumnWidth = (int) (activity.getWidth() * .80);
					columnWidth = Math.min(columnWidth, maxColumnWidth);
				}
			} else {
				// Fixed widths are scaled the same way as padding and are not capped.
				columnWidth = Utilities.getScaledPixels(column.getFixedWidth()) + columnPadding;
			}

			// Save in cache
			savedWidth = new Integer(columnWidth); // Box
			// Widths stored here, including capped ones, are reused until the cache is cleared.
			mSavedColumnWidths[column.getIndex()] = savedWidth;
		}

		return columnWidth;

	}
	
	/**
	 * Get total width of all columns that had a column width created.
	 */
	public int getTotalWidth() {
		// Sums only cached entries, so hidden and not yet measured columns add nothing, and the
		// result is 0 before any measurement.
		int totalWidth = 0;
		if (mSavedColumnWidths != null) {
			for (Integer columnWidth : mSavedColumnWidths) {
				if (columnWidth != null)
					totalWidth += columnWidth;
			}
		}
		return totalWidth;
	}
	
	public View getColumnHeaderView (){
		return columnHeaderView;
	}
	
	public void setIsListTargetingScreenHost(boolean isListTargetingScreenHost){
		// Read by subclasses when they style rows; the static setAlternateRowColor takes the same
		// choice as a parameter.
		this.isListTargetingScreenHost = isListTargetingScreenHost;
	}
	
	public void setAddSelectorColor(boolean addSelectorColor){
		this.addSelectorColor = addSelectorColor;
	}

}
