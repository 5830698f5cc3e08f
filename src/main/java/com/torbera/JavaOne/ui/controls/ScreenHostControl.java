/*
 * Embeds a whole configured screen inside a form as a single control. createInnerField looks up
 * the screen for launchScreenID and launchViewID, picks a list or report, add or form, or find
 * view from the screen's type, and prepares it. That view is kept in mBaseView and rebuilt each
 * time the target screen or view is set. reloadScreenHostTarget swaps the rebuilt field into the
 * parent at the old child index, carries over the old layout rules and asks the new view for data.
 * The control holds no value of its own: getValue returns null, setValue and setRequired do
 * nothing, and isEditable is false.
 */
package com.torbera.JavaOne.ui.controls;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.IMenuDonor;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FindView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.ISelectorView;
import com.torbera.JavaOne.ui.views.ListBuilderView;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.EnumMap;

/*
 * A View class that in turn hosts a View.
 */

public class ScreenHostControl extends FormControl
{	
	/**
	 * Hosted view. Each createInnerField call disposes and replaces it. It is null before the
	 * first build, after dispose, or when no view config was found.
	 */
	protected BaseView mBaseView;
	/**
	 * Cached focus target for focusChild. A reload clears it so that focus moves to a child of the
	 * new view.
	 */
	private View	previousFocusedChild;
	
	/*
	 * Create a generic field that will be filled depending on input information
	 */
	public ScreenHostControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
	}

	@Override
	public synchronized void dispose()
	{
		// The flag is set first, then the hosted view is disposed and references are dropped
		// before the base class finishes.
		isDisposed = true;
		if (mBaseView != null)
		{
			mBaseView.dispose();
		}
		mBaseView = null;
		requestContextValues = null;

		super.dispose();
	}
	
	public synchronized void resetAllAsyncImageControls()
	{
		if (mBaseView != null)
		{
			mBaseView.resetAllAsyncImageControls();
		}

	}
	
	@Override
	protected View createInnerField()
	{
		if (mBaseView != null)
			mBaseView.dispose();
		mBaseView = null;

		// The overload disposes again, but mBaseView is already null at this point.
		mBaseView = createInnerField(launchScreenID, launchViewID);
		
		View toReturn = mBaseView;
		
		if (!isVisible() && mBaseView != null)
		{
			mBaseView.setVisibility(View.GONE);
		}
		
		// When no view config was found, a blank View is returned so the caller always gets a
		// non-null view.
		if(toReturn == null) // Handle the case where no view could be created.
			toReturn = new View(activity);
			
		return toReturn;
	}

	protected BaseView createInnerField(int screenID, int viewID)
	{
		if (mBaseView != null)
			mBaseView.dispose();
		mBaseView = null;

		Screen screenConfig =  DBConfig.getInstance().getScreenConfig(screenID);
        int realViewID = viewID;

		// A view ID of 0 selects the screen's default view, and that view's ID replaces the 0 in
		// the constructors below. A non-zero ID is passed on unchecked.
		if (viewID==0)
		{
			ViewConfig viewConfig = screenConfig.getViewOrDefault(viewID);
            if (viewConfig == null)
            {
                PyxisLog.e("Pyxis", String.format("Could not find view for screen #" + screenID));
                return null;
            }
			realViewID=viewConfig.getID();
		}

		Enums.EScreenType type = screenConfig.getScreenType();
        switch (type)
		{
			case LIST:
			case REPORT:
				// The control's minimum value picks the last constructor argument. For example, a
				// min value of "0" passes true and "3" passes false.
				if(Utilities.IntValue(controlConfig.getMinValue())==0)
				{												
					// ListBuilderControl subclasses get a ListBuilderView, and every other host
					// gets a ListGridView.
					if (this instanceof ListBuilderControl)
						mBaseView = new ListBuilderView(activity, screenConfig, realViewID, this, true);
					else
						mBaseView = new ListGridView(activity, screenConfig, realViewID, this, true);	
				}
				else
				{
					if (this instanceof ListBuilderControl)
						mBaseView = new ListBuilderView(activity, screenConfig, realViewID, this, false);
					else
						mBaseView = new ListGridView(activity, screenConfig, realViewID, this, false);
				}

				break;
			case ADD:
			case FORM:
				mBaseView = new FormView(activity, screenConfig, realViewID, this);
				break;
			case FIND: 
				mBaseView = new FindView(activity, screenConfig, realViewID, this);
				break;
			// Any other screen type is logged and thrown as BadConfigException, so no view is
			// built.
			default:
                String msg = "Unrecognized screen type: " + type;
                PyxisLog.e("Pyxis", msg);
                throw new BadConfigException(msg);
        }

		// Set before prepare() so the hosted view does not create its title when the label mode is
		// HIDE.
		if (controlConfig.getShowLabel() == Enums.EShowLabelMode.HIDE)
		{
			mBaseView.doNotCreateTitle = true;
		}
		mBaseView.prepare();
		
		return mBaseView; 
	}
	
	
	/**
	 * Builds the field for an explicit screen and view and stores it in value under controlId. It
	 * then applies justification as gravity and hides the field when the control is invisible.
	 */
	public void createFieldWithTarget(int screenID, int viewID)
	{
		value = createInnerField(screenID, viewID);
		if (value == null) // Handle the case where no view could be created.
			value = new View(activity);
		value.setId(controlId);

		// CENTER and RIGHT map to gravity, and any other justification falls back to LEFT.
		switch (controlConfig.getJustification())
		{
			case CENTER:
				setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				setGravity(Gravity.RIGHT);
				break;
			default :
				setGravity(Gravity.LEFT);
				break;
		}
	
		if (!isVisible())
		{
			value.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params)
	{
		setWidthAndHeightParams(params, true);
	}

	/**
	 * When changeHeight is false, only the width is set and params.height is left as it was.
	 */
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params, boolean changeHeight)
	{		
		if (changeHeight)
		{
			// With no hosted view, the default height passed to getConfigHeight is 0. Otherwise it
			// is WRAP_CONTENT.
			int defaultHeight = (mBaseView==null?0:RelativeLayout.LayoutParams.WRAP_CONTENT); 		
			params.height = getConfigHeight(activity, baseConfigHeight, defaultHeight);
		}
		
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, RelativeLayout.LayoutParams.MATCH_PARENT);		
	}


	@Override
    public boolean isEditable()
	{
		return false;
	}
	

	@Override
	public void setRequired(boolean isrequired) {} 
	@Override
	public void applyStyle()
	{
		super.applyLabelStyle();		
	}
	
	/**
	 * Reads the config for launchScreenID rather than the built view. It is true for LIST and
	 * REPORT, the same types that get list views.
	 */
	public boolean isList()
	{		
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(launchScreenID);
		Enums.EScreenType type = screenConfig.getScreenType();
		return type == Enums.EScreenType.LIST || type == Enums.EScreenType.REPORT;		 
	}

	@Override
	public void onSizeChanged()
	{
		super.onSizeChanged();
		
		// The host's own size is recomputed first, and that size is then mirrored onto the hosted
		// content.
		setWidthAndHeightParams(getInnerLayout().getLayoutParams());
		

		if (mBaseView != null)
		{
			ViewGroup.LayoutParams baseViewparams = getInnerLayout().getLayoutParams();

			// When a selector exists, its tab control is resized; otherwise the current content
			// view is resized.
			ISelectorView selectorView = mBaseView.getSelectorView();
            ViewGroup.LayoutParams hostedParams;
			
			if (selectorView != null) {
                hostedParams = selectorView.getTabControl().getLayoutParams();
            }
			else {
                hostedParams = mBaseView.getCurrentContentView().getContentView().getLayoutParams();
            }
	
			hostedParams.width = baseViewparams.width;
			// The width is copied exactly. The height stays WRAP_CONTENT only if the host wraps;
			// any other host height, such as 300 px, makes the content MATCH_PARENT.
			hostedParams.height = (baseViewparams.height == RelativeLayout.LayoutParams.WRAP_CONTENT ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT);
		} 

	}

	@Override
	public String getValue()
	{
		return null;
	}

	@Override
	public void setValue(String data) {}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus()
	{
		// Menus come from the hosted field only if it implements IMenuDonor; otherwise the result
		// is null.
		return (value instanceof IMenuDonor) ? ((IMenuDonor)(value)).getValidMenus() : null;
	}
	
	public BaseView getBaseView()
	{
		return mBaseView;
	}

	@Override
	public void updateRules()
	{
	}
	
	public void scrollView(int scrollY, int parentScrollViewHeight)
	{
		parentDataView.scrollView(scrollY, parentScrollViewHeight);
	}

	/**
	 * Set by callers and cleared by dispose.
	 */
	private IContextValues requestContextValues;
	
	public void setRequestContextValues(IContextValues contextValues) {
		this.requestContextValues = contextValues;
	}
	
	public IContextValues getRequestContextValues() {
		return requestContextValues;
	}

	@Override
	public void setTargetScreen(String value)
	{
		super.setTargetScreen(value);
		
		// Every target change rebuilds immediately, so setting the screen and then the view
		// rebuilds twice.
		reloadScreenHostTarget();
	}
	
	@Override
	public void setTargetView(String value)
	{
		super.setTargetView(value);
		
		reloadScreenHostTarget();
	}

	/**
	 * Unlike setTargetScreen, this does not rebuild; call reloadScreenHostTarget afterwards.
	 */
	public void setLaunchScreenID(int id) 
	{
		launchScreenID = id;
	}
	
	public void setLaunchViewID(int id) 
	{
		launchViewID = id;
	}
	
	public void reloadScreenHostTarget() 
	{
		try
		{
			// The old rules are captured before createFieldWithTarget disposes the old base view.
			RelativeLayout.LayoutParams oldParams = null;
			BaseView base = getBaseView();
			if (base != null)
			{
				oldParams = (RelativeLayout.LayoutParams)base.getLayoutParams();
			}
			
			View oldView = getInnerLayout(); 
			ViewGroup parentView = (ViewGroup)oldView.getParent();
			// Keeping the index puts the new field at the same position among its siblings. The
			// inner layout must already have a ViewGroup parent.
			int index = parentView.indexOfChild(oldView);
			parentView.removeViewAt(index);
	
			createFieldWithTarget(launchScreenID, launchViewID);
			previousFocusedChild = null;
			
			RelativeLayout.LayoutParams newParams = createLayoutParams();
			
			if (oldParams != null)
			{
				int[] rules = oldParams.getRules();
				// Copies each RelativeLayout rule by its verb index.
				for(int i = 0; i < rules.length; i++)
				{
					newParams.addRule(i, rules[i]);
				}
			}
			
			// The new field is inserted at the old index with the copied rules.
			parentView.addView(value, index, newParams);
		
			base = getBaseView();
			if (base != null)
			{
				// Loads data into the freshly built view.
				base.requestData(false);
			}
		}
		catch(IllegalArgumentException ilex)
		{
			// An IllegalArgumentException during the rebuild is logged and swallowed; other
			// exception types propagate.
			PyxisLog.e("Pyxis", String.format("Error creating inner field: %s", ilex.getMessage()));
		}
	}

	/**
	 * Uses the cached child if there is one; otherwise it asks the hosted view and caches the
	 * answer. mBaseView must be non-null.
	 */
	public void focusChild() 
	{
		if(previousFocusedChild == null)
			previousFocusedChild = mBaseView.getFocusChild();
		previousFocusedChild.requestFocus();
	}
	
	/**
	 * Reports the hosted view's top, not this control's own top.
	 */
	public int getTop() {
		return mBaseView.getTop();
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// The hosted view's dummyTitleView and its title view are shown or hidden together with
		// this control.
		if( mBaseView!=null && mBaseView.dummyTitleView!=null)
		{
			if(visible)
			{
				mBaseView.dummyTitleView.setVisibility(View.VISIBLE);
				mBaseView.dummyTitleView.getTitleView().setVisibility(View.VISIBLE);
			}
			else
			{
				mBaseView.dummyTitleView.setVisibility(View.GONE);
				mBaseView.dummyTitleView.getTitleView().setVisibility(View.GONE);					
			}				
		}
		
	}
}
