package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.Gdx;

/**
 * Global virtual cursor position. While armed, cursor lookups return the virtual position; otherwise they fall through
 * to the real cursor.
 */
public final class VirtualCursor {

	/**
	 * Fields are volatile so writes on the input thread are visible to other threads that read the
	 * cursor.
	 */
	private static volatile int x;
	private static volatile int y;
	private static volatile boolean active;
	/** Running on a touch device; hides the OS cursor unless the mouse is captured. */
	private static volatile boolean touchDevice;
	/** Hide the OS cursor because a finger is driving. */
	private static volatile boolean fingerInput;
	/** Mouse captured; the cursor is not hidden for a touch device meanwhile. */
	private static volatile boolean mouseCaptured;
	/** Real-cursor position, valid while {@link #mouseOver} is true. */
	private static volatile int mouseX;

	private static volatile int mouseY;
	private static volatile boolean mouseOver;

	private VirtualCursor() {
	}

	/**
	 * Returns the last recorded position even after mouseGone(); check isMouseOver() first.
	 */
	public static int getMouseX() {
		return mouseX;
	}

	public static int getMouseY() {
		return mouseY;
	}

	/** The virtual cursor position while armed, else the real input position. */
	public static int getX() {
		return active ? x : Gdx.input.getX();
	}

	public static int getY() {
		return active ? y : Gdx.input.getY();
	}

	/** Hidden while a finger drives, or on a touch device when the mouse is not captured. */
	public static boolean isCursorHidden() {
		// Finger input hides the cursor even while the mouse is captured.
		return fingerInput || (touchDevice && !mouseCaptured);
	}

	public static boolean isFingerInput() {
		return fingerInput;
	}

	/** Whether the real mouse is over the window. */
	public static boolean isMouseOver() {
		return mouseOver;
	}

	/** Records the real mouse position and marks it as over the window. */
	public static void mouseAt(final int px, final int py) {
		mouseX = px;
		mouseY = py;
		mouseOver = true;
	}

	public static void mouseGone() {
		mouseOver = false;
	}

	/** Place the cursor at window pixel ({@code px}, {@code py}) and arm the override. */
	public static void moveTo(final int px, final int py) {
		// x and y are written before the volatile active flag, so a reader that sees it armed also
		// sees this position.
		x = px;
		y = py;
		active = true;
	}

	public static void setFingerInput(final boolean fingerInput) {
		VirtualCursor.fingerInput = fingerInput;
	}

	public static void setMouseCaptured(final boolean mouseCaptured) {
		VirtualCursor.mouseCaptured = mouseCaptured;
	}

	public static void setTouchDevice(final boolean touchDevice) {
		VirtualCursor.touchDevice = touchDevice;
	}

	/** Clear the override: subsequent lookups go back to the real cursor. */
	public static void useSystemCursor() {
		// The last virtual position is kept; the next moveTo overwrites it.
		if (active) {
			active = false;
		}
	}
}
