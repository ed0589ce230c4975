/*
 * Both directions use UTF-8; fromBytes replaces malformed sequences with U+FFFD and throws
 * IndexOutOfBoundsException when offset and length fall outside the array.
 */
package com.normerel.interpreter.ast.util;

import java.nio.charset.StandardCharsets;

/**
 * Script strings are UTF-8 bytes in the game; these convert between the bytes and Java strings.
 */
public final class JassStrings {
	private JassStrings() {
	}

	public static byte[] toBytes(final String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	public static String fromBytes(final byte[] bytes, final int offset, final int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}
}
