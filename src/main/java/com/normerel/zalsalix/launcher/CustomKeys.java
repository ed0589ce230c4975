package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.Gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The INI-format custom keys document. Each {@code [section]} assigns keys under up to three names:
 * {@link #HOTKEY}, {@link #RESEARCH} and {@link #OFF}. Section and key names are matched without
 * regard to case.
 */
public final class CustomKeys {
	/** The document's file name. */
	public static final String FILE = "CustomKeys.txt";
	/** The three key names a section may assign. */
	public static final String HOTKEY = "Hotkey";
	public static final String RESEARCH = "Researchhotkey";
	public static final String OFF = "Unhotkey";
	/** The top-level layout setting. */
	public static final String KEY_LAYOUT = "hotkeyLayout";
	public static final String LAYOUT_GRID = "grid";
	/** The grid rows, top to bottom; a cell's column picks the letter. */
	private static final String[] GRID = { "QWER", "ASDF", "ZXCV" };
	/** The colour code that marks a key name in a tooltip (see {@link #retip}). */
	private static final String KEY_COLOUR = "|cffffcc00";

	/**
	 * Volatile, so a file set on one thread is seen by a later read(File, boolean) on another.
	 */
	private static volatile File earlier;
	/**
	 * Both levels are case-insensitive, so "[abc]" and "[ABC]" are one section. read and remove
	 * keep no empty section, so isEmpty means nothing is assigned.
	 */
	private final Map<String, Map<String, String>> sections = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private boolean grid;
	
	public CustomKeys(boolean grid) {
		this.grid = grid;
	}

	/**
	 * Picks the canonical name for one of the three key names; anything else counts as
	 * {@link #HOTKEY}.
	 */
	private static String canonical(String key) {
		if (RESEARCH.equalsIgnoreCase(key)) {
			return RESEARCH;
		}
		if (OFF.equalsIgnoreCase(key)) {
			return OFF;
		}
		return HOTKEY;
	}

	/**
	 * @return the grid letter at the given cell, or {@code null} outside the grid
	 */
	public static String gridKey(int x, int y) {
		if (y >= 0 && y < GRID.length && x >= 0 && x < GRID[y].length()) {
			return String.valueOf(GRID[y].charAt(x));
		}
		return null;
	}

	/** @return whether a value is a key code of at least two digits. */
	private static boolean keyCode(String key) {
		if (key.length() < 2) {
			return false;
		}
		for (int i = 0; i < key.length(); i++) {
			if (!Character.isDigit(key.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the document in the folder named by the {@code zalsalix.prefs} property, else under the
	 *         storage root, else the given file
	 */
	public static File playerFile(File installFile) {
		String prefs = System.getProperty("zalsalix.prefs");
		if (prefs != null && !prefs.isEmpty()) {
			return new File(prefs, FILE);
		}
		File storage = StorageRoot.root();
		return storage == null ? installFile : new File(storage, FILE);
	}

	/**
	 * Rewrites the key named in a tooltip from the old key to the new one. A key written as
	 * {@code (|cffffcc00X|r)} is replaced in place; otherwise the colouring is stripped from the old
	 * key and the new one is inserted in parentheses before any {@code " - ["} suffix.
	 *
	 * @param tip
	 *            the tooltip text
	 * @param was
	 *            the old key
	 * @param now
	 *            the new key
	 */
	public static String retip(String tip, String was, String now) {
		// If the new key displays the same as the old one, the tip is returned unchanged. For
		// example, "81" and "q" both display as "Q".
		if (tip == null || tip.isEmpty() || now == null || now.isEmpty() || shown(now).equals(shown(was))) {
			return tip;
		}
		String wasKey = shown(was);
		String lower = tip.toLowerCase(Locale.ROOT);
		// The search runs on a lower-cased copy so the colour code matches in any case, while the
		// text itself is cut from the original tip.
		for (int at = lower.indexOf(KEY_COLOUR); at >= 0; at = lower.indexOf(KEY_COLOUR, at)) {
			int from = at + KEY_COLOUR.length();
			int end = lower.indexOf("|r", from);
			if (end < 0) {
				break;
			}
			String named = tip.substring(from, end);
			// With no old key, no coloured run matches and the tip is returned as it was.
			if (!wasKey.isEmpty() && named.equalsIgnoreCase(wasKey)) {
				// At this point, end + 2 is just past "|r". For example, "Attack (|cffffcc00A|r)"
				// becomes "Attack (|cffffcc00T|r)".
				if (at > 0 && tip.charAt(at - 1) == '(' && end + 2 < tip.length() && tip.charAt(end + 2) == ')') {
					return tip.substring(0, from) + shown(now) + tip.substring(end);
				}
				// This keeps the coloured text but drops its colour code and "|r". For example,
				// "|cffffcc00A|rttack - [Level 1]" with now "T" becomes "Attack (|cffffcc00T|r) -
				// [Level 1]".
				String renamed = tip.substring(0, at) + named + tip.substring(end + 2);
				int anchor = renamed.indexOf(" - [");
				if (anchor < 0) {
					anchor = renamed.length();
				}
				return renamed.substring(0, anchor) + " (" + KEY_COLOUR + shown(now) + "|r)" + renamed.substring(anchor);
			}
			// The next search resumes past this run's "|r".
			at = end + 2;
		}
		return tip;
	}

	public static void setEarlierFile(File earlier) {
		CustomKeys.earlier = earlier;
	}

	/**
	 * @return the key as displayed: a key code as its upper-case character ({@code ESC} for 27 and
	 *         512), otherwise the upper-cased first letter; empty for no key
	 */
	public static String shown(String key) {
		if (key == null || key.isEmpty()) {
			return "";
		}
		// A single digit is not a key code, so "7" displays as "7", while "81" displays as "Q".
		if (keyCode(key)) {
			int code = Integer.parseInt(key);
			if (code == 512 || code == 27) {
				return "ESC";
			}
			return String.valueOf((char) code).toUpperCase(Locale.ROOT);
		}
		// Only the first character is shown, so "Esc" displays as "E".
		return key.substring(0, 1).toUpperCase(Locale.ROOT);
	}

	/**
	 * Names the new key in a title: if the title already names the old key it is rewritten by
	 * {@link #retip}, otherwise the new key is inserted in parentheses before any {@code " - ["}
	 * suffix.
	 */
	public static String titled(String name, String was, String now) {
		if (name == null || name.isEmpty() || now == null || now.isEmpty()) {
			return name;
		}
		String lower = name.toLowerCase(Locale.ROOT);
		String wasKey = shown(was);
		int at = lower.indexOf(KEY_COLOUR);
		while (at >= 0) {
			int from = at + KEY_COLOUR.length();
			int end = lower.indexOf("|r", from);
			if (end < 0) {
				break;
			}
			// Only a title that names the old key in colour goes to retip. Any other title gets
			// the new key appended.
			if (name.substring(from, end).equalsIgnoreCase(wasKey)) {
				return retip(name, was, now);
			}
			at = lower.indexOf(KEY_COLOUR, end + 2);
		}
		int anchor = name.indexOf(" - [");
		if (anchor < 0) {
			anchor = name.length();
		}
		return name.substring(0, anchor) + " (" + KEY_COLOUR + shown(now) + "|r)" + name.substring(anchor);
	}

	public void clear() {
		sections.clear();
	}
	
	/** In grid layout, a letter key is replaced by the grid letter of its cell when it has one. */
	public String defaultKey(String guide, int x, int y) {
		// Key codes, and cells outside the 4 by 3 grid, keep the guide as given.
		if (grid && guide != null && !guide.isEmpty() && !keyCode(guide)) {
			String row = gridKey(x, y);
			if (row != null) {
				return row;
			}
		}
		return guide;
	}
	
	public boolean grid() {
		return grid;
	}
	
	/**
	 * @return whether this document assigns anything at all; an empty one is written no file
	 */
	public boolean isEmpty() {
		return sections.isEmpty();
	}

	/**
	 * @return whether this section assigns the entry its own key
	 */
	public boolean isOwn(String section, String entry) {
		return own(section, entry) != null;
	}
	
	/**
	 * @return the key the section assigns the entry; otherwise the fallback after the grid-aware
	 *         substitution (see {@link #defaultKey})
	 */
	public String key(String section, String entry, String fallback, int x, int y) {
		// A null section skips the lookup, because a case-insensitive TreeMap cannot compare a
		// null key.
		String own = section == null ? null : own(section, entry);
		return own != null ? own : defaultKey(fallback, x, y);
	}

	/**
	 * @return the key the section itself assigns the entry; {@code null} is no assignment here
	 */
	public String own(String section, String entry) {
		Map<String, String> names = sections.get(section);
		// Entry names other than the three known ones read the Hotkey value.
		return names == null ? null : names.get(canonical(entry));
	}
	
	/**
	 * Reads a custom keys stream; blank lines, {@code //} comments and entries other than the three
	 * key names are ignored, repeats overwrite, and a value is cut at its first comma.
	 */
	public void read(InputStream input) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		Map<String, String> current = null;
		String line;
		while ((line = reader.readLine()) != null) {
			// Byte order marks are removed wherever they appear, not only at the start of the
			// file.
			line = line.replace("\ufeff", "").trim();
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}
			// A repeated header merges into the existing section, matching names in any case.
			if (line.startsWith("[") && line.endsWith("]")) {
				current = sections.computeIfAbsent(
						line.substring(1, line.length() - 1).trim(),
						name -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
				continue;
			}
			int equals = line.indexOf('=');
			// Lines before the first header, and lines with no name before "=", are skipped.
			if (current == null || equals <= 0) {
				continue;
			}
			String key = line.substring(0, equals).trim();
			if (!HOTKEY.equalsIgnoreCase(key) && !RESEARCH.equalsIgnoreCase(key) && !OFF.equalsIgnoreCase(key)) {
				continue;
			}
			String value = line.substring(equals + 1).trim();
			int comma = value.indexOf(',');
			// For example, "Hotkey=Q,W" stores "Q". An empty value is stored as "", which isOwn
			// still reports as assigned.
			current.put(canonical(key), (comma < 0 ? value : value.substring(0, comma)).trim());
		}
		// Headers with no kept entries are dropped, so a file of bare headers reads as empty.
		sections.values().removeIf(Map::isEmpty);
	}
	
	/** Forgets one entry's key in a section, dropping the section once it is empty. */
	public void remove(String section, String entry) {
		Map<String, String> names = sections.get(section);
		if (names != null) {
			names.remove(canonical(entry));
			if (names.isEmpty()) {
				// Dropping the emptied section keeps isEmpty true once nothing is left, so write
				// deletes the file.
				sections.remove(section);
			}
		}
	}

	/**
	 * Assigns an entry its key in a section (see {@link #own}).
	 */
	public void set(String section, String entry, String key) {
		sections.computeIfAbsent(section, name -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER))
				.put(canonical(entry), key);
	}
	
	public void setGrid(boolean grid) {
		this.grid = grid;
	}
	
	/**
	 * Writes the document one entry per line, sections in name order; an empty document deletes the
	 * file instead.
	 */
	public void write(File file) throws IOException {
		// A file that is already absent is not an error.
		if (sections.isEmpty()) {
			if (file.exists() && !file.delete()) {
				throw new IOException("Unable to delete " + file);
			}
			return;
		}
		// Entries are written in case-insensitive name order: Hotkey, Researchhotkey, Unhotkey.
		// Each line ends with CRLF, and a blank line follows each section.
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
				writer.write("[" + section.getKey() + "]\r\n");
				for (Map.Entry<String, String> line : section.getValue().entrySet()) {
					writer.write(line.getKey() + "=" + line.getValue() + "\r\n");
				}
				writer.write("\r\n");
			}
		}
	}
	
	/** @return the player's document, falling back to the copy in the working directory. */
	public static File playerFile() {
		return playerFile(Gdx.files.local(FILE).file());
	}

	/**
	 * Reads the document if present; when the given file is absent, the earlier file set by
	 * {@link #setEarlierFile} is read instead. A read failure is logged and leaves what was read.
	 */
	public static CustomKeys read(File file, boolean grid) {
		CustomKeys keys = new CustomKeys(grid);
		// The earlier file is used only when a file was named but is absent. A null file yields an
		// empty document.
		if (file != null && !file.isFile() && earlier != null && earlier.isFile()) {
			file = earlier;
		}
		if (file != null && file.isFile()) {
			try (InputStream input = new FileInputStream(file)) {
				keys.read(input);
			} catch (IOException exception) {
				// Sections read before the failure are kept.
				LauncherLog.w("Unable to read " + file, exception);
			}
		}
		return keys;
	}
}
