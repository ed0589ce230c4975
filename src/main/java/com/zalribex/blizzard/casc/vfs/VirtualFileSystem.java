/*
 * Builds, at construction, a flat list of every entry in a TVFS root and in any roots nested
 * inside it. Root reads one root's header and walks its path table recursively, building each path
 * byte by byte. For each file it reads the spans from the VFS table and their encoding keys from
 * the content file table. When a single-span file's key matches one of rootKeys, its blob is read
 * from Storage and parsed as another Root under the file's path, so construction can read blobs.
 * PathResult then reads, streams or checks an entry's content through the same Storage.
 */
package com.zalribex.blizzard.casc.vfs;

import com.zalribex.blizzard.casc.nio.MalformedCASCStructureException;
import com.zalribex.blizzard.casc.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The files of a TVFS root: a prefix tree of paths, each leading to spans of content stored as
 * blobs. An entry whose blob is one of the storage's other TVFS roots is a folder of its own,
 * and its files are listed under its path.
 */
public class VirtualFileSystem
{
	private static final int TVFS_MAGIC = 0x54564653;
	private static final int FOLDER = 0x80000000;
	/**
	 * Paths are kept as raw bytes joined by this byte and are decoded only in getPath.
	 */
	private static final byte SEPARATOR = '\\';

	private final Storage storage;
	private final List<byte[]> rootKeys;
	/**
	 * Filled in walk order, so a nested root's own entry comes before its files.
	 */
	private final List<PathResult> entries = new ArrayList<>();

	/**
	 * @param root the decoded root
	 * @param rootKeys the encoding keys of the other TVFS roots that the root may hold
	 */
	public VirtualFileSystem(final Storage storage, final ByteBuffer root, final List<byte[]> rootKeys)
			throws IOException
	{
		this.storage = storage;
		this.rootKeys = rootKeys;
		// The top root starts from an empty path, so its entries have no leading separator.
		new Root(root).folder(new byte[0]);
	}

	/**
	 * @return every entry, nested roots and the files in them included
	 */
	public List<PathResult> getEntries()
	{
		return Collections.unmodifiableList(entries);
	}

	private static byte[] separate(final byte[] path)
	{
		// Adds at most one separator: an empty path stays empty, a path ending in one is returned
		// as is, and "a" becomes "a\".
		if (path.length == 0 || path[path.length - 1] == SEPARATOR)
		{
			return path;
		}
		final byte[] separated = Arrays.copyOf(path, path.length + 1);
		separated[path.length] = SEPARATOR;
		return separated;
	}

	private final class Root
	{
		private final ByteBuffer data;
		private final int keySize, pathTable, pathTableEnd, vfsTable, cftTable, cftOffsetSize;

		Root(final ByteBuffer data) throws MalformedCASCStructureException
		{
			this.data = data;
			if (data.limit() < 38 || data.getInt(0) != TVFS_MAGIC)
			{
				throw new MalformedCASCStructureException("not a TVFS root");
			}
			// Header, big-endian: magic, version, header size, key sizes, flags, then the offset
			// and size of the path, VFS and content file tables.
			keySize = data.get(6) & 0xff;
			pathTable = data.getInt(12);
			pathTableEnd = pathTable + data.getInt(16);
			vfsTable = data.getInt(20);
			cftTable = data.getInt(28);
			// An offset into the content file table takes as few bytes as the table's size does.
			final int cftSize = data.getInt(32);
			// For example, a 70000-byte table is larger than 0xFFFF, so its offsets take 3 bytes.
			cftOffsetSize = cftSize > 0xFFFFFF ? 4 : cftSize > 0xFFFF ? 3 : cftSize > 0xFF ? 2 : 1;
		}

		void folder(final byte[] path) throws IOException
		{
			folder(pathTable, pathTableEnd, path);
		}

		/**
		 * Reads the nodes from at to end. A node is an optional separator (0), a name (its length,
		 * then its bytes), an optional separator, and then either 0xFF and a 32-bit value or
		 * nothing, in which case the next node goes on with the same path. A value with its top
		 * bit set is a folder, whose size counts the value and its nodes; other values locate a
		 * file in the VFS table.
		 */
		private void folder(int at, final int end, final byte[] base) throws IOException
		{
			// Each node's path grows from base and goes back to base after a value, so sibling
			// nodes do not pick up each other's names.
			byte[] path = base;
			while (at < end)
			{
				if (data.get(at) == 0)
				{
					path = separate(path);
					at++;
				}
				if (at < end && (data.get(at) & 0xff) != 0xff)
				{
					final int length = data.get(at) & 0xff;
					final int start = path.length;
					// copyOf makes a new array, so paths already stored in entries are never
					// changed when a path grows later.
					path = Arrays.copyOf(path, start + length);
					for (int i = 0; i < length; i++)
					{
						path[start + i] = data.get(at + 1 + i);
					}
					at += 1 + length;
				}
				if (at < end && data.get(at) == 0)
				{
					path = separate(path);
					at++;
				}
				if (at < end && (data.get(at) & 0xff) == 0xff)
				{
					final int value = data.getInt(at + 1);
					at += 5;
					if ((value & FOLDER) != 0)
					{
						// The folder size counts from the value's first byte. With value
						// 0x80000015 read at at = 100, at becomes 105 and the end is 105 - 4 +
						// 0x15 = 122.
						final int folderEnd = at - 4 + (value & ~FOLDER);
						folder(at, folderEnd, path);
						at = folderEnd;
					}
					else
					{
						// A file's value is its offset into the VFS table.
						file(vfsTable + value, path);
					}
					path = base;
				}
			}
		}

		/**
		 * Reads a VFS table entry: the span count, then per span its offset in the file, its size,
		 * and where the content file table holds its encoding key.
		 */
		private void file(int at, final byte[] path) throws IOException
		{
			// The count is a single byte, so there are at most 255 spans; the reads below move at
			// past each span.
			final int spans = data.get(at++) & 0xff;
			final byte[][] keys = new byte[spans][keySize];
			final long[] sizes = new long[spans];
			for (int i = 0; i < spans; i++)
			{
				// Skips the 4-byte offset within the file and keeps the 4-byte span size as an
				// unsigned value.
				sizes[i] = data.getInt(at + 4) & 0xFFFFFFFFL;
				at += 8;
				int cft = 0;
				for (int j = 0; j < cftOffsetSize; j++)
				{
					// A big-endian offset of cftOffsetSize bytes into the content file table.
					cft = (cft << 8) | (data.get(at++) & 0xff);
				}
				for (int j = 0; j < keySize; j++)
				{
					keys[i][j] = data.get(cftTable + cft + j);
				}
			}
			// Only a single-span file can be a nested root.
			final boolean root = spans == 1 && isRoot(keys[0]);
			// Added before the recursion, so the root's entry comes before its files.
			entries.add(new PathResult(path, keys, sizes, root));
			if (root)
			{
				// Reads the whole nested root blob into memory and walks it with the file's path
				// plus a separator as the base.
				new Root(storage.read(keys[0], sizes[0])).folder(separate(path));
			}
		}

		private boolean isRoot(final byte[] key)
		{
			for (final byte[] rootKey : rootKeys)
			{
				// Compares only the first keySize bytes of each root key; a root key shorter than
				// that never matches.
				if (rootKey.length >= key.length && Arrays.equals(Arrays.copyOf(rootKey, key.length), key))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * An entry of the file system: its path and the blobs that hold its content.
	 */
	public class PathResult
	{
		private final byte[] path;
		private final byte[][] keys;
		private final long[] sizes;
		private final boolean tvfs;

		PathResult(final byte[] path, final byte[][] keys, final long[] sizes, final boolean tvfs)
		{
			this.path = path;
			this.keys = keys;
			this.sizes = sizes;
			this.tvfs = tvfs;
		}

		/**
		 * Reads the whole file into the buffer, from its position, or into a new buffer when the
		 * given one is null or too small.
		 *
		 * @param verify whether the stored bytes are checked against their checksums
		 * @return the buffer, positioned after the file
		 */
		public ByteBuffer readFile(ByteBuffer buffer, final boolean verify) throws IOException
		{
			final long size = getFileSize();
			if (size > Integer.MAX_VALUE)
			{
				throw new MalformedCASCStructureException("file too large for a buffer");
			}
			// A buffer that is too small is replaced, not grown, so the caller must use the buffer
			// this method returns.
			if (buffer == null || buffer.remaining() < size)
			{
				buffer = ByteBuffer.allocate((int) size);
			}
			for (int i = 0; i < keys.length; i++)
			{
				// Spans are read in order, each one appended at the buffer's current position.
				storage.getBlob(keys[i], sizes[i]).read(buffer, verify);
			}
			return buffer;
		}

		/**
		 * @return a stream of the file's content, or null when it is stored in several spans
		 */
		public InputStream openStream() throws IOException
		{
			return keys.length == 1 ? storage.getBlob(keys[0], sizes[0]).open() : null;
		}

		public boolean existsInStorage()
		{
			for (final byte[] key : keys)
			{
				if (!storage.hasBlob(key))
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * @return whether the entry has content
		 */
		public boolean isFile()
		{
			return keys.length > 0;
		}

		/**
		 * @return whether the entry is another TVFS root, whose files are listed apart
		 */
		public boolean isTVFS()
		{
			return tvfs;
		}

		/**
		 * @return the path, its parts joined by '\'
		 * @throws CharacterCodingException when the path is not valid UTF-8
		 */
		public String getPath() throws CharacterCodingException
		{
			// A new decoder reports malformed input instead of replacing it, which is why this
			// method can throw.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(path)).toString();
		}

		public byte[][] getPathFragments()
		{
			final List<byte[]> fragments = new ArrayList<>();
			int start = 0;
			// The loop runs up to path.length so the last fragment is added. "a\b" gives "a" and
			// "b", an empty path gives one empty fragment, and a trailing separator adds an empty
			// last fragment.
			for (int i = 0; i <= path.length; i++)
			{
				if (i == path.length || path[i] == SEPARATOR)
				{
					fragments.add(Arrays.copyOfRange(path, start, i));
					start = i + 1;
				}
			}
			return fragments.toArray(new byte[0][]);
		}

		public long getFileSize()
		{
			long size = 0;
			for (final long span : sizes)
			{
				size += span;
			}
			return size;
		}
	}
}
