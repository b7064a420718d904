// Stand-in for the Renren SDK client, a sign-in service that is not rebuilt (see the class comment).
package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Renren SDK client (a sign-in and social-network service that is not rebuilt).
 * Sign-in completes only with the token the setting talkbox.renren.token gives (a system property);
 * without it the sign-in is cancelled. An API call (Bundle with "method") answers the text of the
 * setting talkbox.renren.&lt;method&gt;, else Renren's error object.
 */
public class RenrenClient {

	private String accessToken;

	/** The token of a completed sign-in, or null when the sign-in is cancelled. */
	public String login(Context context) {
		accessToken = System.getProperty("talkbox.renren.token");
		return accessToken;
	}

	public void logout(Context context) {
		accessToken = null;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String request(Bundle params) {
		String method = params.getString("method");
		String answer = System.getProperty("talkbox.renren." + method);
		return answer != null ? answer : "{\"error_code\":2,\"error_msg\":\"no answer set for " + method + "\"}";
	}
}
