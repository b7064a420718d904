package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.torvedor.talkbox.TalkBoxApplication;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The application's globals, set by TalkBoxApplication.onCreate, and facts about the device and build. */
public class AppGlobals {

	public static Context appContext;
	public static TalkBoxApplication application;
	public static ServiceManager serviceManager;
	public static float density = 1.0f;

	/** The build's own country, used when neither the network nor the SIM gives one. */
	private static final String BUILD_COUNTRY = "us";
	private static final boolean INTERNATIONAL_BUILD = true;

	public static int dpToPx(float dp) {
		return (int) (dp * density + 0.5f);
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static BitmapFactory.Options newBitmapOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
		options.inDensity = 160;
		options.inTargetDensity = (int) (160 * density);
		return options;
	}

	private static PackageInfo packageInfo() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getVersionCode() {
		PackageInfo info = packageInfo();
		return info != null ? info.versionCode : 0;
	}

	public static String getVersionName() {
		PackageInfo info = packageInfo();
		return info != null && info.versionName != null ? info.versionName : "1.0";
	}

	/** Whether this app's version is older than the given one, compared number by number ("2.10" after "2.9"). */
	public static boolean isOlderThan(String version) {
		String[] mine = getVersionName().split("\\."), theirs = version.split("\\.");
		for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
			int a = versionPart(mine, i), b = versionPart(theirs, i);
			if (a != b) return a < b;
		}
		return false;
	}

	private static int versionPart(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A web URL on the server setting's host, when there is one (it serves the app's other hosts' pages), else the URL (so an asset's). */
	public static String atServer(String url) {
		String server = Preferences.getServerUrl();
		if (server == null || url == null || !url.startsWith("http")) return url;
		android.net.Uri setting = android.net.Uri.parse(server);
		return android.net.Uri.parse(url).buildUpon().scheme(setting.getScheme()).encodedAuthority(setting.getEncodedAuthority()).build().toString();
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Network country, then SIM country, then the build's default; lower case, e.g. "cn". */
	public static String getCountryCode() {
		TelephonyManager tm = telephony();
		String iso = tm != null ? tm.getNetworkCountryIso() : null;
		if (iso == null || iso.trim().length() == 0) iso = tm != null ? tm.getSimCountryIso() : null;
		if (iso == null || iso.trim().length() == 0) iso = getDefaultCountryIso();
		return iso.toLowerCase(Locale.US);
	}

	public static String getDefaultCountryIso() { return BUILD_COUNTRY; }
	public static boolean isInternationalBuild() { return INTERNATIONAL_BUILD; }
	public static String getLanguageCode() { return Locale.getDefault().getLanguage(); }
	public static String getLocaleCode() { return Locale.getDefault().toString(); }
	public static String getDeviceModel() { return Build.MANUFACTURER + " " + Build.MODEL; }
	public static String getAndroidVersion() { return Build.VERSION.RELEASE; }
	public static boolean isManufacturer(String name) { return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase(name); }

	public static String getNetworkCarrier() { TelephonyManager tm = telephony(); return tm != null ? tm.getNetworkOperatorName() : ""; }
	public static String getSimCarrier() { TelephonyManager tm = telephony(); return tm != null ? tm.getSimOperatorName() : ""; }

	private static String operator() {
		TelephonyManager tm = telephony();
		String op = tm != null ? tm.getNetworkOperator() : null;
		return op != null ? op : "";
	}
	public static String getMcc() { String op = operator(); return op.length() >= 3 ? op.substring(0, 3) : ""; }
	public static String getMnc() { String op = operator(); return op.length() > 3 ? op.substring(3) : ""; }

	public static int getSimState() { TelephonyManager tm = telephony(); return tm != null ? tm.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN; }
	public static boolean isSimReady() { return getSimState() == TelephonyManager.SIM_STATE_READY; }
	/** 1 = the verification code goes as a data SMS, 0 = as a text SMS. */
	public static int getSmsMode() { return 1; }

	public static String getDeviceId() {
		String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "unknown";
	}

	/** Client facts sent with a login and crash reports: "android;<version>;<model>;<os>;<locale>". */
	public static String getClientInfo() {
		return "android;" + getVersionName() + ";" + getDeviceModel() + ";" + getAndroidVersion() + ";" + getLocaleCode();
	}

	/** Keeps the device's location fresh while a chat tags its messages with it. */
	public static final LocationTracker locationTracker = new LocationTracker();

	public static boolean isGpsProviderEnabled() { return locationTracker.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER); }
	public static boolean isNetworkProviderEnabled() { return locationTracker.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER); }

	/** Whether a message's image that is not on this device may be fetched now: a network is up. */
	public static boolean isAllowed() { return isNetworkAvailable(); }

	/** The alert of a message arriving while the screen is off: the notification sound and a short vibration. */
	public static void alert() {
		try {
			android.media.Ringtone tone = android.media.RingtoneManager.getRingtone(appContext,
					android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
			if (tone != null) tone.play();
			android.os.Vibrator vibrator = (android.os.Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) vibrator.vibrate(300);
		} catch (Exception e) {
			Logger.warn("alert: " + e);
		}
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static String[] getGoogleAccounts() {
		Account[] accounts = AccountManager.get(appContext).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
		return names;
	}

	/** Push registration needs the Google account framework (Android 2.2 and later). */
	public static boolean isC2dmSupported() { return getSdkVersion() >= 8; }

	/** Phone numbers and e-mail addresses of the address book, for friend matching. */
	public static String[] getAddressBook() {
		ArrayList<String> entries = new ArrayList<String>();
		String[][] sources = {
			{ ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(), ContactsContract.CommonDataKinds.Phone.NUMBER },
			{ ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString(), ContactsContract.CommonDataKinds.Email.ADDRESS } };
		for (String[] source : sources) {
			Cursor cursor = null;
			try {
				cursor = appContext.getContentResolver().query(android.net.Uri.parse(source[0]), new String[] { source[1] }, null, null, null);
				while (cursor != null && cursor.moveToNext()) {
					if (cursor.getString(0) != null) entries.add(cursor.getString(0));
				}
			} catch (Exception e) {
				Logger.warn("address book: " + e);
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return entries.toArray(new String[entries.size()]);
	}

	public static String replacePlaceholders(String token, String template, String[] values) {
		String result = template;
		for (String value : values) {
			int at = result.indexOf(token);
			if (at < 0) break;
			result = result.substring(0, at) + value + result.substring(at + token.length());
		}
		return result;
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** One decimal from 10 up, two below. */
	public static String formatDecimal(float value) {
		return new DecimalFormat(value >= 10 ? "0.0" : "0.00").format(value);
	}

	/** A voice message's length for display: whole seconds. */
	public static String formatDuration(float seconds) {
		return String.valueOf(Math.round(seconds));
	}

	/** Ids and values sent to the API travel URL-safe Base64 encoded. */
	public static String encodeId(String value) {
		return Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	public static String buildUdid(String countryCode) {
		return countryCode + "-" + getDeviceId();
	}

	/** The phone verification secret: hex SHA-1 of token, key, country code, zip and phone, joined by ':'. */
	public static String buildPassword(String token, String key, int countryCode, String zip, String phone) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					(token + ":" + key + ":" + countryCode + ":" + zip + ":" + phone).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Registers a receiver of the app's own broadcasts: not exported, as Android 14 requires of a
	 * receiver registered at run time for other than system broadcasts.
	 */
	public static void registerOwnReceiver(Context context, android.content.BroadcastReceiver receiver, android.content.IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 26) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static Camera openCamera() {
		try {
			return Camera.open();
		} catch (Exception e) {
			Logger.warn("camera: " + e);
			return null;
		}
	}
}
