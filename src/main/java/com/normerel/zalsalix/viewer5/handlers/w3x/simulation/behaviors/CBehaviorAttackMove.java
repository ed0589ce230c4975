/*
 * reset makes this the unit's default behavior and records the order that started it. Each turn,
 * an enemy acquired by the unit takes over. Arrival calls finish, which makes the stop behavior
 * the default again and clears the order. Otherwise the move is reset with this behavior as its
 * ranged behavior, and the move hands back whenever isWithinRange holds. endMove turns a walk that
 * ended early into arrival at the current spot.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;

/**
 * Walks the unit to a point and fights every enemy that it meets on the way. While the order
 * lasts it is the unit's default behavior, so the walk goes on once each fight is done; on
 * arrival the unit stops and stands guard.
 */
public class CBehaviorAttackMove implements CRangedBehavior {
	private final CUnit unit;
	private int highlightOrderId;
	private AbilityTarget target;
	/** The order that started the attack-move; null when no order did. */
	private COrder order;

	public CBehaviorAttackMove(final CUnit unit) {
		this.unit = unit;
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final AbilityTarget target) {
		this.highlightOrderId = highlightOrderId;
		this.target = target;
		// The order is captured by reference, so isCurrentOrder notices any later order that
		// replaces it.
		this.order = this.unit.getCurrentOrder();
		// This stays the default until finish puts the stop behavior back.
		this.unit.setDefaultBehavior(this);
		return this;
	}

	/** Whether the unit still carries out the attack-move, walking or fighting on the way. */
	public boolean isCurrentOrder() {
		// Once finish has run, the order is null and this is always false.
		return (this.order != null) && (this.unit.getCurrentOrder() == this.order);
	}

	private boolean isAtTarget() {
		// Within 1 of the point counts as arrival: a unit 0.8 away has arrived.
		return this.unit.distance(this.target.getX(), this.target.getY()) <= 1;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// When a target is acquired the unit has switched behavior, so that behavior is returned
		// instead of this one.
		if (this.unit.autoAcquireIdleTargets(game, false)) {
			return this.unit.getCurrentBehavior();
		}
		if (isAtTarget()) {
			return finish(game);
		}
		// Each pass resets the move, which clears its path and makes it search again on its next
		// turn.
		return this.unit.getMoveBehavior().reset(this.target, this, false);
	}

	private CBehavior finish(final CSimulation game) {
		// The stop default is restored before polling, so a unit without queued orders falls back
		// to stopping, not to this behavior.
		this.unit.setDefaultBehavior(this.unit.getStopBehavior());
		this.order = null;
		return this.unit.pollNextOrderBehavior(game);
	}

	/** The move hands back here on arrival, and whenever an enemy comes in sight. */
	@Override
	public boolean isWithinRange(final CSimulation game) {
		return isAtTarget() || this.unit.hasIdleTarget(game, false);
	}

	/** A walk that a wall ends short of the point ends the attack-move where the unit stands. */
	@Override
	public void endMove(final CSimulation game, final boolean interrupted) {
		if (!interrupted && !isAtTarget()) {
			// A unit blocked at (300, 200) on its way to (500, 200) gets (300, 200) as its target.
			// The next time this behavior updates, isAtTarget holds and it finishes.
			this.target = new AbilityPointTarget(this.unit.getX(), this.unit.getY());
		}
	}

	@Override
	public AbilityTarget getTarget() {
		return this.target;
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
	public boolean interruptable() {
		return true;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.ATTACK;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
