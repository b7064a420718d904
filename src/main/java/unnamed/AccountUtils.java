package unnamed;

import com.torvedor.talkbox.FacebookActivity;
import com.torvedor.talkbox.R;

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

	/**
	 * The plugin of service account id: its sign-in screen, if it has one, and the prompt the chat
	 * shows before it (Facebook; Twitter signs in from its tweet hint).
	 */
	public PluginEntry getPlugin(int id) {
		if (id == FACEBOOK_ACCOUNT_ID) {
			return new PluginEntry(id, new PluginEntry.Info(AppGlobals.application.getString(R.string.Plugin_Facebook_Title),
					AppGlobals.application.getString(R.string.Plugin_Facebook_Message), FacebookActivity.class));
		}
		return new PluginEntry(id, id == TWITTER_ACCOUNT_ID ? new PluginEntry.Info(null, null, TwitterAuthActivity.class) : null);
	}
}
