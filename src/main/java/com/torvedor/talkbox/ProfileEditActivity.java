/*
 * Displays the current account's profile read-only, lets the user switch it into an editable form
 * and sends the edited values to the server, and can fill in location, work, education and photo
 * from a Facebook or Renren account. onCreate finds the views, copies the stored profile into
 * book-keeping fields and calls leaveEditMode, which pushes those fields into the inputs; the
 * confirm button and the back key then switch between enterEditMode and leaveEditMode. Network
 * work runs in AsyncTask inner classes: the import tasks write the book-keeping fields,
 * profileBitmap and encodedProfileImage from their background methods, and their UI-thread
 * callbacks store the results in UserProfile or show them. The sign-in screens for the two
 * services reply through onActivityResult, which starts the matching task with the returned token.
 * A share dialog lists apps that accept plain-text sends and builds an invitation intent for the
 * one chosen.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.ProfileImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AccountResult;
import unnamed.AppGlobals;
import unnamed.FacebookConnector;
import unnamed.FileUtils;
import unnamed.BitmapUtils;
import unnamed.Base64Utils;
import unnamed.Contact;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.RenrenClient;
import unnamed.TextSizeUtils;
import unnamed.UserProfile;

/**
 * Shows the user's profile read-only, and switches into an edit mode through the confirm button.
 * Edits are saved with ProfileSaveTask. Work, education and photo can be imported from Facebook or
 * Renren, depending on the channel string from Preferences.getSelectedChannel().
 */
public class ProfileEditActivity extends TalkBoxActivity {

	public static final String TBID_KEY = "TBID";
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on the code it gets
	 * back, so every code it handles must be distinct; REQUEST_PICK_IMAGE, the two FACEBOOK codes
	 * and the two RENREN codes are the handled ones.
	 */
	private static final int REQUEST_CODE_ONE = 1;
	private static final int REQUEST_CODE_TWO = 2;
	private static final int REQUEST_PICK_IMAGE = 3;
	private static final int REQUEST_FACEBOOK_PROFILE = 4;
	private static final int REQUEST_FACEBOOK_PHOTO = 5;
	private static final int REQUEST_CODE_SIX = 6;
	private static final int REQUEST_RENREN_PROFILE = 7;
	private static final int REQUEST_RENREN_PHOTO = 8;
	/**
	 * Static, so one instance is shared by every task in every instance of this activity. Each
	 * Facebook task calls setAccessToken on it with the token before making a request.
	 */
	public static FacebookConnector facebookApi = new FacebookConnector("YOUR_FACEBOOK_APP_ID");

	/**
	 * Views are looked up once in onCreate and styled again on every applyTheme call.
	 */
	private RelativeLayout passwordSettingButton;
	private RelativeLayout privacySettingButton;
	private RelativeLayout facebookImportButton;
	private RelativeLayout renrenImportButton;
	private LinearLayout userInfoLayout;
	private Button confirmButton;
	private TextView actualNameText;
	private TextView usernameTitle;
	private TextView usernameText;
	private TextView usernameAlternativeTitle;
	private TextView usernameEmailText;
	private TextView passwordSettingTitle;
	private TextView privacySettingTitle;
	private TextView personalInfoTitle;
	private LinearLayout shareButton;
	private ImageView shareButtonIcon; 

	/**
	 * The name editor. Its layout is visible only in edit mode; otherwise actualNameText shows the
	 * name.
	 */
	private LinearLayout nameLayout;
	private TextView fullNameTitle;
	private EditText fullNameField;

	private RelativeLayout emailFieldLayout;
	private ImageView emailIcon;
	private TextView emailFieldName;
	private EditText emailPrimaryField;
	private EditText emailSecondaryField;
	private TextView emailPrimaryDescription;
	private TextView emailSecondaryDescription;

	private RelativeLayout locationLayout;
	private ImageView locationIcon;
	private TextView locationFieldName;
	private EditText locationField;

	private RelativeLayout workLayout;
	private ImageView workIcon;
	private TextView workFieldName;
	private EditText companyField;
	private EditText positionField;

	private RelativeLayout educationLayout;
	private ImageView educationIcon;
	private TextView educationFieldName;
	private EditText educationField;

	private RelativeLayout aboutMeLayout;
	private ImageView aboutMeIcon;
	private TextView aboutMeFieldName;
	private EditText aboutMeField;

	/**
	 * True while in edit mode. It is set only by enterEditMode and leaveEditMode.
	 * onCreate calls leaveEditMode before any handler that unboxes it can run.
	 */
	private Boolean editing;

	// Book-Keeping
	private String displayedName;
	/**
	 * The values last loaded or saved. leaveEditMode writes them back into the inputs, which
	 * is how cancelling an edit restores them.
	 */
	private Bitmap profileBitmap;
	/**
	 * Base64 text of the JPEG for a newly chosen photo, set by the picker result and by the two
	 * photo tasks, and sent as args[4] on save. Null when no photo has been chosen, and set back
	 * to null when back cancels an edit.
	 */
	private String encodedProfileImage;
	/**
	 * Set in onCreate by joining first and last name, and replaced by the trimmed input in
	 * saveInputValues after a successful save. Stays null when the account has no profile.
	 */
	private String fullName;
	/**
	 * Account e-mail shown under the username. No input edits it; the save sends this field
	 * unchanged as args[3].
	 */
	private String email;

	/**
	 * Each stays null until loadStoredProfile finds a non-empty value, an import task writes it,
	 * or saveInputValues snapshots it; leaveEditMode copies all of them into the inputs.
	 */
	private String emailPrimary;
	private String emailSecondary;
	private String locationName;
	private String workName;
	private String workPosition;
	private String educationName;
	private String aboutMeText;

	/**
	 * Raw List of ResolveInfo, null until loadShareTargets runs; ShareAppAdapter reads it on every
	 * call.
	 */
	private List shareTargets;
	/**
	 * Built on the first tap of the share button and reused on later taps.
	 */
	private Dialog shareDialog;
	private ShareAppAdapter shareAppAdapter;

	private TextView headerTitle;
	private FixedViewFlipper viewFlipper;
	private ProfileImageView profileImage;

	/**
	 * Order matters here: views and listeners first, then loadStoredProfile, then leaveEditMode,
	 * then the pending import, and last applyTheme, which styles views that must already have been
	 * found.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// When the inherited receiverRegistered flag is false the method stops here, before the
		// layout is set, so none of the view fields below are assigned.
		if(!receiverRegistered)
			return;

		setContentView(R.layout.profile_edit);

		userInfoLayout = (LinearLayout) findViewById(R.id.user_info_layout);
		usernameTitle = (TextView) findViewById(R.id.textProfileEditUsernameTitle);
		usernameAlternativeTitle = (TextView) findViewById(R.id.textProfileEditUsernameAlternative);
		passwordSettingTitle = (TextView) findViewById(R.id.textProfileEditPasswordSetting);
		privacySettingTitle = (TextView) findViewById(R.id.textProfileEditPrivacySetting);
		personalInfoTitle = (TextView) findViewById(R.id.textProfileEditPersonalInfo);

		// The label defaults to Profile_Edit_12, the same string the Facebook branch picks; only
		// the Renren channel changes it, and any other channel keeps the default.
		String importFromServiceName = getString(R.string.Profile_Edit_12);
		if (Preferences.getSelectedChannel().equals("facebook_channel")) {
			importFromServiceName = getString(R.string.Profile_Edit_12);
		} else if (Preferences.getSelectedChannel().equals("renren_channel")) {
			importFromServiceName = getString(R.string.Profile_Edit_Renren);
		}

		// Item order defines the which index in the click handler below: 0 opens the image picker
		// and 1 imports from the selected channel.
		String[] photoActions = new String[2];
		final AlertDialog alertDialog;
		photoActions[0] = getString(R.string.Profile_Edit_11);
		photoActions[1] = importFromServiceName;

		ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, photoActions);
		AlertDialog.Builder photoActionBuilder = new AlertDialog.Builder(this);
		photoActionBuilder.setTitle(getString(R.string.Profile_Edit_10));
		photoActionBuilder.setAdapter(actionAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, REQUEST_PICK_IMAGE);
							dialog.cancel();
						} else {
							// Import starts only when checkConnectivity(true) reports a
							// connection; the dialog is cancelled in both cases.
							if (checkConnectivity(true)) {
								importFromChannel();
							}
							dialog.cancel();
						}
					}
				});
		// Created once and captured by the photo's click listener. The photo can be tapped only in
		// edit mode, because enterEditMode and leaveEditMode toggle setClickable after
		// setOnClickListener has made the view clickable.
		alertDialog = photoActionBuilder.create();

		headerTitle = (TextView) findViewById(R.id.header);
		
		profileImage = (ProfileImageView) findViewById(R.id.edit_profile_profilepic);
		profileImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.show();
			}
		});

		nameLayout = (LinearLayout) findViewById(R.id.edit_profile_name_layout);
		fullNameTitle = (TextView) nameLayout.findViewById(R.id.textProfileEditFullNameTitle);
		fullNameField = (EditText) nameLayout.findViewById(R.id.edit_profile_full_name);

		usernameEmailText = (TextView) findViewById(R.id.textProfileEditUsernameEmail);

		// When the current account has no profile, fullName and email stay null and the name and
		// e-mail views stay empty.
		UserProfile currentProfile = getAllaRa().getCurrentAccount().getProfile();
		if (currentProfile != null) {
			// loadAvatar is handed the user id from Preferences, the profile's avatar URL and the
			// target view.
			getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(Preferences.getUserId()),
					currentProfile.getAvatarUrl(), profileImage);

			// With getFirstName() "Ann" and getLastName() "Lee" the name is "Ann Lee". With an empty getLastName() it is just
			// "Ann", with no trailing space.
			fullName = TextUtils.isEmpty(currentProfile.getLastName()) ? currentProfile
					.getFirstName() : new StringBuilder(String.valueOf(currentProfile.getFirstName())).append(" ")
					.append(currentProfile.getLastName()).toString();
			fullNameField.setText(fullName);

			email = currentProfile.getEmail();
			usernameEmailText.setText(email);
		}

		actualNameText = (TextView) findViewById(R.id.edit_profile_actual_name);

		shareButton = (LinearLayout) findViewById(R.id.share_button);
		shareButtonIcon = (ImageView) shareButton.findViewById(R.id.share_button_icon);
		// showShareDialog must run before show, since shareDialog is null until the first build.
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showShareDialog();
				shareDialog.show();
			}
		});

		usernameText = (TextView) findViewById(R.id.textProfileEditUsername);
		if (currentProfile != null) {
			usernameText.setText(currentProfile.getUsername());
		}

		usernameEmailText = (TextView) findViewById(R.id.textProfileEditUsernameEmail);
		if (currentProfile != null) {
			email = currentProfile.getEmail();
		}

		usernameEmailText.setText(email);

		
		// Opens the password screen without waiting for a result, so nothing here changes when it
		// returns.
		passwordSettingButton = (RelativeLayout)findViewById(R.id.password_setting_btn);
		passwordSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClass(ProfileEditActivity.this, ChangePasswordActivity.class);
				ProfileEditActivity.this.startActivity(i);
			}
		});
        
        privacySettingButton = (RelativeLayout)findViewById(R.id.privacy_setting_btn);
        privacySettingButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setClass(ProfileEditActivity.this, PrivacySettingsActivity.class);
        		ProfileEditActivity.this.startActivity(i);
        	}
        });
		
		// Each field block reuses the same child ids, such as profile_icon, so the lookups go
		// through the block's own layout to get its child rather than the first match in the whole
		// activity.
		emailFieldLayout = (RelativeLayout) findViewById(R.id.edit_profile_email_field_layout);
		emailIcon = (ImageView) emailFieldLayout.findViewById(R.id.profile_icon);
		emailFieldName = (TextView) emailFieldLayout.findViewById(R.id.profile_field_name);
		emailPrimaryField = (EditText) emailFieldLayout.findViewById(R.id.profile_field_1_content);
		emailSecondaryField = (EditText) emailFieldLayout.findViewById(R.id.profile_field_2_content);
		emailPrimaryDescription = (TextView) emailFieldLayout.findViewById(R.id.profile_field_1_content_description);
		emailSecondaryDescription = (TextView) emailFieldLayout.findViewById(R.id.profile_field_2_content_description);

		locationLayout = (RelativeLayout) findViewById(R.id.edit_profile_location_field_layout);
		locationIcon = (ImageView) locationLayout.findViewById(R.id.profile_icon);
		locationFieldName = (TextView) locationLayout.findViewById(R.id.profile_field_name);
		locationField = (EditText) locationLayout.findViewById(R.id.profile_field_content);

		workLayout = (RelativeLayout) findViewById(R.id.edit_profile_work_field_layout);
		workIcon = (ImageView) workLayout.findViewById(R.id.profile_icon);
		workFieldName = (TextView) workLayout.findViewById(R.id.profile_field_name);
		companyField = (EditText) workLayout.findViewById(R.id.profile_field_1_content);
		positionField = (EditText) workLayout.findViewById(R.id.profile_field_2_content);

		educationLayout = (RelativeLayout) findViewById(R.id.edit_profile_education_field_layout);
		educationIcon = (ImageView) educationLayout.findViewById(R.id.profile_icon);
		educationFieldName = (TextView) educationLayout.findViewById(R.id.profile_field_name);
		educationField = (EditText) educationLayout.findViewById(R.id.profile_field_content);

		aboutMeLayout = (RelativeLayout) findViewById(R.id.edit_profile_aboutme_field_layout);
		aboutMeIcon = (ImageView) aboutMeLayout.findViewById(R.id.profile_icon);
		aboutMeFieldName = (TextView) aboutMeLayout.findViewById(R.id.profile_field_name);
		aboutMeField = (EditText) aboutMeLayout.findViewById(R.id.profile_field_content);

		// One button serves both modes: outside edit mode it calls enterEditMode, inside it
		// validates and saves. Its label is switched between Edit and Save by leaveEditMode and
		// enterEditMode.
		confirmButton = (Button) findViewById(R.id.theme_confirmbutton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Unboxes editing, which leaveEditMode set to false during onCreate before this
				// listener can fire.
				if (editing) {
					if (checkConnectivity(true)) {
						// The check uses the untrimmed text, so only a field with no characters at
						// all is refused, with the Alert_32 dialog.
						if (!TextUtils.isEmpty(fullNameField.getText()
								.toString())) {
							ProfileSaveTask saveProfileTask = new ProfileSaveTask();
							// The array is positional: saveProfile passes args[0] to args[11] to
							// ApiClient.updateProfile in this order, so adding or moving a field
							// means changing both places. args[2] is a single space, args[3] is
							// the unedited e-mail and args[4] is null unless a new photo was
							// chosen.
							String[] args = new String[12];
							args[0] = getAllaRa().getCurrentAccount().getToken();
							args[1] = fullNameField.getText().toString();
							args[2] = " ";
							args[3] = email;
							args[4] = encodedProfileImage;
							args[5] = locationField.getText().toString();
							args[6] = companyField.getText().toString();
							args[7] = positionField.getText().toString();
							args[8] = educationField.getText().toString();
							args[9] = aboutMeField.getText().toString();
							args[10] = emailPrimaryField.getText().toString();
							args[11] = emailSecondaryField.getText().toString();
							// The save runs off the UI thread; the result comes back in
							// ProfileSaveTask.onProfileSaved, which leaves edit mode on success
							// and on failure.
							saveProfileTask.execute(args);
						} else {
							new AlertDialog.Builder(ProfileEditActivity.this)
							.setTitle("").setMessage(
									R.string.Alert_32)
							.setPositiveButton(R.string.Confirm,
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
						}
					}
				} else {
					enterEditMode();
				}
			}
		});

		// Both import buttons are wired whatever the channel; the block below hides the one that
		// does not match.
		facebookImportButton = (RelativeLayout) findViewById(R.id.edit_profile_fb_import_btn);
		facebookImportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	importFromFacebook();
            }
        });

		renrenImportButton = (RelativeLayout) findViewById(R.id.edit_profile_renren_import_btn);
		renrenImportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				importFromRenren();
			}
		});

		// For a channel that is neither value, both buttons keep the visibility set in the layout.
		if (Preferences.getSelectedChannel().equals("facebook_channel")) {
			facebookImportButton.setVisibility(View.VISIBLE);
			renrenImportButton.setVisibility(View.GONE);
		} else if (Preferences.getSelectedChannel().equals("renren_channel")) {
			facebookImportButton.setVisibility(View.GONE);
			renrenImportButton.setVisibility(View.VISIBLE);
		}

		// loadStoredProfile fills the book-keeping fields from the stored profile. It must run before
		// leaveEditMode, which copies those fields into the inputs and the displayed name and
		// sets editing to false.
		loadStoredProfile();
		leaveEditMode();

		// Import from Facebook or Renren when the flag is set, then clear the flag
		if (Preferences.s()) {
			// Any channel other than the Facebook value goes to Renren here, unlike the button
			// visibility above, which changes nothing for an unknown channel.
			if (Preferences.getSelectedChannel().equals("facebook_channel")) {
				importFromFacebook();
			} else {
				importFromRenren();
			}
			Preferences.e(false);
		}
		
		// Called last so that every view it styles has already been found.
		applyTheme();
	}

	@Override
	public void applyTheme() {
		// Base styling comes first, then each view gets a style key for the current theme; views
		// that share a look share a key, such as the field headers.
		super.applyTheme();
		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_share_button", shareButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_share_icon", shareButtonIcon);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_confirm", confirmButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_inputfield", fullNameField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_displaytextfield_individual", userInfoLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_top", passwordSettingButton);
		applySettingArrowTheme(passwordSettingButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_bottom", privacySettingButton);
		applySettingArrowTheme(privacySettingButton);
		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_profileedit_email_icon", emailIcon);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_profileedit_location_icon", locationIcon);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_profileedit_work_icon", workIcon);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_profileedit_education_icon", educationIcon);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_profileedit_aboutme_icon", aboutMeIcon);
		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profile_edit_actual_name", actualNameText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", usernameText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", usernameEmailText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", passwordSettingTitle);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", privacySettingTitle);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_header_small", fullNameTitle);
		
		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profile_edit_title", usernameTitle);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_header", usernameAlternativeTitle);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profile_edit_title", personalInfoTitle);
		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_header", emailFieldName);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_description", emailPrimaryDescription);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_description", emailSecondaryDescription);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_header", locationFieldName);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_header", workFieldName);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_header", educationFieldName);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_header", aboutMeFieldName);
		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content_small", fullNameField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content", emailPrimaryField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content", emailSecondaryField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content", locationField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content", companyField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content_2", positionField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content", educationField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content", aboutMeField);
		
		// The header size is refitted to its current text by TextSizeUtils.fitTextSize, starting
		// from the present size.
		headerTitle.setTextSize(TextSizeUtils.fitTextSize(this,
				headerTitle.getTextSize(), 80, 150,
				headerTitle.getText(), 15.0F));
		
		// Forces the photo view to redraw after the theme change.
		profileImage.invalidate();
	}
	
	/**
	 * The arrow image is optional in a setting row; a row without it is left unstyled instead of
	 * failing.
	 */
	private void applySettingArrowTheme(View button) {
		ImageView buttonArrow = (ImageView) button.findViewById(R.id.theme_settingbuttonarrow);
		if(buttonArrow != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_arrow", buttonArrow);
		}
	}
	
	/**
	 * Does nothing beyond the base class. No task is cancelled when the activity stops; each
	 * task's callback checks isFinishing instead.
	 */
	public void onStop() {
		super.onStop();
	}

	/**
	 * In edit mode, back cancels the edit instead of leaving. The saved values return and the
	 * avatar is loaded again, as in onCreate, replacing any unsaved photo, which is dropped.
	 * Only a second press finishes the activity.
	 */
	public void onBackPressed() {
		if (editing) {
			leaveEditMode();
			// Drops the unsaved photo so the next save does not send it.
			encodedProfileImage = null;
			// Reloads the stored avatar over the preview of any picked or imported photo.
			getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(Preferences.getUserId()),
					getAllaRa().getCurrentAccount().getProfile().getAvatarUrl(), profileImage);
		} else {
			finish();
		}
	}

	/**
	 * Copies each non-empty profile detail into its book-keeping field and input. An empty or null
	 * value is skipped, so the field keeps what it held before, which is null on the first call.
	 * Returns at once when there is no profile.
	 */
	private void loadStoredProfile() {
		UserProfile profile = getAllaRa().getCurrentAccount().getProfile();
		if (profile == null) {
			return;
		}

		if (!TextUtils.isEmpty(profile.getEmail1())) {
			emailPrimary = profile.getEmail1();
			emailPrimaryField.setText(emailPrimary);
		}
		if (!TextUtils.isEmpty(profile.getEmail2())) {
			emailSecondary = profile.getEmail2();
			emailSecondaryField.setText(emailSecondary);
		}
		if (!TextUtils.isEmpty(profile.getLocation())) {
			locationName = profile.getLocation();
			locationField.setText(locationName);
		}
		if (!TextUtils.isEmpty(profile.getCompany())) {
			workName = profile.getCompany();
			companyField.setText(workName);
		}
		if (!TextUtils.isEmpty(profile.getPosition())) {
			workPosition = profile.getPosition();
			positionField.setText(workPosition);
		}
		if (!TextUtils.isEmpty(profile.getEducation())) {
			educationName = profile.getEducation();
			educationField.setText(educationName);
		}
		if (!TextUtils.isEmpty(profile.getAboutMe())) {
			aboutMeText = profile.getAboutMe();
			aboutMeField.setText(aboutMeText);
		}

	}

	/**
	 * Snapshots the inputs, trimmed, into the book-keeping fields, e.g. " Ann Lee " is stored as
	 * "Ann Lee". Called after a successful save so that the following leaveEditMode restores these
	 * values instead of the old ones.
	 */
	private void saveInputValues() {
		fullName = fullNameField.getText().toString().trim();
		emailPrimary = emailPrimaryField.getText().toString().trim();
		emailSecondary = emailSecondaryField.getText().toString().trim();
		locationName = locationField.getText().toString().trim();
		workName = companyField.getText().toString().trim();
		workPosition = positionField.getText().toString().trim();
		educationName = educationField.getText().toString().trim();
		aboutMeText = aboutMeField.getText().toString().trim();
	}

	/**
	 * Enters edit mode. setFocusableInTouchMode(true) also makes the field focusable again, which
	 * leaveEditMode had turned off.
	 */
	private void enterEditMode() {
		editing = true;
		// The e-mail descriptions are hidden while editing and shown again by leaveEditMode.
		emailPrimaryDescription.setVisibility(View.GONE);
		emailSecondaryDescription.setVisibility(View.GONE);
		profileImage.setShowProfileChangeIcon(true);

		// setSelected changes the drawable state of each block, so a selector background can mark
		// it as editable.
		locationLayout.setSelected(true);
		emailFieldLayout.setSelected(true);
		workLayout.setSelected(true);
		educationLayout.setSelected(true);
		aboutMeLayout.setSelected(true);

		// Makes the photo tappable, which opens the change-photo dialog built in onCreate.
		profileImage.setClickable(true);
		locationField.setEnabled(true);
		locationField.setFocusableInTouchMode(true);
		emailPrimaryField.setEnabled(true);
		emailPrimaryField.setFocusableInTouchMode(true);
		emailSecondaryField.setEnabled(true);
		emailSecondaryField.setFocusableInTouchMode(true);
		companyField.setEnabled(true);
		companyField.setFocusableInTouchMode(true);
		positionField.setEnabled(true);
		positionField.setFocusableInTouchMode(true);
		educationField.setEnabled(true);
		educationField.setFocusableInTouchMode(true);
		aboutMeField.setEnabled(true);
		aboutMeField.setFocusableInTouchMode(true);

		// The name is edited in nameLayout while the plain name text is hidden. fullNameField
		// itself is never disabled, only hidden with its layout.
		nameLayout.setVisibility(View.VISIBLE);
		actualNameText.setVisibility(View.GONE);

		confirmButton.setText(R.string.Save);

		// Focus goes to the name with the caret after its last character, then the soft keyboard
		// opens for it.
		fullNameField.requestFocus();
		fullNameField.setSelection(fullNameField.getText().length());
		showKeyboard(fullNameField);
	}

	/**
	 * Leaves edit mode and overwrites every input with the book-keeping values, so unsaved text is
	 * lost. Call saveInputValues first to keep it.
	 */
	private void leaveEditMode() {
		editing = false;
		profileImage.setShowProfileChangeIcon(false);

		// Restores the name and, below, every detail from the book-keeping fields; a null field
		// shows as empty text.
		fullNameField.setText(fullName);

		locationField.setText(locationName);
		emailPrimaryField.setText(emailPrimary);
		emailSecondaryField.setText(emailSecondary);
		companyField.setText(workName);
		positionField.setText(workPosition);
		educationField.setText(educationName);
		aboutMeField.setText(aboutMeText);

		// setFocusable(false) also clears focusable-in-touch-mode, which is why enterEditMode
		// turns that back on.
		profileImage.setClickable(false);
		locationField.setEnabled(false);
		locationField.setFocusable(false);
		emailPrimaryField.setEnabled(false);
		emailPrimaryField.setFocusable(false);
		emailSecondaryField.setEnabled(false);
		emailSecondaryField.setFocusable(false);
		companyField.setEnabled(false);
		companyField.setFocusable(false);
		positionField.setEnabled(false);
		positionField.setFocusable(false);
		educationField.setEnabled(false);
		educationField.setFocusable(false);
		aboutMeField.setEnabled(false);
		aboutMeField.setFocusable(false);

		locationLayout.setSelected(false);
		emailFieldLayout.setSelected(false);
		workLayout.setSelected(false);
		educationLayout.setSelected(false);
		aboutMeLayout.setSelected(false);

		// The shown name follows fullName, so a cancelled edit shows the last saved name.
		displayedName = fullName;
		actualNameText.setText(displayedName);

		nameLayout.setVisibility(View.GONE);
		actualNameText.setVisibility(View.VISIBLE);

		confirmButton.setText(R.string.Edit);
		emailPrimaryDescription.setVisibility(View.VISIBLE);
		emailSecondaryDescription.setVisibility(View.VISIBLE);

		// The keyboard is hidden through each input in turn, since any of them may hold focus.
		hideKeyboard(fullNameField);
		hideKeyboard(locationField);
		hideKeyboard(emailPrimaryField);
		hideKeyboard(emailSecondaryField);
		hideKeyboard(companyField);
		hideKeyboard(positionField);
		hideKeyboard(educationField);
		hideKeyboard(aboutMeField);
	}

	/**
	 * Shows the latest prepared photo. Called on the UI thread after the picker result or a photo
	 * task; when profileBitmap is still null the view is cleared.
	 */
	private void showProfileImage() {
		profileImage.setImageBitmap(profileBitmap);
	}

	/**
	 * The user confirms first. When Preferences.getFacebookSession() is null, FacebookActivity is started, and its
	 * reply arrives in onActivityResult under REQUEST_FACEBOOK_PROFILE. Otherwise the value is
	 * passed straight to the task as its access_token.
	 */
	private void importFromFacebook() {
		new AlertDialog.Builder(ProfileEditActivity.this)
				.setTitle("")
				.setMessage(R.string.Profile_Edit_07)
				.setPositiveButton(R.string.Confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// A null stored session means there is no token yet.
								if (Preferences.getFacebookSession() == null) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setClass(ProfileEditActivity.this,
											FacebookActivity.class);
									startActivityForResult(intent,
											REQUEST_FACEBOOK_PROFILE);
								} else {
									new FacebookProfileTask()
											.execute(new String[] { Preferences.getFacebookSession() });
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Same flow as importFromFacebook, using Preferences.getRenrenSession(), RenrenActivity and
	 * REQUEST_RENREN_PROFILE.
	 */
	private void importFromRenren() {
		new AlertDialog.Builder(ProfileEditActivity.this)
				.setTitle("")
				.setMessage(R.string.Profile_Edit_07)
				.setPositiveButton(R.string.Confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (Preferences.getRenrenSession() == null) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setClass(ProfileEditActivity.this,
											RenrenActivity.class);
									startActivityForResult(intent,
											REQUEST_RENREN_PROFILE);
								} else {
									new RenrenProfileTask()
											.execute(new String[] { Preferences.getRenrenSession() });
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Photo import for the selected channel: starts the sign-in screen under the PHOTO request
	 * code when no session is stored, otherwise the photo task with the stored token. Any other
	 * channel does nothing.
	 */
	private void importFromChannel() {
		if (Preferences.getSelectedChannel().equals("facebook_channel")) {
			if (Preferences.getFacebookSession() == null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(ProfileEditActivity.this, FacebookActivity.class);
				startActivityForResult(intent, REQUEST_FACEBOOK_PHOTO);
			} else {
				new FacebookPhotoTask().execute(new String[] { Preferences.getFacebookSession() });
			}
		} else if (Preferences.getSelectedChannel().equals("renren_channel")) {
			if (Preferences.getRenrenSession() == null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(ProfileEditActivity.this, RenrenActivity.class);
				startActivityForResult(intent, REQUEST_RENREN_PHOTO);
			} else {
				new RenrenPhotoTask().execute(new String[] { Preferences.getRenrenSession() });
			}
		}
	}

	/**
	 * Used by the import tasks. On success, the values the task placed in the book-keeping fields
	 * are stored in the profile and shown. On failure, only the message is shown, taken from
	 * result.getMessage() or the fallback string when result is null.
	 */
	private void onSaveResult(AccountResult result) {
		if (result != null && result.isSuccess()) {
			UserProfile myProfile = getAllaRa().getCurrentAccount().getProfile();
			// The stored details are the ones the import task wrote in the background;
			// emailPrimary and emailSecondary keep their earlier values, since neither task sets
			// them.
			myProfile.updateDetails(locationName, emailPrimary, emailSecondary, workName, workPosition, educationName,
					aboutMeText);
			locationField.setEnabled(true);
			locationField.setFocusableInTouchMode(true);
			companyField.setEnabled(true);
			companyField.setFocusableInTouchMode(true);
			positionField.setEnabled(true);
			positionField.setFocusableInTouchMode(true);
			educationField.setEnabled(true);
			educationField.setFocusableInTouchMode(true);
			aboutMeField.setEnabled(true);
			aboutMeField.setFocusableInTouchMode(true);
			locationField.setText(locationName);
			companyField.setText(workName);
			positionField.setText(workPosition);
			educationField.setText(educationName);
			aboutMeField.setText(aboutMeText);
			// Ends in read-only mode even when the import started there, so the screen shows the
			// imported values.
			leaveEditMode();
		} else {
			new AlertDialog.Builder(ProfileEditActivity.this)
					.setMessage(
							result != null ? result.getMessage() : getString(R.string.Profile_Edit_Error_Save_Profile))
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Handles replies from the picker and the two sign-in screens. Each case acts only on
	 * RESULT_OK; the sign-in cases also need extras and read the token under a service-specific
	 * key before starting the matching task.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The bitmap is loaded at about the target size from AppGlobals.dpToPx(120f), then rotated by
		// the angle from BitmapUtils.getRotation, scaled and centre-cropped to a target-sized square.
		case REQUEST_PICK_IMAGE:
			// A cancelled pick leaves the current photo and encodedProfileImage as they are.
			if (resultCode == RESULT_OK) {
				Uri imageUri = data.getData();

				try {
					// Target square size in pixels; both sides start equal, and one grows below to
					// keep the aspect ratio.
					int profileImageWidth = AppGlobals.dpToPx(120f);
					int profileImageHeight = AppGlobals.dpToPx(120f);
					// Decoded with the larger target side as its size hint; a null result skips
					// the whole step.
					Bitmap profileBitmapLarge = BitmapUtils.decodeBitmap(imageUri,
							Math.max(profileImageWidth, profileImageHeight));
					if (profileBitmapLarge != null) {
						int imageWidth = profileBitmapLarge.getWidth();
						int imageHeight = profileBitmapLarge.getHeight();
						// The rotation angle is read from imageUri.getPath().
						int rotateAngle = BitmapUtils.getRotation(imageUri.getPath());
						Matrix matrix = null;
						if (rotateAngle != 0) {
							// Rotation is about the centre: move the centre to the origin, rotate,
							// then measure the rotated bounds with mapRect. A 200x100 bitmap
							// turned 90 degrees has bounds of 100x200.
							int px = profileBitmapLarge.getWidth() / 2;
							int py = profileBitmapLarge.getHeight() / 2;
							Matrix invertMatrix = new Matrix();
							invertMatrix.preTranslate(-px, -py);
							invertMatrix.postRotate(rotateAngle);
							invertMatrix.postTranslate(px, py);
							RectF rect = new RectF(0, 0, profileBitmapLarge
									.getWidth(), profileBitmapLarge.getHeight());

							invertMatrix.mapRect(rect);
							imageWidth = (int) rect.width();
							imageHeight = (int) rect.height();

							// The real matrix rotates the same way but moves the result to the
							// centre of the rotated bounds, (50, 100) for 100x200, so the rotated
							// image starts at the origin.
							matrix = new Matrix();
							matrix.preTranslate(-px, -py);
							matrix.postRotate(rotateAngle);
							matrix.postTranslate(imageWidth / 2, imageHeight / 2);
						}

						// The shorter side is fitted to the target and the longer one scaled with
						// it. With a 240 px target and 100x200 bounds, profileImageHeight becomes
						// 240 * 200 / 100 = 480 and the width stays 240; a square image keeps
						// both.
						if (imageHeight > imageWidth) {
							profileImageHeight = profileImageWidth * imageHeight
									/ imageWidth;
						} else if (imageHeight < imageWidth) {
							profileImageWidth = profileImageHeight * imageWidth
									/ imageHeight;
						}

						if (matrix == null) {
							matrix = new Matrix();
						}
						// The scale factors follow from those sizes, 240 / 100 = 2.4 on both axes
						// in that example, applied after any rotation.
						matrix.postScale((float) profileImageWidth
								/ (float) imageWidth, (float) profileImageHeight
								/ (float) imageHeight);
						// createBitmap can return the source itself when nothing changes, so the
						// source is recycled only when a new bitmap was made.
						Bitmap scaledProfileBitmap = Bitmap.createBitmap(
								profileBitmapLarge, 0, 0, profileBitmapLarge
										.getWidth(),
								profileBitmapLarge.getHeight(), matrix, true);
						if (scaledProfileBitmap != profileBitmapLarge) {
							profileBitmapLarge.recycle();
						}

						// Crop the centre of the scaled image
						int cropWidth = AppGlobals.dpToPx(120f);
						int cropHeight = AppGlobals.dpToPx(120f);
						// Takes the middle square: for a 240x480 bitmap the origin is ((240 - 240)
						// / 2, (480 - 240) / 2) = (0, 120).
						profileBitmap = Bitmap.createBitmap(scaledProfileBitmap,
								(profileImageWidth - cropWidth) / 2,
								(profileImageHeight - cropHeight) / 2,
								cropWidth, cropHeight);

						if (profileBitmap != scaledProfileBitmap) {
							scaledProfileBitmap.recycle();
						}

						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						// The JPEG bytes are kept in encodedProfileImage through Base64Utils.encode.
						// They are sent with the next save, not here.
						profileBitmap.compress(
								Bitmap.CompressFormat.JPEG, 100, byteStream);
						encodedProfileImage = Base64Utils.encode(
								byteStream.toByteArray(), false);
						showProfileImage();
					}
				} catch (Exception e) {
					// Any failure in decoding, transforming or encoding is only printed; the user
					// sees no message.
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_FACEBOOK_PHOTO:
			if (resultCode == RESULT_OK) {
				// The sign-in screen returns its token in the extras under facebook_session;
				// without extras nothing starts.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String accessToken = bundle.getString("facebook_session");
					new FacebookPhotoTask().execute(new String[] { accessToken });
				}
			}
			break;
		case REQUEST_FACEBOOK_PROFILE:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String accessToken = bundle.getString("facebook_session");
					new FacebookProfileTask().execute(new String[] { accessToken });
				}
			}
			break;
		case REQUEST_RENREN_PHOTO:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String accessToken = bundle.getString("renren_session");
					new RenrenPhotoTask().execute(new String[] { accessToken });
				}
			}
			break;
		case REQUEST_RENREN_PROFILE:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String accessToken = bundle.getString("renren_session");
					// Same as the other sign-in cases, with the token under renren_session.
					String[] args = new String[1];
					args[0] = accessToken;
					new RenrenProfileTask().execute(args);
				}
			}
			break;
		}
		return;
	}

	/**
	 * A raw AsyncTask, so parameters and result pass as Object and are cast at each end.
	 */
	class ProfileSaveTask extends AsyncTask {
		private ProgressDialog progressDialog = null;

		protected Object doInBackground(Object... args) {
			// The cast holds because execute received a String[], which arrives as the varargs
			// array itself.
			return saveProfile((String[]) args);
		}

		/**
		 * Passes the twelve positional strings built by the confirm handler to
		 * ApiClient.updateProfile in the same order.
		 */
		protected AccountResult saveProfile(String... args) {
			return ApiClient.updateProfile(args[0], args[1], args[2], args[3],
					args[4], args[5], args[6], args[7], args[8], args[9],
					args[10], args[11]);
		}

		/**
		 * Runs on the UI thread once saveProfile returns.
		 */
		protected void onPostExecute(Object result) {
			onProfileSaved((AccountResult) result);
		}

		protected void onProfileSaved(AccountResult result) {
			// Does nothing when the activity is finishing, so no dialog or view is touched after
			// it goes away.
			if (!ProfileEditActivity.this.isFinishing()) {
				if ((this.progressDialog != null)
						&& (this.progressDialog.isShowing())) {
					this.progressDialog.dismiss();
				}

				UserProfile myProfile = ProfileEditActivity.this
						.getAllaRa().getCurrentAccount().getProfile();
				if ((result != null) && (result.isSuccess())) {
					// saveInputValues must run before leaveEditMode. leaveEditMode writes the
					// book-keeping fields back into the inputs, so without the snapshot the saved
					// text would be replaced by the old values.
					saveInputValues();
					leaveEditMode();
					
					// myProfile.update gets the saved full name, an empty string, the e-mail and
					// the avatar URL returned by the save.
					myProfile.update(fullName, "", email,
							result.getAvatarUrl());
					myProfile.updateDetails(locationName, emailPrimary,
							emailSecondary, workName, workPosition, educationName,
							aboutMeText);
					
					Contact self = ProfileEditActivity.this
							.getAllaRa().getCurrentAccount().getContactManager()
							.getContact(Preferences.getUserId());
					// The user's own contact entry, if the contact manager has one, takes the new
					// avatar URL and a name joined as first, space, last; with an empty last name
					// this gives "Ann " with a trailing space, unlike the join in onCreate.
					if (self != null) {
						self.setAvatarUrl(result.getAvatarUrl());
						self.setName(new StringBuilder(
								String.valueOf(myProfile.getFirstName())).append(" ")
								.append(myProfile
										.getLastName()).toString());
					}
				} else {
					// On failure the book-keeping fields still hold the values from before
					// editing. leaveEditMode therefore discards the user's edits and leaves
					// edit mode.
					leaveEditMode();
					// Reloads the stored avatar over any unsaved photo preview.
					ProfileEditActivity.this.getAllaRa().getAvatarCache()
							.loadAvatar(Integer.valueOf(Preferences.getUserId()),
									myProfile.getAvatarUrl(), profileImage);
					// The message comes from the result, or from the generic save-error string
					// when the result is null.
					new AlertDialog.Builder(ProfileEditActivity.this)
							.setMessage(
									result != null ? result.getMessage()
											: ProfileEditActivity.this
													.getString(R.string.Profile_Edit_Error_Save_Profile))
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		}

		/**
		 * Runs on the UI thread before the background work.
		 */
		protected void onPreExecute() {
			if (this.progressDialog != null) {
				this.progressDialog.show();
			}
		}

		/**
		 * The dialog is indeterminate and not cancelable, so it stays until onProfileSaved
		 * dismisses it.
		 */
		public ProfileSaveTask() {
			this.progressDialog = new ProgressDialog(
					ProfileEditActivity.this);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
		}
	}

	/**
	 * Fetches location, work, education and bio through the Facebook "me" request, writes them
	 * into the activity's book-keeping fields, then saves them to the server in the same
	 * background call.
	 */
	class FacebookProfileTask extends AsyncTask {
		private ProgressDialog progressDialog = new ProgressDialog(
				ProfileEditActivity.this);

		protected Object doInBackground(Object... args) {
			return fetchFacebookProfile((String[]) args);
		}

		/**
		 * setAccessToken changes the shared static connector, so two Facebook tasks running at
		 * once both use whichever token was set last.
		 */
		protected AccountResult fetchFacebookProfile(String... args) {
			// Stays empty when the request throws; new JSONObject then fails, json stays null and
			// all parsing is skipped, but the save below still runs with the current field values.
			String response = "";
			Bundle bundle = new Bundle();
			bundle.putString("fields", "id,education,work,location,bio,link");
			bundle.putString("access_token", args[0]);
			facebookApi.setAccessToken(args[0]);
			try {
				response = facebookApi.request("me", bundle);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			JSONObject json = null;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (json != null) {
				try {
					// A missing location leaves locationName unchanged.
					locationName = json.getJSONObject("location")
							.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// A missing work array jumps to the outer catch and leaves workName and
					// workPosition unchanged.
					int numOfJobs = json.getJSONArray("work").length();
					int latestEndIndex = -1;
					int latestEndYear = -1;
					int latestStartYear = -1;
					int latestStartIndex = -1;

					for (int i = 0; i < numOfJobs; i++) {
						try {
							// Only the part before the first dash counts, e.g. "2010-03" gives
							// 2010; with >=, a later entry wins a tie.
							String[] startDate = json.getJSONArray("work")
									.getJSONObject(i).getString("start_date")
									.split("-");
							if (Integer.valueOf(startDate[0]) >= latestStartYear) {
								latestStartYear = Integer.valueOf(startDate[0]);
								latestStartIndex = i;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							// The end year picks the job. A nonzero year wins when it is at least
							// the best so far; a zero year marks the first such job as current
							// with year 9999. Ends of 2012, 0000 and 2015 choose the second job,
							// since 2015 is less than 9999.
							String[] endDate = json.getJSONArray("work")
									.getJSONObject(i).getString("end_date")
									.split("-");
							if (Integer.valueOf(endDate[0]) != 0) {
								if (Integer.valueOf(endDate[0]) >= latestEndYear) {
									latestEndYear = Integer.valueOf(endDate[0]);
									latestEndIndex = i;
								}
							} else if (latestEndYear != 9999) {
								// A zero end year counts as the most recent job
								latestEndIndex = i;
								latestEndYear = 9999;
							}
						} catch (JSONException e) {
							// A job without an end date counts as the most recent job
							e.printStackTrace();
							// Unlike the zero-year branch this runs for every job without an end
							// date, so the last such job is the one kept.
							latestEndIndex = i;
							latestEndYear = 9999;
						}
					}

					// The employer of the chosen job becomes workName.
					if (latestEndIndex >= 0) {
						workName = json.getJSONArray("work")
								.getJSONObject(latestEndIndex).getJSONObject("employer")
								.getString("name");
					} else if (latestStartIndex >= 0) {
						workName = json.getJSONArray("work")
								.getJSONObject(latestEndIndex).getJSONObject("employer")
								.getString("name");
					} else {
						// With no index set the last entry is used; an empty array makes
						// getJSONObject(-1) throw, and workName stays as it was.
						workName = json.getJSONArray("work")
								.getJSONObject(numOfJobs - 1).getJSONObject("employer")
								.getString("name");
					}
					try {
						// The position comes from the same chosen job; when that job has none,
						// workPosition becomes an empty string rather than keeping its old value.
						workPosition = json.getJSONArray("work")
								.getJSONObject(latestEndIndex)
								.getJSONObject("position")
								.getString("name");
					} catch (JSONException e) {
						workPosition = "";
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					int schoolId = -1;
					int latestYear = -1;
					// A missing education array leaves educationName unchanged.
					int numOfEducation = json.getJSONArray("education").length();

					// Select the latest degree by year
					for (int i = 0; i < numOfEducation; i++) {
						try {
							// year.name is parsed as an integer; entries without it are skipped,
							// and with >= the later of equal years wins.
							String year = json.getJSONArray("education")
									.getJSONObject(i).getJSONObject("year")
									.getString("name");
							if (Integer.valueOf(year) >= latestYear) {
								latestYear = Integer.valueOf(year);
								schoolId = i;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (schoolId >= 0) {
						educationName = json.getJSONArray("education")
								.getJSONObject(schoolId)
								.getJSONObject("school").getString("name");
					} else {
						// With no dated entry the last school is used; an empty array throws and
						// educationName stays unchanged.
						educationName = json.getJSONArray("education")
								.getJSONObject(
										json.getJSONArray("education").length() - 1)
								.getJSONObject("school").getString("name");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// bio goes to aboutMeText, which the save below sends.
					aboutMeText = json.getString("bio");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The save reads the activity fields just written; onSaveResult later stores the same
			// fields into the local profile.
			return ApiClient.updateProfile(getAllaRa().getCurrentAccount().getToken(),
					locationName, workName, workPosition,
					educationName, aboutMeText, null, null);
		}

		protected void onPostExecute(Object result) {
			onProfileFetched((AccountResult) result);
		}

		protected void onProfileFetched(AccountResult result) {
			if (!ProfileEditActivity.this.isFinishing()) {
				// Dismissed before onSaveResult may open its own dialog.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				onSaveResult(result);
			}
		}

		protected void onPreExecute() {
			progressDialog.show();
		}

		public FacebookProfileTask() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Renren counterpart of FacebookProfileTask using the users.getInfo method. Bio is not
	 * requested, so aboutMeText is sent with whatever value it already holds.
	 */
	class RenrenProfileTask extends AsyncTask {
		private ProgressDialog progressDialog = new ProgressDialog(
				ProfileEditActivity.this);

		protected Object doInBackground(Object... args) {
			return fetchRenrenProfile((String[]) args);
		}

		protected AccountResult fetchRenrenProfile(String... args) {
			AccountResult result = null;
			// The client is obtained from RenrenActivity with the application context.
			RenrenClient renrenClient = RenrenActivity
					.getRenrenClient(getApplicationContext());

			Bundle bundle = new Bundle();
			bundle.putString("method", "users.getInfo");
			bundle.putString("access_token", args[0]);
			bundle.putString("fields", "name,birthday,work_history,university_history,mainurl,hometown_location");
			String response = renrenClient.request(bundle);
			Logger.debug(response);
			// Drops the first and last character, so a one-element array such as [{...}] leaves
			// just the object text for JSONObject.
			response = response.substring(1, response.length() - 1);
			
			JSONObject json = null;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (json != null) {
				try {
					// Location is the province of hometown_location.
					locationName = json.getJSONObject("hometown_location").getString("province");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// jobId defaults to 0, so when no entry has an end date the first job is used.
					int jobId = 0;
					String filter = "0";
					String temp = "0";
					int numOfJobs = json.getJSONArray("work_history").length();
					for (int i = 0; i < numOfJobs; i++) {
						// Empty end dates are skipped; the others lose their dashes and compare as
						// integers, e.g. "2011-06-30" becomes 20110630. The test is strict, so the
						// earlier of equal dates wins; end dates "2009-01-01", "" and "2012-07-15"
						// give jobId 2. A job with no end_date key throws and abandons the whole
						// work block.
						if(!TextUtils.isEmpty(temp = json.getJSONArray("work_history").getJSONObject(i).getString("end_date"))) {
							temp = temp.replace("-", "");
							if(Integer.valueOf(temp) > Integer.valueOf(filter)) {
								filter = temp;
								jobId = i;
							}
						}
					}
					
					// description is stored as the position; an empty work_history makes index 0
					// throw, leaving both fields unchanged.
					workName = json.getJSONArray("work_history").getJSONObject(jobId).getString("company_name");
					workPosition = json.getJSONArray("work_history").getJSONObject(jobId).getString("description");
					Logger.debug("company = "+workName);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// schoolId defaults to the first school when no year is set.
					int schoolId = 0;
					String filter = "0";
					String temp = "0";
					int numOfSchools = json.getJSONArray("university_history").length();
					for (int i = 0; i < numOfSchools; i++) {
						// year is compared as an integer with a strict greater-than, so the first
						// of equal years is kept.
						if(!TextUtils.isEmpty(temp = json.getJSONArray("university_history").getJSONObject(i).getString("year"))) {
							if(Integer.valueOf(temp) > Integer.valueOf(filter)) {
								filter = temp;
								schoolId = i;
							}
						}
					}
					
					educationName = json.getJSONArray("university_history").getJSONObject(schoolId).getString("name");
					Logger.debug("education = "+educationName);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only reached when the response parsed; otherwise result stays null and
				// onSaveResult shows the generic save-error message.
				result = ApiClient.updateProfile(getAllaRa().getCurrentAccount().getToken(),
						locationName, workName, workPosition,
						educationName, aboutMeText, null, null);
			}

			return result;
		}

		protected void onPostExecute(Object result) {
			onProfileFetched((AccountResult) result);
		}

		protected void onProfileFetched(AccountResult result) {
			if (!ProfileEditActivity.this.isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				onSaveResult(result);
			}
		}

		protected void onPreExecute() {
			progressDialog.show();
		}

		public RenrenProfileTask() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Downloads the Facebook profile picture, cuts a target-sized centre square and stores it as
	 * profileBitmap and encodedProfileImage; nothing is sent to the server until the next save.
	 */
	class FacebookPhotoTask extends AsyncTask {
		private ProgressDialog progressDialog = new ProgressDialog(
				ProfileEditActivity.this);

		protected Object doInBackground(Object... args) {
			return fetchFacebookPhoto((String[]) args);
		}

		protected Void fetchFacebookPhoto(String... args) {
			String response = "";
			Bundle bundle = new Bundle();
			// The id is read from the reply below; if parsing fails fbId stays empty.
			bundle.putString("fields", "link");
			bundle.putString("access_token", args[0]);
			facebookApi.setAccessToken(args[0]);
			try {
				response = facebookApi.request("me", bundle);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String fbId = "";
			try {
				JSONObject json = new JSONObject(response);
				fbId = json.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Bitmap profileBitmapLarge = null;
			InputStream photoStream = null;
			int profileImageWidth = AppGlobals.dpToPx(120f);
			int profileImageHeight = AppGlobals.dpToPx(120f);
			try {
				// The URL is built from fbId and passed through AppGlobals.atServer before
				// opening; the stream is closed in finally on every path.
				photoStream = new URL(AppGlobals.atServer("http://graph.facebook.com/"
						+ fbId
						+ "/picture?type=large")).openConnection()
						.getInputStream();
				profileBitmapLarge = BitmapFactory.decodeStream(photoStream);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(photoStream);
			}

			if (profileBitmapLarge != null) {
				try {
					// The same fit as the picker path, without rotation: with a 240 px target and
					// a 200x300 picture, profileImageHeight becomes 300 * 240 / 200 = 360, giving
					// 240x360.
					if (profileBitmapLarge.getHeight() > profileBitmapLarge
							.getWidth()) {
						profileImageHeight = profileBitmapLarge.getHeight()
								* profileImageWidth
								/ profileBitmapLarge.getWidth();
					} else if (profileBitmapLarge.getHeight() < profileBitmapLarge
							.getWidth()) {
						profileImageWidth = profileBitmapLarge.getWidth()
								* profileImageHeight
								/ profileBitmapLarge.getHeight();
					}
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(
							profileBitmapLarge, profileImageWidth,
							profileImageHeight, true);
					if (scaledBitmap != profileBitmapLarge) {
						profileBitmapLarge.recycle();
					}

					// Middle square of the scaled picture: origin (0, (360 - 240) / 2) = (0, 60)
					// in that example.
					profileBitmap = Bitmap.createBitmap(scaledBitmap,
							(profileImageWidth - AppGlobals.dpToPx(120f)) / 2,
							(profileImageHeight - AppGlobals.dpToPx(120f)) / 2,
							AppGlobals.dpToPx(120f), AppGlobals.dpToPx(120f));

					if (profileBitmap != scaledBitmap) {
						scaledBitmap.recycle();
					}

					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					profileBitmap.compress(
							Bitmap.CompressFormat.JPEG, 100, byteStream);
					byte[] byteArray = byteStream.toByteArray();
					encodedProfileImage = Base64Utils.encode(byteArray,
							false);
				} catch (Exception e) {
					// Any failure is only printed; the earlier photo and encoded value stay.
					e.printStackTrace();
				}

			}
			// Returns null; the result is the side effect on the two photo fields, read by
			// onPhotoFetched on the UI thread.
			return null;
		}

		protected void onPostExecute(Object result) {
			onPhotoFetched((Void) result);
		}

		protected void onPhotoFetched(Void result) {
			if (!ProfileEditActivity.this.isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Shows profileBitmap even when the download failed, in which case the earlier
				// photo, or none, is shown.
				if (!isCancelled()) {
					showProfileImage();
				}
			}
		}

		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		/**
		 * Not cancelable, so only onPhotoFetched dismisses it.
		 */
		public FacebookPhotoTask() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Renren counterpart of FacebookPhotoTask; the picture URL comes from the mainurl field of
	 * users.getInfo.
	 */
	class RenrenPhotoTask extends AsyncTask {
		private ProgressDialog progressDialog = new ProgressDialog(
				ProfileEditActivity.this);

		protected Object doInBackground(Object... args) {
			return fetchRenrenPhoto((String[]) args);
		}

		protected Void fetchRenrenPhoto(String... args) {
			RenrenClient renrenClient = RenrenActivity
					.getRenrenClient(getApplicationContext());

			Bundle bundle = new Bundle();
			bundle.putString("method", "users.getInfo");
			bundle.putString("fields", "mainurl");
			bundle.putString("access_token", args[0]);
			renrenClient.setAccessToken(args[0]);
			String response = renrenClient.request(bundle);
			// Strips the wrapping characters around the single object, as in RenrenProfileTask.
			response = response.substring(1, response.length() - 1);

			// An unparsed reply leaves photoUrl empty; new URL then throws MalformedURLException,
			// which is caught, and no bitmap is decoded.
			String photoUrl = "";
			try {
				JSONObject json = new JSONObject(response);
				photoUrl = json.getString("mainurl");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Bitmap profileBitmapLarge = null;
			InputStream photoStream = null;
			int profileImageWidth = AppGlobals.dpToPx(120f);
			int profileImageHeight = AppGlobals.dpToPx(120f);
			try {
				photoStream = new URL(photoUrl).openConnection().getInputStream();
				profileBitmapLarge = BitmapFactory.decodeStream(photoStream);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(photoStream);
			}

			if (profileBitmapLarge != null) {
				try {
					// The same fit and centre crop as FacebookPhotoTask.
					if (profileBitmapLarge.getHeight() > profileBitmapLarge.getWidth()) {
						profileImageHeight = profileBitmapLarge.getHeight() * profileImageWidth / profileBitmapLarge.getWidth();
					} else if (profileBitmapLarge.getHeight() < profileBitmapLarge.getWidth()) {
						profileImageWidth = profileBitmapLarge.getWidth() * profileImageHeight / profileBitmapLarge.getHeight();
					}
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(profileBitmapLarge, profileImageWidth, profileImageHeight, true);
					if (scaledBitmap != profileBitmapLarge) {
						profileBitmapLarge.recycle();
					}

					profileBitmap = Bitmap.createBitmap(scaledBitmap,
							(profileImageWidth - AppGlobals.dpToPx(120f)) / 2,
							(profileImageHeight - AppGlobals.dpToPx(120f)) / 2,
							AppGlobals.dpToPx(120f), AppGlobals.dpToPx(120f));

					if (profileBitmap != scaledBitmap) {
						scaledBitmap.recycle();
					}

					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
					byte[] byteArray = byteStream.toByteArray();
					encodedProfileImage = Base64Utils.encode(byteArray, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			onPhotoFetched((Void) result);
		}

		protected void onPhotoFetched(Void result) {
			if (!ProfileEditActivity.this.isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (!isCancelled()) {
					showProfileImage();
				}
			}
		}

		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		public RenrenPhotoTask() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Built once and reused. shareTargets is queried once at that point, so apps installed later
	 * do not appear until the activity is recreated. loadShareTargets must run before the adapter,
	 * which reads shareTargets.
	 */
	private void showShareDialog() {
		if (shareDialog == null) {
			loadShareTargets();
			shareDialog = new Dialog(this);
			shareDialog.setTitle(getString(R.string.Misc_Invite_Friends_Header));
			shareDialog.setContentView(R.layout.share_dialog);
			// Full width, with the height wrapped to the content.
			shareDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout background = (LinearLayout) shareDialog.findViewById(R.id.theme_background);
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_background", background);
			ListView listView = (ListView) shareDialog.findViewById(R.id.app_list);
			shareAppAdapter = new ShareAppAdapter();
			// A zero cache colour hint keeps the themed background visible behind the list while
			// it scrolls.
			listView.setCacheColorHint(0);
			listView.setAdapter(shareAppAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Positions map straight to shareTargets entries through the adapter.
					ResolveInfo info = (ResolveInfo) shareAppAdapter.getItem(position);
					shareToApp(info);
				}
			});
		}
	}

	/**
	 * Finds every activity that accepts a plain-text ACTION_SEND; an empty result gives an empty
	 * list in the dialog.
	 */
	public void loadShareTargets() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		shareTargets = getPackageManager().queryIntentActivities(intent, 0);
		// Each match is written to the error log through Logger.error.
		for (ResolveInfo info : (List<ResolveInfo>) shareTargets) {
			Logger.error(info.activityInfo.toString());
		}
	}

	/**
	 * Builds an invitation for the chosen activity. emailTitle is formatted with the profile's
	 * first name and smsMessage with the login name; which intent is built depends on the package.
	 */
	public void shareToApp(ResolveInfo info) {
		String pkg = info.activityInfo.packageName;
		Logger.error("PackageName : " + pkg);

		String emailTitle = getString(R.string.Misc_kEmailShareTitle, getAllaRa().getCurrentAccount().getProfile().getFirstName());
		String smsMessage = getString(R.string.Misc_kSMSShareMsg, Preferences.getLoginName());

		// The Facebook app gets a fixed link as its text instead of smsMessage.
		if (pkg.equals("com.facebook.katana")) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
			intent.putExtra(Intent.EXTRA_TEXT, "http://chatapp.example");
			// setComponent sends the intent to exactly the chosen activity, with no chooser.
			intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			startActivity(intent);
		} else if (pkg.equals("com.torvedor.talkbox")) {
			Intent intent = new Intent(ProfileEditActivity.this, ContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("share_via_inapp_share_option", smsMessage);
			startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
			intent.putExtra(Intent.EXTRA_TEXT, smsMessage);
			intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			startActivity(intent);
		}
	}
	
	/**
	 * Row view holder, stored in each row's tag so getView can rebind without finding the views
	 * again.
	 */
	static final class AppItemHolder {
		ImageView icon;
		TextView label;

		private AppItemHolder() {}
	}

	/**
	 * Adapts shareTargets to the share dialog's list and reads it on every call, so
	 * loadShareTargets must have run first.
	 */
	class ShareAppAdapter extends BaseAdapter {

		private ShareAppAdapter() {}

		public int getCount() {
			return shareTargets.size();
		}

		public Object getItem(int position) {
			return shareTargets.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private View inflateItemView(ViewGroup viewGroup) {
			View view = getLayoutInflater().inflate(R.layout.app_list_item, viewGroup, false);
			createHolder(view);
			return view;
		}

		private void createHolder(View view) {
			AppItemHolder holder = new AppItemHolder();
			holder.icon = (ImageView) view.findViewById(R.id.app_icon);
			holder.label = (TextView) view.findViewById(R.id.service_name);
			view.setTag(holder);
		}

		/**
		 * Icon and label come from the activity's own metadata through the package manager.
		 */
		private void bindItem(View view, ResolveInfo info) {
			AppItemHolder holder = (AppItemHolder) view.getTag();
			holder.icon.setImageDrawable(info.activityInfo.loadIcon(getPackageManager()));
			holder.label.setText(info.activityInfo.loadLabel(getPackageManager()));
		}

		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View view;
			// A recycled row is reused only when it carries a holder; otherwise a new row is
			// inflated with one.
			if ((convertView == null) || (convertView.getTag() == null)) {
				view = inflateItemView(viewGroup);
			} else {
				view = convertView;
			}

			ResolveInfo info = (ResolveInfo) shareTargets.get(position);
			bindItem(view, info);
			return view;
		}
	}
}
