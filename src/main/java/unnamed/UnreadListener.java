package unnamed;

/** Hears changes of the unread counts. */
public interface UnreadListener {

	void onUnreadChanged();
}
