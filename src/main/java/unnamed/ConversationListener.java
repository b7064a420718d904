package unnamed;

/** Hears the recent-conversation list of a Session's ConversationManager change. */
public interface ConversationListener {
    void onConversationCreated(ContactEntry conversation);

    void onConversationRemoved(ContactEntry conversation);

    void onConversationUpdated(ContactEntry conversation);
}
