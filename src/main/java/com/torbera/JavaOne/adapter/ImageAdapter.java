/*
 * Shows one AsyncImageView per data row and keeps each view in an array indexed by position, so
 * the same view is returned for a position every time. A parallel imageLoaded array makes sure a
 * view's image source is set only once per data set change. notifyDataSetChanged resizes the view
 * cache while keeping the views whose positions still exist, and resets all loaded flags so the
 * images are set again.
 */
package com.torbera.JavaOne.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbera.JavaOne.datatable.DataTableCell;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.AsyncImageView;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.util.PyxisLog;

public class ImageAdapter extends ListViewAdapter
{
	private static final String CAROUSEL_IMAGE = "CarouselImage";
	/**
	 * Cache indexed by adapter position; entries are created lazily in getView.
	 */
	private AsyncImageView[] imageViews;   
	private boolean[] imageLoaded = new boolean[0];

	public ImageAdapter(BaseActivity activity, ListGridView parentList, DataTableAdapter dataTableAdapter) 
	{
		// There is no screen, view config or more button, so headers and paging are not used.
		super(activity, null, null, dataTableAdapter, null, parentList);
		imageViews = new AsyncImageView[0];
	}

	@Override
	public synchronized void dispose() 
	{
		isDisposed = true;
		
		if (imageViews != null) 
		{
			for (int i = 0; i < imageViews.length; ++i) 
			{
				imageViews[i] = null;
			}
		}
		
		imageViews = null;
		
		super.dispose();
	}

	@Override
	public int getItemViewType(int position) 
	{
		// convertView is ignored and the cached views are used, so one view type is enough.
		return 0;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}

	@Override
	public void notifyDataSetChanged() 
	{
		int size = getCount();
		if (imageViews.length != size) 
		{
			// Keeps the views for min(old, new) positions; for example, going from 5 to 3 rows
			// keeps views 0 to 2.
			AsyncImageView[] oldViews = imageViews;
			imageViews = new AsyncImageView[size];
			if ((oldViews.length > 0) && (size > 0)) 
			{
				System.arraycopy(oldViews, 0, imageViews, 0, Math.min(oldViews.length, size));
			}
		}
		// Reset even when the size is unchanged, so every cached view reloads its image.
		imageLoaded = new boolean[size];
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		AsyncImageView view;
		if ((imageViews != null) && (position >= 0) && (imageViews.length > position)) 
		{
			view = imageViews[position];
			if (view == null) 
			{
				view = new AsyncImageView(activity, listGridView);
				view.setReflection(true);
				view.setScaleType(ImageView.ScaleType.MATRIX);
				imageViews[position] = view;
				imageLoaded[position] = false;
			}

			IDataTableRow dataRow = getItem(position);
			view.setDataRow(dataRow);
			
			if (imageLoaded[position] == false) 
			{
				imageLoaded[position] = true;
				DataTableCell cell = null;
				
				if (dataRow != null)
				{
					// The "CarouselImage" column is preferred, and the first cell is used when
					// that column is absent.
					cell = dataRow.cellAtColumn(CAROUSEL_IMAGE);
					if (cell == null)
					{
						cell = dataRow.cellAtIndex(0);
					}
				}
				
				if (cell != null) 
				{
					// A non-negative index refers to a bitmap stored in the table; otherwise the
					// cell value may be an http or https URL to load.
					int index = cell.getImageIndex();
					if (index > -1) 
					{
						view.setValueAsBitmap(dataRow.getTable().getBitmap(index));
					}
					else
					{
						view.setValueAsBitmap(null);
						// See if image is HTTP
						String data = cell.getValue();
						if (data != null)
						{
							if (data.length() > 0)
							{
								if (data.startsWith("http://") || data.startsWith("https://"))
									view.setImageUrl(data);
							}
						}
					}
				}
				else 
				{
					view.setValueAsBitmap(null);
				}				
			}
		}
		else 
		{
			// Out-of-range positions get an uncached, empty view instead of throwing.
			PyxisLog.e("Pyxis", "Image adapter called with out of bounds index. Position: " + position + ", length: " + (imageViews == null ? 0 : imageViews.length));
			view = new AsyncImageView(activity, listGridView);
		}
		
		return view;
	}
}
