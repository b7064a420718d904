package unnamed;

/** A login with a Renren access token. */
public class RenrenCredentials extends LoginCredentials {

	private final String token;

	public RenrenCredentials(String token) {
		this.token = token;
	}

	@Override
	public String[] getLoginFields() {
		return new String[] { "renrenToken", token };
	}
}
