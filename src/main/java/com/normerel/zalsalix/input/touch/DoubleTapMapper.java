package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.Gdx;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Maps single taps onto orders by double tapping. With an orderable selection, a tap on an
 * enemy, resource, item or other object is held: a second press near it within the double-tap
 * gap orders the selection there as a secondary tap, otherwise the held tap becomes a plain tap
 * once the gap runs out. A tap on the ground passes through and opens a window in which a second
 * tap nearby orders the selection to the first tap's point. With a command active or a building
 * being placed, taps pass straight through.
 * <p>
 * Under touch layouts with tap orders, {@link TapOrders} instead picks the action for each tap
 * from the kind of point tapped and the selection's roles.
 * <p>
 * Every other gesture passes through to the delegate; most of them first end any pending tap.
 */
public final class DoubleTapMapper implements GestureListener {
	private static final String LOG_TAG = "ZalsalixTouch";

	private final GestureListener delegate;
	private final TouchSettings settings;
	private final Supplier<TouchTarget> targets;
	private final LongSupplier clock;
	/** When true, decisions are logged. */
	private final boolean debugLog;
	/** Order-instead-of-click mode, from the touch layout. */
	private volatile boolean tapOrders;
	/** Whether the hero arena layout's tap orders apply. */
	private volatile boolean arena;
	/** Under tap orders, a press held at least this long stays a plain tap. */
	private volatile long boxHoldMs;

	/**
	 * A held tap on a target, waiting for a second press. Its spot, pen flag, modifiers and hold
	 * time are kept alongside it.
	 */
	private boolean pendingTap;
	private float pendingX;
	private float pendingY;
	private boolean pendingPen;
	private int pendingModifiers;
	/**
	 * Set when a press lands near the held tap within the gap. While set, update does not flush
	 * the held tap, so a slow second release still orders.
	 */
	private boolean secondPress;
	private boolean groundTapRecent;
	private float groundX;
	private float groundY;
	private long groundUpTime;
	/**
	 * Keeps the ground window open in update while a second press is in progress.
	 */
	private boolean groundSecondPress;
	private long pendingUpTime;
	private long pressTime;
	/** Press coordinates of the current press, reset with every press. */
	private float pressX;
	private float pressY;

	public DoubleTapMapper(final GestureListener delegate, final TouchSettings settings, final Supplier<TouchTarget> targets,
			final LongSupplier clock, final boolean debugLog) {
		this.delegate = delegate;
		this.settings = settings;
		this.targets = targets;
		this.clock = clock;
		this.debugLog = debugLog;
		// Initial values from the settings; the setters update them live.
		this.tapOrders = settings.touchLayout.tapOrders();
		this.arena = settings.touchLayout == TouchLayout.HERO_ARENA;
		this.boxHoldMs = settings.boxHoldMs;
	}

	/**
	 * The pending flags are cleared before the delegate runs, so a re-entrant call cannot replay
	 * the same tap.
	 */
	private void flush() {
		if (pendingTap) {
			pendingTap = false;
			secondPress = false;
			log("held tap -> left click");
			// Replay the tap with the modifiers held when it was made, then restore the current ones.
			final int heldModifiers = VirtualModifiers.snapshot();
			VirtualModifiers.restore(pendingModifiers);
			try {
				delegate.tap(pendingX, pendingY, pendingPen);
			}
			finally {
				VirtualModifiers.restore(heldModifiers);
			}
		}
	}

	/**
	 * Any gesture other than a tap fires a held tap as a plain tap and closes the ground window.
	 */
	private void interrupted() {
		flush();
		groundTapRecent = false;
		groundSecondPress = false;
		secondPress = false;
	}

	private void log(final String message) {
		if (this.debugLog) {
			Gdx.app.log(LOG_TAG, message);
		}
	}

	private boolean near(final float x1, final float y1, final float x2, final float y2) {
		// Inclusive Euclidean distance. With a slop of 20, points (0, 0) and (12, 16) are exactly
		// 20 apart and count as near.
		return Math.hypot(x1 - x2, y1 - y2) <= this.settings.doubleTapSlopPx;
	}

	/**
	 * Chooses and fires the action for a tap under the tap order modes, as picked by
	 * {@link TapOrders} from the kind of point tapped and the selection's roles.
	 */
	private void tapOrder(final TouchTarget target, final float x, final float y, final boolean pen) {
		// A tap order ends any ground double-tap window.
		this.groundTapRecent = false;
		this.groundSecondPress = false;
		// With a command active, a building being placed, an item carried or a press held past the
		// box-hold time, the tap stays a plain tap.
		if (target.hasActiveCommand() || target.isPlacingBuilding() || target.isCarryingItem()
				|| (this.clock.getAsLong() - this.pressTime) >= this.boxHoldMs) {
			this.delegate.tap(x, y, pen);
			return;
		}
		final int intX = Math.round(x);
		final int intY = Math.round(y);
		final PointKind kind = target.pointKindAt(intX, intY);
		final int roles = target.selectionRoles();
		// Only OTHER points with a non-empty selection are checked for an own order target.
		final boolean ownTarget = (kind == PointKind.OTHER) && (roles != 0)
				&& target.isOwnOrderTargetAt(intX, intY);
		final TapOrders.Action action = this.arena ? TapOrders.chooseArena(kind, ownTarget, roles)
				: TapOrders.choose(kind, ownTarget, roles);
		log("tap order: kind=" + kind + " roles=" + roles + " -> " + action);
		switch (action) {
			case NONE:
				return;
			case SMART:
				this.delegate.secondaryTap(x, y);
				return;
			case HERO_SMART:
				// An order when the target allows it for the arena hero, otherwise a plain tap.
				if (target.touchSelectArenaHero()) {
					this.delegate.secondaryTap(x, y);
				}
				else {
					this.delegate.tap(x, y, pen);
				}
				return;
			case ATTACK_MOVE:
				this.delegate.attackMoveTap(x, y);
				return;
			default:
				this.delegate.tap(x, y, pen);
				return;
		}
	}

	@Override
	public void boxReady() {
		this.delegate.boxReady();
	}

	@Override
	public boolean canDragAfterLongPress(final float x, final float y) {
		return this.delegate.canDragAfterLongPress(x, y);
	}

	@Override
	public void cancel() {
		interrupted();
		this.delegate.cancel();
	}

	@Override
	public void drag(final float x, final float y) {
		this.delegate.drag(x, y);
	}

	@Override
	public void dragEnd(final float x, final float y) {
		this.delegate.dragEnd(x, y);
	}

	@Override
	public float dragSlopFactor(final float x, final float y) {
		return this.delegate.dragSlopFactor(x, y);
	}

	@Override
	public void dragStart(final float x, final float y, final boolean pen) {
		interrupted();
		this.delegate.dragStart(x, y, pen);
	}

	@Override
	public void holdTap(final float x, final float y) {
		this.delegate.holdTap(x, y);
	}

	@Override
	public void longPress(final float x, final float y) {
		interrupted();
		this.delegate.longPress(x, y);
	}

	@Override
	public void longPressEnd(final float x, final float y) {
		// Under tap orders, lifting a hold where a drag would pan selects there, unless an item is
		// carried. The predicate is read before the delegate ends the hold.
		final TouchTarget target = this.targets.get();
		final boolean selectOnHold = this.tapOrders
				&& (target != null) && !target.isCarryingItem() && this.delegate.panOnDrag(x, y);
		this.delegate.longPressEnd(x, y);
		if (selectOnHold) {
			log("hold released on the world -> select");
			this.delegate.tap(x, y, false);
		}
	}

	@Override
	public void pan(final float x, final float y) {
		this.delegate.pan(x, y);
	}

	@Override
	public void panEnd(final float x, final float y) {
		this.delegate.panEnd(x, y);
	}

	@Override
	public boolean panOnDrag(final float x, final float y) {
		return this.delegate.panOnDrag(x, y);
	}

	@Override
	public void panStart(final float x, final float y) {
		interrupted();
		this.delegate.panStart(x, y);
	}

	@Override
	public void pointerAt(final float x, final float y) {
		this.delegate.pointerAt(x, y);
	}

	@Override
	public void pressed(final float x, final float y, final long time) {
		this.pressTime = time;
		this.pressX = x;
		this.pressY = y;
		// Both windows are judged at press time, before the delegate sees the press. A second
		// press counts even if its release comes after the gap.
		this.secondPress = this.pendingTap && (time - this.pendingUpTime) <= this.settings.doubleTapMs
				&& near(x, y, this.pendingX, this.pendingY);
		this.groundSecondPress = this.groundTapRecent && (time - this.groundUpTime) <= this.settings.doubleTapMs
				&& near(x, y, this.groundX, this.groundY);
		this.delegate.pressed(x, y, time);
	}

	@Override
	public void secondaryTap(final float x, final float y) {
		interrupted();
		this.delegate.secondaryTap(x, y);
	}

	/** Sets the live box-hold time. */
	public void setBoxHoldMs(final long boxHoldMs) {
		this.boxHoldMs = boxHoldMs;
	}

	/** Sets the live tap order mode, derived from the active touch layout. */
	public void setTouchLayout(final TouchLayout layout) {
		this.tapOrders = layout.tapOrders();
		this.arena = layout == TouchLayout.HERO_ARENA;
	}

	@Override
	public void tap(final float x, final float y, final boolean pen) {
		// Without a target, the tap goes to the delegate unchanged.
		final TouchTarget target = this.targets.get();
		this.groundSecondPress = false;
		if (target == null) {
			this.delegate.tap(x, y, pen);
			return;
		}
		if (this.tapOrders) {
			tapOrder(target, x, y, pen);
			return;
		}
		final long now = this.clock.getAsLong();
		// A second tap on the interface does not use the held tap; the tap is flushed instead. The
		// order goes to the first tap's point.
		if (this.secondPress && this.pendingTap
				&& target.pointKindAt(Math.round(x), Math.round(y)) != PointKind.INTERFACE) {
			final float orderX = this.pendingX;
			final float orderY = this.pendingY;
			this.pendingTap = false;
			this.secondPress = false;
			log("double tap on a held target -> order");
			this.delegate.secondaryTap(orderX, orderY);
			return;
		}
		this.secondPress = false;
		// A held tap that was not doubled fires before the new tap is handled.
		flush();
		final int intX = Math.round(x);
		final int intY = Math.round(y);
		// With a command active or a building being placed, the tap passes straight through.
		if (target.hasActiveCommand() || target.isPlacingBuilding()) {
			this.groundTapRecent = false;
			this.delegate.tap(x, y, pen);
			return;
		}
		final PointKind kind = target.pointKindAt(intX, intY);
		final boolean orderable = target.hasOrderableSelection();
		// A second press on the ground near the first tap, within the gap, orders the selection there.
		if (this.groundTapRecent && orderable && (kind == PointKind.GROUND)
				&& ((this.pressTime - this.groundUpTime) <= this.settings.doubleTapMs)
				&& near(this.pressX, this.pressY, this.groundX, this.groundY)) {
			this.groundTapRecent = false;
			log("double tap on ground -> order");
			this.delegate.secondaryTap(this.groundX, this.groundY);
			return;
		}
		if (this.groundTapRecent) {
			final long gapMs = this.pressTime - this.groundUpTime;
			final int slopPx = (int) Math.hypot(this.pressX - this.groundX, this.pressY - this.groundY);
			log("no order: kind=" + kind + " orderable=" + orderable + " gap=" + gapMs + "ms moved=" + slopPx + "px");
		}
		this.groundTapRecent = false;
		// An interface tap also leaves the ground window closed.
		switch (kind) {
			case INTERFACE:
			default:
				this.delegate.tap(x, y, pen);
				return;
			case GROUND:
				// A ground tap opens the double tap window.
				this.groundTapRecent = true;
				this.groundX = x;
				this.groundY = y;
				this.groundUpTime = now;
				log("tap on ground, window open (orderable=" + orderable + ")");
				// The first ground tap is still delivered as a plain tap; only the second tap adds
				// the order.
				this.delegate.tap(x, y, pen);
				return;
			case RESOURCE:
			case ENEMY:
			case OTHER:
			case ITEM:
				// The held tap replays later with the modifiers active now.
				if (orderable) {
					this.pendingTap = true;
					this.pendingX = x;
					this.pendingY = y;
					this.pendingPen = pen;
					this.pendingModifiers = VirtualModifiers.snapshot();
					this.pendingUpTime = now;
					log("tap held for a second tap");
				}
				else {
					this.delegate.tap(x, y, pen);
				}
				return;
		}
	}

	@Override
	public void twoFingerTap(final float x, final float y) {
		interrupted();
		this.delegate.twoFingerTap(x, y);
	}

	/** Flushes a held tap and closes the ground window once the gap elapsed without a second press. */
	public void update(final long now) {
		// A held tap flushes at exactly the gap, while the ground window closes only after the
		// gap. A second press at exactly the gap still opens the ground order.
		if (this.pendingTap && !this.secondPress && (now - this.pendingUpTime) >= this.settings.doubleTapMs) {
			flush();
		}
		if (this.groundTapRecent && !this.groundSecondPress
				&& (now - this.groundUpTime) > this.settings.doubleTapMs) {
			this.groundTapRecent = false;
		}
	}

	@Override
	public void zoom(final float amount) {
		interrupted();
		this.delegate.zoom(amount);
	}
}
