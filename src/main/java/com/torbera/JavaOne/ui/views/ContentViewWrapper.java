package com.torbera.JavaOne.ui.views;

import android.view.View;

import com.torbera.JavaOne.datatable.DataTable;

import java.util.ArrayList;

/*
 * Used to wrap simple content views, ListView and GridView
 * 
 */
public class ContentViewWrapper implements IContentView{

	/**
	 * null after dispose, so getHeight and getWidth throw NullPointerException once disposed.
	 */
	protected View contentView;  		//Reference to the wrapped view
	protected DataTable dataTable; 		//Data associated with the wrapped view, if any
	protected boolean isDisposed = false;//flag to determine if this view has been disposed or not (ie recycled)
										//Track whether or not data has been requested yet
	private boolean dataRequested;

	/**
	 * dataRequested starts false and changes only through setDataRequested.
	 */
	public ContentViewWrapper(View view){
		contentView = view;
		dataRequested = false;
	}

	/**
	 * Drops both references and marks the wrapper disposed; after this getContentView and getTable
	 * return null.
	 */
	@Override
	public synchronized void dispose(){
		isDisposed = true;
		contentView = null;
		dataTable = null;
	}

	public synchronized boolean isDisposed(){
		return isDisposed;
	}

	//Nothing to reset for the simple views using this wrapper
	@Override
	public synchronized void resetAllAsyncImageControls(){}

	@Override
	public View getContentView(){
		return contentView;
	}

	@Override
	public DataTable getTable(){
		return dataTable;
	}

	public void setDataTable(DataTable data){
		this.dataTable = data;
	}

	/**
	 * Reads the wrapped view's laid-out size, which Android reports as 0 before the first layout
	 * pass.
	 */
	@Override
	public int getHeight(){
		return contentView.getHeight();
	}

	@Override
	public int getWidth(){
		return contentView.getWidth();
	}
	
	/*
	 * This view is not a customized grid view
	 */
	public boolean isGraphView(){
		return false;
	}

	public boolean isDataRequested(){
		return dataRequested;
	}

	public void setDataRequested(boolean dataRequested){
		this.dataRequested = dataRequested;
	}

	@Override
	public void onDisplayChanged(){}

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays(){
		if(contentView instanceof IContentView){return ((IContentView)contentView).getTitleOverlays();}

		return null;
	}

}
