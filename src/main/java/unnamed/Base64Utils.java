package unnamed;

import android.util.Base64;

/** Base64 text of binary data, as the API takes uploaded pictures. */
public class Base64Utils {

	/** @param wrap true breaks the text into 76-character lines, false keeps it on one line */
	public static String encode(byte[] data, boolean wrap) {
		return Base64.encodeToString(data, wrap ? Base64.DEFAULT : Base64.NO_WRAP);
	}
}
