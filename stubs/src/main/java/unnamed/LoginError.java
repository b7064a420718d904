// Stand-in for the Facebook SDK's error type of a failed login (see FacebookConnector).
package unnamed;

public class LoginError extends Exception {

	public LoginError(String message) {
		super(message);
	}
}
