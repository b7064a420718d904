package unnamed;

/** A login with a Facebook access token. */
public class FacebookCredentials extends LoginCredentials {

	private final String token;

	public FacebookCredentials(String token) {
		this.token = token;
	}

	@Override
	public String[] getLoginFields() {
		return new String[] { "facebookToken", token };
	}
}
