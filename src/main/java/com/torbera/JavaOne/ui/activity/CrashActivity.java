/*
 * Shows a fatal error in a dialog over an invisible, untitled window, then rethrows it when the
 * dialog reports a result. onCreate makes the window fully transparent. Each time the activity
 * resumes, onResume reads the Throwable from the launching intent's serializable extra and shows
 * the dialog. The dialog's result listener throws a RuntimeException that wraps the error, so the
 * original error becomes the cause of the crash.
 */
package com.torbera.JavaOne.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torbera.JavaOne.ui.PyxDialog;

public class CrashActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the UI
        Window window = getWindow();
        // requestFeature has to be called before setContentView, which is why it runs first in
        // onCreate.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        // An alpha of 0 makes the whole activity window fully transparent, so only the dialog is
        // seen.
        layoutParams.alpha = 0;
        window.setAttributes(layoutParams);

        View childContainer = new View(this);
        // The content view is transparent too, since all four ARGB components are 0.
        childContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));

        setContentView(childContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The extra key has to match the one the launcher used, and the stored object has to be a
        // serializable Throwable for this cast to succeed.
        final Throwable error = (Throwable) getIntent().getSerializableExtra("com.torbera.JavaOne.extra.Error");

        // The listener throws no matter which result code it gets, so confirming the dialog always
        // ends in an uncaught RuntimeException that carries the error as its cause.
        AlertDialog dialog = PyxDialog.create(this, PyxDialog.MESSAGE_ERROR, PyxDialog.DIALOG_OK,
                new PyxDialog.ResultListener() {
                    @Override
                    public void onResult(DialogInterface dialog, int resultCode) {
                        //Rethrow the error
                        throw new RuntimeException("Fatal Error", error);
                    }
                });

        dialog.setTitle("Fatal Error");
        dialog.setMessage(error.getMessage());
        dialog.setCancelable(true);

        dialog.show();
    }
}
