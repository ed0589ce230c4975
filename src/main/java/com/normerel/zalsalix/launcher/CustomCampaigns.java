package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.units.DataTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Campaign files kept in the Campaigns folder under the custom-content folder.
 */
public final class CustomCampaigns {

	/** Under the custom-content root, beside CustomContent.FOLDERS. */
	public static final String FOLDER = "Campaigns";

	/**
	 * Names longer than this many characters, after cleaning and trimming, are rejected.
	 */
	private static final int MAX_NAME = 120;

	private CustomCampaigns() {
	}

	/**
	 * The file name a campaign is saved under, or null if it is not one. Only the last path segment is
	 * kept and characters not allowed in file names become underscores.
	 */
	public static String campaignFileName(final String name) {
		if (name == null) {
			return null;
		}
		final String slashes = name.replace('\\', '/');
		// Only the text after the last slash is kept, so a name cannot climb out of the folder.
		// For example "a\\..\\b/c<d" keeps "c<d", which becomes "c_d".
		final String leaf = slashes.substring(slashes.lastIndexOf('/') + 1);
		final StringBuilder clean = new StringBuilder();
		for (int i = 0; i < leaf.length(); i++) {
			final char c = leaf.charAt(i);
			clean.append(c < ' ' || "<>:\"|?*".indexOf(c) >= 0 ? '_' : c);
		}
		final String trimmed = clean.toString().trim();
		// At least five characters are needed, so at least one stands before a four-character
		// extension. Names starting with a dot are refused.
		if (trimmed.length() - 4 < 1 || trimmed.length() > MAX_NAME || !War3Campaign.isCampaignFile(trimmed)
				|| trimmed.startsWith(".")) {
			return null;
		}
		return trimmed;
	}

	/** Opens the campaign and names what is wrong with it. */
	public static void check(final File file) throws CustomContent.ImportException {
		// The archive is closed on every path, and a failure while closing counts as unreadable.
		try (War3Campaign campaign = War3Campaign.open(file)) {
			// A campaign with no menu button has no information to show.
			if (campaign.getInfo().getButtons().isEmpty()) {
				throw new CustomContent.ImportException(CustomContent.Problem.NO_INFORMATION, null);
			}
		} catch (final CustomContent.ImportException exception) {
			// ImportException is an IOException, so without this catch a NO_INFORMATION problem
			// would be rewrapped as UNREADABLE.
			throw exception;
		} catch (IOException | RuntimeException exception) {
			throw new CustomContent.ImportException(CustomContent.Problem.UNREADABLE, exception);
		}
	}

	/** Orders files by name, ignoring case. */
	private static int compareNamesIgnoreCase(final File a, final File b) {
		// Locale.ROOT keeps the order the same whatever the default locale is.
		return a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
	}

	/** The campaign file a name or path refers to, or null if it is missing or blank. */
	public static File find(final DataTable preferences, final String nameOrPath) {
		if (nameOrPath == null || nameOrPath.isEmpty()) {
			return null;
		}
		// As given first.
		final File asGiven = MapFiles.find(nameOrPath);
		if (asGiven != null && asGiven.isFile()) {
			return asGiven;
		}
		// Then by file name under the custom-content root.
		final File root = CustomContent.folder(preferences);
		if (root != null) {
			// Only the last segment of the given path is looked up, so a path from elsewhere still
			// finds a copy kept under Campaigns.
			final File beneath = new File(new File(root, CustomCampaigns.FOLDER),
					new File(nameOrPath.replace('\\', '/')).getName());
			if (beneath.isFile()) {
				return beneath;
			}
		}
		return null;
	}

	/**
	 * Copies a campaign into the custom-content folder. A known size is checked against the free space
	 * first; the copy is verified while still named ".part" and only then given its final name.
	 */
	public static File importCampaign(final File customContentFolder, final String leaf, final InputStream data,
			final long bytes) throws CustomContent.ImportException {
		final String clean = campaignFileName(leaf);
		if (clean == null) {
			throw new CustomContent.ImportException(CustomContent.Problem.NOT_A_MAP_NAME, null);
		}
		if (!CustomContent.ensureStructure(customContentFolder)) {
			throw new CustomContent.ImportException(CustomContent.Problem.NO_FOLDER, null);
		}
		final File folder = new File(customContentFolder, CustomCampaigns.FOLDER);
		// Free space is measured on the Campaigns folder. A negative (unknown) size always passes.
		final long budget = folder.getUsableSpace();
		if (!CustomContent.fits(bytes, budget)) {
			throw new CustomContent.ImportException(CustomContent.Problem.NO_SPACE, null, bytes, budget);
		}
		final File arriving = new File(folder, clean + ".part");
		try {
			// The data stream is not closed here, unlike in importMap.
			Files.copy(data, arriving.toPath(), StandardCopyOption.REPLACE_EXISTING);
			check(arriving);
			final File kept = new File(folder, clean);
			// REPLACE_EXISTING: a campaign of the same name is replaced.
			Files.move(arriving.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return kept;
		} catch (final CustomContent.ImportException exception) {
			// This catch is kept apart from the one below so the problem found by check is not
			// reported as IO.
			arriving.delete();
			throw exception;
		} catch (IOException | RuntimeException exception) {
			arriving.delete();
			final long left = folder.getUsableSpace();
			// When the size is unknown, a failure that leaves less than MIN_FREE_UNKNOWN free is
			// reported as lack of space, with 0 bytes needed.
			if (bytes < 0 && left < CustomContent.MIN_FREE_UNKNOWN) {
				throw new CustomContent.ImportException(CustomContent.Problem.NO_SPACE, exception, 0, left);
			}
			throw new CustomContent.ImportException(CustomContent.Problem.IO, exception);
		}
	}

	/** Convenience for callers that do not know the size. */
	public static File importCampaign(final File customContentFolder, final String leaf, final InputStream data)
			throws CustomContent.ImportException {
		return importCampaign(customContentFolder, leaf, data, -1);
	}

	public static boolean isCampaignName(final String name) {
		return campaignFileName(name) != null;
	}

	/** The campaigns in the folder, sorted by name. */
	public static List<File> list(final File customContentFolder) {
		final List<File> playable = new ArrayList<>();
		final File[] entries = customContentFolder == null ? null
				: new File(customContentFolder, FOLDER).listFiles();
		if (entries != null) {
			for (final File entry : entries) {
				// Listed by file name only; the archive itself is not checked here.
				if (entry.isFile() && War3Campaign.isCampaignFile(entry.getName())) {
					playable.add(entry);
				}
			}
		}
		// Sorted by name, ignoring case.
		playable.sort((a, b) -> compareNamesIgnoreCase(a, b));
		return playable;
	}

	/** Whether a campaign of that name is already among them. */
	public static boolean wouldReplace(final File customContentFolder, final String leaf) {
		final String clean = campaignFileName(leaf);
		// This uses the same cleaned name as importCampaign, so it tells whether an import would
		// overwrite a file.
		return clean != null && customContentFolder != null
				&& new File(new File(customContentFolder, FOLDER), clean).isFile();
	}
}
