package com.torbera.JavaOne.ui.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.SignatureControl;

/**
 * Signature pad of a {@link SignatureControl}: the finger's strokes are drawn onto a bitmap the
 * size of the view, in the control's font colour with a width from its font point size. Each
 * stroke (and a clear) makes the control dirty; the control saves {@link #getBitmap()} as a PNG.
 * Strokes are taken only while the view is clickable (the control is editable).
 */
public class SignatureView extends View
{
	private final SignatureControl control;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Path path = new Path();
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private float lastX;
	private float lastY;

	public SignatureView(BaseActivity activity, int penColor, int penSize, SignatureControl control)
	{
		super(activity);
		this.control = control;
		paint.setColor(penColor != 0 ? penColor : Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		float density = activity.getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(Math.max(2f, (penSize > 0 ? penSize : 8) / 4f * density));
		setMinimumHeight(Math.round(100 * density));
		setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0)
		{
			Bitmap old = bitmap;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
			if (old != null)
			{
				bitmapCanvas.drawBitmap(old, 0, 0, null);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (bitmap != null)
		{
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isClickable() || !isEnabled())
		{
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (getParent() != null)
				{
					// keep a scrolling parent from taking the stroke
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				path.reset();
				path.moveTo(x, y);
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				commitStroke();
				break;
			case MotionEvent.ACTION_CANCEL:
				commitStroke();
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	/** Draws the current stroke onto the bitmap; the signature has changed. */
	private void commitStroke()
	{
		if (bitmapCanvas != null)
		{
			bitmapCanvas.drawPath(path, paint);
		}
		path.reset();
		if (getParent() != null)
		{
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		control.setDirty();
	}

	/** Erases the signature. */
	public void clear()
	{
		path.reset();
		if (bitmap != null)
		{
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		control.setDirty();
		invalidate();
	}

	/**
	 * The signature on a white background, the size of the view; null before the view has a size.
	 */
	public Bitmap getBitmap()
	{
		if (bitmap == null)
		{
			return null;
		}
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return result;
	}
}
