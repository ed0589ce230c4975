package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.CompoundDataSource;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.MapsFolderDataSource;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The custom-content folder: a folder chosen by the player that holds maps, campaigns, replays and
 * saves, and is added to the data sources as a maps folder.
 */
public final class CustomContent {

	/** The preferences section that holds the custom-content folder. */
	public static final String SECTION = "CustomContent";
	/**
	 * This key in SECTION holds the folder path. An empty value means none is set.
	 */
	public static final String KEY_FOLDER = "Folder";

	/** The data source type the custom-content folder is listed as. */
	public static final String SOURCE_TYPE = "Maps";

	/**
	 * Map names longer than this, after cleaning, are rejected.
	 */
	private static final int MAX_NAME = 120;

	private CustomContent() {
	}

	/**
	 * Adds the custom-content folder to the data sources, unless a maps source is already listed.
	 */
	public static void apply(final DataTable preferences) {
		final File customContentFolder = folder(preferences);
		final HashedGameObject dataSourcesObject = preferences.get("DataSources");
		if (customContentFolder != null && dataSourcesObject != null && customContentFolder.isDirectory()) {
			ensureStructure(customContentFolder);
			// This ends as one past the highest filled Type slot, and empty slots below it are not
			// reused. With Type00 and Type02 filled, the new source goes to slot 03 and Count
			// becomes 4.
			int freeSlot = 0;
			for (int index = 0; index < dataSourcesObject.size(); index++) {
				// Slots are named with two digits: Type00, Path00, Type01, and so on.
				final String suffix = String.format(Locale.ROOT, "%02d", index);
				if (!dataSourcesObject.getField("Type" + suffix).isEmpty()) {
					freeSlot = index + 1;
					if (SOURCE_TYPE.equals(dataSourcesObject.getField("Type" + suffix))) {
						// Any existing Maps slot stops here, whatever folder it points at.
						return;
					}
				}
			}
			final String suffix = String.format(Locale.ROOT, "%02d", freeSlot);
			dataSourcesObject.setField("Type" + suffix, SOURCE_TYPE);
			dataSourcesObject.setField("Path" + suffix, customContentFolder.getAbsolutePath());
			dataSourcesObject.setField("Count", Integer.toString(freeSlot + 1));
		}
	}

	/** The compound source a new folder source is added to: the last member if it is a compound, else the outer one. */
	private static CompoundDataSource baseOf(final DataSource dataSource) {
		if (!(dataSource instanceof CompoundDataSource)) {
			return null;
		}
		final CompoundDataSource outer = (CompoundDataSource) dataSource;
		// An empty outer compound is its own base.
		final DataSource inner = outer.getSources().isEmpty() ? null
				: outer.getSources().get(outer.getSources().size() - 1);
		return inner instanceof CompoundDataSource ? (CompoundDataSource) inner : outer;
	}

	/**
	 * Verifies that a map can be opened and has player information.
	 */
	public static void check(final File map) throws ImportException {
		final War3Map whole;
		try {
			// The compound source is empty, so only the archive itself is read.
			whole = new War3Map(new CompoundDataSource(Collections.emptyList()), map);
		} catch (final RuntimeException exception) {
			throw new ImportException(Problem.UNREADABLE, exception);
		}
		// Failures reading the information count as NO_INFORMATION, as does an empty player list.
		// Construction failures count as UNREADABLE.
		try {
			if (whole.readMapInformation().getPlayers().isEmpty()) {
				throw new ImportException(Problem.NO_INFORMATION, null);
			}
		} catch (final IOException | RuntimeException exception) {
			throw new ImportException(Problem.NO_INFORMATION, exception);
		}
	}

	/**
	 * Deletes the imported maps and returns how many were removed. Only the import folder is touched.
	 */
	public static int deleteImportedMaps(final File customContentFolder) {
		// This counts only files actually deleted. A file that cannot be removed is skipped
		// without error.
		int removed = 0;
		for (final File map : importedMaps(customContentFolder)) {
			if (map.delete()) {
				removed++;
			}
		}
		return removed;
	}

	/** Whether a file of that name is already among them. */
	public static boolean wouldReplace(final File customContentFolder, final String nameOrPath) {
		final File existing = importedFile(customContentFolder, nameOrPath);
		return existing != null && existing.isFile();
	}

	/** Creates every subfolder of the custom-content folder; true if all of them exist. */
	public static boolean ensureStructure(final File customContentFolder) {
		if (customContentFolder == null || !customContentFolder.isDirectory()) {
			return false;
		}
		boolean ok = true;
		for (final String relative : FOLDERS) {
			final File folder = new File(customContentFolder, relative);
			// The second isDirectory covers a folder created elsewhere between the first check and
			// mkdirs. The &= keeps trying the remaining folders after one fails.
			ok &= folder.isDirectory() || folder.mkdirs() || folder.isDirectory();
		}
		return ok;
	}

	/** Whether a file of that size fits in the given space; a negative size means unknown and always fits. */
	public static boolean fits(final long bytes, final long usable) {
		// Zero bytes fit even in zero free space, and -1 always fits.
		return bytes < 0 || usable >= bytes;
	}

	/**
	 * The custom-content folder named in the preferences, or null when none is set.
	 */
	public static File folder(final DataTable preferences) {
		final HashedGameObject section = preferences == null ? null : preferences.get(SECTION);
		if (section == null) {
			return null;
		}
		return parse(section.getField(KEY_FOLDER));
	}

	/**
	 * Tells every compound source, nested ones included, that its sources changed.
	 */
	private static void forget(final DataSource dataSource) {
		// Members are told before their enclosing compound, depth first.
		if (dataSource instanceof CompoundDataSource) {
			final CompoundDataSource compound = (CompoundDataSource) dataSource;
			for (final DataSource member : compound.getSources()) {
				forget(member);
			}
			compound.sourcesChanged();
		}
	}

	/**
	 * A key made of every listed data source except the `Maps` ones.
	 */
	public static String gameSourcesKey(final Element dataSources) {
		final StringBuilder key = new StringBuilder();
		for (int index = 0; index < dataSources.size(); index++) {
			final String suffix = String.format(Locale.ROOT, "%02d", index);
			final String type = dataSources.getField("Type" + suffix);
			// Maps slots are left out, so changing the custom-content folder leaves the key
			// unchanged. Type00=A, Path00=p, Type01=Maps gives "|A:p".
			if (!type.isEmpty() && !SOURCE_TYPE.equals(type)) {
				key.append('|').append(type).append(':').append(dataSources.getField("Path" + suffix));
			}
		}
		return key.toString();
	}

	/**
	 * Copies a map into the custom-content folder, first verifying it is one ZalsaLix can open. The
	 * stream is closed once copied.
	 */
	public static File importMap(final File customContentFolder, final String nameOrPath, final InputStream data,
			final long bytes) throws ImportException {
		final String clean = mapFileName(nameOrPath);
		if (clean == null) {
			throw new ImportException(Problem.NOT_A_MAP_NAME, null);
		}
		if (!ensureStructure(customContentFolder)) {
			throw new ImportException(Problem.NO_FOLDER, null);
		}
		final File folder = new File(customContentFolder, IMPORT_FOLDER);
		final long budget = folder.getUsableSpace();
		if (!fits(bytes, budget)) {
			throw new ImportException(Problem.NO_SPACE, null, bytes, budget);
		}
		// Written to ".part" first and named properly only once it has been verified, so a failed import
		// leaves nothing behind that looks like a map.
		final File arriving = new File(folder, clean + ".part");
		// Copied with an overwrite permitted: re-importing a map replaces the file.
		try {
			// Wrapping the stream in this try closes data even when the copy fails.
			try (InputStream in = data) {
				Files.copy(in, arriving.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			check(arriving);
			final File kept = new File(folder, clean);
			Files.move(arriving.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return kept;
		} catch (final ImportException exception) {
			arriving.delete();
			throw exception;
		} catch (IOException | RuntimeException exception) {
			arriving.delete();
			// The size was unknown, so report a nearly full disk as lack of space.
			final long left = folder.getUsableSpace();
			if (bytes < 0 && left < MIN_FREE_UNKNOWN) {
				throw new ImportException(Problem.NO_SPACE, exception, 0, left);
			}
			throw new ImportException(Problem.IO, exception);
		}
	}

	/** Where an imported map sits. */
	public static File importedFile(final File customContentFolder, final String nameOrPath) {
		final String clean = mapFileName(nameOrPath);
		// This returns null for a name that is not a map name, or when there is no folder. The
		// returned file need not exist.
		if (clean == null || customContentFolder == null) {
			return null;
		}
		return new File(new File(customContentFolder, IMPORT_FOLDER), clean);
	}

	/** The maps in the import folder. */
	public static List<File> importedMaps(final File customContentFolder) {
		final List<File> maps = new ArrayList<>();
		final File[] entries = customContentFolder == null ? null
				: new File(customContentFolder, IMPORT_FOLDER).listFiles();
		if (entries != null) {
			for (final File entry : entries) {
				// Files whose names fail mapFileName are skipped, including leftover "x.w3x.part"
				// files.
				if (entry.isFile() && mapFileName(entry.getName()) != null) {
					maps.add(entry);
				}
			}
		}
		return maps;
	}

	/**
	 * The file name a map is saved under, or null if it is not one.
	 *
	 * Only the last path segment is kept, so importing never writes outside the folder the caller chose.
	 */
	public static String mapFileName(final String nameOrPath) {
		if (nameOrPath == null) {
			return null;
		}
		final String slashes = nameOrPath.replace('\\', '/');
		// lastIndexOf gives -1 when there is no slash, so the whole name is kept.
		final String leaf = slashes.substring(slashes.lastIndexOf('/') + 1);
		final StringBuilder clean = new StringBuilder();
		for (int i = 0; i < leaf.length(); i++) {
			final char c = leaf.charAt(i);
			clean.append(c < ' ' || "<>:\"|?*".indexOf(c) >= 0 ? '_' : c);
		}
		final String trimmed = clean.toString().trim();
		final String lower = trimmed.toLowerCase(Locale.ROOT);
		// At least five characters are needed, so "a.w3x" passes and ".w3x" does not. The
		// extension check ignores case, so "A.W3M" passes.
		if (trimmed.length() - 4 < 1 || trimmed.length() > MAX_NAME || !(lower.endsWith(".w3x") || lower.endsWith(".w3m"))
				|| trimmed.startsWith(".")) {
			return null;
		}
		return trimmed;
	}

	/** The folder a preference value names, without checking whether it exists. */
	public static File parse(final String value) {
		if (value == null) {
			return null;
		}
		String path = value.trim();
		// One pair of surrounding quotes is stripped, so "\"D:\\Games\"" gives D:\Games. The
		// length check stops a lone quote from counting as both ends, where substring(1, 0) would
		// throw.
		if (path.length() > 1 && path.startsWith("\"") && path.endsWith("\"")) {
			path = path.substring(1, path.length() - 1).trim();
		}
		// A blank value, or a pair of quotes alone, gives null.
		return path.isEmpty() ? null : new File(path);
	}

	/** Points every maps folder source at the folder; true if there was one. */
	private static boolean repoint(final DataSource dataSource, final Path folder) {
		if (dataSource instanceof MapsFolderDataSource) {
			((MapsFolderDataSource) dataSource).setFolder(folder);
			return true;
		}
		if (dataSource instanceof CompoundDataSource) {
			boolean found = false;
			for (final DataSource member : ((CompoundDataSource) dataSource).getSources()) {
				// Using |= repoints every maps folder source, not just the first one found.
				found |= repoint(member, folder);
			}
			return found;
		}
		return false;
	}

	/**
	 * Sets the custom-content folder (null to clear it) in the preferences and the data sources. False if
	 * the folder is not usable.
	 */
	public static boolean use(final DataTable preferences, final DataSource mapDataSource, final File customContentFolder) {
		// A null folder skips these checks and clears the setting.
		if (customContentFolder != null
				&& (!customContentFolder.isDirectory() || !ensureStructure(customContentFolder))) {
			return false;
		}
		Element section = preferences.get(SECTION);
		if (section == null) {
			section = new Element(SECTION, preferences);
			preferences.put(SECTION, section);
		}
		section.setField(KEY_FOLDER, customContentFolder == null ? "" : customContentFolder.getAbsolutePath());
		// Point the last maps data source at the folder, or add one after the last listed source.
		final HashedGameObject dataSourcesObject = preferences.get("DataSources");
		if (dataSourcesObject != null) {
			// Only the last Maps slot is rewritten, and earlier Maps slots keep their paths.
			int lastMaps = -1;
			int freeSlot = 0;
			for (int index = 0; index < dataSourcesObject.size(); index++) {
				final String suffix = String.format(Locale.ROOT, "%02d", index);
				final String type = dataSourcesObject.getField("Type" + suffix);
				if (!type.isEmpty()) {
					freeSlot = index + 1;
					if (SOURCE_TYPE.equals(type)) {
						lastMaps = index;
					}
				}
			}
			if (lastMaps >= 0) {
				final String suffix = String.format(Locale.ROOT, "%02d", lastMaps);
				// Clearing empties the slot's type and path but leaves Count as it was.
				dataSourcesObject.setField("Type" + suffix, customContentFolder == null ? "" : SOURCE_TYPE);
				dataSourcesObject.setField("Path" + suffix,
						customContentFolder == null ? "" : customContentFolder.getAbsolutePath());
			} else if (customContentFolder != null) {
				final String suffix = String.format(Locale.ROOT, "%02d", freeSlot);
				dataSourcesObject.setField("Type" + suffix, SOURCE_TYPE);
				dataSourcesObject.setField("Path" + suffix, customContentFolder.getAbsolutePath());
				dataSourcesObject.setField("Count", Integer.toString(freeSlot + 1));
			}
		}
		// The preferences are already written here, even when no data source is given.
		if (mapDataSource != null) {
			attach(mapDataSource, customContentFolder);
		}
		return true;
	}

	/** Where imported maps are put. */
	public static final String IMPORT_FOLDER = "Maps/Custom";

	/** Convenience for callers that do not know the size. */
	public static File importMap(final File customContentFolder, final String nameOrPath, final InputStream data)
			throws ImportException {
		return importMap(customContentFolder, nameOrPath, data, -1);
	}

	/** Why an import failed. */
	public enum Problem {
		NO_FOLDER, NOT_A_MAP_NAME, UNREADABLE, NO_INFORMATION, IO, NO_SPACE
	}

	/**
	 * Points the open data sources at the custom-content folder. If no maps folder source exists yet, one
	 * is added to the base compound source; afterwards the compound sources are told they changed.
	 */
	public static void attach(final DataSource mapDataSource, final File customContentFolder) {
		final Path folder = customContentFolder == null ? null : customContentFolder.toPath();
		// A null folder never adds a source, and existing maps sources are pointed at null.
		if (!repoint(mapDataSource, folder) && folder != null) {
			// No maps folder source existed yet.
			final CompoundDataSource base = baseOf(mapDataSource);
			if (base != null) {
				base.addSource(new MapsFolderDataSource(folder));
			}
		}
		// This runs even when nothing was repointed or added.
		forget(mapDataSource);
	}

	/** The folders created under the custom-content folder. */
	public static final String[] FOLDERS = { "Maps/Melee", IMPORT_FOLDER, CustomCampaigns.FOLDER, "Replays", "Saves" };

	/**
	 * A failed import, with the problem and, for lack of space, the bytes needed and free.
	 */
	public static final class ImportException extends IOException {
		private static final long serialVersionUID = 1L;

		/** What went wrong. */
		public final Problem problem;

		/**
		 * Bytes needed, set only for NO_SPACE. It is 0 otherwise, and also 0 when the size was
		 * unknown.
		 */
		public final long needed;

		/**
		 * Bytes free when the import failed, or 0 unless the problem is NO_SPACE.
		 */
		public final long free;

		public ImportException(final Problem problem, final Throwable cause) {
			this(problem, cause, 0, 0);
		}

		public ImportException(final Problem problem, final Throwable cause, final long needed, final long free) {
			// The exception message is the problem's name.
			super(problem.toString(), cause);
			this.problem = problem;
			this.needed = needed;
			this.free = free;
		}
	}

	/**
	 * Below this much free space ({@value} bytes), a failed import of unknown size is reported as lack of
	 * space.
	 */
	static final long MIN_FREE_UNKNOWN = 1024 * 1024;

}
