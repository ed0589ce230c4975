package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Raw mouse input while the cursor is captured. Samples of mouse deltas, button state and wheel
 * movement are posted from any thread and drained on the libGDX thread, where they are replayed
 * into the current input processor.
 * <p>
 * Deltas, scaled by the sensitivity setting, accumulate onto a virtual position clamped to the
 * window.
 */
public final class CapturedMouse {
	/** The sensitivity ladder, slowest first. */
	private static final float[] SENSITIVITY_FACTORS = { 0.5f, 0.75f, 1f, 1.5f, 2f };

	/**
	 * Steps are 1-based, so step 3 picks factor 1.
	 */
	public static final int DEFAULT_SENSITIVITY_STEP = 3;

	public static final int SENSITIVITY_STEPS = SENSITIVITY_FACTORS.length;

	/** Bit values of {@link Sample#buttons}. */
	private static final int BUTTON_PRIMARY = 1;
	private static final int BUTTON_SECONDARY = 2;
	private static final int BUTTON_TERTIARY = 4;

	private static volatile boolean active;
	private static volatile boolean activeChanged;
	private static final Queue<Sample> samples = new ConcurrentLinkedQueue<>();
	/**
	 * The button bits and virtual position are used only from drain, so they need no volatile.
	 */
	private static int buttons;
	private static float x;
	private static float y;
	/**
	 * Volatile so that a change made on another thread is seen by the next replay.
	 */
	private static volatile float sensitivity = SENSITIVITY_FACTORS[DEFAULT_SENSITIVITY_STEP - 1];

	private CapturedMouse() {
	}

	/**
	 * Applies a pending session switch, then replays every captured sample into the current input
	 * processor.
	 */
	public static void drain() {
		// The flag is cleared before acting. Two switches before one drain apply only the final
		// state.
		if (activeChanged) {
			activeChanged = false;
			if (!active) {
				// Drop pending samples and release any buttons still held.
				samples.clear();
				releaseAll();
				return;
			}
			// Start from the cursor when it is over the window, otherwise from the window's center.
			x = VirtualCursor.isMouseOver() ? VirtualCursor.getMouseX() : Gdx.graphics.getWidth() / 2f;
			y = VirtualCursor.isMouseOver() ? VirtualCursor.getMouseY() : Gdx.graphics.getHeight() / 2f;
		}
		Sample sample;
		while ((sample = samples.poll()) != null) {
			replay(sample);
		}
	}

	public static boolean isActive() {
		return active;
	}

	/** Libgdx button constant for one pressed-button bit of {@link Sample#buttons}. */
	private static int libGdxButton(final int bit) {
		switch (bit) {
		case BUTTON_SECONDARY:
			return Input.Buttons.RIGHT;
		case BUTTON_TERTIARY:
			return Input.Buttons.MIDDLE;
		default:
			return Input.Buttons.LEFT;
		}
	}

	/**
	 * Parses a stored sensitivity value into a ladder step, falling back to the default step for
	 * anything that is not a number.
	 */
	public static int parseSensitivityStep(final String stored) {
		try {
			// Out-of-range numbers clamp: "7" gives 5 and "0" gives 1. Null ends up in the catch
			// as well.
			return Math.max(1, Math.min(SENSITIVITY_STEPS, Integer.parseInt(stored.trim())));
		}
		catch (final RuntimeException exc) {
			return DEFAULT_SENSITIVITY_STEP;
		}
	}

	/** Queues one captured sample; it is replayed on the next drain. */
	public static void post(final float dx, final float dy, final int buttons, final float wheelX,
			final float wheelY) {
		samples.add(new Sample(dx, dy, buttons, wheelX, wheelY));
	}

	/** Releases every button held through the virtual cursor, at the cursor's current spot. */
	private static void releaseAll() {
		final InputProcessor processor = Gdx.input.getInputProcessor();
		if ((processor != null) && (buttons != 0)) {
			final int px = Math.round(x);
			final int py = Math.round(y);
			// Walks the bits 1, 2 and 4 in turn.
			for (int bit = BUTTON_PRIMARY; bit <= BUTTON_TERTIARY; bit <<= 1) {
				if ((buttons & bit) != 0) {
					processor.touchUp(px, py, 0, libGdxButton(bit));
				}
			}
		}
		buttons = 0;
	}

	/**
	 * Plays one captured sample into the current processor: moves the virtual cursor, then reports
	 * the motion, every changed button and the wheel.
	 */
	private static void replay(final Sample sample) {
		final InputProcessor processor = Gdx.input.getInputProcessor();
		// The mouse, not a finger, drives the cursor now.
		VirtualCursor.setFingerInput(false);
		// Kept at 0 or more so that a zero-size window does not yield a bound of -1.
		final int maxX = Math.max(0, Gdx.graphics.getWidth() - 1);
		final int maxY = Math.max(0, Gdx.graphics.getHeight() - 1);
		// Only a sample with motion sends a move or drag event.
		final boolean moved = (sample.dx != 0) || (sample.dy != 0);
		// At factor 1.5, a delta of 10 moves 15 px, clamped to the window.
		x = Math.max(0, Math.min(maxX, x + (sample.dx * sensitivity)));
		y = Math.max(0, Math.min(maxY, y + (sample.dy * sensitivity)));
		final int px = Math.round(x);
		final int py = Math.round(y);
		VirtualCursor.moveTo(px, py);
		VirtualCursor.mouseAt(px, py);
		if (processor == null) {
			// Keep button state tracking so a later processor sees a consistent press/release pairing.
			buttons = sample.buttons;
			return;
		}
		if (moved) {
			// Drag or move depends on the buttons held before this sample. Motion is sent before
			// button changes, so these land at the new spot.
			if (buttons != 0) {
				processor.touchDragged(px, py, 0);
			}
			else {
				processor.mouseMoved(px, py);
			}
		}
		// XOR leaves the bits that changed. Newly set bits press, cleared bits release.
		final int changed = buttons ^ sample.buttons;
		for (int bit = BUTTON_PRIMARY; bit <= BUTTON_TERTIARY; bit <<= 1) {
			if ((changed & bit) != 0) {
				if ((sample.buttons & bit) != 0) {
					processor.touchDown(px, py, 0, libGdxButton(bit));
				}
				else {
					processor.touchUp(px, py, 0, libGdxButton(bit));
				}
			}
		}
		buttons = sample.buttons;
		if ((sample.scrollX != 0) || (sample.scrollY != 0)) {
			// Only the direction of each axis is passed on, inverted.
			processor.scrolled(-Math.signum(sample.scrollX), -Math.signum(sample.scrollY));
		}
	}

	/**
	 * Switches the capture session on or off and the virtual cursor's capture with it; the
	 * position reset or button release follows on the next drain.
	 */
	public static void setActive(final boolean value) {
		if (active != value) {
			active = value;
			activeChanged = true;
			VirtualCursor.setMouseCaptured(value);
		}
	}

	/** Applies a ladder step, clamped to the ladder. */
	public static void setSensitivityStep(final int step) {
		// Out-of-range steps clamp: 0 gives 0.5 and 9 gives 2.
		sensitivity = SENSITIVITY_FACTORS[Math.max(1, Math.min(SENSITIVITY_STEPS, step)) - 1];
	}

	private static final class Sample {
		final float dx;
		final float dy;
		final int buttons;
		final float scrollX;
		final float scrollY;

		public Sample(final float dx, final float dy, final int buttons, final float scrollX, final float scrollY) {
			this.dx = dx;
			this.dy = dy;
			this.buttons = buttons;
			this.scrollX = scrollX;
			this.scrollY = scrollY;
		}
	}
}
