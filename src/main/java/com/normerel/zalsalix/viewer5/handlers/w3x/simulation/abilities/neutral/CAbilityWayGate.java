/*
 * Makes a unit a gate with an optional destination. getWayGateAbility decides whether a given unit
 * can use a given gate, and teleport moves the unit there. The destination is set from outside and
 * may be null, which both methods treat as a gate that leads nowhere. The cast range comes from
 * the level's Rng field and is what the ranged interface reports.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.neutral;

import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityRanged;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * What makes a unit a way gate: a unit that comes within its cast range is taken to its
 * destination, once the gate has one. Units reach it through
 * {@link com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMoveThroughWayGate}.
 */
public class CAbilityWayGate extends AbstractGenericAliasedAbility implements CAbilitySpell, CAbilityRanged, GenericNoIconAbility {
	private float castRange;
	/** Where the gate leads; null while it leads nowhere. */
	private Vector2 destination;

	public CAbilityWayGate(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	/**
	 * The way gate ability of the gate that can take the unit: the gate must lead somewhere,
	 * the unit must be able to walk up to it (when the source is checked) and to stand at the
	 * destination (when the target is checked). Null otherwise.
	 */
	public static CAbilityWayGate getWayGateAbility(final CSimulation game, final CUnit unit, final CUnit gate,
			final boolean checkSourcePathable, final boolean checkTargetPathable) {
		// A missing or dead gate, or a unit asked about as its own gate, gets null.
		if ((gate == null) || (gate == unit) || gate.isDead()) {
			return null;
		}
		final CAbilityWayGate ability = gate.getFirstAbilityOfType(CAbilityWayGate.class);
		// Disabled gates and gates with no destination are refused before any pathing is checked.
		if ((ability == null) || ability.isDisabled() || (ability.destination == null)) {
			return null;
		}
		// The source check only asks whether the unit has a move behavior; it does not look for a
		// path to the gate.
		if (checkSourcePathable && (unit.getMoveBehavior() == null)) {
			return null;
		}
		final PathingGrid pathingGrid = game.getPathingGrid();
		// When there is no pathing grid the target check is skipped and the gate is accepted.
		// Otherwise the destination point must be pathable for the unit's movement type.
		if (checkTargetPathable && (pathingGrid != null)
				&& !pathingGrid.isPathable(ability.destination.x, ability.destination.y, unit.getMovementType())) {
			return null;
		}
		return ability;
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		// Only the range is read from the row; a missing Rng reads as 0.
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
	}

	/** Takes the unit through the gate to its destination; false when it leads nowhere. */
	public boolean teleport(final CSimulation game, final CUnit gate, final CUnit unit) {
		if (this.destination == null) {
			return false;
		}
		// Moves the unit straight to the destination point through setPointAndCheckUnstuck; the
		// gate's own position plays no part.
		unit.setPointAndCheckUnstuck(this.destination.x, this.destination.y, game);
		return true;
	}

	public Vector2 getDestination() {
		return this.destination;
	}

	/** Where the gate leads (the map names it, or the script sets it); null: nowhere. */
	public void setDestination(final Vector2 destination) {
		// The vector is stored as given, so a caller that later changes that Vector2 moves the
		// destination too.
		this.destination = destination;
	}

	@Override
	public float getCastRange() {
		return this.castRange;
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
