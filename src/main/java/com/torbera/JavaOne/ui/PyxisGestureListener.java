package com.torbera.JavaOne.ui;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

/**
 * This class is in charge of detecting pre-set gestures.
 *
 */
public class PyxisGestureListener implements View.OnTouchListener {

    /**
     * Thresholds in density-independent pixels; the constructor scales them to this screen's
     * pixels.
     */
    protected static final float SWIPE_MIN_DISTANCE_DIP = 120f;
    protected static final float SWIPE_MAX_OFF_PATH_DIP = 150f;
    protected static final float SWIPE_THRESHOLD_VELOCITY_DIP = 450f;

    final GestureDetector detector;

    private ArrayList<BaseMenuItem> menuItems;
    private float minDistancePix;
    /**
     * Used as the largest vertical drift a swipe may have, not as a minimum.
     */
    private float maxOffPathPix;
    private float minVelocityPix;

    /**
     * Constructor.
     *
     * @param menuItems
     *            Menu items that may be bound to gestures. The menu items
     *            passed in here should be from the screen that is currently
     *            visible, otherwise the gesture will cause an exception or do
     *            nothing.
     */
    public PyxisGestureListener(ArrayList<BaseMenuItem> menuItems) {
        this(menuItems, false);
    }

    /**
     * Constructor.
     *
     * @param menuItems
     *            Menu items that may be bound to gestures. The menu items
     *            passed in here should be from the screen that is currently
     *            visible, otherwise the gesture will cause an exception or do
     *            nothing.
     * @param alwaysUseDefaultOnDown
     *            boolean Constructs the gesture detector with the default
     *            onDown(MotionEvent) behaviour regardless of the API level.
     */
    public PyxisGestureListener(ArrayList<BaseMenuItem> menuItems, boolean alwaysUseDefaultOnDown) {
        // Get the scale of the screen to convert the predetermined DIP
        // constants to pixel
        float scale = AppController.getAppContext().getResources().getDisplayMetrics().density;
        // At density 1.5 this gives 120 * 1.5 + 0.5 = 180.5 px. The field is a float, so the 0.5
        // is kept and nothing is rounded.
        minDistancePix = (SWIPE_MIN_DISTANCE_DIP * scale + 0.5f);
        maxOffPathPix = (SWIPE_MAX_OFF_PATH_DIP * scale + 0.5f);
        minVelocityPix = (SWIPE_THRESHOLD_VELOCITY_DIP * scale + 0.5f);

        this.menuItems = menuItems;
        detector = new GestureDetector(new SwipeGestureListener(alwaysUseDefaultOnDown));
    }

    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * Sets the menu items to be run when a gesture is detected.
     *
     * @param menuItems
     */
    public void setMenuItems(ArrayList<BaseMenuItem> menuItems) {
        // The new list is used from the next fling on; null or empty turns swipe actions off.
        this.menuItems = menuItems;
    }

    /**
     * This is the default SimpleOnGestureListener. It is sub-classed so that we
     * can override some of the behavior.
     *
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean useDefaultOnDown = false;

        public SwipeGestureListener(boolean useDefaultOnDown) {
            this.useDefaultOnDown = useDefaultOnDown;
        }

        /**
         * Returning true from onDown keeps the gesture's later events coming to the detector,
         * which onFling needs.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // If the API > 7 (or the default is requested) call super(),
            // otherwise always return true so that a fling can be detected
            if (Utilities.isOSVersionCompatible(Build.VERSION_CODES.FROYO, true) || useDefaultOnDown) {
                return super.onDown(e);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (e1 == null || e2 == null) {
                    // No two touch events to compare, do nothing
                    return false;
                } else if (Math.abs(e1.getY() - e2.getY()) > maxOffPathPix) {
                    // Too much vertical drift means this is not a horizontal swipe.
                    return false;
                } else if (menuItems == null || menuItems.size() < 1) {
                    // Nothing can be bound to a swipe.
                    return false;
                } else if (Math.abs(velocityX) < minVelocityPix) {
                    // Only horizontal speed is tested; vertical speed is ignored.
                    return false;
                }
                BaseMenuItem menuItem = null;
                // e1 is the start and e2 the end, so a positive difference means the finger moved
                // left. A distance exactly at the limit matches neither branch.
                if (e1.getX() - e2.getX() > minDistancePix) {
                    // Right to left
                    synchronized (this) {
                        // The first item bound to the gesture wins; later matches are ignored.
                        for (BaseMenuItem bmi : menuItems) {
                            if (bmi.getGesture() == Enums.EGestureType.SWIPE_RIGHT_TO_LEFT) {
                                menuItem = bmi;
                                break;
                            }
                        }
                    }
                } else if (e1.getX() - e2.getX() < (minDistancePix * -1)) {
                    // Left to Right
                    synchronized (this) {
                        for (BaseMenuItem bmi : menuItems) {
                            if (bmi.getGesture() == Enums.EGestureType.SWIPE_LEFT_TO_RIGHT) {
                                menuItem = bmi;
                                break;
                            }
                        }
                    }
                }
                // No matching item leaves the fling unhandled and returns false.
                if (menuItem != null) {
                    // Fire a menu item if we detect one
                    PyxisLog.d("Pyxis", "Running swipe gesture menu item: " + menuItem.getAlias());
                    menuItem.run();
                    return true;
                }
            } catch (Exception e) {
                // An exception, including one thrown by the menu item, is only logged, and the
                // fling is reported as unhandled.
                PyxisLog.w("Pyxis", "Error On Gesture: " + e.toString());
            }
            return false;
        }
    }
}
