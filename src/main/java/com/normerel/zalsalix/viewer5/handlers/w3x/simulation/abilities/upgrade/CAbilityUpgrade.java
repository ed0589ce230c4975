/*
 * Lets a unit change into one of the types in its upgradesTo list. The order id is the target
 * type's id as an integer. checkCanUse checks whether the upgrade can start and what it costs,
 * checkCanTargetNoTarget accepts the order ids, and beginNoTarget starts an upgrade or ends one by
 * calling into the unit. The ability keeps no per-unit state: its add, remove, tick and death
 * hooks do nothing, and all upgrade progress lives on the unit.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.upgrade;

import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * Turns a building into one of the types that its type lists (a hall into a keep): the order id
 * is the new type's id. The player pays the new type's cost when the upgrade starts; the cancel
 * order stops it and gives back the share of the cost that the rules say.
 */
public class CAbilityUpgrade extends AbstractCAbility {
	/** No row of the ability data has this code: the unit's type gives the ability. */
	public static final War3ID CODE = War3ID.fromString("Aupg");
	/**
	 * The order id that beginNoTarget treats as cancel.
	 */
	private static final int ORDER_CANCEL = 851976;
	/**
	 * The target type ids; an order is an upgrade only if its id is in this list.
	 */
	private final List<War3ID> upgradesTo;

	public CAbilityUpgrade(final int handleId, final List<War3ID> upgradesTo) {
		super(handleId, CODE, CODE);
		this.upgradesTo = upgradesTo;
	}

	public List<War3ID> getUpgradesTo() {
		return this.upgradesTo;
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

	/**
	 * An upgrade needs its cost (see {@link CUnit#getUpgradeGoldCost}), and a building that is
	 * neither built nor upgraded.
	 */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		final War3ID typeId = new War3ID(orderId);
		// Orders other than upgrades, cancel among them, pass this check; the target check decides
		// them.
		if (!this.upgradesTo.contains(typeId)) {
			receiver.useOk();
			return;
		}
		final CUnitType upgradeToType = game.getUnitData().getUnitType(typeId);
		final CPlayer player = game.getPlayer(playerIndex);
		// A type id with no unit data, or a unit already building or upgrading, fails before any
		// cost is looked at.
		if ((upgradeToType == null) || unit.isConstructingOrUpgrading()) {
			receiver.activationCheckFailed("Cantupgrade");
		}
		else if (player.getGold() < unit.getUpgradeGoldCost(game, upgradeToType)) {
			receiver.activationCheckFailed("Nogold");
		}
		else if (player.getLumber() < unit.getUpgradeLumberCost(game, upgradeToType)) {
			receiver.activationCheckFailed("Nolumber");
		}
		else {
			receiver.useOk();
		}
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// Cancel is accepted only while the unit is upgrading; any other id outside the list is
		// refused.
		if (this.upgradesTo.contains(new War3ID(orderId)) || ((orderId == ORDER_CANCEL) && unit.isUpgrading())) {
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		if (orderId == ORDER_CANCEL) {
			// Ends the upgrade; the false is passed on to the unit, which decides the refund.
			caster.endUpgrade(game, false);
		}
		else {
			// The order id is turned back into the type id the unit upgrades to.
			caster.beginUpgrade(game, new War3ID(orderId));
		}
		// Whatever the unit is now doing, since this ability starts no behavior of its own.
		return caster.getCurrentBehavior();
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
