package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The server's HTTP API: each operation is a blocking POST of form fields to ApiConfig.serverUrl + op,
 * answered with a JSON envelope {"success", "status", "errorCode", "message", ...}. Call it off the UI
 * thread. A request that gets no answer is answered here {"success": false, "status": 0, "errorCode": -1}.
 */
public class ApiClient {

	/** Posts the operation with name/value pairs (a null value is left out) and returns the answer. */
	public static JSONObject post(String op, String... fields) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i + 1 < fields.length; i += 2) {
				if (fields[i + 1] == null) continue;
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(ApiConfig.serverUrl + op).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
			if (in != null) in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Logger.warn("api " + op + ": " + e);
			JSONObject failure = new JSONObject();
			try {
				failure.put("success", false).put("status", 0).put("errorCode", -1);
			} catch (Exception ignored) {
				// put only throws on a null name
			}
			return failure;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	public static ApiResult call(String op, String... fields) {
		return new ApiResult(post(op, fields));
	}

	/** A server operation with positional arguments, sent as fields arg1, arg2 ...; arrays as JSON arrays. */
	public static ApiResult request(String op, Object... args) {
		String[] fields = new String[args.length * 2];
		for (int i = 0; i < args.length; i++) {
			fields[2 * i] = "arg" + (i + 1);
			Object value = args[i];
			if (value instanceof Object[]) {
				JSONArray array = new JSONArray();
				for (Object item : (Object[]) value) array.put(item);
				value = array.toString();
			}
			fields[2 * i + 1] = value != null ? value.toString() : null;
		}
		return call(op, fields);
	}

	public static LoginResult login(LoginCredentials credentials) {
		String[] fields = credentials.getLoginFields();
		String[] all = new String[fields.length + 2];
		System.arraycopy(fields, 0, all, 0, fields.length);
		all[fields.length] = "clientInfo";
		all[fields.length + 1] = AppGlobals.getClientInfo();
		return new LoginResult(post("login", all));
	}

	public static ApiResult submitPrimaryToken(String accountName, String token) {
		return call("submitPrimaryToken", "accountName", accountName, "token", token);
	}

	public static ApiResult submitSecondaryToken(String accountName, String token) {
		return call("submitSecondaryToken", "accountName", accountName, "token", token);
	}

	public static ApiResult registerPushId(String userId, String registrationId) {
		return call("registerPushId", "userId", userId, "registrationId", registrationId);
	}

	public static ApiResult unregisterPushId(String userId, String registrationId) {
		return call("unregisterPushId", "userId", userId, "registrationId", registrationId);
	}

	public static ApiResult checkUsername(String username) {
		return call("checkUsername", "username", username);
	}

	/** Creates an account; password is the profile URL for a Facebook or Renren sign-up. */
	public static AccountResult signUp(String username, String password, String facebookToken, String renrenToken,
			String firstName, String lastName, String countryCode, String phone, String email) {
		return new AccountResult(post("signUp", "username", username, "password", password, "facebookToken", facebookToken,
				"renrenToken", renrenToken, "firstName", firstName, "lastName", lastName, "countryCode", countryCode,
				"phone", phone, "email", email));
	}

	public static ApiResult unlink(int userId, String token) {
		return call("unlink", "userId", String.valueOf(userId), "token", token);
	}

	public static ApiResult logout(int userId) {
		return call("logout", "userId", String.valueOf(userId));
	}

	public static ApiResult updateBroadcastSettings(String token, boolean push, boolean message) {
		return call("updateBroadcastSettings", "token", token, "push", String.valueOf(push), "message", String.valueOf(message));
	}

	public static ApiResult updateTextPreview(String token, boolean preview) {
		return call("updateTextPreview", "token", token, "preview", String.valueOf(preview));
	}

	public static ApiResult changePassword(String token, String oldPassword, String newPassword) {
		return call("changePassword", "token", token, "oldPassword", oldPassword, "newPassword", newPassword);
	}

	/** Saves the user's profile; a null field keeps its stored value, photo is a Base64 JPEG. */
	public static AccountResult updateProfile(String token, String firstName, String lastName, String email, String photo,
			String location, String company, String position, String education, String aboutMe, String email1, String email2) {
		return new AccountResult(post("updateProfile", "token", token, "firstName", firstName, "lastName", lastName,
				"email", email, "photo", photo, "location", location, "company", company, "position", position,
				"education", education, "aboutMe", aboutMe, "email1", email1, "email2", email2));
	}

	/** Saves the profile's details only. */
	public static AccountResult updateProfile(String token, String location, String company, String position,
			String education, String aboutMe, String email1, String email2) {
		return updateProfile(token, null, null, null, null, location, company, position, education, aboutMe, email1, email2);
	}

	/** Saves name, e-mail and photo, and changes the password when newPassword is set. */
	public static AccountResult updateProfile(String userName, String oldPassword, String newPassword, String userId,
			String firstName, String lastName, String photo, String deviceId, String email, String token) {
		return new AccountResult(post("updateProfile", "token", token, "username", userName, "oldPassword", oldPassword,
				"newPassword", newPassword, "userId", userId, "firstName", firstName, "lastName", lastName, "photo", photo,
				"deviceId", deviceId, "email", email));
	}

	public static ApiResult linkFacebook(String token, String facebookToken) {
		return call("linkFacebook", "token", token, "facebookToken", facebookToken);
	}

	/** Sends the address book's phone numbers, so the server can match them to its users. */
	public static ApiResult uploadContacts(String token, String[] addressBook) {
		JSONArray numbers = new JSONArray();
		for (String number : addressBook) numbers.put(number);
		return call("uploadContacts", "token", token, "addressBook", numbers.toString());
	}

	/** Starts verifying a phone number; the answer's message is the key of completeVerification. */
	public static ApiResult requestVerification(String token, String udid, String zipCode, String phone) {
		return call("requestVerification", "token", token, "udid", udid, "zipCode", zipCode, "phone", phone);
	}

	public static ApiResult completeVerification(String token, String password) {
		return call("completeVerification", "token", token, "password", password);
	}

	/** Asks the server to verify the number itself: it sends the code that verifyCode then takes. */
	public static ApiResult confirmVerification(String token, String udid, String zipCode, String phone) {
		return call("confirmVerification", "token", token, "udid", udid, "zipCode", zipCode, "phone", phone);
	}

	public static ApiResult verifyCode(String token, String code) {
		return call("verifyCode", "token", token, "code", code);
	}

	// ---- friends: suggestions, search, requests, social links ----

	public static FriendIdsResult getMutualFriends(String token, int userId) {
		return new FriendIdsResult(post("getMutualFriends", "token", token, "id", String.valueOf(userId)));
	}

	/** Status 0 in the answer: the server is still working the suggestions out. */
	public static SuggestionsResponse getFriendSuggestions(String token) {
		return new SuggestionsResponse(post("getFriendSuggestions", "token", token));
	}

	public static ApiResult ignoreSuggestion(String token, int userId) {
		return call("ignoreSuggestion", "token", token, "id", String.valueOf(userId));
	}

	public static SearchResponse searchByEmail(String token, String email) {
		return new SearchResponse(post("searchUser", "token", token, "email", email));
	}

	public static SearchResponse searchByUsername(String token, String username) {
		return new SearchResponse(post("searchUser", "token", token, "username", username));
	}

	/** Answers message "false" when none of the numbers belongs to a user. */
	public static ApiResult lookupPhoneNumbers(String token, java.util.ArrayList numbers, String countryCode) {
		return call("lookupPhoneNumbers", "token", token, "numbers", new JSONArray(numbers).toString(),
				"countryCode", countryCode);
	}

	public static ApiResult addFriendByPhone(String token, String phone, String countryCode) {
		return call("addFriend", "token", token, "phone", phone, "countryCode", countryCode);
	}

	public static ApiResult addFriendByEmail(String email, String token) {
		return call("addFriend", "token", token, "email", email);
	}

	public static ApiResult addFriendByUsername(String username, String token) {
		return call("addFriend", "token", token, "username", username);
	}

	/** Links a Twitter account to a service chat and keeps its tweet text. */
	public static ApiResult twitterLogin(String token, String oauthToken, String oauthSecret, String tweet) {
		return call("twitterLogin", "token", token, "oauthToken", oauthToken, "oauthSecret", oauthSecret, "tweet", tweet);
	}

	public static ApiResult weiboLogin(String token, String weiboUserId, String screenName) {
		return call("weiboLogin", "token", token, "uid", weiboUserId, "screenName", screenName);
	}

	/** The web page of a service chat; the answer's message is its URL. */
	public static ApiResult getPageUrl(int userId, int tbId) {
		return call("getPageUrl", "userId", String.valueOf(userId), "tbId", String.valueOf(tbId));
	}

	public static ApiResult linkRenren(String token, String renrenToken) {
		return call("linkRenren", "token", token, "renrenToken", renrenToken);
	}

	public static ApiResult unlinkFacebook(String token) {
		return call("unlinkFacebook", "token", token);
	}

	public static ApiResult unlinkRenren(String token) {
		return call("unlinkRenren", "token", token);
	}
}
