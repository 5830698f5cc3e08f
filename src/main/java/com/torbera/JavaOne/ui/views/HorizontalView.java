/*
 * Builds a horizontally scrolling strip of flat, square-cornered tabs for switching views.
 * addSelectorView wraps the inherited tab widget in a HorizontalScrollView inside a vertical
 * layout, prepares any header view and adds the result to the tab host. createSelectorView makes
 * one tab per view config.
 */
package com.torbera.JavaOne.ui.views;

import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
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

public class HorizontalView extends SelectorView {

	public HorizontalView(BaseActivity context, BaseView baseView,
			ListHeaderViewCollection headerView) {
		
		super(context, baseView, headerView);
	}

	@Override
	public void addSelectorView()
	{
		selectorView = new VerticalLayout(activity);

		HorizontalScrollView scroll = new HorizontalScrollView(activity);
		scroll.setScrollbarFadingEnabled(true);
		// Relies on tabWidget and tabHost already existing before this method runs.
		scroll.addView(tabWidget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		selectorView.addView(scroll);

		if(null != headerView)
		{
			headerView.prepare();

			// Only scrolls when the header actually holds form controls.
			if (null != headerView.getAllFormControls() && headerView.getAllFormControls().size() > 0)
			{
				headerView.scrollToVisibleView();
			}
		}

		// Stretches the tab strip to the full width when the tabs are narrower than the scroll
		// view.
		scroll.setFillViewport(true);
        
        tabHost.addView(selectorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

/**
 * Function for creating a view to place in the host.
 * @return the view
 */
	@Override
	public View createSelectorView(ViewConfig viewConfig) {
		LinearLayout linearLayout = new LinearLayout(activity);
        StyledTextView textView = new StyledTextView(activity);
        String tabName = viewConfig.getShortName();
        // Falls back to the display name when the short name is null or empty.
        if (tabName == null || tabName.length() <= 0)
        {
        	tabName = viewConfig.getDisplayName();
        }
        textView.setText(tabName);	
        // The same scaled value of 3 is used for horizontal and vertical padding.
        int horizontalPadding = Utilities.getScaledPixels(3);
        int vertPadding = horizontalPadding;
        textView.setPadding(horizontalPadding, vertPadding, horizontalPadding, vertPadding);		
        textView.setGravity(Gravity.CENTER);		
        textView.setLines(1);
        
        addTextStates(textView);
        StateListDrawable btnDrawable = createStateDrawable();

        textView.setBackgroundDrawable(btnDrawable);

        // The label takes its pressed and selected state from the enclosing layout, so the state
        // drawable follows the tab's state.
        textView.setDuplicateParentStateEnabled(true);
        
        linearLayout.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // One scaled pixel of left padding separates each tab from its neighbour.
        linearLayout.setPadding(Utilities.getScaledPixels(1), 0, 0, 0);

        return linearLayout;
	}

	@Override
	public float[] getShapeRadii(){
		// Eight zero radii, one x and y pair per corner, give square corners.
		return new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		}


	@Override
	public Shape getViewShape() 
	{
		return new RectShape();
	}
}
