/*
 * Casts a spell at a map point when its base order is given. checkCanTarget accepts any point with
 * that order. checkCanTargetWidgetPosition lets an order aimed at a widget be judged as one at the
 * widget's point. begin makes one CBehaviorTargetSpellBase on the first cast and resets it with
 * each new point.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * A spell cast at a point on the map. Its base order at a point casts it, through the caster's
 * {@link CBehaviorTargetSpellBase}, which walks into the cast range of the point first.
 */
public abstract class CAbilityPointTargetSpellBase extends CAbilitySpellBase {
	/**
	 * This is made on the first cast and bound to that cast's caster; later casts reuse it.
	 */
	private CBehaviorTargetSpellBase behavior;

	public CAbilityPointTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		if (orderId == getBaseOrderId()) {
			// Any point passes with the base order; no range or terrain is checked here.
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/**
	 * Whether the spell, ordered at a widget, may be cast at the widget's point: by default as at
	 * the point itself.
	 */
	public void checkCanTargetWidgetPosition(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final CWidget widget, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		// The check runs as a non-automatic order, and the widget itself is unused unless a
		// subclass overrides this.
		checkCanTarget(game, unit, playerIndex, orderId, false, target, receiver);
	}

	/** The base order is cast at a target. */
	@Override
	public boolean isTargetOrder(final int orderId) {
		return orderId == getBaseOrderId();
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		// The behavior is created lazily, and reset(game, point) aims each cast at its new point.
		if (this.behavior == null) {
			this.behavior = new CBehaviorTargetSpellBase(caster, this);
		}
		return this.behavior.reset(game, point);
	}
}
