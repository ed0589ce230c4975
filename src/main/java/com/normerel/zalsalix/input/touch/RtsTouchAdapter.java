/*
 * Turns recognised gestures into mouse calls on whichever InputProcessor Gdx holds at that moment,
 * and moves VirtualCursor first so that hover and clicks land under the finger. Each drag runs in
 * exactly one mode, chosen by dragStart: inert (an overlay slot or an empty inventory slot), item
 * carry, command aim, or a plain selection box. drag and dragEnd follow the chosen mode, and
 * cancel clears every mode. update must run every frame: it feeds EdgeScroll the latest drag point
 * and keeps the cursor on a placed building ghost by projecting the ghost's stored world position
 * again after the view moves. The processor and the TouchTarget are fetched fresh on each call, so
 * every path handles either one being null.
 */
package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;

/**
 * Touch semantics for the RTS.
 *
 * <p>Each gesture that means something here points the virtual cursor at the right place and forwards
 * a mouse event that already exists to the current input processor. A finger does the same things a
 * mouse does.
 */
public final class RtsTouchAdapter implements GestureListener {
	private static final String LOG_TAG = "ZalsalixTouch";

	/** Vibration when a selection box is ready, in milliseconds. */
	private static final int BOX_READY_VIBRATION_MS = 15;

	/** Overlay slot index that is not a control group. */
	private static final int SHIFT_SLOT = 10;

	/** Drag slop multiplier for a drag that starts on an inventory slot. */
	private static final float INVENTORY_DRAG_SLOPS = 2.5f;

	private final TouchSettings settings;
	private final boolean debugLog;
	/**
	 * Each gesture start sets its kind, and each end or cancel sets it back to NONE.
	 * updateEdgeScroll scrolls only while the kind's scrolls flag is set.
	 */
	private final EdgeScroll edgeScroll;

	/** True while a drag aims the active command. */
	private boolean aiming;

	/** True while the aim places a building; the cursor is then raised above the finger. */
	private boolean aimingBuilding;

	/** The latest position reached by whichever drag is active. */
	private float dragX;

	private float dragY;

	/** Screen position of the placed building ghost. */
	private float ghostX;

	private float ghostY;

	/**
	 * Set by putGhost. Cleared when a tap on the ghost builds, when a tap becomes an ordinary
	 * click, or when update sees that placement has ended.
	 */
	private boolean ghostPlaced;

	/** World position of the placed building ghost. */
	private final float[] ghostWorld = new float[3];

	/**
	 * Output buffer for worldToScreen, reused by update on every frame.
	 */
	private final float[] ghostScreen = new float[2];

	/**
	 * Filled by touchScrollBounds and passed to EdgeScroll.update as four values in index order.
	 */
	private final float[] scrollBounds = new float[4];

	/** The control-group slot being dragged, or -1. */
	private int groupDragSlot = -1;

	/** Cursor position when the current aim started. */
	private int aimStartCursorX;
	/**
	 * Saved by dragStart before aimAt moves the cursor, so that cancel can put the cursor back
	 * after a building aim.
	 */
	private int aimStartCursorY;

	/** The point the aim last moved the cursor to. */
	private float aimX;
	private float aimY;

	/** The inventory slot the carried item was picked up from. */
	private int itemDragSlot = -1;

	/**
	 * True when the current drag picked up an item from an inventory slot.
	 */
	private boolean itemDrag;

	/**
	 * True when the current drag must not reach the world: it started on a control-group slot or on an
	 * inventory slot without an item.
	 */
	private boolean inertDrag;

	public RtsTouchAdapter(final TouchSettings settings, final boolean debugLog) {
		this.settings = settings;
		this.debugLog = debugLog;
		this.edgeScroll = new EdgeScroll(settings.edgeScrollZonePx, settings.edgeScrollSpeed);
	}

	/**
	 * Moves the cursor to the aim point, raised above the finger while placing a building.
	 */
	private void aimAt(final InputProcessor ui, final float x, final float y) {
		// Example: with buildAimOffsetPx at 100, a finger at y=60 gives -40, which is clamped to
		// 0, so the cursor never goes above the top of the screen.
		this.aimX = x;
		float targetY = y;
		if (this.aimingBuilding) {
			targetY = y - this.settings.buildAimOffsetPx;
			if (targetY < 0) {
				targetY = 0;
			}
		}
		this.aimY = targetY;
		moveTo(ui, this.aimX, this.aimY);
	}

	private static void click(final InputProcessor ui, final float x, final float y,
			final int button) {
		// Down then up at the same rounded point with pointer 0. No mouseMoved is sent here, so
		// callers run moveTo first when the hover position matters.
		ui.touchDown(Math.round(x), Math.round(y), 0, button);
		ui.touchUp(Math.round(x), Math.round(y), 0, button);
	}

	private void log(final String message) {
		if (this.debugLog) {
			Gdx.app.log(LOG_TAG, message);
		}
	}

	/** Moves the virtual cursor and reports a mouse move there. */
	private static void moveTo(final InputProcessor ui, final float x, final float y) {
		// The cursor is updated before mouseMoved so that a processor reading VirtualCursor during
		// the move already sees the new point.
		VirtualCursor.moveTo(Math.round(x), Math.round(y));
		ui.mouseMoved(Math.round(x), Math.round(y));
	}

	private static InputProcessor processor() {
		return Gdx.input.getInputProcessor();
	}

	/**
	 * The touch target behind the current input processor, read on every use. Null when there is none;
	 * callers skip their work then.
	 */
	private static TouchTarget target() {
		return TouchTarget.of(processor());
	}

	/**
	 * Scrolls the view while the drag point rests in an edge zone.
	 */
	private void updateEdgeScroll(final long nowMillis) {
		final long previous = this.lastUpdateMs;
		// Example: the first call sees -1 and gets dt 0, so there is no jump. Calls at 1000 and
		// 1016 ms give 0.016 s. The timestamp is stored before the early return, so a scroll that
		// starts later never measures from a stale time.
		final float dt = previous < 0 ? 0 : (nowMillis - previous) / 1000f;
		this.lastUpdateMs = nowMillis;
		if (!this.edgeScroll.kind().scrolls) {
			return;
		}
		final TouchTarget target = target();
		final InputProcessor ui = processor();
		if (target == null || ui == null || !target.touchScrollBounds(this.scrollBounds)) {
			// No bounds to scroll within: drop any stale scroll state.
			this.edgeScroll.reset();
			return;
		}
		// When update reports movement, its x() and y() are passed to touchScroll as the scroll
		// amount.
		if (this.edgeScroll.update(this.dragX, this.dragY, this.scrollBounds[0], this.scrollBounds[1],
				this.scrollBounds[2], this.scrollBounds[3], dt)) {
			target.touchScroll(this.edgeScroll.x(), this.edgeScroll.y());
			if (this.aiming) {
				// The ground moves under a stationary finger; aim again at the same screen point.
				aimAt(ui, this.dragX, this.dragY);
			} else if (this.edgeScroll.kind() == EdgeScroll.Kind.BOX) {
				// The finger has not moved, so extend the selection box to it after the view moved.
				VirtualCursor.moveTo(Math.round(this.dragX), Math.round(this.dragY));
				// touchDragged, not mouseMoved, so the processor treats the point as the held box
				// growing rather than as a hover.
				ui.touchDragged(Math.round(this.dragX), Math.round(this.dragY), 0);
			}
		}
	}

	@Override
	public void attackMoveTap(final float x, final float y) {
		final InputProcessor ui = processor();
		final TouchTarget target = target();
		// Without a target, attackMoveAt cannot be called.
		if (ui == null || target == null) {
			// No scene: fall back to a right click.
			secondaryTap(x, y);
			return;
		}
		moveTo(ui, x, y);
		target.attackMoveAt(Math.round(x), Math.round(y));
		log("tap order " + (int) x + "," + (int) y + " -> attack move");
	}

	@Override
	public void boxReady() {
		final Input input = Gdx.input;
		if (input != null) {
			// Gdx.input can be null; the vibration is skipped then and the log still runs.
			input.vibrate(BOX_READY_VIBRATION_MS);
		}
		log("box ready");
	}

	@Override
	public boolean canDragAfterLongPress(final float x, final float y) {
		// A long press may turn into a drag only over a slider, over an inventory slot, or while a
		// command is active. Without a target only the slider case can say yes.
		final InputProcessor ui = processor();
		if (ui instanceof SliderHost && ((SliderHost) ui).isOverSlider(Math.round(x), Math.round(y))) {
			return true;
		}
		final TouchTarget target = target();
		if (target != null) {
			return target.inventorySlotAt(Math.round(x), Math.round(y)) >= 0
					|| target.hasActiveCommand();
		}
		return false;
	}

	@Override
	public void cancel() {
		final InputProcessor ui = processor();
		// Only a building aim puts the cursor back. A plain aim leaves it at the last aim point.
		if (ui != null && this.aiming && this.aimingBuilding) {
			moveTo(ui, this.aimStartCursorX, this.aimStartCursorY);
		}
		final TouchTarget target = target();
		if (this.itemDrag && target != null) {
			// Put a carried item back rather than dropping it.
			target.cancelCarriedItem();
		}
		this.aiming = false;
		this.itemDrag = false;
		this.inertDrag = false;
		if (this.groupDragSlot >= 0 && target != null) {
			// Slot -1 tells the target that no group drag is active any more.
			target.dragControlGroupSlot(-1, 0, 0, false); // end the group drag
		}
		this.groupDragSlot = -1;
		this.edgeScroll.setKind(EdgeScroll.Kind.NONE);
		if (target != null) {
			target.cancelPointerDrag();
		}
		log("cancel");
	}

	@Override
	public void drag(final float x, final float y) {
		this.dragX = x;
		this.dragY = y;
		// dragX and dragY are stored before any early return, so edge scrolling follows even an
		// inert drag.
		if (this.inertDrag) {
			// An inventory slot with nothing in it, or a control-group slot: neither may reach the
			// world. Only a control-group drag follows the finger.
			final TouchTarget target = target();
			if (this.groupDragSlot >= 0 && target != null) {
				target.dragControlGroupSlot(this.groupDragSlot, Math.round(x), Math.round(y), false);
			}
			return;
		}
		final InputProcessor ui = processor();
		if (ui == null) {
			return;
		}
		if (this.aiming || this.itemDrag) {
			if (this.itemDrag) {
				moveTo(ui, x, y);
			} else {
				aimAt(ui, x, y);
			}
			return;
		}
		// Plain mode: this extends the selection box opened by touchDown in dragStart.
		VirtualCursor.moveTo(Math.round(x), Math.round(y));
		ui.touchDragged(Math.round(x), Math.round(y), 0);
	}

	@Override
	public void dragEnd(final float x, final float y) {
		// Stopped first, so no frame scrolls after the finger lifts.
		this.edgeScroll.setKind(EdgeScroll.Kind.NONE);
		if (this.inertDrag) {
			this.inertDrag = false;
			final TouchTarget target = target();
			if (this.groupDragSlot >= 0 && target != null) {
				target.dragControlGroupSlot(this.groupDragSlot, Math.round(x), Math.round(y), true);
			}
			this.groupDragSlot = -1;
			return;
		}
		final InputProcessor ui = processor();
		if (this.itemDrag) {
			this.itemDrag = false;
			final TouchTarget target = target();
			if (ui != null && target != null) {
				// The cursor moves before releaseItem so that the release and any click share one
				// point. The hover ends afterwards.
				moveTo(ui, x, y);
				releaseItem(ui, target, x, y);
				target.endTouchHover();
			}
			return;
		}
		if (ui == null) {
			return;
		}
		if (this.aiming) {
			this.aiming = false;
			// One last aimAt with the release point, so the building offset also applies to the
			// final position.
			aimAt(ui, x, y);
			final TouchTarget target = target();
			if (target != null && target.isPlacingBuilding()) {
				// The release leaves a ghost; a tap on it builds.
				putGhost(target, this.aimX, this.aimY);
				log("ghost placed at " + (int) this.aimX + "," + (int) this.aimY);
				return;
			}
			// Any other command is cast by the left click the mouse would make at the aim point.
			click(ui, this.aimX, this.aimY, Input.Buttons.LEFT);
			log("aim release -> cast at " + (int) this.aimX + "," + (int) this.aimY);
			return;
		}
		moveTo(ui, x, y);
		// Closes the box opened in dragStart; Input.Buttons.LEFT matches the button 0 used by
		// touchDown there.
		ui.touchUp(Math.round(x), Math.round(y), 0, Input.Buttons.LEFT);
		log("drag end " + (int) x + "," + (int) y);
	}

	/**
	 * A drag that starts on an inventory slot needs a larger slop.
	 */
	@Override
	public float dragSlopFactor(final float x, final float y) {
		// Example: over an inventory slot the finger must travel 2.5 times the normal slop before
		// a drag starts. Anywhere else the factor is 1.
		final TouchTarget target = target();
		if (target != null && target.isOverInventorySlot(Math.round(x), Math.round(y))) {
			return INVENTORY_DRAG_SLOPS;
		}
		return 1f;
	}

	@Override
	public void dragStart(final float x, final float y, final boolean commitTap) {
		final InputProcessor ui = processor();
		final TouchTarget target = target();
		this.dragX = x;
		this.dragY = y;
		// INTERFACE is the default; the item, box and aim branches below replace it.
		this.edgeScroll.setKind(EdgeScroll.Kind.INTERFACE);
		// A drag from an overlay slot never reaches the world.
		final int ctrlSlot = target == null ? -1 : target.touchOverlaySlotAt(Math.round(x), Math.round(y));
		if (ctrlSlot >= 0) {
			this.inertDrag = true;
			// Slots below 10 are control groups. SHIFT_SLOT, 10, is inert but is not dragged.
			if (ctrlSlot < 10) {
				// Dragging a control-group slot moves it.
				this.groupDragSlot = ctrlSlot;
				target.dragControlGroupSlot(ctrlSlot, Math.round(x), Math.round(y), false);
			}
			return;
		}
		if (ui != null && target != null && target.isOverInventorySlot(Math.round(x), Math.round(y))) {
			target.endTouchHover();
			// Drop anything the mouse was left carrying, which would otherwise stop the pick up below.
			target.cancelCarriedItem();
			moveTo(ui, x, y);
			// A right click on the slot picks the item up.
			click(ui, x, y, 1);
			// The result of the click decides the mode: an item in hand means carry mode,
			// otherwise the drag is inert.
			if (target.isCarryingItem()) {
				this.itemDrag = true;
				this.edgeScroll.setKind(EdgeScroll.Kind.ITEM);
				this.itemDragSlot = target.inventorySlotAt(Math.round(x), Math.round(y));
				log("item picked up from slot " + this.itemDragSlot);
			} else {
				this.inertDrag = true;
				log("drag from a slot without an item");
			}
			return;
		}
		if (ui == null || target == null || !target.hasActiveCommand()
				|| target.isOverClickableUi(Math.round(x), Math.round(y))) {
			// No command to aim: a plain drag, which opens a selection box.
			if (ui != null) {
				moveTo(ui, x, y);
				// Button 0 is the left button, which opens a selection box in the processor.
				ui.touchDown(Math.round(x), Math.round(y), 0, 0);
				// A box started outside the interface may scroll the view at the screen edge.
				if (target != null && !target.isOverInterface(Math.round(x), Math.round(y))) {
					// Only a box that starts over the world may scroll at the edge. A box that
					// starts on the interface keeps INTERFACE.
					this.edgeScroll.setKind(EdgeScroll.Kind.BOX);
				}
				log("drag start " + (int) x + "," + (int) y);
			}
			return;
		}
		// Aim the active command; the release casts it or places the building.
		this.aiming = true;
		// With commitTap set, a building is aimed like a spell: the cursor is not raised and the
		// release builds at once.
		this.aimingBuilding = target.isPlacingBuilding() && !commitTap;
		this.aimStartCursorX = VirtualCursor.getX();
		this.aimStartCursorY = VirtualCursor.getY();
		this.edgeScroll.setKind(this.aimingBuilding ? EdgeScroll.Kind.BUILDING : EdgeScroll.Kind.AIM);
		aimAt(ui, x, y);
		log("aim start" + (this.aimingBuilding ? " (building)" : ""));
	}

	@Override
	public void holdTap(final float x, final float y) {
		final InputProcessor ui = processor();
		final TouchTarget target = target();
		if (ui == null || target == null) {
			return;
		}
		// A tap while holding right clicks a button under it, which picks up an item.
		if (target.isOverClickableUi(Math.round(x), Math.round(y))
				&& !target.isOverAutocastButton(Math.round(x), Math.round(y))) {
			click(ui, x, y, 1);
			log("hold and tap -> right click on button (item pick up)");
		}
	}

	@Override
	public void longPress(final float x, final float y) {
		final InputProcessor ui = processor();
		if (ui == null) {
			return;
		}
		// The slider is checked before everything else, so a hold on it never skips a cinematic or
		// assigns a group.
		if (ui instanceof SliderHost && ((SliderHost) ui).isOverSlider(Math.round(x), Math.round(y))) {
			// The slider reads its grab position from the cursor.
			moveTo(ui, x, y);
			return;
		}
		// A long press skips a running cinematic.
		final TouchTarget target = target();
		if (target != null && target.skipCinematic()) {
			log("long press -> skip cinematic");
			return;
		}
		// The cursor moves only after the cinematic check, so a skip leaves it where it was.
		moveTo(ui, x, y);
		// A long press on a control-group slot assigns the selection to it.
		final int slot = target == null ? -1 : target.touchOverlaySlotAt(Math.round(x), Math.round(y));
		// A long press on SHIFT_SLOT falls through both branches, so it only moves the cursor.
		if (slot >= 0 && slot != SHIFT_SLOT) {
			// With the virtual shift down, the group grows instead of being replaced.
			target.assignControlGroupSlot(slot, VirtualModifiers.isShiftDown());
			log("assign group slot " + slot);
			return;
		}
		if (slot != SHIFT_SLOT) {
			if (target != null) {
				// Order matters: an autocast button also counts as clickable interface, so it must
				// be checked before the tooltip case.
				if (target.isOverAutocastButton(Math.round(x), Math.round(y))) {
					// A right click on an autocast button toggles it.
					click(ui, x, y, 1);
					log("long press on autocast button -> right click");
					return;
				}
				if (target.isOverClickableUi(Math.round(x), Math.round(y))) {
					// The rest of the interface only shows its tooltip.
					log("long press on interface: tooltip only");
					return;
				}
			}
			// A long press on the world means nothing.
			log("long press on the world: no order");
		}
	}

	@Override
	public void longPressEnd(final float x, final float y) {
		final TouchTarget target = target();
		if (target != null) {
			// End the hover the hold started.
			target.endTouchHover();
			final int ex = Math.round(x);
			final int ey = Math.round(y);
			final InputProcessor ui = processor();
			// Releasing a hold over the world with a command active casts it there.
			if (ui != null && target.hasActiveCommand() && !target.isPlacingBuilding()
					&& !target.isOverClickableUi(ex, ey) && target.pointKindAt(ex, ey) != PointKind.INTERFACE) {
				moveTo(ui, x, y);
				click(ui, x, y, 0);
				log("hold released with a spell -> cast at " + ex + "," + ey);
			}
		}
	}

	@Override
	public void pan(final float x, final float y) {
		final InputProcessor ui = processor();
		if (ui != null) {
			// Unlike a drag, this does not move VirtualCursor; the cursor stays where the pan
			// began.
			ui.touchDragged(Math.round(x), Math.round(y), 0);
		}
	}

	@Override
	public void panEnd(final float x, final float y) {
		final InputProcessor ui = processor();
		if (ui != null) {
			ui.touchUp(Math.round(x), Math.round(y), 0, Input.Buttons.MIDDLE);
			this.edgeScroll.setKind(EdgeScroll.Kind.NONE);
			log("pan end");
		}
	}

	@Override
	public boolean panOnDrag(final float x, final float y) {
		final InputProcessor ui = processor();
		// A slider, or a missing target, keeps the drag from panning.
		if (ui instanceof SliderHost && ((SliderHost) ui).isOverSlider(Math.round(x), Math.round(y))) {
			return false;
		}
		final TouchTarget target = target();
		if (target == null) {
			return false;
		}
		final int ix = Math.round(x);
		final int iy = Math.round(y);
		// Pan only when no command, building, item, overlay slot or interface owns the drag.
		return !target.hasActiveCommand() && !target.isPlacingBuilding() && !target.isCarryingItem()
				&& target.touchOverlaySlotAt(ix, iy) < 0
				&& !target.isOverInterface(ix, iy) && target.pointKindAt(ix, iy) != PointKind.INTERFACE;
	}

	@Override
	public void panStart(final float x, final float y) {
		final InputProcessor ui = processor();
		if (ui != null) {
			// The middle button drags the camera, as with a mouse.
			ui.touchDown(Math.round(x), Math.round(y), 0, Input.Buttons.MIDDLE);
			this.edgeScroll.setKind(EdgeScroll.Kind.PAN);
			log("pan start");
		}
	}

	/** Time of the last update in milliseconds, or -1 before the first. */
	private long lastUpdateMs = -1L;

	@Override
	public void pointerAt(final float x, final float y) {
		final InputProcessor ui = processor();
		final TouchTarget target = target();
		// While a finger places a building, the cursor stays on the ghost unless over the interface.
		if (target != null && VirtualCursor.isFingerInput() && target.isPlacingBuilding()
				&& !target.isOverClickableUi(Math.round(x), Math.round(y))) {
			return;
		}
		if (ui != null) {
			moveTo(ui, x, y);
		}
	}

	@Override
	public void secondaryTap(final float x, final float y) {
		// A pen button tap is a right click.
		final InputProcessor ui = processor();
		if (ui != null) {
			moveTo(ui, x, y);
			click(ui, x, y, Input.Buttons.RIGHT);
			log("pen button tap " + (int) x + "," + (int) y + " -> right click");
		}
	}

	@Override
	public void tap(final float x, final float y, final boolean fromLongPress) {
		final InputProcessor ui = processor();
		final TouchTarget target = target();
		final int slot = target == null ? -1 : target.touchOverlaySlotAt(Math.round(x), Math.round(y));
		// Taps on SHIFT_SLOT do nothing here. Every other overlay slot selects its group.
		if (slot == SHIFT_SLOT) {
			return;
		}
		if (slot >= 0) {
			target.selectControlGroupSlot(slot);
			log("select group slot " + slot);
			return;
		}
		// A building tap on clickable interface is still handled as a plain click, so interface
		// buttons keep working during placement.
		if (ui == null || target == null || !target.isPlacingBuilding()
				|| target.isOverClickableUi(Math.round(x), Math.round(y))) {
			// Not placing a building: an ordinary left click.
			this.ghostPlaced = false;
			if (ui != null) {
				moveTo(ui, x, y);
				click(ui, x, y, Input.Buttons.LEFT);
				log("tap " + (int) x + "," + (int) y);
				// The hover is ended only after an ordinary tap. A tap that comes from a long
				// press leaves it for longPressEnd.
				if (target != null && !fromLongPress) {
					target.endTouchHover();
				}
			}
			return;
		}
		// While placing, the first tap puts a ghost down and a tap on the ghost builds.
		if (this.ghostPlaced && Math.hypot(x - this.ghostX, y - this.ghostY) <= this.settings.ghostTapRadiusPx) {
			// A tap on the ghost is the placement: the click the mouse would have made.
			moveTo(ui, this.ghostX, this.ghostY);
			click(ui, this.ghostX, this.ghostY, Input.Buttons.LEFT);
			// Still placing means the build was refused; the ghost is kept then.
			this.ghostPlaced = target.isPlacingBuilding();
			log("tap on ghost -> build" + (this.ghostPlaced ? " refused, ghost kept" : ""));
		} else {
			// A tap elsewhere moves the ghost.
			moveTo(ui, x, y);
			putGhost(target, x, y);
			log("ghost moved to " + (int) x + "," + (int) y);
		}
	}

	@Override
	public void twoFingerTap(final float x, final float y) {
		final InputProcessor ui = processor();
		final TouchTarget target = target();
		// Without an active command the two-finger tap does nothing.
		if (ui != null && target != null && target.hasActiveCommand()) {
			// A right click cancels the active command.
			click(ui, x, y, Input.Buttons.RIGHT);
			log("two finger tap -> cancel command");
		}
	}

	/**
	 * Per-frame maintenance: edge scrolling and keeping the cursor on the building ghost.
	 * Called every frame whether or not a finger is down, so that an edge can scroll while the finger
	 * rests on it.
	 */
	public void update(final long nowMillis) {
		// Edge scrolling runs first, so the ghost check below sees the view after this frame's
		// scroll.
		updateEdgeScroll(nowMillis);
		if (!this.ghostPlaced) {
			return;
		}
		final TouchTarget target = target();
		if (target == null || !target.isPlacingBuilding()) {
			// The placement ended: the ghost is done.
			this.ghostPlaced = false;
			return;
		}
		// While aiming, the drag owns the cursor.
		if (this.aiming) {
			return;
		}
		// Follow the ghost when the view moved it to a different pixel.
		target.worldToScreen(this.ghostWorld, this.ghostScreen);
		// Rounded pixels are compared, so drift below one pixel sends no mouseMoved.
		if (Math.round(this.ghostScreen[0]) != Math.round(this.ghostX)
				|| Math.round(this.ghostScreen[1]) != Math.round(this.ghostY)) {
			this.ghostX = this.ghostScreen[0];
			this.ghostY = this.ghostScreen[1];
			moveTo(processor(), this.ghostX, this.ghostY);
		}
	}

	/**
	 * A pinch zooms through the scroll wheel.
	 */
	@Override
	public void zoom(final float delta) {
		final InputProcessor ui = processor();
		if (ui != null) {
			// The sign is flipped, so a positive delta is sent as a negative wheel amount.
			ui.scrolled(0, -delta);
			log("zoom " + delta);
		}
	}

	/** Places the building ghost at a screen point and remembers its world position. */
	private void putGhost(final TouchTarget target, final float x, final float y) {
		this.ghostX = x;
		this.ghostY = y;
		this.ghostPlaced = true;
		// The world point is stored so that update can project it back to the screen after the
		// view scrolls.
		target.screenToWorld(Math.round(x), Math.round(y), this.ghostWorld);
	}

	private void releaseItem(final InputProcessor ui, final TouchTarget target, final float x,
			final float y) {
		// Another call may already have dropped the item; nothing is clicked then.
		if (!target.isCarryingItem()) {
			log("item released, but it is no longer carried");
			return;
		}
		final int slot = target.inventorySlotAt(Math.round(x), Math.round(y));
		// The slot the item came from is checked first, so releasing there puts the item back
		// instead of right-clicking it.
		if (slot == this.itemDragSlot) {
			// Released on the slot it came from: put it back.
			target.cancelCarriedItem();
			log("item released on its own slot -> put back");
		} else if (slot >= 0) {
			// Another slot: a right click there.
			click(ui, x, y, Input.Buttons.RIGHT);
			log("item released on slot " + slot);
		} else if (target.isOverInterface(Math.round(x), Math.round(y))) {
			// Elsewhere on the interface: put it back.
			target.cancelCarriedItem();
			log("item released on the interface -> put back");
		} else {
			// In the world, a left click drops the carried item there.
			click(ui, x, y, Input.Buttons.LEFT);
			log("item released in the world");
		}
	}
}
