/*
 * Builds Android alert dialogs from a message type, a button layout and an optional result
 * callback. The overloads fill in defaults and funnel into the icon-based create, which picks the
 * buttons. That method shares a one-element result array between three listeners: click and cancel
 * handlers write the choice, and the dismiss handler reports it to the ResultListener. The dialog
 * is returned unshown, and a type or layout matching no case yields null.
 */
package com.torbera.JavaOne.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torbera.JavaOne.ui.activity.R;

public class PyxDialog {

    /**
     * Receives the dialog and the DialogInterface button constant that closed it; it is called
     * only from the dismiss handler in the icon-based create.
     */
    public interface ResultListener {
        void onResult(DialogInterface dialog, int result);
    }

    public static final int ERROR_DIALOG = 0;
    public static final int PROGRESS_DIALOG = 1;
    public static final int SAVE_DIALOG = 2;
    public static final int INFO_DIALOG = 3;
    public static final int BROWSER_REDIRECT_DIALOG = 4;
    public static final int CONFIRM_DIALOG = 5;
    public static final int MOTD_DIALOG = 6;
    public static final int EULA_DIALOG = 7;
    public static final int CLIENT_UPGRADE_DIALOG = 8;
    public static final int ASK_DIALOG = 9;
    public static final int ASK_CANCEL_DIALOG = 10;
    public static final int SAVE_ON_REFRESH_DIALOG = 11;
    public static final int URL_REDIRECT_ERROR_DIALOG = 12;

    /**
     * Message types choose the icon; any other value makes the create overloads return null.
     */
    public static final int MESSAGE_INFO = 0;
    public static final int MESSAGE_ALERT = 1;
    public static final int MESSAGE_ERROR = 2;

    /**
     * Button layouts run 0 to 3 and pick a case in the icon-based create.
     */
    public static final int DIALOG_YES_NO = 2;
    public final static int DIALOG_OK = 0;
    public final static int DIALOG_OK_CANCEL = 1;
    public final static int DIALOG_YES_NO_CANCEL = 3;

    /**
     * Results are the platform button constants, so YES and OK share one value and a listener
     * cannot tell them apart by number.
     */
    public static final int RESULT_YES = DialogInterface.BUTTON_POSITIVE;
    public static final int RESULT_OK = DialogInterface.BUTTON_POSITIVE;
    public static final int RESULT_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
    public static final int RESULT_NO = DialogInterface.BUTTON_NEGATIVE;

    public static final int SPACING_TOP = 7;
    public static final int SPACING_BOTTOM = 11;
    public static final int SPACING_LEFT = 11;
    public static final int SPACING_RIGHT = 11;

    /**
     * Info icon, a single OK button and no listener, so the click is reported nowhere.
     */
    public static final AlertDialog create(Context context, String title, String message) {
        return create(context, title, message, MESSAGE_INFO, DIALOG_OK, null);
    }

    /**
     * Always passes an empty title, which leaves the dialog untitled; each handled type makes the
     * same delegating call, and a type outside 0 to 2 returns null.
     */
    public static final AlertDialog create(Context context, String message, int type, int buttons,
            ResultListener listener) {
        AlertDialog dlg = null;
        String title = "";
        switch (type) {
            case MESSAGE_INFO: {
                dlg = create(context, title, message, type, buttons, listener);
            }
                break;
            case MESSAGE_ALERT: {
                dlg = create(context, title, message, type, buttons, listener);
            }
                break;
            case MESSAGE_ERROR: {
                dlg = create(context, title, message, type, buttons, listener);
            }
                break;
        }
        return dlg;
    }

    /**
     * Empty title and message, so the dialog shows only an icon and buttons.
     */
    public static final AlertDialog create(Context context, int type, int buttons) {
        return create(context, "", "", type, buttons, null);
    }

    /**
     * Same as the three-argument form, but the chosen button reaches listener.
     */
    public static final AlertDialog create(Context context, int type, int buttons,
            ResultListener listener) {
        return create(context, "", "", type, buttons, listener);
    }

    /**
     * MESSAGE_ERROR reuses the alert icon, so it looks the same as MESSAGE_ALERT; an unknown type
     * skips every case and returns null, which callers must check.
     */
    public static final AlertDialog create(Context context, String title, String message, int type,
            int buttons, ResultListener listener) {
        AlertDialog dlg = null;
        switch (type) {
            case MESSAGE_INFO: {
                dlg = create(context, android.R.drawable.ic_dialog_info, title, message, buttons,
                        listener);
            }
                break;
            case MESSAGE_ALERT: {
                dlg = create(context, android.R.drawable.ic_dialog_alert, title, message, buttons,
                        listener);
            }
                break;
            case MESSAGE_ERROR: {
                dlg = create(context, android.R.drawable.ic_dialog_alert, title, message, buttons,
                        listener);
            }
                break;
        }
        return dlg;
    }

    /**
     * Creates a new Alert Dialog with the information specified
     * 
     * @param context
     * @param icon
     * @param title
     * @param text
     * @param buttons
     * @param listener
     * @return AlertDialog
     */
    public static final AlertDialog create(Context context, int icon, String title, String text,
            int buttons, final ResultListener listener) {
        AlertDialog dlg = null;
        // A one-element array lets the anonymous listeners share a mutable result, since captured
        // locals must be final; 0 means nothing chosen, because the platform button constants are
        // negative.
        final int result[] = new int[1];
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result[0] = which;
            }
        };
        // Android dismisses a dialog after cancelling it, so the dismiss handler runs next and
        // reports this value.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // set the result as NEUTRAL
                result[0] = RESULT_NEUTRAL;
            }
        };
        // Dismiss follows the click or cancel handler, so result[0] already holds the choice; a
        // dismiss with neither leaves 0 and the listener is skipped.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Only notify the listener once a result has been set
                if (listener != null && result[0] != 0) {
                    listener.onResult(dialog, result[0]);
                }
            }
        };
        // Null text becomes empty so setMessage always receives a string.
        if (text == null) {
            text = "";
        }
        // An unknown layout matches no case and the method returns null.
        switch (buttons) {
            case DIALOG_OK: {
                dlg = new AlertDialog.Builder(context).setMessage(text).setIcon(icon)
                        .setPositiveButton(R.string.alert_dialog_ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                // A null or empty title is left unset.
                if (title != null && title.length() > 0) {
                    dlg.setTitle(title);
                }
                dlg.setOnDismissListener(dismissListener);
            }
                break;
            case DIALOG_OK_CANCEL: {
                dlg = new AlertDialog.Builder(context).setMessage(text).setIcon(icon)
                        .setPositiveButton(R.string.alert_dialog_ok, clickListener)
                        .setNegativeButton(R.string.alert_dialog_cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                if (title != null && title.length() > 0) {
                    dlg.setTitle(title);
                }
                dlg.setOnDismissListener(dismissListener);
            }
                break;
            // Not cancelable and given no cancel listener, so the user must press yes or no and
            // RESULT_NEUTRAL never arrives from this layout.
            case DIALOG_YES_NO: {
                dlg = new AlertDialog.Builder(context).setCancelable(false)
                        .setMessage(text)
                        .setIcon(icon)
                        .setPositiveButton(R.string.alert_dialog_yes, clickListener)
                        .setNegativeButton(R.string.alert_dialog_no, clickListener).create();
                if (title != null && title.length() > 0) {
                    dlg.setTitle(title);
                }
                dlg.setOnDismissListener(dismissListener);
            }
                break;
            // The negative slot carries the cancel label and the neutral slot the no label, so
            // cancel reports RESULT_NO and no reports RESULT_NEUTRAL, the same value a back-key
            // cancel gives.
            case DIALOG_YES_NO_CANCEL: {
                dlg = new AlertDialog.Builder(context).setMessage(text).setIcon(icon)
                        .setPositiveButton(R.string.alert_dialog_yes, clickListener)
                        .setNegativeButton(R.string.alert_dialog_cancel, clickListener)
                        .setNeutralButton(R.string.alert_dialog_no, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                if (title != null && title.length() > 0) {
                    dlg.setTitle(title);
                }
                dlg.setOnDismissListener(dismissListener);
            }
                break;
        }
        return dlg;
    }
}
