/*
 * Logs the user out of a content-authentication screen and can then navigate. run picks the auth
 * screen to clear from one of three sources: the current screen's configured auth screen, the
 * target screen itself, or the first menu of an action-only target. It also picks a landing screen
 * and view, then calls logoutAuthScreen. That method either shows a confirm dialog whose callback
 * does the work or does it at once, both through logoutAuthScreenHelper. The helper drops cached
 * auth responses and protected screens, flags UIs to clear their data and navigates.
 * isContentAuthLoggedIn repeats the lookup to test whether that auth screen is still cached.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;

import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;

/**
 * This menu item class is responsible for the content auth logout commands. An example is the "Logout" command
 * when an app wants to allow the user to logout or login as someone else.
 */

public class ContentAuthLogoutMenuItem extends SystemMenuItem
{
    /**
     * @param actualCommand in case ContentAuthLogoutMenuItem is used both for logout command and view screen logout logic
     */
    public ContentAuthLogoutMenuItem(Enums.EMenuCommand actualCommand, String menuTitle, BaseActivity activity)
    {
        // The command passed up is always COMMAND_CONTENT_AUTH_LOGOUT, and no context values,
        // column or control data are given, so only targetScreenID and targetViewID, set later,
        // steer run.
        super(Enums.EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT, menuTitle, activity, null, 0, null);
    }

    @Override
    public void run()
    {
        // A positive ID means the current screen is guarded by an auth screen; otherwise the
        // target is expected to be an action-only screen whose first menu leads to the auth
        // screen.
        int authScreenID = mActivity.getScreenConfig().getAuthenticationScreenID();
        if (authScreenID > 0) {
            Screen screenConfig = null;
            int navScreenID = 0;
            int navViewID = 0;

            // ContentAuth screen only -- part 1 of 2 for targetMenuItem screen that could be ContentAuth or the landing screen
            if (targetScreenID > 0) {
                screenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
                // When the target is itself an auth screen it becomes the one to clear.
                // screenConfig is nulled so logoutAuthScreen shows no confirm text, and
                // navScreenID stays 0.
                if (screenConfig.isAuthenticationScreen()) {
                    // can be ContentAuth screen
                    screenConfig = null;
                    authScreenID = targetScreenID;
                } else if (screenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY) {
                    // examine the target menus
                    ArrayConfigCollection<MenuConfig> menuConfigs = screenConfig.getMenus();
                    // Only the first menu of an action-only target is examined. If it leads to an
                    // auth screen, that screen is cleared; otherwise its screen and view become
                    // the landing place. screenConfig stays set, so this screen's first view can
                    // supply confirm text.
                    if (menuConfigs.size() > 0) {
                        MenuConfig menuConfig = menuConfigs.getItemAt(0);
                        int targetScreenID = menuConfig.getTargetScreenID();
                        Screen targetScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
                        if (targetScreenConfig.isAuthenticationScreen()) {
                            // could be ContentAuth screen
                            authScreenID = targetScreenID;
                        } else {
                            // is the landing screen
                            navScreenID = targetScreenID;
                            navViewID = menuConfig.getTargetViewID();
                        }
                    }
                } else {
                    // is the landing screen
                    navScreenID = targetScreenID;
                    // An explicit target view wins; otherwise the view returned by
                    // getViewOrDefault(0) of the landing screen is used.
                    if (this.targetViewID > 0) {
                        navViewID = this.targetViewID;
                    } else {
                        ViewConfig landingViewConfig = screenConfig.getViewOrDefault(0);
                        navViewID = landingViewConfig.getID();
                    }
                }
            }
            // Data is not re-requested here and navigation is allowed; navScreenID and navViewID
            // stay 0 when no landing screen was found.
            logoutAuthScreen(authScreenID, screenConfig, false, true, navScreenID, navViewID);
        } else {
            // ContentAuth screen only -- part 1 of 2 for targetMenuItem screen that could be ContentAuth or the landing screen
            Screen actionOnlyScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
            ArrayConfigCollection<MenuConfig> menuConfigs = actionOnlyScreenConfig.getMenus();
            if (actionOnlyScreenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY && menuConfigs.size() > 0) {
                // could be ContentAuth screen
                MenuConfig contentAuthMenuConfig = menuConfigs.getItemAt(0);
                // With no auth screen on the current screen, the first menu of the action-only
                // target names the auth screen to clear; the current view then re-requests data
                // and no navigation follows.
                logoutAuthScreen(contentAuthMenuConfig.getTargetScreenID(), actionOnlyScreenConfig, true, false, 0, 0);
            }
        }
    }

    /**
     * Confirmation is used only when screenConfig is non-null and its first view has non-empty
     * confirm text; the dialog is handed a Thread wrapping the callback instead of running the
     * logout directly.
     */
    public void logoutAuthScreen(final int authScreenID, final Screen screenConfig, final boolean requestData, final boolean shouldNavigate, final int navScreenID, final int navViewID)
    {
        boolean handledByConfirmDialogue = false;

        ViewConfig viewConfig = null;
        if (screenConfig != null) {
            // ContentAuth screen only -- part 2 of 2 for targetMenuItem screen that could be ContentAuth or the landing screen
            viewConfig = screenConfig.getViewAt(0);
        }
        // A final copy is needed so the anonymous Runnable can capture the view config.
        final ViewConfig permViewConfig = viewConfig;

        if (viewConfig != null) {
            String confirmText = viewConfig.getConfirmText();
            if (confirmText != null && confirmText.length()>0) {
                handledByConfirmDialogue = true;
                Runnable callback = new Runnable() {
                    @Override
                    public void run()
                    {
                        logoutAuthScreenHelper(authScreenID, permViewConfig, shouldNavigate, navScreenID, navViewID);

                        if (requestData) {
                            mActivity.getRootBaseView().requestData(true);
                        }
                    }
                };
                // The dialog gets an empty title; only the configured confirm text is shown.
                String confirmTitle = "";
                Thread callThread = new Thread(callback, "ContentAuthLogoutThread");
                mActivity.showConfirmDialog(confirmTitle, confirmText, callThread);
            }
        }

        if (!handledByConfirmDialogue) {
            // On this direct path data is requested before the helper runs, whereas the confirmed
            // callback logs out first and requests data afterwards.
            if (requestData) mActivity.getRootBaseView().requestData(true);

            this.logoutAuthScreenHelper(authScreenID, permViewConfig, shouldNavigate, navScreenID, navViewID);
        }
    }

    // called by logoutAuthScreen() for both the confirmed and the direct path
    public void logoutAuthScreenHelper(int authScreenID, ViewConfig viewConfig, boolean shouldNavigate, int navScreenID, int navViewID)
    {
        // isContentAuthLoggedIn tests this same cache through containsAuthScreen with the auth
        // screen ID.
        DSResponseCacheManager.Instance().removeAuthScreen(authScreenID);
        ScreenFlowManager.getInstance().removeProtectedScreens(authScreenID);

        // flag the current screen to clear its UI data when it resumes
        Intent intent = mActivity.getIntent();
        if (intent!=null)
            intent.putExtra("CLEAR_UI_DATA_ON_RESUME", true);

        // The activity returned by getGNBActivity, when present, sets the clear-UI extra on all
        // protected root screens as well.
        if (ScreenFlowManager.getInstance()!=null && ScreenFlowManager.getInstance().getGNBActivity()!=null)
            ScreenFlowManager.getInstance().getGNBActivity().setClearUIExtraOnAllProtectedRoots();

        // viewConfig is null when logoutAuthScreen got no screen config, so no upload toast
        // appears in that case.
        if (viewConfig != null) {
            String uploadText = viewConfig.getQueueUploadText();
            if (uploadText!=null && uploadText.length()>0) {
                mActivity.showToast(uploadText);
            }
        }

        // There are three outcomes. When shouldNavigate is false, as on the action-only path,
        // nothing happens. A positive navScreenID opens that screen and marks this activity for
        // death. Otherwise, if the cleared auth screen guards the current screen, this activity is
        // marked and the current screen is reopened at the view getScreenDefaultViewID gives.
        if (!shouldNavigate) {

        } else if (navScreenID > 0) {
            ScreenFlowManager.getInstance().navigateToNextScreen(navScreenID, navViewID, null, null, true, null);
            if(mActivity != null){
                mActivity.markForDeath(true);
            }

        } else if(mActivity != null && mActivity.getScreenConfig() != null
        			&& authScreenID == mActivity.getScreenConfig().getAuthenticationScreenID()){
        	mActivity.markForDeath(true);
        	int screenID = mActivity.getScreenConfig().getID();
    		ScreenFlowManager.getInstance().navigateToNextScreen(screenID, DBConfig.getInstance().getScreenDefaultViewID(screenID), null, null, true, null);
        }
        
        // clear the cached data when app property 247 is set
        if (DBConfig.getInstance().getAppPropertyBoolean(AppProperty.CLEAR_CACHE_AUTH_LOGOUT)) {
        	AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.CACHE);
        }
    }

    /**
     * Makes the same auth-screen choice as run without changing any state. Unlike run, an
     * action-only target whose first menu is not an auth screen keeps the current auth ID. The
     * result is false when there is neither an auth ID nor a target screen.
     */
    public boolean isContentAuthLoggedIn()
    {
    	boolean isLoggedIn = false;
    	int authScreenID = mActivity.getScreenConfig().getAuthenticationScreenID();
        if (authScreenID > 0) {
        	if (targetScreenID > 0) {
        		Screen screenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
        		if (screenConfig.isAuthenticationScreen()) {
        			authScreenID = targetScreenID;
        		} else if (screenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY) {
        			ArrayConfigCollection<MenuConfig> menuConfigs = screenConfig.getMenus();
        			if (menuConfigs.size() > 0) {
        				MenuConfig menuConfig = menuConfigs.getItemAt(0);
        				int targetScreenID = menuConfig.getTargetScreenID();
        				Screen targetScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
        				if (targetScreenConfig.isAuthenticationScreen()) {
        					authScreenID = targetScreenID;
        				}
        			}
        		}
            }
        	isLoggedIn = DSResponseCacheManager.Instance().containsAuthScreen(authScreenID);
        } else if (targetScreenID > 0) {
        	Screen actionOnlyScreenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
        	if (actionOnlyScreenConfig.getEditMode() == Enums.EEditMode.ACTION_ONLY && actionOnlyScreenConfig!=null) {
        		ArrayConfigCollection<MenuConfig> menuConfigs = actionOnlyScreenConfig.getMenus();
        		// Only the first menu's target is checked; an action-only target with no menus
        		// reports not logged in.
        		if (menuConfigs.size() > 0) {
        			MenuConfig contentAuthMenuConfig = menuConfigs.getItemAt(0);
                    isLoggedIn = DSResponseCacheManager.Instance().containsAuthScreen(contentAuthMenuConfig.getTargetScreenID());
        		}
        	}
        }
        return isLoggedIn;
    }
}
