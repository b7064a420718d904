/*
 * Lets the user type the verification code by hand. On creation it reads the zip and phone extras,
 * and the confirm button accepts only a 5-character code. The code is sent with the current
 * account's token by ApiClient.verifyCode on a worker thread behind a progress dialog. Success
 * sets RESULT_OK and finishes, which SmsVerificationActivity.onActivityResult passes on; a failure
 * shows the server's message in a dialog on the UI thread.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.Preferences;

public class SmsVerificationManualActivity extends TalkBoxActivity {
	public static final String EXTRA_ZIPCODE = "ZIPCODE";
	public static final String EXTRA_PHONE_NUMBER = "PHONE_NUMBER";
	private String zipCode;
	private String phoneNumber;
	private TextView messageView;
	private Button confirmButton;
	ApiResult lastResponse;
	public static final int DIALOG_ERROR = 0;
	ProgressDialog progressDialog;
	private EditText codeInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the inherited receiverRegistered flag is false the screen is left without a layout.
		if (!receiverRegistered) {
			return;
		}
		Intent intent = getIntent();
		zipCode = intent.getStringExtra("ZIPCODE");
		phoneNumber = intent.getStringExtra("PHONE_NUMBER");
		// Both extras are required; without them the activity closes before any layout is set.
		if (zipCode == null || phoneNumber == null) {
			finish();
			return;
		}
		phoneNumber = phoneNumber.replaceAll(" ", "");

		setContentView(R.layout.sms_verification_manual);
		codeInput = (EditText)findViewById(R.id.verifying_code);
	    codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				s.length();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
			});
	    confirmButton = (Button)findViewById(R.id.confirm);
	    confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exactly 5 characters: "1234" or "123456" shows the error dialog and nothing is
				// sent.
				if(codeInput.getText().toString().length() != 5){
					showDialog(DIALOG_ERROR);
				}
				else {
					progressDialog = new ProgressDialog(SmsVerificationManualActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.show();
					// The network call runs off the main thread; on success this thread dismisses
					// the dialog and finishes directly.
					Thread t = new Thread(new Runnable () {
						public void run() {
							// Sends the current account's token and the entered text.
							final ApiResult response = ApiClient.verifyCode(getAllaRa().getCurrentAccount().getToken(), codeInput.getText().toString());
							if (response.isSuccess()) {
								if(progressDialog != null){
									progressDialog.dismiss();
								}
								setResult(RESULT_OK);
								finish();
							}
							else {
								if(progressDialog != null){
									progressDialog.dismiss();
								}
								// The alert is built and shown inside a runnable posted with
								// runOnUiThread, since dialogs must be created on the UI thread.
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(SmsVerificationManualActivity.this);
										builder.setMessage(response.getMessage())
												.setCancelable(false)
												.setPositiveButton(
														getString(R.string.OK),
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,int id) {
																dialog.cancel();
															}
														});
												AlertDialog alert = builder.create();
												alert.show();
											}
								};
								runOnUiThread(runnable);

							}
						}
					});
					t.start();
				}
			}
		});
		applyTheme();
	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_medium", messageView);
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_positive", confirmButton);
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "edittext_white_withbg_large", codeInput);

	}
	
	private void submitCode(String zip, String phone) {
		new ManualVerifyTask().execute(zip, phone);
	}

	class ManualVerifyTask extends AsyncTask<String, Integer, ApiResult> {

		public ManualVerifyTask() {
			// no action
		}

		@Override
		protected void onPreExecute() {
			// no action
		}

		@Override
		protected ApiResult doInBackground(String... params) {
			String zip = params[0];
			String phone = params[1];
			String countryCode = String.valueOf(getAllaRa().getCurrentAccount().getCountryCode());
			String udid = AppGlobals.buildUdid(countryCode);
			ApiResult response = ApiClient.confirmVerification(getAllaRa().getCurrentAccount().getToken(), udid, zip, phone);
			lastResponse = response;
			return response;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			if (result != null && !isCancelled()) {
				if (result.isSuccess()) {
				}
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {

			int resId = -1;
			switch (id) {
				case DIALOG_ERROR:
					resId = R.string.SyncPhoneContact_05;
					break;
			}
			if (resId == -1) {
				return null;
			}
			else {
				dialog = new AlertDialog.Builder(this).setMessage(resId).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
        }).create();
			}
		}
		return dialog;
	}
}
