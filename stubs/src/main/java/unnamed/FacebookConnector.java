// Stand-in for the Facebook SDK the app signs in and posts with (a sign-in service that is not rebuilt).
// Login completes only with the token the setting "talkbox.facebook.token" (a system property) gives,
// else it is cancelled. Graph requests answer from the settings: "me" with "talkbox.facebook.profile"
// (JSON, default {}), a POST with {"id": "<path>_<n>"} (and logs what it posts); without a session they throw.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class FacebookConnector {

	public interface LoginListener {
		void onComplete(Bundle values);

		void onLoginError(LoginError e);

		void onDialogError(LoginDialogError e);

		void onCancel();

		default void onAborted() { }
	}

	private final String appId;
	private String accessToken;
	private int posts;

	public FacebookConnector(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String token) { accessToken = token; }
	public boolean isSessionValid() { return accessToken != null && accessToken.length() > 0; }

	public void login(Activity activity, String[] permissions, LoginListener listener) {
		String token = System.getProperty("talkbox.facebook.token");
		if (token == null) {
			listener.onCancel();
			return;
		}
		accessToken = token;
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	/** The SDK forwards its login screen's result here; the stand-in has no login screen. */
	public void handleLoginResult(int requestCode, int resultCode, Intent data) { }

	public String request(String graphPath, Bundle params) throws IOException {
		return request(graphPath, params, "GET");
	}

	public String request(String graphPath, Bundle params, String method) throws IOException {
		if (!isSessionValid()) throw new IOException("no Facebook session");
		if ("POST".equals(method)) {
			Logger.info("facebook POST " + graphPath + " message=" + params.getString("message"));
			return "{\"id\":\"" + graphPath.replace('/', '_') + "_" + (++posts) + "\"}";
		}
		return "me".equals(graphPath) ? System.getProperty("talkbox.facebook.profile", "{}") : "{}";
	}

	public void close(Context context) { accessToken = null; }
}
