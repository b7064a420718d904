package unnamed;

import android.os.Bundle;

import twitter4j.auth.AccessToken;

/**
 * The plugin of a service account: an optional prompt (title, message) and the activity that
 * signs the user in to the service, whose result it keeps.
 */
public class PluginEntry {

	public static class Info {
		private final String title;
		private final String message;
		private final Class<?> activityClass;

		public Info(String title, String message, Class<?> activityClass) {
			this.title = title;
			this.message = message;
			this.activityClass = activityClass;
		}

		public String getTitle() { return title; }
		public String getMessage() { return message; }
		public Class<?> getActivityClass() { return activityClass; }
	}

	private final int type;
	private final Info info;

	public PluginEntry(int type, Info info) {
		this.type = type;
		this.info = info;
	}

	public int getType() { return type; }
	public Info getInfo() { return info; }

	public boolean isEnabled() {
		return info != null && info.getActivityClass() != null;
	}

	public boolean launchesActivity() {
		return isEnabled();
	}

	/** Keeps what the sign-in activity returned: the Facebook session or the Twitter access token it got. */
	public void handleResult(Bundle result) {
		if (type == AccountUtils.FACEBOOK_ACCOUNT_ID && result.getString("facebook_session") != null) {
			Preferences.setFacebookSession(result.getString("facebook_session"));
		} else if (type == AccountUtils.TWITTER_ACCOUNT_ID && result.getString("oauth_token") != null) {
			Preferences.setTwitterAccessToken(new AccessToken(result.getString("oauth_token"), result.getString("oauth_token_secret")));
		}
	}
}
