package com.torbera.JavaOne.ui.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One action of a QuickAction popup: title, icon, click listener and layout orientation
 * (QuickAction.VERTICAL or HORIZONTAL).
 */
public class QuickActionItem
{
	private final String title;
	private final Drawable icon;
	private final View.OnClickListener listener;
	private final int orientation;

	public QuickActionItem(String title, Drawable icon, View.OnClickListener listener, int orientation)
	{
		this.title = title;
		this.icon = icon;
		this.listener = listener;
		this.orientation = orientation;
	}

	/** The title, or null for an icon only. */
	public String getTitle()
	{
		return title;
	}

	/** The icon, or null for a title only. */
	public Drawable getIcon()
	{
		return icon;
	}

	public View.OnClickListener getListener()
	{
		return listener;
	}

	public int getOrientation()
	{
		return orientation;
	}
}
