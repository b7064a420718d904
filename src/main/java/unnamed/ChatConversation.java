package unnamed;

import java.math.BigInteger;
import java.util.Date;

/**
 * One message of a conversation, as a row of the account's history table msgs_history_P<id> /
 * msgs_history_GP<id> holds it (sender_id, receiver_id, msg_id, data_type, msg_time, read,
 * target_received, latitude, longitude, msg_length, meta_data, storage_type, temp_file, msg_status,
 * _id). ChatMessage (received) and the sent kinds extend it.
 */
public class ChatConversation {

    /** msg_status: 0 error, 1 normal, 2 pending, 3 transmitting. */
    public enum MessageType {
        ERROR, NORMAL, PENDING, TRANSMITTING
    }

    /** data_type: 0 voice, 1 image, 2 text. */
    public enum ContentType {
        VOICE, IMAGE, TEXT
    }

    /** A message's identity: its local row id before the server numbers it, then the server id. */
    public static final class MessageId {
        private final int localId;
        private final BigInteger serverId;

        private MessageId(int localId, BigInteger serverId) {
            this.localId = localId;
            this.serverId = serverId;
        }

        public static MessageId fromLocalId(int localId) {
            return new MessageId(localId, null);
        }

        public static MessageId fromServerId(BigInteger serverId) {
            return new MessageId(0, serverId);
        }

        public boolean matches(ChatConversation message) {
            return serverId != null ? message.getServerId() != null
                && serverId.longValue() == message.getServerId().longValue()
                : localId == message.getLocalId();
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof MessageId)) {
                return false;
            }
            MessageId id = (MessageId) other;
            return localId == id.localId
                && (serverId == null ? id.serverId == null : serverId.equals(id.serverId));
        }

        @Override
        public int hashCode() {
            return serverId != null ? serverId.hashCode() : localId;
        }
    }

    protected ChatSession session;
    protected int senderId;
    protected int receiverId;
    protected Long serverId;
    protected ContentType contentType;
    protected Date date;
    protected boolean read;
    protected boolean targetReceived;
    protected float latitude;
    protected float longitude;
    protected float voiceLength;
    protected String metaData;
    protected int storageType;
    protected String tempFile;
    protected MessageType status;
    protected int localId;
    protected CharSequence text;

    public ChatConversation(ChatSession session, int senderId, int receiverId, Long serverId,
        ContentType contentType, Date date, CharSequence text, float voiceLength,
        MessageType status) {
        this.session = session;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.serverId = serverId;
        this.contentType = contentType;
        this.date = date;
        this.text = text;
        this.voiceLength = voiceLength;
        this.status = status;
    }

    public ChatSession getSession() {
        return session;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    /** The server's message id, null until the server has numbered it. */
    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public MessageId getMessageId() {
        return serverId != null ? MessageId.fromServerId(BigInteger.valueOf(serverId))
            : MessageId.fromLocalId(localId);
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Date getDate() {
        return date;
    }

    /** Text of a text message; for an image the meta data, for a voice message null. */
    public String getText() {
        return text == null ? null : text.toString();
    }

    /** Length of a voice message in seconds, 0 for other kinds. */
    public float getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(float voiceLength) {
        this.voiceLength = voiceLength;
    }

    public MessageType getStatus() {
        return status;
    }

    public void setStatus(MessageType status) {
        this.status = status;
    }

    public boolean isInProgress() {
        return status == MessageType.PENDING || status == MessageType.TRANSMITTING;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isTargetReceived() {
        return targetReceived;
    }

    public void setTargetReceived(boolean targetReceived) {
        this.targetReceived = targetReceived;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** meta_data: for an image "fullUrl;previewUrl;size". */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /** storage_type: 0 external storage, 1 internal. */
    public int getStorageType() {
        return storageType;
    }

    public String getTempFile() {
        return tempFile;
    }

    public void setTempFile(String tempFile, int storageType) {
        this.tempFile = tempFile;
        this.storageType = storageType;
    }

    /** What the message carries beside its text (an image's URLs and size), null if nothing. */
    public MessageContent getContent() {
        return MessageContent.parse(contentType, metaData);
    }

    /** The voice or image file of the message is on this device. */
    public boolean isAvailable(Session account) {
        if (contentType == ContentType.VOICE) {
            return new java.io.File(AudioUrlResolver.resolve(account, this)).exists();
        }
        return tempFile != null && tempFile.length() > 0 && new java.io.File(tempFile).exists();
    }
}
