package unnamed;

/** What a login sends to the server's login operation: form fields as name/value pairs. */
public abstract class LoginCredentials {

	/** Name/value pairs, e.g. {"username", "ann", "password", "secret"}. */
	public abstract String[] getLoginFields();
}
