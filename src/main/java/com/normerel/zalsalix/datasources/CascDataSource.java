package com.normerel.zalsalix.datasources;

import com.badlogic.gdx.utils.IntSet;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.PerfStats;
import com.normerel.zalsalix.util.StreamBytes;
import com.zalribex.blizzard.casc.io.WarcraftIIICASC;
import com.zalribex.blizzard.casc.vfs.VirtualFileSystem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CascDataSource implements DataSource {
	/**
	 * Zero has two roles. It marks an unchecked entry in the readable cache, whose array starts
	 * all zero. It is also the hash given to any path with a character at or above 0x80. An ASCII
	 * path that happens to hash to zero is also sent to the alias map, which only costs a lookup.
	 */
	static final int NOT_ASCII = 0;

	private static final int STREAM_BUFFER_BYTES = 16384;
	private static final long STREAM_MIN_BYTES = 1024 * 1024;

	public enum Product {
		WARCRAFT_III("w3"), WARCRAFT_III_PUBLIC_TEST("w3t");

		private final String key;

		private Product(final String key) {
			this.key = key;
		}

		public String getKey() {
			return this.key;
		}
	}

	/**
	 * One opened archive shared by every data source with the same key; users counts the current
	 * holders.
	 */
	static final class Mount {
		private static final String LISTFILE_FORMAT = "zalsalix-casc-listfile 1";
		/** Saved, compressed lists of paths, one per mount key. */
		private static final File INDEX_FOLDER = new File(System.getProperty("java.io.tmpdir"), "zalsalix-casc-index");

		private static final Map<String, Mount> MOUNTS = new HashMap<>();

		/** Files extracted so far, by stored path. */
		final Map<String, File> extractedFiles = new ConcurrentHashMap<>();
		final ArrayDeque<String> extractionOrder = new ArrayDeque<>();
		long extractedBytes;
		/** Mounts opened so far in this process; only changed inside acquire. */
		private static int mountsOpened;
		/** This mount's own folder for extracts, so mounts never share an extracted file. */
		final File extractFolder = new File(EXTRACT_FOLDER, Integer.toString(++mountsOpened));
		/** Listfile entries by requested ending, computed on first use. */
		private final Map<String, List<String>> pathsByExtension = new ConcurrentHashMap<>();

		private final WarcraftIIICASC warcraftIIICASC;
		final WarcraftIIICASC.FileSystem fileSystem;
		private final String key;
		private final byte[] buildInfo;
		final List<String> listFile;
		final PathIndex index;
		final byte[] readable;

		private int users;

		private Mount(final String key, final byte[] buildInfo, final Path installDirectory, final String subProduct,
				final boolean cacheExtractedData) throws IOException {
			this.key = key;
			this.buildInfo = buildInfo;
			// The saved list of paths is read, and its index built, on a second thread
			// while the archive opens.
			final long openStart = System.nanoTime();
			final FutureTask<Listed> saved = new FutureTask<>(() -> {
				final List<String> paths = readSavedListFile(key, buildInfo);
				return paths == null ? null : new Listed(paths);
			});
			final Thread savedReader = new Thread(saved, "casc-listfile");
			// A daemon thread, so a reader still running cannot keep the JVM alive.
			savedReader.setDaemon(true);
			savedReader.start();
			try {
				this.warcraftIIICASC = new WarcraftIIICASC(installDirectory, false, subProduct, cacheExtractedData);
			}
			catch (final IOException | RuntimeException e) {
				// Interrupts the reader thread, since its result is no longer wanted.
				saved.cancel(true);
				throw e;
			}
			final long openEnd = System.nanoTime();
			try {
				this.fileSystem = this.warcraftIIICASC.getRootFileSystem();
				final Listed listed;
				final Listed fromSaved = awaitSaved(saved);
				final boolean listFileWasSaved = fromSaved != null;
				if (fromSaved != null) {
					listed = fromSaved;
				}
				else {
					// No saved list for this build: enumerate the archive and save the result.
					final List<String> enumerated = this.fileSystem.enumerateFiles();
					writeListFile(savedListFile(key), listFileStamp(key, buildInfo), enumerated);
					listed = new Listed(PackedPaths.of(enumerated));
				}
				this.listFile = listed.paths;
				this.index = listed.index;
				// One byte per listfile entry, indexed by the entry numbers index.indexOf returns;
				// zero means not yet checked.
				this.readable = new byte[this.listFile.size()];
				PerfStats.cascOpened(openStart, openEnd, System.nanoTime(), this.listFile.size(), listFileWasSaved);
			}
			catch (final IOException | RuntimeException e) {
				// Listing failed after the archive opened, so the archive is closed here rather
				// than left open.
				this.warcraftIIICASC.close();
				throw e;
			}
		}

		private static final class Listed {
			final List<String> paths;
			final PathIndex index;

			public Listed(final List<String> paths) {
				this.paths = Collections.unmodifiableList(paths);
				this.index = new PathIndex(this.paths);
			}
		}

		private static Listed awaitSaved(final FutureTask<Listed> saved) throws InterruptedIOException {
			try {
				return saved.get();
			}
			catch (final InterruptedException e) {
				// Restores the interrupt flag that get cleared, so callers further up still see
				// it.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("interrupted while reading the list of paths");
			}
			catch (final ExecutionException e) {
				// The saved copy is only a speedup; without it the list is enumerated again.
				return null;
			}
		}

		private static byte[] digest(final byte[] data) {
			try {
				return MessageDigest.getInstance("SHA-256").digest(data);
			}
			catch (final NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		private static String hex(final byte[] data) {
			final StringBuilder hex = new StringBuilder(data.length << 1);
			for (final byte b : data) {
				// forDigit yields lowercase digits, two per byte.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		}

		private static String listFileStamp(final String key, final byte[] buildInfo) {
			return LISTFILE_FORMAT + "|" + key + "|" + hex(digest(buildInfo));
		}

		private static List<String> readSavedListFile(final String key, final byte[] buildInfo) {
			final String stamp = listFileStamp(key, buildInfo);
			final File file = savedListFile(key);
			if (!file.isFile()) {
				return null;
			}
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new GZIPInputStream(new FileInputStream(file), 65536), StandardCharsets.UTF_8),
					65536)) {
				// The stamp ties the saved list to this mount key and to the SHA-256 of
				// .build.info, so any change to the build discards it.
				if (!stamp.equals(reader.readLine())) {
					return null;
				}
				final int count = Integer.parseInt(reader.readLine());
				final PackedPaths.Builder paths = new PackedPaths.Builder(count);
				String line;
				while ((line = reader.readLine()) != null) {
					paths.add(line);
				}
				// A count that disagrees with the lines read means the file was cut short, so the
				// list is rebuilt.
				return paths.size() == count ? paths.build() : null;
			}
			catch (final IOException | RuntimeException reason) {
				// An unreadable saved list is rebuilt from the archive.
				return null;
			}
		}

		private static File savedListFile(final String key) {
			// The file name is the 64-character SHA-256 hex of the mount key, so characters from
			// the install path never reach the file name.
			return new File(INDEX_FOLDER, hex(digest(key.getBytes(StandardCharsets.UTF_8))) + ".gz");
		}

		private static void writeListFile(final File file, final String stamp, final List<String> paths) {
			for (final String path : paths) {
				// Paths are saved one per line, so a path containing a line break cannot be stored
				// and nothing is written.
				if (path.indexOf('\n') != -1 || path.indexOf('\r') != -1) {
					return;
				}
			}
			final File folder = file.getParentFile();
			folder.mkdirs();
			// Written under a unique temporary name and renamed into place, so a reader never sees
			// a half-written list.
			final File part = new File(folder, file.getName() + "." + System.nanoTime() + ".tmp");
			try {
				try (Writer out = new BufferedWriter(
						new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(part), 65536), StandardCharsets.UTF_8))) {
					out.write(stamp);
					out.write('\n');
					out.write(Integer.toString(paths.size()));
					out.write('\n');
					for (final String path : paths) {
						out.write(path);
						out.write('\n');
					}
				}
				// The old list is removed first because renameTo may refuse to replace an existing
				// file on some platforms.
				file.delete();
				if (!part.renameTo(file)) {
					part.delete();
				}
			}
			catch (final IOException e) {
				part.delete();
			}
		}

		public static synchronized Mount acquire(final String installPath, final String subProduct,
				final boolean cacheExtractedData) {
			try {
				final Path installDirectory = Paths.get(installPath);
				// Identifies the installed build.
				final byte[] buildInfo = Files.readAllBytes(installDirectory.resolve(".build.info"));
				// The key covers the absolute path, the sub-product and the cache flag, so the
				// same install opened with a different flag gets its own mount.
				final String key = installDirectory.toAbsolutePath().normalize() + "|" + subProduct + "|"
						+ cacheExtractedData;
				Mount mount = MOUNTS.get(key);
				if (mount != null && !Arrays.equals(mount.buildInfo, buildInfo)) {
					// The build has changed since this mount was opened.
					MOUNTS.remove(key);
					// A mount still in use is closed later by release, when its last user leaves,
					// because it is no longer the one held in MOUNTS.
					if (mount.users == 0) {
						mount.closeQuietly();
					}
					mount = null;
				}
				// Every other mount with no users is closed here, so an idle mount stays open only
				// until the next acquire.
				for (final Iterator<Mount> iterator = MOUNTS.values().iterator(); iterator.hasNext();) {
					final Mount other = iterator.next();
					if (other != mount && other.users == 0) {
						iterator.remove();
						other.closeQuietly();
					}
				}
				if (mount == null) {
					// Runs once per process, before the first mount opens, so extracts left by
					// earlier runs are removed without touching ones this process has made.
					if (!extractFolderCleared) {
						deleteContents(Mount.EXTRACT_FOLDER);
						extractFolderCleared = true;
					}
					mount = new Mount(key, buildInfo, installDirectory, subProduct, cacheExtractedData);
					MOUNTS.put(key, mount);
				}
				mount.users++;
				return mount;
			}
			catch (final IOException e) {
				throw sneakyThrow(e);
			}
		}

		public static synchronized void release(final Mount mount) {
			mount.users--;
			// A mount that is still current stays open at zero users, and the next acquire closes
			// it unless it is reused.
			if (mount.users == 0 && MOUNTS.get(mount.key) != mount) {
				mount.closeQuietly();
			}
		}

		private void closeQuietly() {
			try {
				this.warcraftIIICASC.close();
			}
			catch (final IOException e) {
				Log.error(e);
			}
		}

		static final File EXTRACT_FOLDER = new File(System.getProperty("java.io.tmpdir"), "zalsalix-casc");
		private static final long EXTRACT_LIMIT_BYTES = 768L * 1024 * 1024;
		private static boolean extractFolderCleared;

		public List<String> pathsEndingWith(final String ending) {
			// Keyed by the lowercased ending, so endings that differ only in case share one entry,
			// built from the first spelling asked for.
			return this.pathsByExtension.computeIfAbsent(ending.toLowerCase(Locale.ROOT), k -> {
				final DataSource.PathFilter filter = DataSource.PathFilter.endingWith(ending);
				final ArrayList<String> matches = new ArrayList<>();
				for (final String path : this.listFile) {
					if (filter.test(path, 0)) {
						matches.add(path);
					}
				}
				return Collections.unmodifiableList(matches);
			});
		}

		/**
		 * Drops the oldest extracts while the budget is exceeded, sparing the file that
		 * was just added.
		 */
		public void trimExtracted(final String keep) {
			// Stops at one entry, so polling and re-adding the kept path cannot loop forever when
			// it alone is over budget. Extracts are dropped oldest first until the total is at
			// most 805,306,368 bytes (768 MiB) or only the kept file is left.
			while (this.extractedBytes > EXTRACT_LIMIT_BYTES && this.extractionOrder.size() > 1) {
				final String path = this.extractionOrder.poll();
				if (path.equals(keep)) {
					this.extractionOrder.add(path);
					continue;
				}
				final File file = this.extractedFiles.remove(path);
				if (file != null) {
					this.extractedBytes -= file.length();
					file.delete();
				}
			}
		}
	}

	private static void deleteContents(final File folder) {
		final File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (final File child : children) {
			if (child.isDirectory()) {
				deleteContents(child);
			}
			child.delete();
		}
	}

	private static final int WRITE_CHUNK = 64 * 1024;

	private final Mount mount;
	private PathIndex.Prefix[] indexPrefixes;

	public CascDataSource(final String installPath, final String[] tags, final String subProduct,
			final boolean cacheExtractedData) {
		// Reverses the caller's array in place, so the last tag given becomes the first prefix
		// searched.
		for (int i = 0; i < tags.length / 2; i++) {
			final String swap = tags[i];
			tags[i] = tags[tags.length - i - 1];
			tags[tags.length - i - 1] = swap;
		}
		// The prefixes are built once rather than per lookup.
		this.indexPrefixes = new PathIndex.Prefix[tags.length];
		for (int i = 0; i < tags.length; i++) {
			this.indexPrefixes[i] = new PathIndex.Prefix(tags[i]);
		}
		this.mount = Mount.acquire(installPath, subProduct, cacheExtractedData);
		useArchiveLayout(tags);
		try {
			if (has("filealiases.json")) {
				try (InputStream aliases = getResourceAsStream("filealiases.json")) {
					this.fileAliases = cachedFileAliases(aliases);
					// Hashes of the alias keys let most lookups skip the alias map.
					this.aliasHashes = new IntSet(this.fileAliases.size());
					for (final String alias : this.fileAliases.keySet()) {
						this.aliasHashes.add(alias.hashCode());
					}
				}
			}
		}
		catch (final IOException | RuntimeException e) {
			// acquire already counted this instance as a user, so a failure here must give the
			// mount back.
			Mount.release(this.mount);
			throw sneakyThrow(e);
		}
	}

	private Map<String, String> fileAliases = Collections.emptyMap();
	private IntSet aliasHashes = new IntSet();
	/** The last query built, reused when the same string is looked up again. */
	private static PathIndex.Query lastQuery;

	/**
	 * The number of parsed alias tables kept. The most recently used ones stay at
	 * the head of the list and less recently used ones are cleaned up when
	 * necessary.
	 */
	private static final int PARSED_ALIASES_KEPT = 4;
	private static final LinkedList<ParsedAliases> PARSED_ALIASES = new LinkedList<>();

	/**
	 * Caches and returns the parsed file aliases as to avoid parsing the same
	 * content from an {@link InputStream}
	 *
	 * @param source The {@link InputStream}
	 * @return A map of file aliases that maps old paths to new ones
	 */
	public static Map<String, String> cachedFileAliases(final InputStream source) {
		final byte[] raw = StreamBytes.readAll(source);
		synchronized (PARSED_ALIASES) {
			for (final Iterator<ParsedAliases> iterator = PARSED_ALIASES.iterator(); iterator.hasNext();) {
				final ParsedAliases cached = iterator.next();
				// Cached tables match on the exact bytes. A hit moves to the head, so the four
				// most recently used tables are the ones kept.
				if (Arrays.equals(cached.json, raw)) {
					iterator.remove();
					PARSED_ALIASES.addFirst(cached);
					return cached.aliases;
				}
			}
		}
		final Map<String, String> map = new HashMap<>();
		readFileAliases(new ByteArrayInputStream(raw), map);
		final Map<String, String> aliases = Collections.unmodifiableMap(map);
		synchronized (PARSED_ALIASES) {
			PARSED_ALIASES.addFirst(new ParsedAliases(raw, aliases));
			while (PARSED_ALIASES.size() > PARSED_ALIASES_KEPT) {
				PARSED_ALIASES.removeLast();
			}
		}
		return aliases;
	}

	/**
	 * Copies a stream into a file in chunks, without retaining the data in the
	 * heap.
	 *
	 * @param source The stream to copy
	 * @param target The file to write
	 * @throws IOException if either end cannot be read or written
	 */
	private static void copy(final InputStream source, final File target) throws IOException {
		try (FileChannel channel = FileChannel.open(target.toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			final byte[] chunk = new byte[WRITE_CHUNK];
			int read;
			while ((read = source.read(chunk)) >= 0) {
				final ByteBuffer buffer = ByteBuffer.wrap(chunk, 0, read);
				// A channel may write fewer bytes than remain, so the write repeats until the
				// chunk is gone.
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}
		}
	}

	private String findReadable(final String path) {
		final PathIndex.Query query = resolveAlias(path);
		for (final PathIndex.Prefix prefix : this.indexPrefixes) {
			if (isReadable(prefix, query)) {
				// The returned path already carries its prefix, and is later looked up as a whole
				// with no prefix.
				return prefix.text + '\\' + normalizePath(query.path);
			}
		}
		return isReadable(null, query) ? normalizePath(query.path) : null;
	}

	private File internalGetFile(final String resolvedPath) {
		// A file already extracted is returned from the cache.
		final File cached = this.mount.extractedFiles.get(resolvedPath);
		// An extract deleted from disk, by trimming or otherwise, is extracted again.
		if (cached != null && cached.isFile()) {
			return cached;
		}
		try {
			if (!isReadable(resolvedPath)) {
				return null;
			}
			// The mount is shared between instances, so extraction is serialized on it.
			synchronized (this.mount) {
				// Checked again under the lock, because another thread may have finished this
				// extract after the unlocked check.
				final File shared = this.mount.extractedFiles.get(resolvedPath);
				if (shared != null && shared.isFile()) {
					return shared;
				}
				final File file = new File(this.mount.extractFolder, resolvedPath.replace('\\', File.separatorChar));
				// Clears any file already at this path before writing fresh contents.
				file.delete();
				makeFolders(file.getParentFile());
				// Stream straight from the CASC handle into the file where possible.
				final InputStream source = this.mount.fileSystem.openFileStream(resolvedPath,
						STREAM_MIN_BYTES);
				try {
					if (source == null) {
						write(this.mount.fileSystem.readFileData(resolvedPath), file);
					}
					else {
						copy(source, file);
					}
				}
				finally {
					if (source != null) {
						source.close();
					}
				}
				file.deleteOnExit();
				this.mount.extractedFiles.put(resolvedPath, file);
				this.mount.extractionOrder.add(resolvedPath);
				this.mount.extractedBytes += file.length();
				// Trimming follows the addition, so the budget counts the new file while sparing
				// it.
				this.mount.trimExtracted(resolvedPath);
				return file;
			}
		}
		catch (final IOException exc) {
			throw new RuntimeException("CASC parser error for: " + resolvedPath, exc);
		}
	}

	private InputStream internalGetResourceAsStream(final String resolvedPath) {
		try {
			if (!isReadable(resolvedPath)) {
				return null;
			}
			final VirtualFileSystem.PathResult stored = this.mount.fileSystem.resolveStoredFile(resolvedPath);
			// Files at or above the threshold are streamed instead of read whole.
			final InputStream streamed = this.mount.fileSystem.openFileStream(stored, STREAM_MIN_BYTES);
			if (streamed != null) {
				return new IndependentStream.Buffered(streamed, STREAM_BUFFER_BYTES);
			}
			final ByteBuffer data = this.mount.fileSystem.readFileData(stored);
			if (data.hasArray()) {
				return new StreamBytes.Owned(data.array());
			}
			final byte[] copy = new byte[data.remaining()];
			((Buffer) data).clear();
			data.get(copy);
			return new ByteArrayInputStream(copy);
		}
		catch (final IOException exc) {
			throw new RuntimeException("CASC parser error for: " + resolvedPath, exc);
		}
	}

	private ByteBuffer internalRead(final String resolvedPath) {
		try {
			return isReadable(resolvedPath) ? this.mount.fileSystem.readFileData(resolvedPath) : null;
		}
		catch (final IOException exc) {
			throw new RuntimeException("CASC parser error for: " + resolvedPath, exc);
		}
	}

	private boolean isFound(final String path) {
		// Prefixed archives first, then the path without a prefix.
		final PathIndex.Query query = resolveAlias(path);
		for (final PathIndex.Prefix prefix : this.indexPrefixes) {
			if (isReadable(prefix, query)) {
				return true;
			}
		}
		return isReadable(null, query);
	}

	private boolean isReadable(final PathIndex.Prefix prefix, final PathIndex.Query query) {
		final int entry = this.mount.index.indexOf(prefix, query);
		if (entry == -1) {
			return false;
		}
		// Both outcomes are cached; an IOException leaves the entry unchecked, so it is tried
		// again.
		if (this.mount.readable[entry] != NOT_ASCII) {
			// Readability is cached per index entry once it has been checked.
			return this.mount.readable[entry] == READABLE;
		}
		final String filePath = prefix == null ? null : prefix.text;
		try {
			final boolean readable = this.mount.fileSystem.isReadableFile(storedPath(filePath, query.path));
			this.mount.readable[entry] = readable ? READABLE : UNREADABLE;
			return readable;
		}
		catch (final IOException exc) {
			throw new RuntimeException("CASC parser error for: " + storedPath(filePath, query.path), exc);
		}
	}

	private static final byte READABLE = 1;
	private static final byte UNREADABLE = 2;

	private static void makeFolders(final File folder) {
		if (folder == null || folder.isDirectory()) {
			return;
		}
		makeFolders(folder.getParentFile());
		// Only folders made here are registered. deleteOnExit removes in reverse order of
		// registration, so files and child folders, registered later, go before their parents.
		if (folder.mkdir()) {
			folder.deleteOnExit();
		}
	}

	public static String normalizePath(final String path) {
		final int length = path.length();
		char[] normalized = null;
		for (int i = 0; i < length; i++) {
			final char c = path.charAt(i);
			if (c >= 0x80) {
				// Non-ASCII paths are lowercased with the locale rules instead.
				return path.toLowerCase(Locale.US).replace('/', '\\').replace(':', '\\');
			}
			final char mapped;
			if (c == '/' || c == ':') {
				mapped = '\\';
			}
			else if (c >= 'A' && c <= 'Z') {
				mapped = (char) (c + ('a' - 'A'));
			}
			else {
				mapped = c;
			}
			if (mapped != c) {
				// Only a path with something to normalize pays for a copy.
				if (normalized == null) {
					normalized = path.toCharArray();
				}
				normalized[i] = mapped;
			}
		}
		return normalized == null ? path : new String(normalized);
	}

	/**
	 * Returns the hash of the normalized form of a path, reusing the last query
	 * when it was built for the same string.
	 *
	 * For an ASCII path the hash equals {@link String#hashCode()} of
	 * {@link #normalizePath(String)}; any other path hashes to {@link #NOT_ASCII}.
	 *
	 * @param path A path as a caller spelled it
	 * @return The hashcode of the normalized form of the path
	 */
	public static int normalizedHash(final String path) {
		final PathIndex.Query last = lastQuery;
		// Compared by reference: only the very String instance last queried hits, and an equal
		// string built elsewhere is hashed again.
		return last != null && last.path == path ? last.normalizedHash : normalizedHashUncached(path);
	}

	/**
	 * Like {@link #normalizedHash(String)}, but always computed from the path.
	 *
	 * @param path A path as a caller spelled it
	 * @return The hashcode of the normalized form of the path
	 */
	public static int normalizedHashUncached(final String path) {
		final int length = path.length();
		int hash = NOT_ASCII;
		for (int i = 0; i < length; i++) {
			final char c = path.charAt(i);
			if (c >= 0x80) {
				return NOT_ASCII;
			}
			final char separator = c == '/' || c == ':' ? '\\' : c;
			// Hashes as String.hashCode would after normalization, without building the string.
			// For example, "A/" gives 97 * 31 + 92 = 3099, the hash of "a\".
			hash = hash * 31 + (separator < 'A' || separator > 'Z' ? separator : separator + ('a' - 'A'));
		}
		return hash;
	}

	private static PathIndex.Query query(final String path) {
		final PathIndex.Query last = lastQuery;
		if (last != null && last.path == path) {
			return last;
		}
		lastQuery = new PathIndex.Query(path);
		return lastQuery;
	}

	public static void readFileAliases(final InputStream fileAliasesJsonSource,
			final Map<String, String> fileAliasMap) {
		try {
			// Skip the UTF8 BOM if found
			fileAliasesJsonSource.mark(4);
			if (fileAliasesJsonSource.read() != 0xEF || fileAliasesJsonSource.read() != 0xBB
					|| fileAliasesJsonSource.read() != 0xBF) {
				fileAliasesJsonSource.reset();
			}
			final JSONArray fileAliases = new JSONArray(new JSONTokener(
					new String(StreamBytes.readAll(fileAliasesJsonSource), StandardCharsets.UTF_8)));
			for (int i = 0; i < fileAliases.length(); i++) {
				final JSONObject fileAlias = fileAliases.getJSONObject(i);
				final String mapMe = fileAlias.getString("src");
				final String toMapAs = fileAlias.getString("dest");
				fileAliasMap.put(mapMe.toLowerCase(Locale.US).replace('/', '\\'),
						toMapAs.toLowerCase(Locale.US).replace('/', '\\'));
				// Insert aliases for both BLP and DDS versions of the paths.
				if (mapMe.toLowerCase(Locale.US).contains(".blp") || toMapAs.toLowerCase(Locale.US).contains(".blp")) {
					// Only texture aliases, or ones with no asset type, get a DDS twin; every
					// ".blp" in both paths is replaced.
					if (!fileAlias.has("assetType") || "Texture".equals(fileAlias.getString("assetType"))) {
						final String mapToDDS = mapMe.toLowerCase(Locale.US).replace('/', '\\').replace(".blp", ".dds");
						final String toMapToDDS = toMapAs.toLowerCase(Locale.US).replace('/', '\\').replace(".blp",
								".dds");
						fileAliasMap.put(mapToDDS, toMapToDDS);
					}
				}
			}
		}
		catch (final IOException | JSONException e) {
			throw sneakyThrow(e);
		}
	}

	private PathIndex.Query resolveAlias(final String key) {
		final PathIndex.Query query = query(key);
		if (this.fileAliases.isEmpty()) {
			return query;
		}
		final int hashcode = query.normalizedHash;
		// Non-ASCII keys are always looked up; other keys only when their hash is
		// among the hashes of the alias keys.
		if (hashcode != NOT_ASCII && !this.aliasHashes.contains(hashcode)) {
			return query;
		}
		final String remapped = this.fileAliases.get(normalizePath(key));
		if (remapped != null) {
			return new PathIndex.Query(remapped);
		}
		return query;
	}

	private static String storedPath(final String indexPrefix, final String path) {
		if (indexPrefix == null) {
			return normalizePath(path);
		}
		return indexPrefix + '\\' + normalizePath(path);
	}

	private static final class ParsedAliases {
		private final byte[] json;
		private final Map<String, String> aliases;

		private ParsedAliases(final byte[] json, final Map<String, String> aliases) {
			this.json = json;
			this.aliases = aliases;
		}
	}

	/**
	 * Switches the prefixes to the war3.mpq layout when the install has its unit
	 * data under war3.mpq rather than war3.w3mod and the tags ask for war3.w3mod.
	 * A locale tag adds its local archive ahead of war3.mpq.
	 *
	 * @param tags The mount's tags in priority order
	 */
	private void useArchiveLayout(final String[] tags) {
		if (this.mount.index.indexOf("war3.w3mod", "units\\unitdata.slk") >= 0
				|| this.mount.index.indexOf("war3.mpq", "units\\unitdata.slk") < 0) {
			return;
		}
		boolean hasDefaultPatches = false;
		String localifiedPatches = null;
		for (final String tag : tags) {
			final String lowercaseTag = tag.toLowerCase(Locale.ROOT);
			hasDefaultPatches = hasDefaultPatches || lowercaseTag.startsWith("war3.w3mod");
			final int localePrefix = lowercaseTag.indexOf("_locales\\");
			// A tag such as "war3.w3mod\_locales\enus.w3mod" yields "enus". When several tags
			// match, the last one in the reversed order wins.
			if (localePrefix >= 0 && lowercaseTag.endsWith(".w3mod")) {
				localifiedPatches = lowercaseTag.substring(localePrefix + "_locales\\".length(),
						lowercaseTag.length() - ".w3mod".length());
			}
		}
		if (!hasDefaultPatches) {
			return;
		}
		final List<String> layout = new ArrayList<>();
		if (localifiedPatches != null) {
			layout.add(localifiedPatches.concat("-war3local.mpq"));
		}
		layout.add("war3.mpq");
		// Replaces every prefix built from the tags, not only the war3.w3mod ones.
		this.indexPrefixes = new PathIndex.Prefix[layout.size()];
		for (int i = 0; i < this.indexPrefixes.length; i++) {
			this.indexPrefixes[i] = new PathIndex.Prefix(layout.get(i));
		}
	}

	private static void write(final ByteBuffer data, final File file) throws IOException {
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.READ, StandardOpenOption.TRUNCATE_EXISTING)) {
			final int limit = data.limit();
			while (data.position() < limit) {
				// At most WRITE_CHUNK bytes per write.
				((Buffer) data).limit(Math.min(limit, data.position() + WRITE_CHUNK));
				channel.write(data);
			}
			((Buffer) data).limit(limit);
		}
	}

	@Override
	public synchronized void close() {
		// Idempotent, so the mount is released once however often close is called.
		if (!this.closed) {
			this.closed = true;
			Mount.release(this.mount);
		}
	}

	private boolean closed;

	@Override
	public String findFirst(final String... options) {
		final PathIndex.Query[] optionNames = new PathIndex.Query[options.length];
		for (int i = 0; i < options.length; i++) {
			optionNames[i] = resolveAlias(options[i]);
		}
		// Prefix order outweighs option order: any option found under an earlier prefix beats an
		// earlier option under a later prefix. The caller's own spelling is returned, not the
		// alias.
		for (final PathIndex.Prefix prefix : this.indexPrefixes) {
			for (int optionIndex = 0; optionIndex < optionNames.length; optionIndex++) {
				if (isReadable(prefix, optionNames[optionIndex])) {
					return options[optionIndex];
				}
			}
		}
		for (int optionIndex = 0; optionIndex < optionNames.length; optionIndex++) {
			if (isReadable(null, optionNames[optionIndex])) {
				return options[optionIndex];
			}
		}
		return null;
	}

	@Override
	public File getDirectory(final String string) {
		return null;
	}

	@Override
	public File getFile(final String string) {
		final String path = findReadable(string);
		return path == null ? null : internalGetFile(path);
	}

	@Override
	public Collection<String> getListfile() {
		return this.mount.listFile;
	}

	@Override
	public Collection<String> getListfileByExtension(final String extension) {
		return this.mount.pathsEndingWith(extension);
	}

	@Override
	public InputStream getResourceAsStream(final String path) {
		final String resolvedPath = findReadable(path);
		return resolvedPath == null ? null : internalGetResourceAsStream(resolvedPath);
	}

	private boolean isReadable(final String path) {
		return isReadable(null, new PathIndex.Query(path));
	}

	@Override
	public boolean has(final String path) {
		return isFound(path);
	}

	@Override
	public IndependentStream.Opener opener(final String path) {
		final String resolvedPath = findReadable(path);
		return resolvedPath == null ? null : () -> internalGetResourceAsStream(resolvedPath);
	}

	@Override
	public ByteBuffer read(final String path) {
		final String resolvedPath = findReadable(path);
		return resolvedPath == null ? null : internalRead(resolvedPath);
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
