package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.SeparatorControl;
import com.torbera.JavaOne.ui.controls.StyledTextView;
import com.torbera.JavaOne.ui.layouts.VerticalLayout;
import com.torbera.JavaOne.util.Utilities;

/**
 * Selector shown as a horizontally scrolling row of tabs with only their top corners rounded.
 */
public class TabView extends SelectorView
{
	// variables
	private static final int leftRightPadding = Utilities.getScaledPixels(6);
	private static final int topBottomPadding = Utilities.getScaledPixels(3);
	
	private HorizontalScrollView scrollView;
	
	public TabView(BaseActivity activity, BaseView parentView, ListHeaderViewCollection headerView) {
		super(activity, parentView, headerView);
	}

	public void addSelectorView()
	{
		// create the main layouts and place them
		selectorView = new VerticalLayout(activity);
		
		scrollView = new HorizontalScrollView(activity);
		scrollView.setScrollbarFadingEnabled(true);
		scrollView.addView(tabWidget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// No bottom padding, so the tabs sit flush on whatever is added beneath them.
		scrollView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, 0);
		
		selectorView.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
		// if there is no header put, add in a separator to the tab views
		if (headerView == null)
		{
			// split up the colors to get the backgroundColor and borderColor
			SeparatorControl separator = new SeparatorControl(activity);
			
			separator.prepare();
			
			// App property 185 is read as a comma list: the first value is the separator
			// background color, the second its border color. Fewer than two values leaves both at
			// the default, and values past the second are ignored.
			String colors = DBConfig.getInstance().getAppPropertyString(AppProperty.TAB_SELECTED_BACKGROUND_COLORS);
			String[] colorSplit = colors.split(",");
			int backgroundColorSetting = -3355444;
			int borderColorSetting = -3355444;
			
			if (colorSplit.length > 1)
			{
				backgroundColorSetting = Utilities.IntValue(colorSplit[0]);
				
				// A parsed value of 16711935 is replaced by the same default as a missing one.
				if (backgroundColorSetting == 16711935)
				{
					backgroundColorSetting = -3355444;
				}
				
				borderColorSetting = Utilities.IntValue(colorSplit[1]);
				
				if (borderColorSetting == 16711935)
				{
					borderColorSetting = -3355444;
				}
			}
			StyleFactory.setBackgroundStyle(separator.getInnerControl(), backgroundColorSetting, borderColorSetting, 0, false);
			
			// add in the separator
			ViewGroup.LayoutParams params = separator.createLayoutParams();
			params.height = Utilities.getScaledPixels(3);
			selectorView.addView(separator.getInnerLayout(), params);
		}
		else
		{
			// add header to self
			headerView.prepare();
			
			// Scrolling is only attempted when the header has at least one form control.
			if (headerView.getAllFormControls() != null && headerView.getAllFormControls().size() > 0)
			{
				headerView.scrollToVisibleView();
			}
		}
		
		// add the selector view to the tab host
		tabHost.addView(selectorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public View createSelectorView(ViewConfig theConfig)
	{	
		ViewTab wrapperLayout = new ViewTab(activity); 
		StyledTextView textView = new StyledTextView(activity);
		textView.setText(theConfig.getDisplayName());
		
		// add in padding to better show up a margin between tabs
		textView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		
		// add in text color states and current state
		addTextStates(textView);
		
		// add in states
		StateListDrawable stateDrawable = createStateDrawable();
		textView.setBackgroundDrawable(stateDrawable);
		// The text view takes its state from its parent, so its state drawable follows the
		// ViewTab's selection.
		textView.setDuplicateParentStateEnabled(true);
		
		DBConfig configDB = DBConfig.getInstance();
		
		int inActiveColor = configDB.getAppPropertyInt(AppProperty.TAB_OUTLINE_COLOR);
		int activeColor = configDB.getAppPropertyInt(AppProperty.HEADER_ROW_BACKGROUND_COLOR);
		
		// The border layer is only built when at least one of the two colors is non-zero; a zero
		// color left in one state paints that state's border transparent.
		if (inActiveColor != 0 || activeColor != 0)
		{	
			LinearLayout innerLayout = new LinearLayout(activity);

			// add multiple states for more borders
			StateListDrawable stateDrawableBGBorder = new StateListDrawable();
			
			// the defaults for the shapes
			// add padding to corner radius so the background is the same as the connected view below
			int cornerPadding = StyleFactory.cornerRadius + Utilities.getScaledPixels(1);
			// Example: a corner radius of 4 plus one pixel scaling to 1 gives 5, so the border's
			// rounding reaches past the text background it wraps.
			float[] outerRadii = {cornerPadding, cornerPadding, cornerPadding, cornerPadding, 0, 0, 0, 0};
				
			ShapeDrawable shapeNormalBorder = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
			ShapeDrawable shapeSelectedBorder = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
			
			Paint paintBGBorderNormal = shapeNormalBorder.getPaint();
			Paint paintBGBorderSelected = shapeSelectedBorder.getPaint();
			
			addDrawableStates(stateDrawableBGBorder, shapeSelectedBorder, shapeNormalBorder, shapeNormalBorder);
				
			innerLayout.setDuplicateParentStateEnabled(true);
			
			paintBGBorderNormal.setColor(inActiveColor);
			paintBGBorderSelected.setColor(activeColor);
			
			// add in the padding for the border
			int borderPadding = StyleFactory.getBorderSize();
			// No bottom border padding, so the tab stays open towards the content beneath it.
			StyleFactory.setPadding(innerLayout, borderPadding, borderPadding, borderPadding, 0);
			innerLayout.setBackgroundDrawable(stateDrawableBGBorder);
			
			// add in the selector to the inner layout
			innerLayout.addView(textView);
			
			// add in the inner layout
			wrapperLayout.addView(innerLayout);
		}
		else
		{
			// add in the selector to the wrapper layout
			wrapperLayout.addView(textView);
		}
		
		// Right padding only, reusing the vertical padding value, leaves a gap between
		// neighbouring tabs.
		wrapperLayout.setPadding(0, 0, topBottomPadding, 0);
		
		return wrapperLayout;
	}
	
	@Override
	public float[] getShapeRadii()
	{
		// set the background to have a top radius for the corner
		return new float[]{
				StyleFactory.cornerRadius, StyleFactory.cornerRadius, 
				StyleFactory.cornerRadius, StyleFactory.cornerRadius, 
				0, 0, 0, 0};
	}
	
	@Override
	public Shape getViewShape()
	{
		// Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the top
		// two corners are rounded.
		float[] outerRadii = {
				StyleFactory.cornerRadius, StyleFactory.cornerRadius, 
				StyleFactory.cornerRadius, StyleFactory.cornerRadius, 
				0, 0, 0, 0};
		return new RoundRectShape(outerRadii, null, null);
	}

	private class ViewTab extends LinearLayout
	{
		public ViewTab(Context context)
		{
			super(context);
		}

		@Override
		public void drawableStateChanged()
		{
			// scroll the selected tab into view when it lies past the right edge
			if (isSelected() && (scrollView.getScrollX() + activity.getWidth() < this.getRight()))
			{
				// Example: scroll x 0, activity width 480 and tab right edge 600 scroll to 120,
				// lining the tab's right edge up with the screen's.
				scrollView.scrollTo(this.getRight() - activity.getWidth(), scrollView.getScrollY());
			}
			
			super.drawableStateChanged();
		}
	}
}
