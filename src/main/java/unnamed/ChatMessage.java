package unnamed;

import java.util.Date;

/** A message this account received. */
public class ChatMessage extends ChatConversation {

	private boolean played;

	public ChatMessage(ChatSession session, int senderId, int receiverId, Long serverId,
			ContentType contentType, Date date, CharSequence text, float voiceLength, MessageType status) {
		super(session, senderId, receiverId, serverId, contentType, date, text, voiceLength, status);
	}

	public boolean isGroupMessage() { return session != null && session.isGroup(); }

	public Date getTimestamp() { return getDate(); }

	/** Marks it read, here and in the account's history. */
	public void markRead() {
		if (isRead()) return;
		setRead(true);
		if (session != null) {
			session.messageChanged(this);
			session.acknowledge(this, true);
		}
	}

	/** A voice message once listened to. */
	public boolean isPlayed() { return played; }

	public void markPlayed() {
		played = true;
		markRead();
	}
}
