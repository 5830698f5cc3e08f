/*
 * Drives the steps that follow a login reply. A server reply table is passed to processResponse,
 * which walks it through redirect, end-user agreement, upgrade, message of the day and
 * configuration, in that order. Each step either shows a dialog and stops, leaving that dialog's
 * button handler to call processResponse with the next step, or moves straight on when its column
 * is empty. The reply, the dialog texts and the upgradeRequired flag live in fields so dialog
 * handlers and re-created instances can carry on. readyToNavigateAway, set to true only on an
 * already authenticated start or in getConfiguration, decides whether finish clears the user's
 * authentication.
 */
package com.torbera.JavaOne.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.LoginView;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Dialog and menu ids that this class does not handle itself are passed on to BaseActivity through
 * the default branches of onCreateDialog and onPrepareDialog.
 */
public class LoginActivity extends BaseActivity
{
   // Steps for processing the login response
   public static final int PROCESS_REDIRECT  = 0;
   /**
    * The redirect step moves on to PROCESS_EULA only when no redirect URL is given, since both
    * redirect dialog buttons exit the application. EULA moves on when its text is empty or on the
    * positive button. Upgrade moves on when its text is empty or on the negative button of an
    * optional upgrade. MOTD moves on when its text is empty or on the positive button.
    */
   public static final int PROCESS_EULA      = 1;
   public static final int PROCESS_UPGRADE   = 2;
   public static final int PROCESS_MOTD      = 3;
   /**
    * GET_CONFIG is the final step: getConfiguration ends the chain instead of calling
    * processResponse again.
    */
   public static final int GET_CONFIG        = 4;
   
   // Flag to tell application when we've crashed
   private static boolean mDidCrash = false;
   
   // Starting error message from processing that was going on when we last left the application
   private String startingErrorMessage = null;
   
   // behavior data
   public boolean readyToNavigateAway = false;
   
   // Custom dialog messages
   private String redirectMessage, redirectURL, eulaMessage, upgradeURL, messageOfTheDay, upgradeMessage;
   /**
    * Reply handed to the latest processResponse call, kept so dialog handlers can pass the same
    * table to the next step.
    */
   private DataTable responseTable;
   /**
    * True only when the reply's UpgradeRequired column is exactly "1". The upgrade dialog's
    * negative button reads it to choose between logging out and exiting, or moving on to the
    * message of the day.
    */
   private boolean upgradeRequired;
   
   /**
    * Bundle keys under which onSaveInstanceState writes the six strings and onRestoreInstanceState
    * reads them back.
    */
   private static final String SAVED_REDIRECT_MESSAGE  = "RedirectMessage";
   private static final String SAVED_REDIRECT_URL      = "RedirectURL";
   private static final String SAVED_UPGRADE_MESSAGE   = "UpgradeMessage";
   private static final String SAVED_UPGRADE_URL       = "UpgradeURL";
   private static final String SAVED_MOTD              = "MessageofTheDay";
   private static final String SAVED_EULA              = "EULA";
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Resets the shared flow manager's auth-response flag on every creation, including
      // re-creation after a configuration change.
      ScreenFlowManager.getInstance().setHandlingAuthResponse(false);
      
      Intent intent = getIntent();
      // Cleared first so that, with no intent, no earlier message survives; with an intent, the
      // extra, or null when it is absent, replaces it.
      setStartingErrorMessage(null);

      if(intent != null)
      {
         setStartingErrorMessage(intent.getStringExtra("com.torbera.JavaOne.extra.Error"));
         // Missing extras default to 0, 0 and false, so an intent without them turns
         // navigate-after-login off.
         ScreenFlowManager.getInstance().navigateAfterScreenID = intent.getIntExtra("ScreenID", 0);
         ScreenFlowManager.getInstance().navigateAfterViewID   = intent.getIntExtra("ViewID", 0);
         ScreenFlowManager.getInstance().shouldNavigateAfter   = intent.getBooleanExtra("NavigateAfterLogin", false);
         
         if(ScreenFlowManager.getInstance().shouldNavigateAfter)
         {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            
            // Removes any posted notifications with ids 1 and 2 before navigating on after login.
            manager.cancel(1);
            manager.cancel(2);
                        
            // use extra to set params mapping
            String strNextToNavigationQueryStringPrefix = "NextToNavigationQueryStringPrefix_";
            // Collects every extra whose key contains the prefix, keyed by the key with the prefix
            // removed. For example, key NextToNavigationQueryStringPrefix_OrderID with value 42
            // becomes OrderID -> 42. The map is published only when the bundle and its key set
            // exist, and is published empty when no key matches.
            HashMap<String, String> extraParameters = new HashMap<String,String>();
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
               Set<String> set = bundle.keySet();
               if (set != null)
               {
                  Iterator<String> iter = set.iterator();
                  if (iter != null)
                  {
                     while (iter.hasNext())
                     {
                        String curItem = iter.next();
                        if (curItem != null && curItem.contains(strNextToNavigationQueryStringPrefix))
                           extraParameters.put(curItem.replace(strNextToNavigationQueryStringPrefix, ""), bundle.getString(curItem));
                     }
                     ScreenFlowManager.getInstance().navigateAfterParameters = extraParameters;
                  }
               }
            }
         }
      }

      if (User.Current().isAuthenticated() == true)
      {
         // already authenticated: show the dashboard, or just close the login screen
         // when there is a back stack to navigate through
         readyToNavigateAway = true;
         // getLastNonConfigurationInstance returns null on a fresh start rather than a
         // configuration change. Only then, and only when navigate-after-login is off or the back
         // stack is empty, is the flow manager re-initialised and the dashboard shown. Setting
         // readyToNavigateAway above keeps finish from clearing authentication and makes onRestart
         // close this screen when it is returned to.
         if (this.getLastNonConfigurationInstance() == null && 
            (ScreenFlowManager.getInstance().shouldNavigateAfter == false || ScreenFlowManager.getInstance().getBackstackCount() <= 0))
         {
            ScreenFlowManager.getInstance().Init(false);
            BaseConfig.init();
      
            ScreenFlowManager.getInstance().setCurrentActivity(this);
            ScreenFlowManager.getInstance().showDashboard();
         }
         else
         {
            this.finish();
            intent.putExtra("com.torbera.JavaOne.extra.Redirect", true);
         }
      }
      
      // Runs in both branches above, even after finish, because an Activity must call through to
      // super.onCreate.
      super.onCreate(savedInstanceState);
      setActivityTag("1");
      
      PyxisLog.setLogLevel(); // make sure log level is set
   }
   
   @Override
   public synchronized void dispose()
   {
      // Clears the redirect, EULA, upgrade and message-of-the-day strings and the starting error
      // message, then lets BaseActivity release its own state.
      isDisposed = true;
      
      redirectMessage = null;
      redirectURL = null;
      messageOfTheDay = null;
      eulaMessage = null;
      upgradeURL = null;
      upgradeMessage = null;
      startingErrorMessage = null;
      
      super.dispose();
   }
   
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      PyxisLog.i("Pyxis", "restarting login activity");
      // Once the user has been sent on, coming back to this activity closes it instead of leaving
      // it on screen.
      if (readyToNavigateAway)
         finish();
   }
   
   // Process the response for an individual call
   public void processResponse(int processID, DataTable responseTable)
   {
      // behavior data
      readyToNavigateAway = false;

      // readyToNavigateAway is cleared above on each step, so a finish in the middle of the chain
      // clears authentication; getConfiguration sets it again at the end. The reply is stored
      // before dispatch so dialog handlers started by this step can hand it to the next one.
      this.responseTable = responseTable;
      
      switch(processID)
      {
         case PROCESS_REDIRECT:
         {
            processRedirect(responseTable); // redirect first
         } break;
         case PROCESS_EULA:
         {
            processEula(responseTable); // end of user agreement second
         } break;
         case PROCESS_UPGRADE:
         {
            processClientUpgrade(responseTable); // upgrade third
         } break;
         case PROCESS_MOTD:
         {
            processMessageOfDay(responseTable); // message of the day fourth
         } break;
         case GET_CONFIG:
         {
            getConfiguration(responseTable); // config last
         } break;
         // Unknown ids do nothing, so the chain simply stops.
         default:
         {
         } break;
      }
   }
   
   @Override
   public LoginView create(int initialViewID)
   {
      return new LoginView(this);
   }
   
   @Override
   public boolean onCreateOptionsMenu(android.view.Menu menu)
   {
      // Hands the menu to menuController; the items themselves are rebuilt in
      // onPrepareOptionsMenu.
      menuController.setOptionsMenu(menu);
      return true; 
   };
   
   @Override
   public boolean onPrepareOptionsMenu(android.view.Menu menu)
   {
      // Android calls this before each display of the options menu. Clearing first keeps items
      // from being added twice and lets the Options entry follow the current quick-login mode.
      menuController.clearMenu(menu);
      
      if (ScreenFlowManager.getInstance().isQuickLogin() == false)
      {
         menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_OPTIONS, getString(R.string.menu_options)) 
         {
            @Override
            public void run()
            {
               // handle the menu click
               ScreenFlowManager.getInstance().showOptions();
            }
         });
      }      
      menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_ABOUT, getString(R.string.menu_about)) 
      {
         @Override
         public void run()
         {
            // handle the menu click
            ScreenFlowManager.getInstance().showAbout();
         }
      });
      menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_EXIT, getString(R.string.menu_exit)) 
      {
         @Override
         public void run()
         {
            // handle the menu click
            setCrashed(false);
            // When readyToNavigateAway is false, this finish also marks the user unauthenticated.
            LoginActivity.this.finish();
         }
      });
      
      return true;
   }
   
   // Error message to show when the login screen starts
   public void setStartingErrorMessage(String message)
   {
      startingErrorMessage = message;
   }
   
   /**
    * Returns the intent's error extra captured in onCreate, or null when it was absent or after
    * dispose.
    */
   public String getStartingErrorMessage()
   {
      return startingErrorMessage;
   }
   
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Create the appropriate dialog
      Dialog dialog = null;
      
      // Android calls this once per id and caches the dialog. onPrepareDialog then refreshes the
      // message on each later showDialog with the same id.
      switch(id)
      {
         case 4: // redirect dialog
         {
            // The redirect dialog is built only when the URL is non-empty. An empty or missing
            // message falls back to the login_redirect string resource.
            if(redirectURL != null && redirectURL.length() > 0)
            {
               if(redirectMessage == null || redirectMessage.length() == 0)
                  redirectMessage = getString(R.string.login_redirect);
               
               dialog = PyxDialog.create(this, 
                                         getString(R.string.browser_redirect), 
                                         redirectMessage, 
                                         0, 
                                         1,
                                         new PyxDialog.ResultListener() {

                                            @Override
                                            public void onResult(DialogInterface dialog, int result)
                                            {
                                                // Both buttons exit the application; the positive
                                                // one first opens redirectURL in a browser.
                                                if(result == DialogInterface.BUTTON_NEGATIVE)
                                                   ScreenFlowManager.getInstance().exitApplication();
                                                else if(result == DialogInterface.BUTTON_POSITIVE)
                                                {
                                                   ScreenFlowManager.getInstance().showBrowser(redirectURL);
                                                   ScreenFlowManager.getInstance().exitApplication();
                                                }
                                             }
                 
                                         });
               break;
            }
            // without a redirect URL, fall through to the message of the day dialog
         }
         case 6: // message of the day dialog
         {
            dialog = PyxDialog.create(this, 
                                      getString(R.string.message_of_the_day), 
                                      messageOfTheDay, 
                                      0,
                                      0,
                                      new PyxDialog.ResultListener() {

                                                 @Override
                                                 public void onResult(DialogInterface dialog, int result)
                                                 {
                                                    // Only the positive button continues to
                                                    // configuration; any other result leaves the chain
                                                    // stopped at this dialog.
                                                    if(result == DialogInterface.BUTTON_POSITIVE)
                                                       processResponse(GET_CONFIG, responseTable);
                                                 }
                                             });
         } break;
         case 8: // upgrade dialog
         {
            dialog = PyxDialog.create(this, 
                                      getString(R.string.upgrade_Required), 
                                      upgradeMessage, 
                                      0, 
                                      1,
                                      new PyxDialog.ResultListener() {

                                         @Override
                                         public void onResult(DialogInterface dialog, int result)
                                         {
                                            if(result == DialogInterface.BUTTON_POSITIVE)
                                            {
                                               // send the user to the upgrade URL
                                               try 
                                               {
                                                  // When showBrowser throws, exitApplication is
                                                  // skipped so dialog 12 can be shown instead.
                                                  ScreenFlowManager.getInstance().showBrowser(upgradeURL);
                                                  ScreenFlowManager.getInstance().exitApplication();
                                               } 
                                               catch (android.content.ActivityNotFoundException e) 
                                               {
                                                  // no activity can open the upgrade URL
                                                  showDialog(12);
                                               }                           
                                            }
                                            else if (result == DialogInterface.BUTTON_NEGATIVE)
                                            {
                                               // if it's a required upgrade, exit the app
                                               // if it's optional, go to message of the day
                                               if(upgradeRequired)
                                               {
                                                  // required -- exit the app
                                                  User.Current().logout();
                                                  ScreenFlowManager.getInstance().exitApplication();
                                               }
                                               else
                                               {
                                                  processResponse(PROCESS_MOTD, responseTable);
                                               }
                                            }
                                         }
              
                                     });
         } break;
         case 7: // end user license agreement dialog
         {
            dialog = PyxDialog.create(this, 
                                      getString(R.string.terms_of_service), 
                                      eulaMessage, 
                                      0, 
                                      2,
                                      new PyxDialog.ResultListener() {

                                         @Override
                                         public void onResult(DialogInterface dialog, int result)
                                         {
                                                 // Acceptance marks the user authenticated and
                                                 // EULA-accepted before the upgrade step runs.
                                                 if(result == DialogInterface.BUTTON_POSITIVE)
                                                 {
                                                    User.Current().setAuthenticated(true);
                                                    User.Current().setEulaAccepted(true);
                                                 
                                                    // Flag the EULA acceptance to be sent to the server
                                                    DataServer.setSendEulaResponse(true);
                                                 
                                                    processResponse(PROCESS_UPGRADE, responseTable);
                                                 }
                                                 else if(result == DialogInterface.BUTTON_NEGATIVE)
                                                 {
                                                    // Hard exit the application
                                                    ScreenFlowManager.getInstance().exitApplication();
                                                 }
                                             }
                                     });
         } break;
         case 12: // upgrade URL could not be opened
         {
            // Logs the URL that failed; the dialog below only offers an exit on its positive
            // button.
            PyxisLog.e("Pyxis", "Unable to find requested server at upgrade URL -- " + upgradeURL);
            
            dialog = PyxDialog.create(this, 
                                      getString(R.string.upgrade_url_error),
                                      0, 
                                      0,
                                      new PyxDialog.ResultListener() {

                                         @Override
                                         public void onResult(DialogInterface dialog, int result)
                                         {
                                            if(result == DialogInterface.BUTTON_POSITIVE)
                                            {
                                               // Force Exit
                                               ScreenFlowManager.getInstance().exitApplication();
                                            }
                                         }
                                      });
         } break;
         default:
         {
            // Allow BaseActivity to handle all the built-in dialogs
            dialog = super.onCreateDialog(id);
         } break;
      }
      
      return dialog;
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // A cached dialog keeps the text it was created with, so each showing resets the text from
      // the current field. The casts expect PyxDialog.create to have returned AlertDialogs.
      switch(id)
      {
         case 4:
         {
            ((AlertDialog)dialog).setMessage(redirectMessage);
         } break;
         case 8:
         {
            ((AlertDialog)dialog).setMessage(upgradeMessage);
         } break;
         case 7:
         {
            ((AlertDialog)dialog).setMessage(eulaMessage);
         } break;
         case 6:
         {
            ((AlertDialog)dialog).setMessage(messageOfTheDay);
         } break;
         default:
         {
            // Allow BaseActivity to prepare all the built-in dialogs
            super.onPrepareDialog(id, dialog);
         } break;
      }
   }
   
   private void processMessageOfDay(DataTable responseTable)
   {
      // Each step from upgrade onward marks the user authenticated if they are not already, so the
      // chain can be entered at any of them through processResponse.
      if (User.Current().isAuthenticated() == false)
         User.Current().setAuthenticated(true);
      
      messageOfTheDay = responseTable.getColumnValue("MessageOfTheDay");
      
      // A null or empty message skips the dialog and goes straight to configuration on the calling
      // thread.
      if(messageOfTheDay != null && messageOfTheDay.length() > 0)
      {
         // The progress dialog is dismissed before the message is shown; the chain resumes only
         // from this dialog's button.
         runOnUiThread(new Runnable()
         { 
            @Override
            public void run() 
            { 
               // show it else make the call to get configuration itself
               // Need to run this on the UI thread.
               dismissProgressDialog();
               showDialog(6);
            }
         });
      }
      else 
         processResponse(GET_CONFIG, responseTable);
   }
   
   private void processClientUpgrade(final DataTable responseTable)
   {
      if (User.Current().isAuthenticated() == false)
         User.Current().setAuthenticated(true);
      
      upgradeMessage = responseTable.getColumnValue("VersionDetectionDisplayText");
      String upgradeRequiredString = responseTable.getColumnValue("UpgradeRequired");
      upgradeURL = responseTable.getColumnValue("UpgradeURL");
      
      // For example, "1" gives true, while null, "", "0" or "true" give false.
      if(upgradeRequiredString != null && upgradeRequiredString.length() > 0 && upgradeRequiredString.equals("1"))
         upgradeRequired = true;
      else
         upgradeRequired = false;
      
      // With no upgrade text no dialog is shown, even when UpgradeRequired is "1", and the chain
      // moves on to the message of the day.
      if(upgradeMessage != null && upgradeMessage.length() > 0)
      {
         runOnUiThread(new Runnable()
         { 
            @Override
            public void run() 
            { 
               dismissProgressDialog();
               showDialog(8);
            }
         });
      }
      else
         processResponse(PROCESS_MOTD, responseTable);
   }
   
   private void processEula(final DataTable responseTable)
   {
      String endOfLicenseAgreement = responseTable.getColumnValue("EndUserLicenseAgreement");
      
      eulaMessage = endOfLicenseAgreement;
      // A missing or empty agreement skips acceptance entirely: the user is not marked
      // EULA-accepted and DataServer is not flagged.
      if(eulaMessage != null && eulaMessage.length() > 0)
      {
         runOnUiThread(new Runnable()
         { 
            @Override
            public void run() 
            { 
               dismissProgressDialog();
               showDialog(7);
            }
         });
      }
      else 
         processResponse(PROCESS_UPGRADE, responseTable);
   }
   
   private void processRedirect(DataTable responseTable)
   {
      // Only the URL is read from the reply; the dialog's text comes from redirectMessage or the
      // default string.
      redirectURL = responseTable.getColumnValue("RedirectURL");
      
      if(redirectURL != null && redirectURL.length() > 0)
      {
         runOnUiThread(new Runnable() 
         {
            public void run()
            {
               dismissProgressDialog();
               showDialog(4);
            }
         });
      }
      else
         processResponse(PROCESS_EULA, responseTable);
   }
   
   private void getConfiguration(DataTable responseTable)
   {
      PyxisLog.i("Pyxis", "Checking to see if configuration updates are needed...");
      
      // If the steps before were skipped, the user is marked authenticated here as well.
      if (User.Current().isAuthenticated() == false)
         User.Current().setAuthenticated(true);

      // Show the login button or other graphics in the view and get rid of the progress bar
      ((LoginView)baseView).showLoginButton();
      // The cast to LoginView matches the view type that create returns.
      dismissProgressDialog();
      
      // authenticated and ready to move on from the login screen
      readyToNavigateAway = true;
      
      // Stored whether or not a configuration update follows.
      User.Current().setUserGroupID(responseTable.getColumnValue("UserGroupID"));
      User.Current().setPlatformID(responseTable.getColumnValue("PlatformID"));
      
      String configNeededStr = responseTable.getColumnValue("ConfigUpdateRequired");
      boolean configNeeded = true;
      // Only an exact "0" skips the update. For example, null, "" or "1" all leave configNeeded
      // true.
      if(configNeededStr != null && configNeededStr.equals("0"))
         configNeeded = false;
      
      // When configNeeded is true, the splash screen opens. Otherwise the dashboard is shown only
      // if SplashActivity.processPushRegistration returns true; when it returns false, nothing
      // more happens here.
      if (configNeeded == true)
      {
         ScreenFlowManager.getInstance().showSplashScreen(configNeeded);
      }
      else
      {
         // No configuration update needed: go to the dashboard once push registration is handled
         if (SplashActivity.processPushRegistration(this) == true)
            ScreenFlowManager.getInstance().showDashboard();
      }
   }
   
   @Override
   public void onBackPressed()
   {
      // In quick-login mode, back exits the whole application and then also runs the default back
      // handling.
      if (ScreenFlowManager.getInstance().isQuickLogin() == true)
      {
         ScreenFlowManager.getInstance().exitApplication();
         super.onBackPressed();
      }
      else
      {
         // set it to false
         setCrashed(false);
         // continue on
         super.onBackPressed();
      }
   }
   
   // Methods for restoring and saving state
   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // These are the six strings onSaveInstanceState wrote under the same keys. A missing key
      // reads as null, which the dialog and step checks treat like an empty value.
      redirectMessage = savedInstanceState.getString(SAVED_REDIRECT_MESSAGE);
      redirectURL = savedInstanceState.getString(SAVED_REDIRECT_URL);
      upgradeMessage = savedInstanceState.getString(SAVED_UPGRADE_MESSAGE);
      upgradeURL = savedInstanceState.getString(SAVED_UPGRADE_URL);
      messageOfTheDay = savedInstanceState.getString(SAVED_MOTD);
      eulaMessage = savedInstanceState.getString(SAVED_EULA);
      // The login reply and the upgrade rule are not in the bundle; after a configuration change
      // the previous instance still holds them for the re-created dialogs' next step.
      LoginActivity previous = (LoginActivity)getLastNonConfigurationInstance();
      if (previous != null)
      {
         responseTable = previous.responseTable;
         upgradeRequired = previous.upgradeRequired;
      }
      
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState) 
   {
      // Only strings are saved; null fields are written as null and read back as null.
      outState.putString(SAVED_REDIRECT_MESSAGE, redirectMessage);
      outState.putString(SAVED_REDIRECT_URL, redirectURL);
      outState.putString(SAVED_UPGRADE_MESSAGE, upgradeMessage);
      outState.putString(SAVED_UPGRADE_URL, upgradeURL);
      outState.putString(SAVED_MOTD, messageOfTheDay);
      outState.putString(SAVED_EULA, eulaMessage);
      
      super.onSaveInstanceState(outState);
   }
   
   @Override
   public void finish()
   {
      // Closing while readyToNavigateAway is false, for example through the Exit menu item during
      // the reply steps, marks the user unauthenticated again.
      if (readyToNavigateAway == false)
      {
         User.Current().setAuthenticated(false);
      }
      super.finish();
   }
   
   /**
    * mDidCrash is static, so one flag is shared by every instance in the process. Within this
    * class it is only ever set to false, by the Exit menu item and by a non-quick-login back
    * press.
    */
   public static void setCrashed(boolean didCrash)
   {
      mDidCrash = didCrash;
   }
   
   /**
    * Returns the shared crash flag as last set through setCrashed.
    */
   public static boolean getCrashed()
   {
      return mDidCrash;
   }
}
