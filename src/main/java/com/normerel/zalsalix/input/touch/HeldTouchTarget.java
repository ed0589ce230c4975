/*
 * Wraps a TouchTarget so that commands and some state queries run inside the hold consumer, while
 * other calls go straight to the wrapped target on the caller's thread. Each held call wraps its
 * arguments in a lambda and passes it to hold. Held queries return their answer through a
 * one-element array, which the lambda fills and the method reads once hold returns. The wrapper
 * keeps no state of its own beyond the two final fields set at construction.
 */
package com.normerel.zalsalix.input.touch;

import java.util.function.Consumer;

/**
 * Relays {@link TouchTarget} calls to another target. Calls that issue commands or read the game's state
 * are passed through {@code hold}, which runs them and returns only once they have run; the remaining
 * calls go straight to the wrapped target.
 */
public final class HeldTouchTarget implements TouchTarget {
	private final TouchTarget game;
	/**
	 * Every held method relies on this consumer having run the Runnable before accept returns,
	 * because the result is read straight after.
	 */
	private final Consumer<Runnable> hold;

	/**
	 * @param game
	 *            The object to relay to, which reads the game's state.
	 * @param hold
	 *            Runs a command and does not return until it has.
	 */
	public HeldTouchTarget(final TouchTarget game, final Consumer<Runnable> hold) {
		this.game = game;
		this.hold = hold;
	}

	@Override
	public void assignControlGroupSlot(final int slot, final boolean caps) {
		this.hold.accept(() -> this.game.assignControlGroupSlot(slot, caps));
	}

	@Override
	public void attackMoveAt(final int screenX, final int screenY) {
		this.hold.accept(() -> this.game.attackMoveAt(screenX, screenY));
	}

	@Override
	public void cancelCarriedItem() {
		this.game.cancelCarriedItem();
	}

	@Override
	public void cancelPointerDrag() {
		this.game.cancelPointerDrag();
	}

	@Override
	public void dragControlGroupSlot(final int selectX, final int selectY, final int slot, final boolean caps) {
		this.hold.accept(() -> this.game.dragControlGroupSlot(selectX, selectY, slot, caps));
	}

	@Override
	public void endTouchHover() {
		this.game.endTouchHover();
	}

	@Override
	public boolean hasActiveCommand() {
		return this.game.hasActiveCommand();
	}

	@Override
	public boolean hasOrderableSelection() {
		return this.game.hasOrderableSelection();
	}

	@Override
	public int inventorySlotAt(final int screenX, final int screenY) {
		return this.game.inventorySlotAt(screenX, screenY);
	}

	@Override
	public boolean isCarryingItem() {
		return this.game.isCarryingItem();
	}

	@Override
	public boolean isOverAutocastButton(final int screenX, final int screenY) {
		return this.game.isOverAutocastButton(screenX, screenY);
	}

	@Override
	public boolean isOverClickableUi(final int screenX, final int screenY) {
		return this.game.isOverClickableUi(screenX, screenY);
	}

	@Override
	public boolean isOverInterface(final int screenX, final int screenY) {
		return this.game.isOverInterface(screenX, screenY);
	}

	@Override
	public boolean isOverInventorySlot(final int screenX, final int screenY) {
		return this.game.isOverInventorySlot(screenX, screenY);
	}

	@Override
	public boolean isOwnOrderTargetAt(final int screenX, final int screenY) {
		final boolean[] result = new boolean[1];
		// A lambda cannot assign a local variable, so the answer goes into this array slot. If
		// hold returned without running the Runnable, the slot would keep its default of false.
		this.hold.accept(() -> result[0] = this.game.isOwnOrderTargetAt(screenX, screenY));
		return result[0];
	}

	@Override
	public boolean isPlacingBuilding() {
		return this.game.isPlacingBuilding();
	}

	@Override
	public PointKind pointKindAt(final int screenX, final int screenY) {
		final PointKind[] result = new PointKind[1];
		// This slot starts as null and stays null unless hold runs the query before returning.
		this.hold.accept(() -> result[0] = this.game.pointKindAt(screenX, screenY));
		return result[0];
	}

	@Override
	public void screenToWorld(final int screenX, final int screenY, final float[] out) {
		this.game.screenToWorld(screenX, screenY, out);
	}

	@Override
	public void selectControlGroupSlot(final int slot) {
		this.hold.accept(() -> this.game.selectControlGroupSlot(slot));
	}

	@Override
	public int selectionRoles() {
		final int[] result = new int[1];
		// This slot starts at zero and is overwritten only when the held query runs.
		this.hold.accept(() -> result[0] = this.game.selectionRoles());
		return result[0];
	}

	@Override
	public boolean skipCinematic() {
		return this.game.skipCinematic();
	}

	@Override
	public void touchArenaHold(final int key) {
		// Unlike touchArenaTap, which goes through hold, this call reaches the wrapped target
		// directly.
		this.game.touchArenaHold(key);
	}

	@Override
	public int touchArenaSlotAt(final int x, final int y) {
		return this.game.touchArenaSlotAt(x, y);
	}

	@Override
	public void touchArenaTap(final int key) {
		this.hold.accept(() -> this.game.touchArenaTap(key));
	}

	@Override
	public boolean touchCameraAwayFromHero() {
		return this.game.touchCameraAwayFromHero();
	}

	@Override
	public void touchCenterOnHero() {
		// The method reference is bound to the game field when this line runs and invoked only
		// when hold runs it.
		this.hold.accept(this.game::touchCenterOnHero);
	}

	@Override
	public int touchOverlaySlotAt(final int x, final int y) {
		return this.game.touchOverlaySlotAt(x, y);
	}

	@Override
	public boolean touchRing(final float[] out) {
		return this.game.touchRing(out);
	}

	@Override
	public void touchScroll(final float dx, final float dy) {
		this.game.touchScroll(dx, dy);
	}

	@Override
	public boolean touchScrollBounds(final float[] out) {
		return this.game.touchScrollBounds(out);
	}

	@Override
	public boolean touchSelectArenaHero() {
		final boolean[] result = new boolean[1];
		this.hold.accept(() -> result[0] = this.game.touchSelectArenaHero());
		return result[0];
	}

	@Override
	public void touchStick(final float dx, final float dy, final boolean active) {
		this.hold.accept(() -> this.game.touchStick(dx, dy, active));
	}

	@Override
	public void worldToScreen(final float[] world, final float[] out) {
		// The wrapped target fills the caller's out array directly, without going through hold.
		this.game.worldToScreen(world, out);
	}
}
