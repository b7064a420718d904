package unnamed;

/** A connection event: a code (4 = the server wants a new login) and the server's message. */
public class ActivityEvent {

	public static final int CODE_RELOGIN = 4;

	private final int code;
	private final String message;

	public ActivityEvent(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() { return code; }

	public String getMessage() { return message; }
}
