/*
 * Keeps a shop's stock as an ordered list of entries and runs the sale order. The order id is read
 * as the type id. checkCanUse checks stock, gold and lumber; checkCanTarget checks the buyer;
 * begin repeats the stock and price checks before charging and selling. onTick refills each entry
 * by one every replenish interval up to its maximum. Subclasses supply the cost, the interval,
 * which buyers qualify, and how the sold thing is handed over.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * The stock of a shop: the types it sells, how many of each it has and may have at most, and when
 * it gets one more back. A player buys one by ordering the shop with the type's id as the order at
 * one of the player's units, the buyer, with the gold and lumber the type costs; the sale takes one
 * from the stock.
 */
public abstract class CAbilityShop extends AbstractGenericAliasedAbility implements CAbilitySpell {
	/**
	 * Entries stay in the order they were added, and setTypeSlots trims from the end, so the
	 * newest types go first.
	 */
	private final List<Stock> stock = new ArrayList<>();
	/** How many types the shop may hold, or -1 for no limit. */
	private int typeSlots = -1;

	public CAbilityShop(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	/** The shop's row holds no values by level: what it sells is its unit type's. */
	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
	}

	/** The type's cost in gold and lumber, or null for a type that the data does not know. */
	protected abstract int[] getCost(CSimulation game, War3ID typeId);

	/** Whether the unit may be given what the shop sells. */
	protected abstract boolean canBuy(CSimulation game, CUnit buyer, War3ID typeId);

	/** Hands the buyer one of the type. */
	protected abstract void sell(CSimulation game, CUnit shop, CUnit buyer, War3ID typeId);

	/**
	 * Puts the type in stock with as many as given now and at most, or sets those of a type it
	 * holds; a new type needs a free type slot. The shop gets one more back each time the type's
	 * replenish interval passes.
	 */
	public void addToStock(final CSimulation game, final War3ID typeId, final int currentStock, final int stockMax) {
		// Updating a type already in stock ignores the type-slot limit and keeps that entry's
		// replenish steps and countdown.
		final Stock entry = getStock(typeId);
		if (entry != null) {
			entry.current = currentStock;
			entry.max = stockMax;
		}
		else if ((this.typeSlots < 0) || (this.stock.size() < this.typeSlots)) {
			this.stock.add(new Stock(typeId, currentStock, stockMax,
					CTimer.wholeSteps((float) getReplenishInterval(game, typeId))));
		}
	}

	public void removeFromStock(final War3ID typeId) {
		// An unknown type finds no entry, and since the list never holds null, removing it does
		// nothing.
		this.stock.remove(getStock(typeId));
	}

	/** How many of the type the shop has now; 0 for a type it does not sell. */
	public int getCurrentStock(final War3ID typeId) {
		final Stock entry = getStock(typeId);
		return entry == null ? 0 : entry.current;
	}

	/** The seconds the shop takes to get one of the type back. */
	protected abstract int getReplenishInterval(CSimulation game, War3ID typeId);

	/** Limits the types the shop may hold; those it holds past the limit go. */
	protected void setTypeSlots(final int typeSlots) {
		this.typeSlots = typeSlots;
		while ((typeSlots >= 0) && (this.stock.size() > typeSlots)) {
			this.stock.remove(this.stock.size() - 1);
		}
	}

	private Stock getStock(final War3ID typeId) {
		for (final Stock entry : this.stock) {
			if (entry.typeId.equals(typeId)) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		for (final Stock entry : this.stock) {
			// At full stock the countdown is held at its start, so after the next sale a whole
			// interval must pass. Example: with 3 steps and 1 of 2 in stock, the count goes 2, 1,
			// 0, then the stock reaches 2 and the count resets to 3.
			if (entry.current >= entry.max) {
				entry.stepsToNext = entry.replenishSteps;
			}
			else if (--entry.stepsToNext <= 0) {
				entry.current++;
				entry.stepsToNext = entry.replenishSteps;
			}
		}
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	/** A type that the shop has none of, or that the player cannot pay for, is not sold. */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		final War3ID typeId = new War3ID(orderId);
		// Orders for types not in stock pass here, so they are not blocked on the shop unit;
		// checkCanTarget then refuses them.
		if (getStock(typeId) == null) {
			receiver.useOk();
		}
		else if (getCurrentStock(typeId) <= 0) {
			receiver.activationCheckFailed("Outofstock");
		}
		else {
			final int[] cost = getCost(game, typeId);
			final CPlayer player = game.getPlayer(playerIndex);
			// Gold is checked before lumber, so a player short of both is told about gold.
			if (player.getGold() < cost[0]) {
				receiver.activationCheckFailed("NoGold");
			}
			else if (player.getLumber() < cost[1]) {
				receiver.activationCheckFailed("NoLumber");
			}
			else {
				receiver.useOk();
			}
		}
	}

	/** The buyer is a living unit of the ordering player that may be given the type. */
	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		final War3ID typeId = new War3ID(orderId);
		if (getStock(typeId) == null) {
			receiver.orderIdNotAccepted();
		}
		else if (!(target instanceof CUnit) || target.isDead() || (((CUnit) target).getPlayerIndex() != playerIndex)
				|| !canBuy(game, (CUnit) target, typeId)) {
			receiver.targetCheckFailed("Mustbeownedunit");
		}
		else {
			receiver.targetOk(target);
		}
	}

	/** The sale, if the stock and the player's resources still allow it. */
	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		final War3ID typeId = new War3ID(orderId);
		final Stock entry = getStock(typeId);
		final int[] cost = getCost(game, typeId);
		final CPlayer player = game.getPlayer(playerIndex);
		// The checks are repeated so a sale never takes stock below zero or charges more than the
		// player has. If any check fails, nothing is charged.
		if ((entry != null) && (entry.current > 0) && (player.getGold() >= cost[0])
				&& (player.getLumber() >= cost[1]) && (target instanceof CUnit)) {
			// The charge and the stock reduction happen before sell runs, so the shop's sell
			// triggers already see both.
			player.charge(cost[0], cost[1]);
			entry.current--;
			sell(game, caster, (CUnit) target, typeId);
		}
		// The sale is instant, so the shop always goes on with its next queued order.
		return caster.pollNextOrderBehavior(game);
	}

	/** One type of the stock. */
	private static final class Stock {
		private final War3ID typeId;
		private int current;
		private int max;
		/**
		 * The interval in seconds converted by CTimer.wholeSteps; it is counted down by one on
		 * each onTick.
		 */
		private final int replenishSteps;
		private int stepsToNext;

		private Stock(final War3ID typeId, final int current, final int max, final int replenishSteps) {
			this.typeId = typeId;
			this.current = current;
			this.max = max;
			this.replenishSteps = replenishSteps;
			this.stepsToNext = replenishSteps;
		}
	}
}
