package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.StyledTextView;
import com.torbera.JavaOne.util.Utilities;

/**
 * Base of the tab-like view selectors (TabView, HorizontalView, BubbleView). One tab per view
 * config of the base view, behind a hidden placeholder tab at index 0, so tab N shows view config
 * N - 1. Subclasses build the strip holding {@link #tabWidget} in {@link #addSelectorView()} and
 * one indicator per view in {@link #createSelectorView(ViewConfig)}. Each tab's content view is
 * created by the base view the first time the tab is shown.
 */
public abstract class SelectorView implements ISelectorView
{
	protected final BaseActivity activity;
	protected final BaseView baseView;
	protected ListHeaderViewCollection headerView;
	/** The strip above the content; built by the subclass and added to the tab host. */
	protected LinearLayout selectorView;
	protected TabHost tabHost;
	protected TabWidget tabWidget;

	private final FrameLayout tabContent;
	/** One frame per view config, holding that view's content (and the header when current). */
	private final FrameLayout[] frames;
	/** False while a selection is made in code without telling the base view. */
	private boolean notifyBaseView = true;
	private boolean isDisposed = false;

	public SelectorView(BaseActivity activity, BaseView baseView, ListHeaderViewCollection headerView)
	{
		this.activity = activity;
		this.baseView = baseView;
		this.headerView = headerView;

		tabHost = new DynamicTabHost(activity, this);
		tabWidget = new TabWidget(activity);
		tabWidget.setId(android.R.id.tabs);
		tabContent = new FrameLayout(activity);
		tabContent.setId(android.R.id.tabcontent);

		addSelectorView();
		tabHost.addView(tabContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		tabHost.setup();

		// the hidden placeholder tab
		TabHost.TabSpec placeholder = tabHost.newTabSpec("0");
		View hidden = new View(activity);
		hidden.setVisibility(View.GONE);
		placeholder.setIndicator(hidden);
		placeholder.setContent(new TabHost.TabContentFactory()
		{
			@Override
			public View createTabContent(String tag)
			{
				return new View(SelectorView.this.activity);
			}
		});
		tabHost.addTab(placeholder);

		ViewConfig[] configs = baseView.getViewConfigs();
		frames = new FrameLayout[configs.length];
		for (int i = 0; i < configs.length; i++)
		{
			final int index = i;
			frames[i] = new FrameLayout(activity);
			TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(configs[i].getID()));
			spec.setIndicator(createSelectorView(configs[i]));
			spec.setContent(new TabHost.TabContentFactory()
			{
				@Override
				public View createTabContent(String tag)
				{
					return frames[index];
				}
			});
			tabHost.addTab(spec);
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				onTabSelected(tabHost.getCurrentTab());
			}
		});
	}

	/** Builds {@link #selectorView} around {@link #tabWidget} and adds it to {@link #tabHost}. */
	protected abstract void addSelectorView();

	/** The indicator of one view's tab. */
	protected abstract View createSelectorView(ViewConfig config);

	/** Corner radii of the tab backgrounds (8 values, as for RoundRectShape). */
	protected abstract float[] getShapeRadii();

	/** Shape of the tab backgrounds. */
	protected abstract Shape getViewShape();

	/** Shows the content of tab {@code tabIndex} (view config tabIndex - 1). */
	private void onTabSelected(int tabIndex)
	{
		if (isDisposed || tabIndex < 1 || tabIndex > frames.length)
		{
			return;
		}
		int index = tabIndex - 1;
		ViewConfig config = baseView.getViewConfigAt(index);
		IContentView content = baseView.getContentViewAt(index);
		View view = (content != null) ? content.getContentView() : baseView.newContentView(config);
		showInFrame(index, view);
		moveHeaderTo(index);

		if (notifyBaseView)
		{
			baseView.resetAllAsyncImageControls();
			baseView.onViewSelectionChanged(config.getID());
		}
	}

	private void showInFrame(int index, View view)
	{
		FrameLayout frame = frames[index];
		if (view != null && view.getParent() != frame)
		{
			if (view.getParent() instanceof ViewGroup)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
			frame.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		}
	}

	private void moveHeaderTo(int index)
	{
		if (headerView == null)
		{
			return;
		}
		if (headerView.getParent() instanceof ViewGroup)
		{
			((ViewGroup) headerView.getParent()).removeView(headerView);
		}
		frames[index].addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private int indexOfViewID(int viewID)
	{
		ViewConfig[] configs = baseView.getViewConfigs();
		for (int i = 0; i < configs.length; i++)
		{
			if (configs[i] != null && configs[i].getID() == viewID)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setSelection(int viewID, boolean selectionChanged)
	{
		int index = indexOfViewID(viewID);
		if (index < 0)
		{
			index = 0;
		}
		notifyBaseView = selectionChanged;
		try
		{
			if (tabHost.getCurrentTab() == index + 1)
			{
				onTabSelected(index + 1);
			}
			else
			{
				((DynamicTabHost) tabHost).setSuperCurrentTab(index + 1);
			}
		}
		finally
		{
			notifyBaseView = true;
		}
	}

	@Override
	public void swapContent(int configID, IContentView contentView)
	{
		int index = indexOfViewID(configID);
		if (index < 0 || contentView == null)
		{
			return;
		}
		FrameLayout frame = frames[index];
		for (int i = frame.getChildCount() - 1; i >= 0; i--)
		{
			if (frame.getChildAt(i) != headerView)
			{
				frame.removeViewAt(i);
			}
		}
		showInFrame(index, contentView.getContentView());
	}

	@Override
	public View getTabControl()
	{
		return tabHost;
	}

	@Override
	public int getTabHeight()
	{
		return (selectorView != null) ? Utilities.getRelativeLayoutHeight(selectorView) : 0;
	}

	@Override
	public int getMaximumFrameHeight()
	{
		return tabHost.getMeasuredHeight() - getTabHeight();
	}

	@Override
	public void removeHeaderView()
	{
		if (headerView != null && headerView.getParent() instanceof ViewGroup)
		{
			((ViewGroup) headerView.getParent()).removeView(headerView);
		}
	}

	@Override
	public void addHeaderView(ViewConfig config)
	{
		if (headerView != null)
		{
			headerView.setViewConfig(config);
			headerView.prepare();
			int index = indexOfViewID(config.getID());
			moveHeaderTo(index >= 0 ? index : Math.max(0, tabHost.getCurrentTab() - 1));
		}
	}

	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		tabHost.setOnTabChangedListener(null);
		for (FrameLayout frame : frames)
		{
			frame.removeAllViews();
		}
		tabHost.removeAllViews();
		headerView = null;
	}

	/** Text colours of a tab: app properties 196 (normal), 197 (selected), 198 (pressed). */
	protected void addTextStates(StyledTextView textView)
	{
		DBConfig config = DBConfig.getInstance();
		int normal = config.getAppPropertyInt(AppProperty.TAB_TEXT_COLOR);
		int selected = config.getAppPropertyInt(AppProperty.TAB_SELECTED_TEXT_COLOR);
		int pressed = config.getAppPropertyInt(AppProperty.TAB_HIGHLIGHTED_TEXT_COLOR);
		ColorStateList colors = new ColorStateList(
				new int[][] { { android.R.attr.state_selected }, { android.R.attr.state_pressed }, {} },
				new int[] { selected, pressed, normal });
		textView.setTextColor(colors);
	}

	/**
	 * The tab background: the first colour of app properties 185 (selected), 186 (pressed) and
	 * 184 (normal), each a comma list, on the subclass's shape.
	 */
	protected StateListDrawable createStateDrawable()
	{
		StateListDrawable states = new StateListDrawable();
		addDrawableStates(states, coloredShape(AppProperty.TAB_SELECTED_BACKGROUND_COLORS), coloredShape(AppProperty.TAB_HIGHLIGHTED_BACKGROUND_COLORS), coloredShape(AppProperty.TAB_BACKGROUND_COLORS));
		return states;
	}

	private ShapeDrawable coloredShape(int property)
	{
		Shape shape = getViewShape();
		ShapeDrawable drawable = new ShapeDrawable(shape != null ? shape : new RoundRectShape(getShapeRadii(), null, null));
		String colors = DBConfig.getInstance().getAppPropertyString(property);
		int color = 0;
		if (colors != null && colors.length() > 0)
		{
			color = Utilities.IntValue(colors.split(",")[0].trim());
		}
		drawable.getPaint().setColor(color);
		return drawable;
	}

	/** Adds the selected, pressed and normal drawables to a state list, in that order. */
	protected void addDrawableStates(StateListDrawable states, ShapeDrawable selected, ShapeDrawable pressed, ShapeDrawable normal)
	{
		states.addState(new int[] { android.R.attr.state_selected }, selected);
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] {}, normal);
	}

	/**
	 * Tab host whose children are stacked vertically (strip, then content). A tab chosen by the
	 * user is first offered to the base view ({@link BaseView#onPreNavigate(int, View)}), which may
	 * take over the switch and finish it later with {@link #setSuperCurrentTab(int)}.
	 */
	public static class DynamicTabHost extends TabHost
	{
		private final SelectorView owner;
		private final LinearLayout stack;

		public DynamicTabHost(Context context, SelectorView owner)
		{
			super(context);
			this.owner = owner;
			stack = new LinearLayout(context);
			stack.setOrientation(LinearLayout.VERTICAL);
			super.addView(stack, -1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		}

		@Override
		public void addView(View child, int index, ViewGroup.LayoutParams params)
		{
			if (child == stack)
			{
				super.addView(child, index, params);
				return;
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(params.width, params.height);
			if (child.getId() == android.R.id.tabcontent)
			{
				lp.height = 0;
				lp.weight = 1;
			}
			stack.addView(child, index, lp);
		}

		@Override
		public void removeAllViews()
		{
			stack.removeAllViews();
		}

		@Override
		public void setCurrentTab(int index)
		{
			if (index > 0 && owner != null && owner.notifyBaseView && index != getCurrentTab()
					&& owner.baseView.onPreNavigate(index, this))
			{
				return;
			}
			super.setCurrentTab(index);
		}

		/** Switches tabs without asking the base view first. */
		public void setSuperCurrentTab(int index)
		{
			super.setCurrentTab(index);
		}
	}
}
