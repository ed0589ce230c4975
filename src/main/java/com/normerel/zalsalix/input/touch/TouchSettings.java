/*
 * Holds immutable touch-gesture thresholds and builds them either from built-in defaults or from
 * an ini region. fromIni first computes defaults at the given density scale, then reads each key
 * and keeps the default only when the field text is empty. Distances read from dp keys are
 * multiplied by the density scale, while durations and ratios are used as written. The shorter
 * constructors chain into the full one, supplying fixed values for the newer fields.
 */
package com.normerel.zalsalix.input.touch;

import com.normerel.zalsalix.units.Element;

/**
 * Touch-controls gesture thresholds. Pixel thresholds are stored in pixels, pre-multiplied by the display density
 * scale.
 */
public final class TouchSettings {

	/** Finger slop for a plain tap. */
	public final float tapSlopPx;

	/** Slop for stylus contact. */
	public final float penSlopPx;

	/** Max touch duration that still counts as a tap. */
	public final long tapMaxMs;

	/** Touch duration for a long press. */
	public final long longPressMs;

	/** Time window for a two-finger gesture. */
	public final long twoFingerWindowMs;

	/** Max duration for a two-finger tap. */
	public final long twoFingerTapMs;

	/** Pinch ratio that starts a pinch. */
	public final float pinchStartRatio;

	/** Pinch-ratio change per step. */
	public final float pinchStepRatio;

	/** Screen-space build aim offset. */
	public final float buildAimOffsetPx;

	/** Ghost-tap radius. */
	public final float ghostTapRadiusPx;

	/** Touch-major threshold for palm detection. */
	public final float palmTouchMajorPx;

	/** Pen+finger policy. */
	public final PalmFilter.PenFingerPolicy penFingerPolicy;

	/** Size-based palm rejection policy. */
	public final PalmFilter.SizeRejection palmRejection;

	/** Interaction scheme. */
	public final ControlScheme controlScheme;

	/** Maximum interval between the taps of a double tap. */
	public final long doubleTapMs;

	/** Finger distance allowed between two taps. */
	public final float doubleTapSlopPx;

	/** Touch gesture layout. */
	public final TouchLayout touchLayout;

	/** Finger hold time before a drag becomes a selection box. */
	public final long boxHoldMs;

	/** Screen-band width for touch edge scrolling. */
	public final float edgeScrollZonePx;

	/** Edge-scroll speed ratio. */
	public final float edgeScrollSpeed;

	/** World-order magnet tap radius. */
	public final float magnetTapPx;

	/** HUD display scale for touch layouts (1.0 to 1.5). */
	public final float hudScale;

	/** User layout of the touch HUD. */
	public final TouchHudLayout hudLayout;

	public TouchSettings(final float tapSlopPx, final float penSlopPx, final long tapMaxMs, final long longPressMs,
			final long twoFingerWindowMs, final long twoFingerTapMs, final float pinchStartRatio,
			final float pinchStepRatio, final float buildAimOffsetPx, final float ghostTapRadiusPx,
			final float palmTouchMajorPx, final PalmFilter.PenFingerPolicy penFingerPolicy,
			final PalmFilter.SizeRejection palmRejection, final ControlScheme controlScheme, final long doubleTapMs,
			final float doubleTapSlopPx) {
		// Fills touchLayout with CLASSIC and boxHoldMs with 250, then continues through the next
		// overload.
		this(tapSlopPx, penSlopPx, tapMaxMs, longPressMs, twoFingerWindowMs, twoFingerTapMs, pinchStartRatio,
				pinchStepRatio, buildAimOffsetPx, ghostTapRadiusPx, palmTouchMajorPx, penFingerPolicy, palmRejection,
				controlScheme, doubleTapMs, doubleTapSlopPx, TouchLayout.CLASSIC, 250L);
	}

	public TouchSettings(final float tapSlopPx, final float penSlopPx, final long tapMaxMs, final long longPressMs,
			final long twoFingerWindowMs, final long twoFingerTapMs, final float pinchStartRatio,
			final float pinchStepRatio, final float buildAimOffsetPx, final float ghostTapRadiusPx,
			final float palmTouchMajorPx, final PalmFilter.PenFingerPolicy penFingerPolicy,
			final PalmFilter.SizeRejection palmRejection, final ControlScheme controlScheme, final long doubleTapMs,
			final float doubleTapSlopPx, final TouchLayout touchLayout, final long boxHoldMs) {
		// Supplies edgeScrollZonePx 44, edgeScrollSpeed 1, magnetTapPx 0 and hudScale 1 as fixed
		// numbers, not multiplied by any density scale.
		this(tapSlopPx, penSlopPx, tapMaxMs, longPressMs, twoFingerWindowMs, twoFingerTapMs, pinchStartRatio,
				pinchStepRatio, buildAimOffsetPx, ghostTapRadiusPx, palmTouchMajorPx, penFingerPolicy, palmRejection,
				controlScheme, doubleTapMs, doubleTapSlopPx, touchLayout, boxHoldMs, 44.0f, 1.0f, 0.0f, 1.0f);
	}

	public TouchSettings(final float tapSlopPx, final float penSlopPx, final long tapMaxMs, final long longPressMs,
			final long twoFingerWindowMs, final long twoFingerTapMs, final float pinchStartRatio,
			final float pinchStepRatio, final float buildAimOffsetPx, final float ghostTapRadiusPx,
			final float palmTouchMajorPx, final PalmFilter.PenFingerPolicy penFingerPolicy,
			final PalmFilter.SizeRejection palmRejection, final ControlScheme controlScheme, final long doubleTapMs,
			final float doubleTapSlopPx, final TouchLayout touchLayout, final long boxHoldMs,
			final float edgeScrollZonePx, final float edgeScrollSpeed, final float magnetTapPx, final float hudScale) {
		// Supplies a freshly constructed TouchHudLayout, so every settings object built through
		// this overload gets its own instance.
		this(tapSlopPx, penSlopPx, tapMaxMs, longPressMs, twoFingerWindowMs, twoFingerTapMs, pinchStartRatio,
				pinchStepRatio, buildAimOffsetPx, ghostTapRadiusPx, palmTouchMajorPx, penFingerPolicy, palmRejection,
				controlScheme, doubleTapMs, doubleTapSlopPx, touchLayout, boxHoldMs, edgeScrollZonePx, edgeScrollSpeed,
				magnetTapPx, hudScale, new TouchHudLayout());
	}

	public TouchSettings(final float tapSlopPx, final float penSlopPx, final long tapMaxMs, final long longPressMs,
			final long twoFingerWindowMs, final long twoFingerTapMs, final float pinchStartRatio,
			final float pinchStepRatio, final float buildAimOffsetPx, final float ghostTapRadiusPx,
			final float palmTouchMajorPx, final PalmFilter.PenFingerPolicy penFingerPolicy,
			final PalmFilter.SizeRejection palmRejection, final ControlScheme controlScheme, final long doubleTapMs,
			final float doubleTapSlopPx, final TouchLayout touchLayout, final long boxHoldMs,
			final float edgeScrollZonePx, final float edgeScrollSpeed, final float magnetTapPx, final float hudScale,
			final TouchHudLayout hudLayout) {
		this.tapSlopPx = tapSlopPx;
		this.penSlopPx = penSlopPx;
		this.tapMaxMs = tapMaxMs;
		this.longPressMs = longPressMs;
		this.twoFingerWindowMs = twoFingerWindowMs;
		this.twoFingerTapMs = twoFingerTapMs;
		this.pinchStartRatio = pinchStartRatio;
		this.pinchStepRatio = pinchStepRatio;
		this.buildAimOffsetPx = buildAimOffsetPx;
		this.ghostTapRadiusPx = ghostTapRadiusPx;
		this.palmTouchMajorPx = palmTouchMajorPx;
		this.penFingerPolicy = penFingerPolicy;
		this.palmRejection = palmRejection;
		this.controlScheme = controlScheme;
		this.doubleTapMs = doubleTapMs;
		this.doubleTapSlopPx = doubleTapSlopPx;
		this.touchLayout = touchLayout;
		this.boxHoldMs = boxHoldMs;
		this.edgeScrollZonePx = edgeScrollZonePx;
		this.edgeScrollSpeed = edgeScrollSpeed;
		this.magnetTapPx = magnetTapPx;
		// Clamps hudScale into 1.0 to 1.5: a value of 2.0 becomes 1.5 and 0.8 becomes 1.0, so
		// callers can pass raw ini ratios.
		this.hudScale = Math.max(1.0f, Math.min(MAX_HUD_SCALE, hudScale));
		this.hudLayout = hudLayout;
	}

	public static final float DEFAULT_MAGNET_TAP_DP = 20.0f;
	public static final int MAX_MAGNET_TAP_DP = 48;
	public static final int MIN_HUD_PERCENT = 100;
	public static final float MAX_HUD_SCALE = 1.5f;
	public static final int HUD_STEP_PERCENT = 5;

	public static final long DEFAULT_BOX_HOLD_MS = 250;

	/**
	 * An empty ControlScheme combined with TouchControls set to "Off" forces mouse and keyboard;
	 * any other combination is handed to ControlScheme.parse with the caller's fallback.
	 */
	public static ControlScheme controlScheme(final Element region, final ControlScheme fallback) {
		final String value = region.getField("ControlScheme");
		if (value.isEmpty() && "Off".equalsIgnoreCase(region.getField("TouchControls"))) {
			return ControlScheme.MOUSE_KEYBOARD;
		}
		return ControlScheme.parse(value, fallback);
	}

	/** Built-in defaults at the given display density scale. */
	public static TouchSettings defaults(final float dpScale, final ControlScheme controlScheme) {
		// Pixel values are the dp figures times dpScale: at scale 2, tapSlopPx is 20 and
		// palmTouchMajorPx is 192. Durations, ratios, edgeScrollSpeed and hudScale are not scaled.
		// The layout starts as CLASSIC and the pen-with-finger policy as IGNORE.
		return new TouchSettings(
				10.0f * dpScale, 4.0f * dpScale,
				/* tapMaxMs */ 300, /* longPressMs */ 300,
				/* twoFingerWindowMs */ 150, /* twoFingerTapMs */ 250,
				1.3f, 1.4f,
				/* buildAimOffsetPx */ 56.0f * dpScale,
				/* ghostTapRadiusPx */ 48.0f * dpScale,
				/* palmTouchMajorPx */ 96.0f * dpScale,
				PalmFilter.PenFingerPolicy.IGNORE,
				PalmFilter.SizeRejection.AUTO,
				controlScheme,
				250,
				32.0f * dpScale,
				TouchLayout.CLASSIC,
				DEFAULT_BOX_HOLD_MS,
				44.0f * dpScale,
				1.0f,
				DEFAULT_MAGNET_TAP_DP * dpScale,
				1.0f);
	}

	/**
	 * Reads a distance written in dp and returns pixels. At dpScale 1.5 the text "12" gives 18. An
	 * empty field returns defaultPx unchanged, because the default is already in pixels. Text that
	 * is not a number throws NumberFormatException from Float.parseFloat.
	 */
	private static float dp(final Element region, final String key, final float defaultPx, final float dpScale) {
		final String raw = region.getField(key);
		if (raw.isEmpty()) {
			return defaultPx;
		}
		return Float.parseFloat(raw) * dpScale;
	}

	public static TouchSettings fromIni(final Element region, final float dpScale,
			final ControlScheme defaultControlScheme) {
		// Defaults are computed first so that every missing field, and the whole result when
		// region is null, uses the same density scale and control scheme.
		final TouchSettings d = defaults(dpScale, defaultControlScheme);
		if (region == null) {
			return d;
		}
		// Arguments must follow the full constructor's parameter order, since many neighbours
		// share a type and a swap would still compile. PenFingerPolicy becomes ALLOW only for the
		// text "Allow" in any case, and IGNORE for anything else. TouchLayout admits experimental
		// layouts only when ExperimentalControls is "On". HudScale is read as a plain ratio and
		// then clamped by the constructor.
		return new TouchSettings(
				dp(region, "TapSlopDp", d.tapSlopPx, dpScale),
				dp(region, "PenSlopDp", d.penSlopPx, dpScale),
				ms(region, "TapMaxMs", d.tapMaxMs),
				ms(region, "LongPressMs", d.longPressMs),
				ms(region, "TwoFingerWindowMs", d.twoFingerWindowMs),
				ms(region, "TwoFingerTapMs", d.twoFingerTapMs),
				ratio(region, "PinchStartRatio", d.pinchStartRatio),
				ratio(region, "PinchStepRatio", d.pinchStepRatio),
				dp(region, "BuildAimOffsetDp", d.buildAimOffsetPx, dpScale),
				dp(region, "GhostTapRadiusDp", d.ghostTapRadiusPx, dpScale),
				dp(region, "PalmTouchMajorDp", d.palmTouchMajorPx, dpScale),
				"Allow".equalsIgnoreCase(region.getField("PenFingerPolicy")) ? PalmFilter.PenFingerPolicy.ALLOW
						: PalmFilter.PenFingerPolicy.IGNORE,
				sizeRejection(region.getField("PalmRejection"), d.palmRejection),
				controlScheme(region, d.controlScheme),
				ms(region, "DoubleTapMs", d.doubleTapMs),
				dp(region, "DoubleTapSlopDp", d.doubleTapSlopPx, dpScale),
				TouchLayout.parse(region.getField("TouchLayout"), d.touchLayout,
						"On".equalsIgnoreCase(region.getField("ExperimentalControls"))),
				ms(region, "BoxHoldMs", d.boxHoldMs),
				dp(region, "EdgeScrollZoneDp", d.edgeScrollZonePx, dpScale),
				ratio(region, "EdgeScrollSpeed", d.edgeScrollSpeed),
				dp(region, "MagnetTapDp", d.magnetTapPx, dpScale),
				ratio(region, "HudScale", d.hudScale),
				TouchHudLayout.parse(region.getField("HudLayout")));
	}

	/**
	 * Durations are read as whole milliseconds. Text such as "250.5" makes Long.parseLong throw
	 * instead of falling back to the default.
	 */
	private static long ms(final Element region, final String key, final long defaultMs) {
		final String raw = region.getField(key);
		return raw.isEmpty() ? defaultMs : Long.parseLong(raw);
	}

	/**
	 * Used for unitless values, which are never multiplied by the density scale.
	 */
	private static float ratio(final Element region, final String key, final float defaultRatio) {
		final String raw = region.getField(key);
		return raw.isEmpty() ? defaultRatio : Float.parseFloat(raw);
	}

	/**
	 * Matching ignores case and recognises only Off, On and Auto. Any other text, including an
	 * empty field, yields defaultRejection.
	 */
	public static PalmFilter.SizeRejection sizeRejection(final String value,
			final PalmFilter.SizeRejection defaultRejection) {
		if ("Off".equalsIgnoreCase(value)) {
			return PalmFilter.SizeRejection.OFF;
		}
		if ("On".equalsIgnoreCase(value)) {
			return PalmFilter.SizeRejection.ON;
		}
		if ("Auto".equalsIgnoreCase(value)) {
			return PalmFilter.SizeRejection.AUTO;
		}
		return defaultRejection;
	}
}
