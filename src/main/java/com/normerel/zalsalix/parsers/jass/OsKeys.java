package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.Input;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps OS virtual-key (VK_*) codes to libGDX {@link Input.Keys} codes and back,
 * and reports the held meta keys and arrow-key events.
 */
public final class OsKeys {
	/**
	 * Bit flags, so held keys combine with OR; for example, shift plus alt gives 1 | 4 = 5.
	 */
	private OsKeys() {
	}

	/** Modifier bits returned by {@link #heldMetaKeys(Input)}. */
	public static final int META_SHIFT = 1;
	public static final int META_CONTROL = 1 << 1;
	public static final int META_ALT = 1 << 2;
	public static final int META_META = 1 << 3;

	private static final Map<Integer, Integer> VIRTUAL_TO_GDX = new HashMap<>();
	private static final Map<Integer, Integer> GDX_TO_VIRTUAL = new HashMap<>();

	static {
		// Order matters: when two OS codes share a libGDX key, the later one wins the reverse
		// entry. toVirtual(SHIFT_LEFT) is 160 rather than 16, CONTROL_LEFT gives 162, ALT_LEFT
		// gives 164, SYM gives 92 and MINUS gives 189.
		map(8, Input.Keys.BACKSPACE);
		map(9, Input.Keys.TAB);
		map(13, Input.Keys.ENTER);
		map(16, Input.Keys.SHIFT_LEFT);
		map(160, Input.Keys.SHIFT_LEFT);
		map(161, Input.Keys.SHIFT_RIGHT);
		map(17, Input.Keys.CONTROL_LEFT);
		map(162, Input.Keys.CONTROL_LEFT);
		map(163, Input.Keys.CONTROL_RIGHT);
		map(18, Input.Keys.ALT_LEFT);
		map(164, Input.Keys.ALT_LEFT);
		map(165, Input.Keys.ALT_RIGHT);
		map(19, Input.Keys.PAUSE);
		map(20, Input.Keys.CAPS_LOCK);
		map(27, Input.Keys.ESCAPE);
		map(32, Input.Keys.SPACE);
		map(33, Input.Keys.PAGE_UP);
		map(34, Input.Keys.PAGE_DOWN);
		map(35, Input.Keys.END);
		map(36, Input.Keys.HOME);
		map(37, Input.Keys.LEFT);
		map(38, Input.Keys.UP);
		map(39, Input.Keys.RIGHT);
		map(40, Input.Keys.DOWN);
		map(44, Input.Keys.PRINT_SCREEN);
		map(45, Input.Keys.INSERT);
		map(46, Input.Keys.FORWARD_DEL);
		// Relies on NUM_0..NUM_9 and NUMPAD_0..NUMPAD_9 being consecutive in Input.Keys; for
		// example, OS code 53 maps to NUM_5.
		for (int i = 0; i < 10; i++) {
			map(48 + i, Input.Keys.NUM_0 + i);
			map(96 + i, Input.Keys.NUMPAD_0 + i);
		}
		// Relies on A..Z being consecutive in Input.Keys; OS codes 65..90 map to them.
		for (int i = 0; i < 26; i++) {
			map(65 + i, Input.Keys.A + i);
		}
		map(91, Input.Keys.SYM);
		map(92, Input.Keys.SYM);
		map(106, Input.Keys.STAR);
		map(107, Input.Keys.PLUS);
		map(109, Input.Keys.MINUS);
		// OS codes 112..123 map to F1..F12; this relies on F1..F12 being consecutive in
		// Input.Keys.
		for (int i = 0; i < 12; i++) {
			map(112 + i, Input.Keys.F1 + i);
		}
		map(144, Input.Keys.NUM_LOCK);
		map(145, Input.Keys.SCROLL_LOCK);
		map(186, Input.Keys.SEMICOLON);
		map(187, Input.Keys.EQUALS);
		map(188, Input.Keys.COMMA);
		map(189, Input.Keys.MINUS);
		map(190, Input.Keys.PERIOD);
		map(191, Input.Keys.SLASH);
		map(192, Input.Keys.GRAVE);
		map(219, Input.Keys.LEFT_BRACKET);
		map(220, Input.Keys.BACKSLASH);
		map(221, Input.Keys.RIGHT_BRACKET);
		map(222, Input.Keys.APOSTROPHE);
	}

	/**
	 * The {@link JassGameEventsWar3} for an arrow-key transition, or {@code null}
	 * when {@code keycode} is not an arrow key.
	 */
	public static JassGameEventsWar3 arrowEvent(final int keycode, final boolean pressed) {
		switch (keycode) {
		case Input.Keys.UP:
			return pressed ? JassGameEventsWar3.EVENT_PLAYER_ARROW_UP_DOWN : JassGameEventsWar3.EVENT_PLAYER_ARROW_UP_UP;
		case Input.Keys.DOWN:
			return pressed ? JassGameEventsWar3.EVENT_PLAYER_ARROW_DOWN_DOWN
					: JassGameEventsWar3.EVENT_PLAYER_ARROW_DOWN_UP;
		case Input.Keys.LEFT:
			return pressed ? JassGameEventsWar3.EVENT_PLAYER_ARROW_LEFT_DOWN
					: JassGameEventsWar3.EVENT_PLAYER_ARROW_LEFT_UP;
		case Input.Keys.RIGHT:
			return pressed ? JassGameEventsWar3.EVENT_PLAYER_ARROW_RIGHT_DOWN
					: JassGameEventsWar3.EVENT_PLAYER_ARROW_RIGHT_UP;
		default:
			return null;
		}
	}

	/**
	 * The meta keys held right now as a bitmask of {@code META_*}; the meta key is
	 * read from {@link Input.Keys#SYM}.
	 */
	public static int heldMetaKeys(final Input input) {
		int held = 0;
		// The left and right keys both set the same bit, so the mask cannot tell which side is
		// held.
		if (input.isKeyPressed(Input.Keys.SHIFT_LEFT) || input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) {
			held |= META_SHIFT;
		}
		if (input.isKeyPressed(Input.Keys.CONTROL_LEFT) || input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
			held |= META_CONTROL;
		}
		if (input.isKeyPressed(Input.Keys.ALT_LEFT) || input.isKeyPressed(Input.Keys.ALT_RIGHT)) {
			held |= META_ALT;
		}
		if (input.isKeyPressed(Input.Keys.SYM)) {
			held |= META_META;
		}
		return held;
	}

	// A later mapping for the same libGDX key replaces the earlier reverse entry.
	private static void map(final int virtual, final int gdx) {
		VIRTUAL_TO_GDX.put(virtual, gdx);
		GDX_TO_VIRTUAL.put(gdx, virtual);
	}

	/** The libGDX key for an OS virtual-key code, or {@code -1}. */
	public static int toGdx(final int virtualKey) {
		// Any unlisted code, such as 0, gives -1.
		final Integer mapped = VIRTUAL_TO_GDX.get(virtualKey);
		return mapped == null ? -1 : mapped;
	}

	/** The OS virtual-key code for a libGDX key, or {@code -1}. */
	public static int toVirtual(final int gdxKey) {
		final Integer mapped = GDX_TO_VIRTUAL.get(gdxKey);
		return mapped == null ? -1 : mapped;
	}
}
