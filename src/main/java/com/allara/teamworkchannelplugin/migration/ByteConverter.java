/*
 * Decodes bytes as UTF-8 text. On an unsupported-encoding error it logs any message and returns an
 * empty string.
 */
package com.allara.teamworkchannelplugin.migration;

import com.allara.teamwork.base.Utils.DebugLogger;

import java.io.UnsupportedEncodingException;

public class ByteConverter {

	private static String TAG=ByteConverter.class.getSimpleName();
	
	public static String byteToUTF8String(byte[] data) {
		try {
			return new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
			if (e.getMessage() != null) {
				DebugLogger.e(TAG, "Error: " + e.getMessage());
			}
		}
		return "";
	}
}
