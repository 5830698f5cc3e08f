/*
 * Keeps the app's recently visited list as a singleton over a persistent cache of RecentItem named
 * "RECENTITEMS". The cache is capped by the MAX_RECENT_TEMS app property. addOrUpdate stamps a new
 * item with the current time. It replaces an existing item with the same ID, or else evicts the
 * oldest item when the cap is reached. getData turns the cached items into a DataTable whose
 * columns follow a view's controls, plus a key column, sorted newest first. getItemAt looks an
 * item up by that key.
 */
package com.torbera.JavaOne.localobjects;

import android.content.Intent;
import android.text.format.Time;

import com.torbera.JavaOne.cache.PersistentCache;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;

public class RecentItemController {
	/**
	 * Created on the first getInstance call.
	 */
	private static RecentItemController _instance = null;
	private PersistentCache<RecentItem> recentItems;
	private int maxRecentItems = 10;
	private int maxRecentItemAge = 0;

	private RecentItemController(){
		// The cache starts with the default limit of 10; Init then replaces it with the configured
		// value.
		recentItems = new PersistentCache<RecentItem>("RECENTITEMS", maxRecentItems, maxRecentItemAge, false);
		Init();
	}

	/**
	 * Can be called again later; it re-reads the property and updates both the field and the
	 * cache's size limit.
	 */
	public void Init(){		
		// The configured limit is applied to both the field and the cache's size limit.
		maxRecentItems = DBConfig.getInstance().getAppPropertyInt(AppProperty.MAX_RECENT_TEMS);
		if (this.recentItems != null){
			recentItems.setMaxSize(maxRecentItems);
		}
	}

	public static RecentItemController getInstance(){
		if (_instance == null){
			_instance = new RecentItemController();
		}
		return _instance;
	}

	public void addOrUpdate(String screenName, String viewName, Intent activityIntent, String title, String activityTag){		
		Time now = new Time();
		now.setToNow();
		
		// Building the item also adds the recent-item marker extra to the caller's intent.
		RecentItem item = new RecentItem(screenName, viewName, activityIntent, now, title, activityTag);
		String key = item.getID();
		// An existing key is removed and put again, so the item gets the new time and the count
		// stays the same. Eviction happens only for new keys. For example, with a cap of 10 and 10
		// stored items, a new key evicts the oldest and the list stays at 10.
		if (recentItems.contains(key)){
			recentItems.remove(key);
		}else if(recentItems.size() >= maxRecentItems) {
			removeLeastRecentlyAccessedItem();
		}

		recentItems.put(item);
	}

	private void removeLeastRecentlyAccessedItem() {
		// Linear scan that keeps the item with the earliest access time. Because after() is
		// strict, ties keep the item seen first.
		RecentItem removeCandidate = null;
		for(RecentItem item : recentItems.getAll()){
			if (removeCandidate == null)
			{
				removeCandidate = item;
				continue;
			}
			
			if (removeCandidate.getLastAccessedTime().after(item.getLastAccessedTime()))
			{
				removeCandidate = item;
				continue;
			}			
		}
		
		// The candidate stays null only when the cache is empty.
		if (removeCandidate != null)
			recentItems.remove(removeCandidate.getID());
	}

	public RecentItem getItemAt(String itemID){
		RecentItem item = null;
		if (recentItems != null) 
		{
			item = recentItems.get(itemID);		
		}
		return item;
	}

	public DataTable getData(ScreenAndView recentItemSV){
		DataTable result = new DataTable();
		{
			ArrayConfigCollection<Control> controls = recentItemSV.getView().getControls();
			for(int c = 0; c < controls.size(); c++){
				Control control = controls.getItemAt(c);
				DataTableColumn column = result.newColumn();
				String controlName = control.getControlName();
				// Renamed so that the fill loop below writes the tick string into this column and
				// the sort step can find it.
				if (null != controlName && controlName.equals("RVI_ACCESS_DATE"))
					controlName = "RVI_ACCESS_DATE_sort";
				
				column.setName(controlName);
				column.setLabel(control.getLabel());
				// RVI_ICON gets the byte-array type; every other control column is a string.
				if (null != controlName && controlName.equals("RVI_ICON"))
					column.setDataType(DataTableColumn.TYPE_BYTE_ARRAY);
				else
					column.setDataType(DataTableColumn.TYPE_STRING);
			}
			// Always appended last; it holds each item's ID, which getItemAt takes as its
			// argument.
			DataTableColumn column = result.newColumn();
			column.setName("RVI_ACTIVITY_KEY");
			column.setLabel("RVI_ACTIVITY_KEY");
			column.setDataType(DataTableColumn.TYPE_STRING);
		}

		// With no items, the table is returned with columns only, no rows, no digest and no sort.
		if (recentItems != null && recentItems.size() != 0){
			String value = null;
			int columnCount = result.getColumnCount();
			int rowIndex = 0;
			for(RecentItem item : recentItems.getAll()){
				if (item != null){
					result.newRow();
					for(int j = 0; j < columnCount; j++){
						DataTableColumn column = result.getColumn(j);
						value = null; 
						// Columns whose names match none of these get a null value.
						if (column.getName().equals("RVI_TITLE_TEXT")){
							value = item.getTitle();
						}else if(column.getName().equals("RVI_SUBTITLE")){
							value = item.getSubTitle();							
						}else if(column.getName().equals("RVI_ACCESS_DATE_sort")){							
							value = item.getLastAccessedTimeString();
						}else if(column.getName().equals("RVI_ICON")){
							value = item.getIcon();
						}else if(column.getName().equals("RVI_ACTIVITY_KEY")){
							value = item.getID();
						}
						
						// Image cells store the index returned by addImage for the icon value; all
						// other cells store the text directly.
						if (column.isImage()){
							int imageIndex = result.addImage(value);							
							result.getCell(j, rowIndex).setImageIndex(imageIndex);
						}else{
							result.getCell(j, rowIndex).setValue(value);
						}
					}
					// Counted apart from the loop because null items produce no row.
					rowIndex++;
				}
			}
			result.setResponseDigest(String.valueOf(result.hashCode()));
			result.clearSortColumns();
			// Adding the tick column and then reversing the sort puts the latest access first.
			if(result.hasColumn("RVI_ACCESS_DATE_sort")){
				result.addSortColumn("RVI_ACCESS_DATE_sort");
				result.reverseSort();
			}			
		}
		return result;
	}

	public void clearRecentItems(){
		recentItems.removeAll();
	}
}
