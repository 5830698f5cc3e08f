/*
 * Wraps a PyxisStaticMapView as a content view. It forwards adapter lookups, data-change notices
 * and visibility changes to the map view. It reports itself as neither a graph view nor a view
 * with requested data. dispose disposes the map view and clears the reference, after which
 * getDataTableAdapter returns null and setVisibility does nothing.
 */
package com.torbera.JavaOne.ui.views;

import com.torbera.JavaOne.adapter.DataTableAdapter;

public class StaticMapViewWrapper extends ContentViewWrapper
{
	protected PyxisStaticMapView mStaticMapView = null;
	
	public StaticMapViewWrapper(PyxisStaticMapView contentView)
	{
		super(contentView);
		
		mStaticMapView = contentView;
	}
	
	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		
		if (mStaticMapView != null)
		{
			mStaticMapView.dispose();
		}
			
		mStaticMapView = null;
		
		super.dispose();
	}

	@Override
	public boolean isGraphView()
	{
		return false;
	}

	@Override
	public boolean isDataRequested()
	{
		// This is always false, and setDataRequested ignores its argument, so the wrapper keeps no
		// request state.
		return false;
	}

	@Override
	public void setDataRequested(boolean dataRequested)
	{
	}

	public DataTableAdapter getDataTableAdapter() 
	{
		if (mStaticMapView != null)
		{
			return mStaticMapView.getDataTableAdapter();
		}
		else
		{
			return null;
		}
	}
	
	public void notifyDataSetChanged() 
	{
		mStaticMapView.notifyDataSetChanged();
	}
	
	public void setVisibility(int visibility) 
	{
		if (mStaticMapView != null)
		{
			mStaticMapView.setVisibility(visibility);
		}
	}
}
