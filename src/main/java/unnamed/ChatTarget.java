package unnamed;

/** What a chat is with: a Contact (one-to-one chat) or a ChatGroup. */
public interface ChatTarget {
    int getId();
}
