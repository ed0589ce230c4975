/*
 * Accepts only the ability's base order as a cast without a target, and for that order gives the
 * unit one behavior object that the ability keeps. checkCanTargetNoTarget is the gate.
 * beginNoTarget then resets that behavior for the new cast and returns what reset gives.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * An ability of the ability builder cast without a target, where the caster stands.
 */
public class CAbilityAbilityBuilderActiveNoTarget extends CAbilityAbilityBuilderGenericActive {
	/**
	 * Made on the first beginNoTarget with that call's caster, then reused by every later cast
	 * instead of a new one being built.
	 */
	private CBehaviorAbilityBuilderNoTarget behavior;

	public CAbilityAbilityBuilderActiveNoTarget(final int handleId, final War3ID code, final War3ID alias,
			final AbilityBuilderParser config, final List<CAbilityTypeAbilityBuilderLevelData> levelData,
			final int baseOrderId) {
		super(handleId, code, alias, config, levelData, baseOrderId);
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// Every order id except the base one is refused here.
		if (orderId == getBaseOrderId()) {
			// null because a check without a target carries Void.
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		if (this.behavior == null) {
			this.behavior = new CBehaviorAbilityBuilderNoTarget(caster, this);
		}
		// reset(game) readies the reused behavior for this cast, and its return value is what the
		// unit runs, not the field itself.
		return this.behavior.reset(game);
	}
}
