/*
 * Shows the selector as a centred, horizontally scrolling row of rounded bubbles, one per view.
 * addSelectorView nests the tab widget in a centring layout, inside a horizontal scroll view,
 * inside a padded vertical layout. It then prepares the optional header view and adds the whole
 * layout to the tab host. createSelectorView builds each bubble, and getViewShape supplies its
 * rounded outline using the radii from getShapeRadii.
 */
package com.torbera.JavaOne.ui.views;

import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.StyledTextView;
import com.torbera.JavaOne.ui.layouts.VerticalLayout;
import com.torbera.JavaOne.util.Utilities;

/**
 * Selector shown as a centred row of fully rounded "bubbles", one per view (PAGE and BUBBLE modes).
 */
public class BubbleView extends SelectorView
{
	public BubbleView(BaseActivity activity, BaseView baseView, ListHeaderViewCollection headerView)
	{
		super(activity, baseView, headerView);
	}

	@Override
	protected void addSelectorView()
	{
		selectorView = new VerticalLayout(activity);
		int padding = Utilities.getScaledPixels(3);
		selectorView.setPadding(padding, padding, padding, padding);

		HorizontalScrollView scroll = new HorizontalScrollView(activity);
		scroll.setScrollbarFadingEnabled(true);
		// Fill viewport stretches the centring layout to the scroll view's width, so a short row
		// sits in the middle instead of at the left edge.
		scroll.setFillViewport(true);
		LinearLayout centred = new LinearLayout(activity);
		centred.setGravity(Gravity.CENTER_HORIZONTAL);
		centred.addView(tabWidget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		scroll.addView(centred, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		selectorView.addView(scroll);

		if (headerView != null)
		{
			headerView.prepare();
			// The header scrolls only when it holds at least one form control; a null control list
			// is skipped.
			if (headerView.getAllFormControls() != null && headerView.getAllFormControls().size() > 0)
			{
				headerView.scrollToVisibleView();
			}
		}

		tabHost.addView(selectorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected View createSelectorView(ViewConfig viewConfig)
	{
		LinearLayout bubble = new LinearLayout(activity);
		StyledTextView textView = new StyledTextView(activity);
		String name = viewConfig.getShortName();
		// A null or empty short name falls back to the display name.
		if (name == null || name.length() == 0)
		{
			name = viewConfig.getDisplayName();
		}
		textView.setText(name);
		textView.setLines(1);
		textView.setGravity(Gravity.CENTER);
		int horizontal = Utilities.getScaledPixels(10);
		int vertical = Utilities.getScaledPixels(3);
		textView.setPadding(horizontal, vertical, horizontal, vertical);
		addTextStates(textView);
		textView.setBackgroundDrawable(createStateDrawable());
		// The text view takes its pressed and selected state from the bubble layout, so its state
		// drawable follows the tab.
		textView.setDuplicateParentStateEnabled(true);

		bubble.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bubble.setPadding(Utilities.getScaledPixels(2), 0, Utilities.getScaledPixels(2), 0);
		return bubble;
	}

	@Override
	protected float[] getShapeRadii()
	{
		// The eight values are an x and y radius for each of the four corners; making them equal
		// gives every corner the same circular arc.
		float r = Utilities.getScaledPixels(12);
		return new float[] { r, r, r, r, r, r, r, r };
	}

	@Override
	protected Shape getViewShape()
	{
		// Null inset and inner radii make the shape a filled rounded rectangle with no hole.
		return new RoundRectShape(getShapeRadii(), null, null);
	}
}
