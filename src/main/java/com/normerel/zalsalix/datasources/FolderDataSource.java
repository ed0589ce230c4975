package com.normerel.zalsalix.datasources;

import com.badlogic.gdx.utils.IntSet;
import com.normerel.zalsalix.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A folder as a data source. Paths are looked up without their ASCII case,
 * and \, / and : all stand for the separator. The file list of a folder is
 * shared by all sources of that folder and can be kept between runs by
 * {@link FolderIndexStore}.
 */
public class FolderDataSource implements DataSource {
	/* The last path that was hashed, with its hash. */
	private static final class KeyHash {
		final int hash;
		final String path;

		public KeyHash(final String path, final int hash) {
			this.path = path;
			this.hash = hash;
		}
	}

	/* The file list of a folder. The signature decides if the index is
	   current. */
	private static final class FolderIndex {
		/**
		 * Both stay true for a list taken from FolderIndexStore, since that list was only saved
		 * when settled and complete.
		 */
		private boolean settled = true;
		private boolean complete = true;
		private final File folder;
		private final FolderSignature signature = new FolderSignature();
		private final IntSet keyHashes = new IntSet();
		private final Set<String> listfile = new LinkedHashSet<>();
		private final Map<String, String> lowerCaseToStoredPath = new HashMap<>();

		private FolderIndex(final Path folderPath) {
			this.folder = folderPath.toFile();
			final FolderIndexStore.Kept kept = FolderIndexStore.load(folder);
			if (kept != null) {
				/* The signature of the kept list is taken over. */
				this.signature.copyFrom(kept.signature);
				for (String file : kept.files) {
					add(file);
				}
			}
			else {
				walk(folderPath);
				// Only a settled, complete list is saved. Otherwise the old kept file is removed,
				// so the next run walks again.
				if (settled && complete) {
					FolderIndexStore.save(folder, signature, listfile);
				}
				else {
					FolderIndexStore.remove(folder);
				}
			}
		}

		private void add(final String file) {
			listfile.add(file);
			final String lowerCase = file.toLowerCase(Locale.US);
			lowerCaseToStoredPath.put(lowerCase, file);
			keyHashes.add(lowerCase.hashCode());
		}

		private boolean isCurrent() {
			if (!signature.matches(folder)) {
				return false;
			}
			// An unsettled index is reused only for a folder of at least MIN_FILES files, and only
			// until settleMillis after its newest mtime. A smaller unsettled folder is walked
			// again on each check.
			return settled || listfile.size() >= FolderIndexStore.MIN_FILES
					&& System.currentTimeMillis() - signature.newest() < FolderSignature.settleMillis;
		}

		private long millisToSettle(final long started) {
			// Settle time left, counted from the start of the walk. If the newest mtime is 500 ms
			// older than started, settleMillis - 500 is left.
			return FolderSignature.settleMillis - (started - signature.newest());
		}

		/**
		 * Walks the folder and sets up the lists in the same pass. The
		 * signature comes from the same pass the mtimes are seen in.
		 */
		private void walk(final Path folderPath) {
			WALKS.incrementAndGet();
			final long started = System.currentTimeMillis();
			try {
				Files.walkFileTree(folderPath, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) {
						/* A folder that is left out makes the list
						   incomplete. */
						if (exc != null) {
							Log.error("Data folder listed only in part, it cannot be read: " + exc);
							complete = false;
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
						final String dirPath = FolderSignature.relative(folder, dir.toFile());
						// A folder that cannot be made relative leaves a gap in the signature, so
						// the list is not saved.
						if (dirPath == null) {
							complete = false;
						}
						else {
							signature.dirs.put(dirPath, dir.toFile().lastModified());
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
						if (attrs.isRegularFile()) {
							// The path keeps its stored case and the separator of this system,
							// matching what lookupKey builds.
							final String path = folderPath.relativize(file).toString();
							add(path);
							// Signature keys always use '/', whatever the system separator is.
							final String key = path.replace(File.separatorChar, '/');
							/* An opened file is watched by its size and mtime.
							   A file that cannot be read stays unwatched. */
							if (FolderSignature.isOpenedFile(key) && FolderSignature.isReadable(file.toFile())) {
								signature.keys.put(key, new long[] {attrs.size(), file.toFile().lastModified() });
							}
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(final Path aFile, final IOException exc) {
						Log.error("Data folder entry left out, it cannot be read: " + exc);
						complete = false;
						return FileVisitResult.CONTINUE;
					}
				});
			}
			catch (final IOException e) {
				// Callers get an unchecked exception. reindex logs it, while useCurrentIndex
				// passes it on.
				throw new RuntimeException(e);
			}
			// Settledness is judged from the time the walk began, not the time it ended.
			settled = signature.settled(started);
		}
	}

	private static int asciiKeyHash(final String s) {
		// reuses the hash of the last path asked for
		KeyHash lastHash = FolderDataSource.lastKeyHash;
		// The reuse holds only for the very same String object, since == is compared. An equal but
		// different string is hashed again.
		if ((lastHash != null) && (lastHash.path == s)) {
			return lastHash.hash;
		}
		else {
			final int newHash = computeAsciiKeyHash(s);
			lastHash = new KeyHash(s, newHash);
			FolderDataSource.lastKeyHash = lastHash;
			return newHash;
		}
	}

	/**
	 * For ASCII paths this equals lookupKey(s).hashCode(), the form keyHashes holds. On a '/'
	 * system, "A/b" gives 97, then 97*31+47 = 3054, then 3054*31+98 = 94772, which is
	 * "a/b".hashCode().
	 */
	private static int computeAsciiKeyHash(final String s) {
		final int length = s.length();
		int ret = 0;
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c >= 0x80) {
				// NOT_ASCII makes the caller skip the hash test and ask the map. A path whose real
				// hash is 0 takes the same slower path.
				return NOT_ASCII;
			}
			if ((c == '\\') || (c == '/') || (c == ':')) {
				ret = (31 * ret) + File.separatorChar;
			}
			else if ((c >= 'A') && (c <= 'Z')) {
				c += 'a' - 'A';
				ret = (31 * ret) + c;
			}
			else {
				ret = (31 * ret) + c;
			}
		}
		return ret;
	}

	/**
	 * Throws away the index held for a folder, in memory and kept.
	 */
	public static void dropIndex(final File folder) {
		final Map<Path, FolderIndex> indexes = INDEXES;
		synchronized (indexes) {
			indexes.remove(folder.toPath());
		}
		// The kept file goes too, so the next new index walks the folder.
		FolderIndexStore.remove(folder);
	}

	/**
	 * Throws away the indexes held in memory for the folders
	 * ({@link #dropIndex} throws away only the index of one folder).
	 */
	public static void forgetIndexes() {
		final Map<Path, FolderIndex> indexes = INDEXES;
		synchronized (indexes) {
			indexes.clear();
		}
	}

	public static void reindex(final File folder) {
		/* The old index is thrown away and, when indexes are kept, made
		   new. */
		dropIndex(folder);
		// Without a store, the index is only dropped. The next source of this folder walks the
		// folder again.
		if (!FolderIndexStore.isUsed()) {
			return;
		}
		final Path folderPath = folder.toPath();
		try {
			FolderIndex index = new FolderIndex(folderPath);
			if (!index.settled) {
				/* The folder changed too recently, so a second walk comes
				   after it has settled. */
				Thread.sleep(Math.max(0, Math.min(FolderSignature.settleMillis, index.millisToSettle(System.currentTimeMillis())))
						+ 50);
				index = new FolderIndex(folderPath);
			}
			final Map<Path, FolderIndex> indexes = INDEXES;
			synchronized (indexes) {
				indexes.put(folderPath, index);
			}
		}
		catch (final InterruptedException e) {
			// The interrupt flag is kept. No index is put, so the next user of the folder walks it
			// again.
			Thread.currentThread().interrupt();
		}
		catch (final RuntimeException e) {
			Log.warn("The folder index cannot be made after an import: " + e);
		}
	}
	/**
	 * One-entry cache shared by all sources and threads. KeyHash fields are final, so a reader
	 * sees a path and hash of one pair together.
	 */
	private static KeyHash lastKeyHash;
	private static final int NOT_ASCII = 0;

	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private static final Map<Path, FolderIndex> INDEXES = new HashMap<>();

	/** Counts the walks of folders. */
	static final AtomicInteger WALKS = new AtomicInteger();

	/** Relative paths of the files in the folder, with their stored case. */
	private volatile Set<String> listfile;
	/** Key is the lowercased relative path with the separators of this system. Value is the same path with its stored case. */
	private volatile Map<String, String> lowerCaseToStoredPath;
	/** Hashes of the keys of lowerCaseToStoredPath. They are used to quickly reject files that are missing. */
	private volatile IntSet keyHashes;

	private final Path folderPath;

	public FolderDataSource(final Path folderPath) {
		this.folderPath = folderPath;
		useCurrentIndex();
	}

	private String findStoredPath(final String requestedPath) {
		// the keyhash lets us rule out lots of file requests that were not in the
		// original, but not all of them
		final int asciiKeyHash = asciiKeyHash(requestedPath);
		// A hash in the set can still be a collision, so the map always decides.
		if (asciiKeyHash == NOT_ASCII || this.keyHashes.contains(asciiKeyHash)) {
			return this.lowerCaseToStoredPath.get(lookupKey(requestedPath));
		}
		else {
			return null;
		}
	}

	private static String fixFilepath(final String filePath) {
		return filePath.replace('\\', File.separatorChar).replace('/', File.separatorChar).replace(':',
				File.separatorChar);
	}

	/**
	 * Opens an independent stream of the file.
	 */
	private static InputStream openFile(final File file) {
		try {
			return new IndependentStream.FromFile(file);
		}
		catch (final Throwable e) {
			// Exceptions reach the caller unchanged, even checked ones.
			throw sneakyThrow(e);
		}
	}

	/* Throws the given exception unchanged, even a checked one. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased, so nothing is checked here. The return type lets callers write
		// "throw sneakyThrow(e)".
		throw (T) thrown;
	}

	private static String lookupKey(final String path) {
		final int length = path.length();
		final char[] normalChars = new char[length];
		for (int i = 0; i < length; i++) {
			char c = path.charAt(i);
			if (c >= 0x80) {
				// Non-ASCII paths are lowered with Locale.US, as add() lowers stored paths, so
				// both sides agree.
				return fixFilepath(path).toLowerCase(Locale.US);
			}
			if ((c == '\\') || (c == '/') || (c == ':')) {
				c = File.separatorChar;
			}
			else if ((c >= 'A') && (c <= 'Z')) {
				c += 'a' - 'A';
			}
			normalChars[i] = c;
		}
		return new String(normalChars);
	}

	/**
	 * Takes the shared index of the folder. Only one user of the same folder
	 * makes it at a time. The index is made anew when it is missing or no
	 * longer current.
	 */
	private void useCurrentIndex() {
		FolderIndex index;
		final Map<Path, FolderIndex> indexes = INDEXES;
		// The index is made inside the lock, so a folder is walked once while other users wait.
		synchronized (indexes) {
			index = indexes.get(folderPath);
			if (index == null || !index.isCurrent()) {
				index = new FolderIndex(folderPath);
				indexes.put(folderPath, index);
			}
		}
		keyHashes = index.keyHashes;
		lowerCaseToStoredPath = index.lowerCaseToStoredPath;
		listfile = index.listfile;
	}

	@Override
	public void close() {

	}

	@Override
	public File fileOnDisk(final String internalFilePath) {
		final String storedPath = findStoredPath(internalFilePath);
		if (storedPath == null) {
			return null;
		}
		return folderPath.resolve(storedPath).toFile();
	}

	@Override
	public File getDirectory(final String internalSubdirectoryPath) {
		final String filepath = fixFilepath(internalSubdirectoryPath);
		/* Paths that lead out of the folder are refused. */
		if (!folderPath.resolve(filepath).normalize().startsWith(folderPath.normalize())) {
			return null;
		}
		// This is looked up on disk in the given case, not through the index.
		final File directory = new File(folderPath.toString() + File.separatorChar + filepath);
		if (directory.exists() && directory.isDirectory()) {
			return directory;
		}
		return null;
	}

	@Override
	public File getFile(final String internalFilePath) {
		final String storedPath = findStoredPath(internalFilePath);
		if (storedPath == null) {
			return null;
		}
		return new File(folderPath.toString() + File.separatorChar + storedPath);
	}

	@Override
	public Collection<String> getListfile() {
		// The index is checked again here. Lookups use the index taken at construction or at the
		// last call of this method.
		useCurrentIndex();
		// This set is shared by every source of this folder.
		return listfile;
	}

	@Override
	public InputStream getResourceAsStream(final String path) {
		final String storedPath = findStoredPath(path);
		if (storedPath == null) {
			return null;
		}
		return openFile(folderPath.resolve(storedPath).toFile());
	}

	@Override
	public boolean has(final String internalFilePath) {
		return findStoredPath(internalFilePath) != null;
	}

	@Override
	public IndependentStream.Opener opener(final String internalFilePath) {
		final String storedPath = findStoredPath(internalFilePath);
		if (storedPath == null) {
			return null;
		}
		final File file = folderPath.resolve(storedPath).toFile();
		// The path is found once. Each call opens a new stream.
		return () -> openFile(file);
	}

	@Override
	public String originOf(final String internalFilePath) {
		final File file = fileOnDisk(internalFilePath);
		if (file == null) {
			return null;
		}
		/* A changed file changes its size or its mtime. */
		return Long.toHexString(file.length()) + "-" + Long.toHexString(file.lastModified());
	}

	@Override
	public ByteBuffer read(final String internalFilePath) {
		final String filepath = findStoredPath(internalFilePath);
		if (filepath == null) {
			return null;
		}
		final File file = new File(folderPath.toString(), filepath);
		try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
			final byte[] buffer = new byte[(int) file.length()];
			stream.readFully(buffer);
			return ByteBuffer.wrap(buffer);
		}
		catch (final IOException e) {
			// The IOException reaches the caller unchanged.
			throw sneakyThrow(e);
		}
	}
}
