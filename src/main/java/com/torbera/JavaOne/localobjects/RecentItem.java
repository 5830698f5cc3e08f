/*
 * Records one entry of the recently visited list: the intent that opened a screen, its title, its
 * tag and when it was last accessed. Screen and view IDs are resolved each time they are asked
 * for. A non-empty name is looked up through DBConfig; otherwise the "ScreenID" or "ViewID" string
 * extra on the stored intent is used; -1 means neither was available. The item is Serializable,
 * but its Time field is transient, so writeObject and readObject carry it as milliseconds after
 * the default fields. getActivityIntent brings the intent's ID extras in line with the resolved
 * IDs before returning it.
 */
package com.torbera.JavaOne.localobjects;

import android.content.Intent;
import android.text.format.Time;

import com.torbera.JavaOne.cache.Cacheable;
import com.torbera.JavaOne.common.PyxIntent;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.util.mpTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RecentItem implements Cacheable, Serializable{
	private static final long serialVersionUID = -330255063178742039L;
	/**
	 * Intent extra key formed from this package's name plus ".fromRecentActivity".
	 */
	public static final String recentItemKey = (RecentItem.class.getPackage().getName() + ".fromRecentActivity");

	private String viewName;
	private String screenName;
	private PyxIntent activityIntent;
	/**
	 * Not written by default serialization; writeObject and readObject store it as a long count of
	 * milliseconds.
	 */
	private transient Time lastAccessedTime;
	private String activityTag;
	private String title;
	private String id;
	
	public RecentItem(String screenName, String viewName, Intent activityIntent, Time lastAccessedTime, String title, String tag){
		this.activityTag = tag;
		this.lastAccessedTime = lastAccessedTime;
		// Adding the extra so that when this activityIntent is relaunched we know it is coming from the recents screen. 
		activityIntent.putExtra(recentItemKey, "true");
		// The marker extra is put on the caller's Intent object itself before it is wrapped, so
		// the caller's intent is changed as well.
		this.activityIntent = new PyxIntent(activityIntent);
		this.title = title;
		this.screenName = screenName; 
		this.viewName = viewName;
		// Must run after screenName, viewName and activityIntent are set, because the IDs are
		// resolved from them. For example, tag "orders" with screen 3 and view 7 gives
		// "orders-3-7".
		this.id = String.format("%s-%d-%d", tag, getScreenID(), getViewID());
	}
	
	/**
	 * Reads in the same order writeObject writes: the default fields first, then the access time
	 * as milliseconds, rebuilt into a new Time.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        long lastAccessedMillis = ois.readLong();
        this.lastAccessedTime = new Time();
        this.lastAccessedTime.set(lastAccessedMillis);
    }
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeLong(this.lastAccessedTime.toMillis(false));
    }
	
	public String getActivityTag() {
		return this.activityTag;
	}

	public String getSubTitle() {
		// Resolves the screen config from the current screen ID and returns the display name of
		// the resolved view.
		Screen screen = DBConfig.getInstance().getScreenConfig(this.getScreenID());
		ViewConfig view = screen.getView(this.getViewID());
		return view.getDisplayName();
	}

	public String getTitle() {
		return this.title;
	}

	public String getIcon() {
		return activityIntent.getStringExtra("com.torbera.JavaOne.extra.MenuIcon");
	}
	
	public String getLastAccessedTimeString() {
		// Milliseconds are converted to ticks by mpTime. RecentItemController.getData uses this
		// string as the sortable access-date value.
		return Long.toString(mpTime.convertMillisecondsToTicksGMT(this.lastAccessedTime.toMillis(false)));
	}

	public Time getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setLastAccessedTime(Time lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	public Intent getActivityIntent() {
		// Missing extras parse to -1. If a name now resolves to a different ID than the one stored
		// in the intent, the extras are rewritten before the Android intent is returned.
		if(this.getViewID() != parseIDExtra(activityIntent.getStringExtra("ViewID")) || 
				this.getScreenID() != parseIDExtra(activityIntent.getStringExtra("ScreenID"))){
			this.activityIntent.updateScreenAndViewID(this.getScreenID(), this.getViewID());
		}
		return activityIntent.getAndroidIntent();
	}

	private static int parseIDExtra(String value){
		// A null or empty value gives -1, the same default used by getViewID and getScreenID.
		// Non-numeric text throws NumberFormatException.
		return (value != null && value.length() > 0) ? Integer.parseInt(value) : -1;
	}

	public ScreenAndView getScreenAndView(){	
		return new ScreenAndView(this.getScreenID(), this.getViewID());
	}
	
	public int getViewID(){
		int viewID = -1;
		// A non-empty view name takes precedence over the intent's ViewID extra.
		if (viewName != null && viewName.length() > 0)
		{
			viewID = DBConfig.getInstance().getViewIDByName(viewName);
		}
		else
		{
			String viewIDStr = activityIntent.getStringExtra("ViewID");
			if (viewIDStr != null && viewIDStr.length() > 0)
				viewID = Integer.parseInt(viewIDStr);
		}
		return viewID;
	}
	
	public int getScreenID() {
		int screenID = -1;
		// A non-empty screen name takes precedence over the intent's ScreenID extra.
		if (screenName != null && screenName.length() > 0)
		{
			screenID = DBConfig.getInstance().getScreenIDByName(screenName);
		}
		else
		{
			String screenIDStr = activityIntent.getStringExtra("ScreenID");
			if (screenIDStr != null && screenIDStr.length() > 0)
				screenID = Integer.parseInt(screenIDStr);
		}
		return screenID;
	}

	@Override
	public String getCacheKey() {
		// The cache key is the tag-screen-view id, so two items with the same tag, screen and view
		// share one cache slot.
		return id; 
	}

	public String getID(){
		return id;
	}

}
