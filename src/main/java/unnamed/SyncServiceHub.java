package unnamed;

import com.torvedor.talkbox.service.SmsVerificationService;

/** Holds the app-wide helper services of the phone-number sync, created on first use. */
public class SyncServiceHub {

	private static SyncServiceHub instance;

	private SmsVerificationService smsVerificationService;

	public static synchronized SyncServiceHub getInstance() {
		if (instance == null) instance = new SyncServiceHub();
		return instance;
	}

	public synchronized SmsVerificationService getSmsVerificationService() {
		if (smsVerificationService == null) {
			smsVerificationService = new SmsVerificationService(AppGlobals.appContext);
		}
		return smsVerificationService;
	}
}
