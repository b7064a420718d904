package unnamed;

import com.torvedor.talkbox.FacebookActivity;

/**
 * Knows the built-in service accounts: contacts with ids below FIRST_USER_ID are the system's own
 * accounts (shown with a leading "@"), some of which stand for a social network whose sign-in
 * screen the app opens (2 = Facebook, 4 = Twitter).
 */
public class AccountUtils {

	/** The first id the server gives a user; every lower id is a service account. */
	public static final int FIRST_USER_ID = 100;
	public static final int FACEBOOK_ACCOUNT_ID = 2;
	public static final int TWITTER_ACCOUNT_ID = 4;

	private static final AccountUtils INSTANCE = new AccountUtils();

	public static AccountUtils getInstance() {
		return INSTANCE;
	}

	public static boolean isServiceAccount(int id) {
		return id > 0 && id < FIRST_USER_ID;
	}

	/** The plugin of service account id: its sign-in screen, if it has one. */
	public PluginEntry getPlugin(int id) {
		Class<?> signIn = id == FACEBOOK_ACCOUNT_ID ? FacebookActivity.class : id == TWITTER_ACCOUNT_ID ? TwitterAuthActivity.class : null;
		return new PluginEntry(id, signIn != null ? new PluginEntry.Info(null, null, signIn) : null);
	}
}
