package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.input.touch.TouchLayout;

import java.util.function.Function;

/**
 * Builds the controls reference text for the options screen.
 */
public final class ControlTips {
	/**
	 * The selectable hold intervals (ms) before a box selection starts.
	 */
	public static int[] boxHoldSteps() {
		// A fresh array on each call, so a caller changing it affects no one else.
		return new int[] { 100, 150, 200, 250, 300, 400, 500 };
	}

	/**
	 * Snaps a stored interval to the nearest selectable step.
	 *
	 * @return index of the closest entry of {@link #boxHoldSteps()}.
	 */
	public static int boxHoldIndex(long holdMs) {
		int[] steps = boxHoldSteps();
		int nearest = 0;
		// A strict comparison lets ties go to the lower step: 175 snaps to 150. Values beyond the
		// ends snap to 100 or 500.
		for (int i = 1; i < steps.length; i++)
			if (Math.abs(steps[i] - holdMs) < Math.abs(steps[nearest] - holdMs))
				nearest = i;
		return nearest;
	}

	private ControlTips() {
	}

	public static String tip(ControlScheme controls, TouchLayout layout,
			Function<String, String> text) {
		// layout is only read when the scheme is not mouse and keyboard.
		boolean mouse = controls == ControlScheme.MOUSE_KEYBOARD;
		StringBuilder tip = new StringBuilder(text.apply(mouse ? "options_mouse_note" : "options_touch_note"));
		// Touch layouts that order on tap describe taps and holds differently.
		boolean pencil = !mouse && layout.tapOrders();

		String[][] lines = mouse ? MOUSE : TOUCH;
		for (String[] line : lines) {
			// A null gesture in TOUCH stands for the double-tap style label.
			String gesture = line[0] != null ? line[0] : "options_style_double";
			String order = line[1];
			// With a one-finger camera, a drag pans instead of box-selecting.
			if (!mouse && "options_tip_drag_line".equals(order) && layout.oneFingerCamera())
				order = "options_tip_drag_camera_line";
			// The drag rewrite above is independent of this one and can apply on the same layout.
			if (pencil) {
				if ("options_tip_tap_line".equals(order))
					order = layout == TouchLayout.HERO_ARENA ? "options_tip_tap_arena_line"
							: "options_tip_tap_orders_line";
				else if ("options_tip_order_line".equals(order)) {
					gesture = "options_tip_hold";
					order = "options_tip_hold_select_line";
				}
			}
			tip.append('\n').append(text.apply(gesture)).append(" – ").append(text.apply(order));
		}
		return tip.toString();
	}

	private static final String[][] MOUSE = {
			{ "options_tip_left_click", "options_tip_tap_line" },
			{ "options_tip_right_click", "options_tip_order_line" },
			{ "options_tip_keyboard", "options_tip_keyboard_line" } };
	private static final String[][] TOUCH = {
			{ "options_tip_tap", "options_tip_tap_line" },
			{ "options_tip_drag", "options_tip_drag_line" },
			{ null, "options_tip_order_line" },
			{ "options_tip_shift", "options_tip_shift_line" },
			{ "options_tip_two", "options_tip_two_line" },
			{ "options_tip_pinch", "options_tip_pinch_line" },
			{ "options_tip_minimap", "options_tip_minimap_line" },
			{ "options_tip_skip", "options_tip_skip_line" } };
}
