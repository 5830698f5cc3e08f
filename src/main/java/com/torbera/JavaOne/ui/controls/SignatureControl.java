/*
 * Wraps a SignatureView drawing surface in a container control, with an image button in the
 * top-right corner that clears the drawing. The button is added once creation finishes, then
 * removed or re-added as editability toggles, and clicks clear only while the control is editable.
 * getValue returns the drawing as base64-encoded PNG only when the control is dirty; setValue
 * ignores incoming data.
 */
package com.torbera.JavaOne.ui.controls;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.ui.views.SignatureView;
import com.torbera.JavaOne.util.Utilities;

import java.io.ByteArrayOutputStream;

public class SignatureControl extends FormControlContainer
{
	private SignatureView signatureView;
	private ImageView clearButton;
	
	public SignatureControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
	}

	@Override
	protected View createInnerField()
	{
    	// styleConfig must be non-null here; its font color and point size are passed to
    	// SignatureView.
    	signatureView = new SignatureView(activity,
				styleConfig.getFontColor(), styleConfig.getFontPoint(), this);
    	return signatureView;
	}
	
	@Override
	public void setEditable(boolean iseditable)
	{
		boolean waseditable = isEditable();
		
		super.setEditable(iseditable);
		
		signatureView.setClickable(iseditable);
		
		// Only real transitions add or remove the button, so repeating the same state changes
		// nothing. The button must already exist, which onCreationFinished ensures.
		if (iseditable && !waseditable)
		{
			// The parent check avoids adding a view that already has a parent, which Android
			// rejects with IllegalStateException.
			if(clearButton.getParent() == null)
			{
				addClearButton();
				mInnerLayout.requestLayout();
			}
		}
		else if (!iseditable && waseditable)
		{
			mInnerLayout.removeView(clearButton);
		}
	}
	
	@Override
	public String getValue()
	{
		// Returns null when the control is not dirty and an empty string when it is dirty but has
		// no bitmap.
		if (!isDirty())
		{
			return null;
		}
		
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();

		Bitmap bitmap = signatureView.getBitmap();
		
		if(bitmap != null)
		{
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			return Utilities.toBase64String(ostream.toByteArray());
		}

		return "";
	
	}

	@Override
	public void setValue(String data)
	{

	}
	
	@Override
	protected RelativeLayout.LayoutParams createInnerControlParams()
	{
		return new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void setWidthAndHeightParams(
			android.view.ViewGroup.LayoutParams params)
	{
		params.height = getConfigHeight(activity, baseConfigHeight,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected View createRightImage()
	{
		return null;
	}
	
	@Override
	public void onCreationFinished()
	{
		value.setClickable(true);
		addClearButton();
	}
	
	/**
	 * Margin of 5 scaled pixels from the top and right edges.
	 */
	private static final int buttonPadding = Utilities.getScaledPixels(5.0F); 
	private void addClearButton()
	{
		// The button is created only once and reused each time it is re-added.
		if(clearButton == null)
		{
			clearButton = new ImageView(activity);
			clearButton.setImageResource(R.drawable.signature_clear);
			clearButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v)
				{
					if(isEditable())
						signatureView.clear();
				}
				
			});
		}
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.setMargins(0, buttonPadding, buttonPadding, 0);
		
		mInnerLayout.addView(clearButton, layoutParams);
	}
}
