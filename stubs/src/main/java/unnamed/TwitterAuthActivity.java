// Stand-in for Twitter's sign-in screen, a sign-in service that is not rebuilt (see the class comment).
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Twitter's sign-in screen (a sign-in service that is not rebuilt), the provider of the
 * Twitter service account's plugin. The sign-in completes only with the token and secret that the
 * settings talkbox.twitter.token and talkbox.twitter.secret (system properties) give: RESULT_OK with
 * them as "oauth_token" and "oauth_token_secret"; without them it is cancelled.
 */
public class TwitterAuthActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = System.getProperty("talkbox.twitter.token");
		String secret = System.getProperty("talkbox.twitter.secret");
		if (token == null || secret == null) {
			setResult(RESULT_CANCELED, new Intent());
		} else {
			setResult(RESULT_OK, new Intent().putExtra("oauth_token", token).putExtra("oauth_token_secret", secret));
		}
		finish();
	}
}
