package com.torbera.JavaOne.ui.controls;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;

/**
 * Shows an image: the one in the form's data for this control's column, one set as base64 text,
 * or else the control's configured default image.
 */
public class ImageControl extends FormControl
{
	protected ImageView mImageView;

	/** The image as base64 text, null when the default image is shown */
	private String mImageData;

	public ImageControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
	}

	@Override
	protected View createInnerField()
	{
		mImageView = new ImageView(activity);
		mImageView.setAdjustViewBounds(true);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setDefault();
		return mImageView;
	}

	/**
	 * Shows the image found in the context values under this control's name, or the default
	 * image when there is none.
	 */
	@Override
	public void setContextValues(IContextValues contextValues)
	{
		super.setContextValues(contextValues);
		if ((contextValues != null) && (mImageView != null))
		{
			int index = contextValues.getIndex(getControlName());
			Bitmap image = (index >= 0) ? contextValues.getImage(index) : null;
			if (image != null)
			{
				mImageData = contextValues.getImageData(index);
				mImageView.setImageBitmap(image);
			}
			else
			{
				mImageData = null;
				setDefault();
			}
		}
	}

	/** Shows the configured default image (none if the config has no image). */
	public void setDefault()
	{
		if (mImageView != null)
		{
			mImageView.setImageBitmap(controlConfig.getDefaultImageBitmap());
		}
	}

	/**
	 * @return {width, height} in pixels from the configured size, 0 where no size is configured
	 */
	public int[] getPrescribedSize()
	{
		return new int[] {
				FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, 0),
				getConfigHeight(activity, baseConfigHeight, 0) };
	}

	@Override
	public String getValue()
	{
		return mImageData;
	}

	/**
	 * @param data the image as base64 text; null, empty or undecodable text shows the default
	 */
	@Override
	public void setValue(String data)
	{
		mImageData = data;
		Bitmap image = ((data != null) && (data.length() > 0)) ? Utilities.decodeImageFromBase64(data) : null;
		if (image != null)
		{
			mImageView.setImageBitmap(image);
		}
		else
		{
			setDefault();
		}
	}
}
