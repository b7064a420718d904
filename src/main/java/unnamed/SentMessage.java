package unnamed;

import java.util.Date;

/** A sent message as the voice and image rows name it (see ChatRecord). */
public class SentMessage extends ChatRecord {

    public SentMessage(ChatSession session, int senderId, int receiverId, Long serverId,
        ContentType contentType, Date date, CharSequence text, float voiceLength,
        MessageType status) {
        super(session, senderId, receiverId, serverId, contentType, date, text, voiceLength,
            status);
    }
}
