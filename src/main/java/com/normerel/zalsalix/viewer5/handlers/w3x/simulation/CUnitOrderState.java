/*
 * Plain fields that other code reads and writes directly; a new unit takes orders, has an empty
 * queue and runs no behavior.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.LinkedList;
import java.util.Queue;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;

/**
 * What a unit is doing: the behavior it runs each turn, the one it falls back to when that ends
 * (none: the unit stands idle), the order last started and those queued behind it.
 */
final class CUnitOrderState {
	/**
	 * A death ends this behavior and sets both it and the default to null.
	 */
	CBehavior currentBehavior;
	CBehavior defaultBehavior;
	/** Null also when the behavior was started without an order, or by a null order. */
	COrder lastStartedOrder;
	/**
	 * The behavior that a stun cut short, taken up again when the stun ends (unless a default
	 * behavior such as a patrol comes first); null when none waits.
	 */
	CBehavior interruptedBehavior;
	/** The default behavior to take up once the behavior that a stun cut short has been dropped. */
	CBehavior interruptedDefaultBehavior;
	/** Whether the unit takes orders now; else an order given replaces the queue. */
	boolean acceptingOrders = true;
	/** Orders given with the queue flag, begun one after another as the behaviors end. */
	final Queue<COrder> orderQueue = new LinkedList<>();

	public CUnitOrderState() {
	}
}
