/*
 * Checks and queues the revival of a dead hero named by the order id, which is read as a unit
 * handle. Both checks use heroToRevive, so a handle is accepted only for a dead hero of the
 * ordering player that waits to be revived and is not already reviving. checkCanUse then weighs
 * the player's gold and lumber against that hero's revival cost. beginNoTarget hands the hero to
 * the caster's queue and keeps the caster's current behavior.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * Revives the dead heroes of the building's player: the order id is the dead hero's handle id. The
 * hero is paid for when it is queued, at the revival cost of its level, and comes back beside the
 * building after its revival time, with full life and the gameplay constants' share of its mana.
 */
public class CAbilityReviveHero extends AbstractGenericAliasedAbility implements CAbilitySpell {

	/**
	 * Unlike the rally ability, code and alias come from the caller.
	 */
	public CAbilityReviveHero(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	/**
	 * No values are read per level; the costs come from the hero through getHeroReviveGoldCost and
	 * getHeroReviveLumberCost.
	 */
	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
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

	/** The dead hero of the player that the order names and that waits to be revived, or null. */
	private static CUnit heroToRevive(final CSimulation game, final int playerIndex, final int orderId) {
		// The order id doubles as the hero's handle: with a dead, waiting hero of handle 42 owned
		// by player 0, order 42 from player 0 finds it, while the same order from player 1 gives
		// null.
		final CUnit hero = game.getUnit(orderId);
		if ((hero == null) || (hero.getPlayerIndex() != playerIndex) || !hero.isDead()) {
			return null;
		}
		final CAbilityHero heroData = hero.getHeroData();
		// Requiring isReviving to be false keeps a hero already in a revival queue from being
		// queued a second time.
		return (heroData != null) && heroData.isAwaitingRevive() && !heroData.isReviving() ? hero : null;
	}

	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		final CUnit hero = heroToRevive(game, playerIndex, orderId);
		final CPlayer player = game.getPlayer(playerIndex);
		// A null hero passes here; checkCanTargetNoTarget refuses the same order as not accepted.
		if (hero == null) {
			receiver.useOk();
		}
		else if (player.getGold() < hero.getHeroReviveGoldCost(game)) {
			receiver.activationCheckFailed("Nogold");
		}
		else if (player.getLumber() < hero.getHeroReviveLumberCost(game)) {
			receiver.activationCheckFailed("Nolumber");
		}
		else {
			receiver.useOk();
		}
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// The order is accepted only when heroToRevive finds a hero. The target is null because
		// the order has none.
		if (heroToRevive(game, playerIndex, orderId) != null) {
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		// The hero is fetched again by handle; none of the checks above are repeated here.
		caster.queueRevivingHero(game, game.getUnit(orderId));
		// Queueing starts no new behavior, so the caster's current one is returned.
		return caster.getCurrentBehavior();
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
