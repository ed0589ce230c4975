package com.normerel.zalsalix.input.touch;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a resting palm out of the gesture stream. Finger contacts are dropped while a pen is near (under
 * {@link PenFingerPolicy#IGNORE}) or when their contact size exceeds the palm limit.
 *
 * <p>
 * Pen proximity fails open: a lost {@code HOVER_EXIT} self-expires after {@value #PEN_SILENCE_MILLIS} ms of pen
 * silence rather than muting fingers until the next pen contact. The only state beyond a few flags is the set of
 * dropped pointer ids.
 */
public final class PalmFilter {

	/**
	 * How a finger touch interacts with pen contact.
	 */
	public enum PenFingerPolicy {
		/** Finger input drops during and shortly after pen contact. */
		IGNORE, //
		/** Finger input is not filtered by pen contact. */
		ALLOW
	}

	/** Policy for large-contact rejection (not the same strategy as {@link PenFingerPolicy}). */
	public enum SizeRejection {
		/** On once the device is declared pen-capable or a pen has been seen. */
		AUTO,
		ON,
		OFF
	}

	/** Time after the pen leaves during which finger touches are still treated as near the pen. */
	private static final long PEN_GRACE_MILLIS = 500L;

	/** Silence after which {@link #isPenNear} self-expires — the fail-open bound for lost hover events. */
	static final long PEN_SILENCE_MILLIS = 5000L;

	private final PenFingerPolicy policy;
	private final SizeRejection sizeRejection;
	private final float palmTouchMajorPx;
	/**
	 * Ids of finger contacts whose DOWN was dropped; an entry is removed only on that pointer's UP
	 * or CANCEL.
	 */
	private final Set<Integer> dropped = new HashSet<>();
	private boolean penActive;
	private long lastPenEventMillis;
	private boolean penSeen;
	private boolean penCapable;
	/**
	 * Starts at 0, so no grace applies until a pen has left. A pen leaving at 10000 keeps this at
	 * 10500.
	 */
	private long penNearUntil;

	public PalmFilter(final float palmTouchMajorPx, final PenFingerPolicy policy) {
		// Size rejection defaults to ON.
		this(palmTouchMajorPx, policy, SizeRejection.ON);
	}

	public PalmFilter(final float palmTouchMajorPx, final PenFingerPolicy policy,
			final SizeRejection sizeRejection) {
		this.palmTouchMajorPx = palmTouchMajorPx;
		this.policy = policy;
		this.sizeRejection = sizeRejection;
	}

	/**
	 * @return true while a pen is active and for {@value #PEN_GRACE_MILLIS}ms after it leaves; self-expires after
	 *         {@value #PEN_SILENCE_MILLIS}ms of pen silence so a lost hover event cannot mute finger input for good
	 */
	private boolean isPenNear(final long nowMillis) {
		// With the last pen event at 1000, a finger DOWN at 6000 gives 5000 >= 5000, so penActive
		// is cleared.
		if (this.penActive && (nowMillis - this.lastPenEventMillis >= PEN_SILENCE_MILLIS)) {
			// Hover events can be lost; fail open so "stylus-ignore" never means
			// "finger dead until the next pen contact occurs".
			this.penActive = false;
		}
		return this.penActive || (nowMillis < this.penNearUntil);
	}

	/**
	 * Consumes a pointer event for the gameplay pipeline. Pen input is observed but always forwarded. Finger input
	 * is forwarded unless IGNORE-policy palm protection is active or its contact major exceeds the size limit. A
	 * touch-down blocked by either path is remembered per pointer so every later move and up from that same
	 * contact stays blocked.
	 */
	public boolean accept(final PointerEvent e) {
		// Both stylus and eraser count as pen.
		final boolean pen = (e.tool == PointerEvent.Tool.STYLUS) || (e.tool == PointerEvent.Tool.ERASER);
		if (pen) {
			this.penSeen = true;
			this.lastPenEventMillis = e.timeMillis;
		}
		switch (e.action) {
		case HOVER_MOVE:
			if (pen) {
				this.penActive = true;
			}
			return true;
		case HOVER_EXIT:
			if (pen) {
				penLeft(e.timeMillis);
			}
			return true;
		case DOWN:
			if (pen) {
				this.penActive = true;
				// A pen DOWN never enters dropped, so its moves and release are always forwarded.
				return true;
			}
			// isPenNear is only evaluated under IGNORE, so only then can it clear a stale
			// penActive.
			if (((this.policy == PenFingerPolicy.IGNORE) && isPenNear(e.timeMillis))
					|| (e.touchMajor > effectiveLimitPx())) {
				this.dropped.add(e.pointerId);
				return false;
			}
			return true;
		case MOVE:
			return !this.dropped.contains(e.pointerId);
		case UP:
		case CANCEL:
			// A dropped contact's release is swallowed and clears its entry. A pen release starts
			// the grace period.
			if (this.dropped.remove(e.pointerId)) {
				return false;
			}
			if (pen) {
				penLeft(e.timeMillis);
			}
			return true;
		default:
			return true;
		}
	}

	/**
	 * The contact-size limit after all gates: {@link SizeRejection#OFF}, a disabled threshold, or AUTO without pen
	 * capability or a seen pen returns infinity; otherwise the threshold is kept.
	 */
	public float effectiveLimitPx() {
		// A threshold of zero or below disables size rejection.
		if (this.sizeRejection == SizeRejection.OFF || this.palmTouchMajorPx <= 0f) {
			return Float.POSITIVE_INFINITY;
		}
		// penSeen is set by any pen event, including hover, so AUTO turns on from then.
		if (this.sizeRejection == SizeRejection.AUTO && !this.penCapable && !this.penSeen) {
			return Float.POSITIVE_INFINITY;
		}
		return this.palmTouchMajorPx;
	}

	/** Declares whether the device supports a pen. */
	public void setPenCapable(final boolean penCapable) {
		this.penCapable = penCapable;
	}

	private void penLeft(final long nowMillis) {
		this.penActive = false;
		this.penNearUntil = nowMillis + PEN_GRACE_MILLIS;
	}
}
