/*
 * Compresses decoded textures to ETC2/EAC mip levels and caches the results on disk, keyed by
 * path, data length, checksum and mip count. transcode first asks cacheFile for a cache path,
 * which resolves the cache folder once through folder(); folder() also queues a trim on the writer
 * thread. On a cache hit, read returns the stored mips. Otherwise the Decoder runs, small textures
 * are declined, encode compresses the levels, and queueWrite stores them. Cache writes run on one
 * daemon thread unless too many bytes are pending, and read and write share the MAGIC/VERSION
 * header.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

import com.badlogic.gdx.Gdx;
import com.normerel.zalsalix.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

/**
 * Transcodes textures to ETC2/EAC and keeps the results in a disk cache, with
 * cache location and trimming, cache files, and an asynchronous writer.
 */
public final class TextureTranscoder {
	private static final String PROPERTY_FOLDER = "zalsalix.textureCache";
	/**
	 * Cache size limit of 3 GiB; trim cuts the cache back below 90% of this.
	 */
	private static final long MAX_CACHE_BYTES = 3L << 30;
	private static final int MAGIC = 0x58545357; // "XTSW"
	/**
	 * Part of the cache key and the file header, so changing it both misses and rejects every
	 * existing file.
	 */
	static final int VERSION = 1;
	/**
	 * transcode declines a texture whose larger top-level side is below this, for example 64x64.
	 */
	static final int MIN_SIZE = 128;
	/**
	 * Limit of 8 MiB on bytes queued to WRITER but not yet written.
	 */
	private static final long MAX_PENDING_WRITE_BYTES = 8L << 20;

	public interface Decoder {
		MipLevels decode() throws IOException;
	}

	private static File folder;
	private static boolean folderTried;
	/**
	 * A single thread runs the trim and the queued writes in the order they were queued; as a
	 * daemon thread it does not keep the JVM alive.
	 */
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
		final Thread t = new Thread(r, "texture-cache-writer");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicLong PENDING_WRITE_BYTES = new AtomicLong();

	private TextureTranscoder() {
	}

	/**
	 * Builds the key "VERSION|path|length|crc|mipLevels", with the path lowercased and '/' turned
	 * into '\\'. For example, "Textures/Foo.blp" and "textures\\foo.blp" with the same bytes map
	 * to the same file. The SHA-1 hex of the key gives a two-character shard folder, and the
	 * remaining 38 characters plus ".tx" give the file name. Returns null when caching is off or
	 * SHA-1 is unavailable.
	 */
	private static File cacheFile(final String path, final byte[] data, final int mipLevels) {
		final File root = folder();
		if (root == null) {
			return null;
		}
		final CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		final String key = VERSION + "|" + path.toLowerCase(Locale.ROOT).replace('/', '\\') + "|" + data.length + "|"
				+ crc.getValue() + "|" + mipLevels;
		try {
			final byte[] sha = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder();
			for (final byte b : sha) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			final File shard = new File(root, hex.substring(0, 2));
			return new File(shard, hex.substring(2) + ".tx");
		}
		catch (final NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** Root of the cache, or null when disabled/unavailable. */
	public static File cacheFolder() {
		return folder();
	}

	/**
	 * Builds compressed mipmap storage for one already-decoded texture.
	 */
	public static CompressedMips encode(final MipLevels levels, final boolean fullAtlasGrid) {
		// Only level 0 decides on alpha, and the loop below reuses this same array for level 0.
		final byte[] top = levels.getArray(0);
		final int format;
		if (fullAtlasGrid) {
			format = 37490; // GL_COMPRESSED_RG11_EAC
		}
		else if (hasAlpha(top)) {
			format = 37496; // GL_COMPRESSED_RGBA8_ETC2_EAC
		}
		else {
			format = 37492; // GL_COMPRESSED_RGB8_ETC2
		}

		final CompressedMips mips = new CompressedMips(format);
		final int count = levels.count();
		final byte[][] rgba = new byte[count][];
		final int[] widths = new int[count];
		final int[] heights = new int[count];

		for (int level = 0; level < count; level++) {
			widths[level] = levels.getWidth(level);
			heights[level] = levels.getHeight(level);
			rgba[level] = level == 0 ? top : levels.getArray(level);
		}

		// Encoder mode: 2 = EAC RG11, 1 = ETC2 with EAC alpha, 0 = ETC2 RGB
		final int encodeMode = format == 37490 ? 2 : format == 37496 ? 1 : 0;
		// ETC2 RGB uses 8 bytes per 4x4 block, while the EAC RG11 and RGBA8 formats use 16.
		final int blockBytes = encodeMode == 0 ? 8 : 16;
		final byte[][] levelsOut = Etc2Encoder.encodeLevels(rgba, widths, heights, blockBytes, encodeMode);
		for (int level = 0; level < count; level++) {
			mips.add(widths[level], heights[level], levelsOut[level]);
		}
		return mips;
	}

	/**
	 * Synchronized, and tried at most once: a disabled setting, a failed mkdirs or an exception
	 * leaves folder null, and later calls return null without retrying. A property of "off" in any
	 * case disables the cache. A null or empty property uses the local "texture-cache" folder, and
	 * any other value is used as a path.
	 */
	private static synchronized File folder() {
		if (!folderTried) {
			folderTried = true;
			final String configured = System.getProperty(PROPERTY_FOLDER);
			try {
				if (configured != null && configured.equalsIgnoreCase("off")) {
					return null;
				}
				final File candidate = configured == null || configured.isEmpty()
						? Gdx.files.local("texture-cache").file() : new File(configured);
				if (candidate.isDirectory() || candidate.mkdirs()) {
					folder = candidate;
					// The trim is queued on the writer before any write that a later cacheFile
					// call could queue.
					WRITER.execute(() -> trim(candidate));
				}
			}
			catch (final RuntimeException e) {
				Log.warn("No texture cache folder: " + e);
			}
		}
		return folder;
	}

	private static boolean hasAlpha(final byte[] rgba) {
		// Checks every fourth byte starting at index 3, the alpha channel of RGBA. Any value other
		// than 255 means alpha is present, and an empty array gives false.
		for (int i = 3; i < rgba.length; i += 4) {
			if ((rgba[i] & 0xFF) != 0xFF) {
				return true;
			}
		}
		return false;
	}

	private static void queueWrite(final File file, final CompressedMips value) {
		final long bytes = value.byteCount();
		// For example, with 7 MiB pending, a 2 MiB value brings the total to 9 MiB, which is over
		// the limit, so the calling thread writes the file itself. In both branches the count is
		// released in finally, even if the write fails.
		if (PENDING_WRITE_BYTES.addAndGet(bytes) > MAX_PENDING_WRITE_BYTES) {
			try {
				write(file, value); // backpressure: the caller writes instead of queueing more
			}
			finally {
				PENDING_WRITE_BYTES.addAndGet(-bytes);
			}
		}
		else {
			WRITER.execute(() -> {
				try {
					write(file, value);
				}
				finally {
					PENDING_WRITE_BYTES.addAndGet(-bytes);
				}
			});
		}
	}

	private static CompressedMips read(final File file) {
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(new FileInputStream(file), 65536))) {
			// A wrong magic or version is treated like a corrupt file: it is deleted, and null
			// makes transcode decode again.
			if (in.readInt() != MAGIC || in.readInt() != VERSION) {
				throw new IOException("Old cache file");
			}
			final CompressedMips value = CompressedMips.read(in);
			// Touching the file marks it as recently used, so trim, which deletes the oldest
			// first, keeps it longer.
			file.setLastModified(System.currentTimeMillis()); // LRU recency
			return value;
		}
		catch (final IOException | RuntimeException e) {
			file.delete();
			return null;
		}
	}

	/** Returns null on decline (too small / decode failed) or I/O failure. */
	public static CompressedMips transcode(final String path, final byte[] blp, final int mipLevels,
			final Decoder decode, final boolean fullAtlasGrid) {
		try {
			// A null cache file means caching is off, so the texture is still encoded but nothing
			// is read or written.
			final File cached = cacheFile(path, blp, mipLevels);
			if (cached != null && cached.isFile()) {
				final CompressedMips hit = read(cached);
				if (hit != null) {
					return hit;
				}
			}
			final MipLevels levels = decode.decode();
			if (Math.max(levels.getWidth(0), levels.getHeight(0)) < MIN_SIZE) {
				return null;
			}
			final CompressedMips value = encode(levels, fullAtlasGrid);
			// Encoded, the levels are done with; a declined texture keeps them, as callers upload
			// them instead.
			levels.free();
			if (cached != null) {
				queueWrite(cached, value);
			}
			return value;
		}
		catch (final IOException | RuntimeException | OutOfMemoryError e) {
			Log.warn("Texture left uncompressed: " + path + " (" + e + ")");
			return null;
		}
	}

	/**
	 * Same flow as the single-array overload, but the cache key comes from blps[0] alone.
	 */
	public static CompressedMips transcode(final String path, final byte[][] blps, final int mipLevels,
			final Decoder decode, final boolean fullAtlasGrid) {
		// Only the top level is used for keying.
		try {
			final File cached = cacheFile(path, blps[0], mipLevels);
			if (cached != null && cached.isFile()) {
				final CompressedMips hit = read(cached);
				if (hit != null) {
					return hit;
				}
			}
			final MipLevels levels = decode.decode();
			if (Math.max(levels.getWidth(0), levels.getHeight(0)) < MIN_SIZE) {
				return null;
			}
			final CompressedMips value = encode(levels, fullAtlasGrid);
			// Encoded, the levels are done with; a declined texture keeps them, as callers upload
			// them instead.
			levels.free();
			if (cached != null) {
				queueWrite(cached, value);
			}
			return value;
		}
		catch (final IOException | RuntimeException | OutOfMemoryError e) {
			// Running out of memory while decoding or encoding falls back to an uncompressed texture.
			Log.warn("Texture left uncompressed: " + path + " (" + e + ")");
			return null;
		}
	}

	/**
	 * Adds up the sizes of files one shard level deep. If the total is over the limit, it deletes
	 * files from the oldest lastModified onward until the total drops below 90% of the limit. For
	 * example, at 3.2 GiB it deletes until the total is under 2.7 GiB. Files directly in the root
	 * are skipped, because listFiles returns null for them.
	 */
	private static void trim(final File root) {
		final File[] shards = root.listFiles();
		if (shards == null) {
			return;
		}
		final ArrayList<File> files = new ArrayList<File>();
		long total = 0;
		for (final File shard : shards) {
			final File[] children = shard.listFiles();
			if (children != null) {
				for (final File child : children) {
					total += child.length();
					files.add(child);
				}
			}
		}
		if (total <= MAX_CACHE_BYTES) {
			return;
		}
		final File[] array = files.toArray(new File[0]);
		final long[] times = new long[array.length];
		final Integer[] order = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			times[i] = array[i].lastModified();
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> Long.compare(times[a], times[b]));
		final long target = MAX_CACHE_BYTES * 9 / 10;
		for (final int i : order) {
			if (total < target) {
				break;
			}
			final File file = array[i];
			total -= file.length();
			file.delete();
		}
	}

	private static void write(final File file, final CompressedMips value) {
		// The data goes to a ".tmp" name first, so a partly written file never sits under the
		// ".tx" name that transcode checks. If the rename fails, the temporary file is removed and
		// the entry is simply not cached.
		final File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			try (DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(tmp), 65536))) {
				out.writeInt(MAGIC);
				out.writeInt(VERSION);
				value.write(out);
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		}
		catch (final IOException e) {
			tmp.delete(); // best effort
		}
	}
}
