/*
 * Computes a case-insensitive 32-bit hash. hash normalizes the bytes from JassStrings.toBytes in
 * place, feeds them to mix in 12-byte blocks, adds the leftover bytes and the total length into
 * the three state words, and returns the third word after one final mix.
 */
package com.normerel.interpreter.ast.util;

/**
 * Case-insensitive string hash: ASCII letters are uppercased and '/' is
 * treated as '\', then the bytes are hashed with Bob Jenkins' lookup2.
 */
public final class JassStringHash {
	private JassStringHash() {
	}

	public static int hash(final String s) {
		if (s == null || s.isEmpty()) {
			// Null and empty strings hash to 0.
			return 0;
		}
		final byte[] bytes = JassStrings.toBytes(s);
		for (int i = 0; i < bytes.length; i++) {
			// Java bytes are signed, so any byte of 0x80 or above is negative here and fails both
			// tests, leaving it unchanged.
			int c = bytes[i];
			// Uppercase ASCII, then "/" -> "\".
			if (c >= 'a' && c <= 'z') {
				c = c - 'a' + 'A';
				bytes[i] = (byte) c;
			}
			else if (c == '/') {
				bytes[i] = (byte) '\\';
			}
		}
		int a = 0x9e3779b9;
		int b = 0x9e3779b9;
		int c = 0;

		int i = 0;
		int remaining = bytes.length;
		while (remaining >= 12) {
			a += word(bytes, i);
			b += word(bytes, i + 4);
			c += word(bytes, i + 8);
			// mix works on an array so that it can update all three words at once, and the results
			// are copied back after each block.
			final int[] abc = { a, b, c };
			mix(abc);
			a = abc[0];
			b = abc[1];
			c = abc[2];
			remaining -= 12;
			i += 12;
		}

		// The remaining bytes are added through deliberate fall-through.
		c += bytes.length;
		// For a 13-byte string, the loop consumes one block and leaves 1 byte, so only case 1 runs
		// and adds the last byte to a, while c has already received the length 13.
		switch (remaining) {
		case 11:
			c += (bytes[i + 10] & 0xFF) << 24;
		case 10:
			c += (bytes[i + 9] & 0xFF) << 16;
		case 9:
			c += (bytes[i + 8] & 0xFF) << 8;
		case 8:
			b += (bytes[i + 7] & 0xFF) << 24;
		case 7:
			b += (bytes[i + 6] & 0xFF) << 16;
		case 6:
			b += (bytes[i + 5] & 0xFF) << 8;
		case 5:
			b += (bytes[i + 4] & 0xFF);
		case 4:
			a += (bytes[i + 3] & 0xFF) << 24;
		case 3:
			a += (bytes[i + 2] & 0xFF) << 16;
		case 2:
			a += (bytes[i + 1] & 0xFF) << 8;
		case 1:
			a += (bytes[i + 0] & 0xFF);
			break;
		default:
			break;
		}

		final int[] abc = { a, b, c };
		mix(abc);
		return abc[2];
	}

	private static void mix(final int[] abc) {
		int a = abc[0];
		int b = abc[1];
		int c = abc[2];
		a -= b;
		a -= c;
		a ^= (c >>> 13);
		b -= c;
		b -= a;
		b ^= (a << 8);
		c -= a;
		c -= b;
		c ^= (b >>> 13);
		a -= b;
		a -= c;
		a ^= (c >>> 12);
		b -= c;
		b -= a;
		b ^= (a << 16);
		c -= a;
		c -= b;
		c ^= (b >>> 5);
		a -= b;
		a -= c;
		a ^= (c >>> 3);
		b -= c;
		b -= a;
		b ^= (a << 10);
		c -= a;
		c -= b;
		c ^= (b >>> 15);
		abc[0] = a;
		abc[1] = b;
		abc[2] = c;
	}

	private static int word(final byte[] bytes, final int offset) {
		// Reads four bytes little-endian, so bytes 0x41 0x42 0x43 0x44 give 0x44434241.
		return (bytes[offset] & 0xFF)
			| ((bytes[offset + 1] & 0xFF) << 8)
			| ((bytes[offset + 2] & 0xFF) << 16)
			| ((bytes[offset + 3] & 0xFF) << 24);
	}
}
