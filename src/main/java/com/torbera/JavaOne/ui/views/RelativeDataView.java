package com.torbera.JavaOne.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.FormRegion;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;

import java.util.ArrayList;

/**
 * Shows one row of data through the form controls of a view config. The controls are built by
 * {@link FormFactory} in {@link #prepare()} and stacked top to bottom in config order; elements
 * inside a collapsible region are laid out by their region. When scrollable, the content view is
 * a ScrollView around this layout.
 */
public abstract class RelativeDataView extends RelativeLayout implements IContentView
{
	protected final BaseActivity activity;
	protected final BaseView baseView;
	protected final Screen screenConfig;
	protected final ViewConfig viewConfig;
	protected final int screenId;
	protected final int viewId;
	protected final int hostId;

	/** Every FormControl of the pane, in config order (regions are not FormControls). */
	protected FormControl[] formControls = new FormControl[0];
	/** Every element placed in this view or one of its regions, in the order added. */
	protected final ArrayList<IFormElement> formElementsArray = new ArrayList<IFormElement>();
	/** The collapsible regions of this view. */
	public final ArrayList<FormRegion> formRegionsArray = new ArrayList<FormRegion>();

	/** The row shown; null before the first update. */
	protected IContextValues mContextValues;
	/** The table handed to {@link #updateData(DataTable)}, kept for {@link #getTable()}. */
	protected DataTable dataTable;
	/** Set by a ListBuilderControl once its value is part of the context values. */
	public boolean includesScreenHostContextValues = false;

	protected Enums.EPane paneTypeToUse = Enums.EPane.FORM;
	protected boolean isDisposed = false;
	protected boolean isExtendedDataRow = false;
	protected boolean isHorizontallyScrollable = false;
	protected boolean isListBuilder = false;
	protected String myLayoutTask = "";
	protected String myReLayoutTask = "";

	private final ArrayList<DummyRelativeLayout> titleOverlays = new ArrayList<DummyRelativeLayout>();
	private boolean scrollable = false;
	private ScrollView scrollView;
	private boolean prepared = false;
	private boolean finishedAddingControls = false;
	private boolean rulesChanged = false;
	private boolean requestFocusFlag = false;

	public RelativeDataView(BaseActivity activity, BaseView baseView, Screen screenConfig, ViewConfig viewConfig)
	{
		super(activity);
		this.activity = activity;
		this.baseView = baseView;
		this.screenConfig = screenConfig;
		this.viewConfig = viewConfig;
		this.screenId = (screenConfig != null) ? screenConfig.getID() : 0;
		this.viewId = (viewConfig != null) ? viewConfig.getID() : 0;
		this.hostId = (baseView != null && baseView.host != null) ? baseView.host.getID() : -1;
		if (baseView != null)
		{
			this.paneTypeToUse = baseView.paneType;
		}
	}

	/**
	 * Builds the controls of the pane (on the first call) or re-adds the existing ones (later
	 * calls), lays them out, then runs {@link #onPrepareFinish()}.
	 */
	public void prepare()
	{
		ArrayConfigCollection<Control> controls = (viewConfig != null) ? viewConfig.getControls() : null;
		if (!prepared)
		{
			prepared = true;
			if (controls != null)
			{
				formControls = FormFactory.addControls(controls, this, activity, baseView, paneTypeToUse);
			}
		}
		else
		{
			removeAllViews();
			if (controls != null)
			{
				FormFactory.addExistingControls(this, controls, paneTypeToUse);
			}
			// regions in no other region are placed by themselves, not by FormFactory
			for (FormRegion region : formRegionsArray)
			{
				View view = region.getInnerLayout();
				if (region.getSectionControlID() <= 0 && view != null && view.getParent() == null)
				{
					addControl(region);
				}
			}
		}
		finishedAddingControls = true;
		relayout();

		if (scrollable && scrollView == null)
		{
			scrollView = new ScrollView(activity);
			scrollView.setFillViewport(true);
			scrollView.addView(this, new ScrollView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		onPrepareFinish();
	}

	/** Runs at the end of {@link #prepare()}; nothing by default. */
	protected void onPrepareFinish()
	{
	}

	public boolean isFinishedAddingControls()
	{
		return finishedAddingControls;
	}

	/** Only takes effect before {@link #prepare()} builds the content view. */
	public void setScrollable(boolean scrollable)
	{
		this.scrollable = scrollable;
	}

	@Override
	public View getContentView()
	{
		return (scrollView != null) ? scrollView : this;
	}

	public void addControl(IFormElement element)
	{
		addControl(element, null);
	}

	/**
	 * Places an element's layout in this view, below the element placed before it. Regions are
	 * registered so their children can find them.
	 */
	public void addControl(IFormElement element, RelativeLayout.LayoutParams params)
	{
		if (element == null)
		{
			return;
		}
		if (element instanceof FormRegion && !formRegionsArray.contains(element))
		{
			formRegionsArray.add((FormRegion) element);
		}
		if (!formElementsArray.contains(element))
		{
			formElementsArray.add(element);
		}

		View view = element.getInnerLayout();
		if (view == null)
		{
			return;
		}
		if (params == null)
		{
			ViewGroup.LayoutParams current = view.getLayoutParams();
			params = (current instanceof RelativeLayout.LayoutParams)
					? (RelativeLayout.LayoutParams) current
					: new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		if (view.getId() == View.NO_ID)
		{
			view.setId(View.generateViewId());
		}

		placeBelow(lastPlacedView(view), params);
		if (element instanceof AbstractFormElement)
		{
			((AbstractFormElement) element).setMyOriginalRules(params.getRules().clone());
		}

		ViewParent parent = view.getParent();
		if (parent != this)
		{
			if (parent instanceof ViewGroup)
			{
				((ViewGroup) parent).removeView(view);
			}
			addView(view, params);
		}
		else
		{
			view.setLayoutParams(params);
		}
	}

	/** A control created hidden (GONE); it is kept in the stack so it can be shown later. */
	public void addInvisibleControl(FormControl control)
	{
		addControl(control, control.createLayoutParams());
	}

	/** The last element view that is a direct child of this view, other than the given one. */
	private View lastPlacedView(View except)
	{
		for (int i = formElementsArray.size() - 1; i >= 0; i--)
		{
			View v = formElementsArray.get(i).getInnerLayout();
			if (v != null && v != except && v.getParent() == this)
			{
				return v;
			}
		}
		return null;
	}

	/** Anchors a view's params below the previous view, or to the top when there is none. */
	private static void placeBelow(View previous, RelativeLayout.LayoutParams params)
	{
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		params.addRule(RelativeLayout.BELOW, 0);
		if (previous == null)
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else
		{
			params.addRule(RelativeLayout.BELOW, previous.getId());
		}
	}

	/**
	 * Restacks the element views top to bottom (a GONE view takes no room, RelativeLayout anchors
	 * past it), e.g. after a control or a hosted screen was shown or hidden.
	 */
	public void relayout()
	{
		View previous = null;
		for (IFormElement element : formElementsArray)
		{
			View v = element.getInnerLayout();
			if (v == null || v.getParent() != this)
			{
				continue;
			}
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			RelativeLayout.LayoutParams params = (lp instanceof RelativeLayout.LayoutParams)
					? (RelativeLayout.LayoutParams) lp
					: new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			placeBelow(previous, params);
			v.setLayoutParams(params);
			previous = v;
		}
		rulesChanged = false;
		requestLayout();
		invalidate();
	}

	public void setRulesChanged(boolean changed)
	{
		this.rulesChanged = changed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (rulesChanged)
		{
			relayout();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/* ----------------------------------------------------------- data */

	/** Shows the first row of the table, or no row for an empty or null table. */
	public void updateData(DataTable table)
	{
		this.dataTable = table;
		IContextValues row = (table != null && table.getRowCount() > 0) ? table.getRow(0) : null;
		updateData(row);
	}

	/** Fills every control of the pane from the row (null: defaults), then applies the rules. */
	public void updateData(IContextValues contextValues)
	{
		this.mContextValues = contextValues;
		if (viewConfig != null && viewConfig.getControls() != null && baseView != null)
		{
			FormFactory.updateData(viewConfig.getControls(), contextValues, this, baseView, viewConfig.getID(),
					activity.isUploadStatusActivity());
		}
		relayout();
	}

	/**
	 * Fills the controls from a list row. Unless forced, a row already shown is not applied again.
	 * The controls do not write back to the list adapter while they are filled.
	 */
	public void updateData(IDataTableRow row, boolean force)
	{
		if (!force && row != null && row == mContextValues)
		{
			return;
		}
		for (FormControl control : formControls)
		{
			control.stopUpdateAdapter(true);
		}
		try
		{
			updateData(row);
		}
		finally
		{
			for (FormControl control : formControls)
			{
				control.stopUpdateAdapter(false);
			}
		}
	}

	public IContextValues getContextValues()
	{
		return mContextValues;
	}

	/** The current values of the named controls, as a one-row table. */
	public IDataTableRow getCurrentValues()
	{
		DataTableRow row = new DataTableRow(new DataTable(), 0, 0);
		for (FormControl control : formControls)
		{
			String name = control.getControlName();
			if (name != null && name.length() > 0)
			{
				row.setValue(name, control.getValue());
			}
		}
		return row;
	}

	@Override
	public DataTable getTable()
	{
		if (dataTable != null)
		{
			return dataTable;
		}
		return (mContextValues instanceof IDataTableRow) ? ((IDataTableRow) mContextValues).getTable() : null;
	}

	/** Sets the base view's title from the title control's value in the row (or its default). */
	public void setFormTitleOverride(Control titleControlConfig)
	{
		String text = valueFor(titleControlConfig);
		if (text != null && baseView != null)
		{
			baseView.overrideTitleText(text, viewId);
		}
	}

	/** Sets the base view's status text from the status control's value (or its default). */
	public void setFormStatusOverride(Control statusControlConfig)
	{
		String text = valueFor(statusControlConfig);
		if (text != null && baseView != null)
		{
			baseView.setStatusText(text);
		}
	}

	private String valueFor(Control control)
	{
		if (control == null)
		{
			return null;
		}
		String value = (mContextValues != null) ? mContextValues.getValue(control.getControlName()) : null;
		return (value != null) ? value : control.getUploadDefault();
	}

	/* ----------------------------------------------------------- lookups */

	public FormControl getFormControlById(int id)
	{
		for (FormControl control : formControls)
		{
			if (control != null && control.getID() == id)
			{
				return control;
			}
		}
		return null;
	}

	public FormRegion getFormRegionById(int id)
	{
		for (FormRegion region : formRegionsArray)
		{
			if (region.getID() == id)
			{
				return region;
			}
		}
		return null;
	}

	/** Looks in this view first, then in the form views hosted by its screen hosts. */
	public AbstractFormElement findFormControlWithinScreenHosts(int id)
	{
		AbstractFormElement found = getFormControlById(id);
		if (found == null)
		{
			found = getFormRegionById(id);
		}
		for (int i = 0; found == null && i < getHosts().size(); i++)
		{
			BaseView hosted = getHosts().get(i).getBaseView();
			if (hosted instanceof IFormView)
			{
				RelativeDataView inner = ((IFormView) hosted).getCurrentDataView();
				if (inner != null)
				{
					found = inner.findFormControlWithinScreenHosts(id);
				}
			}
		}
		return found;
	}

	/** The controls of the pane followed by its regions. */
	public ArrayList<IFormElement> getAllFormControls()
	{
		ArrayList<IFormElement> all = new ArrayList<IFormElement>(formControls.length + formRegionsArray.size());
		for (FormControl control : formControls)
		{
			all.add(control);
		}
		all.addAll(formRegionsArray);
		return all;
	}

	/** The controls that bind to a column (those with a control name). */
	public Object getAllFormControlsWithName()
	{
		ArrayList<IFormElement> named = new ArrayList<IFormElement>();
		for (IFormElement element : getAllFormControls())
		{
			String name = element.getControlName();
			if (name != null && name.length() > 0)
			{
				named.add(element);
			}
		}
		return named;
	}

	public ArrayList<ScreenHostControl> getHosts()
	{
		ArrayList<ScreenHostControl> hosts = new ArrayList<ScreenHostControl>();
		for (FormControl control : formControls)
		{
			if (control instanceof ScreenHostControl)
			{
				hosts.add((ScreenHostControl) control);
			}
		}
		return hosts;
	}

	public BaseView getBaseView()
	{
		return baseView;
	}

	public BaseView getParentBaseView()
	{
		return baseView;
	}

	public Screen getScreenConfig()
	{
		return screenConfig;
	}

	public ViewConfig getViewConfig()
	{
		return viewConfig;
	}

	/** Top of the hosting screen host within its own parent; 0 when not hosted. */
	public int getHostTop()
	{
		if (baseView == null || baseView.host == null)
		{
			return 0;
		}
		View hostLayout = baseView.host.getInnerLayout();
		return (hostLayout != null) ? hostLayout.getTop() : baseView.host.getTop();
	}

	/* ----------------------------------------------------------- title overlays */

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays()
	{
		return titleOverlays;
	}

	/** Registers the dummy titles of the hosted screens with this view. */
	public void addTitleOverlays()
	{
		for (ScreenHostControl host : getHosts())
		{
			BaseView hosted = host.getBaseView();
			if (hosted != null && hosted.dummyTitleView != null && !titleOverlays.contains(hosted.dummyTitleView))
			{
				hosted.dummyTitleView.setImmediateDataView(this);
				titleOverlays.add(hosted.dummyTitleView);
			}
		}
	}

	/* ----------------------------------------------------------- events */

	/** Tells every control which control was touched. */
	public void onControlTouched(int controlID)
	{
		for (FormControl control : formControls)
		{
			control.onControlTouched(controlID);
		}
	}

	/** Scrolls this view's scroll view, or asks the hosting screen host to scroll. */
	public void scrollView(int scrollY, int parentScrollViewHeight)
	{
		if (scrollView != null)
		{
			scrollView.smoothScrollTo(0, scrollY);
		}
		else if (baseView != null && baseView.host != null)
		{
			baseView.host.scrollView(scrollY + getHostTop(), parentScrollViewHeight);
		}
	}

	/** Focus goes to the first focusable control once this view is in a window. */
	public void setRequestFocusFlag()
	{
		requestFocusFlag = true;
		if (getWindowToken() != null)
		{
			requestFocusOnFirstControl();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (requestFocusFlag)
		{
			requestFocusOnFirstControl();
		}
	}

	private void requestFocusOnFirstControl()
	{
		requestFocusFlag = false;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isDisposed)
				{
					requestFocus(View.FOCUS_DOWN);
				}
			}
		});
	}

	@Override
	public void onDisplayChanged()
	{
		for (FormControl control : formControls)
		{
			control.onSizeChanged();
		}
		for (ScreenHostControl host : getHosts())
		{
			if (host.getBaseView() != null)
			{
				host.getBaseView().onDisplayChanged();
			}
		}
		relayout();
	}

	public void onSizeChanged(int w, int h)
	{
		for (FormControl control : formControls)
		{
			control.onSizeChanged();
		}
		rulesChanged = true;
	}

	public void onPostCreate()
	{
		for (ScreenHostControl host : getHosts())
		{
			if (host.getBaseView() != null)
			{
				host.getBaseView().onPostCreate();
			}
		}
	}

	public void onPause()
	{
		for (ScreenHostControl host : getHosts())
		{
			if (host.getBaseView() != null)
			{
				host.getBaseView().onPause();
			}
		}
	}

	public void onResume()
	{
		for (ScreenHostControl host : getHosts())
		{
			if (host.getBaseView() != null)
			{
				host.getBaseView().onResume();
			}
		}
	}

	/** Redraws the controls so image controls load their pictures. */
	public void requestAsyncImages()
	{
		for (FormControl control : formControls)
		{
			control.refresh();
		}
	}

	@Override
	public void resetAllAsyncImageControls()
	{
		for (ScreenHostControl host : getHosts())
		{
			host.resetAllAsyncImageControls();
		}
	}

	public synchronized void dispose()
	{
		isDisposed = true;
		for (IFormElement element : formElementsArray)
		{
			if (element instanceof AbstractFormElement)
			{
				((AbstractFormElement) element).dispose();
			}
		}
		for (FormControl control : formControls)
		{
			if (!formElementsArray.contains(control))
			{
				control.dispose();
			}
		}
		formElementsArray.clear();
		formRegionsArray.clear();
		titleOverlays.clear();
		formControls = new FormControl[0];
		mContextValues = null;
		dataTable = null;
		removeAllViews();
		if (scrollView != null)
		{
			scrollView.removeAllViews();
		}
	}
}
