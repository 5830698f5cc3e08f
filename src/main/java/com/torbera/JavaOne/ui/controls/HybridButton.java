package com.torbera.JavaOne.ui.controls;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;

/**
 * The button of a ButtonControl whose config has an image: the image with a caption on the side
 * given by the control's caption location (none, left, top, right or bottom). The image and
 * caption follow the button's pressed and focused states.
 */
public class HybridButton extends LinearLayout
{
	private final ButtonControl mFormElement;

	/** Guards against re-entry, since the inner layout may pass the states back to this button */
	private boolean settingInnerLayout;

	/**
	 * Builds the image and the caption and hands them to the control, which sets the caption
	 * text and the image padding.
	 */
	public HybridButton(BaseActivity activity, Control controlConfig, StyleConfig styleConfig,
			StyleConfig rolloverStyleConfig, ButtonControl formElement)
	{
		super(activity);
		mFormElement = formElement;
		setGravity(Gravity.CENTER);
		// Borders are drawn in dispatchDraw.
		setWillNotDraw(false);

		ImageView image = new ImageView(activity);
		image.setImageDrawable(StyleFactory.createImageRolloverDrawable(controlConfig).getMyDrawable());
		image.setDuplicateParentStateEnabled(true);
		formElement.setImageView(image);

		int captionLocation = formElement.getCaptionLocation();
		if (captionLocation == ButtonControl.CAPTION_NONE)
		{
			addView(image);
			return;
		}

		StyledTextView caption = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		caption.setGravity(Gravity.CENTER);
		caption.setDuplicateParentStateEnabled(true);
		formElement.setTextView(caption);

		boolean vertical = (captionLocation == ButtonControl.CAPTION_TOP) || (captionLocation == ButtonControl.CAPTION_BOTTOM);
		setOrientation(vertical ? VERTICAL : HORIZONTAL);
		// Any other location puts the caption on the left.
		if ((captionLocation == ButtonControl.CAPTION_RIGHT) || (captionLocation == ButtonControl.CAPTION_BOTTOM))
		{
			addView(image);
			addView(caption);
		}
		else
		{
			addView(caption);
			addView(image);
		}
	}

	/** Passes the pressed and selected states on to the control's inner layout. */
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Also called from the View constructor, before the control is set.
		View innerLayout = (mFormElement != null) ? mFormElement.getInnerLayout() : null;
		if ((innerLayout != null) && !settingInnerLayout)
		{
			settingInnerLayout = true;
			innerLayout.setSelected(isSelected() || isFocused());
			innerLayout.setPressed(isPressed());
			settingInnerLayout = false;
		}
	}

	/** Draws the control's borders, in the rollover style while pressed, selected or focused. */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		StyleConfig style = mFormElement.getStyleConfig();
		if ((isPressed() || isSelected() || isFocused()) && (mFormElement.getRollOverStyleConfig() != null))
		{
			style = mFormElement.getRollOverStyleConfig();
		}
		FormFactory.setBorders(canvas, mFormElement, style, null, true);
		super.dispatchDraw(canvas);
	}
}
