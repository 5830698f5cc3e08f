/*
 * Shows a graph image for a ListGridView and asks the parent for fresh data whenever the parent's
 * measured size changes. It registers itself as a global layout listener while attached to a
 * window and unregisters on detach or dispose. The last requested width and height are kept, so
 * repeated layout passes at the same size do not trigger another request.
 */
package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.GNBActivity;

public class GraphImageView extends ImageView implements ViewTreeObserver.OnGlobalLayoutListener
{
    protected ListGridView mParentView = null;
    
    /**
     * Size of the parent at the last data request; both start at 0, so the first layout with a
     * non-zero size always triggers a request.
     */
    protected int mLastGraphRequestedHeight = 0;
    protected int mLastGraphRequestedWidth = 0;
    protected boolean mDataRequested = false;
    
    protected boolean isDisposed = false;
    
    public GraphImageView(Context context, ListGridView parent)
    {
        super(context);
        mParentView = parent;
    }

    public synchronized void dispose()
    {
        isDisposed = true;
        // Unregisters here as well as on detach, so a disposed view is not called back by a later
        // layout pass.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        mParentView = null;
    }

    public synchronized boolean isDisposed()
    {
        return isDisposed;
    }

    public boolean isDataRequested()
    {
        return mDataRequested;
    }

    public void setDataRequested(boolean mDataRequested)
    {
        this.mDataRequested = mDataRequested;
    }

	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// Removing before adding keeps the listener registered once, even if the view is attached
		// again without having been detached.
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

    @Override
    public void onGlobalLayout()
    {
        // Only the graph that is the parent's current content view reacts, so hidden views of the
        // same parent do not request data.
        if(mParentView.getCurrentContentView().getContentView() == this)
        {
            mParentView.measureComplete = true;
            //request data if the dataview hasnt requested data yet or the frame height has changed (meaning
            // the gnb was removed)
           
            int currentViewHeight = mParentView.getMeasuredHeight();
            int currentViewWidth = mParentView.getMeasuredWidth();
            //if the graph image view requested itself to be drawn at this size, don't request it again
            if(currentViewHeight != mLastGraphRequestedHeight || currentViewWidth != mLastGraphRequestedWidth )
            {
                mLastGraphRequestedHeight = currentViewHeight;
                mLastGraphRequestedWidth = currentViewWidth;

                boolean shouldShowGNB = ScreenFlowManager.getInstance().shouldShowGNB();
                GNBActivity gnbActivity = ScreenFlowManager.getInstance().getGNBActivity();
                // With no GNB activity the GNB counts as rotated, so the request still goes ahead.
                boolean gnbRotated = true;
                if(gnbActivity != null)
                {
                    gnbRotated = gnbActivity.isGNBRotated();
                }

                //don't request data if gnb is not vertical
                if(!shouldShowGNB || gnbRotated)
                {
                    // Clears the flag before calling the parent, so the new request is not treated
                    // as already made.
                    setDataRequested(false);

                    mParentView.requestData( false);
                }
            }
        }
    }
}
