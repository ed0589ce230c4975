package com.normerel.zalsalix.input.touch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The per-state gesture state machine. Events arrive via {@link #onEvent(PointerEvent)};
 * time-based transitions advance via {@link #update(long)}.
 *
 * <p>The machine: {@code IDLE --DOWN--> PENDING --timeout/different finger-->}
 * {@code LONG / two-finger}. Whether a one-finger drag pans the camera is decided
 * when the press starts, not by distance.
 */
public final class GestureRecognizer {
	private enum State { IDLE, PENDING, LONG, DRAG, TWO_FINGER, PAN_REMAINING, IGNORE }

	private final TouchSettings settings;
	private final GestureListener listener;

	/**
	 * Insertion order makes centroid and distance use the first two pointers stored, which are the
	 * primary and the second finger.
	 */
	private final Map<Integer, float[]> pointers = new LinkedHashMap<>();
	private State state = State.IDLE;
	private int primaryId;
	private boolean pen;
	private boolean rightClick;
	private float downX;
	private float downY;
	private long downTime;

	// one-finger touch pan (camera) state
	private volatile TouchLayout touchLayout;
	private volatile long boxHoldMs;
	private boolean onePan;
	private boolean boxArmed;
	private boolean cameraOrBox;
	private float remainingOffsetX;
	private float remainingOffsetY;

	// two-finger / hold-and-tap state
	private long holdTapDownTime;
	private float holdTapDownX;
	private float holdTapDownY;
	private int holdTapPointer = -1;
	private long twoFingerStart;
	private float twoStartCentroidX;
	private float twoStartCentroidY;
	private float twoStartDistance;
	private boolean twoMoved;
	private boolean panStarted;
	private boolean zoomActive;
	private float zoomDistance;
	private boolean twoFingerDirty;
	/**
	 * Multiple of the tap slop the centroid must travel, while also outpacing the change in
	 * finger spread, before a two-finger gesture locks to a pan.
	 */
	private static final int PAN_LOCK_SLOPS = 3;
	/** Set once, by a decisive centroid-vs-spread comparison; locks the whole gesture to a pan. */
	private boolean panLocked;

	public GestureRecognizer(final TouchSettings settings, final GestureListener listener) {
		this.settings = settings;
		this.listener = listener;
		this.touchLayout = settings.touchLayout;
		this.boxHoldMs = settings.boxHoldMs;
	}

	/** {@code true} once the box is armed or the box hold time has passed since the press. */
	private boolean boxByTime(final long timeMillis) {
		return this.boxArmed || (timeMillis - this.downTime) >= this.boxHoldMs;
	}

	/** Ends the camera pan in progress (if any), notifies the listener and drops back to {@code IDLE}. */
	private void cancel() {
		// Only the one-finger pan gets panEnd here; every state except IDLE and IGNORE gets a
		// cancel.
		if (this.state == State.PAN_REMAINING && this.onePan) {
			final float[] primary = this.pointers.get(this.primaryId);
			if (primary != null) {
				this.listener.panEnd(primary[0], primary[1]);
			}
		}
		if (this.state != State.IDLE && this.state != State.IGNORE) {
			this.listener.cancel();
		}
		this.pointers.clear();
		this.state = State.IDLE;
	}

	private void down(final PointerEvent event) {
		switch (this.state) {
		case IDLE -> {
			// Drops any pointers left over from a previous gesture.
			this.pointers.clear();
			this.pointers.put(event.pointerId, new float[] { event.x, event.y });
			this.primaryId = event.pointerId;
			this.pen = event.tool == PointerEvent.Tool.STYLUS || event.tool == PointerEvent.Tool.ERASER;
			this.rightClick = penRightButton(event);
			this.downX = event.x;
			this.downY = event.y;
			this.downTime = event.timeMillis;
			this.boxArmed = false;
			this.onePan = false;
			// Decided once per press; a layout set mid-press only applies from the next press.
			this.cameraOrBox = this.touchLayout.oneFingerCamera() && this.listener.panOnDrag(event.x, event.y);
			this.state = State.PENDING;
			this.listener.pressed(event.x, event.y, event.timeMillis);
			this.listener.pointerAt(event.x, event.y);
		}
		case PENDING -> {
			if (!this.pen) {
				startTwoFinger(event);
			}
		}
		case PAN_REMAINING -> {
			// Only a one-finger pan turns into a two-finger gesture; a pan handed off from two
			// fingers has onePan false and ignores new fingers.
			if (this.onePan && !this.pen) {
				final float[] primary = this.pointers.get(this.primaryId);
				this.listener.panEnd(primary[0], primary[1]);
				startTwoFinger(event);
			}
		}
		case LONG -> {
			// Only the first extra finger is tracked as the hold tap until it lifts.
			if (this.holdTapPointer == -1) {
				this.holdTapPointer = event.pointerId;
				this.holdTapDownTime = event.timeMillis;
				this.holdTapDownX = event.x;
				this.holdTapDownY = event.y;
			}
		}
		case DRAG -> {
			// The window counts from the first press, not from the start of the drag.
			if (!this.pen && (event.timeMillis - this.downTime) <= this.settings.twoFingerWindowMs) {
				// a second finger soon after the press cancels the drag and starts a
				// two-finger gesture instead
				this.listener.cancel();
				startTwoFinger(event);
			}
		}
		default -> {
		}
		}
	}

	/**
	 * The stylus button mask is sampled on every stylus event, not only on
	 * {@code DOWN}/{@code UP}.
	 */
	private boolean penRightButton(final PointerEvent event) {
		return this.pen && (event.buttons & 0x62) != 0;
	}

	/** Starts the one-finger camera pan; the first pan call goes to the given point. */
	private void startOnePan(final float x, final float y) {
		this.state = State.PAN_REMAINING;
		this.onePan = true;
		this.remainingOffsetX = 0;
		this.remainingOffsetY = 0;
		this.listener.panStart(x, y);
		this.listener.pan(x, y);
	}

	private void startTwoFinger(final PointerEvent event) {
		this.pointers.put(event.pointerId, new float[] { event.x, event.y });
		this.onePan = false;
		this.cameraOrBox = false;
		this.state = State.TWO_FINGER;
		this.twoFingerStart = event.timeMillis;
		final float[] centroid = centroid();
		this.twoStartCentroidX = centroid[0];
		this.twoStartCentroidY = centroid[1];
		// Clamped to at least 1 so the ratio and the logarithm below never divide by zero when the
		// fingers coincide.
		this.twoStartDistance = Math.max(1.0f, distance());
		this.twoMoved = false;
		this.panStarted = false;
		this.zoomActive = false;
		this.panLocked = false;
	}

	private float[] centroid() {
		float x = 0;
		float y = 0;
		int count = 0;
		for (final float[] pos : this.pointers.values()) {
			x += pos[0];
			y += pos[1];
			count++;
			if (count == 2) {
				break;
			}
		}
		return new float[] { x / count, y / count };
	}

	private float distance() {
		final float[][] points = new float[2][];
		int index = 0;
		for (final float[] pos : this.pointers.values()) {
			points[index++] = pos;
			if (index == 2) {
				break;
			}
		}
		if (index < 2) {
			return 0;
		}
		return (float) Math.hypot(points[0][0] - points[1][0], points[0][1] - points[1][1]);
	}

	private void move(final PointerEvent event) {
		final float[] pos = this.pointers.get(event.pointerId);
		if (pos == null) {
			return;
		}
		pos[0] = event.x;
		pos[1] = event.y;
		switch (this.state) {
		case PENDING -> {
			// the listener may widen the slop depending on where the press started
			final float base = this.pen ? this.settings.penSlopPx : this.settings.tapSlopPx;
			final float slop = base * this.listener.dragSlopFactor(this.downX, this.downY);
			if (penRightButton(event)) {
				// Sticky for the press: the tap stays secondary even if the button is released
				// before the finger lifts.
				this.rightClick = true;
			}
			if (Math.hypot(event.x - this.downX, event.y - this.downY) > slop) {
				// A fast drag before the box hold time pans the camera; after it, the same drag
				// draws a box.
				if (this.cameraOrBox && !boxByTime(event.timeMillis)) {
					// touch pan: dragging selects nothing until the box hold time has passed
					startOnePan(event.x, event.y);
				} else {
					this.state = State.DRAG;
					this.listener.dragStart(this.downX, this.downY, this.pen);
					this.listener.drag(event.x, event.y);
				}
			}
			else {
				this.listener.pointerAt(event.x, event.y);
			}
		}
		case PAN_REMAINING -> this.listener.pan(event.x + this.remainingOffsetX, event.y + this.remainingOffsetY);
		case LONG -> {
			// camera-or-box press held past the long press: the first move off the spot starts
			// the box or the camera pan
			if (this.cameraOrBox && event.pointerId == this.primaryId
					&& Math.hypot(event.x - this.downX, event.y - this.downY) > this.settings.tapSlopPx) {
				if (boxByTime(event.timeMillis)) {
					this.state = State.DRAG;
					this.listener.dragStart(this.downX, this.downY, this.pen);
					this.listener.drag(event.x, event.y);
				} else {
					startOnePan(event.x, event.y);
				}
			} else if (event.pointerId == this.primaryId
					&& Math.hypot(event.x - this.downX, event.y - this.downY) > this.settings.tapSlopPx
					&& this.listener.canDragAfterLongPress(this.downX, this.downY)) {
				// drag after a long press where the listener allows it
				this.state = State.DRAG;
				this.listener.dragStart(this.downX, this.downY, this.pen);
				this.listener.drag(event.x, event.y);
			}
		}
		case DRAG -> this.listener.drag(event.x, event.y);
		// Two-finger moves only mark the gesture dirty; pan and zoom are computed once per update,
		// so their rate follows update calls, not event rate.
		case TWO_FINGER -> this.twoFingerDirty = true;
		default -> {
		}
		}
	}

	private void twoFingerMoved() {
		final float[] centroid = centroid();
		final float travel = (float) Math.hypot(centroid[0] - this.twoStartCentroidX,
				centroid[1] - this.twoStartCentroidY);
		final float distance = Math.max(1.0f, distance());
		if (!this.twoMoved && (travel > this.settings.tapSlopPx
				|| Math.abs(distance - this.twoStartDistance) > this.settings.tapSlopPx)) {
			this.twoMoved = true;
		}
		if (!this.twoMoved) {
			return;
		}
		if (!this.panStarted) {
			this.panStarted = true;
			this.listener.panStart(this.twoStartCentroidX, this.twoStartCentroidY);
		}
		this.listener.pan(centroid[0], centroid[1]);
		if (!this.zoomActive) {
			final float scaleTravel = Math.abs(distance - this.twoStartDistance);
			// Lock to pan once the centroid travels well past the slop and farther than the spread
			// changed. Once locked, no pinch step may fire later in the gesture.
			if (!this.panLocked
					&& travel > PAN_LOCK_SLOPS * this.settings.tapSlopPx
					&& travel > scaleTravel) {
				this.panLocked = true;
			}
			if (!this.panLocked) {
				final float ratio = distance / this.twoStartDistance;
				// With a start ratio of 1.25 this fires at 1.25 or above, or at 0.8 or below.
				if (ratio >= this.settings.pinchStartRatio || ratio <= 1.0f / this.settings.pinchStartRatio) {
					// shrinking by the same ratio triggers as well as growing
					if (scaleTravel > travel) {
						this.zoomActive = true;
						this.zoomDistance = distance;
					}
				}
			}
		}
		else {
			// Fractional steps: with a step ratio of 1.25, a spread growing from 200 to 250 gives
			// exactly 1 step.
			final float steps = (float) (Math.log(distance / this.zoomDistance)
					/ Math.log(this.settings.pinchStepRatio));
			// Resetting the base makes each call report only the change since the last one, so the
			// steps over a gesture add up to log(total ratio) / log(step ratio).
			this.zoomDistance = distance;
			if (steps != 0.0f) {
				this.listener.zoom(steps);
			}
		}
	}

	private void up(final PointerEvent event) {
		final float[] pos = this.pointers.get(event.pointerId);
		if (pos != null) {
			pos[0] = event.x;
			pos[1] = event.y;
		}
		switch (this.state) {
		case PENDING -> {
			if (event.pointerId == this.primaryId) {
				if (this.rightClick || penRightButton(event)) {
					this.listener.secondaryTap(event.x, event.y);
				}
				else {
					this.listener.tap(event.x, event.y, this.pen);
				}
				this.state = State.IDLE;
			}
		}
		case PAN_REMAINING -> {
			// A lift of an untracked finger does not end the pan.
			if (pos != null) {
				this.listener.panEnd(event.x + this.remainingOffsetX, event.y + this.remainingOffsetY);
				this.state = State.IDLE;
			}
		}
		case LONG -> {
			if (event.pointerId == this.primaryId) {
				this.listener.longPressEnd(event.x, event.y);
				this.holdTapPointer = -1;
				// If the hold-tap finger is still down, the rest of the gesture is ignored until
				// every finger lifts.
				this.state = this.pointers.size() > 1 ? State.IGNORE : State.IDLE;
			}
			else if (event.pointerId == this.holdTapPointer) {
				if ((event.timeMillis - this.holdTapDownTime) <= this.settings.twoFingerTapMs
						&& Math.hypot(event.x - this.holdTapDownX, event.y - this.holdTapDownY)
								<= this.settings.tapSlopPx) {
					final float[] primary = this.pointers.get(this.primaryId);
					this.listener.holdTap(primary[0], primary[1]);
				}
				this.holdTapPointer = -1;
			}
		}
		case DRAG -> {
			if (event.pointerId == this.primaryId) {
				this.listener.dragEnd(event.x, event.y);
				this.state = State.IDLE;
			}
		}
		case TWO_FINGER -> {
			if (pos != null) {
				// Flushes moves not yet applied, so the final finger positions count toward
				// twoMoved and panStarted before the tap check.
				if (this.twoFingerDirty) {
					twoFingerMoved();
					this.twoFingerDirty = false;
				}
				// Taken before the lifted finger is removed, so it still averages both fingers.
				final float[] centroid = centroid();
				this.pointers.remove(event.pointerId);
				if (!this.twoMoved && (event.timeMillis - this.twoFingerStart) <= this.settings.twoFingerTapMs) {
					this.listener.twoFingerTap(centroid[0], centroid[1]);
					// IGNORE swallows the remaining finger until all fingers are up.
					this.state = State.IGNORE;
				}
				else if (this.panStarted) {
					// hand off to a one-finger pan; offset keeps the pan point continuous
					final float[] remaining = this.pointers.values().iterator().next();
					// The offset keeps the pan point on the old centroid: centroid (150,100) with
					// the remaining finger at (100,100) gives offset (50,0).
					this.remainingOffsetX = centroid[0] - remaining[0];
					this.remainingOffsetY = centroid[1] - remaining[1];
					this.state = State.PAN_REMAINING;
					// Returns early because the lifted finger was already removed, and the state
					// must stay PAN_REMAINING for the remaining finger.
					return;
				}
				else {
					this.state = State.IGNORE;
				}
			}
		}
		default -> {
		}
		}
		this.pointers.remove(event.pointerId);
		if (this.state == State.IGNORE && this.pointers.isEmpty()) {
			this.state = State.IDLE;
		}
	}

	/**
	 * Feeds one pointer event.
	 */
	public void onEvent(final PointerEvent event) {
		switch (event.action) {
		case DOWN -> down(event);
		case MOVE -> move(event);
		case UP -> up(event);
		case CANCEL -> cancel();
		}
	}

	/** Advances time-based transitions (long press, press-and-drag box). */
	public void update(final long timeMillis) {
		if (this.twoFingerDirty && this.state == State.TWO_FINGER) {
			// apply the two-finger moves collected since the last update
			twoFingerMoved();
		}
		// Cleared in every state so a stale mark cannot leak into the next two-finger gesture.
		this.twoFingerDirty = false;
		if (this.cameraOrBox && !this.boxArmed
				&& (this.state == State.PENDING || this.state == State.LONG)
				&& (timeMillis - this.downTime) >= this.boxHoldMs) {
			// press-and-drag box just became available
			this.boxArmed = true;
			this.listener.boxReady();
		}
		// Checked after box readiness, so boxReady and longPress can both fire in the same update.
		if (this.state == State.PENDING && (timeMillis - this.downTime) >= this.settings.longPressMs) {
			this.state = State.LONG;
			final float[] pos = this.pointers.get(this.primaryId);
			this.listener.longPress(pos[0], pos[1]);
		}
	}

	/**
	 * Sets the hold time after which a camera-or-box press drags a box instead of panning.
	 */
	public void setBoxHoldMs(final long boxHoldMs) {
		this.boxHoldMs = boxHoldMs;
	}

	/**
	 * Sets the touch layout consulted when the next press starts.
	 */
	public void setTouchLayout(final TouchLayout touchLayout) {
		this.touchLayout = touchLayout;
	}
}
