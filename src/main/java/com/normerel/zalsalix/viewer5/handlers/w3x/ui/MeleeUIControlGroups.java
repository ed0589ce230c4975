/*
 * Keeps the melee HUD's ten control groups, its seven-slot hero bar and its idle worker button in
 * step with the simulation, reading and writing state that lives on the owning MeleeUI
 * (controlGroups, selectedUnits, idleWorkers, heroBar, idleWorkerIcon). Group slots, hero buttons
 * or hotkeys, idle worker clicks and town hall jumps become selections through
 * ui.input.selectWidgets followed by war3MapViewer.doSelectUnit. A repeat press within 400 ms also
 * moves the camera. createHeroBar must run before updateHeroBar and updateIdleWorkers, which use
 * the created frames without null checks, and those two refresh the buttons from heroes and units
 * on each call. unitAttacked records a start time per hero, and the minimap blink check and the
 * button tint read it back, dropping alerts that expired or whose hero died.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.input.touch.TouchHudGeometry;
import com.normerel.zalsalix.input.touch.TouchHudLayout;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SingleStringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.IconUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.SimThreadGuard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.MultiSelectionIconListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Control groups, the hero bar (with hero attack alerts) and the idle worker
 * button of the melee HUD.
 */
final class MeleeUIControlGroups {
	/**
	 * assignControlGroup grows ui.controlGroups to this many lists, and
	 * assignFirstFreeControlGroup scans this many bar slots.
	 */
	private static final int CONTROL_GROUP_COUNT = 10;
	/** A second press of the same group or hero within this window jumps the camera. */
	private static final long CONTROL_GROUP_DOUBLE_PRESS_MILLIS = 400;

	/**
	 * heroBarIcons has this length, and updateHeroBar caps heroBarUnits at it.
	 */
	private static final int HERO_BAR_SIZE = 7;
	/** Default number of hero buttons reserved for local heroes. */
	static final int HERO_HOTKEYS = 3;

	/** How long a press must be held to select all idle workers. */
	private static final long IDLE_WORKER_HOLD_MILLIS = 500;
	/** How long an attacked hero stays alerted. */
	private static final long HERO_ALERT_MILLIS = 2900;
	/** The minimap alert blinks with this period, shown for the first part of it. */
	private static final long HERO_ALERT_MINIMAP_PERIOD = 635;
	private static final long HERO_ALERT_MINIMAP_SHOWN = 300;
	/** The hero button is tinted within [START, END) of each period. */
	private static final long HERO_ALERT_BUTTON_PERIOD = 1000;
	private static final long HERO_ALERT_BUTTON_START = 100;
	private static final long HERO_ALERT_BUTTON_END = 600;
	/**
	 * Applied to the second and third colour channels of the icon while the alert pulse is on; the
	 * first and the alpha stay at 1.
	 */
	private static final float HERO_ALERT_TINT = 0.25f;
	/** Number overlay size, as a fraction of the button size. */
	private static final float HERO_POINTS_OVERLAY_RATIO = 0.44f;
	private static final float HERO_POINTS_FONT_RATIO = 0.25f;

	/**
	 * Owning HUD; group lists, selection, idle workers and the hero bar frames live on it and are
	 * read and written directly.
	 */
	final MeleeUI ui;

	public MeleeUIControlGroups(MeleeUI ui) {
		this.ui = ui;
	}

	/**
	 * Returns a read-only view of the stored list, so later edits to the group show through it.
	 * Returns an empty list for a group number the lazily grown list does not reach yet, which is
	 * the case before any assignment.
	 */
	public List<RenderUnit> getControlGroup(final int groupNumber) {
		if (groupNumber >= ui.controlGroups.size()) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(ui.controlGroups.get(groupNumber));
	}

	/** Whether the minimap alert blink for the hero is in its shown phase. */
	public boolean isHeroAlertMinimapShown(final CUnit unit) {
		// Reading the alert time also drops an alert that expired or whose hero died, so this
		// check clears stale entries as a side effect.
		final long elapsed = heroAlertTime(unit, System.currentTimeMillis());
		// Example with a 635 ms period: elapsed 700 gives phase 65, which is shown; elapsed 1000
		// gives phase 365, which is hidden.
		return (elapsed >= 0) && ((elapsed % HERO_ALERT_MINIMAP_PERIOD) < HERO_ALERT_MINIMAP_SHOWN);
	}

	/**
	 * Stores the local player's selected units in the group, replacing its
	 * contents unless adding.
	 */
	public void assignControlGroup(final int groupNumber, final boolean append) {
		// The lists are created on first assignment so that the get below is in range for group
		// numbers 0 to 9.
		while (ui.controlGroups.size() < CONTROL_GROUP_COUNT) {
			ui.controlGroups.add(new ArrayList<>());
		}

		// The stored list is edited in place, so views handed out earlier by getControlGroup see
		// the new content.
		final List<RenderUnit> selection = ui.controlGroups.get(groupNumber);
		if (!append) {
			selection.clear();
		}

		// Only units owned by the local player are stored, and the contains check keeps an append
		// from adding a unit that is already in the group.
		for (final RenderUnit unit : ui.selectedUnits) {
			if (!selection.contains(unit) && (unit.getSimulationUnit().getPlayerIndex() == ui.war3MapViewer
					.getLocalPlayerIndex())) {
				selection.add(unit);
			}
		}
	}

	/**
	 * Maps any other slot to its group through ControlGroupBar.groupOfSlot and assigns it. For
	 * those slots the click sound plays every time, while slot 11 plays it only when a free group
	 * was found.
	 */
	public void assignControlGroupSlot(final int slot, final boolean append) {
		// slot 11 picks the first group without living units
		if (slot == 11) {
			if (assignFirstFreeControlGroup()) {
				playInterfaceClick();
			}
			return;
		}
		assignControlGroup(ControlGroupBar.groupOfSlot(slot), append);
		playInterfaceClick();
	}

	/**
	 * Builds the hero bar: 7 hero buttons with hp and mana bars, skill point
	 * overlays and optional glows, plus the idle worker button.
	 */
	public void createHeroBar() {
		// The bar is created and stored on ui before the buttons, because every hero button, glow
		// and the idle worker button is added to it.
		final SimpleFrame heroBar = (SimpleFrame) ui.rootFrame.createSimpleFrame("SmashHeroBar", ui.rootFrame,
				0);
		ui.heroBar = heroBar;
		// Hero buttons react only to a completed click. Press and release do nothing, and the
		// click index is the button's slot in heroBarIcons.
		final MultiSelectionIconListener listener = new MultiSelectionIconListener() {
			@Override
			public void multiSelectIconPress(int iconIndex) {
			}

			@Override
			public void multiSelectIconRelease(int iconIndex) {
			}

			@Override
			public void multiSelectIconClicked(int iconIndex) {
				heroBarClicked(iconIndex);
			}
		};

		// Button edge converted from 0.038 through GameUI.convertY. The bars are 0.175 of it tall
		// and sit 0.02 of it below the frame above them.
		final float size = GameUI.convertY(ui.uiViewport, 0.038f);
		final BitmapFont pointsFont = ui.rootFrame.generateFont(0.0095f);
		// Read once for all seven buttons; when it is null, no button gets a glow frame.
		final String pointsModel = ui.rootFrame.hasSkinField("HeroBarPointModel")
				? ui.rootFrame.getSkinField("HeroBarPointModel")
				: null;
		for (int i = 0; i < HERO_BAR_SIZE; i++) {
			final HeroBarIcon icon = new HeroBarIcon("SmashHeroButton", heroBar, listener, i);
			final TextureFrame backdrop = new TextureFrame("SmashHeroButtonBackdrop", icon, false,
					new Vector4Definition(0, 1, 0, 1));
			// hp and mana bars stacked below the button
			final SimpleStatusBarFrame hpBar = new SimpleStatusBarFrame("SmashHeroHpBar" + i, heroBar, true,
					true, 3);
			hpBar.getBarFrame().setTexture("SimpleHpBarConsole", ui.rootFrame);
			hpBar.getBorderFrame().setTexture("Textures\\Black32.blp", ui.rootFrame);
			hpBar.setWidth(size);
			hpBar.setHeight(0.175f * size);
			// The hp bar hangs under the backdrop and the mana bar under the hp bar, so both
			// follow the button when it is re-anchored.
			hpBar.addSetPoint(new SetPoint(FramePoint.TOP, backdrop, FramePoint.BOTTOM, 0, -0.02f * size));
			final SimpleStatusBarFrame manaBar = new SimpleStatusBarFrame("SmashHeroManaBar" + i, heroBar, true,
					true, 3);
			manaBar.getBarFrame().setTexture("SimpleManaBarConsole", ui.rootFrame);
			manaBar.getBorderFrame().setTexture("Textures\\Black32.blp", ui.rootFrame);
			manaBar.setWidth(size);
			manaBar.setHeight(0.175f * size);
			manaBar.addSetPoint(new SetPoint(FramePoint.TOP, hpBar, FramePoint.BOTTOM, 0, -0.02f * size));
			manaBar.getBarFrame().setColor(0, 0, 1, 1);
			icon.set(backdrop, hpBar, manaBar);
			backdrop.addSetPoint(new SetPoint(FramePoint.CENTER, icon, FramePoint.CENTER, 0, 0));
			icon.setWidth(size);
			icon.setHeight(size);
			backdrop.setWidth(size);
			backdrop.setHeight(size);
			// skill point number overlay in the bottom right corner
			final TextureFrame points = new TextureFrame("SmashHeroButtonNumberOverlay" + i, icon, true, null);
			points.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, backdrop, FramePoint.BOTTOMRIGHT, 0, 0));
			points.setWidth(size * HERO_POINTS_OVERLAY_RATIO);
			points.setHeight(size * HERO_POINTS_OVERLAY_RATIO);
			points.setTexture("CommandButtonNumberOverlay", ui.rootFrame);
			final SingleStringFrame pointsText = new SingleStringFrame("SmashHeroButtonNumberOverlayText" + i,
					points, Color.WHITE, TextJustify.CENTER, TextJustify.MIDDLE, pointsFont);
			// The text fills the whole overlay, so it stays centred in the corner badge at any
			// size.
			pointsText.setSetAllPoints(true);
			// optional glow model behind the button, when the skin defines one
			SpriteFrame glow = null;
			if (pointsModel != null) {
				glow = (SpriteFrame) ui.rootFrame.createFrameByType("SPRITE", "SmashHeroButtonGlow" + i,
						heroBar, "", 0);
				glow.addSetPoint(new SetPoint(FramePoint.CENTER, backdrop, FramePoint.CENTER, 0, 0));
				ui.rootFrame.setSpriteFrameModel(glow, pointsModel);
				glow.setWidth(size);
				glow.setHeight(size);
				// Drawn behind the button and kept hidden at creation.
				glow.setZDepth(-1);
				glow.setVisible(false);
			}
			// The overlay, its text and the glow are handed to the icon. The overlay and text
			// start hidden, and updateHeroBar passes the skill point count through setSkillPoints
			// on each refresh.
			icon.setSkillPointFrames(points, pointsText, glow);
			points.setVisible(false);
			pointsText.setVisible(false);
			heroBar.add(icon);
			// The glow is added to the bar as a sibling of the button, not as its child.
			if (glow != null) {
				heroBar.add(glow);
			}
			// Buttons stay hidden until updateHeroBar puts a hero in their slot.
			icon.setVisible(false);
			heroBarIcons[i] = icon;
		}
		// The idle worker button shares the bar, the size and the number font. anchorHeroBar then
		// places every button from the touch HUD layout.
		ui.idleWorkerIcon = createIdleWorkerButton(heroBar, size, pointsFont);
		anchorHeroBar();
	}

	/**
	 * Dragging in the group bar marks the dragged slot, and releasing outside
	 * the column clears the group.
	 */
	public void dragControlGroupSlot(final int slot, final int x, final int y, final boolean released) {
		// Without an installed touch router there is no bar, and drags are ignored.
		final ControlGroupBar bar = getControlGroupBar();
		if (bar == null) {
			return;
		}
		// A negative slot means nothing is dragged, so outside can only be true for a real slot
		// away from the column. Example: slot 3 released away from the column clears the mark and
		// empties the group of slot 3.
		final boolean outside = (slot >= 0) && !bar.overColumn(x, y);
		// While the press is held, the dragged slot is marked; on release or with no slot, the
		// mark is reset to -1.
		bar.setDragged(((slot >= 0) && !released) ? slot : -1, outside);
		if (released && outside) {
			final int group = ControlGroupBar.groupOfSlot(slot);
			// A group whose list was never created has nothing to clear, so no sound plays.
			if (group < ui.controlGroups.size()) {
				ui.controlGroups.get(group).clear();
				playInterfaceClick();
			}
		}
	}

	/** Lazily creates the touch control group bar; null without a touch router. */
	public ControlGroupBar getControlGroupBar() {
		// Built once on first use while a router is installed. Later calls return the same bar
		// without checking the router again.
		if ((controlGroupBar == null) && (TouchInputRouter.installedRouter() != null)) {
			final String bgPath = ui.rootFrame.trySkinField("UpperMenuButtonTexture");
			// The viewer and ui values are passed as method references, so the bar can read
			// current values when it uses them instead of a snapshot.
			controlGroupBar = new ControlGroupBar(ui.uiViewport, ui.war3MapViewer::isPackageInterface,
					ui::arenaSchemeOn, ui::arenaTopLimit, ui::consoleRightTop,
					bgPath == null ? null : ui.rootFrame.loadTexture(bgPath),
					ui.rootFrame.loadTexture("ReplaceableTextures\\CommandButtons\\BTNSkillz.blp"),
					ui.rootFrame.generateFont(0.0100f));
		}
		return controlGroupBar;
	}

	/**
	 * Returns null for slots outside 0 to 6, and also before createHeroBar has filled the array.
	 */
	public HeroBarIcon getHeroBarIcon(final int slot) {
		if ((slot < 0) || (slot >= HERO_BAR_SIZE)) {
			return null;
		}
		return heroBarIcons[slot];
	}

	/**
	 * A hero button press: uses the active command on the hero, or selects
	 * the hero; a quick second press on the same hero jumps the camera to it.
	 */
	public boolean heroButtonPressed(final CUnit unit) {
		CUnit heroUnit = unit;
		final int heroHandle = (heroUnit == null) ? -1 : heroUnit.getHandleId();
		final RenderUnit hero = (heroUnit == null) ? null : ui.war3MapViewer.getRenderPeer(heroUnit);
		// A null unit, a unit without a render peer or a dead hero returns false, so the press
		// counts as unhandled.
		if ((hero == null) || heroUnit.isDead()) {
			return false;
		}
		// An active command takes priority: the hero becomes its target, with the current shift
		// state passed along, and the selection is left unchanged.
		if (ui.activeCommand != null) {
			ui.commands.useActiveCommandOnUnit(MeleeUIInput.isShiftDown(), hero);
			return true;
		}
		// with selection disabled by script the press is consumed without
		// changing the selection
		if (!ui.war3MapViewer.scriptUiState.isSelectionEnabled()) {
			return true;
		}
		// Handle and time are recorded on every accepted press. Example: presses at 0 and 300 ms
		// on the same hero jump the camera, while presses at 0 and 450 ms do not.
		final long now = System.currentTimeMillis();
		final boolean doubleTap = (heroHandle == lastHeroBarPressed)
				&& ((now - lastHeroBarPressMillis) < CONTROL_GROUP_DOUBLE_PRESS_MILLIS);
		lastHeroBarPressed = heroHandle;
		lastHeroBarPressMillis = now;

		// As in every selection path here, the input layer is told first and the viewer second.
		final List<RenderWidget> selected = Arrays.asList(hero);
		ui.input.selectWidgets(selected);
		ui.war3MapViewer.doSelectUnit(selected);
		ui.arenaHeroButtonPressed(heroUnit);
		if (doubleTap) {
			ui.cameraManager.jumpTo(heroUnit.getX(), heroUnit.getY());
		}
		return true;
	}

	/**
	 * The hotkey index is used directly as the bar slot; an index past the filled slots returns
	 * false.
	 */
	public boolean heroHotkeyPressed(final int hotkeyIndex) {
		return heroBarClicked(hotkeyIndex);
	}

	/**
	 * A click selects the next idle worker and jumps the camera to it; a held
	 * press or a press with control down selects all idle workers.
	 */
	public void idleWorkerClicked(final boolean hold) {
		// Nothing happens with no idle workers or while a script has disabled selection.
		if (ui.idleWorkers.isEmpty() || !ui.war3MapViewer.scriptUiState.isSelectionEnabled()) {
			return;
		}
		// All idle workers that have a render peer are selected at once, without moving the
		// camera.
		if (hold || MeleeUIInput.isControlDown()) {
			final List<RenderWidget> selected = new ArrayList<>();
			for (final CUnit unit : ui.idleWorkers) {
				final RenderUnit renderPeon = ui.war3MapViewer.getRenderPeer(unit);
				if (renderPeon != null) {
					selected.add(renderPeon);
				}
			}
			ui.input.selectWidgets(selected);
			ui.war3MapViewer.doSelectUnit(selected);
			return;
		}
		// Advances one step and wraps. Example with 3 workers: a cycle value of 2 moves to index
		// 0. The index survives the rebuilds done by updateIdleWorkers, so after a rebuild it may
		// land on a different worker.
		idleWorkerCycle = (idleWorkerCycle + 1) % ui.idleWorkers.size();
		final CUnit unit = ui.idleWorkers.get(idleWorkerCycle);
		final RenderUnit renderPeon = ui.war3MapViewer.getRenderPeer(unit);
		// A worker without a render peer ends the click without a selection, but the cycle index
		// has already moved on.
		if (renderPeon == null) {
			return;
		}
		final List<RenderWidget> selected = Arrays.asList(renderPeon);
		ui.input.selectWidgets(selected);
		ui.war3MapViewer.doSelectUnit(selected);
		ui.cameraManager.jumpTo(unit.getX(), unit.getY());
	}

	/**
	 * Jumps the camera to the local player's next finished town hall, in
	 * handle id order, wrapping around to the first.
	 */
	public boolean jumpToNextTownHall() {
		// first tracks the lowest handle among matching halls, and next the lowest handle above
		// the last one jumped to. When no hall is above it, the search wraps to first. Example:
		// halls 5, 9 and 12 with last 9 pick 12, and then with last 12 pick 5.
		CWidget next = null;
		CWidget first = null;
		for (final CUnit unit : ui.war3MapViewer.simulation.getUnits()) {
			if ((unit.getPlayerIndex() == ui.war3MapViewer.getLocalPlayerIndex()) && !unit.isDead()
					&& !unit.isHidden() && !unit.isConstructing() && unit.isUnitType(CUnitTypeJass.TOWNHALL)) {
				if ((first == null) || (unit.getHandleId() < first.getHandleId())) {
					first = unit;
				}
				if ((unit.getHandleId() > lastTownHallHandleId)
						&& ((next == null) || (unit.getHandleId() < next.getHandleId()))) {
					next = unit;
				}
			}
		}
		if (next == null) {
			next = first;
		}
		if (next == null) {
			return false;
		}
		// Remembered so that the next call continues after this hall.
		lastTownHallHandleId = next.getHandleId();
		ui.cameraManager.jumpTo(next.getX(), next.getY());
		return true;
	}

	/**
	 * Recomputes screen bounds for each created hero button and for the idle worker button. The
	 * null checks let this run before createHeroBar.
	 */
	public void positionHeroBar() {
		for (final HeroBarIcon button : heroBarIcons) {
			if (button != null) {
				button.positionBounds(ui.rootFrame, ui.uiViewport);
			}
		}
		if (ui.idleWorkerIcon != null) {
			ui.idleWorkerIcon.positionBounds(ui.rootFrame, ui.uiViewport);
		}
	}

	/**
	 * Returns the touch bar slot under the point, or -1 when there is no touch bar.
	 */
	public int touchOverlaySlotAt(final int bx, final int by) {
		final ControlGroupBar bar = getControlGroupBar();
		return bar == null ? -1 : bar.slotAt(bx, by);
	}

	/**
	 * A hero attacked by a non-passive other player starts an alert when it is
	 * the local player's or shared with the local player.
	 */
	public void unitAttacked(final CUnit unit, final CUnit unit2) {
		// Only non-illusion heroes hit by a unit of another player start an alert. A null unit2 or
		// a unit2 of the same player starts nothing.
		if (!unit.isHero() || unit.isIllusion() || (unit2 == null)
				|| (unit2.getPlayerIndex() == unit.getPlayerIndex())) {
			return;
		}
		final CBasePlayer owner = ui.war3MapViewer.simulation.getPlayer(unit.getPlayerIndex());
		final int localIndex = ui.localPlayer.getId();
		// Skipped when the owner is passive toward unit2's player, or when the hero is neither the
		// local player's nor shared with the local player.
		if (owner.hasAlliance(unit2.getPlayerIndex(), CAllianceType.PASSIVE)
				|| ((owner.getId() != localIndex) && !owner.hasAlliance(localIndex, CAllianceType.SHARED_CONTROL))) {
			return;
		}
		final long now = System.currentTimeMillis();
		final Long started = heroAlertStarts.get(unit);
		// A running alert is not restarted, so repeated hits within 2900 ms keep the original
		// blink phase; a hit after expiry starts a new one.
		if ((started == null) || (now - started) >= HERO_ALERT_MILLIS) {
			heroAlertStarts.put(unit, now);
		}
	}

	public void updateHeroBar() {
		// local heroes first, then the heroes of players sharing control
		heroBarUnits.clear();
		// Local heroes fill the slots in order, skipping heroes flagged to hide from the bar.
		for (final CUnit hero : ui.localPlayer.getHeroes()) {
			if (heroBarUnits.size() >= HERO_BAR_SIZE) {
				break;
			}
			if (!hero.isHideHeroBar()) {
				heroBarUnits.add(hero);
			}
		}
		final int localIndex = ui.localPlayer.getId();
		// Padding happens once, on the first shared hero found. Example: one local hero with 3
		// reserved buttons gives [hero, null, null, shared...]. The null entries keep those
		// buttons hidden.
		boolean alliesPadded = false;
		for (int i = 0; i < ui.war3MapViewer.getGameData().getMaxPlayers(); i++) {
			final CPlayer player = ui.war3MapViewer.simulation.getPlayer(i);
			// Only other players granting the local player shared control add their heroes.
			if ((i == localIndex) || !player.hasAlliance(localIndex, CAllianceType.SHARED_CONTROL)) {
				continue;
			}
			for (final CUnit hero : player.getHeroes()) {
				if (hero.isHideHeroBar()) {
					continue;
				}
				// shared heroes start after the reserved local buttons
				if (!alliesPadded) {
					alliesPadded = true;
					while (heroBarUnits.size() < Math.min(reservedLocalHeroButtons, HERO_BAR_SIZE)) {
						heroBarUnits.add(null);
					}
				}
				if (heroBarUnits.size() < HERO_BAR_SIZE) {
					heroBarUnits.add(hero);
				}
			}
		}
		final long now = System.currentTimeMillis();
		// In arena mode every button is hidden. The bar's own visibility is passed on to
		// setSkillPoints.
		final boolean arena = ui.arenaBarActive();
		final boolean primary = ui.heroBar.isVisible();
		for (int i = 0; i < HERO_BAR_SIZE; i++) {
			final HeroBarIcon button = heroBarIcons[i];
			final boolean show = !arena && (i < heroBarUnits.size()) && (heroBarUnits.get(i) != null);
			// Visibility is set only when it changes.
			if (button.isVisible() != show) {
				button.setVisible(show);
			}
			if (!show) {
				// Hidden slots are reset to zero skill points.
				button.setSkillPoints(0, primary);
				continue;
			}
			final CUnit unit = heroBarUnits.get(i);
			final IconUI icons = ui.war3MapViewer.getAbilityDataUI().getUnitUI(unit.getTypeId());
			// A dead hero shows its disabled icon, and a type without icon data gets a null
			// texture.
			button.setTexture(icons == null ? null : (unit.isDead() ? icons.getIconDisabled() : icons.getIcon()));
			// The alert check also expires finished alerts while refreshing.
			if (isHeroAlertButtonShown(unit, now)) {
				button.setIconColor(1, HERO_ALERT_TINT, HERO_ALERT_TINT, 1);
			}
			else {
				button.setIconColor(1, 1, 1, 1);
			}
			// A dead hero reports zero skill points and gets an empty, hidden life bar.
			button.setSkillPoints(unit.isDead() ? 0 : unit.getHeroData().getSkillPoints(), primary);
			button.setHero(i, unit, ui.rootFrame.getTemplates());
			// Current life over maximum life; example: 300 of 600 gives 0.5.
			button.setLifeRatioRemaining(unit.isDead() ? 0 : (unit.getLife() / unit.getMaximumLife()));
			button.setLifeBarVisible(!unit.isDead());
			// A unit with no mana pool, or a dead one, shows no mana bar.
			final boolean showMana = (unit.getMaximumMana() > 0) && !unit.isDead();
			button.setManaBarVisible(showMana);
			if (showMana) {
				button.setManaRatioRemaining(unit.isDead() ? 0 : (unit.getMana() / unit.getMaximumMana()));
			}
		}
	}

	/** Collects the local player's idle workers and updates the idle worker button. */
	public void updateIdleWorkers() {
		// The list is rebuilt from scratch on each call, so the cycle index in idleWorkerClicked
		// refers to this new order.
		ui.idleWorkers.clear();
		final int localPlayerIndex = ui.war3MapViewer.getLocalPlayerIndex();
		for (final CUnit unit : ui.war3MapViewer.simulation.getUnits()) {
			// A worker counts as idle when it is a living, shown, non-building peon of the local
			// player whose current behavior is null or its stop behavior.
			if ((unit.getPlayerIndex() == localPlayerIndex) && !unit.isDead() && !unit.isHidden()
					&& !unit.isBuilding() && unit.getClassifications().contains(CUnitClassification.PEON)
					&& ((unit.getCurrentBehavior() == null)
							|| (unit.getCurrentBehavior() == unit.getStopBehavior()))) {
				ui.idleWorkers.add(unit);
			}
		}
		final boolean show = !ui.idleWorkers.isEmpty();
		if (ui.idleWorkerIcon.isVisible() != show) {
			ui.idleWorkerIcon.setVisible(show);
		}
		// The count is written even when it is zero and the button is hidden.
		ui.idleWorkerIcon.setCount(ui.idleWorkers.size());
	}

	/** Draws a dimming overlay with the given alpha over the visible hero bar buttons. */
	public void renderDialogDim(final SpriteBatch batch, final Texture whiteTexture, final float alpha) {
		// The batch tint gives every draw below the requested alpha. It is reset to opaque white
		// at the end so that later draws are not dimmed.
		batch.setColor(1, 1, 1, alpha);
		for (final HeroBarIcon button : heroBarIcons) {
			if ((button != null) && button.isVisible()) {
				final Rectangle bounds = button.getRenderBounds();
				batch.draw(whiteTexture, bounds.x, bounds.y, bounds.width, bounds.height);
			}
		}
		if ((ui.idleWorkerIcon != null) && ui.idleWorkerIcon.isVisible()) {
			final Rectangle bounds = ui.idleWorkerIcon.getRenderBounds();
			batch.draw(whiteTexture, bounds.x, bounds.y, bounds.width, bounds.height);
		}
		batch.setColor(1, 1, 1, 1);
	}

	public boolean selectControlGroup(final int groupNumber) {
		// Must run on the simulation thread, which SimThreadGuard asserts.
		SimThreadGuard.assertSim();
		if ((groupNumber >= ui.controlGroups.size()) || !ui.war3MapViewer.scriptUiState.isSelectionEnabled()) {
			return false;
		}

		final List<RenderUnit> group = ui.controlGroups.get(groupNumber);
		// Dead units are removed from the stored group itself, so the group shrinks permanently.
		group.removeIf(unit -> unit.getSimulationUnit().isDead());
		// A group holding only dead units is left empty, and the press returns false.
		if (group.isEmpty()) {
			return false;
		}

		final long now = System.currentTimeMillis();
		// Same double-press rule as the hero buttons: pressing the same group again within 400 ms
		// also centres the camera on it.
		final boolean doubleTap = (groupNumber == this.lastControlGroupPressed)
				&& ((now - this.lastControlGroupPressMillis) < CONTROL_GROUP_DOUBLE_PRESS_MILLIS);
		this.lastControlGroupPressed = groupNumber;
		this.lastControlGroupPressMillis = now;

		// Copied so that the selection handed out is independent of the stored group.
		final List<RenderWidget> selection = new ArrayList<>(group);
		ui.input.selectWidgets(selection);
		ui.war3MapViewer.doSelectUnit(selection);
		if (doubleTap) {
			centerOnControlGroup(group);
		}
		return true;
	}

	/**
	 * Selects the group of the slot; slot 11 instead assigns the selection to
	 * the first free group.
	 */
	public void selectControlGroupSlot(final int slot) {
		if (slot == 11) {
			if (assignFirstFreeControlGroup()) {
				playInterfaceClick();
			}
			return;
		}
		final int group = ControlGroupBar.groupOfSlot(slot);
		// The click sound plays only when the group selection succeeded.
		if (selectControlGroup(group)) {
			playInterfaceClick();
		}
	}

	/** How many hero buttons are kept for local heroes before shared heroes. */
	public void setReservedLocalHeroButtons(final int slots) {
		// Negative counts are clamped to 0. Counts above seven are limited later by updateHeroBar.
		reservedLocalHeroButtons = Math.max(0, slots);
	}

	/**
	 * Hero for each bar slot, rebuilt by updateHeroBar. Null entries are padding, and
	 * heroBarClicked indexes into this list.
	 */
	private final List<CUnit> heroBarUnits = new ArrayList<>();
	/**
	 * Alert start times by hero: unitAttacked adds them, and heroAlertTime removes them on expiry
	 * or death.
	 */
	private final Map<CUnit, Long> heroAlertStarts = new HashMap<>();
	private int reservedLocalHeroButtons = HERO_HOTKEYS;
	private final HeroBarIcon[] heroBarIcons = new HeroBarIcon[HERO_BAR_SIZE];
	/**
	 * Handle id of the last hero pressed, or -1 for none; together with the time it detects double
	 * presses.
	 */
	private int lastHeroBarPressed = -1;
	private long lastHeroBarPressMillis;

	/**
	 * Last group number pressed, or -1 for none, used the same way for group double presses.
	 */
	private int lastControlGroupPressed = -1;
	private long lastControlGroupPressMillis;

	/**
	 * Set on press of the idle worker button and read on click to tell a hold from a tap.
	 */
	private long idleWorkerPressMillis;
	/**
	 * Index into ui.idleWorkers of the last worker cycled to.
	 */
	private int idleWorkerCycle;

	/**
	 * Handle id of the last town hall jumped to. Starting at -1 lets the first search pick the
	 * lowest handle.
	 */
	private int lastTownHallHandleId = -1;

	private ControlGroupBar controlGroupBar;

	/**
	 * Last layout scales applied. Starting at 1 means buttons are resized only once a layout asks
	 * for a different scale.
	 */
	private float heroBarScale = 1;
	private float idleWorkerScale = 1;

	/**
	 * Anchors the hero buttons and the idle worker button from the touch HUD
	 * layout, resizing them when their layout scale changed.
	 */
	public void anchorHeroBar() {
		// usual receives five values from HudScreen.bounds. Indices 0 to 2 feed the usual element
		// geometry, and 0, 1, 3 and 4 feed the layout placement.
		final float[] usual = new float[5];
		HudScreen.bounds(ui.uiViewport, ui.war3MapViewer.isPackageInterface(), usual);
		final TouchHudLayout layout = TouchHudLayout.effective();
		final float[] usualGeometry = new float[4];
		final float[] geometry = new float[4];
		// geometry[0] becomes the left offset. geometry[1] plus geometry[3], subtracted from
		// usual[2], gives the offset of the first button from the top.
		TouchHudGeometry.usual(TouchHudLayout.Element.HEROES, usual[0], usual[1], usual[2], usualGeometry);
		layout.place(TouchHudLayout.Element.HEROES, usualGeometry, usual[0], usual[1], usual[3], usual[4], geometry);
		final float scale = layout.scale(TouchHudLayout.Element.HEROES);
		// Buttons are resized only when the scale changed since the last call, but their anchors
		// are reset on every call.
		final boolean scaled = scale != heroBarScale;
		heroBarScale = scale;
		// vertical distance between hero buttons
		final float pitch = 0.056f * scale;
		for (int i = 0; i < HERO_BAR_SIZE; i++) {
			if (heroBarIcons[i] != null) {
				if (scaled) {
					resizeButton(heroBarIcons[i], GameUI.convertY(ui.uiViewport, 0.038f * scale));
				}
				// Anchors are cleared before the new one is set, so repeated calls replace points
				// instead of stacking them.
				heroBarIcons[i].clearFramePointAssignments();
				heroBarIcons[i].addSetPoint(new SetPoint(FramePoint.TOPLEFT, ui.consoleUI, FramePoint.TOPLEFT,
						GameUI.convertX(ui.uiViewport, geometry[0]),
						-GameUI.convertY(ui.uiViewport,
								(i * pitch) + (usual[2] - (geometry[1] + geometry[3])))));
			}
		}
		// The idle worker button is anchored by its bottom left corner to the console, using the
		// IDLE element's placed geometry.
		if (ui.idleWorkerIcon != null) {
			final float[] idleUsual = new float[4];
			final float[] idleGeometry = new float[4];
			TouchHudGeometry.usual(TouchHudLayout.Element.IDLE, usual[0], usual[1], usual[2], idleUsual);
			layout.place(TouchHudLayout.Element.IDLE, idleUsual, usual[0], usual[1], usual[3], usual[4], idleGeometry);
			final float idleScale = layout.scale(TouchHudLayout.Element.IDLE);
			// As with the hero buttons, a resize happens only when the IDLE scale changed.
			if (idleScale != idleWorkerScale) {
				idleWorkerScale = idleScale;
				resizeButton(ui.idleWorkerIcon, GameUI.convertY(ui.uiViewport, 0.038f * idleScale));
			}
			ui.idleWorkerIcon.clearFramePointAssignments();
			ui.idleWorkerIcon.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, ui.consoleUI, FramePoint.BOTTOMLEFT,
					GameUI.convertX(ui.uiViewport, idleGeometry[0]),
					GameUI.convertY(ui.uiViewport, idleGeometry[1])));
		}
	}

	/** The strongest living unit of the group, null when none lives. */
	public static CUnit strongestUnit(final List<RenderUnit> group) {
		// Among equally strong units the first one met is kept, because only a strictly greater
		// comparison replaces it. An empty or all-dead group returns null.
		CUnit strongest = null;
		for (final RenderUnit unit : group) {
			final CUnit simulationUnit = unit.getSimulationUnit();
			if (!simulationUnit.isDead()
					&& ((strongest == null) || (compareStrength(simulationUnit, strongest) > 0))) {
				strongest = simulationUnit;
			}
		}
		return strongest;
	}

	/**
	 * Returns 0 only when hero status, level and total cost all match. Example: a level 3 hero
	 * beats a level 10 non-hero, and between two units of the same level, costs of 120 gold plus
	 * 30 lumber beat 135 plus 0.
	 */
	private static int compareStrength(final CUnit unit1, final CUnit unit2) {
		// heroes outrank non-heroes, then level, then total gold and lumber cost
		final boolean unit1Hero = unit1.getHeroData() != null;
		final boolean unit2Hero = unit2.getHeroData() != null;
		if (unit1Hero != unit2Hero) {
			return unit1Hero ? 1 : -1;
		}
		final int unit1Strength = unit1Hero ? unit1.getHeroData().getHeroLevel() : unit1.getUnitType().getLevel();
		final int unit2Strength = unit2Hero ? unit2.getHeroData().getHeroLevel() : unit2.getUnitType().getLevel();
		if (unit1Strength != unit2Strength) {
			return Integer.compare(unit1Strength, unit2Strength);
		}
		final int unit1Gold = unit1.getUnitType().getGoldCost() + unit1.getUnitType().getLumberCost();
		final int unit2Gold = unit2.getUnitType().getGoldCost() + unit2.getUnitType().getLumberCost();
		return Integer.compare(unit1Gold, unit2Gold);
	}

	/**
	 * The idle worker button, with hidden hp and mana bars and a worker count
	 * overlay.
	 */
	private HeroBarIcon createIdleWorkerButton(final SimpleFrame parent, final float size, final BitmapFont font) {
		// a click shorter than IDLE_WORKER_HOLD_MILLIS cycles workers, a longer
		// one selects all idle workers
		final MultiSelectionIconListener listener = new MultiSelectionIconListener() {
			@Override
			public void multiSelectIconPress(final int iconIndex) {
				// One field serves the single idle worker button, so a new press overwrites the
				// previous time.
				idleWorkerPressMillis = System.currentTimeMillis();
			}

			@Override
			public void multiSelectIconRelease(final int iconIndex) {
			}

			@Override
			public void multiSelectIconClicked(final int iconIndex) {
				// Example: pressed at 0 and clicked at 620 ms gives 620, which is at least 500, so
				// every idle worker is selected.
				final long heldMillis = System.currentTimeMillis() - idleWorkerPressMillis;
				idleWorkerClicked(heldMillis >= IDLE_WORKER_HOLD_MILLIS);
			}
		};
		final HeroBarIcon button = new HeroBarIcon("SmashIdleWorkerButton", parent, listener, 0);
		final TextureFrame backdrop = new TextureFrame("SmashIdleWorkerBackdrop", button, false,
				new Vector4Definition(0, 1, 0, 1));
		// The hidden bars fill the hp and mana places that set takes; resizeButton never sizes
		// them for this button.
		final SimpleStatusBarFrame hpBar = new SimpleStatusBarFrame("SmashIdleWorkerHpBar", parent, true, true, 3);
		final SimpleStatusBarFrame manaBar = new SimpleStatusBarFrame("SmashIdleWorkerManaBar", parent, true,
				true, 3);
		hpBar.setVisible(false);
		manaBar.setVisible(false);
		button.set(backdrop, hpBar, manaBar);
		backdrop.addSetPoint(new SetPoint(FramePoint.CENTER, button, FramePoint.CENTER, 0, 0));
		button.setWidth(size);
		button.setHeight(size);
		backdrop.setWidth(size);
		backdrop.setHeight(size);
		backdrop.setTexture(ui.rootFrame.loadTexture(ui.rootFrame.getSkinField("IdlePeon")));
		final TextureFrame count = new TextureFrame("SmashIdleWorkerNumberOverlay", button, true, null);
		count.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, backdrop, FramePoint.BOTTOMRIGHT, 0, 0));
		count.setWidth(size * HERO_POINTS_OVERLAY_RATIO);
		count.setHeight(size * HERO_POINTS_OVERLAY_RATIO);
		count.setTexture("CommandButtonNumberOverlay", ui.rootFrame);
		final SingleStringFrame countText = new SingleStringFrame("SmashIdleWorkerNumberOverlayText", count,
				Color.WHITE, TextJustify.CENTER, TextJustify.MIDDLE, font);
		countText.setSetAllPoints(true);
		// The count overlay takes the skill point slots with no glow; updateIdleWorkers sets the
		// number through setCount.
		button.setSkillPointFrames(count, countText, null);
		count.setVisible(false);
		countText.setVisible(false);
		button.setToolTip(ui.rootFrame.getTemplates().getDecoratedString("IDLE_PEON"));
		button.setInfoTip(ui.rootFrame.getTemplates().getDecoratedString("IDLE_PEON_DESC"));
		button.setUberTip("");
		parent.add(button);
		button.setVisible(false);
		return button;
	}

	/** Jumps the camera to the average position of the group. */
	private void centerOnControlGroup(final List<RenderUnit> group) {
		// Averages over every unit of the group. selectControlGroup only calls this with a
		// non-empty group. Example: units at (0,0) and (200,100) centre the camera at (100,50).
		float x = 0;
		float y = 0;
		for (final RenderUnit unit : group) {
			x += unit.getSimulationUnit().getX();
			y += unit.getSimulationUnit().getY();
		}
		ui.cameraManager.jumpTo(x / group.size(), y / group.size());
	}

	/** The hero-alert time of a unit, -1 when no alert runs for it. */
	private long heroAlertTime(final CUnit unit, final long now) {
		// Returns the milliseconds since the alert started and removes the entry once it expires
		// or the hero dies. isHeroAlertMinimapShown and isHeroAlertButtonShown both rely on this.
		final Long started = heroAlertStarts.get(unit);
		if (started == null) {
			return -1;
		}
		final long elapsed = now - started;
		if ((elapsed >= HERO_ALERT_MILLIS) || unit.isDead()) {
			// expired or dead: the alert ends
			heroAlertStarts.remove(unit);
			return -1;
		}
		return elapsed;
	}

	/**
	 * Assigns the selection to the first control group without living units,
	 * in slot order.
	 */
	private boolean assignFirstFreeControlGroup() {
		// Walks bar slots 0 to 9 through groupOfSlot, so the search follows the bar order rather
		// than group numbers. A group holding only dead units counts as free and is overwritten.
		for (int slot = 0; slot < CONTROL_GROUP_COUNT; slot++) {
			final int group = ControlGroupBar.groupOfSlot(slot);
			if (livingCount(getControlGroup(group)) == 0) {
				assignControlGroup(group, false);
				return true;
			}
		}
		return false;
	}

	private boolean heroBarClicked(final int slot) {
		// A slot past the filled list returns false. A padding slot passes null, which
		// heroButtonPressed rejects.
		if ((slot >= heroBarUnits.size())) {
			return false;
		}
		return heroButtonPressed(heroBarUnits.get(slot));
	}

	/** Whether the alert button pulse is on, from the unit's alert time. */
	private boolean isHeroAlertButtonShown(final CUnit unit, final long now) {
		final long elapsed = heroAlertTime(unit, now);
		if (elapsed < 0) {
			return false;
		}
		// Example: elapsed 1350 gives phase 350, which is tinted; elapsed 2050 gives phase 50,
		// which is not.
		final long phase = elapsed % HERO_ALERT_BUTTON_PERIOD;
		return (phase >= HERO_ALERT_BUTTON_START) && (phase < HERO_ALERT_BUTTON_END);
	}

	/** How many units of the group are alive. */
	public static int livingCount(final List<RenderUnit> group) {
		// Counts units whose simulation unit is not dead; an empty group gives 0.
		int living = 0;
		for (final RenderUnit unit : group) {
			if (!unit.getSimulationUnit().isDead()) {
				living++;
			}
		}
		return living;
	}

	private void playInterfaceClick() {
		// Plays the shared interface click through the UI scene's audio context at position 0, 0,
		// 0.
		ui.war3MapViewer.getUiSounds().getSound("InterfaceClick").play(
				ui.uiScene.audioContext, 0, 0, 0);
	}

	/**
	 * Re-sizes a button and its icon, bar, overlay and glow frames.
	 */
	private void resizeButton(final HeroBarIcon button, final float size) {
		// Button and icon are set to the full size. The bars use the same 0.175 and 0.02 factors
		// as createHeroBar, and the mana bar is re-anchored under the hp bar.
		button.setWidth(size);
		button.setHeight(size);
		button.getIconFrame().setWidth(size);
		button.getIconFrame().setHeight(size);
		// the idle worker button's bars stay hidden and unsized
		final AbstractRenderableFrame hpBarChild = button.getHpBarFrame();
		final AbstractRenderableFrame manaBarChild = button.getManaBarFrame();
		if ((hpBarChild != null) && (button != ui.idleWorkerIcon)) {
			hpBarChild.setWidth(size);
			hpBarChild.setHeight(0.175f * size);
			hpBarChild.clearFramePointAssignments();
			hpBarChild.addSetPoint(new SetPoint(FramePoint.TOP, button.getIconFrame(), FramePoint.BOTTOM, 0,
					-0.02f * size));
			manaBarChild.setWidth(size);
			manaBarChild.setHeight(0.175f * size);
			manaBarChild.clearFramePointAssignments();
			manaBarChild.addSetPoint(new SetPoint(FramePoint.TOP, hpBarChild, FramePoint.BOTTOM, 0,
					-0.02f * size));
		}
		// The overlay and the glow keep the ratios they were created with, so a resize keeps the
		// same proportions.
		final UIFrame pointsChild = button.getPointsOverlay();
		if (pointsChild != null) {
			pointsChild.setWidth(size * HERO_POINTS_OVERLAY_RATIO);
			pointsChild.setHeight(size * HERO_POINTS_OVERLAY_RATIO);
		}
		final AbstractRenderableFrame glowChild = button.getPointsGlow();
		if (glowChild != null) {
			glowChild.setWidth(size);
			glowChild.setHeight(size);
		}
	}
}
