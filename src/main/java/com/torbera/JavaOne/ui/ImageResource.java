package com.torbera.JavaOne.ui;

import android.graphics.Bitmap;

/**
 * An image the configuration may carry (banner, title background, about image...): the
 * configured bitmap when there is one, otherwise the packaged drawable resource.
 */
public class ImageResource
{
	private final Bitmap bitmap;
	private final int resId;

	public ImageResource(Bitmap bitmap, int resId)
	{
		this.bitmap = bitmap;
		this.resId = resId;
	}

	/** The configured image, or null to show the resource. */
	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public int getResId()
	{
		return resId;
	}
}
