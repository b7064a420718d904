/*
 * Static accessors over one private SharedPreferences file: each getter reads with its own default
 * and each setter commits at once. The class holds no state beyond its two constants, since
 * prefs() looks the file up on every call. The login methods work together: setPassword encodes to
 * hex, getPassword decodes it, hasSavedLogin and getSavedCredentials build on both, and
 * clearSavedSession drops the password and logged-in flag but keeps the user name. Social sessions
 * store a link time beside their token, and every stored time reads -1 until first set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * The app's settings, in the SharedPreferences file "TalkBoxData". TbId (int), Username and Password
 * (hex) are the keys the Flutter side's migration reads; the password is stored as the inverse of its
 * decoding: each byte XORed with the repeating key, then bit-reversed.
 */
public class Preferences {

	public enum LinkState { LINKED, UNLINKED }

	private static final String FILE = "TalkBoxData";
	/**
	 * The key bytes cycle by index: byte i of the password uses PASSWORD_KEY[i % 10], so the
	 * eleventh byte reuses the first key byte.
	 */
	private static final byte[] PASSWORD_KEY = "TaLKBOxPWK".getBytes();

	/**
	 * Looked up on every call rather than cached; the platform hands back the same instance for
	 * one file name within a process.
	 */
	private static SharedPreferences prefs() {
		return AppGlobals.appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static String getString(String key) { return prefs().getString(key, null); }
	/**
	 * commit() writes synchronously and blocks the caller until stored, so each single-value
	 * setter below costs one disk write.
	 */
	private static void putString(String key, String value) { prefs().edit().putString(key, value).commit(); }
	private static boolean getBoolean(String key, boolean def) { return prefs().getBoolean(key, def); }
	private static void putBoolean(String key, boolean value) { prefs().edit().putBoolean(key, value).commit(); }
	/**
	 * -1 marks a time that was never stored or has been removed.
	 */
	private static long getLong(String key) { return prefs().getLong(key, -1L); }
	private static void putLong(String key, long value) { prefs().edit().putLong(key, value).commit(); }
	/**
	 * All keys go through one editor and one commit, so they disappear together.
	 */
	private static void remove(String... keys) {
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : keys) editor.remove(key);
		editor.commit();
	}

	// ---- link state and the saved login ----
	public static LinkState getLinkState() {
		// A missing key gives UNLINKED; a stored string that names no constant makes valueOf throw
		// IllegalArgumentException.
		return LinkState.valueOf(prefs().getString("LinkState", LinkState.UNLINKED.name()));
	}
	public static void setLinkState(LinkState state) { putString("LinkState", state.name()); }

	/** The user's TB id, which is also the id of the account's session; 0 = none. */
	public static int getUserId() { return prefs().getInt("TbId", 0); }
	public static void setUserId(int userId) { prefs().edit().putInt("TbId", userId).commit(); }

	public static String getLoginName() { return getString("Username"); }
	public static void setLoginName(String name) { putString("Username", name); }

	/**
	 * Reverses setPassword: hex pairs back to bytes, then each byte is bit-reversed and XORed with
	 * the key byte at the same index. Example: stored "ac" is 0xAC, reversed 0x35, and 0x35 ^ 'T'
	 * (0x54) gives 0x61, 'a'.
	 */
	public static String getPassword() {
		String hex = getString("Password");
		// An absent and an empty stored value both mean no password, which also makes
		// hasSavedLogin false.
		if (hex == null || hex.length() == 0) return null;
		// Two hex digits per byte; an odd trailing digit is dropped by the integer halving.
		byte[] in = new byte[hex.length() / 2];
		for (int i = 0; i < in.length; i++) {
			// parseInt gives 0..255 and the cast keeps the low 8 bits, so values above 127 become
			// negative bytes; reverseBits masks them back.
			in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (byte) (reverseBits(in[i]) ^ PASSWORD_KEY[i % PASSWORD_KEY.length]);
		}
		// UTF-8 on both sides, so multibyte characters round-trip byte by byte.
		try { return new String(out, "UTF-8"); } catch (Exception e) { return null; }
	}

	public static void setPassword(String password) {
		// Null removes the key instead of storing an empty value, so getPassword then returns
		// null.
		if (password == null) { remove("Password"); return; }
		byte[] in;
		try { in = password.getBytes("UTF-8"); } catch (Exception e) { return; }
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < in.length; i++) {
			// XOR first, then reverse, the opposite order to getPassword. Example: 'a' (0x61) at
			// index 0 XOR 'T' (0x54) is 0x35 = 00110101, reversed 10101100 = 0xAC.
			int b = reverseBits((byte) (in[i] ^ PASSWORD_KEY[i % PASSWORD_KEY.length]));
			// %02x keeps a leading zero, so each byte is always two lowercase digits, which
			// getPassword's fixed pairs rely on.
			hex.append(String.format("%02x", b));
		}
		putString("Password", hex.toString());
	}

	/**
	 * Mirrors the eight bits: bit 0 goes to bit 7, bit 1 to bit 6 and so on, so 0x01 gives 0x80
	 * and 0x35 gives 0xAC. It is its own inverse, so one method serves both directions.
	 */
	private static int reverseBits(byte value) {
		// & 0xFF drops the sign extension, so the shifts see only the byte's eight bits.
		int number = value & 0xFF, result = 0;
		for (int i = 7; i >= 0; i--) {
			if ((number & 1) == 1) result |= 1 << i;
			number >>= 1;
		}
		return result;
	}

	/**
	 * Decodes the stored password to test it, rather than only checking that the key exists.
	 */
	public static boolean hasSavedLogin() { return getLoginName() != null && getPassword() != null; }

	public static LoginCredentials getSavedCredentials() {
		return hasSavedLogin() ? new PasswordCredentials(getLoginName(), getPassword()) : null;
	}

	/**
	 * Username is kept, so the saved name is still there after this call.
	 */
	public static void clearSavedSession() { remove("Password", "LoggedIn"); }

	public static boolean isLoggedIn() { return getBoolean("LoggedIn", false); }
	public static void setLoggedIn(boolean loggedIn) { putBoolean("LoggedIn", loggedIn); }
	public static void setReloginRequested(boolean requested) { putBoolean("ReloginRequested", requested); }
	public static void setRegistered(boolean registered) { putBoolean("Registered", registered); }

	/** A stored server URL, else the system property talkbox.serverUrl (a try's setting), else null. */
	public static String getServerUrl() {
		String url = getString("ServerUrl");
		return url != null ? url : System.getProperty("talkbox.serverUrl");
	}

	// ---- channels: the social network offered by default, and the one the user logged in with ----
	public static String getDefaultChannel() { return getString("DefaultChannel"); }
	public static void setDefaultChannel(String channel) { putString("DefaultChannel", channel); }
	/**
	 * Defaults to "normal_channel" until a channel is selected.
	 */
	public static String getSelectedChannel() { return prefs().getString("LoginChannel", "normal_channel"); }
	public static void selectChannel(String channel) { putString("LoginChannel", channel); }

	// ---- social sessions ----
	public static String getFacebookSession() { return getString("FacebookSession"); }
	public static void setFacebookSession(String token) {
		// Null clears only the token; FacebookLinkTime keeps its last value.
		if (token == null) { clearFacebookSession(); return; }
		putString("FacebookSession", token);
		// The link time is wall-clock milliseconds at save, read back by getFacebookLinkTime.
		putLong("FacebookLinkTime", System.currentTimeMillis());
	}
	public static void clearFacebookSession() { remove("FacebookSession"); }
	public static long getFacebookLinkTime() { return getLong("FacebookLinkTime"); }

	public static String getRenrenSession() { return getString("RenrenSession"); }
	public static void setRenrenSession(String token) {
		if (token == null) { clearRenrenSession(); return; }
		putString("RenrenSession", token);
		putLong("RenrenLinkTime", System.currentTimeMillis());
	}
	public static void clearRenrenSession() { remove("RenrenSession"); }
	public static long getRenrenLinkTime() { return getLong("RenrenLinkTime"); }

	public static AccessToken getTwitterAccessToken() {
		String token = getString("TwitterToken"), secret = getString("TwitterSecret");
		// Both halves are needed; if either is missing the result is null.
		return token != null && secret != null ? new AccessToken(token, secret) : null;
	}

	public static void setTwitterAccessToken(AccessToken token) {
		// Stored as two keys with two commits and read back together by getTwitterAccessToken; the
		// token passed must not be null.
		putString("TwitterToken", token.getToken());
		putString("TwitterSecret", token.getTokenSecret());
	}
	public static String getTwitterScreenName() { return getString("TwitterScreenName"); }
	public static void saveTwitterScreenName(String name) { putString("TwitterScreenName", name); }
	public static void saveWeiboScreenName(String name) { putString("WeiboScreenName", name); }

	// ---- friend sync ----
	public static long getFacebookSyncTime() { return getLong("FacebookSyncTime"); }
	public static void setFacebookSyncTime(long time) { putLong("FacebookSyncTime", time); }
	public static void clearFacebookSyncTime() { remove("FacebookSyncTime"); }
	public static long getRenrenSyncTime() { return getLong("RenrenSyncTime"); }
	public static void setRenrenSyncTime(long time) { putLong("RenrenSyncTime", time); }
	public static void clearRenrenSyncTime() { remove("RenrenSyncTime"); }
	public static long getAddressBookSyncTime() { return getLong("AddressBookSyncTime"); }
	public static void setAddressBookSyncTime(long time) { putLong("AddressBookSyncTime", time); }
	public static long getSuggestionsTime() { return getLong("SuggestionsTime"); }
	public static void setSuggestionsTime(long time) { putLong("SuggestionsTime", time); }
	/** The verified phone number: the address book is linked while it is set. */
	public static String getAddressBookLink() { return getString("PhoneNumber"); }
	public static void savePhoneNumber(String phone) { putString("PhoneNumber", phone); }
	public static void setLastSyncTime(String time) { putString("LastSyncTime", time); }
	public static void setSyncDone(boolean done) { putBoolean("SyncDone", done); }

	// ---- server tokens, keys and profile stamps from the login ----
	public static String getPrimaryServiceToken() { return getString("PrimaryToken"); }
	public static String getSecondaryServiceToken() { return getString("SecondaryToken"); }
	public static void setPrimaryTokenTime(long time) { putLong("PrimaryTokenTime", time); }
	public static void setSecondaryTokenTime(long time) { putLong("SecondaryTokenTime", time); }
	public static void setKeyDate(String date) { putString("KeyDate", date); }
	public static void setEncryptionKeys(String publicKey, String privateKey) {
		putString("PublicKey", publicKey);
		putString("PrivateKey", privateKey);
	}
	public static void setKeysUploaded(boolean uploaded) { putBoolean("KeysUploaded", uploaded); }
	public static void setServerDate(String date) { putString("ServerDate", date); }
	public static void setAvatar(Integer avatarId, String url) {
		// Id and URL go in one commit, so they change together.
		prefs().edit().putInt("AvatarId", avatarId).putString("AvatarUrl", url).commit();
	}
	public static void setAvatarDirty(boolean dirty) { putBoolean("AvatarDirty", dirty); }

	// ---- theme ----
	public static String getCurrentTheme() { return prefs().getString("CurrentTheme", "default"); }
	public static void setCurrentTheme(String theme) { putString("CurrentTheme", theme); }
	public static boolean hasNewThemes() { return getBoolean("NewThemes", false); }
	public static void setHasNewThemes(boolean value) { putBoolean("NewThemes", value); }

	// ---- screens' flags ----
	public static boolean isFirstLaunch() { return getBoolean("SocialPromptShown", false); }
	public static void markFirstLaunch(boolean shown) { putBoolean("SocialPromptShown", shown); }
	public static boolean isSettingsHighlighted() { return getBoolean("SettingsHighlighted", false); }
	public static void setSettingsHighlighted(boolean value) { putBoolean("SettingsHighlighted", value); }
	public static boolean isNewsRead() { return getBoolean("NewsRead", false); }
	public static void setNewsRead(boolean value) { putBoolean("NewsRead", value); }
	public static String getNewsFeedUrl() { return getString("NewsFeedUrl"); }
	public static String getNewsImageUrl() { return getString("NewsImageUrl"); }
	/** The news the server names at login (null: none); a banner not shown before is unread. */
	public static void setNews(String imageUrl, String feedUrl) {
		// The old image URL is read before it is overwritten: a new non-null banner resets
		// NewsRead, while null or the same URL leaves it as it was.
		if (imageUrl != null && !imageUrl.equals(getNewsImageUrl())) setNewsRead(false);
		// putString with null removes the key, so getNewsImageUrl then returns null.
		putString("NewsImageUrl", imageUrl);
		putString("NewsFeedUrl", feedUrl);
	}
	public static void setShowContactSyncIntro(boolean value) { putBoolean("ShowContactSyncIntro", value); }
	/** The chat tutorial is still to be shown. */
	public static boolean isTutorialPending() { return getBoolean("TutorialPending", true); }
	public static void setTutorialPending(boolean value) { putBoolean("TutorialPending", value); }
	/** Usage events are reported to the analytics service. */
	public static boolean isTrackingEnabled() { return getBoolean("Tracking", true); }
	/** Whether the social profile is imported when the profile screen opens. */
	public static boolean s() { return getBoolean("ImportSocialProfile", false); }
	/**
	 * Stores the flag s() reads.
	 */
	public static void e(boolean value) { putBoolean("ImportSocialProfile", value); }

	// ---- local notification settings ----
	public static boolean isPopupNotificationEnabled() { return getBoolean("PopupNotification", true); }
	public static void setPopupNotificationEnabled(boolean value) { putBoolean("PopupNotification", value); }
	public static boolean isSoundNotificationEnabled() { return getBoolean("SoundNotification", true); }
	public static void setSoundNotificationEnabled(boolean value) { putBoolean("SoundNotification", value); }
	public static boolean isVibrationNotificationEnabled() { return getBoolean("VibrationNotification", true); }
	public static void setVibrationNotificationEnabled(boolean value) { putBoolean("VibrationNotification", value); }
	public static boolean isAutoScreenOnEnabled() { return getBoolean("AutoScreenOn", false); }
	public static void setAutoScreenOnEnabled(boolean value) { putBoolean("AutoScreenOn", value); }
}
