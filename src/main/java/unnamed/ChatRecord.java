package unnamed;

import java.util.Date;

/**
 * A message this account sends (voice, image or text): the rows and the chat events hold it
 * under this name, SentMessage and OutgoingMessage. Sessions create OutgoingMessage, so a sent
 * message is all three.
 */
public class ChatRecord extends ChatConversation {

    public ChatRecord(ChatSession session, int senderId, int receiverId, Long serverId,
        ContentType contentType, Date date, CharSequence text, float voiceLength,
        MessageType status) {
        super(session, senderId, receiverId, serverId, contentType, date, text, voiceLength,
            status);
    }

    public Date getTimestamp() {
        return date;
    }

    public Date getTime() {
        return date;
    }

    /** The receiver has the message (target_received). */
    public boolean isDelivered() {
        return targetReceived;
    }

    /** The image file kept on this device for a sent image. */
    public String getLocalImagePath() {
        return tempFile;
    }
}
