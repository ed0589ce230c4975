/*
 * Casts a spell with no target once its base order passes the checks. checkCanTargetNoTarget
 * refuses other orders and sends the base order to innerCheckCanTargetNoTarget, which subclasses
 * may narrow. beginNoTarget makes one CBehaviorNoTargetSpellBase on the first cast and resets it
 * for every later cast.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * A spell cast with no target, around the caster. Its base order casts it, through the caster's
 * {@link CBehaviorNoTargetSpellBase}.
 */
public abstract class CAbilityNoTargetSpellBase extends CAbilitySpellBase {
	/**
	 * This is made on the first cast and bound to that cast's caster; later casts reuse it.
	 */
	private CBehaviorNoTargetSpellBase behavior;

	public CAbilityNoTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// The order id is tested first, so the spell's own checks only ever see the base order.
		if (orderId == getBaseOrderId()) {
			innerCheckCanTargetNoTarget(game, unit, orderId, receiver);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/** The spell's own checks of its base order; it may be cast by default. */
	protected void innerCheckCanTargetNoTarget(final CSimulation game, final CUnit unit, final int orderId,
			final AbilityTargetCheckReceiver<Void> receiver) {
		receiver.targetOk(null);
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		// The behavior is created once; reset(game) is what starts each cast afresh.
		if (this.behavior == null) {
			this.behavior = new CBehaviorNoTargetSpellBase(caster, this);
		}
		return this.behavior.reset(game);
	}
}
