/*
 * Builds the settings screen. onCreate inflates the layout and binds each row to a click handler
 * that opens another screen or a link. It also fills in the login name, the storage type and the
 * connection state, then calls applyTheme to style every row and label from the current theme.
 * Connection state lives in one field, which onCreate, onResume and onConnectionStateChanged set
 * and updateConnectionStatus draws. Unlinking runs from the button, through a confirmation dialog
 * built in onCreateDialog, to UnlinkAccountTask, which calls the API off the UI thread and, on
 * success, logs out and returns home.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.ActivityEvent;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.Preferences;
import unnamed.StorageUtils;
import unnamed.TextSizeUtils;

/*
 * This is the settings page
 */
public class SettingsActivity extends TalkBoxActivity {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; the warning dialog is
	 * shown from the connection-status row.
	 */
	private static final int DIALOG_UNLINK_WARNING = 0;
	/**
	 * Id of the unlink confirmation, shown by the unlink button; its OK button starts the unlink
	 * task.
	 */
	private static final int DIALOG_UNLINK_CONFIRM2 = DIALOG_UNLINK_WARNING + 1;
	private static final int DIALOG_RESERVED = DIALOG_UNLINK_WARNING + 1;
	/**
	 * Connection-manager state drawn with the connected icon; every other state gets the
	 * disconnected icon.
	 */
	private static final int STATUS_CONNECTED = 3;
	private LinearLayout themeBackgroundLayout;

	private RelativeLayout myAccountButton, usageButton, themeStoreButton, messageNotificationButton;
	private RelativeLayout privacyButton, supportButton, socialNetworkButton, termsButton;
	private RelativeLayout voiceStorageLayout;
	private LinearLayout connectionStatusLayout;

	private TextView myAccountText, usageText, themeStoreText, messageSettingText,
			privacySettingText, supportText, tosText, voiceStorageText,
			connectionStatusTitleText, reconnectText, socialNetworkText;
	private TextView usernameText, connectionStatusText;
	private TextView storageTypeText, unlinkDescriptionText;
	private Button unlinkButton;

	private ImageView starFeatureIcon;
	private ImageView connectionIcon;
	private TextView extraText;
	/**
	 * Labels from the connection_status resource array, indexed directly by connectionStatus, so
	 * every state value must be a valid index into it.
	 */
	private String[] connectionStatusNames;
	/**
	 * Last known connection state; 0 when there is no current account.
	 */
	private int connectionStatus;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When receiverRegistered is false, the method stops before the layout is loaded, so none
		// of the views below are bound.
		if (!receiverRegistered) return;
		setContentView(R.layout.settings);
		themeBackgroundLayout = (LinearLayout)findViewById(R.id.theme_background);
		myAccountText = (TextView)findViewById(R.id.textMyAccount);
		usageText = (TextView)findViewById(R.id.textUsage);
		messageSettingText = (TextView)findViewById(R.id.textMessageSetting);
		privacySettingText = (TextView)findViewById(R.id.textPrivacySetting);
		themeStoreText = (TextView)findViewById(R.id.textThemeStore);
		supportText = (TextView)findViewById(R.id.textSupport);
		socialNetworkText = (TextView)findViewById(R.id.textTalkBoxOnSocialNetwork);
		tosText = (TextView)findViewById(R.id.textTOS);
		voiceStorageText = (TextView)findViewById(R.id.textVoiceStorage);
		connectionStatusTitleText = (TextView)findViewById(R.id.textConnectionStatusTitle);
		reconnectText = (TextView)findViewById(R.id.textReconnect);
		unlinkDescriptionText = (TextView)findViewById(R.id.textUnlinkTBDescription);

		// my account
		myAccountButton = (RelativeLayout)findViewById(R.id.theme_settingbuttontop_myaccount);
		myAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SettingsActivity.this, ProfileEditActivity.class);
				startActivity(intent);
			}
		});
		usernameText = (TextView)findViewById(R.id.textUsername);
		// A linked account shows the label plus the login name; any other link state shows the
		// not-logged-in alert text instead.
		if (Preferences.getLinkState() == Preferences.LinkState.LINKED) {
			usernameText.setText(getString(R.string.Username) + ":  " + Preferences.getLoginName());
		} else {
			usernameText.setText(getString(R.string.Alert_User_Not_Login));
		}
		myAccountButton.setVisibility(View.VISIBLE);

		// usage
		usageButton = (RelativeLayout)findViewById(R.id.theme_settingbuttonbottom_usage);
		usageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SettingsActivity.this, UsageActivity.class);
				startActivity(intent);
			}
		});

		// theme store
		starFeatureIcon = (ImageView)findViewById(R.id.theme_star_feature);
		// The star stays in its layout default unless the new-themes flag is set.
		if (Preferences.hasNewThemes()) {
			starFeatureIcon.setVisibility(View.VISIBLE);
		}
		themeStoreButton = (RelativeLayout)findViewById(R.id.settings_theme_store);
		themeStoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the flag and hides the star before launching, so the marker does not
				// reappear when this screen is shown again.
				Preferences.setHasNewThemes(false);
				starFeatureIcon.setVisibility(View.GONE);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SettingsActivity.this, ThemeDownloadManageActivity.class);
				startActivity(intent);
			}
		});

		// message notifications
		messageNotificationButton = (RelativeLayout)findViewById(R.id.theme_settingbuttontop_msgnotifications);
		messageNotificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SettingsActivity.this, MessageNotificationActivity.class);
				startActivity(intent);
			}
		});

		privacyButton = (RelativeLayout)findViewById(R.id.theme_settingbuttonbottom_privacy);
		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SettingsActivity.this, PrivacySettingsActivity.class);
				startActivity(intent);
			}
		});

		// support button
		supportButton = (RelativeLayout)findViewById(R.id.theme_settingbuttontop_support);
		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SettingsActivity.this, TechnicalSupportActivity.class);
				startActivity(intent);
			}
		});

		// social network page
		socialNetworkButton = (RelativeLayout)findViewById(R.id.theme_settingbuttonMiddle_TalkBoxOnSocialNetwork);
		socialNetworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Chinese language code opens one social page; every other code opens the other.
				if (AppGlobals.getLanguageCode().equals("zh")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.weibo.cn/u/1000000000"));
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/example.page?v=feed"));
					startActivity(intent);
				}
			}
		});

		// terms of service
		termsButton = (RelativeLayout)findViewById(R.id.theme_settingbuttonbottom_terms);
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SettingsActivity.this, WebViewActivity.class);
				// The page title comes from the TOS string, and the URL is built by passing the
				// current language code to fill the %@ placeholder in the template.
				intent.putExtra(WebViewActivity.EXTRA_TITLE,
						SettingsActivity.this.getResources().getString(R.string.TOS));
				intent.putExtra(WebViewActivity.EXTRA_URL,
						AppGlobals.replacePlaceholders("%@", "http://e.messenger.example/%@/terms/android/", new String[]{AppGlobals.getLanguageCode()}));
				startActivity(intent);
			}
		});

		// voice storage
		voiceStorageLayout = (RelativeLayout)findViewById(R.id.theme_displaytextfieldindividual_voicestorage);
		storageTypeText = (TextView)findViewById(R.id.textStorageType);
		// Only the label is chosen here; the text's size is fitted later in applyTheme, once the
		// text is set.
		if (StorageUtils.isSdCardStorage()) {
			storageTypeText.setText(R.string.Setting_Voice_Storage_SDCard);
		} else {
			storageTypeText.setText(R.string.Setting_Voice_Storage_Internal);
		}

		// connection status
		connectionStatusLayout = (LinearLayout)findViewById(R.id.theme_displaytextfieldindividual_connectionstatus);
		connectionStatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_UNLINK_WARNING);
			}
		});
		connectionStatusText = (TextView)findViewById(R.id.textConnectionStatus);
		connectionIcon = (ImageView)findViewById(R.id.connection_icon);
		connectionStatusNames = getResources().getStringArray(R.array.connection_status);
		// Reads the state now so the row is correct before any state-change callback arrives.
		if (getAllaRa().getCurrentAccount() != null) {
			connectionStatus = getAllaRa().getCurrentAccount().getConnectionManager().getState();
		} else {
			connectionStatus = 0;
		}
		updateConnectionStatus();

		// unlink
		unlinkButton = (Button)findViewById(R.id.settings_unlink);
		unlinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops if the connectivity check fails or there is no current account, since the
				// unlink task reads the current account's id and token.
				if (!checkConnectivity(true))
					return;
				if (getAllaRa().getCurrentAccount() == null)
					return;
				SettingsActivity.this.showDialog(DIALOG_UNLINK_CONFIRM2);
			}

		});
		applyTheme();

	}

	@Override
	public void applyTheme() {
		super.applyTheme();

		// The top, middle, bottom and individual styles follow each row's place in its group:
		// account/usage, message/privacy and support/social/terms form groups, and the theme store
		// stands alone.
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_top", myAccountButton);
		applyArrowTheme(myAccountButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_bottom", usageButton);
		applyArrowTheme(usageButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_individual", themeStoreButton);
		applyArrowTheme(themeStoreButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_top", messageNotificationButton);
		applyArrowTheme(messageNotificationButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_bottom", privacyButton);
		applyArrowTheme(privacyButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_top", supportButton);
		applyArrowTheme(supportButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_middle", socialNetworkButton);
		applyArrowTheme(socialNetworkButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_settingbutton_bottom", termsButton);
		applyArrowTheme(termsButton);

		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_displaytextfield_individual", voiceStorageLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"theme_displaytextfield_individual", connectionStatusLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"button_negative", unlinkButton);

		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", myAccountText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", usageText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", themeStoreText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", messageSettingText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", privacySettingText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", supportText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", tosText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", voiceStorageText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", connectionStatusTitleText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", reconnectText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_title", socialNetworkText);

		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_subtitle", usernameText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_subtitle", connectionStatusText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_setting_button_subtitle", storageTypeText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(),
				"text_description", unlinkDescriptionText);
		
		// Fits the storage label's size to its current text, so this must run after onCreate has
		// set that text.
		storageTypeText.setTextSize(TextSizeUtils.fitTextSize(this, 14.0f, 60, 100,
				storageTypeText.getText(), 5.0f));

	}

	/**
	 * Picks the icon from STATUS_CONNECTED and the label from the names array, using the same
	 * connectionStatus value for both.
	 */
	private void updateConnectionStatus() {
		if (connectionStatus == STATUS_CONNECTED) {
			connectionIcon.setImageResource(R.drawable.ico_connected);
		} else {
			connectionIcon.setImageResource(R.drawable.ico_disconnected);
		}
		connectionStatusText.setText(connectionStatusNames[connectionStatus]);
	}

	@Override
	protected void onConnectionStateChanged(int status, ActivityEvent event) {
		super.onConnectionStateChanged(status, event);
		// The field is stored immediately, but the views are updated through runOnUiThread,
		// because views may only be touched on the UI thread.
		connectionStatus = status;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateConnectionStatus();
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getAllaRa().getCurrentAccount() != null) {
			// Reads the state again on each resume with the same no-account fallback as onCreate,
			// so the row matches the account's current state.
			connectionStatus = getAllaRa().getCurrentAccount().getConnectionManager().getState();
		} else {
			connectionStatus = 0;
		}
		updateConnectionStatus();

	}

	private void applyArrowTheme(View parent) {
		// Looks up the arrow inside the given row only; rows without an arrow view are left
		// unstyled.
		ImageView arrow = (ImageView)parent.findViewById(R.id.theme_settingbuttonarrow);
		if (arrow != null) {
			ThemeStyler.applyStyle(
					Preferences.getCurrentTheme(),
					"theme_settingbutton_arrow",
					arrow);
		}
	}

	private void navigateHome() {
		// Finishes this screen and starts the home screen with FLAG_ACTIVITY_CLEAR_TOP, which
		// clears any activities above an existing home instance in the task.
		finish();
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void startUnlinkTask() {
		final SettingsActivity.UnlinkAccountTask task = new SettingsActivity.UnlinkAccountTask();
		// The empty parameter array reaches doInBackground, whose unlinkAccount ignores it.
		task.execute(new String[0]);
	}

	class UnlinkAccountTask extends AsyncTask {
		/**
		 * Built when the task is built, which happens from a dialog button click on the UI thread.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);

		public UnlinkAccountTask() {
			progressDialog.setIndeterminate(true);
			// Indeterminate and not cancelable, so the user cannot dismiss it while the network
			// calls run.
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			// Runs off the UI thread; the result is handed to onPostExecute on the UI thread.
			return unlinkAccount((String[])arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			onUnlinkFinished((ApiResult)result);
		}

		protected ApiResult unlinkAccount(String... userParams) {
			// Unlinks with the current account's user id and token, then logs out with the same
			// user id. The saved session is cleared only when both calls succeed, and the unlink
			// result alone decides the outcome. For example, a successful unlink followed by a
			// failed logout still reports success but keeps the session.
			ApiResult unlinkResult = ApiClient.unlink(getAllaRa().getCurrentAccount().getUserId(),getAllaRa()
					.getCurrentAccount().getToken());
			if (unlinkResult.isSuccess()) {
				// unlink has finished, now clear login data from the preferences
				ApiResult logoutResult = ApiClient
						.logout(getAllaRa().getCurrentAccount().getUserId());
				if (logoutResult.isSuccess()) {
					Preferences.clearSavedSession();
				} 
			} 
			return unlinkResult;
		}

		protected void onUnlinkFinished(ApiResult result) {
			// Does nothing once the activity is finishing. Otherwise it dismisses the progress
			// dialog before checking for cancellation, so the spinner never stays up.
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (isCancelled()) { return; }
				if (result.isSuccess()) {
					// On success, logs the app out and replaces this screen with the home screen.
					getAllaRa().logout();
					navigateHome();
				
				} else {
					// show api error message
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this);
					String dialogMsg = null;
					// A null or empty server message falls back to the Alert_10 string.
					if (result.getMessage() == null || result.getMessage().equals("")) {
						dialogMsg = getString(R.string.Alert_10);
					} else {
						dialogMsg = result.getMessage();
					}
					alertBuilder
							.setMessage(dialogMsg)
							.setPositiveButton(R.string.Confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		// The superclass gets the first chance to build a dialog; this method builds one only for
		// ids it left null.
		Dialog dialog = super.onCreateDialog(dialogId);
		if (dialog == null) {
			// A message of -1 marks an unknown id, which makes this method return null.
			int message = -1, caption = -1;

				switch (dialogId) {

					case DIALOG_UNLINK_WARNING:
						message = R.string.Unlink_01;
						caption = R.string.Unlink_03;
						break;

					case DIALOG_UNLINK_CONFIRM2:
						message = R.string.Unlink_02;
						break;
				}
				if (message == -1) {
					dialog = null;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setMessage(message).setPositiveButton(
									R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											// Warning OK: a logged-in user is logged out.
											// Otherwise a relogin is flagged and started with the
											// saved credentials. Any other id reaching this
											// button, such as the unlink confirmation, starts the
											// unlink task.
											if (dialogId == DIALOG_UNLINK_WARNING) {
												if (Preferences.isLoggedIn()) {
													app.logout();
												} else {
													Preferences.setReloginRequested(true);
													getAllaRa().getCurrentAccount().relogin(Preferences.getSavedCredentials());
												}
											} else
												startUnlinkTask();
										}
									}).setNegativeButton(R.string.Cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									});

					// Only the warning dialog sets a caption, so only it gets a title and the
					// refresh icon.
					if (caption != -1) {
						builder.setIcon(R.drawable.ic_menu_refresh);
						builder.setTitle(caption);
					}

					dialog = builder.create();
				}
			}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request codes are handled here; results go only to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
