package com.torbera.JavaOne.ui.controls;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;

import java.util.ArrayList;

/**
 * A collapsible region of a form (a COLLAPSIBLE_FIELD). Its view is a header showing the label,
 * which expands and collapses the region when clicked, above a body holding the inner layouts of
 * the elements placed in the region. The views exist from construction, so elements can be added
 * before {@link #prepare()} runs.
 */
public class FormRegion extends AbstractFormElement
{
	private final ArrayList<IFormElement> childControls = new ArrayList<IFormElement>();

	/** Header and body, one above the other; this is {@link #value} */
	private LinearLayout regionLayout;

	/** Holds the inner layouts of the child elements */
	private LinearLayout body;

	/** Shown in the header when the region has no label */
	private String defaultLabelText;

	private boolean expanded = true;

	/**
	 * Builds the region's views and registers the region with its data view, where
	 * getFormRegionById finds it. A region in no other region is placed in the data view at once:
	 * FormFactory places only regions nested in a region (and controls).
	 */
	public FormRegion(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
		value = buildLayout();
		// The id prepare() gives the view, so views placed below it can refer to it already.
		value.setId(getID());
		if (parentDataView != null)
		{
			if (!parentDataView.formRegionsArray.contains(this))
			{
				parentDataView.formRegionsArray.add(this);
			}
			placeInDataView();
		}
	}

	/** Places a region that is in no other region in the parent data view. */
	private void placeInDataView()
	{
		if ((getSectionControlID() <= 0) && (parentDataView != null))
		{
			parentDataView.addControl(this);
		}
	}

	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		childControls.clear();
		regionLayout = null;
		body = null;
		super.dispose();
	}

	@Override
	public void init()
	{
	}

	@Override
	protected View createInnerField()
	{
		return buildLayout();
	}

	/** Builds the header and body once; later calls return the same layout. */
	private LinearLayout buildLayout()
	{
		if (regionLayout == null)
		{
			regionLayout = new LinearLayout(activity);
			regionLayout.setOrientation(LinearLayout.VERTICAL);

			label = new StyledTextView(activity, labelStyleConfig, labelRolloverStyleConfig);
			label.setText(getHeaderText());
			label.setClickable(true);
			label.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setExpanded(!expanded);
				}
			});
			regionLayout.addView(label, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			body = new LinearLayout(activity);
			body.setOrientation(LinearLayout.VERTICAL);
			regionLayout.addView(body, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			showExpandedState();
		}
		return regionLayout;
	}

	private String getHeaderText()
	{
		return TextUtils.isEmpty(labelString) ? defaultLabelText : labelString;
	}

	/** Shows or hides the body and points the header arrow accordingly. */
	private void showExpandedState()
	{
		body.setVisibility(expanded ? View.VISIBLE : View.GONE);
		label.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				expanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float, 0);
	}

	/**
	 * @param text the header text used while the region has no label
	 */
	public void setDefaultLabelText(String text)
	{
		defaultLabelText = text;
		if (label != null)
		{
			label.setText(getHeaderText());
		}
	}

	@Override
	public void setLabel(String labelText)
	{
		super.setLabel(labelText);
		if (label != null)
		{
			label.setText(getHeaderText());
		}
	}

	/**
	 * Places an element in the region, below the elements already there.
	 */
	public void addControl(IFormElement element)
	{
		addControl(element, null);
	}

	/**
	 * Places an element in the region with the given size and margins. An element added again
	 * is moved to the end.
	 */
	public void addControl(IFormElement element, RelativeLayout.LayoutParams layoutParams)
	{
		childControls.remove(element);
		childControls.add(element);
		attach(element, layoutParams);
	}

	/**
	 * Puts the region back in place after its data view removed all views: the region in its data
	 * view (unless it is in another region), its elements in its body in the order they were
	 * added, keeping their sizes.
	 */
	public void addMyViews()
	{
		buildLayout();
		placeInDataView();
		for (IFormElement element : childControls)
		{
			attach(element, null);
		}
	}

	private void attach(IFormElement element, ViewGroup.MarginLayoutParams layoutParams)
	{
		View child = element.getInnerLayout();
		if (child == null)
		{
			return;
		}
		buildLayout();
		if (layoutParams == null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
		{
			layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
		}
		LinearLayout.LayoutParams params = (layoutParams != null)
				? new LinearLayout.LayoutParams(layoutParams)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (child.getParent() instanceof ViewGroup)
		{
			((ViewGroup) child.getParent()).removeView(child);
		}
		body.addView(child, params);
	}

	@Override
	public ArrayList<IFormElement> getChildControls()
	{
		return new ArrayList<IFormElement>(childControls);
	}

	@Override
	public boolean isExpanded()
	{
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		if (body != null)
		{
			showExpandedState();
		}
	}

	/**
	 * A region is empty when none of its elements is visible, so "hide if empty" hides a region
	 * whose elements are all hidden.
	 */
	@Override
	protected boolean isEmpty()
	{
		for (IFormElement element : childControls)
		{
			if (element.getVisibility() == View.VISIBLE)
			{
				return false;
			}
		}
		return true;
	}

	/** A region has no value of its own. */
	@Override
	public String getValue()
	{
		return null;
	}

	@Override
	public void setValue(String data)
	{
	}

	public int getInnerLayoutRightBound()
	{
		return getInnerLayout().getRight();
	}
}
