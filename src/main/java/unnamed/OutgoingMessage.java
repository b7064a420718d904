package unnamed;

import java.util.Date;

/** The class of every message this account sends (see ChatRecord); the text rows name it so. */
public class OutgoingMessage extends SentMessage {

    public OutgoingMessage(ChatSession session, int senderId, int receiverId, Long serverId,
        ContentType contentType, Date date, CharSequence text, float voiceLength,
        MessageType status) {
        super(session, senderId, receiverId, serverId, contentType, date, text, voiceLength,
            status);
    }
}
