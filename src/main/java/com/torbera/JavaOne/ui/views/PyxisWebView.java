package com.torbera.JavaOne.ui.views;

import android.view.MotionEvent;
import android.webkit.WebView;

import com.torbera.JavaOne.ui.activity.BaseActivity;

/**
 * Web view of an HTML control. Inside a scrolling form it keeps the gesture once a touch starts
 * on it, so the page can be panned and zoomed without the form scrolling instead.
 */
public class PyxisWebView extends WebView
{
	public PyxisWebView(BaseActivity activity)
	{
		super(activity);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (getParent() != null)
		{
			int action = event.getAction();
			getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(event);
	}
}
