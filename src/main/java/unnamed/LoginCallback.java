package unnamed;

/** Hears a session's own logins (restore, relogin). Called off the UI thread. */
public interface LoginCallback {

	void onLoginStart();

	default void onSearchingServer() { }

	default void onLoginCancel() { }

	void onLoginResult(LoginResult result);
}
