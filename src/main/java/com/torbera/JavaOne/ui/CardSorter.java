/*
 * Shows adapter items as overlapping cards in a Gallery, pushing each card back along the camera's
 * z axis by its distance from the horizontal center and drawing the centered card last so it lies
 * on top. It expects a circular adapter: on each data change it selects a position near
 * Integer.MAX_VALUE/2 that is a multiple of the real item count, and getActualSelectedItemPosition
 * maps raw positions back with modulo. onPreDraw sets negative spacing once per size or data
 * change so cardCount cards fit across the width. When the screen has next/previous, it also draws
 * "n of count" with arrows under the selected card and handles taps on them.
 */
package com.torbera.JavaOne.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.torbera.JavaOne.adapter.CircularExplodingListViewAdapter;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.views.CardSorterExplodingRowView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

public class CardSorter  extends Gallery implements IHorizontallyScrollable, ViewTreeObserver.OnPreDrawListener {
	protected Camera camera = new Camera();
	private Paint paint = new Paint();
	protected CircularExplodingListViewAdapter mAdapter;
	private boolean isSpacingSet = false;
	private int cardCount;
	private int centerChildIndex;
	private boolean showArrowsAndCount;
	private Bitmap backArrow;
	private Bitmap forwardArrow;
	private int backArrowXCenter;
	private int backArrowYCenter;
	private int forwardArrowXCenter;
	private int forwardArrowYCenter;
	
	
	protected DataSetObserver mDataSetObserver;	
	/**
	 * The horizontal center of the CardSorter.
	 */
	protected int centerWidth;
	protected int centerHeight;
	
	private int savedPos;

	/**
	 * Arrow bitmaps are decoded only when showArrowsAndCount is true; dispatchDraw and
	 * onTouchEvent read them only under that same flag.
	 */
	public CardSorter(Context context, ViewConfig config, Screen screenConfig) {
		super(context);
   		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// Set the font typeface to bold
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		int padding = Utilities.getScaledPixels(config.getColumnPadding());
		setPadding(padding, getPaddingTop(), padding, getPaddingBottom());		
		setFadingEdgeLength(0);
		cardCount = getCardCount(config.getExtendedDataMode());
		showArrowsAndCount = screenConfig.menuHasNextPrevious();
		if(showArrowsAndCount){
			Resources res = context.getResources();
			backArrow = BitmapFactory.decodeResource(res, R.drawable.ic_menu_back);
			forwardArrow = BitmapFactory.decodeResource(res, R.drawable.ic_menu_forward);
		}		
	}

	public Paint getPaint() {
		return this.paint;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		//make sure to unregister from previous adapter
		if(mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		
		//and register in the new one
		mAdapter = (CircularExplodingListViewAdapter) adapter;
		if(mAdapter != null)
		{
			if(mDataSetObserver == null)
			{
				mDataSetObserver = new DataSetObserver() {
					
					@Override
					public void onChanged() {
						// Clearing the flag makes the next onPreDraw recompute card spacing for
						// the new data.
						isSpacingSet = false;
						int actualCount = mAdapter.getActualCount();
						if (actualCount == 0)
							return;
						// Example with 10 items: 1073741823 % 10 = 3, so the selection is
						// 1073741820, whose modulo is 0, the first item, with room to scroll
						// either way.
						int centerPosition = Integer.MAX_VALUE/2;
						// Make the center a multiple of the total number of items, so that we start at the beginning.
						int offset = centerPosition % actualCount;
						setSelection(centerPosition - offset );
					}					
				};				
			}
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	private void getCenterOfCardSorter() {
		// Example: width 480 with 20px padding on each side gives (480 - 40) / 2 + 20 = 240.
		centerWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		centerHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop();
	}

	@Override
	protected void onSizeChanged  (int w, int h, int oldw, int oldh) {
		getCenterOfCardSorter();
		isSpacingSet=false;
		super.onSizeChanged(w, h, oldw, oldh);		
	}
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (i == 0)
		{
			savedPos=0;
			centerChildIndex = getCenterChildIndex(childCount);
		}
		if (centerChildIndex < 0)
		{
			PyxisLog.w("Pyxis", "The selected index of the card sorter was negative!");
			return i;
		}
		if(i == childCount - 1)
			return centerChildIndex;
		if(i >= centerChildIndex)
		{
			savedPos++;
			return childCount - savedPos;
		}
		return i;
	}

	/**
	 * Picks the child whose center is nearest centerWidth; on a tie the first one wins. With no
	 * children the starting value is returned.
	 */
	private int getCenterChildIndex(int childCount) {
		int currentCenterChild = getActualSelectedItemPosition();
		int smallestDelta = -1;
		for(int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			int delta = Math.abs(this.centerWidth - CardSorter.getCenterOfView(child));
			if(smallestDelta == -1 || delta < smallestDelta)
			{
				smallestDelta = delta;
				currentCenterChild = i;
			}				
		}		
		return currentCenterChild;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first keeps a reattached view from registering the listener twice.
		getViewTreeObserver().removeOnPreDrawListener(this);
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getViewTreeObserver().removeOnPreDrawListener(this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int count = 0;
		if(this.getActualSelectedItemPosition() >= 0)
		{
			if(this.mAdapter != null && this.mAdapter.getActualCount() != 0)
			{
				if(showArrowsAndCount){

					count = mAdapter.getActualCount(); 
					if(count!=0){
						String str = (this.getActualSelectedItemPosition()+1) + " of " + count;
						View child = this.getSelectedView();
						int viewBottom = child.getBottom();
						// The text baseline sits midway between the selected card's bottom and the
						// view's bottom; e.g. height 400, card bottom 300 gives 350.
						int heightBase = ((this.getHeight() - viewBottom) / 2) + viewBottom;
			            canvas.drawText(str, this.centerWidth, heightBase, paint);
			            
			            // The back arrow's right edge lands half an arrow width left of center and
			            // the forward arrow's left edge half a width right of it. Both centers are
			            // stored for hit testing in onTouchEvent.
			            float leftX = (float) (this.centerWidth - (backArrow.getWidth() * 1.5));
			            backArrowXCenter = (int) (leftX + (backArrow.getWidth() / 2));
			            float leftY = (float) (heightBase - (backArrow.getHeight() / 1.5));
			            backArrowYCenter = (int) (leftY + (backArrow.getHeight() / 2));
			            canvas.drawBitmap(backArrow, leftX, leftY, null);
			            
			            float rightX = this.centerWidth + (forwardArrow.getWidth() / 2);
			            forwardArrowXCenter = (int) (rightX + (forwardArrow.getWidth() / 2));
			            float rightY = (float) (heightBase - (forwardArrow.getHeight() / 1.5));
			            forwardArrowYCenter = (int) (rightY + (forwardArrow.getHeight() / 2));
			            canvas.drawBitmap(forwardArrow, rightX, rightY,null);	            
			            
					}
				}			
			}
		}
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean result;
		if(!showArrowsAndCount){
			result = super.onTouchEvent(event);
		}else{
			// A tap counts when ACTION_UP falls within half the arrow width of the stored arrow
			// center; the back arrow is checked first. The stored centers stay 0 until the first
			// draw.
			double backDelta = Math.sqrt(Math.pow(event.getY()-this.backArrowYCenter, 2)+
					  					Math.pow(event.getX()-this.backArrowXCenter, 2));
			if(event.getAction() == MotionEvent.ACTION_UP && 
					backArrow.getWidth()/2 > backDelta){
				// Moves the raw position by one; the circular adapter makes neighbouring raw
				// positions wrap through the real items.
				this.setSelection(super.getSelectedItemPosition()-1);
				result = true;
			}
			else{
			
				double forwardDelta = Math.sqrt(Math.pow(event.getY()-this.forwardArrowYCenter, 2)+
	                    Math.pow(event.getX()-this.forwardArrowXCenter, 2));
				if(event.getAction() == MotionEvent.ACTION_UP && 
					forwardArrow.getWidth()/2 > forwardDelta){
					this.setSelection(super.getSelectedItemPosition()+1);
					result = true;
				}
				else
					result = super.onTouchEvent(event);
			}
		}
		
		return result;				
	}
	public int getActualSelectedItemPosition() {
		if(mAdapter == null)
			return 0;
		int numChildren = this.mAdapter.getActualCount();
		if(numChildren == 0)
			return 0;
		// Example: raw position 1073741821 with 10 items gives 1.
		return this.getSelectedItemPosition() % numChildren;
	}
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}
	//Change the transform for the current viewed matrix.
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Every child is cast to CardSorterExplodingRowView and given its distance from center. A
		// child exactly at the center keeps the cleared, identity matrix.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		int childCenter = getCenterOfView(child);

		int distToCenter = Math.abs(centerWidth - childCenter);
		CardSorterExplodingRowView cardView = (CardSorterExplodingRowView)child;
		cardView.setDistOffset(distToCenter);
		// A view directly in the middle is not transformed.
		if (childCenter != centerWidth) {
			transformView(child, t, distToCenter);
		}
		return true;
	}

	private void transformView(View child, Transformation t, int distToCenter) {

		camera.save();
		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getHeight();
		final int imageWidth = child.getWidth();
		float zoomAmount = distToCenter;
		// A positive z moves the card away from the camera, so a card 100px off center is shifted
		// 100 units back and drawn smaller.
		camera.translate(0.0f, 0.0f, zoomAmount);
		camera.getMatrix(imageMatrix);
		camera.restore();
		// Shifting by half the size before and after makes the camera transform act about the
		// card's center rather than its top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
	}
	private int getCardCount(Enums.EExtendedDataMode extendedDataMode){
		// Any other mode, including null, gives 3, so cardCount is never 1 and the spacing
		// division in onPreDraw has a nonzero divisor.
		if(extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_7
				|| extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_REFLECT_7)
			return 7;
		if(extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_5
				|| extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_REFLECT_5)
			return 5;
		return 3;
	}

	@Override
	public boolean onPreDraw() {
		if(this.getActualSelectedItemPosition() >= 0 && this.mAdapter != null && this.mAdapter.getActualCount() != 0) {
			if (!this.isSpacingSet) {
				View firstChild = this.getSelectedView();
				// Example: card width 200, cardCount 3, view width 480 gives totalSpacing 120 and
				// spacing -120 / 2 = -60. If the cards already fit, the spacing is left as it is.
				int totalSpacing = (firstChild.getWidth() * cardCount) - this.getWidth();
				if (totalSpacing > 0) {					
					// Overlap the cards so that cardCount of them fit on screen.
					int spacing = ((totalSpacing) / (cardCount - 1)) * -1;
					this.setSpacing(spacing);
				}
				this.isSpacingSet = true;
				// Force a new layout
				this.requestLayout();
				// Returning false cancels this frame; the layout just requested redraws with the
				// new spacing, and later passes return true until the flag is cleared again.
				return false;
			}
			else
				return true;
		}
		return true;
		
	}
}
