package com.torbera.JavaOne.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.controller.AppController;

/**
 * Applies the configuration's styles (configobjects.StyleConfig and app properties) to views,
 * text and paints.
 *
 * Sizes: the base-line text size is app property 138 in scaled pixels (sp), 14 when unset, and a
 * style's font point is an offset from it. Colours are ARGB; 0 and 0x00FF00FF (the
 * configuration's "no colour") leave the current colour or background in place. A "rollover"
 * colour or style is the one shown while pressed, selected or disabled.
 */
public class StyleFactory
{
	/** The configuration's value for "no colour". */
	private static final int NO_COLOR = 0x00FF00FF;
	private static final float DEFAULT_BASE_TEXT_SIZE = 14f;

	/** Radius of rounded corners, in pixels. */
	public static int cornerRadius = Math.round(4 * Resources.getSystem().getDisplayMetrics().density);

	/** Darkens a pressed button's image. */
	public static ColorFilter pressedFilter = new PorterDuffColorFilter(0x60000000, PorterDuff.Mode.SRC_ATOP);

	private static Bitmap errorBitmap;

	private StyleFactory()
	{
	}

	private static boolean isColor(int color)
	{
		return color != 0 && color != NO_COLOR;
	}

	/** Width of a configured border, in pixels. */
	public static int getBorderSize()
	{
		return Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density));
	}

	/* ---------------------------------------------------------------- text */

	private static float baseTextSize()
	{
		int size = DBConfig.getInstance().getAppPropertyInt(AppProperty.BASE_TEXT_SIZE);
		return size > 0 ? size : DEFAULT_BASE_TEXT_SIZE;
	}

	private static float toPixels(float sp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
	}

	public static void setBaseLineFontSize(TextView textView)
	{
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize());
	}

	public static void setBaseLineFontSize(Paint paint)
	{
		paint.setTextSize(toPixels(baseTextSize()));
	}

	/** Sets the text size to the base-line size plus offset (sp); 14 and 2 give 16. */
	public static void setFontSizeOffset(TextView textView, int offset)
	{
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize() + offset);
	}

	public static void setFontSizeOffset(Paint paint, int offset)
	{
		paint.setTextSize(toPixels(baseTextSize() + offset));
	}

	private static int typefaceStyle(boolean bold, boolean italic)
	{
		return (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
	}

	private static int underlineFlags(int flags, boolean underline)
	{
		return underline ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG;
	}

	public static void setFontTypeFace(TextView textView, boolean bold, boolean italic, boolean underline)
	{
		textView.setTypeface(Typeface.create(textView.getTypeface(), typefaceStyle(bold, italic)));
		textView.setPaintFlags(underlineFlags(textView.getPaintFlags(), underline));
	}

	public static void setFontTypeFace(Paint paint, boolean bold, boolean italic, boolean underline)
	{
		paint.setTypeface(Typeface.create(paint.getTypeface(), typefaceStyle(bold, italic)));
		paint.setFlags(underlineFlags(paint.getFlags(), underline));
	}

	/** Text colour: normalColor, and rolloverColor while pressed, selected or disabled. */
	public static void setFontColor(TextView textView, int normalColor, int rolloverColor)
	{
		if (!isColor(normalColor))
			return;
		int rollover = isColor(rolloverColor) ? rolloverColor : normalColor;
		textView.setTextColor(new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected },
						{ -android.R.attr.state_enabled }, {} },
				new int[] { rollover, rollover, rollover, normalColor }));
	}

	/** A paint has one state, so only the normal colour applies. */
	public static void setColor(Paint paint, int normalColor, int rolloverColor)
	{
		if (isColor(normalColor))
			paint.setColor(normalColor);
	}

	/* ---------------------------------------------------------------- padding and borders */

	public static void setPadding(View view, StyleConfig style)
	{
		view.setPadding(style.getPaddingLeft(), style.getPaddingTop(), style.getPaddingRight(), style.getPaddingBottom());
	}

	public static void setPadding(View view, int left, int top, int right, int bottom)
	{
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * Draws a border of the given colour around view on canvas. With zeroAlign the border follows
	 * the canvas origin (the canvas is the view's own); otherwise the view's place in its parent.
	 * The offsets move the left, top, right and bottom edges. Border style 2 is dashed, 3 dotted,
	 * any other solid. A "no colour" draws nothing.
	 */
	public static void setBorder(View view, Canvas canvas, int color, int borderStyle, boolean zeroAlign,
			int leftOffset, int topOffset, int rightOffset, int bottomOffset)
	{
		if (view == null || canvas == null || !isColor(color))
			return;
		int size = getBorderSize();
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(size);
		paint.setColor(color);
		if (borderStyle == 2)
			paint.setPathEffect(new DashPathEffect(new float[] { 4 * size, 2 * size }, 0));
		else if (borderStyle == 3)
			paint.setPathEffect(new DashPathEffect(new float[] { size, size }, 0));
		int left = zeroAlign ? 0 : view.getLeft();
		int top = zeroAlign ? 0 : view.getTop();
		float half = size / 2f;
		canvas.drawRect(left + leftOffset + half, top + topOffset + half,
				left + view.getWidth() + rightOffset - half, top + view.getHeight() + bottomOffset - half, paint);
	}

	/* ---------------------------------------------------------------- backgrounds */

	/**
	 * A top-to-bottom gradient from startColor to endColor (one of them alone gives a solid
	 * colour), with a border when borderColor is a colour and corners of cornerRadius when
	 * rounded. On a list row the pressed and selected states stay clear, so the list's selector
	 * shows. Null when there is no colour at all.
	 */
	public static Drawable createBackground(int startColor, int endColor, int borderColor, boolean rounded, boolean isOnListRow)
	{
		if (!isColor(startColor) && !isColor(endColor) && !isColor(borderColor))
			return null;
		int start = isColor(startColor) ? startColor : (isColor(endColor) ? endColor : Color.TRANSPARENT);
		int end = isColor(endColor) ? endColor : start;
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { start, end });
		if (isColor(borderColor))
			gradient.setStroke(getBorderSize(), borderColor);
		if (rounded)
			gradient.setCornerRadius(cornerRadius);
		return isOnListRow ? forListRow(gradient) : gradient;
	}

	private static Drawable forListRow(Drawable drawable)
	{
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
		states.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.TRANSPARENT));
		states.addState(new int[] {}, drawable);
		return states;
	}

	/** Sets createBackground(startColor, endColor, borderColor, rounded, false); no colour leaves the background. */
	public static void setBackgroundStyle(View view, int startColor, int endColor, int borderColor, boolean rounded)
	{
		Drawable background = createBackground(startColor, endColor, borderColor, rounded, false);
		if (background != null)
			view.setBackgroundDrawable(background);
	}

	/**
	 * Background from the styles' two background colours (or the images, which win), the
	 * rollover one while pressed, selected or disabled. Borders are drawn apart (setBorder).
	 */
	public static void setBackgroundStyle(View view, StyleConfig normalStyle, StyleConfig rolloverStyle,
			Drawable normalImage, Drawable rolloverImage, boolean rounded, boolean isOnListRow)
	{
		Drawable normal = normalImage != null ? normalImage
				: createBackground(normalStyle.getBackgroundColor(), normalStyle.getBackgroundColor2(), 0, rounded, false);
		Drawable rollover = rolloverImage;
		if (rollover == null && rolloverStyle != null)
			rollover = createBackground(rolloverStyle.getBackgroundColor(), rolloverStyle.getBackgroundColor2(), 0, rounded, false);
		if (normal == null && rollover == null)
			return;
		StateListDrawable states = new StateListDrawable();
		if (isOnListRow) {
			states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
			states.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.TRANSPARENT));
		}
		if (rollover != null) {
			states.addState(new int[] { android.R.attr.state_pressed }, rollover);
			states.addState(new int[] { android.R.attr.state_selected }, rollover);
			states.addState(new int[] { -android.R.attr.state_enabled }, rollover);
		}
		states.addState(new int[] {}, normal != null ? normal : new ColorDrawable(Color.TRANSPARENT));
		view.setBackgroundDrawable(states);
	}

	/* ---------------------------------------------------------------- images */

	/**
	 * The control's image, its rollover image while pressed, selected or focused, and the larger
	 * of their sizes.
	 */
	public static PyxisDrawableObject createImageRolloverDrawable(Control control)
	{
		Resources res = AppController.getAppContext().getResources();
		Bitmap normal = control.getDefaultImageBitmap();
		Bitmap rollover = control.getRollOverImageBitmap();
		if (normal == null && rollover == null)
			return new PyxisDrawableObject(null, 0, 0);
		StateListDrawable states = new StateListDrawable();
		int width = 0;
		int height = 0;
		if (rollover != null) {
			BitmapDrawable image = new BitmapDrawable(res, rollover);
			states.addState(new int[] { android.R.attr.state_pressed }, image);
			states.addState(new int[] { android.R.attr.state_selected }, image);
			states.addState(new int[] { android.R.attr.state_focused }, image);
			width = rollover.getWidth();
			height = rollover.getHeight();
		}
		if (normal != null) {
			states.addState(new int[] {}, new BitmapDrawable(res, normal));
			width = Math.max(width, normal.getWidth());
			height = Math.max(height, normal.getHeight());
		}
		return new PyxisDrawableObject(states, width, height);
	}

	/** A small grey cross, shown in place of an image that could not be decoded. */
	public static synchronized Bitmap getErrorBitmap()
	{
		if (errorBitmap == null) {
			errorBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(errorBitmap);
			Paint paint = new Paint();
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(2);
			canvas.drawLine(2, 2, 14, 14, paint);
			canvas.drawLine(14, 2, 2, 14, paint);
		}
		return errorBitmap;
	}
}
