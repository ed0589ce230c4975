/*
 * Declares the hooks the game calls over an ability's life (add, each tick, death, removal) and
 * its order path. checkBeforeQueue decides whether a checked order goes ahead, one of the three
 * begin methods turns the order into the behavior that carries it out, and onCancelFromQueue
 * reports a queued order that was dropped. The disable, icon, permanence and item setters change
 * state that the view interface reads back.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * An ability held by a unit. It names the row of the ability data that it was made from (its
 * alias) and the built-in ability whose behaviour it has (its code); {@link CAbilityView} holds
 * what may be read of it without changing it.
 */
public interface CAbility extends CAbilityView {
	/**
	 * Called once when the ability is added to the unit.
	 */
	void onAdd(CSimulation game, CUnit unit);

	/**
	 * Called once when the ability is taken off the unit.
	 */
	void onRemove(CSimulation game, CUnit unit);

	/**
	 * Called each step of the game while the unit holds the ability.
	 */
	void onTick(CSimulation game, CUnit unit);

	/**
	 * Called when the unit holding the ability dies.
	 */
	void onDeath(CSimulation game, CUnit unit);

	/**
	 * Sets or clears one reason to disable the ability.
	 */
	void setDisabled(boolean disabled, CAbilityDisableType type);

	/**
	 * Whether the ability's button is shown; AbstractCAbility starts with it shown.
	 */
	void setIconShowing(boolean iconShowing);

	/**
	 * Called before the order is started or queued: the ability may act on the order at once (a
	 * toggle) and refuse it, and the unit then drops the order.
	 */
	boolean checkBeforeQueue(CSimulation game, CUnit caster, int playerIndex, int orderId, boolean autoOrder,
			AbilityTarget target);

	/**
	 * Starts the order at the widget, once the checks passed: the behavior that carries it out.
	 */
	CBehavior begin(CSimulation game, CUnit caster, int playerIndex, int orderId, boolean autoOrder, CWidget target);

	/**
	 * Starts the order at the point, once the checks passed: the behavior that carries it out.
	 */
	CBehavior begin(CSimulation game, CUnit caster, int playerIndex, int orderId, boolean autoOrder,
			AbilityPointTarget point);

	/**
	 * Starts the order without a target, once the checks passed: the behavior that carries it out.
	 */
	CBehavior beginNoTarget(CSimulation game, CUnit caster, int playerIndex, int orderId, boolean autoOrder);

	/**
	 * AbstractCAbility keeps this in a field that starts false.
	 */
	void setPermanent(boolean permanent);

	/** The item whose holder the ability is given to, or null; the item's slot, -1 for none. */
	CItem getItem();

	/**
	 * Sets the item and its slot together; pass null and -1 for an ability that no item gives.
	 */
	void setItemAbility(CItem item, int itemSlot);

	/** Whether the order is one that the ability carries out at a target, not at once. */
	boolean isTargetOrder(int orderId);

	/** The order of the command card menu that holds the ability's button, or 0 for none. */
	int getContainerMenuOrderId();

	/**
	 * An order of the ability that waited in the unit's queue was dropped before it began.
	 */
	void onCancelFromQueue(CSimulation game, CUnit unit, int playerIndex, int orderId);

	/**
	 * Whether the unit's order events for the order fire before the ability's check, rather than
	 * only when the check refuses the order.
	 */
	boolean firesOrderEventsBeforeQueueCheck(int orderId);

	/**
	 * Calls the accept method of the visitor for the kind of the ability.
	 */
	<T> T visit(CAbilityVisitor<T> visitor);
}
