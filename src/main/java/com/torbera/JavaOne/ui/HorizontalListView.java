/*
 * Lays out one row per adapter item side by side and scrolls them by moving the rows, not the
 * view, by a pixel offset. The data observer rebuilds every row. onMeasure sizes the rows and the
 * list height, onLayout totals the content width and clamps the offset, and layoutRows places the
 * rows from that offset. Drags change the offset directly. On release, a fling passes the offset
 * and velocity to the dynamics, and a runnable posted each animation frame reads the position back
 * until it comes to rest. A touch that never passes the touch slop clicks the row under it.
 */
package com.torbera.JavaOne.ui;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.torbera.JavaOne.adapter.ListViewAdapter;
import com.torbera.JavaOne.ui.activity.BaseActivity;

/**
 * A list whose rows stand side by side and scroll sideways by dragging and flinging (the fling
 * runs on a ScrollDynamics). A tap on a row performs the item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> implements IHorizontallyScrollable
{
	/**
	 * Thresholds handed to dynamics.isAtRest; the fling loop stops reposting once it reports rest
	 * with them.
	 */
	private static final float VELOCITY_TOLERANCE = 1f;
	private static final float POSITION_TOLERANCE = 0.5f;

	private final boolean expand;
	private final int touchSlop;
	private ListAdapter adapter;
	private ScrollDynamics dynamics;
	private int spacing;
	private int marginLeft, marginTop, marginRight, marginBottom;
	private int configuredHeight;

	/** How far the rows are scrolled to the left, in pixels. */
	private float scrollPosition;
	private int contentWidth;
	private float touchStartX;
	private float touchLastX;
	private boolean dragging;
	private VelocityTracker velocityTracker;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetRows();
		}

		@Override
		public void onInvalidated() {
			resetRows();
		}
	};

	/**
	 * Each frame advances the dynamics to the current time and applies its position through
	 * scrollTo, which clamps it to 0..maxScroll. startTouch removes this runnable, so a new touch
	 * stops a running fling.
	 */
	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			if (dynamics == null)
				return;
			dynamics.update(System.currentTimeMillis());
			scrollTo(dynamics.getPosition());
			if (!dynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE))
				postOnAnimation(this);
		}
	};

	/**
	 * @param expand true to stretch every row to the list's height
	 */
	public HorizontalListView(BaseActivity activity, boolean expand)
	{
		super(activity);
		this.expand = expand;
		this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter)
	{
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		scrollPosition = 0;
		resetRows();
	}

	public void setAdapter(ListViewAdapter newAdapter)
	{
		setAdapter((ListAdapter) newAdapter);
	}

	/** No row is ever selected. */
	@Override
	public View getSelectedView()
	{
		return null;
	}

	/** Scrolls the row at position to the left edge. */
	@Override
	public void setSelection(int position)
	{
		// Positions index children because resetRows adds one child per item in order. getLeft
		// already includes marginLeft minus the offset. With marginLeft 10, offset 50 and left
		// 260, the target is 300, which puts the row's left edge back at the margin.
		if (position >= 0 && position < getChildCount())
			scrollTo(getChildAt(position).getLeft() - marginLeft + scrollPosition);
	}

	/**
	 * Without dynamics, fling returns at once and a released drag just stops.
	 */
	public void setDynamics(SimpleDynamics newDynamics)
	{
		dynamics = newDynamics;
	}

	/** Gap between rows, in pixels. */
	public void setSpacing(int newSpacing)
	{
		spacing = newSpacing;
		requestLayout();
	}

	public void setMargin(int left, int top, int right, int bottom)
	{
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		requestLayout();
	}

	/**
	 * The host's configured height: any value but 0 makes the list take the height it is given
	 * instead of the height of its tallest row.
	 */
	public void setConfiguredHeight(int height)
	{
		configuredHeight = height;
		requestLayout();
	}

	/* ---------------------------------------------------------------- rows */

	private void resetRows()
	{
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// Each row is built anew with no view to reuse. addViewInLayout skips a layout
				// request per row, so one requestLayout follows the loop.
				View row = adapter.getView(i, null, this);
				LayoutParams params = row.getLayoutParams();
				if (params == null)
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				addViewInLayout(row, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int givenHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The height is taken as given when the parent demands it exactly, or when a configured
		// height is set and the parent gives a bound.
		boolean fixedHeight = heightMode == MeasureSpec.EXACTLY
				|| (configuredHeight != 0 && heightMode != MeasureSpec.UNSPECIFIED);
		int rowHeight = Math.max(0, givenHeight - marginTop - marginBottom);
		int rowHeightSpec = expand && fixedHeight
				? MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			// Widths are unconstrained, so each row keeps its natural width and the content can be
			// wider than the list.
			row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), rowHeightSpec);
			tallest = Math.max(tallest, row.getMeasuredHeight());
		}
		int height = fixedHeight ? givenHeight : tallest + marginTop + marginBottom;
		// Without a fixed height, rows are measured a second time to stretch them to the tallest
		// row's height.
		if (expand && !fixedHeight) {
			// stretch the rows to the tallest one
			for (int i = 0; i < getChildCount(); i++) {
				View row = getChildAt(i);
				row.measure(MeasureSpec.makeMeasureSpec(row.getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Example: margins 10 and 10, three rows 100 wide, spacing 5 gives 20 + 300 + 10 = 330. In
		// a list 200 wide, maxScroll is then 130.
		contentWidth = marginLeft + marginRight;
		for (int i = 0; i < getChildCount(); i++)
			contentWidth += getChildAt(i).getMeasuredWidth() + (i > 0 ? spacing : 0);
		// Fewer rows or a wider list can shrink maxScroll below the old offset.
		scrollPosition = Math.max(0, Math.min(scrollPosition, maxScroll()));
		layoutRows();
	}

	private float maxScroll()
	{
		return Math.max(0, contentWidth - getWidth());
	}

	private void layoutRows()
	{
		int x = marginLeft - Math.round(scrollPosition);
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			row.layout(x, marginTop, x + row.getMeasuredWidth(), marginTop + row.getMeasuredHeight());
			x += row.getMeasuredWidth() + spacing;
		}
	}

	private void scrollTo(float position)
	{
		scrollPosition = Math.max(0, Math.min(position, maxScroll()));
		layoutRows();
		invalidate();
	}

	/* ---------------------------------------------------------------- touch */

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// ACTION_DOWN only records the start and returns false, so rows still get taps. A move
		// beyond the slop takes the gesture, and onTouchEvent then relies on the start recorded
		// here.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(event);
			return false;
		case MotionEvent.ACTION_MOVE:
			return Math.abs(event.getX() - touchStartX) > touchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Without an adapter the list ignores touches and lets them pass.
		if (adapter == null)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getX() - touchStartX) > touchSlop)
				dragging = true;
			if (dragging)
				scrollTo(scrollPosition + touchLastX - event.getX());
			touchLastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Pixels per second. The sign is flipped because the offset grows opposite to the
				// finger's motion.
				velocityTracker.computeCurrentVelocity(1000);
				fling(-velocityTracker.getXVelocity());
			} else {
				clickRowAt(event.getX(), event.getY());
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		default:
			break;
		}
		return true;
	}

	private void startTouch(MotionEvent event)
	{
		// A running fling stops as soon as a new touch begins.
		removeCallbacks(flingStep);
		touchStartX = event.getX();
		touchLastX = touchStartX;
		dragging = false;
	}

	private void endTouch()
	{
		dragging = false;
		if (velocityTracker != null) {
			// The tracker is released after every gesture and obtained again on its next event.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void fling(float velocity)
	{
		if (dynamics == null)
			return;
		// Bounds keep the fling within the same range that scrollTo clamps to.
		dynamics.setMinPosition(0);
		dynamics.setMaxPosition(maxScroll());
		dynamics.setState(scrollPosition, velocity, System.currentTimeMillis());
		postOnAnimation(flingStep);
	}

	/**
	 * The first row whose bounds contain the point is clicked, and a point between rows does
	 * nothing. The adapter is non-null here because onTouchEvent returned early without one.
	 */
	private void clickRowAt(float x, float y)
	{
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (x >= row.getLeft() && x < row.getRight() && y >= row.getTop() && y < row.getBottom()) {
				performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
	}
}
