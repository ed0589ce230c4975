package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * Bug report markers: moments written out with the state of the world at that
 * instant.
 * <p>
 * A marks file is a small text companion next to a replay, named after it with
 * a {@code .marks} suffix. Marks that belong to no replay are collected in a
 * file of their own, {@link #UNRECORDED}.
 */
public final class GameMarks {
	/**
	 * The companion extension.
	 */
	public static final String EXTENSION = ".marks";

	/**
	 * The name of the catch-all marks file.
	 */
	public static final String UNRECORDED = "Unrecorded";

	private GameMarks() {
	}

	/**
	 * The {@code mark } lines in a marks file. A missing or unreadable file is
	 * zero marks, not an error.
	 */
	public static int count(final File file) {
		int marks = 0;
		// A null file or a directory counts as zero marks.
		if ((file != null) && file.isFile()) {
			try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Only header lines count; unit lines start with "unit " and are skipped.
					if (line.startsWith("mark ")) {
						marks++;
					}
				}
			}
			catch (final IOException | RuntimeException exc) {
				// the marks counted so far are returned
			}
		}
		return marks;
	}

	/**
	 * The file that holds one replay's marks: the replay's name with the marks
	 * extension.
	 */
	public static FileHandle of(final FileHandle replay) {
		// "game.w3g" maps to "game.marks" in the same folder.
		return replay.sibling(replay.nameWithoutExtension() + EXTENSION);
	}

	/**
	 * The catch-all marks file.
	 */
	public static FileHandle unrecorded() {
		return GameReplays.folder().child(UNRECORDED + EXTENSION);
	}

	/**
	 * The notes written above a group of marks: the map and whether the game is
	 * recorded.
	 */
	public static String head(final String map, final boolean recorded) {
		return "map=" + map + "\n" + "recorded=" + recorded + "\n";
	}

	/**
	 * Writes a group of marks, truncating the file and writing {@code head} first
	 * when {@code start} opens a new group, appending otherwise. Runtime failures
	 * are rethrown as {@link IOException}.
	 */
	public static void write(final FileHandle file, final boolean start, final String head, final String lines)
			throws IOException {
		file.parent().mkdirs();
		// Truncates when a group starts, appends otherwise.
		try (OutputStream out = file.write(!start)) {
			if (start) {
				out.write(head.getBytes(StandardCharsets.UTF_8));
			}
			out.write(lines.getBytes(StandardCharsets.UTF_8));
		}
		catch (final RuntimeException exc) {
			// Callers then handle a single exception type.
			throw new IOException("The marks could not be written to " + file.path(), exc);
		}
	}

	/**
	 * One unit of world state worth freezing into a mark.
	 */
	public static final class Unit {
		/**
		 * All fields are final, so a Unit is a snapshot fixed at construction.
		 */
		public final int handle;
		public final String type;
		public final int owner;
		public final float x;
		public final float y;
		public final float life;
		public final float maxLife;

		public Unit(final int handle, final String type, final int owner, final float x, final float y,
				final float life, final float maxLife) {
			this.handle = handle;
			this.type = type;
			this.owner = owner;
			this.x = x;
			this.y = y;
			this.life = life;
			this.maxLife = maxLife;
		}
	}

	/**
	 * Lines meant for a human reading a bug report: one {@code mark} header with
	 * the replay tick, simulation time and camera, then one {@code unit} line per
	 * entry of {@code units}.
	 */
	public static String text(final int number, final int tick, final float time, final float cameraX,
			final float cameraY, final List<Unit> units) {
		final StringBuilder out = new StringBuilder(128);
		// Locale.ROOT keeps the decimal point a '.', whatever the default locale; time 3.5 prints
		// as "time=3.50".
		out.append(String.format(Locale.ROOT, "mark %d tick=%d time=%.2f camera=%.1f,%.1f\n", number, tick, time,
				cameraX, cameraY));
		for (final Unit unit : units) {
			// Each unit line repeats the mark number, tying it to its header.
			out.append(String.format(Locale.ROOT,
					"unit %d handle=%d type=%s owner=%d x=%.1f y=%.1f life=%.1f/%.1f\n",
					number, unit.handle, unit.type, unit.owner, unit.x, unit.y, unit.life, unit.maxLife));
		}
		return out.toString();
	}
}
