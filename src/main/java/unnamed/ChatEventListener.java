package unnamed;

/**
 * Hears chats: the session's chat manager reports chat-level events (a message received, a chat
 * created ...) to these methods. Every method has an empty default, so a listener overrides only
 * the events it shows.
 */
public interface ChatEventListener {

	default void onChatMuted(ChatItem item) { }
	default void onChatUnmuted(ChatItem item) { }
	default void onHistoryLoaded(ChatItem item) { }
	default void onMembersChanged(ChatItem item) { }
	default void onChatSynced(ChatItem item) { }
	default void onDraftChanged(ChatItem item) { }
	default void onTypingStarted(ChatItem item) { }
	default void onTypingStopped(ChatItem item) { }
	default void onIconChanged(ChatItem item) { }
	default void onChatDeleted(ChatItem item) { }
	default void onChatRenamed(ChatItem item) { }
	default void onChatCreated(ChatItem item) { }
	default void onChatOpened(ChatItem item) { }
	default void onChatClosed(ChatItem item) { }
	default void onChatRead(ChatItem item) { }
	default void onChatUpdated(ChatItem item) { }
	default void onChatCleared(ChatItem item) { }
	default void onUnreadCountChanged(ChatItem item, int count) { }
	default void onProgress(float progress) { }
	default void onContactJoined(Contact user) { }
	default void onContactLeft(Contact user) { }
	default void onMediaReceived(ChatMessage message) { }
	default void onTextReceived(ChatMessage message) { }
	default void onMessageFailed(ChatMessage message) { }
	default void onMessageSent(ChatMessage message) { }
	default void onMessageReceived(ChatMessage message) { }
	default void onMessageUpdated(ChatMessage message, boolean show, boolean showTimeStamp) { }

	// A ChatSession reports its own messages to the listeners added to it (the chat screen):
	// ChatRecord = a message this account sends, voice ("Message"), image ("SystemMessage") or
	// text ("Notice"); ChatMessage = a received one; the recording's progress and typing.
	default void onItemUpdated(ChatRecord item) { }
	default void onMessageAdded(ChatRecord item) { }
	default void onMessageQueued(ChatRecord item) { }
	default void onMessageDelivered(ChatRecord item) { }
	default void onMessageFailed(ChatRecord item) { }
	default void onMessageRead(ChatRecord item) { }
	default void onMessageRemoved(ChatRecord item) { }
	default void onMessageUpdated(ChatRecord item) { }
	default void onRecordingCanceled(ChatRecord item) { }
	default void onRemainingChanged(ChatRecord item, int remaining) { }
	default void onVolumeChanged(float volume) { }
	default void onChatMessageChanged(ChatMessage message, boolean suppressFalling, boolean updateOnly) { }
	default void onChatMessageArrived(ChatMessage message) { }
	default void onChatMessageUpdated(ChatMessage message) { }
	default void onChatMessageRemoved(ChatMessage message) { }
	default void onChatMessageQueued(ChatMessage message) { }
	default void onChatMessageReceived(ChatMessage message) { }
	default void onSystemMessageAdded(ChatRecord item) { }
	default void onSystemMessageRead(ChatRecord item) { }
	default void onSystemMessageFailed(ChatRecord item) { }
	default void onSystemMessageUpdated(ChatRecord item) { }
	default void onNoticeAdded(ChatRecord item) { }
	default void onNoticeUpdated(ChatRecord item) { }
	default void onNoticeRead(ChatRecord item) { }
	default void onNoticeFailed(ChatRecord item) { }
	default void onTypingStarted(Contact contact) { }
	default void onTypingStopped(Contact contact) { }
}
