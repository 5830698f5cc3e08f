/*
 * A form control that draws a dark-gray line across the parent's full width, with thickness equal
 * to StyleFactory's border size. It holds no value and ignores the required and editable settings.
 */
package com.torbera.JavaOne.ui.controls;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;

public class SeparatorControl extends FormControl
{
	public SeparatorControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
	}
	
	public SeparatorControl(BaseActivity activity)
	{
		super(activity);
	}
	
	@Override
	protected View createInnerField()
	{
		View separator = new View(activity);
		StyleFactory.setBackgroundStyle(separator, Color.DKGRAY, Color.DKGRAY, 0, false );

		return separator;
	}
	
	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params)
	{
		//TODO separator height is not taken from DataBase
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT; 
		// The height is always the border size, whatever height is configured.
		params.height = StyleFactory.getBorderSize();
	}
	
	@Override
	public String getValue()
	{
		return null;
	}

	@Override
	public void setValue(String data) {}
	
	@Override
	public void applyStyle()
	{
		
		// When a style config exists, its font color replaces the dark gray as the line color.
		if (styleConfig != null)
		{
			value.setBackgroundColor(styleConfig.getFontColor());
		}
	}
	
	@Override
	public void setRequired(boolean isrequired) {} 
	@Override
	public void setEditable(boolean iseditable){}
}
