/*
 * Casts a spell at a widget when its base order is given. checkCanTarget refuses other orders.
 * innerCheckCanTarget applies the spell's target types to units and refuses dead non-unit widgets,
 * then hands off to innerCheckCanTargetSpell for subclass checks. Every cast goes through
 * beginCast, which keeps one CBehaviorTargetSpellBase per spell and resets it with the new target.
 * Subclasses also aiming at points reuse that same behavior.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * A spell cast at a unit or another widget. Its base order casts it, through the caster's
 * {@link CBehaviorTargetSpellBase}, which walks into the cast range first.
 */
public abstract class CAbilityTargetSpellBase extends CAbilitySpellBase {
	/**
	 * Made on the first cast and bound to that caster; widget and point casts of subclasses share
	 * it.
	 */
	private CBehaviorTargetSpellBase behavior;

	public CAbilityTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		if (orderId == getBaseOrderId()) {
			innerCheckCanTarget(game, unit, orderId, target, receiver);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/**
	 * The checks of the target: a unit must be one that the spell's target types allow, another
	 * widget alive; then the spell's own checks.
	 */
	protected void innerCheckCanTarget(final CSimulation game, final CUnit unit, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// The visitor yields the widget as a unit, or null when the widget is not a unit.
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if (targetUnit != null) {
			// The receiver goes to canBeTargetedBy so that the unit check can report its own
			// failure; when it returns false nothing more is sent from here.
			if (targetUnit.canBeTargetedBy(game, unit, getTargetsAllowed(), receiver)) {
				innerCheckCanTargetSpell(game, unit, orderId, target, receiver);
			}
		}
		else if (target.isDead()) {
			receiver.targetCheckFailed("Notcorpse");
		}
		else {
			// A living non-unit widget skips the target types and goes straight to the spell's own
			// checks.
			innerCheckCanTargetSpell(game, unit, orderId, target, receiver);
		}
	}

	/** The spell's own checks of a target that its target types allow; by default none. */
	protected void innerCheckCanTargetSpell(final CSimulation game, final CUnit unit, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		receiver.targetOk(target);
	}

	/** The base order is cast at a target. */
	@Override
	public boolean isTargetOrder(final int orderId) {
		return orderId == getBaseOrderId();
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		return beginCast(game, caster, target);
	}

	/** The caster's one cast behavior of this spell, aimed at a widget or at a point. */
	protected final CBehavior beginCast(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		if (this.behavior == null) {
			this.behavior = new CBehaviorTargetSpellBase(caster, this);
		}
		// reset(game, target) aims the one behavior at the new widget or point, replacing any
		// earlier target.
		return this.behavior.reset(game, target);
	}
}
