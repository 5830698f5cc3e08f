package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.ui.controls.FormRegion;

/**
 * Inner layout of a form control (label and value). While sharing, its children show its pressed,
 * selected and focused state, so touching anywhere on the control highlights the whole control,
 * and a collapsible region holding the control is shown selected while the control is pressed or
 * focused. Controls that handle their own states (text fields, buttons) call
 * {@link #stopSharing()}.
 */
public class SelectionSharingView extends RelativeLayout
{
	private boolean sharing = true;
	private FormRegion hostingRegion;

	public SelectionSharingView(Context context)
	{
		super(context);
		setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewAdded(View parent, View child)
			{
				if (sharing)
				{
					child.setDuplicateParentStateEnabled(true);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child)
			{
			}
		});
	}

	/** The collapsible region this control sits in; it shares the control's selection. */
	public void setHostingFormRegion(FormRegion region)
	{
		this.hostingRegion = region;
	}

	/** From now on the children keep their own states and the region is left alone. */
	public void stopSharing()
	{
		sharing = false;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).setDuplicateParentStateEnabled(false);
		}
		refreshDrawableState();
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		if (sharing && hostingRegion != null)
		{
			View regionView = hostingRegion.getInnerLayout();
			if (regionView != null && regionView != this)
			{
				regionView.setSelected(isPressed() || isFocused());
			}
		}
	}
}
