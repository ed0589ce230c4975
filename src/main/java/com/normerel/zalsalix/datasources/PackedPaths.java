package com.normerel.zalsalix.datasources;

import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * A list of paths, packed.
 *
 * <p>
 * Within a block each path is stored as the count of leading bytes it has in
 * common with its predecessor followed by the bytes it adds. The first path of
 * every block is stored whole, so any block can be decoded on its own.
 */
final class PackedPaths extends AbstractList<String> implements RandomAccess {
	private static final int BLOCK_BITS = 4;
	/**
	 * Paths per independently-decodable block.
	 */
	private static final int BLOCK = 1 << BLOCK_BITS;

	private final byte[] bytes;
	private final int[] blockStarts;
	private final int size;
	// The longest path, to size the decode buffer. A path can be longer than any
	// other and still share most of it, so we cannot get by with a buffer of the
	// *previous* length.
	private final int longest;

	private PackedPaths(byte[] bytes, int[] blockStarts, int size, int longest) {
		this.bytes = bytes;
		this.blockStarts = blockStarts;
		this.size = size;
		this.longest = longest;
	}

	public static PackedPaths of(List<String> paths) {
		final Builder builder = new Builder(paths.size());
		for (String path : paths) {
			builder.add(path);
		}
		return builder.build();
	}

	@Override
	public String get(int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		// Rounds down to the start of the block, then decodes forward. For index 37, decoding
		// starts at 32 and skips 5 paths.
		final Reader reader = new Reader(index & ~(BLOCK - 1));
		for (int skipped = index & (BLOCK - 1); skipped > 0; skipped--) {
			reader.next();
		}
		return reader.next();
	}

	@Override
	public Iterator<String> iterator() {
		return new Iterator<String>() {
			private int index;
			private final Reader reader = new Reader(0);

			@Override
			public boolean hasNext() {
				return this.index < PackedPaths.this.size;
			}

			@Override
			public String next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// One Reader walks every block in turn. Blocks are stored back to back, and each
				// first path resets the shared prefix.
				this.index++;
				return this.reader.next();
			}
		};
	}

	@Override
	public int size() {
		return this.size;
	}

	/**
	 * Decodes paths in order, starting at the beginning of a block, reusing its
	 * buffer between calls.
	 */
	private final class Reader {
		private final byte[] path = new byte[PackedPaths.this.longest];
		private int index;
		private int position;
		private int length;

		public Reader(int firstIndex) {
			this.index = firstIndex;
			final int block = firstIndex >> BLOCK_BITS;
			// The block can be one past the end, as for an empty list's iterator. There is nothing
			// to read there.
			this.position = block < PackedPaths.this.blockStarts.length ? PackedPaths.this.blockStarts[block]
					: PackedPaths.this.bytes.length;
		}

		/**
		 * Little-endian varint: 7 bits per byte, with the high bit set while more bytes follow.
		 * For example, 300 is stored as 0xAC 0x02.
		 */
		private int readCount() {
			int value = 0;
			int shift = 0;
			int b;
			final byte[] data = PackedPaths.this.bytes;
			do {
				b = data[this.position++];
				value |= (b & 0x7f) << shift;
				shift += 7;
			} while ((b & 0x80) != 0);
			return value;
		}

		public String next() {
			final byte[] data = PackedPaths.this.bytes;
			// The delta is measured against the previous entry, but the first entry of a
			// block has no valid predecessor: the previous block ends on its own last
			// path. Be explicit instead of relying on stale buffer contents lining up.
			final int common = this.index % BLOCK == 0 ? 0 : readCount();
			final int added = readCount();
			// Bytes before `common` still hold the previous path's prefix, which is why paths must
			// be decoded in order from a block start.
			System.arraycopy(data, this.position, this.path, common, added);
			this.position += added;
			this.length = common + added;
			this.index++;
			return new String(this.path, 0, this.length, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Accumulates paths one at a time.
	 */
	static final class Builder {
		private byte[] bytes = new byte[1 << 16];
		private int[] blockStarts;
		private int used;
		private int count;
		private byte[] last = new byte[0];
		private int longest;

		public Builder(int expected) {
			// One slot per started block plus one spare. For 40 expected paths that gives 3 slots,
			// and for none it gives 2.
			this.blockStarts = new int[(Math.max(BLOCK, expected) >> BLOCK_BITS) + 1];
		}

		private void ensure(int extra) {
			if (this.used + extra > this.bytes.length) {
				// Grows at least twofold, so repeated adds copy the array only a logarithmic
				// number of times.
				this.bytes = Arrays.copyOf(this.bytes, Math.max(this.bytes.length << 1, this.used + extra));
			}
		}

		private void writeCount(int value) {
			int remaining = value;
			while ((remaining & ~0x7f) != 0) {
				this.bytes[this.used++] = (byte) ((remaining & 0x7f) | 0x80);
				remaining >>>= 7;
			}
			this.bytes[this.used++] = (byte) remaining;
		}

		public void add(String path) {
			final byte[] utf8 = path.getBytes(StandardCharsets.UTF_8);
			final int common;
			if (this.count % BLOCK == 0) {
				if ((this.count >> BLOCK_BITS) >= this.blockStarts.length) {
					this.blockStarts = Arrays.copyOf(this.blockStarts, this.blockStarts.length << 1);
				}
				this.blockStarts[this.count >> BLOCK_BITS] = this.used;
				common = 0;
			} else {
				int i = 0;
				final int limit = Math.min(utf8.length, this.last.length);
				// The prefix is compared on UTF-8 bytes and may split a multi-byte character. This
				// is harmless, because the reader joins the bytes before decoding.
				while (i < limit && utf8[i] == this.last[i]) {
					i++;
				}
				common = i;
			}
			final int added = utf8.length - common;
			// Each count takes at most five bytes of varint: two of them, plus the bytes.
			ensure(added + 10);
			// Only written where `next` will read one back, so no byte is wasted on the
			// first path of every block.
			if (this.count % BLOCK != 0) {
				writeCount(common);
			}
			writeCount(added);
			System.arraycopy(utf8, common, this.bytes, this.used, added);
			this.used += added;
			this.last = utf8;
			this.longest = Math.max(this.longest, utf8.length);
			this.count++;
		}

		public PackedPaths build() {
			// Rounds up to whole blocks: 33 paths use 3 blocks and trim the spare slots.
			final int end = (this.count + BLOCK - 1) >> BLOCK_BITS;
			return new PackedPaths(Arrays.copyOf(this.bytes, this.used), Arrays.copyOf(this.blockStarts, end),
					this.count, this.longest);
		}

		public int size() {
			return this.count;
		}
	}
}
