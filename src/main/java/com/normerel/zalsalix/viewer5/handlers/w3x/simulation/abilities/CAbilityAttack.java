/*
 * Checks attack and smart orders against a widget, then hands an accepted one to the unit's attack
 * behavior. At a point, only the attack order is taken, and only from a unit that has an
 * attack-move behavior. CAbilityMove runs the widget check with the smart order to learn whether
 * an enemy belongs to the attack. The ability keeps no state, so its lifecycle hooks are empty.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * What lets a unit with weapons take attack orders (and the smart order on an enemy unit) at a
 * widget, which the unit's attack behavior carries out with the unit's first weapon, and at a point:
 * an attack-move there, for a unit that can move.
 */
public class CAbilityAttack extends AbstractCAbility {
	public static final War3ID CODE = War3ID.fromString("Aatk");
	private static final int ORDER_ATTACK = 851983;
	private static final int ORDER_SMART = 851971;

	public CAbilityAttack(final int handleId) {
		super(handleId, CODE, CODE);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Tested before the order and target checks, so a smart order on a non-unit, on a unit of
		// the same player or on an ally is refused as an order, never as a failed target.
		if ((orderId == ORDER_SMART) && (!(target instanceof CUnit) || (((CUnit) target).getPlayerIndex() == unit
				.getPlayerIndex()) || ((CUnit) target).isUnitAlly(game.getPlayer(unit.getPlayerIndex())))) {
			// The smart order attacks enemy units only; on others it is a move.
			receiver.orderIdNotAccepted();
		}
		else if ((orderId != ORDER_ATTACK) && (orderId != ORDER_SMART)) {
			receiver.orderIdNotAccepted();
		}
		else if (target == unit) {
			receiver.targetCheckFailed("Notself");
		}
		else if (target.isDead()) {
			receiver.targetCheckFailed("Notcorpse");
		}
		else {
			receiver.targetOk(target);
		}
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		// A unit without an attack-move behavior is refused, so the point begin below never meets
		// a null one.
		if ((orderId == ORDER_ATTACK) && (unit.getAttackMoveBehavior() != null)) {
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		return caster.getAttackMoveBehavior().reset(game, orderId, point);
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// A smart order is started as an attack. The unit's first current attack is used, so the
		// unit must have at least one.
		return caster.getAttackBehavior().reset(game, ORDER_ATTACK, caster.getCurrentAttacks().get(0), target, false,
				CBehaviorAttackListener.DO_NOTHING);
	}

	/**
	 * Nothing to set up or tear down: the ability holds no state.
	 */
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

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
