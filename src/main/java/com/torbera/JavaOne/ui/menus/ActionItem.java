/*
 * Turns a configured command into a BaseMenuItem and runs it. The command may be navigation,
 * click-to, content-auth logout, find, push register or unregister, snapshot, QR scan, or a
 * generic menu command. Constructors and most setters only store state, and update() builds the
 * menu item from the command, target screen and view, context values and data control. Until
 * update() runs, run() does nothing and getBackingData() and getColumnIndex() return their empty
 * defaults. setCommand and setTransitionStyle call update() themselves, but setDataControl,
 * setContextValues, setTargetScreen and setTargetView do not. invoke() may point the built item at
 * a screen host before running it, and isValid() checks readiness separately for each command
 * group.
 */
package com.torbera.JavaOne.ui.menus;

import android.graphics.Bitmap;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.ImageControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.EnumMap;
import java.util.Hashtable;

public class ActionItem {
    /**
     * Sentinel meaning no data row index was given; click-to lookups receive it as is.
     */
    private final int INVALID_DATA_INDEX = -1;
    private Enums.EMenuCommand action;
    private BaseMenuItem myMenu;
    private BaseActivity activity;
    /**
     * Control that owns this action; only the config constructor sets it, and the find command
     * builds its item from it.
     */
    private AbstractFormElement control;
    /**
     * Control whose current value supplies the navigation override or the click-to data; may be
     * null.
     */
    private AbstractFormElement dataControl;
    private int mDataIndex = INVALID_DATA_INDEX;
    /**
     * Only the config constructor sets this, and invoke() needs it for screen-host retargeting of
     * navigation.
     */
    private Control config;
    private IContextValues mContextValues;
    private Enums.ETransitionStyle transitionStyle;
    private int targetScreen;
    private int targetView;
    
    /**
     * Takes the click behaviour, launch screen and view, and transition from the config;
     * targetControl becomes the data control.
     */
    public ActionItem(Control controlConfig, IContextValues contextValues, AbstractFormElement targetControl, BaseActivity _activity, AbstractFormElement _control) {
        config = controlConfig;
        setup(controlConfig.getOnClickBehavior(),
                controlConfig.getLaunchScreenID(),
                controlConfig.getLaunchViewID(),
                controlConfig.getTransitionStyle(),
                contextValues,
                targetControl,
                _activity);
        control = _control;
    }

    /**
     * Builds an action that has context values but no data control.
     */
    public ActionItem(Enums.EMenuCommand action,
                      int targetScreen,
                      int targetView,
                      Enums.ETransitionStyle transitionStyle,
                      IContextValues contextValues,
                      BaseActivity _activity) {
        setup(action, targetScreen, targetView, transitionStyle, contextValues, null, _activity);
    }

    /**
     * Builds an action whose data comes from dataSource, with no context values.
     */
    public ActionItem(Enums.EMenuCommand action,
                      int targetScreen,
                      int targetView,
                      Enums.ETransitionStyle transitionStyle,
                      AbstractFormElement dataSource,
                      BaseActivity _activity) {
        setup(action, targetScreen, targetView, transitionStyle, null, dataSource, _activity);
    }


    /**
     * Shared by all constructors; it stores state but builds no menu item, so callers must still
     * call update().
     */
    private void setup(Enums.EMenuCommand action,
                       int targetScreen,
                       int targetView,
                       Enums.ETransitionStyle transitionStyle,
                       IContextValues contextValues,
                       AbstractFormElement dataControl,
                       BaseActivity _activity) {
        this.action = action;
        this.targetScreen = targetScreen;
        this.targetView = targetView;
        this.transitionStyle = transitionStyle;
        mContextValues = contextValues;
        this.dataControl = dataControl;
        activity = _activity;
    }

    public void setContextValues(IContextValues contextValues) {
        mContextValues = contextValues;
    }

    public void setDataControl(AbstractFormElement dataControl) {
        // Resets the row index, so later click-to lookups receive the invalid sentinel.
        mDataIndex = INVALID_DATA_INDEX;
        this.dataControl = dataControl;
    }

    public void setDataControl(AbstractFormElement dataControl, int dataIndex) {
        mDataIndex = dataIndex;
        this.dataControl = dataControl;
    }

    public void run() {
        // Does nothing until update() has produced a menu item.
        if (myMenu != null)
            myMenu.run();
    }

    /**
     * Rebuilds the menu item backing this action; called whenever the command
     * or the transition style changes.
     */
    public void update() {
        myMenu = null;
        if (action == Enums.EMenuCommand.COMMAND_NAVIGATION) {
            
            
            // The data control's current value, when present, is used as the navigation override.
            String overrideValue = null;
            
            if (dataControl != null) {
            	overrideValue = dataControl.getValue();
            }
            
            
            myMenu = activity.menuController.getNavigationItem(mContextValues, "", targetScreen, targetView, overrideValue);

            // Only positive screen ids are looked up in DBConfig for an icon bitmap.
            if (targetScreen > 0) {
                Bitmap bm = DBConfig.getInstance().getScreenConfig(targetScreen).getScreenIconBitmap();
                myMenu.setMenuItemImageBitmap(bm);
            }

            // A non-empty override is attached as a single extra; for example, a data control
            // holding "42" gives extras with one entry mapped to "42".
            if (overrideValue != null && !overrideValue.equals("")) {
                Hashtable<String, String> extras = new Hashtable<String, String>(1);
                extras.put("PYXIS_OVERRIDE_KEY", overrideValue);
                ((NavigationMenuItem) myMenu).setExtras(extras);
            } else if (dataControl != null && !(dataControl instanceof ImageControl)) {
                // If there was no default or override id and this command
                // was associated with a control, then we cannot establish a
                // navigation link
                myMenu.setNavigationInvalid();
            }

            // An invalid navigation is only logged here; isValid() reports it to callers.
            if (!myMenu.isNavigationValid())
                PyxisLog.d("Pyxis", "Action is not valid");
        } else if (Enums.EMenuCommand.isClickTo(action)) {
            // Without data, only email still gets a click-to item, built with empty data; every
            // other click-to command is left without a menu item.
            if (dataControl == null || dataControl.getValue() == null) {
                if (action == Enums.EMenuCommand.COMMAND_EMAIL) {
                    myMenu = activity.menuController.getClickToItem(action, "", mContextValues, mDataIndex, "");
                } else {
                    myMenu = null;
                    PyxisLog.w("Pyxis", "No valid click-tos for configured action");
                }
            } else {
                // The data control's value is used both for the lookup and as the control data of
                // the item it returns.
                myMenu = activity.menuController.getClickToItem(action, "", mContextValues, mDataIndex, dataControl.getValue());
                if (myMenu != null)
                    myMenu.setControlData(dataControl.getValue());
            }

        } else if (action == Enums.EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT) {
            myMenu = activity.menuController.getContentAuthLogoutItem(activity);
            // As with the find branch, the target screen and view are applied only when a positive
            // screen id was configured.
            if (targetScreen > 0) {
                myMenu.setTargetScreenID(targetScreen);
                myMenu.setTargetViewID(targetView);
            }

        } else if (action == Enums.EMenuCommand.COMMAND_FIND) {
            // The find item is built from the owning control, not from the data control.
            myMenu = activity.menuController.getFindItem(activity, control);
            if (targetScreen > 0) {
                myMenu.setTargetScreenID(targetScreen);
                myMenu.setTargetViewID(targetView);
            }
        } else if (action == Enums.EMenuCommand.COMMAND_PUSH_REGISTER || action == Enums.EMenuCommand.COMMAND_PUSH_UNREGISTER) {
            myMenu = activity.menuController.getPushItem(action, activity);
        } else {
            // Snapshot and QR scan get new items; any other command uses the item mapped to it in
            // the activity's valid menu items.
            if (action == Enums.EMenuCommand.COMMAND_SNAPSHOT) {
                myMenu = new SnapshotMenuItem(null, mContextValues, activity);
            } else if (action == Enums.EMenuCommand.COMMAND_QRCODE_SCAN) {
                myMenu = new QRCodeScan(Enums.EMenuCommand.COMMAND_QRCODE_SCAN, null, activity);
            } else {
                EnumMap<Enums.EMenuCommand, BaseMenuItem> validMenuItems = activity.getValidMenuItems();
                myMenu = validMenuItems.get(action);
            }

            // A missing item is logged and leaves myMenu null, so run() does nothing and isValid()
            // still returns true for these commands.
            if (myMenu == null) {
                PyxisLog.w("Pyxis", "No menu items found for action: " + action);
            } else {
                if (targetScreen > 0) {
                    myMenu.setTargetScreenID(targetScreen);
                    myMenu.setTargetViewID(targetView);
                }
                if (dataControl != null) {
                    myMenu.setControlData(dataControl.getValue());
                }

                // setupMenuItem is called only in this branch, after the target and control data
                // have been applied.
                myMenu.setupMenuItem(mContextValues);
            }
        }
    
    }

    public String getBackingData() {
        // Empty string when no menu item has been built.
        return myMenu != null ? myMenu.getFieldValue() : "";
    }

    public boolean isValid() {
        // Navigation needs a built item flagged valid; click-to and push have their own checks;
        // any other command, including find and logout, counts as valid even before update().
        if (isNavigation()) {
            return (myMenu != null && myMenu.isNavigationValid());
        } else if (isClickTo()) {
            return isValidForClickTo();
        } else if (isPush()) {
            return isValidForPush();
        }
        return true; // non-nav items are assumed to always be valid
    }

    private boolean isValidForClickTo() {
        boolean result;
        // Email is valid even without data; any other click-to needs a built item with a non-empty
        // field value, so a dial item whose field value is "" is invalid.
        if (action == null) {
            result = false;
        } else if (action == Enums.EMenuCommand.COMMAND_EMAIL) {
            result = true;
        } else if (myMenu == null) {
            result = false;
        } else {
            String data = myMenu.getFieldValue();
            result = data != null && data.length() > 0 ? true : false;
        }
        return result;
    }

    public boolean isClickTo() {
        boolean result;
        // A null command is not click-to; the switch below lists the click-to commands this class
        // recognises.
        if (action == null) {
            result = false;
        } else {
            switch (action) {
                case COMMAND_DIAL:
                case COMMAND_EMAIL:
                case COMMAND_MMS:
                case COMMAND_MAP:
                case COMMAND_MY_LOCATION:
                case COMMAND_SMS:
                case COMMAND_BROWSE:
                case COMMAND_OUT_OF_APP_BROWSE:
                    result = true;
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }

    public boolean isNavigation() {
        boolean result;
        // A null command is not navigation; COMMAND_NEXT and COMMAND_PREVIOUS also count here,
        // though only COMMAND_NAVIGATION has its own branch in update().
        if (action == null) {
            result = false;
        } else {
            switch (action) {
                case COMMAND_NAVIGATION:
                case COMMAND_NEXT:
                case COMMAND_PREVIOUS:
                    result = true;
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }

    private boolean isPush() {
        boolean result;
        if (action == null) {
            result = false;
        } else {
            switch (action) {
                case COMMAND_PUSH_REGISTER:
                case COMMAND_PUSH_UNREGISTER:
                    result = true;
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }

    private boolean isValidForPush() {
        boolean result;
        if (action == null) {
            result = false;
        } else if (action == Enums.EMenuCommand.COMMAND_PUSH_REGISTER && C2DMessaging.alreadyRegisteredForPush() == false) {
            result = true;
        } else if (action == Enums.EMenuCommand.COMMAND_PUSH_UNREGISTER && C2DMessaging.alreadyRegisteredForPush() == true) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public int getColumnIndex() {
        // -1 when no menu item has been built.
        return myMenu != null ? myMenu.getColumnIndex() : -1;
    }

    public Enums.EMenuCommand getCommand() {
        return action;
    }

    public void setCommand(Enums.EMenuCommand command) {
        // Rebuilds the menu item at once from the current data control, context values and
        // targets.
        action = command;
        update();
    }

    public Enums.ETransitionStyle getTransition() {
        return transitionStyle;
    }

    public void setTransitionStyle(Enums.ETransitionStyle transition) {
        // Changing the transition also rebuilds the menu item.
        transitionStyle = transition;
        update();
    }

    /**
     * Returns false only for a find action that has a control when the parent data view or its
     * parent base view is missing; every other path runs the menu item and returns true.
     */
    public boolean invoke(RelativeDataView parentDataView) {

        boolean result;
        if (action == Enums.EMenuCommand.COMMAND_FIND && control != null) {

            if (parentDataView != null) {

                BaseView parent = parentDataView.getParentBaseView();
                if (parent != null) {
                    ScreenHostControl shControl = parent.getParentScreenHost();
                    // Inside a screen host, the find item is pointed at that host's configured
                    // target host before it runs; without a host it runs unchanged.
                    if (shControl != null) {
                        myMenu.targetScreenHostID = shControl.getControlConfig().getTargetScreenHostID();
                        run();
                        result = true;
                    } else {
                        run();
                        result = true;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (action == Enums.EMenuCommand.COMMAND_NAVIGATION
                && config != null) {
            // A positive target screen-host id in the config sends navigation into that host: the
            // host is found by id in the parent data view, given the item's target screen and
            // view, and reloaded before the item runs.
            int screenHostId = config.getTargetScreenHostID();
            if (screenHostId > 0) {

                AbstractFormElement matchedControl = parentDataView.getFormControlById(screenHostId);
                ScreenHostControl matchedSHControl = null;

                // A control with that id that is not a ScreenHostControl is ignored, and the item
                // just runs.
                if (matchedControl instanceof ScreenHostControl) {
                    matchedSHControl = (ScreenHostControl) matchedControl;
                }

                if (matchedSHControl != null) {
                    myMenu.targetScreenHostID = screenHostId;
                    matchedSHControl.setLaunchScreenID(myMenu.getTargetScreenID());
                    matchedSHControl.setLaunchViewID(myMenu.getTargetViewID());
                    matchedSHControl.reloadScreenHostTarget();
                }
            }
            run();
            result = true;
        } else {
            run();
            result = true;
        }

        return result;
    }

    public boolean isContentAuthLoggedIn() {
        // False for any command other than content-auth logout.
        return (action == Enums.EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT) ? ((ContentAuthLogoutMenuItem) myMenu).isContentAuthLoggedIn() : false;
    }

    public void setTargetScreen(int value) {
        // Like setTargetView, this takes effect only at the next update().
        this.targetScreen = value;
    }

    public void setTargetView(int value) {
        this.targetView = value;
    }
}
