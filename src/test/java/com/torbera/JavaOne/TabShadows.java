package com.torbera.JavaOne;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * What the GNB (an ActivityGroup whose TabHost shows one activity per tab) needs from the host.
 * Robolectric's own TabHost shadow keeps tabs in a list and never shows their content, and its
 * ActivityThread cannot launch the activities of a LocalActivityManager. Host and Spec let
 * TabHost's real code run; Children starts each embedded activity as Robolectric starts any
 * other, without a window of its own, so its content shows inside the tab.
 * Used with {@code @Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })}.
 */
public class TabShadows
{
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec
	{
	}

	@Implements(LocalActivityManager.class)
	public static class Children
	{
		private final LinkedHashMap<String, ActivityController<? extends Activity>> started =
				new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private final Set<ActivityController<? extends Activity>> paused = new HashSet<ActivityController<? extends Activity>>();
		private String currentId;
		/** Whether the group is resumed: a tab is resumed with it, as LocalActivityManager moves a tab to its group's state. */
		private boolean groupResumed;
		@RealObject
		private LocalActivityManager manager;

		/**
		 * As LocalActivityManager in single mode: the activity shown before is paused; the same
		 * intent resumes the activity started for it unless CLEAR_TOP asks for a new one. While the
		 * group is not resumed (still being created, or paused), the tab waits for the group's resume.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException
		{
			ActivityController<? extends Activity> shown = started.get(currentId);
			if (shown != null && !id.equals(currentId) && paused.add(shown))
				shown.pause();
			ActivityController<? extends Activity> child = started.get(id);
			boolean same = child != null && child.getIntent().filterEquals(intent);
			boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			if (same && singleTop)
				child.newIntent(intent);
			if (same && (singleTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0)) {
				if (groupResumed && paused.remove(child))
					child.resume();
			} else {
				destroyActivity(id, true);
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create();
				// The group is the child's parent (AppDriver hands a child's finish() to its finishFromChild).
				Shadows.shadowOf(child.get()).setParent((Activity) ReflectionHelpers.getField(manager, "mParent"));
				child.start().postCreate(null);
				if (groupResumed)
					child.resume();
				else
					paused.add(child);
				started.put(id, child);
			}
			currentId = id;
			return child.get().getWindow();
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish)
		{
			ActivityController<? extends Activity> child = started.remove(id);
			if (child == null)
				return null;
			if (!paused.remove(child))
				child.pause();
			// As ActivityThread destroys it: marked finishing, without finish() reaching the group.
			if (finish)
				ReflectionHelpers.setField(Activity.class, child.get(), "mFinished", true);
			child.stop().destroy();
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id)
		{
			ActivityController<? extends Activity> child = started.get(id);
			return child == null ? null : child.get();
		}

		/** The activities started and not destroyed, in the order they were started. */
		public List<Activity> children()
		{
			List<Activity> children = new ArrayList<Activity>();
			for (ActivityController<? extends Activity> child : started.values())
				children.add(child.get());
			return children;
		}

		@Implementation
		protected Activity getCurrentActivity()
		{
			return getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId()
		{
			return currentId;
		}

		/** As ActivityGroup.onPause hands on to LocalActivityManager: the current tab is paused with the group. */
		@Implementation
		protected void dispatchPause(boolean finishing)
		{
			groupResumed = false;
			ActivityController<? extends Activity> child = started.get(currentId);
			if (child != null && paused.add(child))
				child.pause();
		}

		/** As ActivityGroup.onResume hands on to LocalActivityManager: the current tab is resumed with the group. */
		@Implementation
		protected void dispatchResume()
		{
			groupResumed = true;
			ActivityController<? extends Activity> child = started.get(currentId);
			if (child != null && paused.remove(child))
				child.resume();
		}

		@Implementation
		protected void removeAllActivities()
		{
			for (String id : started.keySet().toArray(new String[0]))
				destroyActivity(id, true);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing)
		{
			removeAllActivities();
		}
	}
}
