/*
 * Supplies a user name and a password as the login's form fields.
 */
package unnamed;

/** A login with user name and password. */
public class PasswordCredentials extends LoginCredentials {

	private final String username;
	private final String password;

	public PasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() { return username; }

	public String getPassword() { return password; }

	@Override
	public String[] getLoginFields() {
		// Names and values alternate, so index 1 holds the user name and index 3 the password.
		return new String[] { "username", username, "password", password };
	}
}
