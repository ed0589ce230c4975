/*
 * Packs a code of up to four ASCII characters into an int, first character in the highest byte,
 * and unpacks it back into four characters; a null string packs to 0.
 */
package com.normerel.zalsalix.util;

import java.nio.charset.StandardCharsets;

public final class RawcodeUtils {
	private RawcodeUtils() {
	}

	public static final int toInt(final String rawcodeString) {
		if (rawcodeString == null) {
			return 0;
		}
		final byte[] bytes = rawcodeString.getBytes(StandardCharsets.US_ASCII);
		// Bytes past the fourth are ignored.
		if (bytes.length >= 4) {
			return (bytes[3] & 0x000000ff)
					| (bytes[2] << 8) & 0x0000ff00
					| (bytes[1] << 16) & 0x00ff0000
					| (bytes[0] << 24) & 0xff000000;
		}
		else {
			// Shorter codes leave the low bytes zero: "AB" packs to 0x41 << 24 | 0x42 << 16,
			// giving 0x41420000.
			int rawcode = 0;
			for (int i = 0; i < bytes.length; i++) {
				rawcode |= ((bytes[i] << (24 - (i << 3))) & (0xFF << (24 - (i << 3))));
			}
			return rawcode;
		}
	}

	public static String toString(final int rawcode, final StringBuffer scratchBuffer) {
		scratchBuffer.append((char) ((rawcode >> 24) & 0xFF));
		scratchBuffer.append((char) ((rawcode >> 16) & 0xFF));
		scratchBuffer.append((char) ((rawcode >> 8) & 0xFF));
		scratchBuffer.append((char) (rawcode & 0xFF));
		return scratchBuffer.toString();
	}

	public static final String toString(final int rawcodeInt) {
		final StringBuffer scratchBuffer = new StringBuffer(4);
		return toString(rawcodeInt, scratchBuffer);
	}
}
