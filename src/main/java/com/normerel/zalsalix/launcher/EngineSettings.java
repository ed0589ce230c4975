package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.input.touch.TouchHudLayout;
import com.normerel.zalsalix.input.touch.TouchLayout;
import com.normerel.zalsalix.input.touch.TouchStyle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The engine-read settings: the numeric flags in a profile's {@code Options.dat}, and the ini
 * file's Touch, Graphics, CustomContent and Language sections.
 *
 * <p>
 * A missing or unreadable ini reads as empty. Values always come back trimmed.
 */
public class EngineSettings {
	private static final String TOUCH = "Touch";

	/**
	 * The ini sections this class writes.
	 */
	private static final String[] OWN_SECTIONS = { TOUCH, "Graphics", "CustomContent", "Language" };
	/**
	 * Insertion order is the order the entries are written back to Options.dat.
	 */
	private final Map<String, Integer> values = new LinkedHashMap<>();
	private final File options;
	private final File ini;

	/**
	 * A profile's flags, plus the given ini file.
	 */
	public EngineSettings(final File base, final String profile, final File war3ini) {
		this.options = new File(Profiles.folder(base, profile), "Options.dat");
		this.ini = war3ini;
		read();
	}

	private List<String> iniLines() {
		try {
			// A mutable copy, because setIniValue inserts and replaces lines in the returned list.
			return new ArrayList<>(Files.readAllLines(this.ini.toPath(), StandardCharsets.UTF_8));
		} catch (final IOException e) {
			LauncherLog.w("Unable to read " + this.ini, e);
			return new ArrayList<>();
		}
	}

	/**
	 * The first value of the key in the section, trimmed, or the default.
	 */
	private String iniValue(final String section, final String key, final String def) {
		// Stays null until the first header, so keys above any header belong to no section.
		String current = null;
		// The file is reread on every lookup, so each read sees the latest write.
		for (final String line : iniLines()) {
			final String trimmed = line.trim();
			if (trimmed.startsWith("[")) {
				current = trimmed;
			}
			else if (isSection(current, section) && trimmed.startsWith(key + "=")) {
				// For example, "  HudScale= 1.25 " gives "1.25".
				return trimmed.substring(key.length() + 1).trim();
			}
		}
		return def;
	}

	private static boolean isOwnSection(final String header) {
		for (final String section : OWN_SECTIONS) {
			if (isSection(header, section)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSection(final String header, final String name) {
		// The header is compared whole, so "[Touch] ; note" does not count as the Touch section.
		return header != null && header.toLowerCase(Locale.ROOT).equals("[" + name.toLowerCase(Locale.ROOT) + "]");
	}

	/**
	 * The raw lines of this class's own sections in an ini file, headers included and blank lines
	 * dropped; empty if the file is missing or unreadable.
	 */
	public static String ownSections(final File ini) {
		if (!ini.isFile()) {
			return "";
		}
		final StringBuilder out = new StringBuilder();
		try {
			boolean own = false;
			for (final String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
				final String trimmed = line.trim();
				if (trimmed.startsWith("[")) {
					// Set again at every header, so lines above the first header are never
					// included.
					own = isOwnSection(trimmed);
				}
				if (own && !trimmed.isEmpty()) {
					// The untrimmed line is kept, so indentation is preserved.
					out.append(line).append('\n');
				}
			}
		}
		catch (final IOException e) {
			LauncherLog.w("Unable to read " + ini, e);
			return "";
		}
		return out.toString();
	}

	/**
	 * A unique temporary file next to the given one, named by thread id and nano time.
	 */
	public static File partialOf(final File real) {
		// Thread id plus nano time keeps concurrent writers of the same file from sharing a
		// partial.
		return new File(real.getAbsoluteFile().getParentFile(),
				real.getName() + "." + Thread.currentThread().getId() + "." + System.nanoTime() + ".part");
	}

	private void read() {
		if (!this.options.isFile()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(this.options)))) {
			// A non-positive count reads no entries.
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				final String key = in.readUTF();
				this.values.put(key, in.readInt());
			}
		}
		catch (final IOException e) {
			// Entries read before the failure stay in the map.
			LauncherLog.w("Unable to read " + this.options, e);
		}
	}

	/**
	 * Moves the written partial over the target, replacing it without deleting it first.
	 */
	private static void replace(final File from, final File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void save() {
		final File partial = partialOf(this.options);
		try {
			// A failed mkdirs surfaces as an IOException when the partial is opened.
			this.options.getParentFile().mkdirs();
			try (
					DataOutputStream out = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(partial)))
			) {
				// Layout: an int count, then a modified-UTF key and an int value per entry, the
				// order read() expects.
				out.writeInt(this.values.size());
				for (final Map.Entry<String, Integer> e : this.values.entrySet()) {
					out.writeUTF(e.getKey());
					out.writeInt(e.getValue());
				}
			}
			// Runs only after the stream is closed, so the partial is fully flushed before it
			// replaces the target.
			replace(partial, this.options);
		}
		catch (final IOException e) {
			LauncherLog.e("Unable to write " + this.options, e);
			// The in-memory value stays set even though the file was not updated.
			partial.delete();
		}
	}

	/**
	 * Sets the key in its section: every existing occurrence in the section is replaced, else the
	 * line goes after the section's last non-blank line, or into a new section at the end. The rest
	 * of the file is kept; the file is written through a partial file.
	 */
	private void setIniValue(final String section, final String key, final String value) {
		final List<String> lines = iniLines();
		int sectionStart = -1;
		// If the section is the last one, it runs to the end of the file.
		int sectionEnd = lines.size();
		for (int i = 0; i < lines.size(); i++) {
			final String trimmed = lines.get(i).trim();
			if (trimmed.startsWith("[")) {
				// Only the first matching section is edited. Scanning stops at the next header.
				if (sectionStart >= 0) {
					sectionEnd = i;
					break;
				}
				if (isSection(trimmed, section)) {
					sectionStart = i;
				}
			}
		}
		final String line = key + "=" + value;
		if (sectionStart < 0) {
			// A blank line separates the appended section from the previous content.
			lines.add("");
			lines.add("[" + section + "]");
			lines.add(line);
		}
		else {
			boolean replaced = false;
			for (int i = sectionStart + 1; i < sectionEnd; i++) {
				// Every occurrence is rewritten, and any indentation is dropped.
				if (lines.get(i).trim().startsWith(key + "=")) {
					lines.set(i, line);
					replaced = true;
				}
			}
			if (!replaced) {
				int insertAt = sectionEnd;
				// Trailing blank lines are skipped so the blank separator stays before the next
				// header. In [Touch], A=1, "", [Graphics], the new line goes at index 2, right
				// after A=1.
				while (insertAt > sectionStart + 1 && lines.get(insertAt - 1).trim().isEmpty()) {
					insertAt--;
				}
				lines.add(insertAt, line);
			}
		}
		final File partial = partialOf(this.ini);
		try {
			Files.write(partial.toPath(), lines, StandardCharsets.UTF_8);
			replace(partial, this.ini);
		}
		catch (final IOException e) {
			LauncherLog.e("Unable to write " + this.ini, e);
			partial.delete();
		}
	}

	public boolean arenaMultiboard() {
		return "On".equalsIgnoreCase(touch("ArenaMultiboard", ""));
	}

	public long boxHoldMs() {
		try {
			// Unset or unparsable means 250 ms.
			return Long.parseLong(touch("BoxHoldMs", "").trim());
		}
		catch (final NumberFormatException e) {
			/* Unset or unparsable: the default */
			return 250L;
		}
	}

	/**
	 * The control scheme from the Touch section, or the fallback for an unknown value.
	 */
	public ControlScheme controlScheme(final ControlScheme fallback) {
		final String raw = touch("ControlScheme", "");
		// The TouchControls key is consulted only when ControlScheme is unset.
		if (raw.isEmpty() && "Off".equalsIgnoreCase(touch("TouchControls", ""))) {
			/* No scheme set and touch controls off */
			return ControlScheme.MOUSE_KEYBOARD;
		}
		return ControlScheme.parse(raw, fallback);
	}

	/**
	 * The custom content folder, as parsed by {@link CustomContent}.
	 */
	public File customFolder() {
		return CustomContent.parse(iniValue("CustomContent", "Folder", ""));
	}

	public boolean experimentalControls() {
		return "On".equalsIgnoreCase(touch("ExperimentalControls", ""));
	}

	public boolean flag(final String key, final boolean def) {
		final Integer value = this.values.get(key);
		return value == null ? def : value != 0;
	}

	public String graphics(final String key, final String def) {
		return iniValue("Graphics", key, def);
	}

	public int hudScalePercent() {
		int percent = 100;
		try {
			// Stored as a factor: "1.25" gives 125, and unset "1" gives 100. The result is clamped
			// to 100-150.
			percent = Math.round(Float.parseFloat(touch("HudScale", "1").trim()) * 100f);
		}
		catch (final NumberFormatException e) {
			/* Unparsable: keeps the default */
		}
		return Math.max(100, Math.min(150, percent));
	}

	public String language() {
		return GameLanguage.canonical(iniValue("Language", "Locale", ""));
	}

	/**
	 * The tap magnet radius in dp, default 20, clamped to 0-48.
	 */
	public int magnetTapDp() {
		int dp = 20;
		try {
			// Rounded, so "12.6" gives 13. Unset "" throws and keeps 20.
			dp = Math.round(Float.parseFloat(touch("MagnetTapDp", "").trim()));
		}
		catch (final NumberFormatException e) {
			/* Unset or unparsable: keeps the default */
		}
		// For example, -5 gives 0 and 60 gives 48.
		return Math.max(0, Math.min(48, dp));
	}

	public int number(final String key, final int def) {
		final Integer value = this.values.get(key);
		return value == null ? def : value;
	}

	public void setArenaMultiboard(final boolean on) {
		setTouch("ArenaMultiboard", on ? "On" : "Off");
	}

	public void setControlScheme(final ControlScheme scheme) {
		setTouch("ControlScheme", scheme.iniValue);
	}

	public void setCustomFolder(final File folder) {
		setIniValue("CustomContent", "Folder", folder == null ? "" : folder.getAbsolutePath());
	}

	public void setExperimentalControls(final boolean on) {
		setTouch("ExperimentalControls", on ? "On" : "Off");
		/* Turning the experimental controls off moves an experimental layout back to Smart */
		if (!on && TouchLayout.parse(touch("TouchLayout", ""), TouchLayout.CLASSIC, true).experimental) {
			setTouchLayout(TouchLayout.SMART);
		}
	}

	public void setFlag(final String key, final boolean on) {
		// Stored as 1 or 0; flag() reads any non-zero value as true.
		setNumber(key, on ? 1 : 0);
	}

	public void setGraphics(final String key, final String value) {
		setIniValue("Graphics", key, value);
	}

	public void setHudScalePercent(final int percent) {
		// For example, 125 is written as "1.25". The value is not clamped here; hudScalePercent
		// clamps it on read.
		setTouch("HudScale", Float.toString(percent / 100f));
	}

	public void setLanguage(final String locale) {
		setIniValue("Language", "Locale", GameLanguage.canonical(locale));
	}

	public void setMagnetTapDp(final int dp) {
		setTouch("MagnetTapDp", Integer.toString(dp));
	}

	public void setNumber(final String key, final int value) {
		this.values.put(key, value);
		// Every set rewrites the whole Options.dat.
		save();
	}

	public void setTouch(final String key, final String value) {
		setIniValue(TOUCH, key, value);
	}

	public void setTouchHudLayout(final TouchHudLayout layout) {
		/* Written to the ini and installed immediately */
		setTouch("HudLayout", layout.toIni());
		TouchHudLayout.install(layout);
	}

	public void setTouchLayout(final TouchLayout layout) {
		setTouch("TouchLayout", layout.iniValue);
	}

	public String touch(final String key, final String def) {
		return iniValue(TOUCH, key, def);
	}

	public TouchHudLayout touchHudLayout() {
		return TouchHudLayout.parse(touch("HudLayout", ""));
	}

	public TouchLayout touchLayout() {
		// Experimental layouts are accepted only while experimental controls are on.
		return TouchLayout.parse(touch("TouchLayout", ""), TouchLayout.CLASSIC, experimentalControls());
	}

	/** Orders are given by a double tap in the double-tap layout, else by tap and hold. */
	public TouchStyle touchStyle() {
		return touchLayout() == TouchLayout.DOUBLE_TAP ? TouchStyle.DOUBLE_TAP : TouchStyle.TAP_HOLD;
	}
}
