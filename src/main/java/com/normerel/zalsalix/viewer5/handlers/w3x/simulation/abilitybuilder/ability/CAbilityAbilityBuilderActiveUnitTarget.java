/*
 * Lets a unit cast the ability at a unit, and lets the definition's autocast on and off orders
 * switch autocast. checkCanUse and checkCanTargetNoTarget let the autocast orders through without
 * the usual checks. checkBeforeQueue then sets or clears the caster's autocast ability and stops
 * them there. The base order goes through checkCanTarget and begin, which reuses one behavior.
 * Autocast target checks reuse checkCanTarget after turning away units that already carry one of
 * the level's buffs, which hasBuff finds.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast.AutocastType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast.CAutocastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * An ability of the ability builder cast at a unit that its target types allow. One whose
 * definition gives it an autocast is switched to cast by itself by its autocast orders, which it
 * takes at once; cast by itself, it spares a unit that already has one of its buffs.
 */
public class CAbilityAbilityBuilderActiveUnitTarget extends CAbilityAbilityBuilderGenericActive
		implements CAutocastAbility {
	/**
	 * Created on the first begin with that call's caster and reused afterwards; reset gives it the
	 * new target.
	 */
	private CBehaviorAbilityBuilderBase behavior;

	public CAbilityAbilityBuilderActiveUnitTarget(final int handleId, final War3ID code, final War3ID alias,
			final AbilityBuilderParser config, final List<CAbilityTypeAbilityBuilderLevelData> levelData,
			final int baseOrderId) {
		super(handleId, code, alias, config, levelData, baseOrderId);
	}

	/**
	 * An order counts only when the definition has an autocast type and the id is not zero. The
	 * zero test keeps an order id of 0 from matching an on or off id that the definition leaves at
	 * 0.
	 */
	private boolean isAutocastOrder(final int orderId) {
		return (getAutocastType() != AutocastType.NONE) && (orderId != 0)
				&& ((orderId == this.config.getAutocastOnOrderId()) || (orderId == this.config.getAutocastOffOrderId()));
	}

	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		// Switching autocast skips the base class's disabled, mana and cooldown checks, so it
		// works while the spell cools down or mana is short.
		if (isAutocastOrder(orderId)) {
			receiver.useOk();
		}
		else {
			super.checkCanUse(game, unit, playerIndex, orderId, autoOrder, receiver);
		}
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// Autocast orders come without a target. Every other order without a target is refused,
		// the base order included, because casting needs a unit.
		if (isAutocastOrder(orderId)) {
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/** The autocast orders switch the unit's autocast at once and begin nothing. */
	@Override
	public boolean checkBeforeQueue(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTarget target) {
		if (isAutocastOrder(orderId)) {
			// The on order always makes this the caster's autocast ability, replacing any other.
			if (orderId == this.config.getAutocastOnOrderId()) {
				caster.setAutocastAbility(this);
			}
			else if (caster.getAutocastAbility() == this) {
				caster.setAutocastAbility(null);
			}
			return false;
		}
		return true;
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Checked first, so a wrong order never reaches the unit test.
		if (orderId != getBaseOrderId()) {
			receiver.orderIdNotAccepted();
			return;
		}
		// A widget that is not a unit gives null here and fails with Mustbeunit.
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if (targetUnit == null) {
			receiver.targetCheckFailed("Mustbeunit");
		}
		else if (targetUnit.canBeTargetedBy(game, unit, getTargetsAllowed(), receiver)) {
			receiver.targetOk(target);
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		if (this.behavior == null) {
			this.behavior = new CBehaviorAbilityBuilderBase(caster, this);
		}
		return this.behavior.reset(game, target);
	}

	@Override
	public AutocastType getAutocastType() {
		// Read from the definition, not the level, so every level shares one autocast type.
		return this.config.getAutocastType();
	}

	@Override
	public void checkCanAutoTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Only for autocast: a target already under one of the level's buffs is skipped before the
		// ordinary checks, which then run with autoOrder true.
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if ((targetUnit != null) && hasBuff(targetUnit)) {
			receiver.targetCheckFailed("Alreadyhasbuff");
		}
		else {
			checkCanTarget(game, unit, playerIndex, orderId, true, target, receiver);
		}
	}

	@Override
	public void checkCanAutoTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final AbilityTargetCheckReceiver<Void> receiver) {
		// Autocast never picks a cast without a target.
		receiver.orderIdNotAccepted();
	}

	/**
	 * Looks for a CBuff whose alias is in the current level's buff ids. With buff ids [B], a
	 * target holding a CBuff aliased B gives true, while a non-buff ability aliased B is ignored.
	 * An empty list always gives false.
	 */
	private boolean hasBuff(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if ((ability instanceof CBuff) && getBuffIds().contains(ability.getAlias())) {
				return true;
			}
		}
		return false;
	}
}
