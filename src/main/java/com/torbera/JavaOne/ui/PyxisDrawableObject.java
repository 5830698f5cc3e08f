package com.torbera.JavaOne.ui;

import android.graphics.drawable.Drawable;

/**
 * A drawable together with the largest size among its states (built by
 * StyleFactory.createImageRolloverDrawable).
 */
public class PyxisDrawableObject
{
	private final Drawable myDrawable;
	private final int maxWidth;
	private final int maxHeight;

	PyxisDrawableObject(Drawable drawable, int maxWidth, int maxHeight)
	{
		this.myDrawable = drawable;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/** The drawable, or null when there is no image. */
	public Drawable getMyDrawable()
	{
		return myDrawable;
	}

	public int getMaxWidth()
	{
		return maxWidth;
	}

	public int getMaxHeight()
	{
		return maxHeight;
	}
}
