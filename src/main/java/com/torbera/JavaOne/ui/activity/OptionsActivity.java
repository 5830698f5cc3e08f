/*
 * Hosts the options screen: create builds the OptionsView, and a back press checks it for unsaved
 * changes. With changes, the save dialog decides the outcome. The positive button saves and
 * returns to the login activity, the negative button keeps the user here, and any other result
 * leaves without saving. With no changes, back behaves as usual.
 */
package com.torbera.JavaOne.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.views.OptionsView;

public class OptionsActivity extends BaseActivity
{   
   // Base View
   private OptionsView optionsView;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setActivityTag("3");
   }
      
   @Override
   public OptionsView create(int initialViewID)
   {
      optionsView = new OptionsView(this);
      markForDeath(true);
      return optionsView;
   }
   
   @Override
   public synchronized void dispose()
   {
      isDisposed = true;
      
      optionsView = null;
      
      super.dispose();
   }
   
   @Override
   public boolean onCreateOptionsMenu(android.view.Menu menu)
   {
      menuController.setOptionsMenu(menu);
      return true; 
   };
   
   @Override
   public boolean onPrepareOptionsMenu(android.view.Menu menu)
   {
      // Returns true without adding any items, so this screen's menu has no entries.
      return true;
   }

   
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch(id)
      {
         case PyxDialog.SAVE_DIALOG: // save changes dialog
            dialog = PyxDialog.create(this, 
                                      getString(R.string.alert_save_title), 
                                      getString(R.string.alert_save_text), 
                                       PyxDialog.MESSAGE_ALERT,
                                       PyxDialog.DIALOG_YES_NO_CANCEL,
                                       new PyxDialog.ResultListener()
                                       {
                                          @Override
                                          public void onResult(
                                                DialogInterface dialog,
                                                int result)
                                             {
                                                // The negative button only closes the dialog and
                                                // leaves the user on this screen.
                                                if (result != DialogInterface.BUTTON_NEGATIVE)
                                                {
                                                   if (result == DialogInterface.BUTTON_POSITIVE)
                                                   {
                                                      optionsView.saveData();
                                                      
                                                      // Return to the login screen
                                                      Intent i = new Intent(OptionsActivity.this, LoginActivity.class);
                                                      // FLAG_ACTIVITY_CLEAR_TOP closes any activities
                                                      // above an existing LoginActivity in the task
                                                      // instead of stacking a new login screen on top.
                                                      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                      startActivity(i);
                                                   }
                                                   // Reached on the positive button and on any other
                                                   // non-negative result, so both close the options
                                                   // screen; only the positive button saves first.
                                                   finish();
                                                }
                                             }
                                       });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      
      return dialog;
   }
   
   
   
   @Override
   public void onBackPressed()
   {
      // Ask to save the data before going back if we are dirty
      if(optionsView.isDirty())
         showDialog(PyxDialog.SAVE_DIALOG);
      else
         super.onBackPressed();
   }
}
