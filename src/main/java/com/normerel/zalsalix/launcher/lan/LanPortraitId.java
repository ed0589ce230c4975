package com.normerel.zalsalix.launcher.lan;

import com.normerel.zalsalix.launcher.SkinArt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Maps between the portrait value a slot carries on the wire and the local portrait id or file.
 *
 * <p>A value is tagged in its first two characters: {@code "c:"} followed by a classic portrait name, or
 * {@code "r:"} followed by a one-based reforged id. An untagged value is read as a plain number.
 *
 * <p>Conversion between the two kinds goes through LanPortraitTable.
 */
public final class LanPortraitId {

	/** No override; keep the player's own portrait. */
	public static final int NONE = -1;

	private static final String CLASSIC = "c:";
	private static final String REFORGED = "r:";
	private static final String FILE_PREFIX = "portrait-";
	private static final String FILE_SUFFIX = ".png";

	/** Classic index to name, built from the classic portrait items SkinArt lists. */
	private static Map<Integer, String> classicKeys;
	/** Name to classic index, the inverse of {@link #classicKeys}. */
	private static Map<String, Integer> classicIndexes;

	private LanPortraitId() {
	}

	/**
	 * Builds both maps from SkinArt's classic items, skipping any name too long to send.
	 *
	 * <p>The index comes out of the file name (portrait-&lt;i&gt;.png) rather than out of the item's
	 * position in the listing.
	 */
	private static void buildClassic() {
		// Both maps are filled in locals and set together at the end, so the fields are never
		// half-built. If the listing throws, both fields stay null and the next call tries again.
		Map<Integer, String> keys = new HashMap<>();
		Map<String, Integer> indexes = new HashMap<>();
		for (SkinArt.Item item : SkinArt.items(false)) {
			// Items not named portrait-<i>.png, or whose middle part is not a number, are left out
			// of both maps.
			if (item.name.startsWith(FILE_PREFIX) && item.name.endsWith(FILE_SUFFIX)) {
				try {
					int index = Integer.parseInt(
							item.name.substring(FILE_PREFIX.length(), item.name.length() - FILE_SUFFIX.length()));
					// The tagged name must fit in 64 characters.
					if (CLASSIC.length() + item.shown.length() <= 64) {
						// If two items share a shown name, indexes keeps the later index while
						// keys keeps both.
						keys.put(index, item.shown);
						indexes.put(item.shown, index);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		classicKeys = keys;
		classicIndexes = indexes;
	}

	/**
	 * Either accessor builds both maps. Both accessors lock the same class monitor, so concurrent
	 * first calls build only once.
	 */
	private static synchronized Map<String, Integer> classicIndexes() {
		if (classicIndexes == null) {
			buildClassic();
		}
		return classicIndexes;
	}

	private static synchronized Map<Integer, String> classicKeys() {
		if (classicKeys == null) {
			buildClassic();
		}
		return classicKeys;
	}

	/**
	 * Reads a slot's portrait value into a local id.
	 *
	 * @param value the portrait value off the wire, or {@code null}
	 * @param highDefMode whether this side has the high-definition art
	 * @return the local id, or {@link #NONE} if the value says nothing locally
	 */
	public static int decode(String value, boolean highDefMode) {
		if (value == null) {
			return NONE;
		}
		// Surrounding whitespace is ignored, so " r:7 " reads the same as "r:7".
		String s = value.trim();
		if (s.startsWith(CLASSIC)) {
			String key = s.substring(CLASSIC.length());
			if (!highDefMode) {
				Integer index = classicIndexes().get(key);
				return index == null ? NONE : index;
			}
			// reforgedFor gives 0 for an unknown name, which fails the range check below. Wire ids
			// are one-based and local ids zero-based: "c:BTNPeon" maps to 68 and becomes local id
			// 67.
			int reforged = LanPortraitTable.reforgedFor(key);
			// Only ids within SkinArt's reforged portrait count are usable.
			return reforged >= 1 && reforged <= SkinArt.portraitCount(true) ? reforged - 1 : NONE;
		}
		if (s.startsWith(REFORGED)) {
			// An id out of range comes back as 0, and an unparsable one comes back as -1.
			int reforged = number(s.substring(REFORGED.length()), 1, SkinArt.portraitCount(true));
			if (highDefMode) {
				return reforged - 1;
			}
			// A reforged id maps to a classic index only when the table has a name for it.
			if (reforged < 1) {
				return NONE;
			}
			String name = LanPortraitTable.classicFor(reforged);
			Integer index = name == null ? null : classicIndexes().get(name);
			return index == null ? NONE : index;
		}
		// An untagged value is used as a plain number.
		return number(s, 0, Integer.MAX_VALUE);
	}

	/**
	 * Turns a local portrait id into the wire value this side sends.
	 *
	 * <p>{@link #NONE} comes out as the empty string, which decodes back to {@link #NONE}.
	 *
	 * @param id the local portrait id, or {@link #NONE}
	 * @param highDefMode whether this side has the high-definition art
	 * @return the wire value, or the empty string
	 */
	public static String encode(int id, boolean highDefMode) {
		// Any negative id, not only NONE, encodes to the empty string.
		if (id < 0) {
			return "";
		}
		if (highDefMode) {
			// Local id 6 goes out as "r:7".
			return id < SkinArt.portraitCount(true) ? REFORGED + (id + 1) : "";
		}
		// Only indexes that buildClassic kept have a name; any other id encodes to "".
		String name = classicKeys().get(id);
		return name == null ? "" : CLASSIC + name;
	}

	/**
	 * Names the portrait file a wire value resolves to.
	 *
	 * <p>{@code null} comes back when the value names nothing this side knows.
	 *
	 * @param value the portrait value off the wire
	 * @param highDefMode whether this side has the high-definition art
	 * @return the file to load, or {@code null}
	 */
	public static String file(String value, boolean highDefMode) {
		if (value == null) {
			return null;
		}
		String s = value.trim();
		if (s.startsWith(CLASSIC)) {
			// A classic name resolves through its classic index in either mode. highDefMode is
			// only passed on to SkinArt.portraitFile.
			Integer index = classicIndexes().get(s.substring(CLASSIC.length()));
			if (index == null) {
				return null;
			}
			return SkinArt.portraitFile(false, index, highDefMode);
		}
		if (s.startsWith(REFORGED)) {
			// Both failure results of number are below 1, so any bad reforged id gives null.
			int value2 = number(s.substring(REFORGED.length()), 1, SkinArt.portraitCount(true));
			return value2 < 1 ? null : SkinArt.portraitFile(true, value2 - 1, highDefMode);
		}
		int id = number(s, 0, Integer.MAX_VALUE);
		return id < 0 ? null : SkinArt.portraitFile(id);
	}

	/** Parses a number; -1 if it is not one, {@code min - 1} if it is out of range. */
	private static int number(String text, int min, int max) {
		try {
			int id = Integer.parseInt(text);
			// min - 1 keeps an out-of-range result below min. That is 0 when min is 1, and -1 when
			// min is 0, the same as a parse failure. So the empty string from encode decodes to
			// -1.
			return id < min || id > max ? min - 1 : id;
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * Picks which file to show: the one a player chose, or the default at an index when the chosen one
	 * fails the test.
	 *
	 * @param chosen the file the player picked, or {@code null}
	 * @param fallbackIndex the default, as an index into the portrait set
	 * @param hasOpaquePixels whether a file has anything to show
	 * @return the file to show, or {@code null} when neither qualifies
	 */
	public static String pick(String chosen, int fallbackIndex, Predicate<String> hasOpaquePixels) {
		if (chosen != null && hasOpaquePixels.test(chosen)) {
			return chosen;
		}
		// A negative fallback means there is no default to try.
		if (fallbackIndex < 0) {
			return null;
		}
		String fallback = SkinArt.portraitFile(fallbackIndex);
		// The default has to pass the same test as the chosen file.
		return hasOpaquePixels.test(fallback) ? fallback : null;
	}
}
