/*
 * Sets a producing building's rally point from the set-rally order, at a widget or at a point. The
 * two target checks accept any target of that order and refuse every other order. The two begin
 * methods only hand the target to the caster's setRallyPoint, so the point lives on the unit and
 * this ability keeps no state.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;

/**
 * The set-rally order of a building that makes units: the point or widget given is where the
 * units it makes go.
 */
public class CAbilityRally extends AbstractGenericAliasedAbility {
	/**
	 * The same id is passed as both code and alias, so this ability is always its own alias.
	 */
	public static final War3ID CODE = War3ID.fromString("ARal");
	/**
	 * Both target checks compare the order id against this one value; any other id gets
	 * orderIdNotAccepted.
	 */
	public static final int ORDER_SET_RALLY = 851980;

	public CAbilityRally(final int handleId) {
		super(handleId, CODE, CODE);
	}

	/**
	 * The lifecycle hooks do nothing because the ability holds nothing to set up, tick or clear.
	 */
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
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Any widget is accepted, with no check of owner, type or whether it is alive.
		if (orderId == ORDER_SET_RALLY) {
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		if (orderId == ORDER_SET_RALLY) {
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// No behavior is made for this order; the caster's existing behavior is returned
		// unchanged.
		caster.setRallyPoint(target);
		return caster.getCurrentBehavior();
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		caster.setRallyPoint(point);
		return caster.getCurrentBehavior();
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// Dispatches to the visitor's overload for CAbilityRally itself.
		return visitor.accept(this);
	}
}
