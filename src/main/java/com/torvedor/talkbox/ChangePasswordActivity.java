/*
 * Lets the user change the account password. submitPasswordChange checks the three fields in order
 * and shows a managed dialog for the first problem; when all pass, a ChangePasswordTask sends the
 * old and new password through the current account on a background thread. On success the new
 * password is saved in Preferences and returned to the caller as the newPassword extra with
 * RESULT_OK; on failure an alert shows the server's message, or Alert_10 when there is no result.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.ApiResult;
import unnamed.Preferences;
import unnamed.TextSizeUtils;

public class ChangePasswordActivity extends TalkBoxActivity {

	private TextView headerTitle;
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private Button confirmButton;
	private TextView currentPasswordLabel;
	private TextView newPasswordLabel;
	private TextView confirmPasswordLabel;
	
	/**
	 * Dialog ids passed to showDialog and mapped to messages in onCreateDialog.
	 */
	public final static int DIALOG_PASSWORD_ERROR = 1;
    public final static int DIALOG_PASSWORD_MISMATCH = 2;
    public final static int DIALOG_OLD_PASSWORD_EMPTY = 3;
    public final static int DIALOG_NEW_PASSWORD_EMPTY = 4;
    public final static int DIALOG_CONFIRM_PASSWORD_EMPTY = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (receiverRegistered) {
			setContentView(R.layout.password_setting);
			headerTitle = (TextView) findViewById(R.id.header);
			currentPasswordLabel = (TextView) findViewById(R.id.textPasswordSettingCurrentPwd);
			newPasswordLabel  = (TextView) findViewById(R.id.textPasswordSettingNewPwd);
			confirmPasswordLabel  = (TextView) findViewById(R.id.textPasswordSettingConfirmPwd);
			oldPasswordField = (EditText) findViewById(R.id.old_password_field);
			newPasswordField = (EditText) findViewById(R.id.new_password_field);
			confirmPasswordField = (EditText) findViewById(R.id.confirm_password_field);
			confirmButton = (Button) findViewById(R.id.theme_confirmbutton);
			confirmButton.setOnClickListener(new Button.OnClickListener() {


				@Override
				public void onClick(View v) {
					submitPasswordChange();

				}
			});
			confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// IME_ACTION_DONE comes from the soft keyboard; IME_NULL with a key event
					// comes from an Enter key, and only its key-down is used so one press submits
					// once.
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN
									&& actionId == EditorInfo.IME_NULL)) {
						submitPasswordChange();
						handled = true;
					}
					// Returning true consumes the action so it is not handled further.
					return handled;
				}

			});
			applyTheme();
		}
	}
	

	@Override
	public void applyTheme() {
		super.applyTheme();
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_confirm",
				confirmButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content_small",
				oldPasswordField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content_small",
				newPasswordField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_profileedit_field_content_small",
				confirmPasswordField);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_password_setting_field_title",
				currentPasswordLabel);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_password_setting_field_title",
				newPasswordLabel);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_password_setting_field_title",
				confirmPasswordLabel);
		// The header size is fitted to its current text each time the theme is applied.
		float scaleSize = TextSizeUtils.fitTextSize(this, 28f, 80, 180, headerTitle.getText());
		headerTitle.setTextSize(scaleSize);

	}

    private void submitPasswordChange() {
        // Checks run in this order and only the first failure is shown: with old filled but new
        // and confirm empty, only DIALOG_NEW_PASSWORD_EMPTY appears. The match check is an exact
        // equals with no trimming, so "abc" and "abc " differ.
        if (TextUtils.isEmpty(oldPasswordField.getText().toString())) {
        	showDialog(DIALOG_OLD_PASSWORD_EMPTY);
        } else if (TextUtils.isEmpty(newPasswordField.getText().toString())) {
        	showDialog(DIALOG_NEW_PASSWORD_EMPTY);
        } else if (TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
        	showDialog(DIALOG_CONFIRM_PASSWORD_EMPTY);
        } else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
        	showDialog(DIALOG_PASSWORD_MISMATCH);
        } else {
            // Each valid submit starts a new task.
            new ChangePasswordTask().execute();
            
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
            // The superclass gets the first chance at the id; these messages are built only when
            // it returns null.
            Dialog dialog = super.onCreateDialog(id);
            if (dialog == null) {
            	int messageId = -1;
            	
            	switch(id) {
            	// DIALOG_PASSWORD_ERROR and DIALOG_OLD_PASSWORD_EMPTY both show Alert_23.
            	case DIALOG_PASSWORD_ERROR:
            		messageId = R.string.Alert_23;
    				break;
            	case DIALOG_PASSWORD_MISMATCH:
            		messageId = R.string.Alert_22;
            		break;
            	case DIALOG_OLD_PASSWORD_EMPTY:
            		messageId = R.string.Alert_23;
            		break;
            	case DIALOG_NEW_PASSWORD_EMPTY:
            		messageId = R.string.Alert_25;
            		break;
            	case DIALOG_CONFIRM_PASSWORD_EMPTY:
            		messageId = R.string.Alert_24;
            		break;
            	}
            	
            	// An unknown id leaves messageId at -1 and returns null.
            	if (messageId == -1) {
            		dialog = null;
            	} else {
            		// Managed dialogs are kept per id once created, so later showDialog calls
            		// reuse this dialog.
            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			dialog = builder.setMessage(messageId)
                               .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                           		@Override
			        			public void onClick(DialogInterface dialog, int id) {
			        				dialog.dismiss();
			        			}
			        		})
			        		   .create();
			            }
            	}

            return dialog;
        }

    class ChangePasswordTask extends AsyncTask<Void, Void, ApiResult> {
    	private String newPassword;
    	private ProgressDialog progressDialog = new ProgressDialog(ChangePasswordActivity.this);

    	public ChangePasswordTask() {
    		progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(false);
		}

    	@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
	        // Kept in a field so onPostExecute stores and returns exactly the value that was sent.
	        newPassword = newPasswordField.getText().toString();
			return getAllaRa().getCurrentAccount().changePassword(oldPasswordField.getText().toString(), newPassword);
		}

		@Override
		protected void onPostExecute(ApiResult result) {

			// While the screen is closing nothing is shown or stored, even on success.
			if (isFinishing()) {
				return;
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result != null && result.isSuccess()) {
				if (newPassword != null) {
					Preferences.setPassword(newPassword);
					setResult(RESULT_OK, new Intent().putExtra("newPassword", newPassword));
	            	finish();
	            }
			} else {
				new AlertDialog.Builder(ChangePasswordActivity.this)
						.setMessage((result != null) ? result.getMessage() : getString(R.string.Alert_10))
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).show();
			}
		}
    }

}
