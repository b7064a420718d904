/*
 * Runs the last account step of sign-up. It offers a form for full name, username, password and
 * email, a profile picture picker, and a second form for logging in to an existing account.
 * Confirm or Done checks the visible fields in order. Then either SignupTask creates the account
 * for the selected channel (normal, facebook or renren), logs in, shares and updates the profile,
 * or startLogin logs in with a password and the result comes back through onLoginFinished. When
 * started with IS_FROM_FACEBOOK_LOGIN, a dialog first asks whether to log in or create an account;
 * creating runs FetchProfileTask, which fills the shared social fields that applySocialProfile and
 * SignupTask read later. Both the gallery picker and the social fetch crop the picture to a 120dp
 * square and keep it as Base64 JPEG text for the profile update.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.AccountResult;
import unnamed.AppGlobals;
import unnamed.Base64Utils;
import unnamed.BitmapUtils;
import unnamed.C2dmState;
import unnamed.Contact;
import unnamed.FacebookCredentials;
import unnamed.LoginCredentials;
import unnamed.LoginResult;
import unnamed.Logger;
import unnamed.PasswordCredentials;
import unnamed.Preferences;
import unnamed.RenrenClient;
import unnamed.RenrenCredentials;
import unnamed.Session;
import unnamed.TextSizeUtils;

public class SignupNewActivity extends TalkBoxActivity {

	/**
	 * Intent extra read in onCreate; when true, the screen opens with the account choice dialog
	 * instead of the plain sign-up form.
	 */
	public static final String IS_FROM_FACEBOOK_LOGIN = "IS_FROM_FACEBOOK_LOGIN";
	/**
	 * Request code passed to startActivityForResult by the picture tap and matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_PICK_IMAGE = 0;

	/**
	 * Ids passed to showDialog by the empty-field checks. onCreateDialog maps each id to its alert
	 * text, but only when the base class returns no dialog for that id.
	 */
	private final int DIALOG_EMPTY_FULL_NAME = 0;
	private final int DIALOG_EMPTY_USERNAME = 1;
	private final int DIALOG_EMPTY_PASSWORD = 2;
	private final int DIALOG_EMPTY_EMAIL = 3;

	private RelativeLayout rootLayout;
	private Button confirmButton;

	private boolean fromFacebookLogin = false;
	/**
	 * Besides switching the confirm button, this also decides which field applySocialProfile
	 * focuses: the login username or the full name.
	 */
	private boolean loginExistingAccount = false;

	private ProfileImageView profileImage;

	private TextView introductionText;
	private RelativeLayout infoMainLayout;
	private LinearLayout facebookFieldsLayout;
	private EditText fullNameField;

	private RelativeLayout usernameLayout;
	private TextView usernameLabel;
	private EditText usernameField;

	private RelativeLayout passwordLayout;
	private TextView passwordLabel;
	private EditText passwordField;

	private RelativeLayout emailLayout;
	private TextView emailLabel;
	private EditText emailField;

	private TextView emailDescription;

	private LinearLayout shareLayout;
	private FrameLayout shareButton;
	private ImageView shareCheckImage;
	private TextView shareDescription;

	/**
	 * Starts true; the share toggle flips it, and onCreate forces it false outside the
	 * facebook-login start. shareToChannel posts only if it is still true when SignupTask runs.
	 */
	private boolean shareEnabled = true;
	private String socialId;
	private String socialFullName;
	private String socialUserName;
	private String socialEmail;
	private Bitmap profileBitmap;
	/**
	 * Base64 JPEG of the 120dp picture, written by onActivityResult or FetchProfileTask and sent
	 * by SignupTask as the profile picture; stays null if neither produced a bitmap.
	 */
	private String profileImageBase64;

	/**
	 * Five social values in the order location, company, position, education, bio, copied from
	 * profile[4] to profile[8]; updateProfile and updateDetails take them in that order.
	 */
	private String[] socialProfileDetails;

	private RelativeLayout loginLayout;
	private TextView loginIntroduction;
	private EditText loginUsernameField;
	private EditText loginPasswordField;

	private TextView forgotPasswordText;

	/**
	 * Set by the confirm and Done handlers from the visible fields just before validation, so they
	 * hold the last submitted input.
	 */
	private String inputFullName;
	private String inputUserName;
	private String inputPassword;
	private String inputEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// All setup depends on the base class's receiverRegistered flag; when it is false, this
		// method sets no content view and builds no fields.
		if (receiverRegistered) {
			fromFacebookLogin = getIntent().getBooleanExtra(IS_FROM_FACEBOOK_LOGIN, false);
			initViews();
			// initViews builds rootLayout and the field references, so it must run before
			// setContentView and applyTheme.
			setContentView(rootLayout);
			applyTheme();

			// Outside the facebook-login start, the share row is hidden and sharing is turned off,
			// so only the social path can post a share.
			if (!fromFacebookLogin) {
				showKeyboardDelayed(usernameField, 300);
				shareEnabled = false;
				shareLayout.setVisibility(View.GONE);
				introductionText.setText(R.string.Login_33);
			} else {
				TextView header = (TextView) findViewById(R.id.header);
				header.setText(R.string.Last_Step);
				showAccountChoiceDialog();
			}
		}

	}

	private void initViews() {

		LayoutInflater inflater = LayoutInflater.from(this);

		// Inflated with no parent so that the layout can be the activity's content view directly.
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.signup_new, null);
		profileImage = (ProfileImageView) rootLayout.findViewById(R.id.signup_profile_pic);
		profileImage.setShowProfileChangeIcon(true);
		// Tapping the picture opens any app that can pick an image; the chosen picture is cropped
		// in onActivityResult.
		profileImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			}

		});

		confirmButton = (Button) rootLayout.findViewById(R.id.signup_confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// loginExistingAccount is set only by the "Already have" choice in showAccountChoiceDialog,
				// and it switches this button from sign-up to login.
				if (!loginExistingAccount) {
					// Checks run in the order full name, username, password, email, and only the
					// first empty field gets a dialog. A value of only spaces passes, because only
					// its length is tested.
					inputFullName = fullNameField.getText().toString();
					inputUserName = usernameField.getText().toString();
					inputPassword = passwordField.getText().toString();
					inputEmail = emailField.getText().toString();

					if (inputFullName.length() == 0) {
						showDialog(DIALOG_EMPTY_FULL_NAME);
					} else if (inputUserName.length() == 0) {
						showDialog(DIALOG_EMPTY_USERNAME);
					} else if (inputPassword.length() == 0) {
						showDialog(DIALOG_EMPTY_PASSWORD);
					} else if (inputEmail.length() == 0) {
						showDialog(DIALOG_EMPTY_EMAIL);
					} else {

						if (checkConnectivity(true)) {

							// Each channel sends username and password, and the two social
							// channels add their stored session as a third value. If the channel
							// name matches none of the three, nothing is sent, but the keyboard is
							// still hidden.
							if (Preferences.getSelectedChannel().equals("normal_channel")) {
								Analytics.logEvent("Button/Login_Page_New_User_Btn");
								String[] signupFields = { inputUserName, inputPassword };
								signUpWithChannel(Preferences.getSelectedChannel(), signupFields, inputFullName, null, inputEmail);
							} else if (Preferences.getSelectedChannel().equals("facebook_channel")) {
								Analytics.logEvent("Button/SignUpWithFacebook");
								String[] signupFields = { inputUserName, inputPassword, Preferences.getFacebookSession() };
								signUpWithChannel(Preferences.getSelectedChannel(), signupFields, inputFullName, null, inputEmail);
							} else if (Preferences.getSelectedChannel().equals("renren_channel")) {
								Analytics.logEvent("Button/SignUpWithRenren");
								String[] signupFields = { inputUserName, inputPassword, Preferences.getRenrenSession() };
								signUpWithChannel(Preferences.getSelectedChannel(), signupFields, inputFullName, null, inputEmail);
							}
							SignupNewActivity.this.hideKeyboard(emailField);
						}
					}
				} else {

					// The login form reads its own username and password fields, and the full name
					// and email checks are skipped.
					inputUserName = loginUsernameField.getText().toString();
					inputPassword = loginPasswordField.getText().toString();

					if (inputUserName.length() == 0) {
						showDialog(DIALOG_EMPTY_USERNAME);
					} else if (inputPassword.length() == 0) {
						showDialog(DIALOG_EMPTY_PASSWORD);
					} else {

						if (checkConnectivity(true)) {
							{
								Analytics.logEvent("Button/Login_Page_Normal_Login");
								// Stores normal_channel as the selected channel before the
								// password login starts; the outcome arrives later in
								// onLoginFinished.
								Preferences.selectChannel("normal_channel");
								PasswordCredentials credentials = new PasswordCredentials(inputUserName, inputPassword);
								startLogin(credentials);
							}
							SignupNewActivity.this.hideKeyboard(loginPasswordField);
						}
					}
				}
			}

		});

		introductionText = (TextView) rootLayout.findViewById(R.id.signup_introduction);
		infoMainLayout = (RelativeLayout) rootLayout.findViewById(R.id.signup_info_main_layout);
		facebookFieldsLayout = (LinearLayout) rootLayout.findViewById(R.id.signup_facebook_fields_layout);
		profileImage = (ProfileImageView) rootLayout.findViewById(R.id.signup_profile_pic);
		fullNameField = (EditText) rootLayout.findViewById(R.id.signup_full_name);

		usernameLayout = (RelativeLayout) rootLayout.findViewById(R.id.signup_username_layout);
		usernameLabel = (TextView) rootLayout.findViewById(R.id.signup_username);
		usernameField = (EditText) rootLayout.findViewById(R.id.signup_username_field);

		passwordLayout = (RelativeLayout) rootLayout.findViewById(R.id.signup_password_layout);
		passwordLabel = (TextView) rootLayout.findViewById(R.id.signup_password);
		passwordField = (EditText) rootLayout.findViewById(R.id.signup_password_field);

		emailLayout = (RelativeLayout) rootLayout.findViewById(R.id.signup_email_layout);
		emailLabel = (TextView) rootLayout.findViewById(R.id.signup_email);
		emailField = (EditText) rootLayout.findViewById(R.id.signup_email_field);

		emailDescription = (TextView) rootLayout.findViewById(R.id.signup_email_field_description);

		shareLayout = (LinearLayout) rootLayout.findViewById(R.id.signup_share_layout);
		shareButton = (FrameLayout) rootLayout.findViewById(R.id.signup_share_btn);
		shareCheckImage = (ImageView) rootLayout.findViewById(R.id.signup_share_btn_image);
		shareDescription = (TextView) rootLayout.findViewById(R.id.signup_share_description);

		// The focus listeners and the click listeners below both reapply the field theme and open
		// the keyboard. The click ones cover a tap on a field that already has focus, which raises
		// no focus change.
		fullNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					SignupNewActivity.this.themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", fullNameField);
					showKeyboard(fullNameField);
				}
			}

		});
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					SignupNewActivity.this.themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", usernameField);
					showKeyboard(usernameField);
				}
			}

		});
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					SignupNewActivity.this.themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", emailField);
					showKeyboard(emailField);
				}
			}

		});
		usernameField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SignupNewActivity.this.themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", usernameField);
				showKeyboard(usernameField);
			}

		});
		emailField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SignupNewActivity.this.themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", emailField);
				showKeyboard(emailField);
			}

		});
		fullNameField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SignupNewActivity.this.themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", fullNameField);
				showKeyboard(fullNameField);
			}

		});
		// Pressing Done on the email field repeats the confirm button's sign-up branch, so any
		// change to validation or channel handling must be made in both places.
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// KeyEvent.KEYCODE_UNKNOWN is 0, the same value as EditorInfo.IME_NULL, which an
				// Enter key press reports as actionId. So both the Done action and a key-down
				// Enter submit the form.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == KeyEvent.KEYCODE_UNKNOWN))) {
					inputFullName = fullNameField.getText().toString();
					inputUserName = usernameField.getText().toString();
					inputPassword = passwordField.getText().toString();
					inputEmail = emailField.getText().toString();

					if (inputFullName.length() == 0) {
						showDialog(DIALOG_EMPTY_FULL_NAME);
					} else if (inputUserName.length() == 0) {
						showDialog(DIALOG_EMPTY_USERNAME);
					} else if (inputPassword.length() == 0) {
						showDialog(DIALOG_EMPTY_PASSWORD);
					} else if (inputEmail.length() == 0) {
						showDialog(DIALOG_EMPTY_EMAIL);
					} else {

						if (checkConnectivity(true)) {
							if (Preferences.getSelectedChannel().equals("normal_channel")) {
								Analytics.logEvent("Button/Login_Page_New_User_Btn");
								String[] signupFields = { inputUserName, inputPassword };
								signUpWithChannel(Preferences.getSelectedChannel(), signupFields, inputFullName, null, inputEmail);
							} else if (Preferences.getSelectedChannel().equals("facebook_channel")) {
								Analytics.logEvent("Button/SignUpWithFacebook");
								String[] signupFields = { inputUserName, inputPassword, Preferences.getFacebookSession() };
								signUpWithChannel(Preferences.getSelectedChannel(), signupFields, inputFullName, null, inputEmail);
							} else if (Preferences.getSelectedChannel().equals("renren_channel")) {
								Analytics.logEvent("Button/SignUpWithRenren");
								String[] signupFields = { inputUserName, inputPassword, Preferences.getRenrenSession() };
								signUpWithChannel(Preferences.getSelectedChannel(), signupFields, inputFullName, null, inputEmail);
							}
							SignupNewActivity.this.hideKeyboard(emailField);
						}
					}
					// Set to true whenever the key matched, even when validation shows a dialog,
					// so the editor's default action for that key does not run.
					handled = true;
				}

				return handled;
			}

		});

		// Toggles the check image and shareEnabled together; INVISIBLE rather than GONE keeps the
		// button's size fixed.
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (shareEnabled) {
					shareCheckImage.setVisibility(View.INVISIBLE);
					shareEnabled = false;
				} else {
					shareCheckImage.setVisibility(View.VISIBLE);
					shareEnabled = true;
				}
			}

		});

		loginLayout = (RelativeLayout) rootLayout.findViewById(R.id.signup_login_layout);
		loginIntroduction = (TextView) rootLayout.findViewById(R.id.signup_login_introduction);
		loginUsernameField = (EditText) rootLayout.findViewById(R.id.signup_login_username);
		loginPasswordField = (EditText) rootLayout.findViewById(R.id.signup_login_password);

		forgotPasswordText = (TextView) rootLayout.findViewById(R.id.signup_login_forgot_password);

		// Done on the login password mirrors the confirm button's login branch; keep the two in
		// step.
		loginPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == KeyEvent.KEYCODE_UNKNOWN))) {
					inputUserName = loginUsernameField.getText().toString();
					inputPassword = loginPasswordField.getText().toString();

					if (inputUserName.length() == 0) {
						showDialog(DIALOG_EMPTY_USERNAME);
					} else if (inputPassword.length() == 0) {
						showDialog(DIALOG_EMPTY_PASSWORD);
					} else {

						if (checkConnectivity(true)) {
							{
								Analytics.logEvent("Button/Login_Page_Normal_Login");
								Preferences.selectChannel("normal_channel");
								PasswordCredentials credentials = new PasswordCredentials(inputUserName, inputPassword);
								startLogin(credentials);
							}
							SignupNewActivity.this.hideKeyboard(loginPasswordField);
						}
					}

					handled = true;
				}
				return handled;
			}
		});

		// LinkMovementMethod is what lets a tap on the link spans added below open the URL.
		forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
		forgotPasswordText.setText(getString(R.string.Login_04));

		// Every character links to the reset-password page
		Linkify.TransformFilter urlTransformFilter = new Linkify.TransformFilter() {

			@Override
			public final String transformUrl(Matcher match, String url) {

				// Ignores the matched text and returns the same reset-password address for every
				// match.
				String nUrl = AppGlobals.atServer("http://support.messenger.example/app/settings/resetPassword");
				return nUrl;
			}
		};
		// The pattern matches each single character, and with an empty scheme prefix the URL is
		// exactly what the transform filter returns. For example, a five-character label gets five
		// spans that all point to the same page.
		Pattern linkPattern = Pattern.compile(".");
		Linkify.addLinks(forgotPasswordText, linkPattern, "", null, urlTransformFilter);

		// Runs after addLinks so that every span it created is replaced; the white link color and
		// black shadow then style the whole label.
		replaceUrlSpans(forgotPasswordText);
		forgotPasswordText.setLinkTextColor(ColorStateList.valueOf(Color.WHITE));
		forgotPasswordText.setShadowLayer(1.0F, 0.0F, 1.0F, Color.BLACK);
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void applyTheme() {

		super.applyTheme();

		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_confirm", confirmButton);
		// For languages other than English and Chinese, the confirm label size comes from
		// TextSizeUtils.fitTextSize, given 14, 35, 55 and the current text; English and Chinese
		// keep the themed size.
		if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) && !Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) && !Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
			confirmButton.setTextSize(TextSizeUtils.fitTextSize(this, 14.0F, 35, 55, confirmButton.getText()));
		}

		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_paragraph_white_medium", introductionText);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_password_setting_field_title", usernameLabel);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_password_setting_field_title", passwordLabel);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_password_setting_field_title", emailLabel);

		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", fullNameField);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", usernameField);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", passwordField);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", emailField);

		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_description", emailDescription);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_paragraph_grey_medium", shareDescription);

		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_paragraph_white_medium", loginIntroduction);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", loginUsernameField);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", loginPasswordField);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", forgotPasswordText);
	}

	@Override
	protected boolean isFromSignupFlow() {

		return true;
	}

	/**
	 * Swaps every URLSpan for a PlainUrlSpan over the same start and end, so the text still opens
	 * its URL but draws without underline. It casts the text to Spannable, which holds here
	 * because Linkify.addLinks has already added spans.
	 */
	private void replaceUrlSpans(TextView textView) {

		Spannable spannable = (Spannable) textView.getText();
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);

			// Each old span is removed before its copy is set, so every range carries one link;
			// the flag value 0 passed to setSpan is used as given.
			spannable.removeSpan(span);
			span = new PlainUrlSpan(span.getURL());

			spannable.setSpan(span, start, end, 0);
		}

		textView.setText(spannable);
	}

	/**
	 * Keeps URLSpan's click and link color from the super call, then turns the underline off; the
	 * order matters, because the super call sets the underline.
	 */
	class PlainUrlSpan extends URLSpan {

		public PlainUrlSpan(String url) {

			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {

			super.updateDrawState(ds);

			ds.setUnderlineText(false);
		}
	}

	/**
	 * Called from SignupTask.doInBackground, so the blocking network posts run off the main
	 * thread. A channel other than facebook or renren, or shareEnabled false, posts nothing;
	 * failures are only printed or ignored and never stop sign-up.
	 */
	private void shareToChannel(String channel, String username) {

		if (channel.equals("facebook_channel")) {
			if (shareEnabled) {
				Bundle params = new Bundle();

				// The stored facebook session is set as the access token before posting to me/feed
				// with the localized caption, link and description.
				FacebookActivity.getSession().setAccessToken(Preferences.getFacebookSession().toString());

				try {

					params.putString("message", getString(R.string.Facebook_Share_Caption, username));
					params.putString("link", getString(R.string.Facebook_Share_Link));
					params.putString("description", getString(R.string.Facebook_Share_Description));
					String response = FacebookActivity.facebook.request("me/feed", params, "POST");
					Logger.debug("facebook = " + response);
				} catch (MalformedURLException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		} else if (channel.equals("renren_channel")) {
			if (shareEnabled) {
				Bundle bundle = new Bundle();
				RenrenClient renrenClient = RenrenActivity.getRenrenClient(getApplicationContext());
				try {
					bundle.putString("method", "share.share");
					bundle.putString("url", "http://www.messenger.example/cn/download");
					bundle.putString("access_token", Preferences.getRenrenSession());
					bundle.putString("type", "6");
					bundle.putString("comment", getString(R.string.Renren_Share_Caption, username));
					String response = renrenClient.request(bundle);
					Logger.debug("renren = " + response);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Must run on the main thread, as it does from onPostExecute. Null social values are skipped,
	 * so text the user already typed stays; the social username is not copied into any field.
	 */
	private void applySocialProfile() {

		if (socialFullName != null) {
			fullNameField.setText(socialFullName);
		}

		if (socialEmail != null) {
			emailField.setText(socialEmail);
		}

		if (profileBitmap != null) {
			profileImage.setImageBitmap(profileBitmap);
		}

		if (loginExistingAccount) {
			loginUsernameField.requestFocus();
			showKeyboardDelayed(loginUsernameField, 300);
		} else {
			showKeyboardDelayed(fullNameField, 300);
		}
	}

	/**
	 * Makes a blocking profile request and returns nine values in the fixed order link, name,
	 * username, email, location, company, position, education, bio, with link holding the id
	 * field. If the request fails, the empty string is rejected by JSONObject and all nine stay
	 * null; a single missing field leaves only that value null.
	 */
	private String[] fetchFacebookProfile() {

		String name = null;
		String username = null;
		String email = null;
		String location = null;
		String company = null;
		String position = null;
		String education = null;
		String bio = null;
		String link = null;

		String dataFromFacebook = "";
		Bundle params = new Bundle();

		params.putString("fields", "name,username,email,education,work,location,bio,link");
		params.putString("access_token", Preferences.getFacebookSession());

		try {

			dataFromFacebook = FacebookActivity.getSession().request("me", params);

		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		JSONObject data = null;
		try {
			data = new JSONObject(dataFromFacebook);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (data != null) {

			try {
				// The id is stored in the link slot, so profile[0] becomes socialId and builds the
				// picture URL in FetchProfileTask.
				link = data.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				name = data.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				username = data.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				email = data.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				location = data.getJSONObject("location").getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The whole work block sits in one try, so a missing work array or a missing employer
			// name leaves company and position null together.
			try {
				int findDate = -1;
				int findDateEnd = -1;
				int maxDate = -1;
				int maxDateEnd = -1;

				// Prefer the job with the latest end date; a zero or missing end date counts as current (9999)
				for (int i = 0; i < data.getJSONArray("work").length(); i++) {
					try {
						// Only the part before the first dash, the year, is compared. With >=, a
						// later entry with the same start year replaces an earlier one.
						String date[] = data.getJSONArray("work").getJSONObject(i).getString("start_date").split("-");
						if (Integer.valueOf(date[0]) >= findDate) {
							findDate = Integer.valueOf(date[0]);
							maxDate = i;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						String date[] = data.getJSONArray("work").getJSONObject(i).getString("end_date").split("-");
						// Worked trace: end dates 2010-05, 0000-00 and 2012-01 give findDateEnd
						// 2010 at index 0, then 9999 at index 1; 2012 is less than 9999, so index
						// 1 wins.
						if (Integer.valueOf(date[0]) == 0) {
							if (findDateEnd != 9999) {
								findDateEnd = 9999;
								maxDateEnd = i;
							}
						} else {
							if (Integer.valueOf(date[0]) >= findDateEnd) {
								findDateEnd = Integer.valueOf(date[0]);
								maxDateEnd = i;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An entry with no end_date also counts as current, but unlike the zero
						// case it replaces an earlier current entry, so the last such entry wins.
						findDateEnd = 9999;
						maxDateEnd = i;
					}
				}

				// The end-date winner is used when any entry produced one. A missing position name
				// falls back to an empty string, while a missing employer name throws to the outer
				// catch.
				if (maxDateEnd >= 0) {
					company = data.getJSONArray("work").getJSONObject(maxDateEnd).getJSONObject("employer").getString("name");
					try {
						position = data.getJSONArray("work").getJSONObject(maxDateEnd).getJSONObject("position").getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
						position = "";
					}
				} else if (maxDate >= 0) {
					company = data.getJSONArray("work").getJSONObject(maxDateEnd).getJSONObject("employer").getString("name");
					try {
						position = data.getJSONArray("work").getJSONObject(maxDateEnd).getJSONObject("position").getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
						position = "";
					}
				} else {
					company = data.getJSONArray("work").getJSONObject(data.getJSONArray("work").length() - 1).getJSONObject("employer").getString("name");
					try {
						position = data.getJSONArray("work").getJSONObject(maxDateEnd).getJSONObject("position").getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
						position = "";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				int findDate = -1;
				int maxDate = -1;

				// Pick the school with the latest year
				for (int i = 0; i < data.getJSONArray("education").length(); i++) {

					try {

						// The year is read from year.name and parsed as a whole number. With >=, a
						// later school with the same year wins, for example two schools in 2008
						// give index 1.
						String date = data.getJSONArray("education").getJSONObject(i).getJSONObject("year").getString("name");
						if (Integer.valueOf(date) >= findDate) {
							findDate = Integer.valueOf(date);
							maxDate = i;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// When no entry has a usable year, the last school in the array is taken.
				if (maxDate >= 0) {
					education = data.getJSONArray("education").getJSONObject(maxDate).getJSONObject("school").getString("name");
				} else {
					education = data.getJSONArray("education").getJSONObject(data.getJSONArray("education").length() - 1).getJSONObject("school").getString("name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				bio = data.getString("bio");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String[] profile = { link, name, username, email, location, company, position, education, bio };

		return profile;
	}

	/**
	 * Returns the same nine-value order as fetchFacebookProfile. This source fills link from
	 * mainurl, name, location from the hometown province, company, position from the work
	 * description, and education; username, email and bio stay null.
	 */
	private String[] fetchRenrenProfile() {

		RenrenClient renrenClient = RenrenActivity.getRenrenClient(getApplicationContext());
		String dataFromRenren = "";
		String name = null;
		String username = null;
		String email = null;
		String location = null;
		String company = null;
		String position = null;
		String education = null;
		String bio = null;
		String link = null;
		Bundle bundle = new Bundle();
		bundle.putString("method", "users.getInfo");
		bundle.putString("fields", "name,birthday,work_history,university_history,mainurl,hometown_location");
		bundle.putString("access_token", Preferences.getRenrenSession());
		// The session goes both on the client and in the bundle as access_token before the
		// blocking users.getInfo call.
		renrenClient.setAccessToken(Preferences.getRenrenSession());
		try {
			dataFromRenren = renrenClient.request(bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The response is a one-element JSON array; strip the brackets
		if (dataFromRenren.length() >= 2) {
			dataFromRenren = dataFromRenren.substring(1, dataFromRenren.length() - 1);
		}
		JSONObject data = null;
		try {
			data = new JSONObject(dataFromRenren);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (data != null) {

			try {
				name = data.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				link = data.getString("mainurl");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				location = data.getJSONObject("hometown_location").getString("province");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String latestYear = "0";
				int latestIndex = 0;
				int workHistoryCount = data.getJSONArray("work_history").length();

				for (int i = 0; i < workHistoryCount; i++) {
					String currentYear = data.getJSONArray("work_history").getJSONObject(i).getString("end_date");
					if (!TextUtils.isEmpty(currentYear)) {
						// Dashes are removed and the rest is compared as a number, so 2010-05
						// becomes 201005 and beats 2009-12, which is 200912. Strictly greater
						// means a tie keeps the earlier entry.
						currentYear = currentYear.replace("-", "");
						if (Integer.valueOf(currentYear) > Integer.valueOf(latestYear)) {
							// latestIndex starts at 0, so the first entry is used when no end date
							// qualifies. An empty array makes getJSONObject(0) throw, which leaves
							// company and position null.
							latestIndex = i;
							latestYear = currentYear;
						}
					}
				}

				company = data.getJSONArray("work_history").getJSONObject(latestIndex).getString("company_name");
				position = data.getJSONArray("work_history").getJSONObject(latestIndex).getString("description");
				Logger.debug("company = " + company);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String latestYear = "0";
				int latestIndex = 0;
				int universityHistoryCount = data.getJSONArray("university_history").length();

				for (int i = 0; i < universityHistoryCount; i++) {
					// Empty years are skipped, and the same strict comparison and index-0 default
					// as the work loop apply, so with no years the first university is used.
					String currentYear = data.getJSONArray("university_history").getJSONObject(i).getString("year");
					if (TextUtils.isEmpty(currentYear)) {
						continue;
					}

					if (Integer.valueOf(currentYear) > Integer.valueOf(latestYear)) {
						latestIndex = i;
						latestYear = currentYear;
					}
				}

				education = data.getJSONArray("university_history").getJSONObject(latestIndex).getString("name");
				Logger.debug("education = " + education);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String[] profile = { link, name, username, email, location, company, position, education, bio };

		return profile;
	}

	private void showProfileImage() {

		profileImage.setImageBitmap(profileBitmap);
	}

	/**
	 * The dialog cannot be dismissed without choosing. "Already have" hides the sign-up parts and
	 * the share row, shows the login form, relabels the confirm button and sets
	 * loginExistingAccount. "Create new" starts FetchProfileTask to prefill the form.
	 */
	public void showAccountChoiceDialog() {

		new AlertDialog.Builder(this).setMessage(R.string.Login_28).setCancelable(false)
		.setPositiveButton(getString(R.string.Already_Have), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				SignupNewActivity.this.introductionText.setVisibility(View.GONE);
				SignupNewActivity.this.facebookFieldsLayout.setVisibility(View.GONE);

				SignupNewActivity.this.usernameLayout.setVisibility(View.GONE);
				SignupNewActivity.this.passwordLayout.setVisibility(View.GONE);
				SignupNewActivity.this.emailLayout.setVisibility(View.GONE);

				SignupNewActivity.this.loginLayout.setVisibility(View.VISIBLE);
				SignupNewActivity.this.shareLayout.setVisibility(View.GONE);
				SignupNewActivity.this.confirmButton.setText(R.string.Login_01);

				loginExistingAccount = true;

				dialog.dismiss();
			}

		}).setNegativeButton(getString(R.string.Create_New), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				new FetchProfileTask().execute();
			}

		}).show();
	}

	/**
	 * Maps the arguments onto SignupTask's positional parameters. Normal sends five values:
	 * username, password, the third argument, the fourth and email. The social channels insert the
	 * session third, making six. Callers pass the full name third and null fourth, which reach the
	 * same signUp positions for every channel.
	 */
	private void signUpWithChannel(String channel, String[] signupFields, String userName, String fullName, String email) {

		if (checkConnectivity(true)) {
			if (channel.equals("normal_channel")) {
				new SignupTask(channel).execute(signupFields[0], signupFields[1], userName, fullName, email);
			} else if (channel.equals("facebook_channel") || channel.equals("renren_channel")) {
				new SignupTask(channel).execute(signupFields[0], signupFields[1], signupFields[2], userName, fullName, email);
			}
		}
	}

	/**
	 * Fetches the social profile off the main thread into activity fields, then dismisses its
	 * progress dialog, which cannot be cancelled, and hands over to applySocialProfile in
	 * onPostExecute.
	 */
	class FetchProfileTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog progressDialog;

		public FetchProfileTask() {

			progressDialog = new ProgressDialog(SignupNewActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {

			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			String[] profile = null;
			// Only the facebook and renren channels fetch; for any other channel profile stays
			// null and the social fields keep their earlier values.
			if (Preferences.getSelectedChannel().equals("facebook_channel")) {
				profile = fetchFacebookProfile();
			} else if (Preferences.getSelectedChannel().equals("renren_channel")) {
				profile = fetchRenrenProfile();
			}

			if (profile != null) {
				socialId = profile[0];
				socialFullName = profile[1];
				socialUserName = profile[2];
				socialEmail = profile[3];
				String[] fields = { profile[4], profile[5], profile[6], profile[7], profile[8] };
				socialProfileDetails = fields;
			}

			// socialId is the first profile value. For renren it is the mainurl, downloaded as is
			// and only over http or https; for facebook it forms a large-picture URL.
			if (socialId != null) {
				int width = AppGlobals.dpToPx(120F);
				int height = AppGlobals.dpToPx(120F);
				Bitmap bitmap = null;

				try {
					URL pictureUrl = null;
					if (Preferences.getSelectedChannel().equals("renren_channel")) {
						pictureUrl = new URL(profile[0]);
						String protocol = pictureUrl.getProtocol();
						if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
							throw new MalformedURLException("Unsupported protocol: " + protocol);
						}
					} else {
						pictureUrl = new URL(AppGlobals.atServer("https://graph.facebook.com/" + socialId + "/picture?type=large"));
					}
					InputStream in = pictureUrl.openConnection().getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						// The stream is closed in finally, so it is released even when decoding
						// throws; a failed download or decode leaves bitmap null and skips the
						// crop.
						in.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (bitmap != null) {
					try {
						// The shorter side is scaled to 120dp and the other keeps the aspect
						// ratio. If 120dp is 240 px, a 480x640 picture gives width 240 and height
						// 640*240/480 = 320.
						if (bitmap.getHeight() > bitmap.getWidth()) {
							height = bitmap.getHeight() * width / bitmap.getWidth();
						} else if (bitmap.getHeight() < bitmap.getWidth()) {
							width = bitmap.getWidth() * height / bitmap.getHeight();
						}

						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
						// createScaledBitmap can return the same bitmap when the size is
						// unchanged, so the source is recycled only when a new one came back.
						if (scaled != bitmap) {
							bitmap.recycle();
						}

						// Centers the square crop: for 240x320 the offsets are x = 0 and y = (320
						// - 240) / 2 = 40.
						int x = (width - AppGlobals.dpToPx(120F)) / 2;
						int y = (height - AppGlobals.dpToPx(120F)) / 2;

						profileBitmap = Bitmap.createBitmap(scaled, x, y, AppGlobals.dpToPx(120F), AppGlobals.dpToPx(120F));
						if (profileBitmap != scaled) {
							scaled.recycle();
						}

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The cropped bitmap is kept in profileBitmap for display and also encoded
						// as JPEG at quality 100 into profileImageBase64 for SignupTask.
						profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						byte[] byteArray = out.toByteArray();
						profileImageBase64 = Base64Utils.encode(byteArray, false);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			onProfileFetched(result);
		}

		protected void onProfileFetched(Void result) {

			// Skips all UI work once the activity is finishing. A cancelled task still dismisses
			// its dialog but leaves the form untouched.
			if (!SignupNewActivity.this.isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (this.isCancelled()) {
					return;
				}

				applySocialProfile();
			}
		}

	}

	/**
	 * In doInBackground, creates the account, logs in with matching credentials, shares and
	 * updates the profile. onSignupResult then records the new account state, or shows the server
	 * message with the failing field in red.
	 */
	class SignupTask extends AsyncTask<String, Void, AccountResult> {

		private ProgressDialog progressDialog;
		private String channel;
		/**
		 * savedUserId is the profile id from a successful updateProfile and stays null otherwise;
		 * onSignupResult passes it to updateBasicInfo.
		 */
		private String savedUserId;
		private String savedPassword;

		public SignupTask(String plateformChannel) {

			channel = plateformChannel;
			progressDialog = new ProgressDialog(SignupNewActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {

			progressDialog.show();
		}

		@Override
		protected AccountResult doInBackground(String... params) {

			AccountResult apiResult = null;

			LoginCredentials credentials = null;

			// Positions follow signUpWithChannel: the normal channel reads five values, and the
			// social channels read six with the session third. The same session then builds the
			// credentials used for the follow-up login.
			if (channel.equals("normal_channel")) {
				String userName = params[0];
				savedPassword = params[1];
				String fullName = params[2];
				String bio = params[3];
				String email = params[4];
				apiResult = ApiClient.signUp(userName, savedPassword, null, null, fullName, bio, null, null, email);
				credentials = new PasswordCredentials(userName, savedPassword);
			} else if (channel.equals("facebook_channel")) {
				String userName = params[0];
				String profileURL = params[1];
				String facebookToken = params[2];
				apiResult = ApiClient.signUp(userName, profileURL, facebookToken, null, params[3], params[4], null, null, params[5]);
				credentials = new FacebookCredentials(facebookToken);
			} else if (channel.equals("renren_channel")) {
				String userName = params[0];
				String profileURL = params[1];
				String renrenToken = params[2];
				apiResult = ApiClient.signUp(userName, profileURL, null, renrenToken, params[3], params[4], null, null, params[5]);
				credentials = new RenrenCredentials(renrenToken);
			}

			if (apiResult.isSuccess()) {
				// After a successful sign-up, if a push id is registered it is sent for the new
				// user; a failed send marks the push state as unregistered.
				if (C2dmState.isRegistered() && !ApiClient.registerPushId(AppGlobals.encodeId(String.valueOf(apiResult.getUserId())), C2dmState.getRegistrationId()).isSuccess()) {
					C2dmState.setRegistered(false);
				}

				// The last sync time is set to this fixed string only for the duration of doLogin
				// and cleared to null afterwards.
				Preferences.setLastSyncTime("1970-1-1 0:0:0.0");
				LoginResult loginResult = doLogin(credentials);
				Preferences.setLastSyncTime(null);

				if ((loginResult != null) && loginResult.isSuccess()) {
					if (loginResult != null && loginResult.isSuccess()) {
						shareToChannel(channel, loginResult.getLoginName());
						String userId = String.valueOf(loginResult.getUserId());
						String fullName = loginResult.getProfileName();
						String userName = loginResult.getLoginName();
						String imageUrl = loginResult.getAvatarUrl();
						String profilePicture = profileImageBase64;
						AccountResult updateResult;

						// A non-social channel updates name and picture only. A social channel
						// also sends the five details, and a social channel with no fetched
						// details skips the update, leaving savedUserId null.
						if (!Preferences.getSelectedChannel().equals("facebook_channel") && !Preferences.getSelectedChannel().equals("renren_channel")) {
							updateResult = ApiClient.updateProfile(loginResult.getToken(), fullName, null, null, profilePicture, null, null, null, null, null, null, null);
						} else if (socialProfileDetails != null) {
							updateResult = ApiClient.updateProfile(loginResult.getToken(), fullName, null, null, profilePicture, socialProfileDetails[0], socialProfileDetails[1], socialProfileDetails[2], socialProfileDetails[3], socialProfileDetails[4], null, null);
						} else {
							updateResult = null;
						}

						if (updateResult != null && updateResult.isSuccess()) {
							savedUserId = updateResult.getProfileId();
							// On success the cached contact for the current user takes the new
							// profile id and a name made of first name, a space and last name.
							Contact currentProfile = getAllaRa().getCurrentAccount().getContactManager().getContact(Preferences.getUserId());

							if (currentProfile != null) {
								currentProfile.setProfileId(updateResult.getProfileId());
								currentProfile.setName(updateResult.getFirstName() + " " + updateResult.getLastName());
							}
						}
					}
				} else {
					// When the account was created but the login failed, the task returns null,
					// and onSignupResult dismisses the dialog without showing any message.
					apiResult = null;
				}
			}

			return apiResult;
		}

		@Override
		protected void onPostExecute(AccountResult apiResult) {

			onSignupResult(apiResult);
		}

		protected void onSignupResult(AccountResult apiResult) {

			if (!SignupNewActivity.this.isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (apiResult != null) {
					if (apiResult.isSuccess()) {
						Session session = getAllaRa().getCurrentAccount();
						Preferences.setRegistered(true);
						Preferences.setLinkState(Preferences.LinkState.LINKED);

						Preferences.setUserId(apiResult.getUserId());
						// savedUserId is null here if the profile update failed or was skipped.
						session.getProfile().updateBasicInfo(apiResult.getFirstName(), apiResult.getLastName(), apiResult.getImageUrl(), savedUserId);
						if (socialProfileDetails != null) {
							session.getProfile().updateDetails(socialProfileDetails[0], null, null, socialProfileDetails[1], socialProfileDetails[2], socialProfileDetails[3], socialProfileDetails[4]);
						}
						setResult(RESULT_OK, null);
						SignupNewActivity.this.finish();

					} else {

						if (!isFinishing()) {
							int errorCode = apiResult.getErrorCode();
							// Codes 204 and 205 turn the full name red, 201 to 203 the username,
							// and 208 to 210 the email; any other code only shows the server
							// message.
							if (errorCode == 204 || errorCode == 205) {
								fullNameField.setTextColor(Color.RED);
							} else if (errorCode == 201 || errorCode == 202 || errorCode == 203) {
								usernameField.setTextColor(Color.RED);
							} else if (errorCode == 208 || errorCode == 209 || errorCode == 210) {
								emailField.setTextColor(Color.RED);
							}

							new AlertDialog.Builder(SignupNewActivity.this).setMessage(apiResult.getMessage()).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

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

	}

	/**
	 * Receives the result of startLogin after the base class has handled it. Success closes the
	 * screen with RESULT_OK. Error code 200 shows the message plus a button that opens the
	 * reset-password page; any other failure shows only the message. Both dialogs return focus to
	 * the login username on OK.
	 */
	@Override
	protected void onLoginFinished(LoginResult loginResult, Session app) {

		super.onLoginFinished(loginResult, app);

		if (loginResult != null && loginResult.isSuccess()) {
			setResult(RESULT_OK, null);
			finish();
		} else if (!isFinishing()) {

			if (loginResult != null && loginResult.getErrorCode() == 200) {
				// The message falls back to the Alert_10 string when the result has no message or
				// an empty one.
				new AlertDialog.Builder(this).setMessage(loginResult != null && !TextUtils.isEmpty(loginResult.getMessage()) ? loginResult.getMessage() : getString(R.string.Alert_10)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						loginUsernameField.requestFocus();
						showKeyboardDelayed(loginUsernameField, 300);
					}

				}).setNegativeButton(R.string.Login_04, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppGlobals.atServer("http://support.messenger.example/app/settings/resetPassword")));
						startActivity(browserIntent);
					}
				}).show();
			} else {

				new AlertDialog.Builder(this).setMessage(loginResult != null && !TextUtils.isEmpty(loginResult.getMessage()) ? loginResult.getMessage() : getString(R.string.Alert_10)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						loginUsernameField.requestFocus();
						showKeyboardDelayed(loginUsernameField, 300);
					}
				}).show();

			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = super.onCreateDialog(id);

		// The base class gets the first chance at every id, and only a null from it lets the four
		// empty-field ids build their alerts here.
		if (dialog == null) {
			int stringId = -1;
			switch (id) {
				case DIALOG_EMPTY_FULL_NAME:
					stringId = R.string.Alert_Enter_Display_Name;
					break;

				case DIALOG_EMPTY_USERNAME:
					stringId = R.string.Alert_34;
					break;

				case DIALOG_EMPTY_PASSWORD:
					stringId = R.string.Alert_46;
					break;

				case DIALOG_EMPTY_EMAIL:
					stringId = R.string.Alert_35;
					break;
			}

			// An id outside the four constants returns null, as the base class did.
			if (stringId == -1) {
				dialog = null;
			} else {
				dialog = new AlertDialog.Builder(this).setMessage(stringId).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				}).create();
			}
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_PICK_IMAGE:
				if (resultCode == RESULT_OK) {
					// data is used directly, because this branch is entered only when the picker
					// returned RESULT_OK.
					Uri pictureUri = data.getData();

					try {
						int width = AppGlobals.dpToPx(120F);
						int height = AppGlobals.dpToPx(120F);
						// Decodes with the larger target side as the size limit passed to
						// BitmapUtils.decodeBitmap; a null result skips the rest, and any
						// exception is printed and leaves the old picture.
						Bitmap origin = BitmapUtils.decodeBitmap(pictureUri, Math.max(width, height));

						if (origin != null) {
							int bWidth = origin.getWidth();
							int bHeight = origin.getHeight();
							Matrix matrix = null;
							int orientation = BitmapUtils.getRotation(pictureUri.getPath());

							if (orientation != 0) {
								int centerX = origin.getWidth() / 2;
								int centerY = origin.getHeight() / 2;
								Matrix temp = new Matrix();

								// The matrix moves the picture center to the origin and rotates
								// it. mapRect gives the rotated bounding box: a 400x300 picture
								// turned 90 degrees gives 300x400.
								temp.preTranslate(-centerX, -centerY);
								temp.postRotate(orientation);
								temp.postTranslate(centerX, centerY);

								RectF rect = new RectF(0, 0, origin.getWidth(), origin.getHeight());
								temp.mapRect(rect);

								bWidth = (int) rect.width();
								bHeight = (int) rect.height();

								matrix = new Matrix();
								matrix.preTranslate(-centerX, -centerY);
								matrix.postRotate(orientation);
								// The second matrix ends by moving the center to half the rotated
								// size, for example (150, 200), so the rotated picture sits at
								// positive coordinates.
								matrix.postTranslate(bWidth / 2, bHeight / 2);
							}

							// The same shorter-side rule as the social picture, applied to the
							// rotated size: 300x400 with 240 px targets gives height 400*240/300 =
							// 320.
							if (bHeight > bWidth) {
								height = bHeight * width / bWidth;
							} else if (bHeight < bWidth) {
								width = bWidth * height / bHeight;
							}

							if (matrix == null) {
								matrix = new Matrix();
							}

							// The scale is added after the rotation, so its factors divide by the
							// rotated width and height rather than the decoded ones.
							matrix.postScale((float) width / (float) bWidth, (float) height / (float) bHeight);

							Bitmap scaled = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
							if (scaled != origin) {
								origin.recycle();
							}

							int x = (width - AppGlobals.dpToPx(120F)) / 2;
							int y = (height - AppGlobals.dpToPx(120F)) / 2;
							// Crops the centered 120dp square, as in FetchProfileTask, so a picked
							// picture replaces any social picture both on screen and in
							// profileImageBase64.
							profileBitmap = Bitmap.createBitmap(scaled, x, y, AppGlobals.dpToPx(120F), AppGlobals.dpToPx(120F));

							if (profileBitmap != scaled) {
								scaled.recycle();
							}

							ByteArrayOutputStream out = new ByteArrayOutputStream();
							profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							byte[] byteArray = out.toByteArray();
							profileImageBase64 = Base64Utils.encode(byteArray, false);

							showProfileImage();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

}
