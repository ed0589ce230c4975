/*
 * Answers the unit frame's questions about one widget from the local player's point of view. A
 * caller first picks the widget with unit, destructable or widget, which set liveUnit and
 * liveWidget together and return true; every other query reads those two fields. Queries on life,
 * death, invulnerability and selectability work for any widget. The unit queries dereference
 * liveUnit, so they need a unit to have been picked last.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

/** What the unit frame reads about the widget it shows, as seen by the local player. */
final class UnitFrameView {

	/**
	 * Supplies the simulation and the local player's index that the queries use.
	 */
	private final War3MapViewer viewer;

	/**
	 * Null while the picked widget is not a unit; when it is a unit, liveWidget holds the same
	 * object.
	 */
	private RenderUnit liveUnit;
	private RenderWidget liveWidget;

	public UnitFrameView(final War3MapViewer viewer) {
		this.viewer = viewer;
	}

	private CPlayer localPlayer() {
		return viewer.simulation.getPlayer(viewer.getLocalPlayerIndex());
	}

	public boolean destructable(final RenderDestructable dest) {
		this.liveUnit = null;
		this.liveWidget = dest;
		return true;
	}

	/**
	 * The null check makes this the one unit query that is also valid for destructables; a unit
	 * with zero maximum mana answers false.
	 */
	public boolean hasMana() {
		return liveUnit != null && liveUnit.getSimulationUnit().getMaximumMana() > 0;
	}

	public int heroLevel() {
		return liveUnit.getSimulationUnit().getHeroData().getHeroLevel();
	}

	public boolean isAllyOfLocal() {
		return liveUnit.getSimulationUnit().isUnitAlly(localPlayer());
	}

	public boolean isBuilding() {
		return liveUnit.getSimulationUnit().isBuilding();
	}

	/**
	 * True when the local player owns the unit, or when the unit's owner has a shared-control
	 * alliance toward the local player.
	 */
	public boolean isControlledByLocal() {
		final CUnit unit = liveUnit.getSimulationUnit();
		return unit.getPlayerIndex() == viewer.getLocalPlayerIndex()
				|| viewer.simulation.getPlayer(unit.getPlayerIndex()).hasAlliance(viewer.getLocalPlayerIndex(),
						CAllianceType.SHARED_CONTROL);
	}

	public boolean isDead() {
		return liveWidget.getSimulationWidget().isDead();
	}

	/** This view never shows the frame mode. */
	public boolean isFrameMode() {
		return false;
	}

	public boolean isHeroForBar() {
		final CUnit unit = liveUnit.getSimulationUnit();
		return unit.isHero() && !unit.isIllusion() && unit.getHeroData() != null;
	}

	public boolean isHiddenFromLocal() {
		final CUnit unit = liveUnit.getSimulationUnit();
		return unit.isHidden() || !unit.isVisible(viewer.simulation, viewer.getLocalPlayerIndex());
	}

	public boolean isInvulnerable() {
		return liveWidget.getSimulationWidget().isInvulnerable();
	}

	public boolean isRising() {
		return liveUnit.getSimulationUnit().isConstructing();
	}

	public boolean isSelectableByLocal() {
		return liveWidget.isSelectable(viewer.simulation, viewer.getLocalPlayerIndex());
	}

	/**
	 * Looks up the alliance from the local player toward the unit's fake player index, not its
	 * real owner.
	 */
	public boolean isTeamAllied() {
		return localPlayer().hasAlliance(liveUnit.getSimulationUnit().getFakePlayerIndex(), CAllianceType.PASSIVE);
	}

	/**
	 * Tries the fake player index first, then the real owner, so either one granting shared
	 * control is enough.
	 */
	public boolean isTeamControlShared() {
		final CUnit unit = liveUnit.getSimulationUnit();
		return localPlayer().hasAlliance(unit.getFakePlayerIndex(), CAllianceType.SHARED_CONTROL)
				|| localPlayer().hasAlliance(unit.getPlayerIndex(), CAllianceType.SHARED_CONTROL);
	}

	public boolean isUntargetableByLocal() {
		return liveUnit.getSimulationUnit().isUntargetableBy(viewer.getLocalPlayerIndex());
	}

	/**
	 * Life over maximum life: for example, 150 of 200 gives 0.75.
	 */
	public float lifeRatio() {
		return liveWidget.getSimulationWidget().getLife() / liveWidget.getSimulationWidget().getMaxLife();
	}

	/**
	 * Divides by the maximum mana, which hasMana requires to be above zero.
	 */
	public float manaRatio() {
		return liveUnit.getSimulationUnit().getMana() / liveUnit.getSimulationUnit().getMaximumMana();
	}

	public int ownerIndex() {
		return liveUnit.getSimulationUnit().getPlayerIndex();
	}

	public boolean unit(final RenderUnit unit) {
		this.liveUnit = unit;
		this.liveWidget = unit;
		return true;
	}

	public CUnitType unitType() {
		return liveUnit.getSimulationUnit().getUnitType();
	}

	/**
	 * Routes units through unit so that liveUnit is filled; any other widget clears it.
	 */
	public boolean widget(final RenderWidget widget) {
		if (widget instanceof RenderUnit) {
			return unit((RenderUnit) widget);
		}
		this.liveUnit = null;
		this.liveWidget = widget;
		return true;
	}
}
