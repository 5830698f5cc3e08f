package com.torbera.JavaOne.controller;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.ArrayList;

/**
 * The bounded stack of screens the user can go back to, oldest first. Screens are matched by
 * BaseActivity.equals, that is by activity tag. A screen leaving the stack through a prune, a
 * reset or the size bound is finished with finishFromBackstack, so it closes without touching
 * the stack again; a screen leaving through remove (its own finish) is only dropped.
 */
public class ScreenBackstack
{
	private final ArrayList<BaseActivity> entries = new ArrayList<BaseActivity>();
	private int maxSize;

	public ScreenBackstack(int maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * Puts a screen on top. The screen already on the stack moves to the top, and another screen
	 * with its tag is finished, as the new one replaces it. A screen marked for death, or one whose
	 * configuration keeps it off the backstack (other than the startup screen), is finished
	 * instead. Past the size bound the oldest screen other than the login screen is finished and
	 * dropped.
	 */
	public void push(BaseActivity activity)
	{
		if (activity == null)
			return;
		ArrayList<BaseActivity> toFinish = new ArrayList<BaseActivity>();
		synchronized (this) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				BaseActivity entry = entries.get(i);
				if (entry == activity)
					entries.remove(i);
				else if (entry.equals(activity))
					toFinish.add(entries.remove(i));
			}
			Screen screen = activity.getScreenConfig();
			if (activity.isMarkedForDeath()
					|| (screen != null && !screen.isAddToBackStack() && !activity.isStartupScreen())) {
				toFinish.add(activity);
			} else {
				entries.add(activity);
				trim(toFinish);
			}
		}
		finishAll(toFinish);
	}

	/** The screen on top, or null when the stack is empty. */
	public synchronized BaseActivity peek()
	{
		return entries.isEmpty() ? null : entries.get(entries.size() - 1);
	}

	/** Drops the topmost entry equal to the activity, without finishing it. */
	public synchronized void remove(BaseActivity activity)
	{
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).equals(activity)) {
				entries.remove(i);
				return;
			}
		}
	}

	/** Position (0 = oldest) of the topmost screen with this activity tag, -1 when there is none. */
	public synchronized int contains(String screenTag)
	{
		if (screenTag == null)
			return -1;
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (screenTag.equals(entries.get(i).getActivityTag()))
				return i;
		}
		return -1;
	}

	/**
	 * Drops the topmost screen with this tag and every screen above it. With restartActivities
	 * they are also finished, so navigating to the tag again starts a new screen; without it (the
	 * GNB, which keeps its own tabs) they are only dropped.
	 */
	public void pruneFromScreenTag(String screenTag, boolean restartActivities)
	{
		ArrayList<BaseActivity> pruned = new ArrayList<BaseActivity>();
		synchronized (this) {
			int index = contains(screenTag);
			if (index < 0)
				return;
			while (entries.size() > index) {
				pruned.add(entries.remove(entries.size() - 1));
			}
		}
		PyxisLog.d("PyxisBackstack", "Pruned " + pruned.size() + " screens from " + screenTag);
		if (restartActivities)
			finishAll(pruned);
	}

	/** Finishes and drops every screen protected by the given content authentication screen. */
	public void pruneProtectedScreens(int authScreenID)
	{
		ArrayList<BaseActivity> pruned = new ArrayList<BaseActivity>();
		synchronized (this) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				Screen screen = entries.get(i).getScreenConfig();
				if (screen != null && screen.getAuthenticationScreenID() == authScreenID)
					pruned.add(entries.remove(i));
			}
		}
		finishAll(pruned);
	}

	/** Finishes every screen but the oldest login screen, which stays as the only entry. */
	public void resetBackstackToLoginScreen()
	{
		ArrayList<BaseActivity> dropped = new ArrayList<BaseActivity>();
		synchronized (this) {
			BaseActivity login = null;
			for (BaseActivity activity : entries) {
				if (login == null && activity instanceof LoginActivity)
					login = activity;
				else
					dropped.add(activity);
			}
			entries.clear();
			if (login != null)
				entries.add(login);
		}
		finishAll(dropped);
	}

	/** Finishes every screen, the login screen included, and empties the stack. */
	public void clearAndFinish()
	{
		ArrayList<BaseActivity> all;
		synchronized (this) {
			all = new ArrayList<BaseActivity>(entries);
			entries.clear();
		}
		finishAll(all);
	}

	/**
	 * The screen below the given one, or the top screen when the given one is not on the stack
	 * (it is the current screen); null when nothing is below it.
	 */
	public synchronized BaseActivity getActivityBefore(BaseActivity activity)
	{
		int index = entries.lastIndexOf(activity);
		if (index < 0)
			return peek();
		return index > 0 ? entries.get(index - 1) : null;
	}

	public synchronized int getSize()
	{
		return entries.size();
	}

	/** Changes the bound, finishing the oldest screens that no longer fit. */
	public void setMaxSize(int maxSize)
	{
		ArrayList<BaseActivity> toFinish = new ArrayList<BaseActivity>();
		synchronized (this) {
			this.maxSize = maxSize;
			trim(toFinish);
		}
		finishAll(toFinish);
	}

	/** Moves the oldest screens other than the login screen to toFinish while the stack is too big. */
	private void trim(ArrayList<BaseActivity> toFinish)
	{
		int i = 0;
		while (entries.size() > maxSize && i < entries.size()) {
			if (entries.get(i) instanceof LoginActivity)
				i++;
			else
				toFinish.add(entries.remove(i));
		}
	}

	private static void finishAll(ArrayList<BaseActivity> activities)
	{
		for (BaseActivity activity : activities) {
			activity.finishFromBackstack();
		}
	}
}
