/*
 * Keeps the target unit's partner ability as the condition for both the walk and its going on.
 * Each range check and each validity check asks the locator again, with both pathability flags on,
 * so a hold that fills up or a gate that stops working ends the walk. reset stores the order and
 * the locator before innerReset, so the very first check already uses them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityRanged;

/**
 * Walks the unit into the range of an ability that another unit holds for it (a transport's cargo
 * hold, a way gate), which a {@link PairAbilityLocator} finds; a subclass acts once in range. The
 * walk ends when no such ability is found any more.
 */
public abstract class CBehaviorMoveIntoRangeFor extends CAbstractRangedBehavior {
	private int highlightOrderId;
	private PairAbilityLocator pairAbilityLocator;

	public CBehaviorMoveIntoRangeFor(final CUnit unit) {
		super(unit);
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CUnit target,
			final PairAbilityLocator pairAbilityLocator) {
		this.highlightOrderId = highlightOrderId;
		this.pairAbilityLocator = pairAbilityLocator;
		return innerReset(game, target);
	}

	/** Goes on toward another unit, with the same order and locator. */
	protected CBehavior innerReset(final CSimulation game, final CUnit target) {
		// Only the target changes, through the ranged base. highlightOrderId and
		// pairAbilityLocator keep what the last reset stored, so reset must have run at least once
		// before this is called.
		return innerReset(target);
	}

	private CAbilityRanged partnerAbility(final CSimulation game) {
		// Both pathability flags are passed as true. The cast to CUnit holds because reset only
		// takes a CUnit target.
		return this.pairAbilityLocator.getPartnerAbility(game, this.unit, (CUnit) this.target, true, true);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		final CAbilityRanged ability = partnerAbility(game);
		// In range means within the partner ability's cast range: a cast range of 150 needs the
		// unit to reach within 150 of the target. With no partner ability the unit is never in
		// range.
		return (ability != null) && this.unit.canReach(this.target, ability.getCastRange());
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		final CUnit partner = (CUnit) this.target;
		// A dead partner, or a partner that no longer has the ability, makes the target invalid
		// for the ranged base.
		return !partner.isDead() && (partnerAbility(game) != null);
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

	/**
	 * Finds the ability of the target unit that acts on the unit (a transport's hold that has room
	 * for it, a way gate that leads somewhere); null when there is none.
	 */
	public interface PairAbilityLocator {
		CAbilityRanged getPartnerAbility(CSimulation game, CUnit unitTarget, CUnit targetTarget,
				boolean checkSourcePathable, boolean checkTargetPathable);
	}
}
