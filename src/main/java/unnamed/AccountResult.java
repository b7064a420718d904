package unnamed;

import org.json.JSONObject;

/** The answer of sign-up and profile operations: the envelope plus the account and profile fields. */
public class AccountResult extends ApiResult {

	public AccountResult(JSONObject json) {
		super(json);
	}

	public int getUserId() { return json.optInt("userId"); }
	public int getAccountId() { return json.optInt("accountId", getUserId()); }
	public String getAccessToken() { return json.optString("token", null); }
	public String getProfileId() { return json.optString("profileId", null); }
	public String getFirstName() { return json.optString("firstName", null); }
	public String getLastName() { return json.optString("lastName", null); }
	public String getEmail() { return json.optString("email", null); }
	public String getDisplayName() { return json.optString("displayName", null); }
	public String getImageUrl() { return json.optString("imageUrl", null); }
	public String getAvatarUrl() { return json.optString("avatarUrl", null); }

	/** The profile the answer carries, as the session keeps it. */
	public UserProfile getProfile() {
		return new UserProfile(json.optString("username", null), getFirstName(), getLastName(), getEmail(), getAvatarUrl());
	}
}
