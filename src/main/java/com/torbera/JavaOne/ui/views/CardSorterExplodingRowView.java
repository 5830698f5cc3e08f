package com.torbera.JavaOne.ui.views;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.torbera.JavaOne.adapter.CircularExplodingListViewAdapter;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;

/**
 * One card of the card sorter (stacked cards of a list). Cards away from the centre are shaded
 * by their distance to it; in the reflecting modes each card shows a faded mirror image of its
 * lower part beneath it.
 */
public class CardSorterExplodingRowView extends ListExplodingRowView
{
	/** Part of the card's height used for the reflection. */
	private static final float REFLECTION_RATIO = 0.25f;

	private final boolean showReflection;
	private int distOffset = 0;
	private final Paint shadePaint = new Paint();
	private final Paint reflectionPaint = new Paint();

	public CardSorterExplodingRowView(BaseActivity activity, ListGridView listGridView, CircularExplodingListViewAdapter adapter, Screen screen, ViewConfig viewConfig, IDataTableRow row, int position, boolean showReflection)
	{
		super(activity, listGridView, adapter, screen, viewConfig, row, position, false, Enums.EPane.FORM);
		this.showReflection = showReflection;
		reflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		setWillNotDraw(false);
	}

	@Override
	protected boolean isCardSorter()
	{
		return true;
	}

	/** Distance in pixels from this card's centre to the sorter's centre (0 = the selected card). */
	public void setDistOffset(int distOffset)
	{
		if (this.distOffset != distOffset)
		{
			this.distOffset = distOffset;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A card takes half the width the sorter offers. CardSorter.onPreDraw overlaps the cards
		// so that its card count fits across; a card as wide as the sorter would overlap the next
		// by its whole width, and the sorter could never fill up to its right edge.
		int half = MeasureSpec.getSize(widthMeasureSpec) / 2;
		super.onMeasure(half > 0 ? MeasureSpec.makeMeasureSpec(half, MeasureSpec.EXACTLY) : widthMeasureSpec, heightMeasureSpec);
		if (showReflection)
		{
			int height = getMeasuredHeight();
			setMeasuredDimension(getMeasuredWidth(), height + (int) (height * REFLECTION_RATIO));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		int cardHeight = showReflection ? Math.round(getHeight() / (1 + REFLECTION_RATIO)) : getHeight();
		super.dispatchDraw(canvas);

		if (showReflection && cardHeight > 0)
		{
			int reflectionHeight = getHeight() - cardHeight;
			int layer = canvas.saveLayer(0, cardHeight, getWidth(), getHeight(), null);
			canvas.save();
			// mirror the card's bottom part about its lower edge
			canvas.translate(0, 2 * cardHeight);
			canvas.scale(1, -1);
			canvas.clipRect(0, cardHeight - reflectionHeight, getWidth(), cardHeight);
			super.dispatchDraw(canvas);
			canvas.restore();
			reflectionPaint.setShader(new LinearGradient(0, cardHeight, 0, getHeight(), 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawRect(0, cardHeight, getWidth(), getHeight(), reflectionPaint);
			canvas.restoreToCount(layer);
		}

		if (distOffset > 0 && getWidth() > 0)
		{
			// up to half dark one card width away from the centre
			float factor = Math.min(1f, distOffset / (float) getWidth());
			shadePaint.setColor(((int) (0x80 * factor) << 24));
			canvas.drawRect(0, 0, getWidth(), cardHeight, shadePaint);
		}
	}

	@Override
	public void updateData(IDataTableRow row, boolean force)
	{
		super.updateData(row, force);
		invalidate();
	}
}
