/*
 * Maps path strings to their positions in a fixed list, matching ASCII letters case-insensitively
 * and treating '\\', '/' and ':' in a query as one separator. The constructor fills an
 * open-addressed int table whose entries pack a hash tag with the list index. Lookups hash the
 * query the same way, probe linearly, reject most slots by tag and confirm with a character
 * compare. Prefix and Query precompute rolling hashes so that a prefix plus a relative path can be
 * found without building the joined string; when either holds a non-ASCII character, lookup falls
 * back to the string-based path.
 */
package com.normerel.zalsalix.datasources;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PathIndex {
	/**
	 * Folding modes for hashing and comparing: EXACT keeps characters as they are, LETTERS lowers
	 * ASCII A-Z, and QUERY also turns separators into '\\'.
	 */
	private static final int EXACT = 0;
	private static final int LETTERS = 1;
	private static final int QUERY = 2;

	private final List<String> paths;
	// Open-addressed slots; each non-zero entry packs a hash tag above the (index + 1) bits.
	private final int[] table;
	/**
	 * Equal to capacity - 1; the capacity is a power of two, so hash & mask always picks a valid
	 * slot.
	 */
	private final int mask;
	private final int indexBits;
	private final int indexMask;
	private final int tagBits;
	/**
	 * Maps an index to its lowercased form, only for paths with non-ASCII characters; these are
	 * hashed and compared in EXACT mode against that form.
	 */
	private final Map<Integer, String> exotic = new HashMap<>();

	PathIndex(final List<String> paths) {
		this.paths = paths;
		// At least 16 and at least twice the path count, so the table is never more than half full
		// and every probe loop reaches an empty slot; 20 paths give 64.
		int capacity = 16;
		while (capacity < (paths.size() * 2)) {
			capacity <<= 1;
		}
		this.table = new int[capacity];
		this.mask = capacity - 1;
		// Enough bits to hold index + 1 up to paths.size() itself: 20 paths need 5 bits (mask 31),
		// which leaves 26 tag bits, so packed entries stay below 2^31.
		this.indexBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(paths.size()));
		this.indexMask = (int) ((1L << this.indexBits) - 1L);
		this.tagBits = Math.max(0, 31 - this.indexBits);
		for (int i = 0; i < paths.size(); i++) {
			final String path = paths.get(i);
			final boolean plain = isAscii(path);
			final String form = plain ? path : path.toLowerCase(Locale.ROOT);
			if (!plain) {
				this.exotic.put(i, form);
			}
			// ASCII paths are hashed with ASCII case folding, while non-ASCII ones hash their
			// already-lowered form unchanged.
			final int hash = mix(hash(null, form, form.length(), plain ? LETTERS : EXACT));
			final int tag = tag(hash);
			int slot = hash & this.mask;
			// Probing stops on an equal entry, so a duplicate path keeps the first index and later
			// copies are not stored.
			while ((this.table[slot] != 0)
					&& !matches(this.table[slot], tag, null, form, form.length(), plain ? LETTERS : EXACT)) {
				slot = (slot + 1) & this.mask;
			}
			if (this.table[slot] == 0) {
				this.table[slot] = (tag << this.indexBits) | (i + 1);
			}
		}
	}

	int size() {
		return this.paths.size();
	}

	int indexOf(final String path) {
		return indexOf(null, path);
	}

	int indexOf(final String prefix, String path) {
		// Non-ASCII input is lowered, with every '/' and ':' replaced by '\\', so that it can be
		// compared against the EXACT-mode forms of non-ASCII paths.
		if (!isAscii(path) || ((prefix != null) && !isAscii(prefix))) {
			path = path.toLowerCase(Locale.US).replace('/', '\\').replace(':', '\\');
		}
		// Length of the virtual string prefix + '\\' + path, trimmed of trailing separators;
		// prefix "a" with path "b/" starts at 4 and trims to 3.
		int length = (prefix == null ? 0 : prefix.length() + 1) + path.length();
		while ((length > 0) && isSeparator(charAt(prefix, path, length - 1), length - 1, prefix)) {
			length--;
		}
		if (!isAscii(path) || ((prefix != null) && !isAscii(prefix))) {
			final String combined = (prefix == null ? path : prefix + "\\" + path).substring(0, length)
					.toLowerCase(Locale.ROOT);
			// The joined string is built only here; the ASCII case below hashes in place through
			// charAt.
			return find(mix(hash(null, combined, combined.length(), EXACT)), null, combined, combined.length(), EXACT);
		}
		return find(mix(hash(prefix, path, length, QUERY)), prefix, path, length, QUERY);
	}

	/**
	 * Returns the list index, or -1 at the first empty slot; the tag check skips most string
	 * compares.
	 */
	private int find(final int hash, final String prefix, final String path, final int length, final int mode) {
		final int tag = tag(hash);
		int slot = hash & this.mask;
		while (true) {
			if (this.table[slot] == 0) {
				return -1;
			}
			if (matches(this.table[slot], tag, prefix, path, length, mode)) {
				return (this.table[slot] & this.indexMask) - 1;
			}
			slot = (slot + 1) & this.mask;
		}
	}

	private int tag(final int hash) {
		// Takes the top tagBits of the mixed hash; with no tag bits every tag is 0, and only the
		// string compare decides.
		return this.tagBits == 0 ? 0 : hash >>> (32 - this.tagBits);
	}

	private boolean matches(final int slot, final int tag, final String prefix, final String path, final int length,
			final int mode) {
		return ((slot >>> this.indexBits) == tag) && matches((slot & this.indexMask) - 1, prefix, path, length, mode);
	}

	int indexOf(final Prefix prefix, final Query query) {
		final String text = prefix == null ? null : prefix.text;
		// Combines the hashes as a polynomial: the prefix hash, which already ends in '\\', times
		// 31 to the query's length, plus the query hash, equals hash() in QUERY mode over the
		// joined string.
		if (query.plain && ((prefix == null) || prefix.plain)) {
			final int length = (prefix == null ? 0 : text.length() + 1) + query.length;
			final int hash = prefix == null ? query.hash : prefix.hash * query.power + query.hash;
			return find(mix(hash), text, query.path, length, QUERY);
		}
		// Non-ASCII or all-separator queries take the string path, which trims and lowers them
		// itself.
		return indexOf(text, query.path);
	}

	String get(final int index) {
		return this.paths.get(index);
	}

	private static char charAt(final String prefix, final String path, final int index) {
		if (prefix == null) {
			return path.charAt(index);
		}
		if (index < prefix.length()) {
			return prefix.charAt(index);
		}
		if (index == prefix.length()) {
			return '\\';
		}
		return path.charAt(index - prefix.length() - 1);
	}

	/**
	 * '\\' counts anywhere, but '/' and ':' count only past the joining backslash, so those
	 * characters inside the prefix stay literal.
	 */
	private static boolean isSeparator(final char character, final int index, final String prefix) {
		return (character == '\\') || (((prefix == null) || (index > prefix.length()))
				&& ((character == '/') || (character == ':')));
	}

	private static char fold(final String prefix, final String path, final int index, final int mode) {
		final char character = charAt(prefix, path, index);
		if (mode == EXACT) {
			return character;
		}
		if ((mode == QUERY) && isSeparator(character, index, prefix)) {
			return '\\';
		}
		return fold(character);
	}

	private static int hash(final String prefix, final String path, final int length, final int mode) {
		int hash = 0;
		for (int i = 0; i < length; i++) {
			hash = (hash * 31) + fold(prefix, path, i, mode);
		}
		return hash;
	}

	private boolean matches(final int entry, final String prefix, final String path, final int length,
			final int queryMode) {
		// Non-ASCII paths are compared by their lowered form as it is, while ASCII ones are
		// case-folded character by character.
		final String custom = this.exotic.isEmpty() ? null : this.exotic.get(entry);
		final String value = custom == null ? this.paths.get(entry) : custom;
		if (value.length() != length) {
			return false;
		}
		final boolean lowerValue = custom == null;
		for (int i = 0; i < length; i++) {
			char left = value.charAt(i);
			if (lowerValue) {
				left = fold(left);
			}
			final char right = fold(prefix, path, i, queryMode);
			if (left != right) {
				return false;
			}
		}
		return true;
	}

	private static char fold(final char character) {
		return (character >= 'A') && (character <= 'Z') ? (char) (character + ('a' - 'A')) : character;
	}

	private static boolean isAscii(final String text) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) >= 0x80) {
				return false;
			}
		}
		return true;
	}

	// Multiplicative (golden ratio) scrambling so that nearby hashes spread across the table.
	private static int mix(final int value) {
		final int mixed = value * 0x9E3779B9;
		// The xor folds high bits into the low bits that choose the slot.
		return mixed ^ (mixed >>> 15);
	}

	static final class Prefix {
		final String text;
		final boolean plain;
		final int hash;

		Prefix(final String text) {
			this.text = text;
			this.plain = isAscii(text);
			int value = 0;
			for (int i = 0; i < text.length(); i++) {
				value = (value * 31) + fold(text.charAt(i));
			}
			// Ends with the joining '\\' so that indexOf(Prefix, Query) can extend the hash
			// directly; for example "C" gives 99 * 31 + 92 = 3161.
			this.hash = (value * 31) + '\\';
		}
	}

	static final class Query {
		final String path;
		final boolean plain;
		final int length;
		final int hash;
		final int power;
		final int normalizedHash;

		Query(final String path) {
			this.path = path;
			boolean plain = true;
			int normalized = 0;
			int stableHash = 0;
			int stablePower = 1;
			int stableLength = 0;
			int hash = 0;
			int power = 1;
			boolean separator = false;
			for (int i = 0, length = path.length(); i < length; i++) {
				final char character = path.charAt(i);
				// Stops at the first non-ASCII character, and indexOf(Prefix, Query) then falls
				// back to the string path.
				if (character >= 0x80) {
					plain = false;
					break;
				}
				separator = (character == '\\') || (character == '/') || (character == ':');
				final char folded = separator ? '\\' : fold(character);
				normalized = (normalized * 31) + folded;
				hash = (hash * 31) + folded;
				power *= 31;
				// Trailing separators are left out of the hash, length and power.
				if (!separator) {
					stableHash = hash;
					stablePower = power;
					stableLength = i + 1;
				}
			}
			// An empty or all-separator query is not plain, since trimming would then reach into
			// the joining backslash and the prefix; "A/b/" gives length 3, hash 96167 over "a\\b"
			// and power 29791 = 31^3.
			this.plain = plain && stableLength > 0;
			this.length = stableLength;
			this.hash = stableHash;
			this.power = stablePower;
			// Covers every character, trailing separators included, or is 0 when any character is
			// non-ASCII.
			this.normalizedHash = plain ? normalized : 0;
		}
	}
}
