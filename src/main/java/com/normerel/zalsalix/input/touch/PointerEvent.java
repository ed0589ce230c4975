/*
 * Holds one pointer event as immutable public fields, with the tool and the action as nested enums
 * so that any input backend can fill it in the same way. Callers read the fields directly. The
 * only behaviour is toString, which formats a short line for logs.
 */
package com.normerel.zalsalix.input.touch;

/**
 * A backend-neutral snapshot of one pointer (mouse, touch, or pen) event.
 */
public final class PointerEvent {
	public static final int PEN_BUTTON_MASK = 0x62; // bits 1, 5, 6

	public final int pointerId;
	public final Tool tool;
	public final Action action;
	public final float x;
	public final float y;
	/**
	 * A bit set of pressed buttons, stored as the backend reported it.
	 */
	public final int buttons;
	public final float pressure;
	public final float touchMajor;
	public final float scroll;
	public final long timeMillis;

	public PointerEvent(int pointerId, Tool tool, Action action, float x, float y, int buttons,
			float pressure, float touchMajor, float scroll, long timeMillis) {
		this.pointerId = pointerId;
		this.tool = tool;
		this.action = action;
		this.x = x;
		this.y = y;
		this.buttons = buttons;
		this.pressure = pressure;
		this.touchMajor = touchMajor;
		this.scroll = scroll;
		this.timeMillis = timeMillis;
	}

	/**
	 * Tool used to produce the event. {@link #UNKNOWN} is reported when the device does not identify
	 * its input source.
	 */
	public enum Tool {
		FINGER,
		STYLUS,
		ERASER,
		MOUSE,
		UNKNOWN
	}

	/**
	 * Event action. {@link #HOVER_MOVE} and {@link #HOVER_EXIT} are reported when a stylus hovers
	 * above the screen but does not touch it.
	 */
	public enum Action {
		DOWN,
		MOVE,
		UP,
		CANCEL,
		HOVER_MOVE,
		HOVER_EXIT,
		SCROLL,
		BUTTONS
	}

	@Override
	public String toString() {
		// The (int) casts cut the coordinates toward zero, so 12.9 prints as 12. Pressure, scroll
		// and time are left out of the text.
		return this.action + " " + this.tool + " #" + this.pointerId + " " + (int) this.x + ","
				+ (int) this.y + " buttons=" + this.buttons + " touchMajor=" + this.touchMajor;
	}
}
