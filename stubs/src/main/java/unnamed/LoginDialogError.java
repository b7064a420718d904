// Stand-in for the Facebook SDK's error type of a failed login dialog (see FacebookConnector).
package unnamed;

public class LoginDialogError extends Exception {

	public LoginDialogError(String message) {
		super(message);
	}
}
