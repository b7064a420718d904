/*
 * Collects a new account's details over two pages of one inflated layout, registers the account in
 * the background, then hands off to contact sync. The name page validates first and last name and
 * swaps to the email/password page, setting secondPageShown so the back key returns to the names
 * instead of leaving. On each page a button tap and the keyboard's done/enter action run identical
 * validation, and each problem is reported through a numbered managed dialog. A valid submission
 * starts RegisterTask, which signs up, logs in and saves account state, then opens contact sync;
 * an OK result from that screen finishes this one with OK.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.ApiClient;
import unnamed.AccountResult;
import unnamed.Logger;
import unnamed.PasswordCredentials;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.ThemeHelper;

public class SignupNextActivity extends TalkBoxActivity {
	/**
	 * The caller must put the username being registered under this intent extra key; onCreate logs
	 * and calls finish() when it is absent.
	 */
	public static final String usernameExtraKey = "EXTRA_INTENT_USERNAME";
	private static final int REQUEST_CONTACT_SYNC = 0;
	/**
	 * Dialog ids passed to showDialog and mapped to message strings in onCreateDialog; each must
	 * stay distinct and must not be -1, which onCreateDialog uses to mean no message.
	 */
	private static final int DIALOG_PASSWORD_EMPTY = 1;
	private static final int DIALOG_PASSWORD_CONFIRM_EMPTY = 2;
	private static final int DIALOG_PASSWORD_MISMATCH = 3;
	private static final int DIALOG_FIRST_NAME_EMPTY = 4;
	private static final int DIALOG_LAST_NAME_EMPTY = 5;
	private static final int DIALOG_EMAIL_EMPTY = 6;
	private EditText passwordField;
	private EditText passwordConfirmField;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText emailField;
	private TextView paragraph1Text;
	private TextView paragraph2Text;
	private TextView paragraph3Text;
	private TextView paragraph4Text;
	private TextView paragraph5Text;
	
	/**
	 * Field values captured during validation. First and last name are read on the name page and
	 * reused when the second page submits, so the name page must have validated before register
	 * runs.
	 */
	private String firstNameValue;
	private String lastNameValue;
	private String emailValue;
	private String username;
	private String passwordValue;
	private String passwordConfirmValue;
	
	private RelativeLayout rootLayout;
	private RelativeLayout firstPageLayout;
	private RelativeLayout secondPageLayout;
	private Button nextButton;
	private Button registerButton;

	// true while the email/password page is shown instead of the name page
	private boolean secondPageShown = false;

	// true once this activity instance has been destroyed
	private boolean destroyed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// receiverRegistered is inherited; the username, views, content view and theme are set up
		// only when it is true.
		if (receiverRegistered) {
			username = getIntent().getExtras().getString(usernameExtraKey);
			if (username == null) {
				Logger.info("no username for registration.");
				finish();
			}
			initViews();
			setContentView(rootLayout);
			applyTheme();
		}
	}

	private void initViews() {
		// Inflated with no parent and later passed to setContentView, so every view is looked up
		// from rootLayout rather than from the activity.
		rootLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.signup_next, null);
		firstPageLayout = (RelativeLayout)rootLayout.findViewById(R.id.signup_next_layout_1);
		secondPageLayout = (RelativeLayout)rootLayout.findViewById(R.id.signup_next_layout_2);
		
		paragraph1Text = (TextView)rootLayout.findViewById(R.id.textSignupNextP1);
		paragraph2Text = (TextView)rootLayout.findViewById(R.id.textSignupNextP2);
		paragraph3Text = (TextView)rootLayout.findViewById(R.id.textSignupNextP3);
		paragraph4Text = (TextView)rootLayout.findViewById(R.id.textSignupNextP4);
		paragraph5Text = (TextView)rootLayout.findViewById(R.id.textSignupNextP5);
		
		firstNameField = (EditText)rootLayout.findViewById(R.id.fname);
		lastNameField = (EditText)rootLayout.findViewById(R.id.lname);
		emailField = (EditText)rootLayout.findViewById(R.id.email);
		passwordField = (EditText)rootLayout.findViewById(R.id.password);
		passwordConfirmField = (EditText)rootLayout.findViewById(R.id.passwordConfirm);
		nextButton = (Button)rootLayout.findViewById(R.id.nextBtn);
		registerButton = (Button)rootLayout.findViewById(R.id.registerBtn);

		lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the IME done action, or a key-down with action id 0, which is what a
				// hardware enter key reports. Returning true consumes the event; any other action
				// returns false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == 0)) {
					firstNameValue = firstNameField.getText().toString();
					lastNameValue = lastNameField.getText().toString();
					// Names are trimmed before the empty test, so "  " counts as empty. First name
					// is checked before last name, so one attempt shows at most one dialog.
					if (firstNameValue.trim().length() == 0) {
						showDialog(DIALOG_FIRST_NAME_EMPTY);
					}
					else if (lastNameValue.trim().length() == 0) {
						showDialog(DIALOG_LAST_NAME_EMPTY);
					}
					else {
						firstPageLayout.setVisibility(View.GONE);
						secondPageLayout.setVisibility(View.VISIBLE);
						secondPageShown = true;
						showKeyboardDelayed(emailField, 300L);
					}
					return true;
				}
				return false;
			}
		});
		
		// Runs the same validation and page switch as the last-name keyboard action; a change to
		// one must be mirrored in the other.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstNameValue = firstNameField.getText().toString();
				lastNameValue = lastNameField.getText().toString();
				if (firstNameValue.trim().length() == 0) {
					showDialog(DIALOG_FIRST_NAME_EMPTY);
				}
				else if (lastNameValue.trim().length() == 0) {
					showDialog(DIALOG_LAST_NAME_EMPTY);
				}
				else {
					firstPageLayout.setVisibility(View.GONE);
					secondPageLayout.setVisibility(View.VISIBLE);
					secondPageShown = true;
					showKeyboardDelayed(emailField, 300L);
				}
			}
		});
		
		passwordConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == 0)) {
					emailValue = emailField.getText().toString();
					passwordValue = passwordField.getText().toString();
					passwordConfirmValue = passwordConfirmField.getText().toString();
					// Passwords are not trimmed, so a password of only spaces passes the empty
					// test. The checks run in a fixed order: password, confirmation, match, then
					// email. For example, "abc" against "abd" shows the mismatch dialog even when
					// the email is blank.
					if (passwordValue.length() == 0) {
						showDialog(DIALOG_PASSWORD_EMPTY);
					}
					else if (passwordConfirmValue.length() == 0) {
						showDialog(DIALOG_PASSWORD_CONFIRM_EMPTY);
					}
					else if (!passwordValue.equals(passwordConfirmValue)) {
						showDialog(DIALOG_PASSWORD_MISMATCH);
					}
					else if (emailValue.trim().length() == 0) {
						showDialog(DIALOG_EMAIL_EMPTY);
					}
					else {
						if (checkConnectivity(true)) {
							register(username, passwordValue, firstNameValue, lastNameValue, emailValue);
						}
						// The keyboard is hidden whether or not registration starts.
						hideKeyboard(emailField);
					}
					return true;
				}
				return false;
			}
		});
		
		// Mirrors the confirmation field's keyboard action; keep the two in step.
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailValue = emailField.getText().toString();
				passwordValue = passwordField.getText().toString();
				passwordConfirmValue = passwordConfirmField.getText().toString();
				if (passwordValue.length() == 0) {
					showDialog(DIALOG_PASSWORD_EMPTY);
				}
				else if (passwordConfirmValue.length() == 0) {
					showDialog(DIALOG_PASSWORD_CONFIRM_EMPTY);
				}
				else if (!passwordValue.equals(passwordConfirmValue)) {
					showDialog(DIALOG_PASSWORD_MISMATCH);
				}
				else if (emailValue.trim().length() == 0) {
					showDialog(DIALOG_EMAIL_EMPTY);
				}
				else {
					if (checkConnectivity(true)) {
						register(username, passwordValue, firstNameValue, lastNameValue, emailValue);
					}
					hideKeyboard(emailField);
				}
			}
		});
		// The name page is visible at start, so the keyboard is requested for the first-name
		// field.
		showKeyboardDelayed(firstNameField, 300L);
	}

	@Override
	public void onBackPressed() {
		// While the second page shows, back returns to the name page and the entered text stays in
		// its fields; only from the name page does back leave the activity.
		if (secondPageShown) {
			firstPageLayout.setVisibility(View.VISIBLE);
			secondPageLayout.setVisibility(View.GONE);
			secondPageShown = false;
			showKeyboardDelayed(firstNameField, 300L);
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void applyTheme() {
		// Styles the next button, the five input fields and the five paragraph texts by named
		// style for the current theme. onCreate calls this after initViews, so the views already
		// exist.
		super.applyTheme();
		ThemeHelper.applyStyle("button_positive", nextButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"edittext_create_group_name_field", passwordField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"edittext_create_group_name_field", passwordConfirmField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"edittext_create_group_name_field", firstNameField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"edittext_create_group_name_field", lastNameField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"edittext_create_group_name_field", emailField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"text_paragraph_white_medium", paragraph1Text);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"text_paragraph_white_medium", paragraph2Text);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"text_paragraph_white_small", paragraph3Text);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"text_paragraph_white_medium", paragraph4Text);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), 
				"text_paragraph_white_medium", paragraph5Text);
	}

	@Override
	protected boolean isFromSignupFlow() {
		// Always true, marking this screen to the base activity as part of the signup flow.
		return true;
	}

	@Override
	public void onDestroy() {
		// Set before the superclass teardown, so a RegisterTask finishing later on the main thread
		// can see that the activity is gone and skip its UI work.
		destroyed = true;
		super.onDestroy();
	}
	
	private void openContactSync() {
		// The extra tells ContactSyncActivity it was reached from signup. It is launched for a
		// result, so its outcome comes back to onActivityResult.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(SignupNextActivity.this, ContactSyncActivity.class);
		intent.putExtra("LINK_FROM_SIGNUP_FLOW", true);
		startActivityForResult(intent, REQUEST_CONTACT_SYNC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from contact sync ends signup, passing OK on to this activity's
		// caller; any other result leaves the user on this screen.
		if (requestCode == REQUEST_CONTACT_SYNC && resultCode == RESULT_OK) {
			setResult(RESULT_OK, null);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The superclass gets the first chance, and only ids it returns null for reach the switch.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			// Stays -1 for an id not listed here, and then null is returned. Managed dialogs are
			// cached per id, so each message dialog is built once and shown again on later calls.
			int messageResourceId = -1;
			switch (id) {
			case DIALOG_PASSWORD_EMPTY:
				messageResourceId = R.string.Alert_46;
				break;
			case DIALOG_PASSWORD_CONFIRM_EMPTY:
				messageResourceId = R.string.Alert_24;
				break;
			case DIALOG_PASSWORD_MISMATCH:
				messageResourceId = R.string.Alert_22;
				break;
			case DIALOG_FIRST_NAME_EMPTY:
				messageResourceId = R.string.Alert_33;
				break;
			case DIALOG_LAST_NAME_EMPTY:
				messageResourceId = R.string.Alert_32;
				break;
			case DIALOG_EMAIL_EMPTY:
				messageResourceId = R.string.Alert_35;
				break;
			}
			if (messageResourceId == -1) {
				return null;
			}
			else {
				return new AlertDialog.Builder(this)
				.setMessage(messageResourceId)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
			}
		}
		else {
			return dialog;
		}
	}
	
	/**
	 * Runs signup off the main thread, with a non-cancelable spinner shown from onPreExecute until
	 * the result arrives. Its parameters must come as username, password, first name, last name
	 * and email, which is the order register passes them.
	 */
	class RegisterTask extends AsyncTask<String, Integer, AccountResult> {
		private ProgressDialog progressDialog;
		private String password;

		public RegisterTask() {
			// Built in the constructor, so a task must be created on the main thread while the
			// activity is alive.
			progressDialog = new ProgressDialog(SignupNextActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected AccountResult doInBackground(String... params) {
			String username = params[0];
			// The password is kept in a field so onRegistered can store it after success;
			// AsyncTask makes this background write visible to onPostExecute.
			password = params[1];
			String fname = params[2];
			String lname = params[3];
			String email = params[4];
			AccountResult result = ApiClient.signUp(username, password, null, null, 
					fname, lname, null, null, email);
			// Login runs in the same background call, and only after signup succeeded. A failed
			// signup returns the result straight to onRegistered, which shows its message.
			if (result.isSuccess()) {
				String[] paramsForLogin = new String[2];
				paramsForLogin[0] = params[0];
				paramsForLogin[1] = params[1];
				
				// Stores a fixed earliest last-sync time before logging in.
				Preferences.setLastSyncTime("1970-1-1 0:0:0.0");
				doLogin(new PasswordCredentials(paramsForLogin[0], paramsForLogin[1]));
			}
			return result;
		}

		@Override
		protected void onPostExecute(AccountResult result) {
			onRegistered(result);
		}

		protected void onRegistered(AccountResult result) {
			// The spinner is not dismissed once destroyed, because its window belongs to the dead
			// activity.
			if (!destroyed) {
				progressDialog.dismiss();
			}
			// A null result does nothing beyond the spinner handling above.
			if (result != null) {
				if (result.isSuccess()) {
					// Account state and profile are saved even if the activity was destroyed; only
					// navigation to contact sync is skipped.
					Session session = app.getCurrentAccount();
					Preferences.setRegistered(true);
					Preferences.setLinkState(Preferences.LinkState.LINKED);
					Preferences.setUserId(result.getUserId());
					Preferences.setPassword(password);
					session.getProfile().update(result.getFirstName(), result.getLastName(), result.getEmail(), result.getAvatarUrl());
					if (!destroyed) {
						openContactSync();
					}
				}
				else {
					// The server's message is shown only while the activity is neither finishing
					// nor destroyed, so it can still host a dialog.
					if (!isFinishing() && !destroyed) {
						new AlertDialog.Builder(SignupNextActivity.this).
						setMessage(result.getMessage())
						.setPositiveButton(R.string.OK,
								new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				}
			}
		}
	}

	/**
	 * Both submit paths call this; connectivity is checked here before each task starts.
	 */
	private void register(String username, String password, String fname, String lname, String email) {
		if (checkConnectivity(true)) {
			new RegisterTask().execute(username, password, fname, lname, email);
		}
	}

}
