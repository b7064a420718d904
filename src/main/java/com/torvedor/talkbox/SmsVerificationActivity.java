/*
 * Runs automatic SMS verification of a phone number. On creation it asks the SMS verification
 * service to send a code, registers a broadcast receiver for incoming SMS, and starts a 30-second
 * SMS timer and a 45-second on-screen countdown. A received message equal to the expected code
 * starts VerifyTask, which requests verification and completes it with a derived password. If the
 * SMS timer fires first, or the send fails, the handler watches the SMS provider and runs
 * ConfirmTask; the poll timer reports success once both the provider change and server acceptance
 * are seen. Countdown or poll expiry opens the manual entry screen, whose result this activity
 * passes back.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvedor.talkbox.service.SmsVerificationService;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.ByteUtils;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.SyncServiceHub;

public class SmsVerificationActivity extends TalkBoxActivity {
	public static final String EXTRA_ZIPCODE = "ZIPCODE";
	public static final String EXTRA_PHONE_NUMBER = "PHONE_NUMBER";
	public static final String EXTRA_SMS_CODE = "SMS_VERIFICATION_CODE";
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String DATA_SMS_ACTION = "android.intent.action.DATA_SMS_RECEIVED";
	/**
	 * Static, so a poll timer started by one instance is visible to, and can be cancelled by, any
	 * other instance; null means no poll is running.
	 */
	private static PollTimer pollTimer;
	/**
	 * Claimed under the activity's monitor by the SMS receiver or the SMS timer task, so only the
	 * first of them acts; cleared again when VerifyTask ends with a null or cancelled result.
	 */
	private boolean codeSubmitting;
	private Button cancelButton;
	private TextView verifyMessageView;
	private TextView loadingView;
	private String zipCode;
	private String phoneNumber;
	private String expectedSmsCode;
	private SmsVerificationService.SmsResultListener serviceCallback = new SmsVerificationService.SmsResultListener() {
		
		@Override
		public void onSendSucceeded(String code) {
			synchronized (SmsVerificationActivity.this) {
			}
		}

		@Override
		public void onSendFailed(String code, int errCode) {
			// A failed send stops waiting for the SMS and goes straight to server confirmation.
			stopSmsTimer();
			postMessage(MSG_START_VERIFY);
		}
	};
	private SmsReceiver smsReceiver;
	/**
	 * Both this and serverAccepted must be true for a PollTimer tick to report success;
	 * MSG_START_VERIFY clears both.
	 */
	private boolean smsObserved;
	private boolean serverAccepted;
	private ApiResult lastResponse;
	/**
	 * True from PollTimer construction until a tick sees success; while true, poll-start and
	 * SMS-change messages don't start another poll.
	 */
	private boolean pollPending;
	private Timer smsTimer;
	private Timer matchTimer;
	private static final int SMS_TIMEOUT_MS = 30000;
	private static ProgressTimer progressTimer;
	/**
	 * 30000 + 15000 = 45000 ms, which ProgressTimer shows as 45 one-second steps.
	 */
	private static final int PROGRESS_TIMEOUT_MS = SMS_TIMEOUT_MS + 15000;
	private static final long POLL_TIMEOUT_MS = 8000L;
	private static final long POLL_INTERVAL_MS = 500L;
	private TextView countDownView;
	private ProgressBar progressBar;
	private static final int REQUEST_MANUAL = 1;
	private static final int MAX_RETRIES = 3;

	public class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("Receive sms verification.");
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			// Each element is the raw PDU bytes of one message part.
			Object pdus[] = (Object[]) bundle.get("pdus");
			SmsMessage[] messages = new SmsMessage[pdus.length];
			byte[] data;
			for (int i = 0; i < messages.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				Logger.info("sms address : " + messages[i].getOriginatingAddress());
				String message;
				// In mode 1 the message is a data SMS and its user data is turned into text;
				// otherwise the first 26 characters of the body are dropped without checking them,
				// e.g. "TalkBox activation code : 12345" becomes "12345", and a body shorter than
				// 26 is compared whole.
				if (AppGlobals.getSmsMode() == 1) {
					data = messages[i].getUserData();
					message = ByteUtils.toText(data);
					Logger.debug("sms message : " + message);
				} else {
					message = messages[i].getMessageBody();
					int prefixLength = "TalkBox activation code : ".length();
					if (message.length() >= prefixLength) {
						message = message.substring(prefixLength);
					}
				}
				// A match also requires a token on the current account; the loop stops at the
				// first matching part.
				if (message.equals(expectedSmsCode) && getAllaRa().getCurrentAccount().getToken() != null) {
					synchronized (SmsVerificationActivity.this) {
						// Uses the same monitor and flag as the SMS timer task, so a late SMS
						// can't start a second submission.
						if (!codeSubmitting) {
							codeSubmitting = true;
							submitCode(zipCode, phoneNumber);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Counts down 8 s in 0.5 s ticks, about 16 checks; if no tick sees both flags, finishing opens
	 * manual entry.
	 */
	class PollTimer extends CountDownTimer {

		public PollTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			pollPending = true;
		}

		@Override
		public void onFinish() {
			postMessage(MSG_SHOW_MANUAL_ENTRY);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (smsObserved && serverAccepted) {
				pollPending = false;
				postMessage(MSG_VERIFIED);
				// Cancelling keeps onFinish from also opening manual entry after success.
				cancel();
			}
		}
	}

	private void submitCode(String zip, String phone) {
		new VerifyTask().execute(zip, phone);
	}

	/**
	 * A one-shot 15 s java.util.Timer; its task runs on a timer thread, so it posts to the handler
	 * instead of starting the activity itself. Any earlier match timer is cancelled first.
	 */
	private void startMatchTimer() {
		stopMatchTimer();
		Logger.debug("smsMatchingTimerStart");
		matchTimer = new Timer();
        matchTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				synchronized (SmsVerificationActivity.this) {
					stopPollTimer();
					postMessage(MSG_SHOW_MANUAL_ENTRY);
				}
			}
        }, 15000);
	}

	private void stopMatchTimer() {
		Logger.debug("smsMatchingTimerStop");
		if (matchTimer != null) {
			matchTimer.cancel();
			matchTimer = null;
		}
	}

	/**
	 * After 30 s with no submission, claims codeSubmitting and posts MSG_START_VERIFY so server
	 * confirmation replaces the wait for the SMS.
	 */
	private void startSmsTimer() {
		stopSmsTimer();
		Logger.debug("smsTimerStart");
		smsTimer = new Timer();
        smsTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				synchronized (SmsVerificationActivity.this) {
					if (!codeSubmitting) {
						codeSubmitting = true;
						postMessage(MSG_START_VERIFY);
					}
				}
			}
        }, SMS_TIMEOUT_MS);
	}

	private void stopSmsTimer() {
		Logger.debug("smsTimerStop");
		if (smsTimer != null) {
			smsTimer.cancel();
			smsTimer = null;
		}
	}

	private static final int MSG_START_VERIFY = 3002;
	private static final int MSG_POLL_START = 3003;
	private static final int MSG_SMS_CHANGED = 3004;
	private static final int MSG_SHOW_MANUAL_ENTRY = 3005;
	private static final int MSG_VERIFIED = 3006;
	/**
	 * Built without a looper, so it runs on the thread that constructs the activity; timer
	 * threads, the content observer and task callbacks route work through it so that UI steps
	 * happen there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

				case MSG_START_VERIFY:
					// Watches the SMS provider and its descendants; each change sets smsObserved
					// and posts MSG_SMS_CHANGED.
					getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
					// Any running poll is cancelled and both flags cleared before the new request,
					// so results from an earlier round don't count.
					stopPollTimer();
					smsObserved = false;
					serverAccepted = false;
					verifyWithServer(zipCode, phoneNumber);
					break;

				case MSG_POLL_START:
				// The two flags may be set in either order; whichever event comes first starts the
				// poll, which then waits up to 8 s for the other.
				case MSG_SMS_CHANGED:
					Logger.debug(Integer.toString(msg.what));
					if (!pollPending) {
						startPollTimer();
					}
					break;

				case MSG_SHOW_MANUAL_ENTRY:
					stopMatchTimer();
					stopProgressTimer();
					Intent manualIntent = new Intent(SmsVerificationActivity.this, SmsVerificationManualActivity.class);
					manualIntent.putExtra(SmsVerificationActivity.EXTRA_ZIPCODE, zipCode);
					manualIntent.putExtra(SmsVerificationActivity.EXTRA_PHONE_NUMBER, phoneNumber);
					// The outcome arrives in onActivityResult.
					startActivityForResult(manualIntent, REQUEST_MANUAL);
					break;

				case MSG_VERIFIED:
					stopSmsTimer();
					stopPollTimer();
					stopMatchTimer();
					stopProgressTimer();
					setResult(RESULT_OK);
					finish();
					break;
			}
		}
	};

	public class SmsObserver extends ContentObserver {

		public SmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {

			// Any change under the SMS URI counts; the message itself is not read.
			smsObserved = true;

			Message msg = new Message();
			msg.what = MSG_SMS_CHANGED;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Does nothing while a poll timer exists, so repeated messages don't restart the 8 s window.
	 */
	private void startPollTimer() {
		if (pollTimer == null) {
			pollTimer = new PollTimer(POLL_TIMEOUT_MS, POLL_INTERVAL_MS);
			pollTimer.start();
		}
	}

	private void stopPollTimer() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	private void showAlternativeDialog() {
		runOnUiThread(new Runnable() {

			public void run() {
				new AlertDialog.Builder(SmsVerificationActivity.this).setMessage(R.string.SMS_Verification_Verify_Message_Alternative).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent manualIntent = new Intent(SmsVerificationActivity.this, SmsVerificationManualActivity.class);
						manualIntent.putExtra(SmsVerificationActivity.EXTRA_ZIPCODE, zipCode);
						manualIntent.putExtra(SmsVerificationActivity.EXTRA_PHONE_NUMBER, phoneNumber);
						startActivityForResult(manualIntent, REQUEST_MANUAL);
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
			}
		});
	}

	/**
	 * Two server steps: a verification request with the account token, a udid built from the
	 * country code, zip and phone; on success its message is a key that AppGlobals.buildPassword
	 * combines into a password for completeVerification. A failed first response is returned
	 * unchanged.
	 */
	class VerifyTask extends AsyncTask<String, Integer, ApiResult> {

		public VerifyTask() {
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
			String token = getAllaRa().getCurrentAccount().getToken();
			int countryCode = getAllaRa().getCurrentAccount().getCountryCode();
			String udid = AppGlobals.buildUdid(String.valueOf(countryCode));
			Logger.debug("udid = " + udid);

			ApiResult response = ApiClient.requestVerification(token, udid, zip, phone);
			ApiResult result;
			if (response.isSuccess()) {
				String responseKey = response.getMessage();
				String password = AppGlobals.buildPassword(token, responseKey, countryCode, zip, phone);
				result = ApiClient.completeVerification(token, password);
			} else {
				result = response;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			// Success finishes with RESULT_OK; an unsuccessful non-null result changes nothing, so
			// the timers keep running; a null or cancelled result frees codeSubmitting for another
			// attempt.
			if (result != null && !isCancelled()) {
				if (result.isSuccess()) {
					stopSmsTimer();
					setResult(RESULT_OK);
					finish();
				}
			} else {
				codeSubmitting = false;
			}
		}

	}

	/**
	 * A single confirmVerification call; the response is also kept in lastResponse, written from
	 * the background thread.
	 */
	class ConfirmTask extends AsyncTask<String, Integer, ApiResult> {

		public ConfirmTask() {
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
			String token = getAllaRa().getCurrentAccount().getToken();
			String countryCode = String.valueOf(getAllaRa().getCurrentAccount().getCountryCode());
			String udid = AppGlobals.buildUdid(countryCode);
			ApiResult response = ApiClient.confirmVerification(token, udid, zip, phone);
			lastResponse = response;
			return response;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			// Success marks serverAccepted and starts the poll; status 119, success or not, stops
			// the SMS, match and progress timers and shows the server's message, whose OK button
			// finishes with result code 5.
			if (result != null && !isCancelled()) {
				if (result.isSuccess()) {
					serverAccepted = true;
					postMessage(MSG_POLL_START);
				}
				int stat = result.getStatus().intValue();
				if (stat == 119) {
					stopSmsTimer();
					stopMatchTimer();
					stopProgressTimer();
					new AlertDialog.Builder(SmsVerificationActivity.this).setMessage(result.getMessage()).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(5);
							finish();
						}
					}).show();
				}
			}
		}

	}

	private void verifyWithServer(String zip, String phone) {
		new ConfirmTask().execute(zip, phone);
	}

	/**
	 * Any exception is printed and yields null; send success or failure is reported later through
	 * serviceCallback.
	 */
	private String fetchSmsCode(String phoneNumber) {
		String ret = null;
		try {

			SyncServiceHub serviceHub = SyncServiceHub.getInstance();
			SmsVerificationService service = serviceHub.getSmsVerificationService();
			ret = service.sendVerificationCode(phoneNumber, serviceCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Remaining seconds come from the bar's progress, not millisUntilFinished: each tick adds 1,
	 * so after 3 ticks 45 − 3 = 42 shows "0:42", and after 38 ticks 7 is padded to "0:07".
	 */
	class ProgressTimer extends CountDownTimer {
		String countdownText;

		public ProgressTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			stopPollTimer();
			postMessage(MSG_SHOW_MANUAL_ENTRY);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			progressBar.incrementProgressBy(1);
			if(PROGRESS_TIMEOUT_MS / 1000 - progressBar.getProgress() >= 10){
				countdownText = "0:" + Integer.toString(PROGRESS_TIMEOUT_MS / 1000 - progressBar.getProgress());
			} else {
				countdownText = "0:0" + Integer.toString(PROGRESS_TIMEOUT_MS / 1000 - progressBar.getProgress());
			}
			countDownView.setText(countdownText);
		}
	}

	/**
	 * The stop call first makes the null check always pass; the timer is static, so this replaces
	 * one started by any instance.
	 */
	private void startProgressTimer(){
		stopProgressTimer();
		if(progressTimer == null){
			progressTimer = new ProgressTimer(PROGRESS_TIMEOUT_MS, 1000);
			progressTimer.start();
		}
	}

	private void stopProgressTimer() {
		if(progressTimer != null){
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	private SmsObserver smsObserver;

	/**
	 * sendMessage may be called from any thread; the message is handled on the handler's thread.
	 */
	private void postMessage(int whatMessage) {
		Message msg = new Message();
		msg.what = whatMessage;
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MANUAL) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When the inherited receiverRegistered flag is false nothing is set up, and onDestroy
        // returns early on the same flag.
        if (!receiverRegistered) {
	        return;
        }
        setContentView(R.layout.sms_verification);
		showMenu = false;
		codeSubmitting = false;
		verifyMessageView = (TextView) findViewById(R.id.textSmsVerificationVerifyMessage);
		loadingView = (TextView) findViewById(R.id.textSmsVerificationLoading);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		countDownView = (TextView) findViewById(R.id.textSmsVerificationCountDown);
		Intent intent = getIntent();
		zipCode = intent.getStringExtra(EXTRA_ZIPCODE);
		phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
		expectedSmsCode = intent.getStringExtra(EXTRA_SMS_CODE);
		// Without both extras there is nothing to verify, so the activity closes at once.
		if (zipCode == null || phoneNumber == null) {
			finish();
			return;
		}
		// Spaces are removed before the number is sent to the service or passed to the manual
		// screen.
		phoneNumber = phoneNumber.replaceAll(" ", "");

		cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// All four timers are stopped before finishing; the receiver and observer are
				// released in onDestroy.
				stopSmsTimer();
				stopPollTimer();
				stopMatchTimer();
				stopProgressTimer();
                finish();
			}
		});

        IntentFilter filter;
		// Mode 1 listens for data SMS sent to port 8192 of any host with priority -1; otherwise
		// for ordinary text SMS.
		if (AppGlobals.getSmsMode() == 1) {
			filter = new IntentFilter(DATA_SMS_ACTION);
			filter.addDataAuthority("*", String.valueOf(8192));
			filter.addDataScheme("sms");
			filter.setPriority(-1);
		} else {
			filter = new IntentFilter(SMS_RECEIVED_ACTION);
		}

		// Overwrites the code read from the intent extra; if the service throws it becomes null,
		// and no received message can equal null.
		expectedSmsCode = fetchSmsCode(phoneNumber);

		smsObserver = new SmsObserver(handler);
		smsReceiver = new SmsReceiver();
		registerReceiver(smsReceiver, filter);

		// Timers start only after the receiver is registered, so an SMS arriving during the wait
		// is never missed.
		startSmsTimer();
		startProgressTimer();
		applyTheme();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!receiverRegistered) {
			return;
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
		// the catch also skips the timer stops that follow it.
		try {
			stopPollTimer();
			unregisterReceiver(smsReceiver);
			getContentResolver().unregisterContentObserver(smsObserver);

			stopSmsTimer();
			stopMatchTimer();
			stopProgressTimer();
		} catch (IllegalArgumentException ex) {
		}
	}

	@Override
	public void onBackPressed() {
		//no action
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_positive", cancelButton);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_medium", verifyMessageView);
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_medium", loadingView);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
