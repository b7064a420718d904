/*
 * Lets the user turn push messaging on or off and shows the device's first Google account. At
 * start it clears a stored enabled state that can no longer hold, then shows the connected state,
 * a page asking the user to add an account in system settings, or the account to register.
 * Enabling shows a progress dialog, requests registration and starts a 30 second timer; the
 * outcome arrives as an UPDATE_UI broadcast, such as the error broadcast from C2DMReceiver, unless
 * the timer first dismisses the dialog as a failure. In the signup flow the screen stays open
 * after a change, leads on to SignupLinkFriendActivity and ignores Back.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.torvedor.talkbox.view.FixedViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.C2dmState;
import unnamed.Preferences;
import unnamed.AppGlobals;

public class C2DMSetupActivity extends TalkBoxActivity {
	private Button enableButton;
	private TextView emailText;
	private FixedViewFlipper flipper;
	private Button accountButton;
	private TextView statusText;
	private TextView introText;
	private boolean returnFromSettings = false;
	private ProgressDialog progressDialog;
	private static final int SIGNUP_REQUEST = 0;
	private Timer timeoutTimer;
	private static final int REGISTRATION_TIMEOUT = 30 * 1000; // ms

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (receiverRegistered) {
			setContentView(R.layout.setup_c2dm);
			enableButton = (Button) findViewById(R.id.btn_enable);
			flipper = (FixedViewFlipper) findViewById(R.id.viewflipper);
			introText = (TextView) findViewById(R.id.c2dm_intro_text);
			emailText = (TextView) findViewById(R.id.email_account);
			statusText = (TextView) findViewById(R.id.registration_message);
			final String[] acts = AppGlobals.getGoogleAccounts();
			// Drop a stale registration when C2DM is unavailable or no account is set up
			if (C2dmState.isEnabled() && (!AppGlobals.isC2dmSupported() || acts.length == 0)) {
				C2dmState.setEnabled(false);
			}
			if (C2dmState.isEnabled()) {
				enableButton.setText(R.string.Disable);
				// acts is non-empty here, since an enabled state with no accounts was cleared just
				// above.
				emailText.setText(acts[0]);
				statusText.setText(R.string.C2DM_Connected);
			} else {
				enableButton.setText(R.string.Enable);
				enableButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				if (acts.length == 0) {
					// The flipper moves to the page holding the account button, and Enable stays
					// off until onResume finds an account.
					flipper.showNext();
					accountButton = (Button) findViewById(R.id.btn_setup_google_account);
					accountButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Read and cleared in onResume, so only a return from sync settings
							// rechecks the accounts.
							returnFromSettings = true;
							startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
						}

					});
					enableButton.setEnabled(false);
				} else {
					emailText.setText(acts[0]);
				}
			}

			// Replaces any listener set above; it reads the enabled state on each click, so one
			// listener serves both Enable and Disable.
			enableButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (C2dmState.isEnabled()) {
						new AlertDialog.Builder(C2DMSetupActivity.this)
								.setMessage(R.string.C2DM_Disable)
								.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										C2dmState.setEnabled(false);
										// Outside the signup flow disabling closes the screen with
										// RESULT_OK; inside it the screen stays and returns to the
										// not-registered state.
										if (!fromSignupFlow) {
											setResult(RESULT_OK, null);
											finish();
										} else {
											enableButton.setText(R.string.Enable);
											statusText.setText(R.string.C2DM_Account_Registration);
										}
									}

								}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								}).create().show();
					} else {
						startRegistration();
					}
				}
			});

			if (fromSignupFlow) {
				final Button nextButton = (Button) findViewById(R.id.btn_skip);
				nextButton.setVisibility(View.VISIBLE);
				nextButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openLinkFriends();
					}
				});
			}

			// The dialog must exist before the receiver is registered, because the receiver and
			// the timeout task both use it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			AppGlobals.registerOwnReceiver(this, registrationReceiver, new IntentFilter("com.torvedor.talkbox.c2dm.UPDATE_UI"));
			applyTheme();
		}
	}
	

	@Override
    public void onResume() {
        super.onResume();
        if (returnFromSettings) {
        	returnFromSettings = false;
        	final String[] acts = AppGlobals.getGoogleAccounts();
        	if (acts.length != 0) {
        		// Returns to the first page, undoing the showNext from onCreate.
        		flipper.showPrevious();
        		final String email = acts[0];
        		emailText.setText(email);
        		enableButton.setEnabled(true);
        	}
        }
    }



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a pending timer so it cannot fire after the activity is gone.
		cancelRegistrationTimeout();
		if (receiverRegistered) {
			unregisterReceiver(registrationReceiver);
		}
	}

	private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Locks the same monitor as the timeout task's check of the dialog.
			synchronized (C2DMSetupActivity.this) {
				progressDialog.dismiss();

				cancelRegistrationTimeout();

				// A missing Status defaults to 4 and counts as a failure; only 1 means success.
				int status = intent.getIntExtra("Status", 4);
				if (status == 1) {
					Toast.makeText(getAllaRa(), getString(R.string.C2DM_Registration_Success_Message), Toast.LENGTH_SHORT)
							.show();
					C2dmState.setEnabled(true);
					// Outside the signup flow success closes the screen with RESULT_OK; inside it
					// the connected state is shown and the friend-link step opens.
					if (!fromSignupFlow) {
						C2DMSetupActivity.this.setResult(RESULT_OK, null);
						finish();
					} else {
						enableButton.setText(R.string.Disable);

						statusText.setText(R.string.C2DM_Connected);

						openLinkFriends();
					}
				} else {
					Toast.makeText(getAllaRa(), getString(R.string.C2DM_Registration_Fail_Message), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// In the signup flow Back is swallowed, so the user leaves through the skip button or a
		// finished step.
		if (!fromSignupFlow) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the friend-link step started by openLinkFriends ends with RESULT_OK, this screen
		// finishes with RESULT_OK too.
		if (requestCode == SIGNUP_REQUEST && resultCode == RESULT_OK) {
			setResult(RESULT_OK, null);
			finish();
		}
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		// accountButton is assigned only when the no-account page was shown.
		if (accountButton != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_individual", accountButton);
		}
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_positive", enableButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_medium", introText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_field_description", statusText);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_c2dm_mail", emailText);
	}

	private void startRegistrationTimeout() {
		// Cancelling first keeps at most one timer for the activity.
		cancelRegistrationTimeout();
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (C2DMSetupActivity.this) {
					// The timer runs on its own thread, so the dialog and toast are handled
					// through runOnUiThread; if the result already dismissed the dialog, nothing
					// happens.
					if (progressDialog.isShowing()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								Toast.makeText(getAllaRa(), getString(R.string.C2DM_Registration_Fail_Message),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}

		}, REGISTRATION_TIMEOUT);
	}

	private void cancelRegistrationTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	private void startRegistration() {
		// The broadcast cancels the timer, and the timer acts only while this dialog is still
		// showing.
		progressDialog.show();
		C2DMessaging.register(this, "push-sender@messaging.example");
		startRegistrationTimeout();
	}

	private void openLinkFriends() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, SignupLinkFriendActivity.class);
				intent.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
            	this.startActivityForResult(intent, SIGNUP_REQUEST);
	}

}
