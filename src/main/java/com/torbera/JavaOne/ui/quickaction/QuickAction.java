package com.torbera.JavaOne.ui.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbera.JavaOne.ui.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * QuickAction dialog, shows action list as icon and text.
 */
public class QuickAction extends CustomPopupWindow {
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final LayoutInflater inflater;
	private final Context context;

	public static final int ANIM_GROW_FROM_LEFT = 0;
	public static final int ANIM_GROW_FROM_RIGHT = 1;
	public static final int ANIM_GROW_FROM_CENTER = 2;
	public static final int ANIM_AUTO = 3;

	/**
	 * Any value other than GRID builds the track layout.
	 */
	public static final int TRACK = 0;
	public static final int GRID = 1;
	
	/**
	 * Orientation values compared against QuickActionItem.getOrientation when building track
	 * items.
	 */
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;
	
	private int dispStyle;
	private int animStyle;
	private boolean animateTrack;
	private boolean dismissOnClick;
	
	private ViewGroup mTrack;
	private final List<View> trackItems = new ArrayList<View>();
	private final Animation mTrackAnim;
	private GridView mGrid;
	
	private ArrayList<QuickActionItem> actionList;
	private final View root;
	
	/**
	 * Constructor
	 * 
	 * @param anchor  Anchor view
	 * @param dispStyle Display style from the types defined in the QuickAction class
	 */
	public QuickAction(View anchor, int dispStyle) {
		super(anchor);

		
		this.dispStyle = dispStyle;
		this.animStyle = ANIM_AUTO;
		this.animateTrack = true;
		this.dismissOnClick = true;
		
		actionList	= new ArrayList<QuickActionItem>();
		context		= anchor.getContext();
		inflater	= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only the chosen branch fills its views. In GRID mode mTrack and mTrackAnim stay null,
		// and otherwise mGrid stays null.
		switch (dispStyle) {
		case GRID:
			root	= (ViewGroup) inflater.inflate(R.layout.quickaction_grid, null);
			mGrid	= (GridView) root.findViewById(R.id.grid);
			mTrackAnim = null;
			break;

		default:
			root = (ViewGroup) inflater.inflate(R.layout.quickaction_track, null);
            mTrack = (ViewGroup)root.findViewById(R.id.tracks);
            mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);
            
            mTrackAnim.setInterpolator(new Interpolator() {
                public float getInterpolation(float t) {
                    // Pushes past the target area, then snaps back into place.
                    // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                    final float inner = (t * 1.55f) - 1.1f;
                    // At t=0 this gives -0.01. It peaks at 1.2 near t=0.71 and ends at about
                    // 0.9975 when t=1.
                    return 1.2f - inner * inner;
                }
            });
            break;
		}
				
		// Looked up in either layout, so both quickaction layouts must contain arrow_up and
		// arrow_down.
		mArrowDown	= (ImageView) root.findViewById(R.id.arrow_down);
		mArrowUp	= (ImageView) root.findViewById(R.id.arrow_up);
	
		setContentView(root);
	}

	/**
	 *Animation style to use.
	 * 
	 * @param animStyle Animation style, default is set to ANIM_AUTO.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
	
	/**
	 * Animate the trace
	 * 
	 * @param animateTrack <code>true</code> if the trace should be animated.
	 */
	public void animateTrack(boolean animateTrack) {
		this.animateTrack = animateTrack;
	}
	
	public void setDismissOnClick(boolean dismissOnClick) {
		this.dismissOnClick = dismissOnClick;
	}
	
	/**
	 * Add action item
	 * 
	 * @param action  {@link QuickActionItem}
	 */
	public void addActionItem(QuickActionItem action) {
		actionList.add(action);	
	}
	
	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 * 
	 */
	public void show() {
		preShow();
		
		int xPos, yPos;
		
		int[] location = new int[2];
		
		anchor.getLocationOnScreen(location);
		
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
		                           				+ anchor.getHeight());

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The root must be measured here, because its size and the arrow width are read below and
		// in setAnimationStyle and showArrow.
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth 		= root.getMeasuredWidth();
		int rootHeight 		= root.getMeasuredHeight();
		int screenWidth 	= windowManager.getDefaultDisplay().getWidth();
		
		//automatically get X coord of popup (top left)
		xPos =  (screenWidth - rootWidth)/2;
		
		yPos = anchorRect.top - rootHeight;
		
		boolean onTop	= true;
		
		// display on bottom
		if (rootHeight > anchorRect.top) {
			yPos 	= anchorRect.bottom;
			onTop	= false;
		}

		
		// When the popup sits above the anchor, its down arrow points at the anchor, and when it
		// sits below, the up arrow does.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX());
		
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		switch (dispStyle) {
		case GRID:
			mGrid.setAdapter(new QuickActionAdapter(context, 0, 0, actionList));
			break;
			
		default:
			createActionList();
			break;
		}

		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);

		// Only TRACK animates. GRID has no track animation, and other non-grid styles build one
		// but do not start it.
		if (animateTrack && dispStyle == TRACK)
			mTrack.startAnimation(mTrackAnim);
	}
	
	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// arrowPos is the arrow's left edge. In AUTO mode a screen 800 wide grows from the left up
		// to 200, from the center below 600, and from the right from 600 on.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;

		// An unknown style sets no animation, so the window keeps whatever style it had.
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
				
		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
					
		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		break;
					
		case ANIM_AUTO:
			if (arrowPos <= screenWidth/4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			}	else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
					
			break;
		}
	}
	
	/**
	 * Create action list
	 */
	private void createActionList() {
		View view;	
		String title;
		Drawable icon;
		View.OnClickListener listener;
		// Inserting at index 1 requires the track layout to already have at least one child. Items
		// follow it in list order.
		int index		= 1; // index starts at top of popup
		int layoutId;
		
		for (View added : trackItems) {
			mTrack.removeView(added);
		}
		trackItems.clear();
		
		for (int i = 0; i < actionList.size(); i++) {		
			QuickActionItem action = actionList.get(i);
			// layout for each item follows its own orientation, vertical unless horizontal
			layoutId	= (action.getOrientation() == HORIZONTAL) ? R.layout.action_item_horizontal : R.layout.action_item_vertical;
			
			title		= action.getTitle();
			icon		= action.getIcon();	
			listener	= action.getListener();
		
			
			view = getActionItem(layoutId, title, icon, listener);
	
			// The padding is saved and restored because setBackgroundResource replaces it with the
			// drawable's padding.
			int l = view.getPaddingLeft();
			int t = view.getPaddingTop();
			int r = view.getPaddingRight();
			int b = view.getPaddingBottom();
			
			view.setBackgroundResource(R.drawable.quickcontact_slider_btn);
			view.setPadding(l, t, r, b);
			view.setFocusable(true);
			view.setClickable(true);
			
			mTrack.addView(view, index);
			trackItems.add(view);
			++index;
		}
	}
	
	/**
	 * Get action item layout
	 * 
	 * @param layoutId  	Layout ID
	 * @param title			Action item title
	 * @param icon			Action item icon
	 * @param listener		Action item listener
	 * 
	 * @return  action item layout
	 */
	private View getActionItem(int layoutId, String title, Drawable icon, View.OnClickListener listener) {
		LinearLayout container = (LinearLayout) inflater.inflate(layoutId, null);
		
		ImageView img	= (ImageView) container.findViewById(R.id.icon);
		TextView text	= (TextView)  container.findViewById(R.id.title);
		
		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}
		
		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}
			
		// The wrapper is installed even when the listener is null, so such an item stays clickable
		// and only dismisses.
		if (dismissOnClick) {
			listener	= new DismissDelegateListener(listener);
		}
		
		if (listener != null) {
			container.setOnClickListener(listener);
		}
		
		return container;		
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow	arrow type resource id
	 * @param requestedX	distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow;
		final View hideArrow;

		if (whichArrow == R.id.arrow_up) {
			showArrow	= mArrowUp;
		} else {
			showArrow	= mArrowDown;
		}
		
		hideArrow	= (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		// The up arrow's width is used for both arrows, so both are assumed to be equally wide.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);
		
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		
		// Centers the arrow on requestedX by changing the existing layout params in place.
		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Listener delegate class which occurs before an external listener for dismiss on click.
	 * 
	 */
	private class DismissDelegateListener implements View.OnClickListener {
		private final View.OnClickListener delegate;
		
		public DismissDelegateListener(View.OnClickListener delegate) {
			this.delegate	= delegate;
		}
		
		public void onClick(View v) {
			// Dismiss runs before the delegate, so the delegate runs with the popup already
			// closing.
			dismiss();
			
			if (delegate != null) {
				delegate.onClick(v);
			}
		}		
	}
	
	/**
	 * Grid item adapter
	 *
	 */
	private class QuickActionAdapter extends ArrayAdapter<QuickActionItem> {
		/**
		 * resource 0 is never inflated here because getView is overridden.
		 */
		public QuickActionAdapter(Context context, int resource, int textViewResourceId, List<QuickActionItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;		
			String	title;
			Drawable icon;
			View.OnClickListener listener;
			
			QuickActionItem action = getItem(position);
		
			title		= action.getTitle();
			icon		= action.getIcon();	
			listener	= action.getListener();
			
			// Grid cells ignore item orientation and convertView, and always inflate a fresh
			// vertical item.
			view = getActionItem(R.layout.action_item_vertical, title, icon, listener);
	
			view.setFocusable(true);
			view.setClickable(true);
			
			return view;
		}	
	}
}
