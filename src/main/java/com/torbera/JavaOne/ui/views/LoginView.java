/*
 * Builds the login form in code, sends what the user typed to DataServer and handles the reply.
 * createContentView creates the fields and fills them from the auth preference store. login()
 * locks the form, shows a progress dialog and passes this view as the requestor, so the reply
 * comes back to onDataResponseSuccess or onDataResponseError. The loginInProgress and guestLogin
 * flags carry state from login() to those handlers. The success path leaves the form locked until
 * LoginActivity calls showLoginButton; an error unlocks it at once.
 */
package com.torbera.JavaOne.ui.views;

import android.graphics.Color;
import android.text.InputType;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

/**
 * The login form, built in code: user ID and password, "remember password" where app
 * property 58 allows it, and guest access where app property 223 allows it (button text and
 * details from properties 224 and 225). Signing in calls {@link DataServer#loginUser}; the reply
 * (from the server, or from the local-auth cache as DataServer decides) comes back here: a table
 * starts LoginActivity's post-login steps at PROCESS_REDIRECT, an error is shown under the form
 * and in the error dialog, and the form can be used again.
 */
public class LoginView extends BaseView
{
	/** A colour property holding this value is unset. */
	private static final int UNSET_COLOR = 16711935;

	private final LoginActivity loginActivity;
	private EditText userField;
	private EditText passwordField;
	private CheckBox rememberPassword;
	private Button loginButton;
	private Button guestButton;
	private TextView errorText;
	/**
	 * Set by login() and cleared by showLoginButton or the error handler; while it is true,
	 * further taps and editor actions are ignored, so only one login request is in flight.
	 */
	private boolean loginInProgress = false;
	/**
	 * Kept from login() so that rememberLogin, which runs on success, can skip storing anything
	 * for a guest.
	 */
	private boolean guestLogin = false;

	public LoginView(LoginActivity activity)
	{
		super(activity);
		this.loginActivity = activity;
		this.doNotCreateTitle = true;
	}

	@Override
	protected IContentView createContentView(ViewConfig config)
	{
		DBConfig db = DBConfig.getInstance();
		int padding = Utilities.getScaledPixels(10.0F);
		// Read once and passed to every label; label() applies it only when it is neither
		// UNSET_COLOR nor 0.
		int textColor = db.getAppPropertyInt(AppProperty.LOGIN_SCREEN_TEXT_COLOR);

		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(padding, padding, padding, padding);

		String message = db.getAppPropertyString(AppProperty.LOGIN_MESSAGE);
		if (message != null && message.length() > 0)
		{
			form.addView(label(message, textColor));
		}

		form.addView(label("User ID", textColor));
		userField = new EditText(activity);
		userField.setSingleLine(true);
		userField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		form.addView(userField, fillWrap());

		form.addView(label("Password", textColor));
		passwordField = new EditText(activity);
		passwordField.setSingleLine(true);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);
		// The listener does not check actionId, so any editor action on the password field (the Go
		// key, or Enter) signs in, and returning true consumes it.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				login(false);
				return true;
			}
		});
		form.addView(passwordField, fillWrap());

		AppPreferences auth = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);
		if (db.getAppPropertyBoolean(AppProperty.PREFILL_USER_ID))
		{
			userField.setText(auth.getPreference(AppPreferences.USERID_KEY, "", true));
		}
		if (db.getAppPropertyBoolean(AppProperty.SAVE_PASSWORD))
		{
			rememberPassword = new CheckBox(activity);
			rememberPassword.setText("Remember password");
			// The remember flag is stored as a string and defaults to "false", so on a first run
			// the box is unchecked and the password field stays empty.
			boolean remembered = Utilities.BooleanValue(auth.getPreference(AppPreferences.SAVE_PASSWD_VALUE_KEY, "false"));
			rememberPassword.setChecked(remembered);
			if (remembered)
			{
				passwordField.setText(auth.getPreference(AppPreferences.PASSWORD_KEY, "", true));
			}
			form.addView(rememberPassword, fillWrap());
		}

		loginButton = new Button(activity);
		loginButton.setText("Sign in");
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login(false);
			}
		});
		form.addView(loginButton, fillWrap());

		if (db.getAppPropertyBoolean(AppProperty.GUEST_ACCESS_ENABLED))
		{
			String details = db.getAppPropertyString(AppProperty.GUEST_ACCESS_BUTTON_DETAILS);
			if (details != null && details.length() > 0)
			{
				form.addView(label(details, textColor));
			}
			guestButton = new Button(activity);
			guestButton.setText(db.getAppPropertyString(AppProperty.GUEST_ACCESS_BUTTON_TEXT));
			guestButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					login(true);
				}
			});
			form.addView(guestButton, fillWrap());
		}

		errorText = new TextView(activity);
		errorText.setTextColor(Color.RED);
		errorText.setGravity(Gravity.CENTER_HORIZONTAL);
		// Stays hidden until showError makes it visible; login() hides it again at the start of
		// each attempt.
		errorText.setVisibility(View.GONE);
		form.addView(errorText, fillWrap());

		ScrollView scroll = new ScrollView(activity);
		// fillViewport stretches a short form to the screen height, while a taller one (for
		// example with the keyboard open) can still scroll.
		scroll.setFillViewport(true);
		scroll.addView(form, new ScrollView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new ContentViewWrapper(scroll);
	}

	private TextView label(String text, int color)
	{
		TextView view = new TextView(activity);
		view.setText(text);
		if (color != UNSET_COLOR && color != 0)
		{
			view.setTextColor(color);
		}
		return view;
	}

	private static LinearLayout.LayoutParams fillWrap()
	{
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void setBackgroundAndStyle()
	{
		// no screen configuration: the login form keeps the activity's background
	}

	/** Shows the error the login screen was started with (e.g. after a forced logout). */
	@Override
	protected void onPrepareFinish()
	{
		String startingError = loginActivity.getStartingErrorMessage();
		if (startingError != null && startingError.length() > 0)
		{
			showError(startingError);
		}
	}

	/**
	 * Sends the login. A user login needs a user ID; a guest login sends no password.
	 */
	private void login(boolean asGuest)
	{
		if (loginInProgress)
		{
			return;
		}
		// The user ID is trimmed but the password is not, so leading or trailing spaces in a
		// password are sent as typed.
		String user = userField.getText().toString().trim();
		String password = passwordField.getText().toString();
		// Only a user login needs an ID; a guest login goes ahead with an empty field.
		if (!asGuest && user.length() == 0)
		{
			showError("Enter a user ID.");
			userField.requestFocus();
			return;
		}
		loginInProgress = true;
		guestLogin = asGuest;
		errorText.setVisibility(View.GONE);
		// Locking the fields also keeps their values unchanged until rememberLogin reads them
		// again after a successful reply.
		setFormEnabled(false);

		String progress = DBConfig.getInstance().getAppPropertyString(AppProperty.LOGIN_PROGRESS_MESSAGE);
		// Uses the configured progress message when it is non-empty, and otherwise the base view's
		// waiting text.
		activity.showProgressDialog((progress != null && progress.length() > 0) ? progress : getWaitingText());

		// A guest login sends empty strings for both the user ID and the password, whatever the
		// fields hold.
		DataServer.Instance().loginUser(asGuest ? "" : user, asGuest ? "" : password, this, asGuest);
	}

	private void setFormEnabled(boolean enabled)
	{
		userField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		loginButton.setEnabled(enabled);
		if (guestButton != null)
		{
			guestButton.setEnabled(enabled);
		}
		if (rememberPassword != null)
		{
			rememberPassword.setEnabled(enabled);
		}
	}

	/** Makes the form usable again (at the end of the post-login steps, or after an error). */
	public void showLoginButton()
	{
		// Posting to the UI thread lets callers on any thread use this; the null check covers a
		// call made before createContentView has built the form.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				loginInProgress = false;
				if (loginButton != null)
				{
					loginButton.setVisibility(View.VISIBLE);
					setFormEnabled(true);
				}
			}
		});
	}

	private void showError(String message)
	{
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDataResponseSuccess(final MessageEnvelope envelope)
	{
		final DataServerResponse response = envelope.getDataServerResponse();
		// A response that carries an error takes the failure path, even though it arrived through
		// the success callback.
		if (response.getError() != null)
		{
			onDataResponseError(envelope);
			return;
		}
		final DataTable table = response.getParsedResponse();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The view may have been disposed before the posted runnable runs; in that case
				// nothing is stored and the post-login steps are not started.
				if (isDisposed)
				{
					return;
				}
				// Credentials are stored before the post-login steps start, while the fields still
				// hold the values that were sent.
				rememberLogin();
				loginActivity.processResponse(LoginActivity.PROCESS_REDIRECT, table);
			}
		});
	}

	@Override
	public void onDataResponseError(MessageEnvelope envelope)
	{
		ErrorMessage error = envelope.getDataServerResponse().getError();
		// When the response has no error object, a generic unknown-error message is shown, so the
		// handlers below always have a message.
		final ErrorMessage shown = (error != null) ? error : new ErrorMessage(activity.getString(R.string.unknown_error));
		PyxisLog.w("Pyxis", "Login failed: " + shown);
		activity.dismissProgressDialog();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isDisposed)
				{
					return;
				}
				// Clearing the flag and unlocking the form lets the user try again straight away.
				loginInProgress = false;
				setFormEnabled(true);
				showError(shown.getErrorMessage());
			}
		});
		// The same message also goes to the error dialog; this call runs on the calling thread,
		// not inside the posted runnable.
		activity.showErrorDialog(shown);
	}

	/** Keeps the user ID (and the password when it is to be remembered) for the next login. */
	private void rememberLogin()
	{
		// A guest login leaves the stored user ID, password and remember flag as they were.
		if (guestLogin)
		{
			return;
		}
		AppPreferences auth = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);
		String user = userField.getText().toString().trim();
		ArrayList<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
		values.add(new Pair<String, String>(AppPreferences.USERID_KEY, user));
		values.add(new Pair<String, String>(AppPreferences.LAST_SUCCESSFUL_USERID_KEY, user));
		boolean remember = rememberPassword != null && rememberPassword.isChecked();
		// When the password is not to be remembered, an empty string is written, which replaces
		// any password saved earlier.
		values.add(new Pair<String, String>(AppPreferences.PASSWORD_KEY, remember ? passwordField.getText().toString() : ""));
		auth.setPreference(values, true);
		// Saved as "true" or "false", the form that createContentView reads back through
		// Utilities.BooleanValue on the next start.
		auth.setPreference(new Pair<String, String>(AppPreferences.SAVE_PASSWD_VALUE_KEY, String.valueOf(remember)));
	}

	@Override
	public void updateData(DataTable table)
	{
		// the login reply arrives through onDataResponseSuccess
	}

	@Override
	public View getFocusChild()
	{
		// The user ID field is the child that gets focus first.
		return userField;
	}
}
