package unnamed;

import java.util.ArrayList;

/** Hears the contact list: contacts added, changed or removed, one or many at a time. */
public interface ContactListListener {

	default void onContactAdded(Contact contact) { }
	default void onContactUpdated(Contact contact) { }
	default void onContactRemoved(Contact contact) { }
	default void onContactsAdded(ArrayList contacts) { }
	default void onContactsUpdated(ArrayList contacts) { }
	default void onContactsRemoved(ArrayList contacts) { }
}
