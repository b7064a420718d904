package unnamed;

/**
 * What a message carries beside its text, parsed from its meta_data column. An image's meta data
 * is "fullUrl;previewUrl;sizeKb" (ImageContent).
 */
public class MessageContent {

    public enum Type {
        MetaDataTypeImage, MetaDataTypeNone
    }

    private final Type type;

    protected MessageContent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** The content of a message of the given kind with the given meta data; null when it has none. */
    public static MessageContent parse(ChatConversation.ContentType kind, String metaData) {
        if (metaData == null || metaData.length() == 0) {
            return null;
        }
        if (kind == ChatConversation.ContentType.IMAGE) {
            return ImageContent.fromMetaData(metaData);
        }
        return new MessageContent(Type.MetaDataTypeNone);
    }
}
