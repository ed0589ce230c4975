/*
 * Turns pointer, wheel and keyboard input into HUD and game actions for the melee screen: it
 * hit-tests UI frames, changes and presents the unit selection, steers the camera and minimap, and
 * turns clicks into orders sent through the UI's unit order listener. Nearly all lasting HUD state
 * lives on the shared MeleeUI object. This class keeps only its own bookkeeping: mouse-move
 * throttling, the drag origin, double-click memory, a pending script selection and the listeners
 * behind the multi-selection icons. Pointer handlers receive both top-origin screenY and
 * bottom-origin glY; screenY is used to unproject into UI coordinates and glY for world picks. A
 * selection change goes through applySelection, which stores and reports it, and then
 * presentSelection, which voices it and rebuilds the HUD; script changes are stored at once but
 * presented later by flushScriptSelection, which several entry points call first. Ability checks
 * use shared receiver instances that are reset before each check.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.input.touch.PointKind;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.VirtualCursor;
import com.normerel.zalsalix.input.touch.VirtualModifiers;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.handlers.w3x.PickCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.OncePerStep;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.SimThreadGuard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitStateListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidgetFilterFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityGoldMinable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityOverlayedMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityRally;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CGroupMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.CWidgetAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ExternStringMsgTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.PointAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableActionFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Supplier;

/**
 * Input handling for the melee battle HUD: pointer, keyboard, scroll and typed-character input, UI hit-testing,
 * selection, camera control, minimap interaction, command issuing and chat/menu keys.
 */
final class MeleeUIInput {

	/**
	 * Half the side of the square that type-select searches around a clicked unit in
	 * processSelectNearbyUnits; the square is 8192 map units across on each axis and centred on
	 * the unit.
	 */
	private static final float NEARBY_SELECT_RANGE = 4096f;

	/** Returned by {@link #keyLetter} when a key code has no single-character name. */
	static final char NO_LETTER = '\0';

	/** Reused point target for checking and issuing orders at the click location. */
	private static final AbilityPointTarget clickLocationTemp2 = new AbilityPointTarget();

	/**
	 * Owner of the HUD state this class reads and changes: selection lists, active command,
	 * frames, camera manager, sounds and the unit order listener.
	 */
	final MeleeUI ui;
	/**
	 * World point of the latest filtered mouse event, filled by getClickLocation in
	 * sendMouseEvent; it is reused so each event allocates nothing.
	 */
	private final Vector3 mouseEventLocation = new Vector3();
	/**
	 * Scratch vector for unprojecting the pointer into UI coordinates in sendMouseEvent, kept
	 * apart from the shared MeleeUI.screenCoordsVector.
	 */
	private final Vector2 mouseEventScreen = new Vector2();
	/**
	 * Game turn tick in which the last mouse-move event went out; sendMouseEvent and
	 * flushMouseMove compare it with the current tick so that at most one move event is sent per
	 * tick.
	 */
	private int mouseMoveSentTick = -1;
	/**
	 * Set when a move arrived in a tick that had already sent one; the two coordinates below then
	 * hold its world point until flushMouseMove sends it. A later move in the same tick overwrites
	 * them, so only the newest position goes out.
	 */
	private boolean mouseMovePending;
	private float mouseMovePendingX;
	private float mouseMovePendingY;

	// Scratch vectors for isOnScreen().
	private final Vector3 nearbyWorld = new Vector3();
	private final Vector2 nearbyScreen = new Vector2();
	/**
	 * Camera target captured at touchDown. A middle-button drag in touchDragged offsets the target
	 * from this fixed origin rather than from the moving target, so each drag event computes an
	 * absolute position instead of adding to the previous one.
	 */
	private final Vector3 dragCameraTargetOrigin = new Vector3();
	/**
	 * One listener per multi-selection icon, in icon order. A listener's index is both its
	 * position in this list and the icon it updates in selectedUnitFrames, so removing one must
	 * lower the indices of the listeners after it.
	 */
	private final List<MultiSelectUnitStateListener> multiSelectUnitStateListeners = new ArrayList<>();
	/**
	 * Selection before the first unpresented script change; non-null means a script change awaits
	 * flushScriptSelection. Only the first change sets it, so a chain of changes is compared
	 * against the selection from before all of them.
	 */
	private List<RenderUnit> scriptSelectionBefore;
	/**
	 * Widgets of the latest pending script change, handed to doSelectUnit when the change is
	 * flushed.
	 */
	private List<RenderWidget> scriptSelectionWidgets;
	/**
	 * Item or destructable shown in the info panel in place of a unit. selectUnit clears both
	 * fields, and dropGoneWidgetSelection watches them so a vanished widget is deselected.
	 */
	private RenderItem selectedItemWidget;
	private RenderDestructable selectedDestructableWidget;
	/**
	 * Widget and time in milliseconds of the previous click selection; touchUp treats a second
	 * click on the same widget within 500 ms as a double-click.
	 */
	private RenderWidget lastClickUnit;
	private long lastUnitClickTime = 0L;
	private final MagnetUnitFilter magnetUnitFilter = new MagnetUnitFilter();
	private final AnyClickableUnitFilter anyClickableUnitFilter = new AnyClickableUnitFilter();
	private final AnyTargetableUnitFilter anyTargetableUnitFilter = new AnyTargetableUnitFilter();
	/**
	 * Trackable under the pointer at the last hover or press; comparing against it makes hover
	 * events fire only when the trackable changes.
	 */
	private CTrackable trackedTrackable;
	/**
	 * Accepts a widget when some selected unit of the local player could harvest it; used for
	 * finger tree picks and to classify destructables in pointKindAt.
	 */
	private final SelectionHarvestsTreeFilter selectionHarvestsTreeFilter = new SelectionHarvestsTreeFilter();

	public MeleeUIInput(final MeleeUI ui) {
		this.ui = ui;
	}

	/**
	 * Moves the shown unit to the next subgroup, for Tab and the forward mouse button. It finds
	 * the shown unit in the selection and selects the first later unit that does not group with
	 * it; with none after it, or when the shown unit is not in the list, it falls back to the
	 * first unit. Example: with [footman A, footman B, archer] and A shown, B is skipped and the
	 * archer is selected; with the archer shown it wraps back to A.
	 */
	private void advanceSelectedSubGroup() {
		boolean foundCurrent = false;
		for (final RenderUnit unit : this.ui.selectedUnits) {
			if (!foundCurrent) {
				if (unit == this.ui.selectedUnit) {
					foundCurrent = true;
				}
			}
			else {
				if (!unit.groupsWith(this.ui.selectedUnit)) {
					selectUnit(unit);
					return;
				}
			}
		}
		if (this.ui.selectedUnits.isEmpty()) {
			return;
		}
		// no later subgroup - wrap to first
		final RenderUnit unit = this.ui.selectedUnits.get(0);
		selectUnit(unit);
	}

	/**
	 * Mirror of advanceSelectedSubGroup for shift+Tab and the back button: it scans from the end
	 * and wraps to the last unit. Example: with [footman A, footman B, archer] and the archer
	 * shown, B is selected; with B shown, A groups with B and is skipped, so the scan wraps to the
	 * archer.
	 */
	private void advanceSelectedSubGroupReverse() {
		boolean foundCurrent = false;
		for (int i = this.ui.selectedUnits.size() - 1; i >= 0; i--) {
			final RenderUnit unit = this.ui.selectedUnits.get(i);
			if (!foundCurrent) {
				if (unit == this.ui.selectedUnit) {
					foundCurrent = true;
				}
			}
			else {
				if (!unit.groupsWith(this.ui.selectedUnit)) {
					selectUnit(unit);
					return;
				}
			}
		}
		if (this.ui.selectedUnits.isEmpty()) {
			return;
		}
		// no earlier subgroup - wrap to last
		final RenderUnit unit = this.ui.selectedUnits.get(this.ui.selectedUnits.size() - 1);
		selectUnit(unit);
	}

	/**
	 * Stores the new selection list and reports the difference; sounds and panels are left to the
	 * caller. A list of more than 24 keeps its first 24 entries in a new list, so a 30-unit list
	 * keeps indices 0 to 23 in the given order; a shorter list is stored as passed. The returned
	 * list is the one now on the UI.
	 */
	private List<RenderUnit> applySelection(List<RenderUnit> selection) {
		// cap the selection at 24 units
		if (selection.size() > 24) {
			selection = new ArrayList<>(selection.subList(0, 24));
		}

		// Read before the assignment so the event diff below compares the old list with the new
		// one.
		final List<RenderUnit> previousSelection = this.ui.selectedUnits;
		this.ui.selectedUnits = selection;
		fireSelectionEvents(previousSelection, selection);
		return selection;
	}

	/**
	 * True if any ability of the unit is an attack ability; attackMoveAt and selectionRoles use it
	 * to decide which units count as attackers.
	 */
	private static boolean canAttack(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CAbilityAttack) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any ability of the unit is a move ability; units without one get no role in
	 * selectionRoles and never join the attackers in attackMoveAt.
	 */
	private static boolean canMove(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CAbilityMove) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies a selection change requested by script. A single non-unit widget is selected immediately; otherwise the
	 * unit selection is applied now and presented later by {@link #flushScriptSelection}.
	 */
	private void changeSelectionFromScript(final List<RenderWidget> widgets) {
		// A lone non-unit widget goes straight through selectWidgets, which shows the item or
		// destructable panel and first presents any deferred unit change, so this case never uses
		// the deferred path.
		if ((widgets.size() == 1) && !(widgets.get(0) instanceof RenderUnit)) {
			selectWidgets(widgets);
			this.ui.war3MapViewer.doSelectUnit(widgets);
		}
		else {
			// Only the first deferred change takes the snapshot, so when a script clears and then
			// adds units in one step, flushScriptSelection compares the final list with the
			// selection from before both changes.
			if (this.scriptSelectionBefore == null) {
				this.scriptSelectionBefore = new ArrayList<>(this.ui.selectedUnits);
			}
			// Non-unit widgets in a mixed list are left out of the unit selection, though the full
			// list is kept for doSelectUnit.
			applySelection(instancesOf(widgets, RenderUnit.class));
			this.scriptSelectionWidgets = widgets;
		}
	}

	/**
	 * Returns true if any of the names is a prefix of this frame's name. A null frame, null name or null name list
	 * matches nothing.
	 */
	private boolean checkFrameInArray(final UIFrame frame, final String[] names) {
		if (names == null || frame == null) {
			return false;
		}
		if (frame.getName() == null) {
			return false;
		}
		for (int i = 0; i < names.length; i++) {
			// Matching is by prefix, so a list entry "Foo" also matches a frame named "FooBar".
			if (frame.getName().startsWith(names[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For an item widget and a multi-unit selection, chooses which selected unit should pick the item up, or null if
	 * none can. The choice itself is made by {@link ItemPickupChooser}.
	 */
	private CUnit chooseItemPicker(final CWidget widget) {
		SimThreadGuard.assertSim();
		// With fewer than two selected units there is nothing to choose; the right-click code then
		// orders every inventory holder normally.
		if (!(widget instanceof CItem) || this.ui.selectedUnits.size() < 2) {
			return null;
		}
		final CItem item = (CItem) widget;
		final List<CUnit> candidates = new ArrayList<>();
		final List<ItemPickupChooser.Candidate> inputs = new ArrayList<>();
		// candidates and inputs are parallel lists: the index that choose returns into inputs
		// picks the unit at the same index in candidates. Units with no inventory ability
		// accepting the item as a smart target add nothing to either list.
		for (final RenderUnit renderUnit : this.ui.selectedUnits) {
			final CUnit unit = renderUnit.getSimulationUnit();
			for (final CAbilityView ability : unit.getAbilities()) {
				if (!(ability instanceof CAbilityInventory)) {
					continue;
				}
				final CWidgetAbilityTargetCheckReceiver receiver = CWidgetAbilityTargetCheckReceiver.INSTANCE;
				receiver.reset();
				ability.checkCanTarget(this.ui.war3MapViewer.simulation, unit, this.ui.localPlayer.getId(), MeleeUICommands.ORDER_SMART, false,
						item, receiver);
				// the first inventory ability that can target the item makes this unit a candidate
				if (receiver.getTarget() != null) {
					// Distance is passed squared, without a square root: a unit 30 across and 40
					// up from the item gives 30 * 30 + 40 * 40 = 2500.
					final double dx = unit.getX() - item.getX();
					final double dy = unit.getY() - item.getY();
					candidates.add(unit);
					inputs.add(new ItemPickupChooser.Candidate(unit.isHero(),
							unit.isHero() ? unit.getUnitType().getPrimaryAttribute() : null, ((CAbilityInventory) ability).hasRoomFor(item),
							dx * dx + (dy * dy)));
					break;
				}
			}
		}
		final int choice = ItemPickupChooser.choose(ItemPickupChooser.itemStats(this.ui.war3MapViewer.simulation, item), inputs);
		// -1 means the chooser chose no candidate; any other value maps back through the parallel
		// list.
		return (choice == -1) ? null : candidates.get(choice);
	}

	/** Maps simulation units to their handle ids, preserving order. */
	private static int[] simulationHandleIdsOf(final List<CUnit> units) {
		final int[] handleIds = new int[units.size()];
		for (int i = 0; i < handleIds.length; i++) {
			handleIds[i] = units.get(i).getHandleId();
		}
		return handleIds;
	}

	/**
	 * Reports a selection change to the order listener as the units that were deselected and the units that were
	 * newly selected. Nothing is sent when the simulation drives the UI or nothing changed.
	 */
	private void fireSelectionEvents(final List<RenderUnit> before, final List<RenderUnit> after) {
		if (this.ui.isSimulationDriven()) {
			return;
		}
		// The diff uses list membership, so the order of units does not matter. Example: before
		// [A, B] and after [B, C] send removed [A] and added [C]; the same units in a new order
		// send nothing.
		final List<CUnit> removed = new ArrayList<>();
		for (final RenderUnit renderUnit : before) {
			if (!after.contains(renderUnit)) {
				removed.add(renderUnit.getSimulationUnit());
			}
		}
		final List<CUnit> added = new ArrayList<>();
		for (final RenderUnit renderUnit : after) {
			if (!before.contains(renderUnit)) {
				added.add(renderUnit.getSimulationUnit());
			}
		}
		if (!removed.isEmpty() || !added.isEmpty()) {
			this.ui.unitOrderListener.selectUnits(simulationHandleIdsOf(removed), simulationHandleIdsOf(added));
		}
	}

	/** Forwards a frame click to the frame event sink, if any. */
	private void frameClick(final ClickableFrame frame) {
		if (this.ui.frameEvents != null) {
			this.ui.frameEvents.click(frame);
		}
	}

	/** Forwards a frame press to the frame event sink, if any. */
	private void frameMouseDown(final ClickableFrame frame) {
		if (this.ui.frameEvents != null) {
			this.ui.frameEvents.mouseDown(frame);
		}
	}

	/** Forwards a frame release to the frame event sink, if any. */
	private void frameMouseUp(final ClickableFrame frame) {
		if (this.ui.frameEvents != null) {
			this.ui.frameEvents.mouseUp(frame);
		}
	}

	/**
	 * Finds the frame under a UI point, searching depth-first through visible frames; the include
	 * and ignore lists let callers treat some containers as leaves and skip some hits.
	 */
	private UIFrame getHoveredFrame(final AbstractUIFrame parentFrame, final float mouseX, final float mouseY, final String[] checkFramesInstead, final String[] ignoreFrames) {
		// A hidden or script-hidden frame is skipped together with all of its children.
		if (parentFrame.isVisible() && !parentFrame.isScriptHidden()) {
			UIFrame hoveredChild = null;
			// Children are walked backwards with previous(); the first acceptable hit ends the
			// search, so among overlapping children the one met first in this walk wins.
			final ListIterator<UIFrame> childIterator = parentFrame.getChildIterator();
			while (childIterator.hasPrevious()) {
				final UIFrame uiFrame = childIterator.previous();
				// A container is never returned itself: it is searched recursively, unless its
				// name starts with an entry of checkFramesInstead, in which case it is hit-tested
				// by its own render bounds like a leaf.
				if (uiFrame instanceof AbstractUIFrame && !checkFrameInArray(uiFrame, checkFramesInstead)) {
					hoveredChild = getHoveredFrame((AbstractUIFrame) uiFrame, mouseX, mouseY, checkFramesInstead, ignoreFrames);
				}
				else {
					final AbstractRenderableFrame renderableUIFrame = (AbstractRenderableFrame) uiFrame;
					hoveredChild = renderableUIFrame;
					if (!renderableUIFrame.getRenderBounds().contains(mouseX, mouseY) || !renderableUIFrame.isVisible()
							|| renderableUIFrame.isScriptHidden()) {
						hoveredChild = null;
					}
				}
				// A hit whose name starts with an ignoreFrames entry does not end the search; the
				// walk moves on to the next child. A null result from a recursive search also
				// moves on.
				if (hoveredChild != null && !checkFrameInArray(hoveredChild, ignoreFrames)) {
					return hoveredChild;
				}
			}
		}
		return null;
	}

	/**
	 * Reports whether a script frame holds keyboard focus. A focused frame that is no longer
	 * visible on screen loses its focus here as a side effect, so keys then reach the normal
	 * handlers.
	 */
	private boolean heldByScriptFocus() {
		if (this.ui.scriptFocus == null) {
			return false;
		}
		if (!this.ui.scriptFocus.isVisibleOnScreen()) {
			this.ui.takeScriptFocus(null);
			return false;
		}
		return true;
	}

	/**
	 * Picks a trackable under the cursor. A newly tracked trackable first gets a hover event; a hit then fires a click
	 * event and consumes the press.
	 */
	private boolean hitTrackable(final int screenX, final float glY) {
		// The field changes only when a different trackable is hit, so repeated presses on the
		// same one send only the click event, while a press on a new one sends hover and then
		// click.
		final CTrackable trackedTrackable = this.ui.war3MapViewer.rayPickTrackable(screenX, glY);
		if (trackedTrackable == null) {
			return false;
		}
		if (trackedTrackable != this.trackedTrackable) {
			this.trackedTrackable = trackedTrackable;
			this.ui.unitOrderListener.trackableEvent(trackedTrackable.getHandleId(), false);
		}
		this.ui.unitOrderListener.trackableEvent(trackedTrackable.getHandleId(), true);
		return true;
	}

	/** Returns the elements whose type is {@code type} (or a subtype), typed. */
	public static <T> List<T> instancesOf(final List<?> list, final Class<T> type) {
		final List<T> result = new ArrayList<>();
		for (final Object o : list) {
			if (type.isInstance(o)) {
				result.add(type.cast(o));
			}
		}
		return result;
	}

	/**
	 * The inventory slot a numpad key maps to, or -1 when it has none. The numpad's 3x3 digit block is laid over the
	 * inventory grid with NUMPAD_7..9 as the top row; only the {@code columnWidth} leftmost columns map.
	 */
	public static int inventorySlotOfKey(final int code, final int columnWidth) {
		// The range test treats NUMPAD_1 to NUMPAD_9 as consecutive codes, as libGDX defines them.
		// With columnWidth 2: NUMPAD_7 gives offset 6, row 0, column 0, slot 0; NUMPAD_5 gives
		// offset 4, row 1, column 1, slot 1 * 2 + 1 = 3; NUMPAD_3 gives column 2, which is not
		// below the width, so -1.
		if (code < Keys.NUMPAD_1 || code > Keys.NUMPAD_9) {
			return -1;
		}
		final int offset = code - Keys.NUMPAD_1;
		final int row = 2 - (offset / 3);
		final int column = offset % 3;
		if (column >= columnWidth) {
			return -1;
		}
		return row * columnWidth + column;
	}

	/** Whether alt is held (libGDX key codes 57/58, left and right alt). */
	public static boolean isAltDown() {
		return Gdx.input.isKeyPressed(57) || Gdx.input.isKeyPressed(58);
	}

	/** Whether control is held (libGDX key codes 129/130, left and right control). */
	public static boolean isControlDown() {
		return Gdx.input.isKeyPressed(129) || Gdx.input.isKeyPressed(130);
	}

	/** True when the local player owns this unit or has shared control of it. */
	private boolean isControlledByLocalPlayer(final CUnit renderUnit) {
		// Shared control counts as control. The owner's alliance toward the local player is
		// consulted, not the local player's alliance toward the owner.
		return (renderUnit.getPlayerIndex() == this.ui.war3MapViewer.getLocalPlayerIndex())
				|| this.ui.war3MapViewer.simulation.getPlayer(renderUnit.getPlayerIndex())
				.hasAlliance(this.ui.war3MapViewer.getLocalPlayerIndex(), CAllianceType.SHARED_CONTROL);
	}

	private boolean isDead(final RenderWidget widget) {
		// unitView is pointed at a widget by widget() or unit(), which return false when the view
		// cannot describe it; argument-free queries such as isDead() then answer for that widget.
		// A widget the view cannot describe counts as not dead here.
		if (this.ui.unitView.widget(widget) && this.ui.unitView.isDead()) {
			return true;
		}
		return false;
	}

	/** True when the map location projects onto the screen. */
	private boolean isOnScreen(final float x, final float y) {
		// The point is projected at ground height, not at any flying height, and the edge tests
		// are inclusive, so a point landing exactly on x = width still counts as on screen.
		final float groundHeight = this.ui.war3MapViewer.terrain.getGroundHeight(x, y);
		this.nearbyWorld.set(x, y, groundHeight);
		this.ui.war3MapViewer.worldScene.camera.worldToScreen(this.nearbyScreen, this.nearbyWorld);
		return (this.nearbyScreen.x >= 0) && (this.nearbyScreen.x <= Gdx.graphics.getWidth()) && (this.nearbyScreen.y >= 0)
				&& (this.nearbyScreen.y <= Gdx.graphics.getHeight());
	}

	/** True when the cursor is over the minimap or one of the HUD dialogs. */
	private boolean isOverPanel(final float x, final float y) {
		return this.ui.meleeUIMinimap.containsMouse(x, y) || this.ui.questDialog.contains(x, y) || this.ui.chat.dialogContains(x, y) || this.ui.messageLog.contains(x, y)
				|| this.ui.allianceDialog.contains(x, y);
	}

	/** Whether selecting a unit of this owner plays its voice response, also when control is shared. */
	public static boolean isSelectionVoiced(final int selectionOwner, final int localPlayer, final int maxPlayers, final boolean sharedControl) {
		// Shared control voices the selection whatever the owner; otherwise the three-argument
		// overload decides.
		return sharedControl || isSelectionVoiced(selectionOwner, localPlayer, maxPlayers);
	}

	/** Whether shift is held (libGDX key codes 59/60, left and right shift) or the virtual shift is on. */
	public static boolean isShiftDown() {
		return Gdx.input.isKeyPressed(59) || Gdx.input.isKeyPressed(60) || VirtualModifiers.isShiftDown();
	}

	private boolean isUntargetableByLocal(final RenderUnit target) {
		// A unit the view cannot describe counts as targetable.
		if (this.ui.unitView.unit(target) && this.ui.unitView.isUntargetableByLocal()) {
			return true;
		}
		return false;
	}

	private static boolean isWorker(final CUnit unit) {
		// Worker status rests only on the PEON classification; attackMoveAt and selectionRoles use
		// it to keep workers out of the attacker role even when they can attack.
		return unit.getClassifications().contains(CUnitClassification.PEON);
	}

	/** Issues the active command at the last click location. */
	private void issueActiveCommandAtClickLocation(final boolean queueCommand) {
		// Callers fill MeleeUI.clickLocationTemp from a world pick or a minimap point before
		// calling. Its x and y are copied into the point target used for ability checks, while the
		// full 3D point is used for the confirmation effect.
		clickLocationTemp2.set(MeleeUI.clickLocationTemp.x, MeleeUI.clickLocationTemp.y);
		// A dragged item turns the click into a drop-item-at-point order from the active command
		// unit. No target check is made on this path, and the command state is cleared whether or
		// not shift is held.
		if (this.ui.draggingItem != null) {
			this.ui.war3MapViewer.showConfirmation(MeleeUI.clickLocationTemp, 0, 1, 0);
			this.ui.unitOrderListener.issueDropItemAtPointOrder(this.ui.activeCommandUnit.getSimulationUnit().getHandleId(),
					this.ui.activeCommand.getHandleId(), this.ui.activeCommandOrderId, this.ui.draggingItem.getHandleId(), clickLocationTemp2.x,
					clickLocationTemp2.y, queueCommand);
			// The voice comes from the shown unit, which need not be the command unit; the
			// portrait talks only when the sound actually started.
			if (this.ui.getSelectedUnit().soundset.yes.playUnitResponse(this.ui.war3MapViewer.worldScene.audioContext, this.ui.getSelectedUnit())) {
				this.ui.infoPanel.portraitTalk(this.ui.getSelectedUnit().soundset.yes);
			}
			this.ui.activeCommandUnit = null;
			this.ui.activeCommand = null;
			this.ui.activeCommandOrderId = -1;
			this.ui.commands.setDraggingItem(null);
			this.ui.commands.clearAndRepopulateCommandCard();
		}
		else {
			// Only the command unit's own ability is checked first; if it rejects the point, no
			// unit receives an order and the error branch below reports why.
			final ExternStringMsgTargetCheckReceiver<AbilityPointTarget> commandOK = ExternStringMsgTargetCheckReceiver.getInstance();
			commandOK.reset();
			this.ui.activeCommand.checkCanTarget(this.ui.war3MapViewer.simulation, this.ui.activeCommandUnit.getSimulationUnit(), this.ui.localPlayer.getId(),
					this.ui.activeCommandOrderId, false, clickLocationTemp2, commandOK);
			if (commandOK.getTarget() != null) {
				// An attack order from an attack ability uses its own confirmation arguments;
				// every other accepted point order uses the same ones as a move.
				if ((this.ui.activeCommand instanceof CAbilityAttack) && (this.ui.activeCommandOrderId == MeleeUICommands.ORDER_ATTACK)) {
					this.ui.war3MapViewer.showConfirmation(MeleeUI.clickLocationTemp, 1, 0, 0);
				}
				else {
					this.ui.war3MapViewer.showConfirmation(MeleeUI.clickLocationTemp, 0, 1, 0);
				}

				// Formation needs more than one selected unit, an order id that CGroupMove uses
				// formations for, and the minimap panel's formation setting. Units that cannot
				// take a slot are still ordered one by one even in formation.
				final boolean formation = (this.ui.selectedUnits.size() > 1) && CGroupMove.usesFormation(this.ui.activeCommandOrderId)
						&& this.ui.minimapPanel.isFormationOrder();
				final List<CUnit> groupUnits = new ArrayList<>();
				final List<CAbilityView> groupAbilities = new ArrayList<>();
				RenderUnit mainUnit = this.ui.activeCommandUnit;
				CAbilityView mainAbility = this.ui.activeCommand;
				// In formation the command unit joins the group instead of getting its own order;
				// otherwise it is ordered directly, possibly after being swapped for the nearest
				// builder.
				if (formation && CGroupMove.canTakeSlot(this.ui.activeCommandUnit.getSimulationUnit())) {
					// A movable group forms up around the click point instead of stacking on it.
					groupUnits.add(this.ui.activeCommandUnit.getSimulationUnit());
					groupAbilities.add(this.ui.activeCommand);
				}
				else {
					if (this.ui.selectedUnits.size() > 1) {
						// a build order goes to the selected builder nearest the click
						if (this.ui.activeCommand instanceof AbstractCAbilityBuild) {
							// A one-element array lets nearestBuilder hand back the chosen build
							// ability together with the unit it returns.
							final CAbilityView[] bestViewValue = new CAbilityView[1];
							mainUnit = nearestBuilder(this.ui.selectedUnits, this.ui.activeCommandUnit, this.ui.activeCommand, bestViewValue);
							mainAbility = bestViewValue[0];
						}
					}
					this.ui.unitOrderListener.issuePointOrder(mainUnit.getSimulationUnit().getHandleId(),
							mainAbility.getHandleId(), this.ui.activeCommandOrderId, clickLocationTemp2.x, clickLocationTemp2.y,
							queueCommand);
				}
				// Unique-cast abilities are ordered only for the command unit. For the others,
				// each further selected unit uses the last of its abilities that accepts the order
				// id at the point, so later entries in getAbilities() override earlier ones, and
				// units where none accepts are skipped.
				if ((this.ui.selectedUnits.size() > 1) && !this.ui.activeCommand.isUniqueCast()) {
					for (final RenderUnit unit : this.ui.selectedUnits) {
						if (unit != this.ui.activeCommandUnit) {
							AbilityPointTarget bestTargetValue = null;
							CAbilityView bestViewValue = null;
							for (final CAbility ability : unit.getSimulationUnit().getAbilities()) {
								final PointAbilityTargetCheckReceiver pointTarget = PointAbilityTargetCheckReceiver.INSTANCE.reset();
								ability.checkCanTarget(this.ui.war3MapViewer.simulation, unit.getSimulationUnit(), this.ui.localPlayer.getId(),
										this.ui.activeCommandOrderId, false, clickLocationTemp2, pointTarget);
								if (pointTarget.getTarget() != null) {
									bestTargetValue = pointTarget.getTarget();
									bestViewValue = ability;
								}
							}
							if (bestViewValue != null) {
								if (formation && CGroupMove.canTakeSlot(unit.getSimulationUnit())) {
									groupUnits.add(unit.getSimulationUnit());
									groupAbilities.add(bestViewValue);
								}
								else {
									this.ui.unitOrderListener.issuePointOrder(unit.getSimulationUnit().getHandleId(),
											bestViewValue.getHandleId(), this.ui.activeCommandOrderId, bestTargetValue.getX(), bestTargetValue.getY(),
											queueCommand);
								}
							}
						}
					}
				}
				// Always called; when nothing joined the formation the lists are empty and nothing
				// is sent.
				issueGroupPointOrder(groupUnits, groupAbilities, this.ui.activeCommandOrderId, clickLocationTemp2.x, clickLocationTemp2.y, queueCommand);
				if (this.ui.getSelectedUnit().soundset.yes.playUnitResponse(this.ui.war3MapViewer.worldScene.audioContext, this.ui.getSelectedUnit())) {
					this.ui.infoPanel.portraitTalk(this.ui.getSelectedUnit().soundset.yes);
				}
				// Any order resets the count, so the repeated-selection voice sequence in
				// presentSelection starts again.
				this.ui.selectedSoundCount = 0;
				// placement confirmation sounds for build and rally orders
				if (this.ui.activeCommand instanceof AbstractCAbilityBuild) {
					this.ui.war3MapViewer.getUiSounds().getSound("PlaceBuildingDefault").play(this.ui.uiScene.audioContext, 0, 0, 0);
				}
				else if (this.ui.activeCommand instanceof CAbilityRally) {
					this.ui.war3MapViewer.getUiSounds().getSound("RallyPointPlace").play(this.ui.uiScene.audioContext, 0, 0, 0);
				}
				// With shift held the command stays armed so more points can be queued; a plain
				// click returns the command card to its normal layout and forgets any open submenu
				// chain.
				if (!queueCommand) {
					this.ui.subMenuOrderIdStack.clear();
					this.ui.activeCommandUnit = null;
					this.ui.activeCommand = null;
					this.ui.activeCommandOrderId = -1;
					this.ui.commands.clearAndRepopulateCommandCard();
				}
			}
			else {
				// Error text priority: the target filter's last failure message, then the
				// receiver's extern string key, then the fixed key "Targetunit". The error is
				// shown for the command unit's owner.
				final String lastFailureMessage = this.ui.commands.activeCommandUnitTargetFilter.lastFailureMessage;
				if ((lastFailureMessage == null) || lastFailureMessage.isEmpty()) {
					final String key = commandOK.getExternStringKey();
					if ((key == null) || key.isEmpty()) {
						this.ui.messages.showInterfaceError(this.ui.activeCommandUnit.getSimulationUnit().getPlayerIndex(), ("Targetunit"));
					}
					else {
						this.ui.messages.showInterfaceError(this.ui.activeCommandUnit.getSimulationUnit().getPlayerIndex(), key);
					}
				}
				else {
					this.ui.messages.showInterfaceError(this.ui.activeCommandUnit.getSimulationUnit().getPlayerIndex(),
							this.ui.commands.activeCommandUnitTargetFilter.lastFailureMessage);
				}
			}
		}
	}

	/**
	 * Issues one point order to a group, with a separate destination slot per unit computed by {@link CGroupMove}.
	 * Does nothing for an empty group.
	 */
	private void issueGroupPointOrder(final List<CUnit> entities, final List<CAbilityView> abilities, final int orderId, final float x, final float y,
			final boolean queued) {
		if (entities.isEmpty()) {
			return;
		}
		// slots returns x,y pairs interleaved, one pair per entity in list order; for two units it
		// is [x0, y0, x1, y1], so unit i reads indices 2i and 2i + 1.
		final float[] slotPoints = CGroupMove.slots(this.ui.war3MapViewer.simulation, entities, x, y);
		final int[] abilityHandleIds = new int[entities.size()];
		final int[] entityHandleIds = new int[entities.size()];
		final float[] slotXs = new float[entities.size()];
		final float[] slotYs = new float[entities.size()];
		// entities and abilities are parallel lists filled together by callers, so
		// abilities.get(i) is the ability unit i uses.
		for (int i = 0; i < entities.size(); i++) {
			entityHandleIds[i] = entities.get(i).getHandleId();
			abilityHandleIds[i] = abilities.get(i).getHandleId();
			slotXs[i] = slotPoints[i * 2];
			slotYs[i] = slotPoints[(i * 2) + 1];
		}
		this.ui.unitOrderListener.issueGroupPointOrder(entityHandleIds, abilityHandleIds, orderId, slotXs, slotYs, queued);
	}

	/**
	 * The hotkey character of a key code: space for the space bar, the key's name when it is a single character, or
	 * NO_LETTER otherwise.
	 */
	public static char keyLetter(final int code) {
		// libGDX names letter and digit keys with one character, so Keys.Q gives "Q"; longer names
		// such as "F1" yield NO_LETTER. Space needs its own case because libGDX names it "Space".
		if (code == Keys.SPACE) {
			return ' ';
		}
		final String name = Keys.toString(code);
		if ((name != null) && (name.length() == 1)) {
			return name.charAt(0);
		}
		return NO_LETTER;
	}

	/**
	 * Whether a minimap click issues the active command at the clicked point instead of moving the camera: only a left
	 * click with an active command that has a commanding unit.
	 */
	public static boolean minimapClickGivesOrder(final int button, final boolean haveCommand, final boolean haveCommandUnit) {
		return (button == Buttons.LEFT) && haveCommand && haveCommandUnit;
	}

	/**
	 * Converts a libGDX button to the number sent with non-move mouse events: left 1, middle 2,
	 * right 3, any other button 0.
	 */
	public static int mouseButtonType(final int button) {
		switch (button) {
		case Buttons.LEFT:
			return 1;
		case Buttons.RIGHT:
			return 3;
		case Buttons.MIDDLE:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Chooses the builder for a build order among the main unit and the selected units of its group that can build
	 * at the click location; the chosen build ability is stored in {@code bestViewValue[0]}.
	 */
	private RenderUnit nearestBuilder(final List<RenderUnit> selectedUnits, final RenderUnit mainUnit, final CAbilityView mainAbility, final CAbilityView[] bestViewValue) {
		// Reads ability target checks, so it asserts the simulation thread.
		SimThreadGuard.assertSim();

		final List<RenderUnit> builders = new ArrayList<>();
		final List<CAbilityView> builderViewValues = new ArrayList<>();
		// The command unit is always candidate 0, with the ability already validated. Other units
		// qualify only if they group with it and have a build ability that accepts the click
		// point; the first such ability is used.
		builders.add(mainUnit);
		builderViewValues.add(mainAbility);
		for (final RenderUnit unit : selectedUnits) {
			if (unit != mainUnit) {
				if (unit.groupsWith(mainUnit)) {
					CAbilityView builderView = null;
					for (final CAbility ability : unit.getSimulationUnit().getAbilities()) {
						if (ability instanceof AbstractCAbilityBuild) {
							final PointAbilityTargetCheckReceiver pointTarget = PointAbilityTargetCheckReceiver.INSTANCE.reset();
							ability.checkCanTarget(this.ui.war3MapViewer.simulation, unit.getSimulationUnit(), this.ui.localPlayer.getId(),
									this.ui.activeCommandOrderId, false, clickLocationTemp2, pointTarget);
							if (pointTarget.getTarget() != null) {
								builderView = ability;
								break;
							}
						}
					}
					if (builderView != null) {
						builders.add(unit);
						builderViewValues.add(builderView);
					}
				}
			}
		}
		final float[] xPositions = new float[builders.size()];
		final float[] yPositions = new float[builders.size()];
		for (int i = 0; i < xPositions.length; i++) {
			xPositions[i] = builders.get(i).getSimulationUnit().getX();
			yPositions[i] = builders.get(i).getSimulationUnit().getY();
		}
		// pick returns an index into the parallel position arrays, which is also the index into
		// builders and builderViewValues.
		final int bestIndex = NearestBuilder.pick(xPositions, yPositions, clickLocationTemp2.x, clickLocationTemp2.y);

		bestViewValue[0] = builderViewValues.get(bestIndex);
		return builders.get(bestIndex);
	}

	/**
	 * Presents a new selection: plays its voice response and, when the selection changed, rebuilds the HUD for it.
	 */
	private void presentSelection(final List<RenderUnit> before, final List<RenderUnit> after) {
		// An empty selection goes to the else branch and clears the panels through
		// selectUnit(null).
		if (!after.isEmpty()) {
			boolean selectionChanged = false;
			final RenderUnit selected = after.get(0);
			// A change is a different first unit, a different size, or a different unit at any
			// position, so the same units in a new order count as changed.
			if ((selected != this.ui.selectedUnit) || (before.size() != after.size())) {
				selectionChanged = true;
			}
			for (int i = 0; (i < before.size()) && (i < after.size()); i++) {
				if (before.get(i) != after.get(i)) {
					selectionChanged = true;
				}
			}
			if (selectionChanged) {
				// A change restarts the sound count, so only selecting the same group again and
				// again reaches the pissed responses.
				this.ui.selectedSoundCount = 0;
			}
			final int selectionOwner = selected.getSimulationUnit().getPlayerIndex();
			final int localPlayer = this.ui.war3MapViewer.getLocalPlayerIndex();
			boolean playedSound = false;
			UnitSound unitSound = null;
			// Voice plays for the local player's units, for units of player index maxPlayers - 1,
			// and for units whose owner shares control with the local player; any other owner gets
			// only the interface click.
			if (isSelectionVoiced(selectionOwner, localPlayer, this.ui.war3MapViewer.getGameData().getMaxPlayers(),
					this.ui.war3MapViewer.simulation.getPlayer(selectionOwner).hasAlliance(localPlayer, CAllianceType.SHARED_CONTROL))) {
				if (selected.soundset != null) {
					unitSound = selected.soundset.what;
					// Worked sequence with three pissed sounds: counts 0 to 2 play a random what
					// sound; count 3 plays pissed 0, 4 plays pissed 1, 5 plays pissed 2. The reset
					// test uses the count before its increment minus 2, here 5 - 2 = 3 >= 3, and
					// sets the count back to 0. The count moves only when a sound actually
					// started.
					final int maxSoundCount = selected.soundset.pissed.getSoundCount();
					int soundId;
					// A unit under construction uses the skin's construction sound in place of its
					// own sound set.
					if (selected.getSimulationUnit().isConstructing()) {
						unitSound = this.ui.war3MapViewer.getUiSounds()
								.getSound(this.ui.rootFrame.getSkinField("ConstructingBuilding"));
						soundId = (int) (Math.random() * unitSound.getSoundCount());
					}
					else if ((this.ui.selectedSoundCount >= 3) && (maxSoundCount > 0)) {
						// repeated selection plays the "pissed" responses in order
						soundId = this.ui.selectedSoundCount - 3;
						unitSound = selected.soundset.pissed;
					}
					else {
						soundId = (int) (Math.random() * unitSound.getSoundCount());
					}
					if ((unitSound != null) && unitSound.playUnitResponse(this.ui.war3MapViewer.worldScene.audioContext, selected, soundId)) {
						if (this.ui.selectedSoundCount++ - 2 >= maxSoundCount) {
							this.ui.selectedSoundCount = 0;
						}
						playedSound = true;
					}
				}
			}
			else {
				this.ui.war3MapViewer.getUiSounds().getSound("InterfaceClick").play(this.ui.uiScene.audioContext, 0, 0, 0);
			}
			if (selectionChanged) {
				// The previous multi-selection's listeners are detached from their units before
				// new ones are attached, so icons of the old group stop updating.
				for (final MultiSelectUnitStateListener listener : this.multiSelectUnitStateListeners) {
					listener.dispose();
				}
				this.multiSelectUnitStateListeners.clear();
				selectUnit(selected);
				// A single unit gets no icon listeners; in a group, units beyond the number of
				// icon frames get none either.
				if (after.size() > 1) {
					int index = 0;
					for (final RenderUnit afterUnit : after) {
						if (index < this.ui.selectedUnitFrames.length) {
							final MultiSelectUnitStateListener listener = new MultiSelectUnitStateListener(afterUnit, index);
							afterUnit.getSimulationUnit().addStateListener(listener);
							this.multiSelectUnitStateListeners.add(listener);
							index++;
						}
						else {
							break;
						}
					}
				}
			}
			// The portrait animates only when a voice line started, and with the sound that
			// started.
			if (playedSound) {
				this.ui.infoPanel.portraitTalk(unitSound);
			}
		}
		else {
			selectUnit(null);
		}
	}

	/** Clicks the first cancel-order button on the command card; returns whether one was found. */
	private boolean pressCancelOrderButton() {
		// Scans the 3 x 4 card row by row and clicks only the first cancel button found; 0 is
		// libGDX's code for the left button.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				if (this.ui.commandCard[i][j].isCancelOrderButton()) {
					this.ui.commandCard[i][j].onClick(0);
					this.ui.war3MapViewer.getUiSounds().getSound("InterfaceClick").play(this.ui.uiScene.audioContext, 0, 0, 0);
					return true;
				}
			}
		}
		return false;
	}

	/** Return true if something on the command card was found and clicked. */
	private boolean pressCommandCardKey(final char letter, final int keycode) {
		// Grid hotkeys apply only when the ability data UI uses grid layout. Slots are tested row
		// by row and only the first match is clicked, so two buttons with the same hotkey never
		// both fire on one press.
		final boolean gridVisible = this.ui.war3MapViewer.getAbilityDataUI().isGridLayout();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				if (slotMatches(gridVisible, this.ui.commandCard[i][j].getHotkey(), letter, keycode, this.ui.commandCardGridHotkeys[i][j])) {
					this.ui.commandCard[i][j].onClick(0);
					this.ui.war3MapViewer.getUiSounds().getSound("InterfaceClick").play(this.ui.uiScene.audioContext, 0, 0, 0);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clicks the inventory slot's icon, as a mouse click would (onClick plus click sound), if it is usable.
	 */
	private boolean pressInventorySlot(final int slot) {
		if (this.ui.draggingItem != null) {
			// no slot key while an item is being dragged
			return false;
		}
		// Slots are laid out row-major: with inventoryWidth 2, slot 3 is row 3 / 2 = 1, column 3 %
		// 2 = 1.
		final CommandCardIcon icon = this.ui.inventoryIcons[slot / this.ui.inventoryWidth][slot % this.ui.inventoryWidth];
		if (!icon.isUsable()) {
			return false;
		}
		icon.onClick(0);
		this.ui.war3MapViewer.getUiSounds().getSound("InterfaceClick").play(this.ui.uiScene.audioContext, 0, 0, 0);
		return true;
	}

	/**
	 * Applies one click selection to the picked widget: with shift held it toggles the widget, otherwise adds it.
	 */
	private void processClickSelect(final List<RenderWidget> selectedUnits, final boolean shiftDown, final RenderWidget unit) {
		// The shift test looks at the current HUD selection, but edits the list being built.
		// Callers that hold shift seed that list with the current selection first, so removing the
		// widget there deselects it.
		if (shiftDown) {
			if (this.ui.selectedUnits.contains(unit)) {
				selectedUnits.remove(unit);
			}
			else {
				selectedUnits.add(unit);
			}
		}
		else {
			selectedUnits.add(unit);
		}
	}

	/**
	 * Type-select: a controlled unit selects the nearby same-type units the local player controls that are on screen
	 * and selectable; any other unit selects only itself.
	 */
	private void processSelectNearbyUnits(final List<RenderWidget> selectedUnits, final boolean shiftDown, final RenderUnit unit) {
		// Units the local player does not control get no type-select; clicking one with control
		// held acts like a plain click.
		if (!isControlledByLocalPlayer(unit)) {
			processClickSelect(selectedUnits, shiftDown, unit);
			return;
		}
		final CUnitType thisUnitType = unitTypeOf(unit);
		// Candidates come from the square around the unit's location and must then share its unit
		// type, compared by identity.
		final Rectangle bounds = new Rectangle(unit.location[0] - NEARBY_SELECT_RANGE, unit.location[1] - NEARBY_SELECT_RANGE,
				NEARBY_SELECT_RANGE * 2, NEARBY_SELECT_RANGE * 2);
		this.ui.war3MapViewer.enumPresentedUnitsInRect(bounds, (final RenderUnit other) -> {
			if (unitTypeOf(other) == thisUnitType) {
				// The clicked unit skips the control and on-screen tests, so it is kept whenever
				// it is selectable, even when its centre lies off screen.
				if (other != unit) {
					if (!isControlledByLocalPlayer(other)) {
						return;
					}
					else if (!isOnScreen(other.location[0], other.location[1])) {
						return;
					}
				}
				// Each accepted unit goes through processClickSelect, so with shift held an
				// already selected unit of that type is toggled off.
				if (isUnitSelectable(other)) {
					processClickSelect(selectedUnits, shiftDown, other);
				}
			}
		});
	}

	/** Runs a read while the simulation is held and returns its result. */
	@SuppressWarnings("unchecked")
	private <T> T readSimulation(Supplier<T> read) {
		// A lambda cannot assign a local variable, so the one-element array carries the value out
		// of whileSimulationHeld and the unchecked cast returns it as T.
		final Object[] result = new Object[1];
		this.ui.war3MapViewer.whileSimulationHeld(() -> result[0] = read.get());
		return (T) result[0];
	}

	private void rightClickMove(final int screenX, final float glY) {
		// glY is bottom-origin, as getClickLocation expects; water counts as a valid point only
		// when the shown unit may move on water, and is false when no unit is shown.
		this.ui.war3MapViewer.getClickLocation(MeleeUI.clickLocationTemp, screenX, (int) glY,
				(this.ui.getSelectedUnit() != null) && this.ui.getSelectedUnit().getSimulationUnit().isMovementOnWaterAllowed(), true);
		this.ui.war3MapViewer.showConfirmation(MeleeUI.clickLocationTemp, 0, 1, 0);
		rightClickMoveTo(MeleeUI.clickLocationTemp.x, MeleeUI.clickLocationTemp.y);
	}

	private void rightClickMoveTo(final float x, final float y) {
		rightClickMoveTo(x, y, this.ui.selectedUnits, true);
	}

	/** Issues a smart order at the point to the given units, optionally playing the voice response. */
	private void rightClickMoveTo(final float x, final float y, final List<RenderUnit> units, final boolean playVoice) {
		SimThreadGuard.assertSim();

		clickLocationTemp2.set(x, y);
		boolean ordered = false;
		boolean rallyOrdered = false;
		final List<CUnit> groupUnits = new ArrayList<>();
		final List<CAbilityView> groupAbilities = new ArrayList<>();
		// Each unit the local player controls gets at most one order: the first ability that is
		// usable now and accepts the point as a smart target. Units with no such ability are left
		// alone.
		for (final RenderUnit unit : units) {
			if (isControlledByLocalPlayer(unit)) {
				for (final CAbility ability : unit.getSimulationUnit().getAbilities()) {
					// Check we will be able to cast it at this time
					final BooleanAbilityActivationReceiver activationReceiver = BooleanAbilityActivationReceiver.INSTANCE.reset();
					ability.checkCanUse(this.ui.war3MapViewer.simulation, unit.getSimulationUnit(), this.ui.localPlayer.getId(),
							MeleeUICommands.ORDER_SMART, false, activationReceiver);
					if (activationReceiver.isOk()) {
						// check we are able to target this particular point
						final PointAbilityTargetCheckReceiver pointTarget = PointAbilityTargetCheckReceiver.INSTANCE.reset();
						ability.checkCanTarget(this.ui.war3MapViewer.simulation, unit.getSimulationUnit(), this.ui.localPlayer.getId(),
								MeleeUICommands.ORDER_SMART, false, clickLocationTemp2, pointTarget);
						if (pointTarget.getTarget() != null) {
							final boolean isRally = (ability instanceof CAbilityRally);
							// Rally abilities always get their own order at the exact point; other
							// units join the formation group only when they can take a slot and
							// the formation setting is on. Unlike
							// issueActiveCommandAtClickLocation, a one-unit selection can form a
							// one-unit group here.
							if (!isRally && CGroupMove.canTakeSlot(unit.getSimulationUnit()) && this.ui.minimapPanel.isFormationOrder()) {
								// A movable group forms up around the click point instead of stacking on it.
								groupUnits.add(unit.getSimulationUnit());
								groupAbilities.add(ability);
							}
							else {
								// The order uses the point the receiver returned; shift is read
								// now, at issue time, to decide queuing.
								this.ui.unitOrderListener.issuePointOrder(unit.getSimulationUnit().getHandleId(), ability.getHandleId(),
										MeleeUICommands.ORDER_SMART, pointTarget.getTarget().x, pointTarget.getTarget().y, isShiftDown());
							}
							rallyOrdered |= isRally;
							ordered = true;
							break;
						}
					}
				}
			}
		}
		issueGroupPointOrder(groupUnits, groupAbilities, MeleeUICommands.ORDER_SMART, clickLocationTemp2.x, clickLocationTemp2.y, isShiftDown());
		// attackMoveAt passes playVoice false for its non-attackers, so one voice line covers the
		// whole order.
		if (ordered && playVoice) {
			if (this.ui.getSelectedUnit().soundset.yes.playUnitResponse(this.ui.war3MapViewer.worldScene.audioContext, this.ui.getSelectedUnit())) {
				this.ui.infoPanel.portraitTalk(this.ui.getSelectedUnit().soundset.yes);
			}
			if (rallyOrdered) {
				this.ui.war3MapViewer.getUiSounds().getSound("RallyPointPlace").play(this.ui.uiScene.audioContext, 0, 0, 0);
			}
			this.ui.selectedSoundCount = 0;
		}
	}

	/**
	 * Shows the destructable panel: replaces any unit selection, shows the portrait and the destructable's name.
	 */
	private void selectDestructable(final RenderDestructable destructable) {
		// selectUnit(null) must come first: it clears selectedItemWidget and
		// selectedDestructableWidget, so setting the field before it would be undone.
		selectUnit(null);
		this.selectedDestructableWidget = destructable;
		this.ui.portrait.setSelectedDestructable(destructable);
		this.ui.simpleInfoPanelDestructableDetail.setVisible(true);
		final String name = destructable.getSimulationDestructable().getDestType().getName();
		this.ui.rootFrame.setText(this.ui.simpleDestructableNameValue, name);
	}

	/**
	 * Shows the item panel: replaces any unit selection, shows the portrait, the item's name and description.
	 */
	private void selectItem(final RenderItem item) {
		// Called before the field is set for the same reason as in selectDestructable: selectUnit
		// clears the widget fields.
		selectUnit(null);
		this.selectedItemWidget = item;
		this.ui.portrait.setSelectedItem(item);
		this.ui.simpleInfoPanelItemDetail.setVisible(true);
		final War3ID typeId = item.getSimulationItem().getTypeId();
		// The item type's UI data supplies the defaults; the item's own name and description
		// overrides replace them one by one when non-null.
		final ItemUI itemUI = this.ui.war3MapViewer.getAbilityDataUI().getItemUI(typeId);
		// per-item name/description overrides win over the item type's defaults
		final CItem citem = item.getSimulationItem();
		this.ui.rootFrame.setText(this.ui.simpleItemNameValue, (citem.getNameOverride() != null) ? citem.getNameOverride() : itemUI.getName());
		this.ui.rootFrame.setText(this.ui.simpleItemDescriptionValue,
				(citem.getDescriptionOverride() != null) ? citem.getDescriptionOverride() : itemUI.getDescription());
	}

	/** Adds or removes a script-selected unit, then applies the resulting selection. */
	private void selectUnitFromScript(final CUnit unit, final boolean add) {
		final RenderUnit unitWidget = this.ui.war3MapViewer.getRenderPeer(unit);
		if (unitWidget == null) {
			return; // the unit has no render peer
		}
		// Built from the current selection as widgets; removing an absent unit changes nothing,
		// and adding a present one does not duplicate it.
		final List<RenderWidget> next = new ArrayList<>(this.ui.selectedUnits);
		if (add) {
			if (!next.contains(unitWidget)) {
				next.add(unitWidget);
			}
		}
		else {
			next.remove(unitWidget);
		}
		changeSelectionFromScript(next);
	}

	/**
	 * Whether another selected unit the local player controls has a smart action on the widget other than a plain
	 * move or rally (a move counts when it boards a transport).
	 */
	private boolean selectionHasSmartAction(CWidget widget) {
		// Runs target checks against the simulation; pointKindAt calls it inside readSimulation.
		SimThreadGuard.assertSim();
		CSimulation simulation = this.ui.war3MapViewer.simulation;
		for (final RenderUnit renderUnit : this.ui.selectedUnits) {
			final CUnit unit = renderUnit.getSimulationUnit();
			// The widget itself, hidden units and units the local player does not control are
			// skipped, so a unit never counts as having a smart action on itself.
			if ((unit != widget) && !unit.isHidden() && isControlledByLocalPlayer(unit)) {
				// the last ability that accepts the target as a smart order
				CAbility smartAbility = null;
				for (final CAbility ability : unit.getAbilities()) {
					final CWidgetAbilityTargetCheckReceiver targetCheck = CWidgetAbilityTargetCheckReceiver.INSTANCE;
					targetCheck.reset();
					ability.checkCanTarget(simulation, unit, this.ui.localPlayer.getId(), MeleeUICommands.ORDER_SMART, false, widget, targetCheck);
					if (targetCheck.getTarget() != null) {
						smartAbility = ability;
					}
				}
				boolean foundSmart = false;
				final CWidgetAbilityTargetCheckReceiver ok = CWidgetAbilityTargetCheckReceiver.INSTANCE;
				ok.reset();
				if (smartAbility instanceof CAbilityMove) {
					// a move onto a transport boards it
					if ((widget instanceof CUnit)
							&& unit.getBoardTransportBehavior().getPartnerAbility(simulation, unit, (CUnit) widget, true, true) != null) {
						foundSmart = true;
					}
				}
				else if ((smartAbility != null) && !(smartAbility instanceof CAbilityRally)) {
					foundSmart = true;
				}
				if (foundSmart) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether a key press matches a command card slot: by the button's own hotkey when it has one, otherwise by the
	 * slot's grid hotkey when grid layout is on.
	 */
	public static boolean slotMatches(final boolean gridVisible, final char buttonHotkey, final char letter, final int keycode, final int gridHotkey) {
		// A button's own hotkey always wins, even in grid layout: a button with hotkey 'A' ignores
		// its slot's grid key, while a button without one answers only to the grid key, and only
		// in grid layout.
		if (buttonHotkey != NO_LETTER) {
			return CommandCardIcon.hotkeyMatches(buttonHotkey, letter, keycode);
		}
		return gridVisible && (keycode == gridHotkey);
	}

	/**
	 * Orders a widget list for selection and returns its units; the caller's list is sorted in
	 * place.
	 */
	private List<RenderUnit> sortedUnits(final List<RenderWidget> selectedUnits) {
		final List<RenderUnit> newList = new ArrayList<>();
		// Sorts highest priority first, then higher level, then larger type id value; widgets that
		// are not units are left out of the returned list.
		Collections.sort(selectedUnits, new Comparator<RenderWidget>() {
			@Override
			public int compare(final RenderWidget o1, final RenderWidget o2) {
				final CUnitType o2UnitType = unitTypeOf((RenderUnit) o2);
				final CUnitType o1UnitType = unitTypeOf((RenderUnit) o1);
				int result = o2UnitType.getPriority() - o1UnitType.getPriority();
				if (result == 0) {
					result = o2UnitType.getLevel() - o1UnitType.getLevel();
					if (result == 0) {
						// Example: two types with equal priority and level are ordered by type id
						// value, the larger first.
						result = o2UnitType.getTypeId().getValue() - o1UnitType.getTypeId().getValue();
					}
				}
				return result;
			}
		});
		for (final RenderWidget widget : selectedUnits) {
			if (widget instanceof RenderUnit) {
				newList.add((RenderUnit) widget);
			}
		}
		return newList;
	}

	/** The unit's type, from the unit view when it can answer, else read from the simulation. */
	private CUnitType unitTypeOf(final RenderUnit unit) {
		if (this.ui.unitView.unit(unit)) {
			return this.ui.unitView.unitType();
		}
		return readSimulation(() -> unit.getSimulationUnit().getUnitType());
	}

	/**
	 * Recomputes the widget under the pointer, with a magnet fallback for fingers, and moves the
	 * hover highlight when it changes.
	 */
	private void updateMouseOverUnit(final int screenX, final float glY) {
		RenderWidget intersection;
		// With user control off or the score screen up nothing counts as hovered, which clears any
		// highlight below.
		if (this.ui.userControlEnabled && !this.ui.scoreScreen.isVisible()) {
			intersection = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.anyClickableUnitFilter);
			// under a finger, a miss snaps to the nearest selectable unit within the magnet radius, unless a command
			// or item drag is in progress
			final float magnetTapPx = TouchInputRouter.magnetTapPx();
			if ((intersection == null) && (magnetTapPx > 0) && VirtualCursor.isFingerInput() && (this.ui.activeCommand == null)
					&& (this.ui.draggingItem == null)) {
				intersection = this.ui.war3MapViewer.pickNearestUnit(screenX, glY, magnetTapPx, this.magnetUnitFilter.reset());
			}
		}
		else {
			intersection = null;
		}
		// Highlight and drag preview are reset only when the hovered widget changes. The new
		// highlight appears only when the flag tested by isSelectionOn(32) is set, but
		// mouseOverUnit is updated either way.
		if (intersection != this.ui.mouseOverUnit) {
			this.ui.war3MapViewer.clearUnitMouseOverHighlight();
			this.ui.dragSelectPreviewUnits.clear();
			if ((intersection != null) && this.ui.isSelectionOn(32)) {
				this.ui.war3MapViewer.showUnitMouseOverHighlight(intersection);
			}
			this.ui.mouseOverUnit = intersection;
		}
	}

	private void updateTrackedTrackable(final int screenX, final float glY) {
		// Unlike hitTrackable this sends only the hover event, and only when a different non-null
		// trackable comes under the pointer; moving off onto empty space sends nothing.
		final CTrackable intersection = (this.ui.userControlEnabled && !this.ui.scoreScreen.isVisible()) ? this.ui.war3MapViewer.rayPickTrackable(screenX, glY) : null;
		if (intersection != trackedTrackable) {
			this.trackedTrackable = intersection;
			if (intersection != null) {
				this.ui.unitOrderListener.trackableEvent(intersection.getHandleId(), false);
			}
		}
	}

	/** Maps a Windows virtual-key code to a libGDX key code, or 0 if it has no mapping. */
	public static int virtualKeyToKeycode(int vk) {
		// Windows codes for A to Z (0x41 to 0x5A) and 0 to 9 (0x30 to 0x39) map by offset onto
		// libGDX's consecutive letter and digit codes: 0x43 gives Keys.A + 2, which is Keys.C.
		// Besides these only escape, enter, tab, space and backspace map; backspace becomes
		// Keys.DEL, libGDX's name for that key.
		if ((vk >= 0x41) && (vk <= 0x5A)) {
			return Keys.A + (vk - 0x41); // letters
		}
		if ((vk >= 0x30) && (vk <= 0x39)) {
			return Keys.NUM_0 + (vk - 0x30); // digits
		}
		switch (vk) {
		case 0x1B:
			return Keys.ESCAPE;
		case 0x0D:
			return Keys.ENTER;
		case 0x09:
			return Keys.TAB;
		case 0x20:
			return Keys.SPACE;
		case 0x08:
			return Keys.DEL;
		default:
			return 0;
		}
	}

	/**
	 * Attack-moves the selection to the screen point. Units that can move and attack and are not workers get an
	 * attack order at the point; the other controlled units get a smart order there. With no attack-capable units the
	 * whole selection right-click moves.
	 */
	public void attackMoveAt(final int screenX, final int screenY) {
		SimThreadGuard.assertSim();

		// Hidden units and units not controlled locally get no order. A unit that can move and
		// attack and is not a worker is an attacker; every other controlled unit, buildings and
		// workers included, goes to mover.
		final List<RenderUnit> attackers = new ArrayList<>();
		final List<RenderUnit> mover = new ArrayList<>();
		for (final RenderUnit renderUnit : this.ui.selectedUnits) {
			final CUnit unit = renderUnit.getSimulationUnit();
			if (unit.isHidden() || !isControlledByLocalPlayer(unit)) {
				continue;
			}
			(canMove(unit) && canAttack(unit) && !isWorker(unit) ? attackers : mover).add(renderUnit);
		}
		// With no attackers the whole selection gets a plain right-click move through
		// rightClickMove, which picks the location again and plays the voice.
		if (attackers.isEmpty()) {
			rightClickMove(screenX, this.ui.war3MapViewer.canvas.getHeight() - screenY);
			return;
		}

		final boolean queueCommand = isShiftDown();
		// screenY is top-origin here and is flipped into the bottom-origin y that getClickLocation
		// expects; the first attacker decides whether water is a valid point.
		this.ui.war3MapViewer.getClickLocation(MeleeUI.clickLocationTemp, screenX, (int) (this.ui.war3MapViewer.canvas.getHeight() - screenY),
				attackers.get(0).getSimulationUnit().isMovementOnWaterAllowed(), true);
		clickLocationTemp2.set(MeleeUI.clickLocationTemp.x, MeleeUI.clickLocationTemp.y);
		this.ui.war3MapViewer.showConfirmation(MeleeUI.clickLocationTemp, 1, 0, 0);

		// Formation is decided by the attackers alone.
		final boolean formation = (attackers.size() > 1) && CGroupMove.usesFormation(MeleeUICommands.ORDER_ATTACK) && this.ui.minimapPanel.isFormationOrder();
		final List<CUnit> groupUnits = new ArrayList<>();
		final List<CAbilityView> groupAbilities = new ArrayList<>();
		boolean ordered = false;
		for (final RenderUnit unit : attackers) {
			CAbilityView bestViewValue = null;
			AbilityPointTarget bestTargetValue = null;
			// As in issueActiveCommandAtClickLocation, the last ability accepting the attack order
			// wins; an attacker where none accepts it gets no order and does not set ordered.
			for (final CAbility ability : unit.getSimulationUnit().getAbilities()) {
				final PointAbilityTargetCheckReceiver pointCheck = PointAbilityTargetCheckReceiver.INSTANCE.reset();
				ability.checkCanTarget(this.ui.war3MapViewer.simulation, unit.getSimulationUnit(), this.ui.localPlayer.getId(), MeleeUICommands.ORDER_ATTACK,
						false, clickLocationTemp2, pointCheck);
				if (pointCheck.getTarget() != null) {
					bestViewValue = ability;
					bestTargetValue = pointCheck.getTarget();
				}
			}
			if (bestViewValue != null) {
				if (formation && CGroupMove.canTakeSlot(unit.getSimulationUnit())) {
					groupUnits.add(unit.getSimulationUnit());
					groupAbilities.add(bestViewValue);
				}
				else {
					this.ui.unitOrderListener.issuePointOrder(unit.getSimulationUnit().getHandleId(), bestViewValue.getHandleId(), MeleeUICommands.ORDER_ATTACK,
							bestTargetValue.getX(), bestTargetValue.getY(), queueCommand);
				}
				ordered = true;
			}
		}
		issueGroupPointOrder(groupUnits, groupAbilities, MeleeUICommands.ORDER_ATTACK, clickLocationTemp2.x, clickLocationTemp2.y, queueCommand);
		// Non-attackers get a smart order at the same point without their own voice line; the
		// voice below plays only when some attacker was ordered.
		if (!mover.isEmpty()) {
			rightClickMoveTo(clickLocationTemp2.x, clickLocationTemp2.y, mover, false);
		}
		if (ordered && (this.ui.getSelectedUnit() != null)) {
			if (this.ui.getSelectedUnit().soundset.yes.playUnitResponse(this.ui.war3MapViewer.worldScene.audioContext, this.ui.getSelectedUnit())) {
				this.ui.infoPanel.portraitTalk(this.ui.getSelectedUnit().soundset.yes);
			}
			this.ui.selectedSoundCount = 0;
		}
	}

	/** Drops any in-progress pointer-drag state. */
	public void cancelPointerDrag() {
		// touchDragged and touchUp act on a world drag only while allowDrag is set, so this ends
		// both drag selection and camera drag.
		this.ui.draggingMouseButton = -1;
		this.ui.allowDrag = false;
	}

	/**
	 * Clears the selection if the selected item is hidden or the selected destructable is dead or removed.
	 */
	public void dropGoneWidgetSelection() {
		// A hidden item clears the widget selection through selectUnit(null); otherwise a
		// destructable that is dead, queued for removal or removed does the same.
		if (this.selectedItemWidget != null && this.selectedItemWidget.getSimulationItem().isHidden()) {
			selectUnit(null);
		}
		else if (this.selectedDestructableWidget != null && ((this.selectedDestructableWidget.getSimulationDestructable().isDead())
				|| (this.selectedDestructableWidget.getSimulationDestructable().isRemovalQueued())
				|| (this.selectedDestructableWidget.getSimulationDestructable().isRemovedFromGame()))) {
			selectUnit(null);
		}
	}

	/** Ends hover state when a touch leaves: exits the hovered frame and hides tooltips. */
	public void endTouchHover() {
		// The hovered frame is read into a local and cleared before the leave event goes out, so
		// the sink receives the frame that was left while the UI already reports nothing hovered.
		// A NaN panelTipX marks the panel tip position as unused, as mouseMoved does.
		final ClickableFrame mouseOverUIFrame = this.ui.mouseOverUIFrame;
		if (mouseOverUIFrame != null) {
			mouseOverUIFrame.mouseExit(this.ui.rootFrame, this.ui.uiViewport);
			this.ui.mouseOverUIFrame = null;
			if (this.ui.frameEvents != null) {
				this.ui.frameEvents.mouseLeave(mouseOverUIFrame);
			}
		}
		this.ui.tooltipFrame.setVisible(false);
		this.ui.hoveredPanelTip = -1;
		this.ui.panelTipX = Float.NaN;
	}

	/** Sends a deferred mouse-move event once the game turn tick has advanced. */
	public void flushMouseMove() {
		// Nothing is sent without an order listener; the pending move waits until one exists and
		// the tick has changed. Example: the first move in tick 10 is sent by sendMouseEvent,
		// later ones in tick 10 are held, and the first flush in tick 11 sends the latest and
		// records 11, so another move in tick 11 is held again.
		if (this.mouseMovePending && (this.ui.unitOrderListener != null)) {
			final int currentTick = this.ui.war3MapViewer.simulation.getGameTurnTick();
			if (currentTick != this.mouseMoveSentTick) {
				this.mouseMovePending = false;
				this.mouseMoveSentTick = currentTick;
				this.ui.unitOrderListener.mouseEvent(JassGameEventsWar3.EVENT_PLAYER_MOUSE_MOVE.getEventId(), this.mouseMovePendingX, this.mouseMovePendingY,
						0);
			}
		}
	}

	/**
	 * Presents a pending script selection change, so several script changes are presented as a single update.
	 */
	public void flushScriptSelection() {
		// The pending fields are cleared before presenting because presentSelection can reach
		// selectUnit, which calls this method again; with the fields already null that nested call
		// returns at once.
		final List<RenderUnit> before = this.scriptSelectionBefore;
		if (before == null) {
			return;
		}
		final List<RenderWidget> widgets = this.scriptSelectionWidgets;
		this.scriptSelectionBefore = null;
		this.scriptSelectionWidgets = null;
		presentSelection(before, this.ui.selectedUnits);
		this.ui.war3MapViewer.doSelectUnit(widgets);
	}

	/** Whether the selected unit exists and is controlled by the local player. */
	public boolean hasOrderableSelection() {
		final RenderUnit unit = this.ui.getSelectedUnit();
		return (unit != null) && isControlledByLocalPlayer(unit.getSimulationUnit());
	}

	/** True when a screen point is over a clickable UI frame, a panel tip or the arena overlay rather than the map. */
	public boolean isOverClickableUi(final int screenX, final int screenY) {
		// Overwrites the shared MeleeUI.screenCoordsVector with the unprojected UI point. Only a
		// ClickableFrame counts, so a non-clickable frame under the point does not; the arena test
		// uses the raw screen point.
		MeleeUI.screenCoordsVector.set(screenX, screenY);
		this.ui.uiViewport.unproject(MeleeUI.screenCoordsVector);
		return (this.ui.rootFrame.getFrameChildUnderMouse(MeleeUI.screenCoordsVector.x, MeleeUI.screenCoordsVector.y) instanceof ClickableFrame)
				|| (this.ui.tooltips.panelTipAt(MeleeUI.screenCoordsVector.x, MeleeUI.screenCoordsVector.y) != -1) || this.ui.isOverArena(screenX, screenY);
	}

	public boolean isOverInterface(final int screenX, final int screenY) {
		// With user control off the whole screen counts as interface. The tests run in this order:
		// clickable UI, control-group overlay slots, minimap and HUD dialogs, then any visible
		// frame found by getHoveredFrame with the include and ignore lists.
		if (!this.ui.userControlEnabled || (isOverClickableUi(screenX, screenY)
				|| (this.ui.groups.touchOverlaySlotAt(screenX, screenY) >= 0))) {
			return true;
		}

		MeleeUI.screenCoordsVector.set(screenX, screenY);
		this.ui.uiViewport.unproject(MeleeUI.screenCoordsVector);
		final float screenCoordsX = MeleeUI.screenCoordsVector.x;
		final float screenCoordsY = MeleeUI.screenCoordsVector.y;

		if (isOverPanel(screenCoordsX, screenCoordsY)) {
			return true;
		}

		final UIFrame hoveredFrame = getHoveredFrame(this.ui.rootFrame, screenCoordsX, screenCoordsY, this.ui.includeFrames, this.ui.ignoreFrames);
		if (hoveredFrame != null) {
			return true;
		}
		return false;
	}

	/** True when a screen point is over part of a scroll bar slider. */
	public boolean isOverSlider(final int screenX, final int screenY) {
		MeleeUI.screenCoordsVector.set(screenX, screenY);
		this.ui.uiViewport.unproject(MeleeUI.screenCoordsVector);
		return ScrollBarFrame.isSliderPart(
				this.ui.rootFrame.getFrameChildUnderMouse(MeleeUI.screenCoordsVector.x, MeleeUI.screenCoordsVector.y));
	}

	/**
	 * True when the screen point picks a unit the local player controls and another selected unit has a smart action
	 * on it.
	 */
	public boolean isOwnOrderTargetAt(final int screenX, final int screenY) {
		// Tries clickable units first, then targetable ones, the same fallback order touchDown
		// uses for right-click targets.
		SimThreadGuard.assertSim();

		final float glY = this.ui.war3MapViewer.canvas.getHeight() - screenY;
		RenderWidget hover = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.anyClickableUnitFilter);
		if (hover == null) {
			hover = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.anyTargetableUnitFilter);
		}
		if (hover == null) {
			return false;
		}
		final CWidget simulationWidget = hover.getSimulationWidget();
		return (simulationWidget instanceof CUnit) && isControlledByLocalPlayer((CUnit) simulationWidget)
				&& selectionHasSmartAction(simulationWidget);
	}

	/** True when the widget is selectable by the local player and not dead. */
	public boolean isUnitSelectable(final RenderWidget unit) {
		// Units are judged by the unit view for the local player, and a unit the view cannot
		// describe is not selectable. Items, destructables and other widgets use their own
		// isSelectable for the local player index and then the isDead helper.
		if (unit instanceof RenderUnit) {
			if (this.ui.unitView.unit((RenderUnit) unit) && this.ui.unitView.isSelectableByLocal()) {
				return !this.ui.unitView.isDead();
			}
			return false;
		}
		else if (unit.isSelectable(this.ui.war3MapViewer.simulation, this.ui.war3MapViewer.getLocalPlayerIndex())) {
			return !isDead(unit);
		}
		return false;
	}

	/** Handles a key press: menus and focused frames first, then chat, dialogs and game hotkeys. */
	public boolean keyDown(final int keycode) {
		// A deferred script selection is presented before any key acts on the selection.
		flushScriptSelection();

		if (keycode == Keys.BACK) {
			// back acts as escape while the menu or chat entry is open, otherwise it opens the menu (F10)
			return keyDown(this.ui.smashEscMenu.isVisible() || this.ui.chat.isEntryOpen() ? Keys.ESCAPE : Keys.F10);
		}

		if (this.ui.smashEscMenu.isVisible()) {
			// the open menu owns the keyboard
			return this.ui.menus.menuKeyDown(keycode);
		}

		if (heldByScriptFocus()) {
			// a focused script frame takes every key; escape releases the focus
			if (keycode == Keys.ESCAPE) {
				this.ui.takeScriptFocus(null);
			}
			else {
				this.ui.scriptFocus.keyDown(keycode);
			}
			return true;
		}

		// The open chat entry takes the key, and its return value decides whether later input
		// processors also see it.
		if (this.ui.chat.isEntryOpen()) {
			return this.ui.chat.entryKeyDown(keycode);
		}

		// Script dialog hotkeys, then the replay panel, get the key before menu and game keys.
		if (this.ui.messages.pressScriptDialogHotkey(keycode)) {
			return true;
		}

		if ((this.ui.replayPanel != null) && this.ui.replayPanel.keyDown(keycode)) {
			return true;
		}

		// while the upper bar is locked, its F9-F12 keys do nothing
		if (this.ui.menus.isUpperBarLocked() && ((keycode == Keys.F9) || (keycode == Keys.F10) || (keycode == Keys.F11)
				|| (keycode == Keys.F12))) {
			return true;
		}

		// F10 and F12 work even with user control off, since that check comes later.
		if (keycode == Keys.F10) {
			this.ui.openMenuAction.run();
			return true;
		}
		if (keycode == Keys.F12) {
			this.ui.menus.toggleChatOrLog();
			return true;
		}
		// The message log takes keys only while visible, and only those it reports as handled.
		if (this.ui.messageLog.isVisible() && this.ui.messageLog.keyDown(keycode)) {
			return true;
		}

		if ((keycode == Keys.ESCAPE) && this.ui.chat.isDialogVisible()) {
			this.ui.chatOpenEntryAfterDialog = false;
			this.ui.chat.hideDialog();
			return true;
		}

		// Enter opens the chat entry: shift targets all players, control the allies
		if ((keycode == Keys.ENTER) || (keycode == Keys.NUMPAD_ENTER)) {
			this.ui.chat.openEntryFromEnterKey(
					isShiftDown() ? MeleeChat.Recipient.ALL : (isControlDown() ? MeleeChat.Recipient.ALLIES : null));
			return true;
		}

		if ((keycode == Keys.ESCAPE) && this.ui.allianceDialog.isVisible()) {
			this.ui.allianceDialog.setVisible(false);
			return true;
		}

		if ((keycode == Keys.ESCAPE) && this.ui.minimapSignalTargeting) {
			// Esc disarms a minimap ping targeting
			this.ui.minimapSignalTargeting = false;
			return true;
		}

		// Plain escape always sends an end-cinematic player event and is always consumed. Then,
		// with an active command and no dragged item, it reopens the current submenu; otherwise it
		// clicks a cancel button if one exists, and failing that passes escape to the command card
		// hotkey match.
		if (keycode == Keys.ESCAPE) {
			this.ui.unitOrderListener.issueGuiPlayerEvent((JassGameEventsWar3.EVENT_PLAYER_END_CINEMATIC.getEventId()));
			if (this.ui.userControlEnabled && (this.ui.activeCommand != null) && (this.ui.draggingItem == null)) {
				this.ui.commands.openMenu(this.ui.commands.getSubMenuOrderId());
			}
			else if (this.ui.userControlEnabled && (this.ui.draggingItem == null) && !pressCancelOrderButton()) {
				pressCommandCardKey(NO_LETTER, keycode);
			}
			return true;
		}
		// Everything below is gameplay input; with user control off it returns false so the key
		// can reach other input processors.
		if (!this.ui.userControlEnabled) {
			return false;
		}
		// Tab cycles subgroups only with several units selected; with one unit it falls through to
		// the later checks.
		if ((keycode == Keys.TAB) && (this.ui.selectedUnits.size() > 1)) {
			if (isShiftDown()) {
				advanceSelectedSubGroupReverse();
			}
			else {
				advanceSelectedSubGroup();
			}
			this.ui.war3MapViewer.getUiSounds().getSound("SubGroupSelectionChange").play(this.ui.uiScene.audioContext, 0, 0, 0);
			return true;
		}
		// Space and Delete are consumed only when the camera manager or the group helper report
		// that they acted.
		if ((keycode == Keys.SPACE) && this.ui.getCameraManager().jumpToQuickPosition()) {
			return true;
		}
		if ((keycode == Keys.DEL) && this.ui.groups.jumpToNextTownHall()) {
			return true;
		}
		if (keycode == Keys.F9) {
			this.ui.menus.toggleQuestDialog();
			return true;
		}
		if (keycode == Keys.F11) {
			this.ui.menus.toggleAllianceDialog();
			return true;
		}
		if ((keycode == Keys.A) && isAltDown()) {
			// Alt+A: next ally color filter mode
			final MeleeUIMinimapPanel minimapPanel = this.ui.minimapPanel;
			if (minimapPanel.allyFilterEnabled) {
				// A negative state counts as 0 before adding one: state 2 requests filter 3, state
				// -1 requests 1.
				minimapPanel.setAllyColorFilterByPlayer((Math.max(0, this.ui.war3MapViewer.getAllyColorFilter().getState()) + 1));
			}
			return true;
		}
		if ((keycode == Keys.G) && isAltDown()) {
			// Alt+G: the next map click sends a minimap signal
			this.ui.minimapPanel.beginMinimapSignal();
			return true;
		}
		if ((keycode == Keys.T) && isAltDown()) {
			this.ui.minimapPanel.setMinimapTerrain(!(GameOptions.get().isMinimapTerrain()));
			return true;
		}
		if ((keycode == Keys.R) && isAltDown()) {
			final MeleeUIMinimapPanel minimapPanel = this.ui.minimapPanel;
			if (minimapPanel.creepFilterEnabled) {
				minimapPanel.setMinimapCreeps(!(GameOptions.get().isMinimapCreeps()));
			}
			return true;
		}
		if ((keycode == Keys.F) && isAltDown()) {
			this.ui.minimapPanel.setFormationMovement(!(GameOptions.get().isFormationMovement()));
			return true;
		}
		// F1-F3: hero hotkeys
		if ((keycode >= Keys.F1) && (keycode < Keys.F1 + 3) && this.ui.groups.heroHotkeyPressed(keycode - Keys.F1)) {
			return true;
		}
		// F8: idle worker
		if ((keycode == Keys.F8) && !this.ui.idleWorkers.isEmpty()) {
			this.ui.groups.idleWorkerClicked(false);
			return true;
		}
		if ((keycode >= Keys.NUM_0) && (keycode <= Keys.NUM_9)) {
			// control groups: control assigns, shift adds, otherwise selects
			final int groupNumber = keycode - Keys.NUM_0;
			if (isControlDown()) {
				this.ui.groups.assignControlGroup(groupNumber, false);
			}
			else if (isShiftDown()) {
				this.ui.groups.assignControlGroup(groupNumber, true);
			}
			else {
				this.ui.groups.selectControlGroup(groupNumber);
			}
			return true;
		}

		// Numpad keys reach inventory slots before command card hotkeys; a key with no slot, or a
		// slot whose icon is unusable, goes on to the card.
		final int gridHotkeySlot = inventorySlotOfKey(keycode, this.ui.inventoryWidth);
		if ((gridHotkeySlot >= 0) && pressInventorySlot(gridHotkeySlot)) {
			return true;
		}

		// The card is matched by letter and by key code; unmatched keys go last to the camera
		// manager, whose result is returned.
		if (pressCommandCardKey(keyLetter(keycode), keycode)) {
			return true;
		}

		return this.ui.cameraManager.keyDown(keycode);
	}

	/** Routes a typed character to the menu focus, a focused script frame or the chat entry. */
	public boolean keyTyped(char ch) {
		// A pending swallow flag discards exactly one typed character and is cleared by it.
		if (this.ui.swallowNextTypedChar) {
			this.ui.swallowNextTypedChar = false;
			return true;
		}

		// Menu focus comes first; script focus and the chat entry are skipped while the escape
		// menu is visible.
		if (this.ui.menuFocus != null) {
			return this.ui.menuFocus.keyTyped(ch);
		}

		if (!this.ui.smashEscMenu.isVisible() && heldByScriptFocus()) {
			this.ui.scriptFocus.keyTyped(ch);
			return true;
		}

		if (this.ui.chat.isEntryOpen() && !this.ui.smashEscMenu.isVisible()) {
			return this.ui.chat.entryKeyTyped(ch);
		}

		return false;
	}

	/** Forwards key releases to the camera while user control is enabled. */
	public boolean keyUp(int keycode) {
		if (!this.ui.userControlEnabled) {
			return false;
		}
		return this.ui.cameraManager.keyUp(keycode);
	}

	/**
	 * Updates the hovered frame, tooltips and panel tips, then the widget and trackable under the
	 * pointer when the pointer is over the world.
	 */
	public boolean mouseMoved(final int screenX, final int screenY, final float glY) {
		MeleeUI.screenCoordsVector.set(screenX, screenY);
		this.ui.uiViewport.unproject(MeleeUI.screenCoordsVector);
		// The tree's own child under the mouse can be any frame; only a ClickableFrame is entered,
		// reported to the sink and given a tooltip.
		final UIFrame hoveredFrame = this.ui.rootFrame.getFrameChildUnderMouse(MeleeUI.screenCoordsVector.x, MeleeUI.screenCoordsVector.y);
		this.ui.tooltips.setPointer(MeleeUI.screenCoordsVector.x);

		// Enter and exit fire only when the hovered frame changes. Moving from a clickable frame
		// onto a non-clickable one exits the old frame, clears the hover and hides the tooltip.
		if (hoveredFrame != this.ui.mouseOverUIFrame) {
			if (this.ui.mouseOverUIFrame != null) {
				this.ui.mouseOverUIFrame.mouseExit(this.ui.rootFrame, this.ui.uiViewport);
				if (this.ui.frameEvents != null) {
					this.ui.frameEvents.mouseLeave(this.ui.mouseOverUIFrame);
				}
			}
			if (hoveredFrame instanceof ClickableFrame) {
				this.ui.mouseOverUIFrame = (ClickableFrame) hoveredFrame;
				this.ui.mouseOverUIFrame.mouseEnter(this.ui.rootFrame, this.ui.uiViewport);
				if (this.ui.frameEvents != null) {
					this.ui.frameEvents.mouseEnter(this.ui.mouseOverUIFrame);
				}
				if (hoveredFrame instanceof ClickableActionFrame) {
					this.ui.tooltips.loadTooltip((ClickableActionFrame) hoveredFrame);
				}
				else {
					this.ui.tooltips.loadFrameTooltip(hoveredFrame);
				}
			}
			else {
				this.ui.mouseOverUIFrame = null;
				this.ui.tooltipFrame.setVisible(false);
			}
			// Any hover change forgets the panel tip, so updatePanelTip below reloads it even if
			// the same tip index returns.
			this.ui.hoveredPanelTip = -1;
		}
		// Panel tips follow the pointer only while no clickable frame is hovered; otherwise NaN
		// marks the position as unused.
		if (this.ui.mouseOverUIFrame == null) {
			this.ui.panelTipX = MeleeUI.screenCoordsVector.x;
			this.ui.panelTipY = MeleeUI.screenCoordsVector.y;
			updatePanelTip(this.ui.panelTipX, this.ui.panelTipY, false);
		}
		else {
			this.ui.panelTipX = Float.NaN;
		}

		// A second, filtered hit test decides whether the pointer is over the world, and only then
		// are units and trackables picked. Over a frame, the highlight and tracked trackable are
		// dropped without a leave event.
		final UIFrame hoveredFrame2 = getHoveredFrame(this.ui.rootFrame, MeleeUI.screenCoordsVector.x, MeleeUI.screenCoordsVector.y, this.ui.includeFrames,
				this.ui.ignoreFrames);
		if (hoveredFrame2 == null) {
			updateMouseOverUnit(screenX, glY);
			updateTrackedTrackable(screenX, glY);
		}
		else {
			this.ui.war3MapViewer.clearUnitMouseOverHighlight();
			this.ui.mouseOverUnit = null;
			this.trackedTrackable = null;
		}
		// Always returns false, so other input processors still receive the move.
		return false;
	}

	/**
	 * Classifies what lies under a screen point: interface, ground, a resource, an item, an own unit, another unit or
	 * an enemy.
	 */
	public PointKind pointKindAt(int screenX, int screenY) {
		// The interface tests mirror isOverInterface; only a point over the world is picked
		// further.
		SimThreadGuard.assertSim();

		if (!this.ui.userControlEnabled || isOverClickableUi(screenX, screenY)
				|| (this.ui.groups.touchOverlaySlotAt(screenX, screenY) >= 0)) {
			return PointKind.INTERFACE;
		}

		MeleeUI.screenCoordsVector.set(screenX, screenY);
		this.ui.uiViewport.unproject(MeleeUI.screenCoordsVector);
		if (isOverPanel(MeleeUI.screenCoordsVector.x, MeleeUI.screenCoordsVector.y)
				|| (getHoveredFrame(this.ui.rootFrame, MeleeUI.screenCoordsVector.x, MeleeUI.screenCoordsVector.y, this.ui.includeFrames,
						this.ui.ignoreFrames) != null)) {
			return PointKind.INTERFACE;
		}

		final float glY = this.ui.war3MapViewer.canvas.getHeight() - screenY;
		// Clickable units are tried first, then targetable ones. Over empty ground a finger-sized
		// tree search runs and gives RESOURCE only when a selected unit of the local player could
		// harvest the tree.
		RenderWidget hover = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.anyClickableUnitFilter);
		if (hover == null) {
			hover = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.anyTargetableUnitFilter);
		}
		if (hover == null) {
			// a harvestable tree near the finger counts as a resource
			return (this.ui.war3MapViewer.pickNearestTree(screenX, glY, fingerTreeTolerancePx(), this.selectionHarvestsTreeFilter) != null) ? PointKind.RESOURCE : PointKind.GROUND;
		}
		final CWidget simulationWidget = hover.getSimulationWidget();
		if (simulationWidget instanceof CItem) {
			return PointKind.ITEM;
		}
		if (simulationWidget instanceof CDestructable) {
			// A destructable no selected unit can harvest counts as ground.
			return this.selectionHarvestsTreeFilter.call(simulationWidget) ? PointKind.RESOURCE : PointKind.GROUND;
		}
		if (simulationWidget instanceof CUnit) {
			final CUnit hoverUnit = (CUnit) simulationWidget;
			final RenderUnit hoverRenderUnit = (RenderUnit) hover;
			// An own unit on which another selected unit has a smart action is OTHER rather than
			// OWN_UNIT; that check runs while the simulation is held.
			if (isControlledByLocalPlayer(hoverRenderUnit)) {
				return readSimulation(() -> selectionHasSmartAction(hoverUnit)) ? PointKind.OTHER : PointKind.OWN_UNIT;
			}
			// a gold mine is a resource
			for (final CAbility ability : hoverUnit.getAbilities()) {
				if (ability instanceof CAbilityGoldMinable) {
					return PointKind.RESOURCE;
				}
			}
			// The remaining units are OTHER only when the view can describe them and reports an
			// ally of the local player; anything else, including a unit the view cannot describe,
			// is ENEMY.
			return (this.ui.unitView.unit(hoverRenderUnit) && this.ui.unitView.isAllyOfLocal()) ? PointKind.OTHER
					: PointKind.ENEMY;
		}
		return PointKind.OTHER;
	}

	/** Pick tolerance for trees under a finger, in pixels. */
	private static float fingerTreeTolerancePx() {
		// Scales with screen density: at density 2 the tolerance is 48 pixels.
		return Gdx.graphics.getDensity() * 24f;
	}

	/**
	 * Picks the world point under a top-origin screen point; result must hold at least three
	 * elements and receives x, y and z.
	 */
	public void screenToWorld(int screenX, int screenY, float[] result) {
		this.ui.war3MapViewer.getClickLocation(MeleeUI.clickLocationTemp, screenX, (int) (this.ui.war3MapViewer.canvas.getHeight() - screenY), false, false);
		result[0] = MeleeUI.clickLocationTemp.x;
		result[1] = MeleeUI.clickLocationTemp.y;
		result[2] = MeleeUI.clickLocationTemp.z;
	}

	/** Script-driven selection clearing. */
	public void scriptClearSelection() {
		// An empty list takes the deferred script path, so the cleared selection is presented on
		// the next flush.
		changeSelectionFromScript(new ArrayList<>());
	}

	/** Script-driven adding or removing of a unit in the selection. */
	public void scriptSelectUnit(final CUnit unit, final boolean add) {
		selectUnitFromScript(unit, add);
	}

	/**
	 * Forwards the wheel to the hovered frame, then to the camera: whole-step amounts scroll, fractional amounts zoom.
	 */
	public boolean scrolled(float amountx, final float amount) {
		if (this.ui.frameEvents != null && this.ui.mouseOverUIFrame != null) {
			// The hovered frame's sink gets the wheel with its sign flipped, even when user
			// control is off.
			this.ui.frameEvents.mouseWheel(this.ui.mouseOverUIFrame, -amount);
		}
		if (!this.ui.userControlEnabled) {
			return false;
		}

		// Whole amounts such as 1.0 scroll the camera by that many steps; fractional amounts such
		// as 0.5 zoom by the raw value.
		if (Math.rint(amount) == amount) {
			this.ui.cameraManager.scrolled((int) amount);
		}
		else {
			this.ui.cameraManager.zoomed(amount);
		}
		return false;
	}

	/**
	 * Makes the unit the selected unit and rebuilds the info panel and command card for it; a null or dead unit clears
	 * the panels.
	 */
	public void selectUnit(final RenderUnit unit) {
		// Presents any deferred script selection first; flushScriptSelection clears its fields
		// before it can call back into this method.
		flushScriptSelection();
		this.selectedItemWidget = null;
		this.selectedDestructableWidget = null;
		this.ui.subMenuOrderIdStack.clear();

		// A dead unit is treated as no unit, clearing the panels, but only when the unit view can
		// describe it.
		RenderUnit unitWad = unit;
		if ((unitWad != null) && this.ui.unitView.unit(unitWad) && this.ui.unitView.isDead()) {
			unitWad = null;
		}

		// The UI listens only to the shown unit: it is removed from the old unit before the switch
		// and added to the new one below.
		if (this.ui.selectedUnit != null) {
			this.ui.selectedUnit.getSimulationUnit().removeStateListener(this.ui);
		}
		this.ui.portrait.setSelectedUnit(unitWad);
		this.ui.selectedUnit = unitWad;
		// Any item being dragged is dropped from the command card whenever the shown unit changes.
		this.ui.commands.setDraggingItem(null);
		// No unit: the unit, building, item and destructable details are hidden or blanked, the
		// rally flag is hidden and detached, the inventory is covered, and the multi-selection
		// icons and waypoint flags are cleared.
		if (this.ui.selectedUnit == null) {
			this.ui.commands.clearCommandCard();
			this.ui.rootFrame.setText(this.ui.simpleNameValue, "");
			this.ui.rootFrame.setText(this.ui.unitLifeText, "");
			this.ui.rootFrame.setText(this.ui.unitManaText, "");
			this.ui.rootFrame.setText(this.ui.simpleClassValue, "");
			this.ui.rootFrame.setText(this.ui.simpleBuildingActionLabel, "");

			this.ui.attack1Icon.setVisible(false);
			this.ui.attack2Icon.setVisible(false);
			this.ui.rootFrame.setText(this.ui.attack1InfoPanelIconLevel, "");
			this.ui.rootFrame.setText(this.ui.attack2InfoPanelIconLevel, "");
			this.ui.rootFrame.setText(this.ui.simpleBuildingBuildingActionLabel, "");
			this.ui.rootFrame.setText(this.ui.simpleBuildingNameValue, "");

			this.ui.armorIcon.setVisible(false);
			this.ui.rootFrame.setText(this.ui.armorInfoPanelIconLevel, "");

			this.ui.simpleBuildTimeIndicator.setVisible(false);
			this.ui.simpleHeroLevelBar.setVisible(false);
			this.ui.simpleBuildingBuildTimeIndicator.setVisible(false);

			this.ui.simpleInfoPanelBuildingDetail.setVisible(false);
			this.ui.simpleInfoPanelItemDetail.setVisible(false);
			this.ui.simpleInfoPanelDestructableDetail.setVisible(false);
			this.ui.simpleInfoPanelUnitDetail.setVisible(false);

			for (final QueueIcon queueIcon : this.ui.queueIconFrames) {
				queueIcon.setVisible(false);
			}

			this.ui.selectWorkerInsideFrame.setVisible(false);
			this.ui.heroInfoPanel.setVisible(false);

			this.ui.rallyPointInstance.hide();
			this.ui.rallyPointInstance.detach();
			this.ui.inventoryCover.setVisible(true);
			this.ui.inventoryBarFrame.setVisible(false);

			for (final MultiSelectionIcon icon : this.ui.selectedUnitFrames) {
				icon.setVisible(false);
			}
			for (final UIFrame backdrop : this.ui.selectedUnitHighlightBackdrop) {
				backdrop.setVisible(false);
			}

			this.ui.commands.repositionWaypointFlags(null);
		}
		else {
			this.ui.selectedUnit.getSimulationUnit().addStateListener(this.ui);

			this.ui.infoPanel.reloadSelectedUnitUI(this.ui.selectedUnit);
		}
	}

	/** Applies and presents a new unit selection. */
	public void selectUnits(final List<RenderUnit> unitsWad) {
		flushScriptSelection();
		// Argument order matters: this.ui.selectedUnits is read as the old list before
		// applySelection replaces it, and the capped list applySelection returns is what is
		// presented.
		presentSelection(this.ui.selectedUnits, applySelection(unitsWad));
	}

	/**
	 * Selects the widgets: a single item or destructable shows its own panel, otherwise the units are sorted by
	 * priority and selected.
	 */
	public void selectWidgets(final List<RenderWidget> widgets) {
		flushScriptSelection();
		// Only a lone item or destructable gets its own panel; in a longer list they are dropped
		// by sortedUnits, which also sorts the caller's list in place.
		if ((widgets.size() == 1) && (widgets.get(0) instanceof RenderItem)) {
			selectItem((RenderItem) widgets.get(0));
			return;
		}
		if ((widgets.size() == 1) && (widgets.get(0) instanceof RenderDestructable)) {
			selectDestructable((RenderDestructable) widgets.get(0));
			return;
		}

		selectUnits(sortedUnits(widgets));
	}

	/**
	 * Roles of the visible selected units the local player controls that can move, as a bitmask: 1 = can move,
	 * 2 = attacker, 4 = worker.
	 */
	public int selectionRoles() {
		// Example: an attacking soldier, a worker and an immobile building give 1 | 2 | 4 = 7, the
		// building adding nothing. A mover that is neither worker nor attacker sets only bit 1.
		int roles = 0;
		for (final RenderUnit renderUnit : this.ui.selectedUnits) {
			final CUnit u = renderUnit.getSimulationUnit();
			if (u.isHidden() || !isControlledByLocalPlayer(u)) {
				continue;
			}
			if (!canMove(u)) {
				continue;
			}
			roles |= 1;
			roles |= isWorker(u) ? 4 : (canAttack(u) ? 2 : 0);
		}
		return roles;
	}

	/**
	 * Sends a mouse event at the pointer's world location to the order listener, when the local player listens for it
	 * and the pointer is over the map rather than the minimap or a UI frame.
	 */
	public void sendMouseEvent(final JassGameEventsWar3 event, final int screenX, final int screenY, final float glY, final int button) {
		// Events are dropped with no listener, on the score screen, without a valid local player
		// index, or when localPlayerListens rejects the event.
		if (this.ui.scoreScreen.isVisible() || (this.ui.unitOrderListener == null)) {
			return;
		}
		if ((this.ui.war3MapViewer.getLocalPlayerIndex() < 0) || !this.ui.localPlayerListens(event)) {
			return;
		}
		// Points outside the window are dropped; the test compares top-origin screen coordinates
		// with the window size.
		if ((screenX < 0) || (screenY < 0) || (screenX >= Gdx.graphics.getWidth()) || (screenY >= Gdx.graphics.getHeight())) {
			return;
		}
		final Vector2 converted = this.mouseEventScreen.set(screenX, screenY);
		this.ui.uiViewport.unproject(converted);
		// minimap
		if (this.ui.meleeUIMinimap.containsMouse(converted.x, converted.y)) {
			return;
		}
		// UI frames
		if (getHoveredFrame(this.ui.rootFrame, converted.x, converted.y, this.ui.includeFrames, this.ui.ignoreFrames) != null) {
			return;
		}
		this.ui.war3MapViewer.getClickLocation(this.mouseEventLocation, screenX, (int) glY, false, false);
		final float x = this.mouseEventLocation.x;
		final float y = this.mouseEventLocation.y;
		if (event == JassGameEventsWar3.EVENT_PLAYER_MOUSE_MOVE) {
			// at most one move event per game turn tick; a later move in the same tick is deferred to flushMouseMove
			final int tick = this.ui.war3MapViewer.simulation.getGameTurnTick();
			if (tick == this.mouseMoveSentTick) {
				this.mouseMovePending = true;
				this.mouseMovePendingX = x;
				this.mouseMovePendingY = y;
				return;
			}
			this.mouseMoveSentTick = tick;
			this.mouseMovePending = false;
			this.ui.unitOrderListener.mouseEvent(event.getEventId(), x, y, 0);
		}
		else {
			// Other events carry the button number from mouseButtonType and are never throttled.
			this.ui.unitOrderListener.mouseEvent(event.getEventId(), x, y, mouseButtonType(button));
		}
	}

	/**
	 * Handles a press: subgroup cycling, minimap clicks, UI frames, the active command, right-click orders and the
	 * start of drag selection or camera drag.
	 */
	public boolean touchDown(final int screenX, final int screenY, final float glY, final int button) {
		flushScriptSelection();
		// On the score screen a press reaches only UI frames: a clickable frame is marked pressed,
		// and the press is consumed even when no frame was hit.
		if (this.ui.scoreScreen.isVisible()) {
			Vector2 coords = MeleeUI.screenCoordsVector.set(screenX, screenY);
			this.ui.uiViewport.unproject(coords);
			UIFrame frame = this.ui.rootFrame.touchDown(coords.x, coords.y, button);
			if (frame instanceof ClickableFrame) {
				this.ui.mouseDownUIFrame = (ClickableFrame) frame;
				this.ui.mouseDownUIFrame.mouseDown(this.ui.rootFrame, this.ui.uiViewport);
				frameMouseDown(this.ui.mouseDownUIFrame);
			}
			return true;
		}

		if (!this.ui.userControlEnabled) {
			return false;
		}
		// Cleared on every press, so only a press that reaches the drag-start branch below can
		// begin a drag.
		this.ui.allowDrag = false;
		// The forward and back buttons cycle subgroups only with several units selected; with one,
		// they reach the end and return false.
		if (button == Buttons.FORWARD) {
			if (this.ui.selectedUnits.size() > 1) {
				advanceSelectedSubGroup();
				this.ui.war3MapViewer.getUiSounds().getSound("SubGroupSelectionChange").play(this.ui.uiScene.audioContext, 0, 0, 0);
				return false;
			}
		}
		else if (button == Buttons.BACK) {
			if (this.ui.selectedUnits.size() > 1) {
				advanceSelectedSubGroupReverse();
				this.ui.war3MapViewer.getUiSounds().getSound("SubGroupSelectionChange").play(this.ui.uiScene.audioContext, 0, 0, 0);
				return false;
			}
		}
		else {
			Vector2 coords = MeleeUI.screenCoordsVector.set(screenX, screenY);
			this.ui.uiViewport.unproject(coords);
			// Clicks on the alliance dialog's trade controls are handled before anything else in
			// this branch.
			if (this.ui.allianceDialog.tradeClick(coords.x, coords.y, button == Buttons.RIGHT, isShiftDown())) {
				return true;
			}
			// Control-group overlay slots answer left presses only while
			// TouchInputRouter.isActive() is false.
			if ((button == Buttons.LEFT) && !TouchInputRouter.isActive()) {
				final int overlaySlot = this.ui.groups.touchOverlaySlotAt(screenX, screenY);
				if (overlaySlot >= 0) {
					this.ui.groups.selectControlGroupSlot(overlaySlot);
					return true;
				}
			}
			// minimap clicks
			if (this.ui.meleeUIMinimap.containsMouse(coords.x, coords.y) && !this.ui.isMinimapCovered(coords.x, coords.y)) {
				final Vector2 worldPointFromScreen = this.ui.meleeUIMinimap.getWorldPointFromScreen(coords.x, coords.y);
				if ((button == Buttons.LEFT) && (this.ui.minimapSignalTargeting || ((this.ui.activeCommand == null) && isAltDown()))) {
					// minimap signal: armed targeting, or alt+left click without an active command
					this.ui.minimapPanel.sendMinimapSignal(worldPointFromScreen.x, worldPointFromScreen.y);
				}
				else if (minimapClickGivesOrder(button, (this.ui.activeCommand != null), (this.ui.activeCommandUnit != null))) {
					MeleeUI.clickLocationTemp.set(worldPointFromScreen.x, worldPointFromScreen.y,
							this.ui.war3MapViewer.getWalkableRenderHeight(worldPointFromScreen.x, worldPointFromScreen.y));
					issueActiveCommandAtClickLocation(isShiftDown());
				}
				else if (button == Buttons.RIGHT) {
					if (this.ui.minimapSignalTargeting) {
						this.ui.minimapSignalTargeting = false; // right-click disarms the ping targeting
						return true;
					}
					if (this.ui.activeCommand != null) {
						this.ui.activeCommandUnit = null;
						this.ui.activeCommand = null;
						this.ui.activeCommandOrderId = -1;
						if (this.ui.draggingItem != null) {
							this.ui.commands.setDraggingItem(null);
						}
						this.ui.commands.clearAndRepopulateCommandCard();
					}
					else if (!this.ui.selectedUnits.isEmpty()) {
						rightClickMoveTo(worldPointFromScreen.x, worldPointFromScreen.y);
					}
					else {
						this.ui.arenaFollow = false;
						this.ui.cameraManager.jumpTo(worldPointFromScreen.x, worldPointFromScreen.y);
					}
				}
				else {
					this.ui.arenaFollow = false;
					this.ui.cameraManager.jumpTo(worldPointFromScreen.x, worldPointFromScreen.y);
				}
				return true;
			}
			// The frame tree gets the press first; frame is the hit it reports, or null.
			final UIFrame frame = this.ui.rootFrame.touchDown(coords.x, coords.y, button);
			if (button == Buttons.RIGHT) {
				final RenderUnit selectedUnit = this.ui.getSelectedUnit();
				TouchInputRouter.debug("right click: frame=" + (frame == null ? "none" : frame.getName())
						+ " command=" + (this.ui.activeCommand != null)
						+ " own=" + (selectedUnit != null && isControlledByLocalPlayer(selectedUnit)));
			}
			if (!this.ui.smashEscMenu.isVisible()) {
				// Outside the escape menu, any press moves script focus to the pressed frame when
				// it is focusable, and releases focus otherwise.
				this.ui.takeScriptFocus((frame instanceof FocusableFrame) && ((FocusableFrame) frame).isFocusable() ? (FocusableFrame) frame : null);
			}
			// While the escape menu is open, presses go to the game menu, and a press that hits no
			// frame ends here.
			if (this.ui.smashEscMenu.isVisible()) {
				this.ui.gameMenu.pressed(frame);
				if (frame == null) {
					return true;
				}
			}
			if (frame == null) {
				// presses on the HUD dialogs are consumed
				if (this.ui.questDialog.contains(coords.x, coords.y) || this.ui.chat.dialogContains(coords.x, coords.y)
						|| this.ui.messageLog.contains(coords.x, coords.y) || this.ui.allianceDialog.contains(coords.x, coords.y)) {
					return true;
				}
			}
			else if (this.ui.minimapSignalTargeting) {
				// pressing a frame disarms the ping targeting
				this.ui.minimapSignalTargeting = false;
			}

			// Over the world, a left press while ping targeting is armed, or alt+left without an
			// active command, sends a ping at the ground point instead of selecting.
			if ((frame == null) && (button == Buttons.LEFT)) {
				if (this.ui.minimapSignalTargeting || ((this.ui.activeCommand == null) && isAltDown())) {
					this.ui.war3MapViewer.getClickLocation(MeleeUI.clickLocationTemp, screenX, (int) glY, true, true);
					this.ui.minimapPanel.sendMinimapSignal(MeleeUI.clickLocationTemp.x, MeleeUI.clickLocationTemp.y);
					return true;
				}
			}
			if ((frame == null) && (button == Buttons.RIGHT) && this.ui.minimapSignalTargeting) {
				this.ui.minimapSignalTargeting = false;
				return true;
			}

			if (frame == null) {
				// An active command consumes left and right presses over the world; a middle press
				// goes to the else branch and can still start a camera drag.
				if ((this.ui.activeCommand != null) && (button != Buttons.MIDDLE)) {
					if (button == Buttons.RIGHT) {
						// cancel the active command
						this.ui.activeCommandUnit = null;
						this.ui.activeCommand = null;
						this.ui.activeCommandOrderId = -1;
						if (this.ui.draggingItem != null) {
							this.ui.commands.setDraggingItem(null);
						}
						this.ui.commands.clearAndRepopulateCommandCard();
						return false;
					}
					if (button == Buttons.LEFT) {
						final boolean queueCommand = isShiftDown();
						// The target filter is reset before the pick so its failure message
						// belongs to this pick; after a tree fallback hit it is reset again so the
						// earlier miss leaves no message behind.
						this.ui.commands.activeCommandUnitTargetFilter.reset();
						final RenderWidget unitUnderMouse = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.ui.commands.activeCommandUnitTargetFilter);
						// under a finger, harvest commands fall back to the nearest tree
						final RenderWidget resource = ((unitUnderMouse == null) && VirtualCursor.isFingerInput() && ((this.ui.activeCommand instanceof CAbilityHarvest)
								|| (this.ui.activeCommand instanceof CAbilityWispHarvest)))
										? this.ui.war3MapViewer.pickNearestTree(screenX, glY, fingerTreeTolerancePx(),
												this.ui.commands.activeCommandUnitTargetFilter)
										: null;
						if (resource != null) {
							this.ui.commands.activeCommandUnitTargetFilter.reset();
						}
						// A widget target goes down the unit-target path; with none, the command
						// is issued at the ground point.
						final RenderWidget commandTarget = (unitUnderMouse != null) ? unitUnderMouse : resource;
						if (commandTarget != null) {
							this.ui.commands.useActiveCommandOnUnit(queueCommand, commandTarget);
							return false;
						}
						this.ui.war3MapViewer.getClickLocation(MeleeUI.clickLocationTemp, screenX, (int) glY,
								this.ui.activeCommandUnit.getSimulationUnit().isMovementOnWaterAllowed(), true);
						issueActiveCommandAtClickLocation(queueCommand);
						return false;
					}
				}
				else {
					// Trackables take left presses before any selection drag can start.
					if ((button == Buttons.LEFT) && hitTrackable(screenX, glY)) {
						return true;
					}
					if (button == Buttons.RIGHT) {
						// Right-click orders need a shown unit the local player controls;
						// otherwise the press does nothing and returns false.
						if ((this.ui.getSelectedUnit() != null) && isControlledByLocalPlayer(this.ui.getSelectedUnit())) {
							RenderWidget rightClickTarget = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.anyClickableUnitFilter);
							if (rightClickTarget == null) {
								rightClickTarget = this.ui.war3MapViewer.rayPickUnit(screenX, glY, this.anyTargetableUnitFilter);
							}
							if ((rightClickTarget == null) && VirtualCursor.isFingerInput()) {
								rightClickTarget = this.ui.war3MapViewer.pickNearestTree(screenX, glY, fingerTreeTolerancePx(), this.selectionHarvestsTreeFilter);
							}
							if (rightClickTarget != null) {
								// for an item, only the chosen picker takes it; other inventory holders move to it
								final CUnit itemPicker = chooseItemPicker(rightClickTarget.getSimulationWidget());
								final List<RenderUnit> itemFollowers = new ArrayList<>();
								boolean ordered = false;
								boolean attackOrdered = false;
								boolean rallyOrdered = false;
								for (final RenderUnit renderUnit : this.ui.selectedUnits) {
									CAbilityView orderView = null;
									CWidget orderTarget = null;
									// Each selected unit uses the last ability that accepts the
									// target as a smart order, together with the target the
									// receiver returned.
									for (final CAbility ability : renderUnit.getSimulationUnit().getAbilities()) {
										final CWidgetAbilityTargetCheckReceiver receiver = CWidgetAbilityTargetCheckReceiver.INSTANCE;
										receiver.reset();
										ability.checkCanTarget(this.ui.war3MapViewer.simulation, renderUnit.getSimulationUnit(), this.ui.localPlayer.getId(),
												MeleeUICommands.ORDER_SMART, false, rightClickTarget.getSimulationWidget(), receiver);
										final CWidget checkedTarget = receiver.getTarget();
										if (checkedTarget != null) {
											orderTarget = checkedTarget;
											orderView = ability;
										}
									}
									// With several inventory holders, units other than the chosen
									// picker are set aside and walked to the item instead. Both
									// they and units ordered directly set ordered; units where no
									// ability accepted the target do not.
									if ((orderView instanceof CAbilityInventory) && (itemPicker != null) && (renderUnit.getSimulationUnit() != itemPicker)) {
										itemFollowers.add(renderUnit);
									}
									else {
										if (orderView == null) {
											continue;
										}
										this.ui.unitOrderListener.issueTargetOrder(renderUnit.getSimulationUnit().getHandleId(),
												orderView.getHandleId(), MeleeUICommands.ORDER_SMART, orderTarget.getHandleId(), isShiftDown());
										rallyOrdered |= orderView instanceof CAbilityRally;
										attackOrdered |= orderView instanceof CAbilityAttack;
									}
									ordered = true;
								}
								if (!itemFollowers.isEmpty()) {
									rightClickMoveTo(rightClickTarget.getSimulationWidget().getX(), rightClickTarget.getSimulationWidget().getY(),
											itemFollowers, false);
								}
								// If no unit was ordered, the press falls back to a plain
								// right-click move to the ground point. An attack order picks the
								// attack acknowledgement sound.
								if (ordered) {
									this.ui.war3MapViewer.showTargetFeedback(rightClickTarget);
									final UnitSound response = attackOrdered ? this.ui.getSelectedUnit().soundset.yesAttack : this.ui.getSelectedUnit().soundset.yes;
									if (response.playUnitResponse(this.ui.war3MapViewer.worldScene.audioContext, this.ui.getSelectedUnit())) {
										this.ui.infoPanel.portraitTalk(response);
									}
									if (rallyOrdered) {
										this.ui.war3MapViewer.getUiSounds().getSound("RallyPointPlace").play(this.ui.uiScene.audioContext, 0, 0, 0);
									}
									this.ui.selectedSoundCount = 0;
									return false;
								}
								rightClickMove(screenX, glY);
								return false;
							}
							// No widget under the pointer: move to the ground point.
							rightClickMove(screenX, glY);
							return false;
						}
					}
					else if (getHoveredFrame(this.ui.rootFrame, coords.x, coords.y, this.ui.includeFrames, this.ui.ignoreFrames) == null) {
						// start a drag selection (left) or camera drag (middle)
						this.ui.war3MapViewer.getClickLocation(this.ui.lastMouseClickLocation, screenX, (int) glY, true, true);
						// The drag start and both camera target copies are taken together;
						// touchDragged measures pointer travel from lastMouseDragStart and pans
						// from dragCameraTargetOrigin.
						this.ui.lastMouseDragStart.set(this.ui.lastMouseClickLocation);
						this.ui.lastMouseDragCameraTargetStart.set(this.ui.cameraManager.target);
						this.dragCameraTargetOrigin.set(this.ui.cameraManager.target);
						this.ui.allowDrag = true;
						this.ui.draggingMouseButton = button;
						// A middle press returns here; a left press goes on and also returns
						// false, leaving selection to touchUp.
						if (button == Buttons.MIDDLE) {
							this.ui.arenaFollow = false;
							return false;
						}
					}
				}
			}
			else {
				// Inside the escape menu a touched focusable frame takes menu focus; the flag
				// marks the change as touch-driven while setMenuFocus runs.
				if (this.ui.smashEscMenu.isVisible()) {
					this.ui.menuFocusFromTouch = true;
					this.ui.menus.setMenuFocus(frame instanceof FocusableFrame ? (FocusableFrame) frame : null);
					this.ui.menuFocusFromTouch = false;
				}
				if (frame instanceof ClickableFrame) {
					this.ui.mouseDownUIFrame = (ClickableFrame) frame;
					this.ui.mouseDownUIFrame.mouseDown(this.ui.rootFrame, this.ui.uiViewport);
					frameMouseDown(this.ui.mouseDownUIFrame);
				}
			}
		}
		return false;
	}

	/**
	 * Moves the camera on minimap drags, tracks world drags, or forwards the drag to the pressed
	 * frame.
	 */
	public boolean touchDragged(final int screenX, final int screenY, final float glY, final int pointer) {
		if (!this.ui.userControlEnabled) {
			return false;
		}
		Vector2 coords = MeleeUI.screenCoordsVector.set(screenX, screenY);
		this.ui.uiViewport.unproject(coords);
		// Dragging over the minimap keeps moving the camera and ends follow mode before any other
		// drag logic runs.
		if (this.ui.meleeUIMinimap.containsMouse(coords.x, coords.y) && !this.ui.isMinimapCovered(coords.x, coords.y)) {
			final Vector2 worldPointFromScreen = this.ui.meleeUIMinimap.getWorldPointFromScreen(coords.x, coords.y);
			this.ui.arenaFollow = false;
			this.ui.cameraManager.jumpTo(worldPointFromScreen.x, worldPointFromScreen.y);
			return false;
		}
		if (this.ui.allowDrag) {
			// The first world drag event removes the single-widget hover, so the highlight does
			// not remain during a drag.
			if (this.ui.mouseOverUnit != null) {
				this.ui.war3MapViewer.clearUnitMouseOverHighlight();
				this.ui.dragSelectPreviewUnits.clear();
				this.ui.mouseOverUnit = null;
			}
			// The pointer is projected onto the horizontal plane at the drag start's height, so
			// terrain height under the pointer does not shift the measured travel.
			this.ui.war3MapViewer.getClickLocationOnZPlane(MeleeUI.clickLocationTemp, screenX, (int) glY, this.ui.lastMouseDragStart.z);
			if (this.ui.draggingMouseButton == Buttons.MIDDLE) {
				// middle drag pans the camera with the dragged ground point
				this.ui.cameraManager.stopPan();
				final float panFactor = GameOptions.get().getMouseScrollFactor();
				// Worked example on one axis with factor 1: the drag starts at x = 100 with the
				// camera at 500; when the pointer reaches x = 160 the target becomes 500 - (60 -
				// 0) = 440. The second term is zero while lastMouseDragCameraTargetStart still
				// equals the origin, as touchDown leaves them.
				this.ui.cameraManager.target.set(this.dragCameraTargetOrigin.x
						- ((((MeleeUI.clickLocationTemp.x - this.ui.lastMouseDragStart.x)) - ((this.ui.lastMouseDragCameraTargetStart.x - this.dragCameraTargetOrigin.x))) * panFactor),
						this.dragCameraTargetOrigin.y
								- ((((MeleeUI.clickLocationTemp.y - this.ui.lastMouseDragStart.y)) - ((this.ui.lastMouseDragCameraTargetStart.y - this.dragCameraTargetOrigin.y))) * panFactor),
						this.ui.lastMouseDragCameraTargetStart.z);
			}
			// Updated for any drag button, so it holds the latest dragged world point.
			this.ui.lastMouseClickLocation.set(MeleeUI.clickLocationTemp);
		}
		else {
			// Without a world drag, the drag goes to the pressed UI frame, if there is one.
			if (this.ui.mouseDownUIFrame != null) {
				this.ui.mouseDownUIFrame.mouseDragged(this.ui.rootFrame, this.ui.uiViewport, coords.x, coords.y);
			}
		}
		return false;
	}

	/**
	 * Handles a release: completes frame clicks, finishes a drag selection, or selects the clicked unit (with shift
	 * toggling and double-click or control type-select).
	 */
	public boolean touchUp(final int screenX, final int screenY, final float glY, final int button) {
		flushScriptSelection();
		// The side buttons act only on press, in touchDown.
		if ((button == Buttons.BACK) || (button == Buttons.FORWARD)) {
			return false;
		}
		// On the score screen a click completes only when the release lands on the pressed frame;
		// here the sound plays before onClick.
		if (this.ui.scoreScreen.isVisible() && (this.ui.mouseDownUIFrame != null)) {
			Vector2 coords = MeleeUI.screenCoordsVector.set(screenX, screenY);
			this.ui.uiViewport.unproject(coords);
			final UIFrame frame = this.ui.rootFrame.touchUp(coords.x, coords.y, button);
			final ClickableFrame mouseDownFrame = this.ui.mouseDownUIFrame;
			this.ui.mouseDownUIFrame = null;
			mouseDownFrame.mouseUp(this.ui.rootFrame, this.ui.uiViewport);
			if (frame == mouseDownFrame) {
				final String soundKey = mouseDownFrame.getSoundKey();
				if (soundKey != null) {
					this.ui.war3MapViewer.getUiSounds().getSound(soundKey).play(this.ui.uiScene.audioContext, 0, 0, 0);
				}
				mouseDownFrame.onClick(button);
				frameClick(mouseDownFrame);
			}
			frameMouseUp(mouseDownFrame);
			return true;
		}
		if (!this.ui.userControlEnabled) {
			return false;
		}
		Vector2 coords = MeleeUI.screenCoordsVector.set(screenX, screenY);
		this.ui.uiViewport.unproject(coords);
		final UIFrame frame = this.ui.rootFrame.touchUp(coords.x, coords.y, button);
		final ClickableFrame mouseDownFrame = this.ui.mouseDownUIFrame;
		if (mouseDownFrame != null) {
			// A click needs the release over the same frame that got the press; mouseUp and the
			// sink's up event go out either way.
			if (frame == mouseDownFrame) {
				mouseDownFrame.onClick(button);
				frameClick(mouseDownFrame);
				final String soundKey = mouseDownFrame.getSoundKey();
				if (soundKey != null) {
					this.ui.war3MapViewer.getUiSounds().getSound(soundKey).play(this.ui.uiScene.audioContext, 0, 0, 0);
				}
			}
			mouseDownFrame.mouseUp(this.ui.rootFrame, this.ui.uiViewport);
			frameMouseUp(mouseDownFrame);
		}
		else if (this.ui.draggingMouseButton == Buttons.LEFT) {
			if (!this.ui.dragSelectPreviewUnits.isEmpty()) {
				// The flag tested by isSelectionOn(1) gates both box selection and click selection
				// below.
				if (this.ui.allowDrag && this.ui.isSelectionOn(1)) {
					// prefer the local player's non-building units; otherwise take everything in the box
					final List<RenderWidget> newUnits = new ArrayList<>();
					boolean dragSelectedAnyOwnedUnits = false;
					for (final RenderUnit unit : this.ui.dragSelectPreviewUnits) {
						if (this.ui.unitView.unit(unit) && (this.ui.unitView.ownerIndex() == this.ui.war3MapViewer.getLocalPlayerIndex())
								&& !this.ui.unitView.isBuilding()) {
							newUnits.add(unit);
							dragSelectedAnyOwnedUnits = true;
						}
					}
					if (!dragSelectedAnyOwnedUnits) {
						newUnits.addAll(this.ui.dragSelectPreviewUnits);
					}
					// Shift merges the old selection into the box result without duplicates.
					if (isShiftDown()) {
						for (final RenderUnit u : this.ui.selectedUnits) {
							if (!newUnits.contains(u)) {
								newUnits.add(u);
							}
						}
					}
					this.ui.war3MapViewer.clearUnitMouseOverHighlight();
					// doSelectUnit gets the list unsorted; selectWidgets then sorts it in place
					// and applies at most 24 units.
					this.ui.war3MapViewer.doSelectUnit(newUnits);
					selectWidgets(newUnits);
				}
				this.ui.dragSelectPreviewUnits.clear();
			}
			else {
				// A left click with no drag preview selects the widget under the pointer, picked
				// again at release.
				if (this.ui.allowDrag && this.ui.isSelectionOn(1) && (button == Buttons.LEFT)) {
					updateMouseOverUnit(screenX, glY);
					if (this.ui.mouseOverUnit != null) {
						if (isUnitSelectable(this.ui.mouseOverUnit)) {
							final long time = System.currentTimeMillis();
							final List<RenderWidget> newUnits = new ArrayList<>();
							boolean isAllowOrder = false;
							final boolean shiftPressed = isShiftDown();
							// control-click or a double-click on the same unit within 500 ms selects nearby units of its type
							final boolean controlPressed = isControlDown()
									|| (((time - this.lastUnitClickTime) < 500) && (this.ui.mouseOverUnit == this.lastClickUnit));
							// Shift starts from the current selection so the click toggles;
							// without shift, clicking a unit that is already selected marks it for
							// the re-selection report below.
							if (shiftPressed) {
								newUnits.addAll(this.ui.selectedUnits);
							}
							else {
								if (this.ui.mouseOverUnit instanceof RenderUnit) {
									if (this.ui.selectedUnits.contains(this.ui.mouseOverUnit)) {
										isAllowOrder = true;
									}
								}
							}
							if ((this.ui.mouseOverUnit instanceof RenderUnit) && controlPressed) {
								processSelectNearbyUnits(newUnits, shiftPressed, (RenderUnit) this.ui.mouseOverUnit);
							}
							else {
								processClickSelect(newUnits, shiftPressed, this.ui.mouseOverUnit);
							}
							this.ui.war3MapViewer.doSelectUnit(newUnits);
							selectWidgets(newUnits);
							if (isAllowOrder) {
								// clicking an already selected unit reports it as selected again
								if (this.ui.selectedUnits.contains(this.ui.mouseOverUnit)) {
									this.ui.unitOrderListener.selectUnits(new int[0], new int[] { ((RenderUnit) this.ui.mouseOverUnit).getSimulationUnit().getHandleId() });
								}
							}

							// Recorded only after a selectable hit, so a click on empty ground
							// leaves the double-click window as it was.
							this.lastUnitClickTime = time;
							this.lastClickUnit = this.ui.mouseOverUnit;
						}
					}
				}
			}
		}
		// Press and drag state are cleared at every release, even one that hit nothing.
		this.ui.mouseDownUIFrame = null;
		this.ui.draggingMouseButton = -1;
		this.ui.allowDrag = false;
		return false;
	}

	/**
	 * Updates the panel tooltip for a UI point: loads the tip under it when it changed (or when forced) and hides
	 * the tooltip when there is none.
	 */
	public void updatePanelTip(final float x, final float y, final boolean force) {
		// Example: staying on tip 3 returns early; moving to no tip hides the tooltip once; a tip
		// that fails to load also hides it. force reloads the same tip.
		final int oldTip = this.ui.hoveredPanelTip;
		final int newTip = this.ui.tooltips.panelTipAt(x, y);
		this.ui.hoveredPanelTip = newTip;
		if (newTip != -1) {
			if ((newTip == oldTip) && !force) {
				return;
			}
			if (!this.ui.tooltips.loadPanelTip(newTip)) {
				this.ui.tooltipFrame.setVisible(false);
			}
		}
		else if (oldTip != -1) {
			this.ui.tooltipFrame.setVisible(false);
		}
	}

	public void worldToScreen(float[] input, float[] result) {
		// Projects through the world camera using the shared MeleeUI scratch vectors; input must
		// hold x, y and z, and result gets x and y only.
		MeleeUI.clickLocationTemp.set(input[0], input[1], input[2]);
		final Camera camera = this.ui.war3MapViewer.worldScene.camera;
		camera.worldToScreen(MeleeUI.screenCoordsVector, MeleeUI.clickLocationTemp);
		result[0] = MeleeUI.screenCoordsVector.x;
		result[1] = MeleeUI.screenCoordsVector.y;
	}

	public static boolean isSelectionVoiced(final int selectionOwner, final int localPlayer, final int maxPlayers) {
		// The local player's own units always voice, and so do units of player index maxPlayers -
		// 1, for example index 15 when maxPlayers is 16.
		return (selectionOwner == localPlayer) || (selectionOwner == (maxPlayers - 1));
	}

	/**
	 * Overload for render units, answered by the unit view; a unit the view cannot describe counts
	 * as not controlled. Java chooses it whenever the argument's static type is RenderUnit, and
	 * the CUnit overload for simulation units.
	 */
	private boolean isControlledByLocalPlayer(final RenderUnit unit) {
		return this.ui.unitView.unit(unit) && this.ui.unitView.isControlledByLocal();
	}

	private final class SelectionHarvestsTreeFilter implements CWidgetFilterFunction {

		/** Whether a selected unit of the local player has a harvest ability that can target the widget. */
		@Override
		public boolean call(final CWidget input) {
			// Only units owned by the local player count, not units under shared control. A unit
			// counts on the first harvest ability that accepts the widget as a smart target.
			SimThreadGuard.assertSim();
			for (final RenderUnit renderUnit : MeleeUIInput.this.ui.selectedUnits) {
				if (renderUnit.getSimulationUnit().getPlayerIndex() != MeleeUIInput.this.ui.war3MapViewer.getLocalPlayerIndex()) {
					continue;
				}
				for (final CAbility ability : renderUnit.getSimulationUnit().getAbilities()) {
					if ((ability instanceof CAbilityHarvest) || (ability instanceof CAbilityWispHarvest)) {
						final CWidgetAbilityTargetCheckReceiver receiver = CWidgetAbilityTargetCheckReceiver.INSTANCE
								.reset();
						ability.checkCanTarget(MeleeUIInput.this.ui.war3MapViewer.simulation, renderUnit.getSimulationUnit(),
								MeleeUIInput.this.ui.localPlayer.getId(), MeleeUICommands.ORDER_SMART, false, input, receiver);
						if (receiver.getTarget() != null) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	final class MultiSelectUnitStateListener implements CUnitStateListener {

		private final RenderUnit sourceUnit;
		/**
		 * Position in multiSelectUnitStateListeners and in selectedUnitFrames; lowered when an
		 * earlier listener is removed.
		 */
		private int index;
		/**
		 * Set by dispose, so state actions that run afterwards do nothing.
		 */
		private boolean disposed = false;
		/** Coalesces this listener's state updates per step. */
		private final OncePerStep sent = new OncePerStep(7);

		public MultiSelectUnitStateListener(final RenderUnit sourceUnit, final int index) {
			this.sourceUnit = sourceUnit;
			this.index = index;
		}

		@Override
		public void abilitiesChanged() {
		}

		@Override
		public void attacksChanged() {
		}

		public void dispose() {
			// Detaches from the unit; presentSelection calls it for every listener when the
			// selection changes.
			this.sourceUnit.getSimulationUnit().removeStateListener(this);
			this.disposed = true;
		}

		@Override
		public void heroStatsChanged() {
		}

		@Override
		public void hideStateChanged() {
			// a unit hidden from the local player leaves the selection
			MeleeUIInput.this.ui.unitStateChanged(this.sent, 2, () -> {
				// The action rechecks disposal and asks the view itself, so it does nothing for a
				// listener disposed by then or a unit the view cannot describe.
				if (this.disposed || !MeleeUIInput.this.ui.unitView.unit(this.sourceUnit) || !MeleeUIInput.this.ui.unitView.isHiddenFromLocal()) {
					return;
				}
				removeSourceUnitFromSelection();
			});
		}

		@Override
		public void inventoryChanged() {
		}

		@Override
		public void lifeChanged() {
			// Life updates also detect death, which takes the unit out of the selection.
			MeleeUIInput.this.ui.unitStateChanged(this.sent, 0, () -> showLife());
		}

		@Override
		public void manaChanged() {
			MeleeUIInput.this.ui.unitStateChanged(this.sent, 1, () -> {
				if (this.disposed || !MeleeUIInput.this.ui.unitView.unit(this.sourceUnit)) {
					return;
				}
				// Updates the mana bar of this listener's icon.
				MeleeUIInput.this.ui.selectedUnitFrames[this.index].setManaRatioRemaining(MeleeUIInput.this.ui.unitView.manaRatio());
			});
		}

		@Override
		public void ordersChanged() {
		}

		@Override
		public void queueChanged() {
		}

		@Override
		public void rallyPointChanged() {
		}

		@Override
		public void upgradesChanged() {
		}

		@Override
		public void waypointsChanged() {
		}

		private void removeSourceUnitFromSelection() {
			// The unit is removed from the selection, then List.remove(int) drops this listener at
			// its index; later listeners shift down one place, so their indices are lowered to
			// match. Example: removing index 1 from [L0, L1, L2] leaves L2 at position 1 with
			// index 1.
			MeleeUIInput.this.ui.selectedUnits.remove(this.sourceUnit);
			MeleeUIInput.this.ui.war3MapViewer.doUnselectUnit(this.sourceUnit);
			MeleeUIInput.this.multiSelectUnitStateListeners.remove(this.index);
			for (int i = this.index; i < MeleeUIInput.this.multiSelectUnitStateListeners.size(); i++) {
				MeleeUIInput.this.multiSelectUnitStateListeners.get(i).index--;
			}
			dispose();

			MeleeUIInput.this.ui.infoPanel.reloadSelectedUnitUI(MeleeUIInput.this.ui.selectedUnit);
		}

		private void showLife() {
			if (this.disposed || !MeleeUIInput.this.ui.unitView.unit(this.sourceUnit)) {
				return;
			}
			// a dead unit leaves the selection
			if (MeleeUIInput.this.ui.unitView.isDead()) {
				removeSourceUnitFromSelection();
			}
			else {
				MeleeUIInput.this.ui.selectedUnitFrames[this.index].setLifeRatioRemaining(MeleeUIInput.this.ui.unitView.lifeRatio());
			}
		}
	}

	private final class MagnetUnitFilter implements CWidgetFilterFunction {
		/** Set by reset(): true when the selection holds a unit the local player controls. */
		private boolean ownOnly;

		/**
		 * Candidates for the finger magnet pick: selectable units that are not gold mines, limited to units the local
		 * player controls when the selection holds one.
		 */
		@Override
		public boolean call(final CWidget input) {
			SimThreadGuard.assertSim();
			// The render peer decides: anything without a RenderUnit peer, or not selectable, is
			// rejected before the cast to CUnit below.
			final RenderWidget renderPeer = MeleeUIInput.this.ui.war3MapViewer.getRenderPeer(input);
			if (!(renderPeer instanceof RenderUnit) || !isUnitSelectable(renderPeer)) {
				return false;
			}
			if (this.ownOnly && !isControlledByLocalPlayer((RenderUnit) renderPeer)) {
				return false;
			}
			for (final CAbility ability : ((CUnit) input).getAbilities()) {
				// Gold mines, plain or overlaid, are never magnet targets, so a finger near a mine
				// does not snap onto it.
				if ((ability instanceof CAbilityGoldMinable) || (ability instanceof CAbilityOverlayedMine)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Called before each pick; it recomputes ownOnly from the current selection and returns
		 * this so it can be passed directly.
		 */
		public MagnetUnitFilter reset() {
			this.ownOnly = false;
			for (final RenderUnit unit : MeleeUIInput.this.ui.selectedUnits) {
				if (isControlledByLocalPlayer(unit)) {
					this.ownOnly = true;
					break;
				}
			}
			return this;
		}
	}

	private final class AnyTargetableUnitFilter implements PickCache.SameWithinFrame {
		@Override
		public boolean call(final CWidget target2) {
			// A widget with no render peer is judged from the simulation directly, which needs the
			// simulation thread; with a peer, units untargetable by the local player are rejected,
			// and dead widgets are rejected in both cases.
			final RenderWidget render = MeleeUIInput.this.ui.war3MapViewer.getRenderPeer(target2);
			if (render == null) {
				SimThreadGuard.assertSim();
				return !target2.isDead();
			}
			else if ((render instanceof RenderUnit) && isUntargetableByLocal((RenderUnit) render)) {
				return false;
			}
			return !isDead(render);
		}
	}

	private final class AnyClickableUnitFilter implements PickCache.SameWithinFrame {
		@Override
		public boolean call(final CWidget widget) {
			// Accepts exactly the widgets that isUnitSelectable accepts, judged through their
			// render peers.
			return isUnitSelectable(MeleeUIInput.this.ui.war3MapViewer.getRenderPeer(widget));
		}
	}
}
