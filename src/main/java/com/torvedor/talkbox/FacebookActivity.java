/*
 * Handles Facebook login, logout and an optional feed post through one FacebookConnector kept in a
 * static field. onCreate reads the action extra first: logout clears the saved and in-memory token
 * and returns RESULT_OK with no session. Otherwise a saved token that is still valid is reused,
 * and if there is none the connector's login runs with publish and email permissions, its results
 * forwarded from onActivityResult. Once a session exists, any requested message is posted to the
 * user's feed, and the token is saved to Preferences and returned in EXTRA_SESSION; login errors
 * and cancels return RESULT_CANCELED.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import unnamed.FacebookConnector;
import unnamed.Logger;
import unnamed.LoginDialogError;
import unnamed.LoginError;
import unnamed.Preferences;

/*
 * This activity performs the facebook login and logout and posts facebook
 * feed messages
 */
public class FacebookActivity extends Activity {

    public static FacebookConnector facebook;

    public final static String EXTRA_ACTION = "facebook_action";

    public final static int ACTION_POST_MESSAGE = 1;

    public final static String EXTRA_POST_MESSAGE = "facebook_post_message";

    public final static int ACTION_LOGOUT = 2;

    public static String APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Creates the shared connector lazily, so callers outside this activity get the same instance
     * it logs in with.
     */
    public static FacebookConnector getSession() {
        if (facebook == null) {
            facebook = new FacebookConnector(APP_ID);
        }

        return facebook;
    }

    private Bundle extras;

    private Integer action;

    public final static String EXTRA_SESSION = "facebook_session";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (facebook == null) {
            facebook = new FacebookConnector(APP_ID);
        }

        extras = getIntent().getExtras();
        action = null;

        if (extras != null) {
            // getInt returns 0 when the extra is absent; 0 matches neither action, so the launch
            // is treated as a plain login.
            action = extras.getInt(EXTRA_ACTION);

            if ((action != null) && (action == ACTION_LOGOUT)) {
                // Clears both the stored and the in-memory token, so the next launch can't reuse
                // the old session.
                Preferences.setFacebookSession(null);
                facebook.setAccessToken(null);
                finishWithoutSession();
                return;
            }
        }

        String savedSession = Preferences.getFacebookSession();
        if (!TextUtils.isEmpty(savedSession)) {
            facebook.setAccessToken(savedSession);
            Logger.error("facebook.isSessionValid(): " + facebook.isSessionValid());
            // A stored token is reused only when the connector reports it valid; otherwise the
            // code falls through to a fresh login.
            if (facebook.isSessionValid()) {
                postFeedMessage(action, extras);
                finishWithSession();
                return;
            }
        }

        facebook.login(
                this, new String[] {
                        "publish_stream", "email"
                }, new FacebookConnector.LoginListener() {

                    @Override
                    public void onComplete(Bundle values) {
                        postFeedMessage(action, extras);
                        finishWithSession();
                    }

                    @Override
                    public void onLoginError(LoginError e) {
                        finishCancelled();
                    }

                    @Override
                    public void onDialogError(LoginDialogError e) {
                        finishCancelled();
                    }

                    @Override
                    public void onCancel() {
                        finishCancelled();
                    }

                    public void onAborted() {
                        finishCancelled();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to the connector's login handling.
        facebook.handleLoginResult(requestCode, resultCode, data);
    }

    private void postFeedMessage(Integer action, Bundle extras) {
        if ((action != null) && (extras != null)) {

            if (action == ACTION_POST_MESSAGE) {
                String message = extras.getString(EXTRA_POST_MESSAGE);

                // A null or empty message posts nothing.
                if ((message != null) && !message.equals("")) {

                    Bundle params = new Bundle();
                    params.putString("message", message);

                    // Errors from the post are printed and swallowed, so the activity still
                    // finishes with its session.
                    try {
                        facebook.request("me/feed", params, "POST");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    private void saveSession() {
        Preferences.setFacebookSession(facebook.getAccessToken());
    }

    private void finishWithSession() {
        // Saved before the result is built, so a later launch can reuse the token.
        saveSession();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SESSION, facebook.getAccessToken());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishWithoutSession() {
        Intent intent = new Intent();
        // Used by logout: the result is RESULT_OK but carries no EXTRA_SESSION.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishCancelled() {
        Intent intent = new Intent();
        // Login errors, dialog errors, cancels and aborts all end here.
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
