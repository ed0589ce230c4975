package com.normerel.zalsalix.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Scripted input: plays a script of events into the map screen. Wired from the
 * {@value #PROPERTY} system property: pointed at a file of commands, it rereads the file for
 * new lines while the game runs. Each line is one event, resolved at the moment the event
 * runs, so "card 3 0" hits whatever occupies that card now. Empty lines and lines starting
 * with # are skipped.
 *
 * <pre>
 *   card 3 0                         click the button on command card position (3, 0)
 *   click 640 360                    left click, moving the cursor there first; without
 *                                    coordinates it clicks the screen's center
 *   key NUMPAD_3 | key F5 | key 7     press and release a key, by libGDX name or a
 *                                    NUMPAD_<digit> shorthand; a letter, digit, space or
 *                                    enter key types its character as a keyboard does
 * </pre>
 */
public final class ScriptedInput {
	/**
	 * Holds the script file path; unset or empty leaves scripted input off.
	 */
	public static final String PROPERTY = "zalsalix.uiinput";

	/** Frames between two looks for new lines, at 60 fps about every 67 ms. */
	private static final int CHECK_FRAMES = 4;

	private final File file;
	private final ArrayDeque<String[]> queue = new ArrayDeque<>();
	/**
	 * Count of file lines already consumed, skipped ones included. The file is reread whole on
	 * each check, so only lines past this count are queued, and no line is ever queued twice.
	 */
	private int readLines;
	private int frame;
	/**
	 * The event being played and its step. The step counts the frames spent on it, starting at 0.
	 */
	private String[] current;
	private int step;
	private int x;
	private int y;

	private ScriptedInput(final File file) {
		this.file = file;
	}

	/** Returns a scripted input when the property names a file, otherwise null. */
	public static ScriptedInput fromProperty() {
		final String path = System.getProperty(PROPERTY);
		if ((path == null) || path.isEmpty()) {
			return null;
		}
		return new ScriptedInput(new File(path));
	}

	/**
	 * Accepts "NUMPAD_" plus one digit in any case, so "numpad_3" gives NUMPAD_0 + 3. Otherwise it
	 * matches libGDX key names 0 to 255, ignoring case. Returns -1 when no name matches.
	 */
	private static int keyCode(final String name) {
		if ((name.length() == 8) && name.regionMatches(true, 0, "NUMPAD_", 0, 7)
				&& Character.isDigit(name.charAt(7))) {
			return Input.Keys.NUMPAD_0 + (name.charAt(7) - '0');
		}
		for (int keycode = 0; keycode < 256; keycode++) {
			if (name.equalsIgnoreCase(Input.Keys.toString(keycode))) {
				return keycode;
			}
		}
		return -1;
	}

	/** The character that the key types on a keyboard, or 0 for a key that types none. */
	private static char typedCharacter(final int keycode) {
		if ((keycode >= Input.Keys.A) && (keycode <= Input.Keys.Z)) {
			return (char) ('a' + (keycode - Input.Keys.A));
		}
		if ((keycode >= Input.Keys.NUM_0) && (keycode <= Input.Keys.NUM_9)) {
			return (char) ('0' + (keycode - Input.Keys.NUM_0));
		}
		return keycode == Input.Keys.SPACE ? ' ' : keycode == Input.Keys.ENTER ? '\n' : 0;
	}

	/**
	 * Returns true once the event is finished. A key takes two frames: down, then up. A click or
	 * card takes three: move, press, release. An unknown command or key ends at once with an
	 * error.
	 */
	private boolean play(final ZalsalixGdxMapScreen screen) {
		final String verb = current[0].toLowerCase();
		if ("key".equals(verb)) {
			final int keycode = keyCode(current[1]);
			if (keycode < 0) {
				Log.error("Scripted input: unknown key " + current[1]);
				return true;
			}
			if (step++ == 0) {
				screen.keyDown(keycode);
				final char typed = typedCharacter(keycode);
				if (typed != 0) {
					screen.keyTyped(typed);
				}
				return false;
			}
			screen.keyUp(keycode);
			return true;
		}
		if ("click".equals(verb) || "card".equals(verb)) {
			if (step == 0) {
				if (!resolvePoint(screen)) {
					return true;
				}
				screen.mouseMoved(x, y);
			} else if (step == 1) {
				screen.touchDown(x, y, 0, Input.Buttons.LEFT);
			} else {
				screen.touchUp(x, y, 0, Input.Buttons.LEFT);
				return true;
			}
			step++;
			return false;
		}
		Log.error("Scripted input: unknown command " + verb);
		return true;
	}

	private void readNewLines() {
		if (!this.file.isFile()) {
			return;
		}
		try {
			final List<String> lines = Files.readAllLines(this.file.toPath(), StandardCharsets.UTF_8);
			while (readLines < lines.size()) {
				final String line = lines.get(readLines).trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					// Splits on runs of spaces; the line is trimmed first, so there is no empty
					// leading token.
					queue.add(line.split(" +"));
				}
				readLines++;
			}
		}
		catch (final IOException e) {
			Log.error(e);
		}
	}

	private boolean resolvePoint(final ZalsalixGdxMapScreen screen) {
		final String[] parts = current;
		if ("card".equals(parts[0].toLowerCase())) {
			final int[] point = new int[2];
			if ((parts.length < 3)
					|| !screen.commandCardScreenPoint(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), point)) {
				Log.error("Scripted input: no visible command card button for " + String.join(" ", parts));
				return false;
			}
			x = point[0];
			y = point[1];
		}
		else if (parts.length >= 3) {
			x = Integer.parseInt(parts[1]);
			y = Integer.parseInt(parts[2]);
		}
		else {
			// Fewer than two coordinates clicks the center.
			x = Gdx.graphics.getWidth() / 2;
			y = Gdx.graphics.getHeight() / 2;
		}
		return true;
	}

	/** Call once per rendered frame; advances the current event by one step. */
	public void update(final ZalsalixGdxMapScreen screen) {
		if (current == null) {
			// The file is checked only while no event is playing, every fourth idle frame. Queued
			// events start one per frame after the previous one ends.
			if ((++frame % CHECK_FRAMES) == 0) {
				readNewLines();
			}
			current = queue.poll();
			step = 0;
		}
		if ((current != null) && play(screen)) {
			current = null;
		}
	}
}
