package unnamed;

/** Turns the payload of a data SMS into its text (one byte per ASCII character). */
public class ByteUtils {

	public static String toText(byte[] data) {
		if (data == null) return null;
		StringBuilder text = new StringBuilder(data.length);
		for (byte b : data) text.append((char) (b & 0xFF));
		return text.toString();
	}
}
