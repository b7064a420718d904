package unnamed;

import org.json.JSONObject;

/**
 * The answer of the login operation: the envelope, the account (id, name, token for the API and the
 * message connection), profile, key pair, token stamps and the latest app version.
 */
public class LoginResult extends ApiResult {

	public LoginResult(JSONObject json) {
		super(json);
	}

	public int getAccountId() { return json.optInt("accountId", getUserId()); }
	public int getUserId() { return json.optInt("userId"); }
	public String getToken() { return json.optString("token", null); }
	public String getLoginName() { return json.optString("loginName", null); }
	public String getProfileName() { return json.optString("profileName", null); }
	public String getServerDate() { return json.optString("serverDate", null); }
	public Integer getAvatarId() { return json.has("avatarId") ? json.optInt("avatarId") : null; }
	public String getAvatarUrl() { return json.optString("avatarUrl", null); }
	public Long getPrimaryTokenStamp() { return json.has("primaryTokenStamp") ? json.optLong("primaryTokenStamp") : null; }
	public Long getSecondaryTokenStamp() { return json.has("secondaryTokenStamp") ? json.optLong("secondaryTokenStamp") : null; }
	public String getKeyVersion() { return json.optString("keyVersion", null); }
	public String getKeyDate() { return json.optString("keyDate", null); }
	public String getPublicKey() { return json.optString("publicKey", null); }
	public String getPrivateKey() { return json.optString("privateKey", null); }
	public String getLatestVersion() { return json.optString("latestVersion", null); }
	public String getUpdateMessage() { return json.optString("updateMessage", null); }
	/** The address of the message connection's connector API, or null for the API's own host. */
	public String getConnectorUrl() { return json.optString("connectorUrl", null); }
}
