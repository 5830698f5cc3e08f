package com.torbera.JavaOne.ui.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup window shown next to an anchor view, closed by a touch outside it.
 */
public class CustomPopupWindow
{
	protected final View anchor;
	protected final PopupWindow window;
	protected final WindowManager windowManager;
	private View root;

	public CustomPopupWindow(View anchor)
	{
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
		window.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Readies the window for showing: the content set by setContentView, wrapping its content,
	 * focusable and closed by an outside touch (which needs a background).
	 */
	protected void preShow()
	{
		if (root == null)
			throw new IllegalStateException("setContentView was not called with a view to display.");
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setContentView(View root)
	{
		this.root = root;
		window.setContentView(root);
	}

	public void dismiss()
	{
		window.dismiss();
	}
}
