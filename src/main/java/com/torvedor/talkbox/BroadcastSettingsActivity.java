/*
 * Shows two linked toggles, one for broadcast messages and one for push notifications, loads them
 * from the current account's settings and sends each user change to the server. Turning messages
 * off forces push off and disables it, and turning messages on enables and checks it again. Every
 * user change goes through saveSettings, which starts at most one SaveSettingsTask at a time. On
 * success the task stores the toggle states in the session; on failure it puts the toggles back to
 * the stored settings and shows an alert. The ignore flags let restoreToggles move the toggles
 * without their listeners starting a save.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.Logger;
import unnamed.Session;
import unnamed.TextSizeUtils;

public class BroadcastSettingsActivity extends TalkBoxActivity {

	private ToggleButton messageToggle;
	private ToggleButton pushToggle;
	private Session session;
	private boolean ignoreMessageChange;
	private boolean ignorePushChange;
	private AtomicBoolean saving;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (receiverRegistered) {
			session = getAllaRa().getCurrentAccount();
			// Without a current account there are no settings to show, so the screen closes at
			// once.
			if (session == null) {
				Logger.debug("Fail to get the session");
				finish();
				return;
			}
			setContentView(R.layout.settings_broadcast);
			final TextView descriptionText = (TextView) findViewById(R.id.description_text);
			final TextView messageSettingsText = (TextView) findViewById(R.id.broadcast_message_setting);
			// One size is fitted to the message label's text and applied to both labels so they
			// match.
			final float scaleSize = TextSizeUtils.fitTextSize(this,
					messageSettingsText.getTextSize(), 65, 200,
					messageSettingsText.getText());
			final TextView pushSettingsText = (TextView) findViewById(R.id.push_notification_setting);
			messageSettingsText.setTextSize(scaleSize);
			pushSettingsText.setTextSize(scaleSize);
			messageToggle = (ToggleButton) findViewById(R.id.toggle_btn_message);
			messageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The flag is true only when restoreToggles caused this change, and then no
					// save starts; it is cleared after every call, so it suppresses just one
					// callback.
					if (!ignoreMessageChange) {
						if (!isChecked) {
							// This can fire the push listener, which starts the save itself, and
							// the saveSettings call below then returns early; both toggles already
							// hold their new state, since the message toggle changed before this
							// listener ran.
							pushToggle.setChecked(false);
							pushToggle.setEnabled(false);
							descriptionText.setText(R.string.Setting_Broadcast_04);
							
						} else {
							pushToggle.setEnabled(true);
							pushToggle.setChecked(true);
							descriptionText.setText(R.string.Setting_Broadcast_03);
						}
						saveSettings();
					}
					ignoreMessageChange = false;
				}

			});

			pushToggle = (ToggleButton) findViewById(R.id.toggle_btn_push);
			pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!ignorePushChange) {
						saveSettings();
					}
					ignorePushChange = false;
				}

			});
			// restoreToggles runs before saving exists; this works because the ignore flags keep
			// its toggle changes from reaching saveSettings.
			restoreToggles();
			saving = new AtomicBoolean(false);
		}
	}

	/** Sets the toggles to the stored settings, skipping the listener calls that this causes. */
	private void restoreToggles() {
		final Pair<Boolean, Boolean> status = session.getSettings().getBroadcastSettings();
		// A flag is set only when the toggle already equals the stored value, because setChecked
		// with the negated value will then really change it and fire the listener; otherwise no
		// callback comes. Example: toggle checked and status.second true gives true, and
		// setChecked(false) fires one ignored callback.
		ignoreMessageChange = messageToggle.isChecked() == status.second;
		ignorePushChange = pushToggle.isChecked() == status.first;
		// Each toggle is set to the negation of its stored value, first for push and second for
		// message.
		pushToggle.setChecked(!status.first);
		messageToggle.setChecked(!status.second);
		pushToggle.setEnabled(messageToggle.isChecked());
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (messageToggle.isChecked()) {
			descriptionText.setText(R.string.Setting_Broadcast_03);
		} else {
			descriptionText.setText(R.string.Setting_Broadcast_04);
		}
	}

	private synchronized void saveSettings() {
		// The check and set run under the activity lock; when the network is down or a save is
		// running, the call does nothing.
		if (AppGlobals.isNetworkAvailable() && !saving.get()) {
			saving.set(true);
			new SaveSettingsTask().execute();
		}
	}

	class SaveSettingsTask extends AsyncTask<Void, Void, ApiResult> {
		private ProgressDialog progressDialog = new ProgressDialog(BroadcastSettingsActivity.this);

		public SaveSettingsTask() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return ApiClient.updateBroadcastSettings(session.getToken(),
					pushToggle.isChecked(),
					messageToggle.isChecked());
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			// Cleared before the isFinishing check so the flag is reset even while the screen
			// closes.
			saving.set(false);
			if (isFinishing()) {
				return;
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result != null && result.isSuccess()) {
				session.getSettings().setBroadcastSettings(pushToggle.isChecked(),
						messageToggle.isChecked());
			} else {
				// The ignore flags keep this revert from starting another save; Alert_10 is shown
				// when there is no result at all.
				restoreToggles();
				new AlertDialog.Builder(BroadcastSettingsActivity.this)
						.setMessage((result != null) ? result.getMessage()
								: getString(R.string.Alert_10))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								}).show();
			}
		}
	}

}
