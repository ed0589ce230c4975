package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.InputProcessor;

/**
 * Facade between the touch translator and the owning input processor. Optional hooks default to "not applicable".
 */
public interface TouchTarget {

	/** Resolves the touch target of a processor, either through {@link Source} or directly; null when it has none. */
	static TouchTarget of(final InputProcessor processor) {
		// Source is checked first, so an object that is both uses touchTarget(), whose result may
		// itself be null.
		if (processor instanceof Source) {
			return ((Source) processor).touchTarget();
		}
		if (processor instanceof TouchTarget) {
			return (TouchTarget) processor;
		}
		return null;
	}

	/** True when a currently selected unit has an unfinished command. */
	boolean hasActiveCommand();

	void cancelPointerDrag();

	default boolean hasOrderableSelection() {
		return false;
	}

	/** Role flags of the current selection. */
	default int selectionRoles() {
		return 0;
	}

	/** Virtual stick direction. */
	default void touchStick(final float dx, final float dy, final boolean attackMove) {
	}

	default void touchArenaTap(final int slot) {
	}

	default void touchArenaHold(final int slot) {
	}

	/**
	 * -1 means no arena slot at that position.
	 */
	default int touchArenaSlotAt(final int screenX, final int screenY) {
		return -1;
	}

	/** Pans the camera. */
	default void touchScroll(final float dx, final float dy) {
	}

	boolean isOverClickableUi(int screenX, int screenY);

	/** Kind of point beneath a finger position. */
	default PointKind pointKindAt(final int screenX, final int screenY) {
		// By default every point counts as interface.
		return PointKind.INTERFACE;
	}

	default boolean isOwnOrderTargetAt(final int screenX, final int screenY) {
		return false;
	}

	/** Whether an inventory item is being carried right now. */
	default boolean isCarryingItem() {
		return false;
	}

	boolean isPlacingBuilding();

	boolean isOverAutocastButton(int screenX, int screenY);

	boolean isOverInventorySlot(int screenX, int screenY);

	/**
	 * By default only clickable UI counts as interface; override to widen it.
	 */
	default boolean isOverInterface(final int screenX, final int screenY) {
		return isOverClickableUi(screenX, screenY);
	}

	/**
	 * -1 means no inventory slot at that position.
	 */
	default int inventorySlotAt(final int screenX, final int screenY) {
		return -1;
	}

	/**
	 * Implementations supply their own "no slot" value; no default is defined here.
	 */
	int touchOverlaySlotAt(int screenX, int screenY);

	/** Assign or select the given control group slot. */
	void assignControlGroupSlot(int slot, boolean append);

	void selectControlGroupSlot(int slot);

	/** Drag a control-group slot. */
	default void dragControlGroupSlot(final int slot, final int screenX, final int screenY, final boolean copy) {
	}

	default void touchCenterOnHero() {
	}

	/** True when the camera is away from the hero. */
	default boolean touchCameraAwayFromHero() {
		return false;
	}

	/** Selects the hero; returns false when none was selected. */
	default boolean touchSelectArenaHero() {
		return false;
	}

	/** Writes the visible scroll bounds into the array when available. */
	default boolean touchScrollBounds(final float[] bounds) {
		return false;
	}

	/**
	 * As with touchScrollBounds, read the ring array only after a true result.
	 */
	default boolean touchRing(final float[] ring) {
		return false;
	}

	boolean skipCinematic();

	default void cancelCarriedItem() {
	}

	default void attackMoveAt(final int screenX, final int screenY) {
	}

	void worldToScreen(float[] world, float[] screen);

	void screenToWorld(int screenX, int screenY, float[] world);

	void endTouchHover();

	/** Processors that expose a separate touch target. */
	interface Source {
		TouchTarget touchTarget();
	}
}
