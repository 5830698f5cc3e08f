package com.torbera.JavaOne.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.controls.AsyncImageView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

/**
 * Gallery of image views pushed in or out along z by their distance from the center. The selected
 * row's name is drawn below and fades as it leaves the center.
 */
public class Carousel extends Gallery {
	protected Camera camera = new Camera();
	protected Paint paint = new Paint();
	/**
	 * The maximum angle the Image will be rotated.
	 */
	protected int maxRotationAngle = 70;

	/**
	 * The maximum zoom on the center View. A negative number will bring the view closer to the user.
	 */
	protected int maxZoom = -150;

	/**
	 * The horizontal center of the Carousel.
	 */
	protected int centerWidth;

	protected int centerHeight;

	protected boolean drawDebugLines = false;

	private static final String CAROUSEL_NAME = "CarouselName";
	/**
	 * The number of pixels to height the text off the bottom of the carousel.
	 */
	protected int textOffsetY;

	public Carousel(Context context) {
		super(context);
		// Makes the Gallery call getChildStaticTransformation for each child.
		setStaticTransformationsEnabled(true);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// Set the font typeface to bold
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		this.setTextOffset(10);

		if (drawDebugLines) {
			Paint paint = new Paint();
			paint.setColor(Color.YELLOW);

			PaintDrawable draw = new PaintDrawable() {
				@Override
				public void draw(Canvas canvas) {
					int width = Carousel.this.getWidth();
					int height = Carousel.this.getHeight();

					canvas.drawLines(new float[] {
							0, 1, width, 1,
							0, height / 4, width, height / 4,
							0, height / 2, width, height / 2,
							0, height * 3 / 4, width, height * 3 / 4,
							0, height - 1, width, height - 1,

							1, 0, 1, height,
							width / 4, 0, width / 4, height,
							width / 2, 0, width / 2, height,
							width * 3 / 4, 0, width * 3 / 4, height,
							width - 1, 0, width - 1, height,
					}, paint);
				}

			};
			this.setBackgroundDrawable(draw);
		}
	}

	public int getMaxRotationAngle() {
		return maxRotationAngle;
	}

	/**
	 * The maximum rotation angle that the Carousel Views will be turned, when they reach the left and right edge of the Carousel, respectively.
	 * 
	 * @param maxRotationAngle
	 *            a positive number...
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		this.maxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public int getTextOffset() {
		return textOffsetY;
	}

	/**
	 * This is the number of pixels to height the text off the bottom of the Carousel.
	 * 
	 * @param textOffsetY
	 */
	public void setTextOffset(int textOffsetY) {
		// The offset is scaled, then the font's bottom metric is added so descenders stay above
		// the offset.
		textOffsetY = Utilities.getScaledPixels(textOffsetY);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int textHeight = Math.round(metrics.bottom);
		this.textOffsetY = textOffsetY + textHeight;
	}

	public Paint getPaint() {
		return this.paint;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		AsyncImageView view = (AsyncImageView) this.getSelectedView();
		if (view != null) {
			
			IDataTableRow row = view.getDataRow();
			if (row != null) {
				String name = row.valueAtColumn(CAROUSEL_NAME);
				// Falls back to column 1 when the named column gives null.
				if (name == null)
					name = row.valueAtIndex(1);

				if (name != null && name.length() > 0) {
					int textY = this.getHeight() - this.textOffsetY;
					int alpha = 255;
					int childCenter = getCenterOfView(view);

					// A view in the center keeps full alpha.
					if (childCenter != this.centerWidth) {
						int width = view.getWidth();
						int halfWidth = width / 2;
						int centerToSide = Math.abs(this.centerWidth - childCenter);
						float ratio = (float) (centerToSide) / (float) (halfWidth);
						// Alpha falls linearly from 255 at the center to 0 at half the view's
						// width away. For example, 50 off with a half width of 100 gives 127.
						alpha = Math.max(0, (int) ((1 - ratio) * 255));
					}

					this.paint.setAlpha(alpha);
					canvas.drawText(name, this.centerWidth, textY, this.paint);

					if (drawDebugLines) {
						canvas.drawLine(this.getLeft(), textY, this.getRight(), textY, this.paint);
					}
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		getCenterOfCarousel();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void getCenterOfCarousel() {
		centerWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		centerHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		int childCenter = getCenterOfView(child);

		// The view is directly in the middle, so give it the base zoom only.
		if (childCenter == centerWidth) {
			transformImageBitmap((ImageView) child, t, 0);
		}
		else {
			int halfWidth = child.getWidth() / 2;
			int centerToSide = Math.abs(centerWidth - childCenter);

			int rotationAngle;
			// The view is on the Carousel and should be rotated as normal.
			if (centerToSide < halfWidth) {
				float ratio = (float) (centerToSide) / (float) (halfWidth);
				// The angle is proportional to the distance. For example, 40 off with a half width
				// of 100 gives 0.4 * 70 = 28.
				rotationAngle = (int) (ratio * maxRotationAngle);
				if (rotationAngle > maxRotationAngle)
					rotationAngle = maxRotationAngle;
			}
			// The view is off the Carousel, so make it be maxRotationAngle.
			else
				rotationAngle = maxRotationAngle;

			// If the view is to the right of the center, make the rotationAngle negative.
			if (childCenter > centerWidth)
				rotationAngle = -rotationAngle;

			transformImageBitmap((ImageView) child, t, rotationAngle);
		}

		return true;
	}

	private void transformImageBitmap(ImageView child, Transformation t, float rotationAngle) {

		camera.save();
		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getHeight();
		final int imageWidth = child.getWidth();
		// As the angle of the view gets less, zoom in
		float zoomAmount = (float) (maxZoom + (Math.abs(rotationAngle) * 4.5));

		camera.translate(0.0f, 0.0f, zoomAmount);
		camera.getMatrix(imageMatrix);
		camera.restore();
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		// Only a NullPointerException is caught, and any other exception still propagates.
		try {
			result = super.onTouchEvent(event);
		} catch (NullPointerException e) {
			// Swallow a NullPointerException from the Gallery's touch handling and treat the event as handled.
			PyxisLog.e("Pyxis", e.toString());
			result = true;
		}
		return result;
	}
}
