package unnamed;

/** Told when the session's contact list has changed (after a sync or a friend change). */
public interface ContactsUpdateListener {
	void onContactsUpdated();
}
