/*
 * Shows the message notification settings of the current account and saves changes to them. The
 * popup, sound, vibration and screen-on checkboxes are written to Preferences as soon as they
 * change, and a click on a row flips that row's checkbox. The broadcast message and push toggles
 * and the text preview toggle are sent to the server by SaveNotificationTask or SavePreviewTask.
 * On success the session settings take the new values; on failure the toggles are set back from
 * the session settings and an alert is shown. The inProgress flag keeps these requests from
 * overlapping, and the suppress flags stop a listener from saving when the code itself changes a
 * toggle.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.TextSizeUtils;

public class MessageNotificationActivity extends TalkBoxActivity {
	
	private static final int PICK_IMAGE_REQUEST = 1;
	
	private TextView headerTitle;
	
	private TextView messageNotificationTitle;
	private TextView broadcastSettingTitle;
	private TextView textPreviewTitle;
	
	private RelativeLayout popupNotificationLayout;
	private CheckBox popupNotificationCheckbox;
	private TextView popupNotificationText;
	private RelativeLayout soundNotificationLayout;
	private CheckBox soundNotificationCheckbox;
	private TextView soundNotificationText;
	private RelativeLayout vibrationNotificationLayout;
	private CheckBox vibrationNotificationCheckbox;
	private TextView vibrationNotificationText;
	private RelativeLayout autoScreenOnLayout;
	private CheckBox autoScreenOnCheckbox;
	private TextView autoScreenOnText;
	
	private LinearLayout broadcastSettingLayout;
	private TextView broadcastMessageText;
	private TextView broadcastNotificationText;
	private TextView broadcastDescription;
	private ToggleButton messageToggle;
	private ToggleButton pushToggle;
	
	private RelativeLayout textPreviewSettingLayout;
	private TextView textPreviewSetting;
	private TextView textPreviewDescription;
	private ToggleButton previewTextToggle;
	
	private Session session;
	
	/**
	 * Shared by both save tasks. It is set before a task starts and cleared in that task's result
	 * handler, so a broadcast save and a preview save never run at once, and a change made
	 * meanwhile is not sent.
	 */
	private AtomicBoolean inProgress;
	
	// Set while a toggle is changed programmatically, so its listener skips the save once
	private boolean suppressMessageListener;
	private boolean suppressPushListener;
	private boolean suppressPreviewListener;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// receiverRegistered comes from TalkBoxActivity. When it is false nothing below runs, so
		// no layout is set and every view field stays null.
		if (receiverRegistered) {
			
			session = getAllaRa().getCurrentAccount();
			// With no current account there are no settings to read and no token to send, so the
			// activity closes before any view is looked up.
			if (session == null) {
				Logger.debug("Fail to get the session");
				finish();
				return;
			}
			
			setContentView(R.layout.settings_message_notification);
			headerTitle = (TextView) findViewById(R.id.header);
			broadcastSettingLayout = (LinearLayout) findViewById(R.id.broadcast_setting_layout);
			textPreviewSettingLayout = (RelativeLayout) findViewById(R.id.text_preview_setting_layout);
			messageNotificationTitle = (TextView) findViewById(R.id.textMessageNotificationMessageNotificationTitle);
			broadcastSettingTitle = (TextView) findViewById(R.id.textMessageNotificationBoardcastSettingTitle);
			textPreviewTitle = (TextView) findViewById(R.id.textMessageNotificationTextPreviewTitle);
			popupNotificationText = (TextView) findViewById(R.id.textMessageNotificationPopupNotification);
			soundNotificationText = (TextView) findViewById(R.id.textMessageNotificationVoiceNotification);
			vibrationNotificationText = (TextView) findViewById(R.id.textMessageNotificationVibrationNotification);
			autoScreenOnText = (TextView) findViewById(R.id.textMessageNotificationAutoScreenOn);
			popupNotificationCheckbox = (CheckBox) findViewById(R.id.popup_notification_checkbox);
			soundNotificationCheckbox = (CheckBox) findViewById(R.id.sound_notification_checkbox);
			vibrationNotificationCheckbox = (CheckBox) findViewById(R.id.vibration_notification_checkbox);
			autoScreenOnCheckbox = (CheckBox) findViewById(R.id.auto_screen_on_checkbox);

			// A disabled checkbox ignores touches, but setChecked still fires its listener. The
			// row click listeners below flip the box, and the change listener then stores the new
			// value.
			popupNotificationCheckbox.setEnabled(false);
			soundNotificationCheckbox.setEnabled(false);
			vibrationNotificationCheckbox.setEnabled(false);
			autoScreenOnCheckbox.setEnabled(false);
			
			// The stored value is set before the listener is attached, so loading it does not
			// write it straight back to Preferences.
			popupNotificationCheckbox.setChecked(Preferences.isPopupNotificationEnabled());
			popupNotificationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences.setPopupNotificationEnabled(isChecked);
				}
			});
			popupNotificationLayout = (RelativeLayout) findViewById(R.id.settings_popup_notification);
			popupNotificationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setChecked fires the checkbox listener above, which saves the flipped value.
					popupNotificationCheckbox.setChecked(!popupNotificationCheckbox.isChecked());
				}
			});
			
			soundNotificationCheckbox.setChecked(Preferences.isSoundNotificationEnabled());
			soundNotificationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences.setSoundNotificationEnabled(isChecked);
				}
			});
			soundNotificationLayout = (RelativeLayout) findViewById(R.id.settings_sound);
			soundNotificationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					soundNotificationCheckbox.setChecked(!soundNotificationCheckbox.isChecked());
				}
			});
			
			vibrationNotificationCheckbox.setChecked(Preferences.isVibrationNotificationEnabled());
			vibrationNotificationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences.setVibrationNotificationEnabled(isChecked);
				}
			});
			vibrationNotificationLayout = (RelativeLayout) findViewById(R.id.settings_vibration);
			vibrationNotificationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vibrationNotificationCheckbox.setChecked(!vibrationNotificationCheckbox.isChecked());
				}
			});
			
			autoScreenOnCheckbox.setChecked(Preferences.isAutoScreenOnEnabled());
			autoScreenOnCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences.setAutoScreenOnEnabled(isChecked);
				}
			});
			autoScreenOnLayout = (RelativeLayout) findViewById(R.id.settings_auto_screen_on);
			autoScreenOnLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					autoScreenOnCheckbox.setChecked(!autoScreenOnCheckbox.isChecked());
				}
			});

			// Must exist before any toggle listener can run, because both save methods read and
			// set it.
			inProgress = new AtomicBoolean(false);

			broadcastMessageText = (TextView) findViewById(R.id.textMessageNotificationBoardcastMessage);
			broadcastNotificationText = (TextView) findViewById(R.id.textMessageNotificationBoardcastNotification);
			broadcastDescription = (TextView) findViewById(R.id.textMessageNotificationBoardcastDescription);
			messageToggle = (ToggleButton) findViewById(R.id.toggle_btn_message);
			messageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Turning messages off unchecks and disables push; turning them on enables and
					// checks it. When push really changes state, the push listener runs first
					// inside setChecked and starts the save. The save call below then finds
					// inProgress set and does nothing. That single request still carries both new
					// states, because both toggles have already changed when the push listener
					// runs.
					if (!suppressMessageListener) {
						if (!isChecked){
							pushToggle.setChecked(false);
							pushToggle.setEnabled(false);
							broadcastDescription.setText(R.string.Setting_Broadcast_04);
						} else {
							pushToggle.setEnabled(true);
							pushToggle.setChecked(true);
							broadcastDescription.setText(R.string.Setting_Broadcast_03);
						}	
						saveNotificationSettings();
					}
					// The flag is cleared after every call, so it skips exactly one listener call.
					// For that reason restoreBroadcastToggles sets it only when setChecked will
					// really change the toggle; otherwise it would stay set and swallow the user's
					// next change.
					suppressMessageListener = false;
				}
			});

			pushToggle = (ToggleButton) findViewById(R.id.toggle_btn_push);
			pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!suppressPushListener) {
						saveNotificationSettings();
					}
					suppressPushListener = false;
				}
			});

			// Runs after both listeners are attached, so the suppress flags it sets are used up by
			// the calls its setChecked makes.
			restoreBroadcastToggles();

			textPreviewSetting = (TextView) findViewById(R.id.textMessageNotificationTextPreviewSetting);
			textPreviewDescription = (TextView) findViewById(R.id.textMessageNotificationTextPreviewDescription);
			previewTextToggle = (ToggleButton) findViewById(R.id.toggle_btn_preview_text);
			previewTextToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!suppressPreviewListener) {
						savePreviewSetting();
					}
					suppressPreviewListener = false;
				}
			});
			
			// The stored value is also used as the flag. When it is true, setChecked(true) turns
			// the toggle on, and the listener skips the save and clears the flag. When it is
			// false, the flag is already clear.
			suppressPreviewListener = session.getSettings().isTextPreviewEnabled();
			previewTextToggle.setChecked(suppressPreviewListener);

			// Called only after every view is looked up, because applyTheme styles and sizes all
			// of them.
			applyTheme();
			
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void applyTheme() {
		super.applyTheme();		
		
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_top", popupNotificationLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_setting_tickicon", popupNotificationCheckbox);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_middle", soundNotificationLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_setting_tickicon", soundNotificationCheckbox);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_middle", vibrationNotificationLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_setting_tickicon", vibrationNotificationCheckbox);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_bottom", autoScreenOnLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_setting_tickicon", autoScreenOnCheckbox);

		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_displaytextfield_individual", broadcastSettingLayout);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_displaytextfield_individual", textPreviewSettingLayout);

		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", popupNotificationText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", soundNotificationText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", vibrationNotificationText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", autoScreenOnText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", broadcastMessageText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", broadcastNotificationText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_setting_button_title", textPreviewSetting);

		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profile_edit_title", messageNotificationTitle);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profile_edit_title", broadcastSettingTitle);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_description", broadcastDescription);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profile_edit_title", textPreviewTitle);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_description", textPreviewDescription);
		
		headerTitle.setTextSize(TextSizeUtils.fitTextSize(this, 24f, 72, 280, headerTitle.getText()));
		
		// For Japanese the broadcast section title is the sample; for other languages it is the
		// text preview title. The size found is then given to all three section titles.
		float firstMultiSize; 
		if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			firstMultiSize = TextSizeUtils.fitTextSize(this, 20f, 70, 250, broadcastSettingTitle.getText());
		} else {
			firstMultiSize = TextSizeUtils.fitTextSize(this, 20f, 70, 250, textPreviewTitle.getText());
		}
	
		messageNotificationTitle.setTextSize(firstMultiSize);
		broadcastSettingTitle.setTextSize(firstMultiSize);
		textPreviewTitle.setTextSize(firstMultiSize);
		
		// The screen-on label is the sample for all four checkbox row labels.
		float secondMultiSize = TextSizeUtils.fitTextSize(this, 20f, 65, 240, autoScreenOnText.getText());
		
		popupNotificationText.setTextSize(secondMultiSize);
		soundNotificationText.setTextSize(secondMultiSize);
		vibrationNotificationText.setTextSize(secondMultiSize);
		autoScreenOnText.setTextSize(secondMultiSize);
		
		// Both broadcast labels use the size fitted to the message label.
		float thirdMultiSize = TextSizeUtils.fitTextSize(this, 20f, 65, 200, broadcastMessageText.getText());
		
		broadcastMessageText.setTextSize(thirdMultiSize);
		broadcastNotificationText.setTextSize(thirdMultiSize);
		
		textPreviewSetting.setTextSize(TextSizeUtils.fitTextSize(this, 20f, 65, 190, textPreviewSetting.getText()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Starts a preview save only when the network is available and no save is running. Otherwise
	 * it does nothing, and the toggle keeps its new state without a request. Being synchronized,
	 * like saveNotificationSettings, it stops the check and the set of inProgress from
	 * interleaving between the two methods.
	 */
	private synchronized void savePreviewSetting() {
		if (AppGlobals.isNetworkAvailable() && !inProgress.get()) {
			inProgress.set(true);
			new SavePreviewTask().execute();
		}
	}
	
	/**
	 * Same guard as savePreviewSetting, on the same inProgress flag, so at most one of the two
	 * task types runs at a time.
	 */
	private synchronized void saveNotificationSettings() {
		if (AppGlobals.isNetworkAvailable() && !inProgress.get()) {
			inProgress.set(true);
			new SaveNotificationTask().execute();
		}
	}
	
	/** Sets the toggles to the stored settings, skipping the listener calls that this causes. */
	private void restoreBroadcastToggles() {
		// The stored flags are the inverse of the toggle states
		final Pair<Boolean, Boolean> p = session.getSettings().getBroadcastSettings();
		// A flag is set only when setChecked will change that toggle. The new state is the inverse
		// of the stored value, so the toggle changes exactly when its current state equals that
		// value. Example: stored message value false and toggle off gives false == false, so the
		// flag is set, and turning the toggle on then skips the save.
		suppressMessageListener = messageToggle.isChecked() == p.second;
		suppressPushListener = pushToggle.isChecked() == p.first;
		// Push is restored before messages. The message listener is suppressed whenever the
		// message toggle changes here, so it cannot overwrite the push state just restored.
		pushToggle.setChecked(!p.first);
		messageToggle.setChecked(!p.second);
		// Push is only usable while messages are on, as in the message listener.
		pushToggle.setEnabled(messageToggle.isChecked());
		if (messageToggle.isChecked()) {
			broadcastDescription.setText(R.string.Setting_Broadcast_03);
		} else {
			broadcastDescription.setText(R.string.Setting_Broadcast_04);
		}
	}
	
	
	/**
	 * Sends both broadcast toggles behind a progress dialog that cannot be cancelled. It then
	 * records the result or rolls the toggles back on the UI thread.
	 */
	class SaveNotificationTask extends AsyncTask<Void, Void, ApiResult> {
		
		private ProgressDialog progressDialog = new ProgressDialog(MessageNotificationActivity.this);
		
		public SaveNotificationTask() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
		
		@Override
		protected ApiResult doInBackground(Void... params) {
			return sendSettings(params);
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			onSettingsSaved(result);
		}
		
		/**
		 * Runs on the background thread and reads the toggles there. The arguments go push first,
		 * then message, the same order setBroadcastSettings takes below.
		 */
		protected ApiResult sendSettings(final Void... params) {
			return ApiClient.updateBroadcastSettings(
				session.getToken(), 
				pushToggle.isChecked(),
				messageToggle.isChecked()
			);
		}
		
		protected void onSettingsSaved(final ApiResult result) {
			// Cleared first, even when the activity is finishing, so the guard in the save methods
			// is never left set.
			inProgress.set(false);
			
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			
				// A null result counts as a failure and shows the Alert_10 text in place of a
				// server message.
				if (result != null && result.isSuccess()) {
					session.getSettings().setBroadcastSettings(
						pushToggle.isChecked(),
						messageToggle.isChecked()
					);
				} else {
					// The toggles go back to the last stored settings. The suppress flags stop
					// this revert from sending another request.
					restoreBroadcastToggles();
					new AlertDialog.Builder(MessageNotificationActivity.this)
						.setMessage(result != null? result.getMessage() : getString(R.string.Alert_10))
						.setPositiveButton(
							R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
						)
						.show();
				}
			}
		}
		
	}
	
	/**
	 * Same flow as SaveNotificationTask, for the single text preview toggle.
	 */
	class SavePreviewTask extends AsyncTask<Void, Void, ApiResult> {
		
		private ProgressDialog progressDialog = new ProgressDialog(MessageNotificationActivity.this);
		
		public SavePreviewTask() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
		
		@Override
		protected ApiResult doInBackground(Void... params) {
			return sendPreviewSetting(params);
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			onPreviewSettingSaved(result);
		}
		
		protected ApiResult sendPreviewSetting(final Void... params) {
			// Reads the toggle on the background thread, as in sendSettings.
			return ApiClient.updateTextPreview(
				session.getToken(), 
				previewTextToggle.isChecked()
			);
		}
		
		protected void onPreviewSettingSaved(final ApiResult result) {
			// Cleared before the finishing check, for the same reason as in SaveNotificationTask.
			inProgress.set(false);
			
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			
				if (result != null && result.isSuccess()) {
					// Only a successful request updates the session, so the session value stays
					// the last one the server accepted.
					session.getSettings().setTextPreviewEnabled(previewTextToggle.isChecked());
				} else {
					// The flag is set only when the revert really flips the toggle. Then the
					// toggle is set back to the stored value, undoing the failed change without
					// another save.
					suppressPreviewListener = previewTextToggle.isChecked() != session.getSettings().isTextPreviewEnabled();
					previewTextToggle.setChecked(session.getSettings().isTextPreviewEnabled());
					new AlertDialog.Builder(MessageNotificationActivity.this)
						.setMessage(result != null? result.getMessage() : getString(R.string.Alert_10))
						.setPositiveButton(
							R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
						)
						.show();
				}
			}
		}
		
	}
}
