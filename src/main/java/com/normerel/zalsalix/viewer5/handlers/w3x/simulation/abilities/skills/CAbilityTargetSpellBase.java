package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * A spell cast at a unit or another widget. Its base order casts it, through the caster's
 * {@link CBehaviorTargetSpellBase}, which walks into the cast range first.
 */
public abstract class CAbilityTargetSpellBase extends CAbilitySpellBase {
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

	/** The spell's own checks of the target; by default any living widget will do. */
	protected void innerCheckCanTarget(final CSimulation game, final CUnit unit, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		if (target.isDead()) {
			receiver.targetCheckFailed("Notcorpse");
		}
		else {
			receiver.targetOk(target);
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		if (this.behavior == null) {
			this.behavior = new CBehaviorTargetSpellBase(caster, this);
		}
		return this.behavior.reset(game, target);
	}
}
