/*
 * Holds an image message's URLs and size, and converts them to and from the semicolon-separated
 * meta data that MessageContent.parse passes in.
 */
package unnamed;

/** An image message's content: full image URL, preview URL and size in KB. */
public class ImageContent extends MessageContent {
    private final String imageUrl;
    private final String previewUrl;
    private final int sizeKb;

    public ImageContent(String imageUrl, String previewUrl, int sizeKb) {
        super(Type.MetaDataTypeImage);
        this.imageUrl = imageUrl;
        this.previewUrl = previewUrl;
        this.sizeKb = sizeKb;
    }

    /** Parses "fullUrl;previewUrl;sizeKb"; missing parts stay null or 0. */
    public static ImageContent fromMetaData(String metaData) {
        // A limit of -1 keeps trailing empty parts. For example, "a;;" splits into "a", "" and "",
        // giving a null preview and a size of 0, because parsing "" fails.
        String[] parts = metaData.split(";", -1);
        int size = 0;
        if (parts.length > 2) {
            try {
                size = Integer.parseInt(parts[2].trim());
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        return new ImageContent(part(parts, 0), part(parts, 1), size);
    }

    /**
     * An empty or absent part becomes null. This matches toMetaData, which writes null as "".
     */
    private static String part(String[] parts, int i) {
        return parts.length > i && parts[i].length() > 0 ? parts[i] : null;
    }

    /**
     * The size is always written, so a size of 0 gives "url;preview;0".
     */
    public String toMetaData() {
        return (imageUrl == null ? "" : imageUrl) + ";" + (previewUrl == null ? "" : previewUrl)
            + ";" + sizeKb;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return imageUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public int getSizeKb() {
        return sizeKb;
    }
}
