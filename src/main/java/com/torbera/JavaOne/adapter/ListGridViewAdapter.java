/*
 * Renders list rows as ListGridRowView containers with one child per non-hidden column: an
 * ImageView for image columns and a single-line TextView for all others. addControls builds the
 * children once when a row is created, and updateData walks the same non-hidden columns in the
 * same order to fill them. Because of this, child index and visible-column index must stay
 * aligned. As in the other list adapters, position 0 may be the column header and the last
 * position may be the more button.
 */
package com.torbera.JavaOne.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.DataTableCell;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.ButtonControl;
import com.torbera.JavaOne.ui.views.ListGridRowView;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.util.PyxisLog;

public class ListGridViewAdapter extends ListViewAdapter 
{
	public ListGridViewAdapter(BaseActivity activity, Screen screenConfig, ViewConfig viewConfig, DataTableAdapter dataTableAdapter, ButtonControl moreButton, ListGridView listGridView) 
	{
		super(activity, screenConfig, viewConfig, dataTableAdapter, moreButton, listGridView);
	}

	@Override
	public View getView(int position, View convertRow, ViewGroup parent) 
	{
		ListGridRowView row;
		View view;
		if ((position == 0) && showHeaders) 
		{
			view = createColumnHeaders();
			if ((view != null) && (parent != null)) 
			{
				// The header is stretched to the parent's width so it spans the full list row.
				view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), AbsListView.LayoutParams.WRAP_CONTENT));
			} 
		}
		else if (position == (getCount() - 1)  && (dataTableAdapter.wantsMore()) && (moreButton != null)) 
		{
			view = moreButton.getButtonView();
		}
		else 
		{
            IDataTableRow dtr = getItem(position);
			// A recycled row keeps the child views it already has and only gets a new data row, so
			// the column layout must match.
			if (convertRow != null && convertRow instanceof ListGridRowView)
			{
				row = (ListGridRowView) convertRow;
				row.setDataRow(dtr);
			}
			else
			{
				row = new ListGridRowView(activity, screenConfig, viewConfig, dtr, listGridView);
				row.setPadding(row.getPaddingLeft(), rowPadding, row.getPaddingRight(), rowPadding);
				// Children are built from the new row's own data row, so a null data row gives a
				// row with no children.
				addControls(row);
			}
			// Runs for recycled and new rows, also updating column widths, which may have changed.
			updateData(row);

			row = (ListGridRowView) setAlternateRowColor(screenConfig, position, row, isListTargetingScreenHost);
			
			if (addSelectorColor)
			{
				// The selector color is taken from the first data row, which is position 1 when a
				// header takes position 0.
				if ((position == 0) || ((position == 1) && showHeaders)) 
				{
					listGridView.setSelectorColor(row);
				}
			}
			
			view = row;
		}

		return view;
	}

	protected void addControls(ListGridRowView row) 
	{
		IDataTableRow dr = row.getDataRow();
		// The column index i covers every column, while only non-hidden columns get a child view.
		for (int i = 0; (dr != null) && (i < dr.getSize()); ++i) 
		{
			DataTableColumn column = dr.getTable().getColumn(i);
			if (!column.isHidden()) 
			{
				View viewToAdd;
				TextView textView = null;
				LinearLayout.LayoutParams columnLayoutParams;
				int columnWidth;
				if (column.isImage()) 
				{
					ImageView imageView = new ImageView(activity);
					imageView.setPadding(imageView.getPaddingLeft(), imageView.getPaddingTop(), columnPadding, imageView.getPaddingBottom());
					viewToAdd = imageView;
					// A null paint is passed for image columns because no text is measured.
					columnWidth =  getColumnWidth(column, null);
				}
				else
				{
					textView = new TextView(activity);
					textView.setSingleLine();
					textView.setEllipsize(TextUtils.TruncateAt.END);
					textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), columnPadding, textView.getPaddingBottom());
					
					StyleFactory.setBaseLineFontSize(textView);
					
					try
					{
                        // Font color and size come from the screen's style; a BadConfigException
                        // leaves the base-line font size set above.
                        DBConfig dbConfig = DBConfig.getInstance();
						StyleConfig screenStyle = dbConfig.getStyleConfig(screenConfig.getScreenStyleID());
						
						int color = screenStyle.getFontColor();
						StyleFactory.setFontColor(textView, color, color);
						StyleFactory.setFontSizeOffset(textView, screenStyle.getFontPoint());
					}
					catch (BadConfigException bce)
					{
					}
					
					viewToAdd = textView;
					columnWidth =  getColumnWidth(column, textView.getPaint());				
				}
				
				columnLayoutParams = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				int justification = column.getJustification();
				// Justification 2 is right-aligned
				if (justification == 2) 
				{
					columnLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					if (textView != null) 
					{
						textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}
				}
				else 
				{
					columnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
					if (textView != null) 
					{
						textView.setGravity(Gravity.CENTER_VERTICAL);
					}
				}
				row.addView(viewToAdd, columnLayoutParams);
			}
		}
	}

	/**
	 * count tracks the child index; it only advances for non-hidden columns, matching the order
	 * addControls used, so child count points at column i.
	 */
	protected void updateData(ListGridRowView row) 
	{
		int count = 0;
		IDataTableRow dataRow = row.getDataRow();
		int size = dataRow.getSize();
		for (int i = 0; i < size; ++i) 
		{
			DataTableColumn column = dataRow.getTable().getColumn(i);
			if (!column.isHidden()) 
			{
				DataTableCell cell = dataRow.cellAtIndex(i);
				View view = row.getChildAt(count);
				if (view != null) 
				{
					// The cast relies on addControls having added every child with
					// LinearLayout.LayoutParams.
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
					if (view instanceof ImageView) 
					{
						ImageView imageView = (ImageView) view;
						int columnWidth = getColumnWidth(column, null);
						if (layoutParams.width != columnWidth) 
						{
							layoutParams.width = columnWidth;
							view.setLayoutParams(layoutParams);
						}                                                  
						// A non-negative image index selects a table bitmap; otherwise the image
						// is cleared so a recycled row does not keep an old picture.
						int imgIndex = cell.getImageIndex();
						if (imgIndex > -1)
						{
							Bitmap bitmap = dataRow.getTable().getBitmap(imgIndex);
							imageView.setImageBitmap(bitmap);
						}
						else
						{
							imageView.setImageBitmap(null);
						}
					}
					else 
					{
						// Any child that is not an ImageView is assumed to be the TextView made by
						// addControls.
						TextView textView = (TextView) view;
						int columnWidth = getColumnWidth(column, textView.getPaint());
						if (layoutParams.width != columnWidth) 
						{
							layoutParams.width = columnWidth;
							view.setLayoutParams(layoutParams);
						}
						textView.setText(cell.getValue());
					}
				}
				else
				{
					PyxisLog.e("Pyxis", "Error:  Null View In List Grid View Adapter (Threading Issue?)");
				}
				++count;
			}
		}
	}
}
