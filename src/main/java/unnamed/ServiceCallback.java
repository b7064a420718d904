package unnamed;

/** Hears the logins TBConnectService.startLogin runs. Called off the UI thread. */
public interface ServiceCallback {

	void onLoginStart(LoginCredentials credentials);

	default void onSearchingServer(LoginCredentials credentials) { }

	default void onLoginCancel(LoginCredentials credentials) { }

	void onLoginComplete(LoginCredentials credentials, LoginResult result, Session session);
}
