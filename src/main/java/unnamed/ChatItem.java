package unnamed;

/** A chat as the chat manager's events name it: a conversation (ChatSession). */
public interface ChatItem {
}
