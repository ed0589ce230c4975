/*
 * Builds a CASC install on disk for tests from a map of paths to contents. write sorts the files
 * into a main root and one TVFS root per ".w3mod" folder. It then stores each file, each mod root,
 * the main root and the encoding file through store, which appends BLTE blobs to one buffer and
 * index entries to another and records each blob's encoding key in lastKey. The config text grows
 * as keys become known. The build config is therefore hashed and written only after every blob
 * exists, and .build.info, which names it, is written last.
 */
package com.zalribex.blizzard.casc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Test helper: writes a tiny CASC install into a folder. .build.info names one active build of
 * product w3, version 1.32.10.18820, with enUS text; its build config names the encoding file and
 * a TVFS root; Data/data holds one index file and data.000 with every blob in BLTE form, a plain
 * bank and a zlib bank each.
 */
public final class TinyCascTree
{
	/**
	 * Contents of data.000; its current size is the offset store gives the next blob.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	/**
	 * Index entries of 18 bytes each, little-endian apart from the offset; 64 KiB holds a little
	 * over 3600 of them.
	 */
	private final ByteBuffer index = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
	/**
	 * Build config text; write appends the vfs, root and encoding lines as each key is produced.
	 */
	private final StringBuilder config = new StringBuilder("# Build Configuration\n\n");

	private TinyCascTree()
	{
	}

	/**
	 * Writes the files, keyed by paths such as "war3.w3mod\\units\\unitdata.slk". A first segment
	 * ending in ".w3mod" becomes a TVFS root of its own. The files named in notLocal are listed,
	 * but their data is left out of the index, as if not downloaded yet.
	 */
	public static void write(final Path folder, final Map<String, byte[]> files, final String... notLocal)
			throws IOException
	{
		final TinyCascTree tree = new TinyCascTree();
		// Holds files outside any .w3mod folder, plus one entry per mod root, keyed by path;
		// TreeMap keeps the TVFS output sorted and repeatable.
		final Map<String, Object[]> root = new TreeMap<>();
		final Map<String, Map<String, Object[]>> mods = new TreeMap<>();
		for (final Map.Entry<String, byte[]> file : files.entrySet())
		{
			final String path = file.getKey();
			// Each entry is {encoding key, content size}, the shape tvfs expects. A path listed in
			// notLocal is still written to data.000 but gets no index entry.
			final Object[] entry = { tree.store(file.getValue(), !Arrays.asList(notLocal).contains(path)),
					file.getValue().length };
			final int slash = path.indexOf('\\');
			if (slash > 0 && path.substring(0, slash).endsWith(".w3mod"))
			{
				mods.computeIfAbsent(path.substring(0, slash), k -> new TreeMap<>()).put(path.substring(slash + 1), entry);
			}
			else
			{
				root.put(path, entry);
			}
		}
		for (final Map.Entry<String, Map<String, Object[]>> mod : mods.entrySet())
		{
			final byte[] tvfs = tvfs(mod.getValue());
			root.put(mod.getKey(), new Object[] { tree.store(tvfs, true), tvfs.length });
			// The number after vfs- is root's size just after this mod was added, so one plain
			// file plus one mod gives vfs-2. lastKey holds the mod root's encoding key from the
			// store call on the line above.
			tree.config.append("vfs-" + root.size() + " = " + hex(md5(tvfs)) + " " + hex(tree.lastKey) + "\n");
		}
		// Mod roots were put into root first, so the main TVFS lists them as entries alongside the
		// plain files.
		final byte[] tvfs = tvfs(root);
		// root gets only the content key, the MD5 of the unencoded TVFS bytes; vfs-root pairs that
		// key with the encoding key.
		tree.config.append("root = " + hex(md5(tvfs)) + "\n");
		tree.config.append("vfs-root = " + hex(md5(tvfs)) + " " + hex(tree.store(tvfs, true)) + "\n");
		// The encoding file maps the root's content key to its encoding key, in one 1 KiB page.
		final ByteBuffer encoding = ByteBuffer.allocate(22 + 32 + 1024);
		encoding.put((byte) 'E').put((byte) 'N').put((byte) 1).put((byte) 16).put((byte) 16).putShort((short) 1)
				.putShort((short) 1).putInt(1).putInt(0).put((byte) 0).putInt(0);
		// The page index holds the page's first content key and a zeroed checksum. The page's one
		// entry gives key count 1, the size and both keys. tree.lastKey must still be the root's
		// encoding key from the store on the vfs-root line, so no store may run between the two.
		encoding.put(md5(tvfs)).put(new byte[16]).put((byte) 1).put((byte) 0).putInt(tvfs.length).put(md5(tvfs))
				.put(tree.lastKey);
		// The encoding file is hashed over all 1078 bytes, zero padding included, and stored like
		// any other blob.
		tree.config.append("encoding = " + hex(md5(encoding.array())) + " " + hex(tree.store(encoding.array(), true))
				+ "\n");

		final byte[] configText = tree.config.toString().getBytes(StandardCharsets.UTF_8);
		// The build key is the MD5 of the config text, so the config must be complete by now. Its
		// file sits under two folders named by the first two hex pairs: key ab12... goes to
		// Data/config/ab/12/ab12....
		final String buildKey = hex(md5(configText));
		final Path configFile = folder.resolve("Data/config/" + buildKey.substring(0, 2) + "/"
				+ buildKey.substring(2, 4) + "/" + buildKey);
		Files.createDirectories(configFile.getParent());
		Files.write(configFile, configText);
		Files.createDirectories(folder.resolve("Data/data"));
		Files.write(folder.resolve("Data/data/data.000"), tree.data.toByteArray());
		// Index: a header block (version 7, bucket 0, 4 size bytes, 5 offset bytes, 9 key bytes,
		// 30 offset bits), padding to 16 bytes, then the entries block.
		final int entries = tree.index.position();
		final ByteBuffer idx = ByteBuffer.allocate(40 + entries).order(ByteOrder.LITTLE_ENDIAN);
		idx.putInt(16).putInt(0).putShort((short) 7).put(new byte[] { 0, 0, 4, 5, 9, 30 }).putLong(1L << 30);
		// The 24 header bytes are padded to 32. The entries block then opens with its length and a
		// zero hash, which gives the 40 bytes added to the entries.
		idx.position(32);
		idx.putInt(entries).putInt(0).put(tree.index.array(), 0, entries);
		Files.write(folder.resolve("Data/data/0000000001.idx"), idx.array());
		// One header row naming each column and its type, then one data row: Active is 1, and the
		// same key serves as both build key and CDN key.
		Files.write(folder.resolve(".build.info"), ("Branch!STRING:0|Active!DEC:1|Build Key!HEX:16|CDN Key!HEX:16"
				+ "|CDN Path!STRING:0|Tags!STRING:0|Version!STRING:0|Product!STRING:0\n" + "eu|1|" + buildKey + "|"
				+ buildKey + "|tpr/war3|Windows x86_64 EU? enUS speech?:enUS text?:|1.32.10.18820|w3\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encoding key from the most recent store call; write reads it right after stores whose return
	 * value it doesn't keep.
	 */
	private byte[] lastKey;

	/**
	 * Appends content to data.000 as a BLTE blob, indexed when local, and returns its encoding key
	 * (the MD5 of its BLTE header).
	 */
	private byte[] store(final byte[] content, final boolean local)
	{
		// The first half is kept as a plain 'N' bank and the rest is deflated into a 'Z' bank. For
		// 31 bytes, half is 15, giving a 16-byte plain bank and 16 bytes to deflate. Empty content
		// still yields two banks: a one-byte plain bank and a deflated empty stream.
		final int half = content.length / 2;
		final Deflater deflater = new Deflater();
		deflater.setInput(content, half, content.length - half);
		deflater.finish();
		// The buffer is the input length plus 64 bytes of headroom for zlib framing.
		final byte[] zlib = new byte[content.length + 64];
		final byte[][] banks = { bank('N', content, 0, half), bank('Z', zlib, 0, deflater.deflate(zlib)) };
		deflater.end();
		final ByteBuffer blte = ByteBuffer.allocate(12 + 48 + banks[0].length + banks[1].length);
		// Header size 60 is 12 fixed bytes plus two 24-byte chunk entries. Each entry gives the
		// bank's stored length including its mode byte, its unpacked length and its MD5.
		blte.putInt(0x424C5445).putInt(60).putInt(0x0F000002);
		blte.putInt(banks[0].length).putInt(half).put(md5(banks[0]));
		blte.putInt(banks[1].length).putInt(content.length - half).put(md5(banks[1]));
		// The encoding key covers only these 60 header bytes, which already carry each bank's MD5,
		// so a changed bank still shows up as a hash mismatch.
		lastKey = md5(Arrays.copyOf(blte.array(), 60));
		blte.put(banks[0]).put(banks[1]);
		// The offset is taken before anything is written, so it points at the 30-byte blob header,
		// not at the BLTE data.
		final int offset = data.size();
		if (local)
		{
			// Entry: 9 key bytes, the data file and offset in 5 big-endian bytes, the size.
			index.put(lastKey, 0, 9).put((byte) 0).order(ByteOrder.BIG_ENDIAN).putInt(offset)
					.order(ByteOrder.LITTLE_ENDIAN).putInt(30 + blte.capacity());
		}
		// Blob header: the key reversed, the size, flags and two checksums.
		final ByteBuffer header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
		// The bytes after the reversed key and the size stay zero, leaving the flags and both
		// checksums empty. The recorded size counts these 30 bytes plus the BLTE data.
		for (int i = 15; i >= 0; i--)
		{
			header.put(lastKey[i]);
		}
		header.putInt(30 + blte.capacity());
		data.write(header.array(), 0, 30);
		data.write(blte.array(), 0, blte.capacity());
		return lastKey;
	}

	/**
	 * A bank is its mode byte followed by length bytes copied from bytes, starting at from.
	 */
	private static byte[] bank(final char mode, final byte[] bytes, final int from, final int length)
	{
		final byte[] bank = new byte[1 + length];
		bank[0] = (byte) mode;
		System.arraycopy(bytes, from, bank, 1, length);
		return bank;
	}

	/**
	 * A TVFS root listing entries, by path, of {encoding key, size}: one span each, no content
	 * keys.
	 */
	@SuppressWarnings("unchecked")
	private static byte[] tvfs(final Map<String, Object[]> files) throws IOException
	{
		// Each CFT entry is 13 bytes, so a VFS entry needs two bytes for its CFT offset once the
		// table passes 255 bytes. 19 files give 247 bytes and one-byte offsets; 20 files give 260
		// bytes and two-byte offsets.
		final int width = files.size() * 13 > 0xFF ? 2 : 1;
		final ByteBuffer vfs = ByteBuffer.allocate(files.size() * (9 + width));
		final ByteBuffer cft = ByteBuffer.allocate(files.size() * 13);
		// Nested TreeMaps mirror the backslash-separated folders; a leaf holds the VFS offset of
		// its entry.
		final Map<String, Object> tree = new TreeMap<>();
		for (final Map.Entry<String, Object[]> file : files.entrySet())
		{
			Map<String, Object> folder = tree;
			final String[] names = file.getKey().split("\\\\");
			for (int i = 0; i < names.length - 1; i++)
			{
				folder = (Map<String, Object>) folder.computeIfAbsent(names[i], k -> new TreeMap<>());
			}
			// The leaf takes the VFS position before its entry is written, so the path table
			// points at the start of that entry.
			folder.put(names[names.length - 1], vfs.position());
			// VFS entry: one span, content offset 0, the file's size, then its CFT offset in width
			// bytes, high byte first when there are two.
			vfs.put((byte) 1).putInt(0).putInt((Integer) file.getValue()[1]);
			vfs.put(width == 2 ? new byte[] { (byte) (cft.position() >> 8), (byte) cft.position() }
					: new byte[] { (byte) cft.position() });
			// CFT entry: the first 9 bytes of the encoding key, matching the 9-byte key size in
			// the header, then four zero bytes.
			cft.put((byte[]) file.getValue()[0], 0, 9).putInt(0);
		}
		final byte[] paths = paths(tree);
		final ByteBuffer out = ByteBuffer.allocate(38 + paths.length + vfs.capacity() + cft.capacity());
		// The 38-byte header gives each table's offset and size: the path table at 38, the VFS
		// table right after it, and the CFT after that.
		out.putInt(0x54564653).put((byte) 1).put((byte) 38).put((byte) 9).put((byte) 9).putInt(0);
		out.putInt(38).putInt(paths.length).putInt(38 + paths.length).putInt(vfs.capacity());
		out.putInt(38 + paths.length + vfs.capacity()).putInt(cft.capacity()).putShort((short) 3);
		return out.put(paths).put(vfs.array()).put(cft.array()).array();
	}

	/** The path table: per node its name, then a folder's size and nodes or a file's VFS offset. */
	@SuppressWarnings("unchecked")
	private static byte[] paths(final Map<String, Object> folder) throws IOException
	{
		// Nodes are written in sorted name order, each name preceded by its length in one byte.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (final Map.Entry<String, Object> node : folder.entrySet())
		{
			final byte[] name = node.getKey().getBytes(StandardCharsets.UTF_8);
			out.write(name.length);
			out.write(name);
			if (node.getValue() instanceof Map)
			{
				final byte[] nodes = paths((Map<String, Object>) node.getValue());
				out.write(new byte[] { 0, -1 });
				// A folder's value has the top bit set and counts its own 4 bytes plus its nodes,
				// so 20 bytes of nodes give 0x80000018.
				out.write(ByteBuffer.allocate(4).putInt(0x80000000 | (4 + nodes.length)).array());
				out.write(nodes);
			}
			else
			{
				// A file is one marker byte followed by its 4-byte big-endian VFS offset.
				out.write(-1);
				out.write(ByteBuffer.allocate(4).putInt((Integer) node.getValue()).array());
			}
		}
		return out.toByteArray();
	}

	private static byte[] md5(final byte[] bytes)
	{
		try
		{
			// Every Java platform must support MD5, so the catch only wraps the checked exception.
			return MessageDigest.getInstance("MD5").digest(bytes);
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(final byte[] bytes)
	{
		final StringBuilder hex = new StringBuilder();
		for (final byte b : bytes)
		{
			// Each byte gives two lower-case hex digits; negative bytes print as their unsigned
			// value, so -1 gives ff.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
