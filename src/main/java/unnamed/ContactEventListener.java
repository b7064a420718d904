/*
 * Callbacks for single-contact events and friend-request outcomes. Each method has an empty
 * default, so a listener overrides only what it needs; ContactManager calls onContactRequest and
 * onContactAdded.
 */
package unnamed;

/** Hears what happens to contacts and friend requests. */
public interface ContactEventListener {

	default void onContactAdded(Contact contact) { }
	default void onContactRemoved(Contact contact) { }
	default void onContactChanged(Contact contact) { }
	default void onContactStatusChanged(Contact contact) { }
	default void onContactRequest(Contact contact) { }
	default void onContactAccepted(Contact contact) { }
	default void onContactRejected(Contact contact) { }
	default void onContactRequestCancelled(Contact contact) { }
}
