package net.zalsalix.lan.maps;

import java.util.Locale;

import net.zalsalix.lan.protocol.LanData;

/**
 * The rules of what a map is allowed to be, in one place.
 *
 * <p>Map names, sizes and bytes come from other machines and are checked here
 * before they are used.
 */
public final class MapRules {

	/** No map is allowed to demand more than this before we have looked at it. */
	public static final int MAX_SIZE = 128 * 1024 * 1024;

	/**
	 * 1024 bytes reach past 0x208, the most that checkHeader reads when an archive follows the map
	 * header.
	 */
	public static final int HEADER_BYTES = 1024;

	/** Windows device names. A file called CON cannot be created on that filesystem. */
	private static final String[] RESERVED = {
			"CON", "PRN", "AUX", "NUL",
			"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
			"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
	};

	private MapRules() {}

	/**
	 * @return null if the name is safe to display, compare, and place on disk -
	 *         otherwise a reason.
	 */
	public static String checkName(final String name) {
		if (name == null || name.isEmpty()) {
			return "empty name";
		}
		if (name.length() > 64) {
			return "name too long";
		}
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			// Control characters and DEL.
			if (c < 0x20 || c == 0x7f) {
				return "illegal character in name";
			}
			// Either separator on every platform, regardless of the local one.
			if ("/\\:*?\"<>|".indexOf(c) >= 0) {
				return "illegal character in name";
			}
		}
		// Windows trims trailing dots and spaces, so such a name would not survive the round trip.
		if (name.contains("..") || name.startsWith(".") || name.startsWith(" ")
				|| name.endsWith(".") || name.endsWith(" ")) {
			return "illegal name";
		}
		final String lower = name.toLowerCase(Locale.ROOT);
		if (!lower.endsWith(".w3x") && !lower.endsWith(".w3m")) {
			return "not a map file";
		}
		// The stem is everything before the first dot. "con.w3x" and "con.x.w3x" both give "CON"
		// and are refused.
		final String stem = name.substring(0, name.indexOf('.')).toUpperCase(Locale.ROOT);
		for (final String reserved : RESERVED) {
			if (stem.equals(reserved)) {
				return "reserved name";
			}
		}
		return null;
	}

	/**
	 * @return null if a remote-supplied offer is worth further attention
	 */
	public static String checkInfo(final LanData.MapInfo info) {
		final String name = checkName(info.name);
		if (name != null) {
			return name;
		}
		// The upper bound is 134,217,728 bytes.
		if (info.size <= 0 || info.size > MAX_SIZE) {
			return "bad size";
		}
		if (info.sha256.length != 32) {
			return "no hash";
		}
		return null;
	}

	/**
	 * @return null if these opening bytes are an MPQ, directly or after a
	 *         512-byte map header.
	 */
	public static String checkHeader(final byte[] head, final int length) {
		if (length >= 4 && isMpq(head, 0, length)) {
			return null;
		}
		// A map header may come first, with the archive following at 512 bytes.
		if (length >= 4 && head[0] == 'H' && head[1] == 'M' && head[2] == '3' && head[3] == 'W') {
			// 0x200 is 512, where the archive follows that header.
			return isMpq(head, 0x200, length) ? null : "no MPQ archive after the map header";
		}
		return "not an MPQ archive";
	}

	private static boolean isMpq(final byte[] head, final int at, final int length) {
		// Needs the 4-byte signature and the 4-byte header size, 8 bytes in all from the given
		// position.
		if (length < at + 8) {
			return false;
		}
		if (head[at] != 'M' || head[at + 1] != 'P' || head[at + 2] != 'Q' || head[at + 3] != 0x1a) {
			return false;
		}
		// A little-endian unsigned 32-bit value: the bytes 20 00 00 00 read as 32.
		final long headerSize = (head[at + 4] & 0xffL) | ((head[at + 5] & 0xffL) << 8)
				| ((head[at + 6] & 0xffL) << 16) | ((head[at + 7] & 0xffL) << 24);
		return headerSize >= 32 && headerSize <= 4096;
	}
}
