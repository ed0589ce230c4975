/*
 * Carries out the transport's side of a load order. reset records the order id, targets the
 * passenger and pairs it with this transport through CBehaviorBoard.pair, and the passenger side
 * can ask getMeetingPoint where to go. Once the passenger is within the hold's cast range, update
 * loads it with CAbilityLoad.loadUnit and moves on to the next order. The target stays valid only
 * while the passenger is alive and not yet loaded, and the transport still has a cargo hold with
 * room.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityLoad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;

/**
 * The transport's side of a load order: it goes toward the unit, which walks to meet it
 * ({@link CBehaviorBoard}), and loads it once the unit is within its hold's range.
 */
public class CBehaviorLoad extends CAbstractRangedBehavior {
	private final CAbilityLoad ability;
	private int highlightOrderId;

	public CBehaviorLoad(final CUnit unit, final CAbilityLoad ability) {
		super(unit);
		this.ability = ability;
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CUnit passenger) {
		this.highlightOrderId = highlightOrderId;
		// The value innerReset returns is dropped; reset returns this either way.
		innerReset(passenger);
		CBehaviorBoard.pair(game, passenger, this.unit, this.ability);
		return this;
	}

	/** Where the transport and the unit meet: halfway between them. */
	public AbilityPointTarget getMeetingPoint() {
		// The midpoint of the two current positions, recomputed on every call because both units
		// move. For example, a transport at (0,0) and a passenger at (200,100) meet at (100,50).
		return new AbilityPointTarget((this.unit.getX() + this.target.getX()) / 2,
				(this.unit.getY() + this.target.getY()) / 2);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		final CAbilityCargoHold cargoHold = this.unit.getCargoData();
		// A transport without a hold is never in range, and checkTargetStillValid also fails in
		// that case.
		return (cargoHold != null) && this.unit.canReach(this.target, cargoHold.getCastRange());
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// The cast holds because reset only ever sets a CUnit as the target; the false flag is
		// passed through to loadUnit unchanged.
		CAbilityLoad.loadUnit(game, this.unit, (CUnit) this.target, false);
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		final CUnit passenger = (CUnit) this.target;
		// getCargoData is tested for null before hasRoom is called on its result.
		return !passenger.isDead() && !passenger.isLoaded() && (this.unit.getCargoData() != null)
				&& this.unit.getCargoData().hasRoom();
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.MOVEMENT;
	}
}
