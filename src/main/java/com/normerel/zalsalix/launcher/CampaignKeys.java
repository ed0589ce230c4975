package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Canonical keys for campaign missions, of the form
 * {@code <edition>:<section>:<mm>} where {@code mm} is the 1-based mission
 * number, zero-padded to two digits.
 * <p>
 * {@link #canonical} accepts an already canonical ref as-is; a ref of the form
 * {@code <edition>:c<cc>:<map>} or {@code <edition>:<map>} is resolved through
 * the campaign catalog when exactly one mission matches, else it passes
 * through unchanged.
 */
public final class CampaignKeys {

	/** Section name of the custom campaign. */
	public static final String CUSTOM = "custom";

	private CampaignKeys() {
	}

	/**
	 * The canonical key for a campaign-category-{@code cc} mission identified by
	 * an edition-prefixed ref. Returns the input unchanged when it is already
	 * canonical or cannot be resolved.
	 */
	public static String canonical(final CampaignCatalog catalog, final String refOrMapFile, final int cc) {
		if (catalog == null || refOrMapFile == null || refOrMapFile.isEmpty()) {
			return refOrMapFile;
		}
		// Already canonical? Pass through unchanged.
		if (isCanonical(refOrMapFile)) {
			return refOrMapFile;
		}
		final int firstColon = refOrMapFile.indexOf(':');
		if (firstColon > 0) {
			final String edition = refOrMapFile.substring(0, firstColon);
			if (isEdition(edition)) {
				// Optional category alias: <edition>:c<cc>:<mission>.
				final boolean reforged = "reforged".equals(edition);
				final String tail = refOrMapFile.substring(firstColon + 1);
				final int secondColon = tail.indexOf(':');
				int aliasCc = cc;
				String missionId = tail;
				// A 'c' alias needs at least one digit before the second colon, so "c3:foo" yields
				// category 3 and mission "foo". isNumber's six-digit cap keeps parseInt within int
				// range.
				if (secondColon > 1 && tail.charAt(0) == 'c' && isNumber(tail.substring(1, secondColon))) {
					aliasCc = Integer.parseInt(tail.substring(1, secondColon));
					missionId = tail.substring(secondColon + 1);
				}
				final String resolved = of(catalog, reforged, aliasCc, missionId);
				// An unresolvable ref is returned as given rather than null, so callers can still
				// store or compare it.
				return resolved != null ? resolved : refOrMapFile;
			}
		}
		return refOrMapFile;
	}

	/**
	 * A path without a slash is returned whole.
	 */
	private static String fileOf(final String mapPath) {
		final int slash = mapPath.lastIndexOf('/');
		return slash >= 0 ? mapPath.substring(slash + 1) : mapPath;
	}

	/** Resolve against the catalog, first within the category, then across all
	 * non-custom campaigns. Returns {@code <edition>:<section>:<mm>} or
	 * {@code null} when nothing unambiguous matches. */
	private static String find(final CampaignCatalog catalog, final String editionName,
			final int category, final String text, final boolean fileOnly) {
		// The first pass is restricted to the category and the second covers all non-custom
		// entries. A negative category skips straight to the second pass.
		final boolean[] passes = { true, false };
		for (int p = 0; p < passes.length; p++) {
			final boolean byCategory = passes[p];
			if (byCategory && category < 0) {
				continue;
			}
			// A set, so a mission whose primary and alternate maps both match counts once. Only
			// distinct keys decide ambiguity.
			final TreeSet<String> keys = new TreeSet<>();
			for (final CampaignCatalog.Entry entry : catalog.getEntries()) {
				if (entry.isCustom() || (byCategory && (entry.getNumber()) != category)) {
					continue;
				}
				final int missions = entry.getMissions(true).size();
				for (int m = 0; m < missions; m++) {
					for (final boolean alternate : new boolean[] { false, true }) {
						final String map = catalog.missionMapFilename(entry, m, alternate);
						if (map == null) {
							continue;
						}
						String candidate = normal(map);
						if (fileOnly) {
							candidate = fileOf(candidate);
						}
						if (candidate.equals(text)) {
							keys.add(key(editionName, entry.getSection(), m));
						}
					}
				}
			}
			// Two or more distinct keys are ambiguous. The search falls through to the next pass
			// and finally returns null.
			if (keys.size() == 1) {
				return keys.first();
			}
		}
		return null;
	}

	/** Whether the ref has the canonical shape {@code <edition>:<section>:<mm>}. */
	public static boolean isCanonical(final String ref) {
		// A limit of -1 keeps trailing empty fields, so "classic:x:" has three fields and is
		// rejected by the length check on the third.
		final String[] fields = ref.split(":", -1);
		if (fields.length != 3 || !isEdition(fields[0]) || fields[1].isEmpty() || fields[2].length() < 2) {
			return false;
		}
		for (int i = 0; i < fields[2].length(); i++) {
			if (!Character.isDigit(fields[2].charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isEdition(final String token) {
		return "classic".equals(token) || "reforged".equals(token);
	}

	private static boolean isNumber(final String text) {
		if (text.isEmpty() || text.length() > 6) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Canonical key {@code "<edition>:<section>:<mm>"} for the 0-based mission index {@code m}. */
	public static String key(final String editionName, final String section, final int m) {
		final int number = m + 1;
		// m = 0 gives "01" and m = 11 gives "12". From m = 99 the number has three digits and is
		// not padded ("100").
		return editionName + ":" + section + ":" + (number < 10 ? "0" : "") + number;
	}

	/** Mission indices (0-based) the catalog assigns to the given map
	 * {@code names} within {@code section}, in {@code names} order, or
	 * {@code null} when the section is unknown or custom, the list is empty,
	 * or any name does not match a mission. */
	public static int[] missionsOf(final CampaignCatalog catalog, final String section,
			final List<String> names) {
		final CampaignCatalog.Entry entry = catalog == null ? null : catalog.entryOfSection(section);
		if (entry == null || entry.isCustom() || names.isEmpty()) {
			return null;
		}
		final int[] out = new int[names.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = -1;
			final String matching = normal(names.get(i));
			// The out[i] < 0 condition stops at the first mission index whose primary or alternate
			// map matches.
			for (int m = 0; m < entry.getMissions(true).size() && out[i] < 0; m++) {
				for (final boolean alternate : new boolean[] { false, true }) {
					final String file = catalog.missionMapFilename(entry, m, alternate);
					if (file != null && normal(file).equals(matching)) {
						out[i] = m;
					}
				}
			}
			// A single unmatched name voids the whole result.
			if (out[i] < 0) {
				return null;
			}
		}
		return out;
	}

	/** Case-, slash- and extension-invariant map key. */
	public static String normal(final String ref) {
		String key = ref.replace('\\', '/').toLowerCase(Locale.ROOT);
		final int dot = key.lastIndexOf('.');
		// The extension is stripped only when the last dot follows the last slash, so a dot in a
		// directory name survives. "Maps\Foo.W3M" becomes "maps/foo".
		if (dot > key.lastIndexOf('/')) {
			key = key.substring(0, dot);
		}
		return key;
	}

	/** Resolve a mission map reference within category {@code cc}. */
	public static String of(final CampaignCatalog catalog, final boolean reforged,
			final int cc, final String refOrMapFile) {
		if (catalog == null || refOrMapFile == null || refOrMapFile.isEmpty()) {
			return null;
		}
		final String editionName = AchievementRules.editionName(reforged);
		// A full-path match is tried first. The bare file-name fallback can match, say, "foo.w3m"
		// against "maps/campaign/foo.w3m", but it returns null if several campaigns share that
		// name.
		final String ref = find(catalog, editionName, cc, normal(refOrMapFile), false);
		if (ref != null) {
			return ref;
		}
		// Fall back to matching by bare file name.
		return find(catalog, editionName, cc, fileOf(normal(refOrMapFile)), true);
	}
}
