/*
 * Routes move-type orders: checkCanTarget accepts or refuses an order and its target, and the
 * begin methods pick the behavior to run. A smart order on a widget is refused when the unit's
 * inventory, a harvest ability or the attack ability would take it; harvests and attacks ask those
 * abilities' own checks. At a unit, begin tries a way gate, then a board order, then a transport,
 * then following; any other widget or point is a plain move. The way gate and board behaviors are
 * made on first use and then reused, reset for each order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityLoad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityAcolyteHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.neutral.CAbilityWayGate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMoveThroughWayGate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold.CBehaviorBoard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

/**
 * What lets a unit that can move take move orders (move, and the right click's smart order) to a
 * point or a widget, patrol orders to a point, and the hold position order. The unit's move
 * behavior carries out a move; a move on another unit follows it (or, on a way gate, goes through
 * it, or on a transport boards it), and a patrol walks back and forth.
 */
public class CAbilityMove extends AbstractCAbility {
	public static final War3ID CODE = War3ID.fromString("Amov");
	private static final int ORDER_SMART = 851971;
	private static final int ORDER_MOVE = 851986;
	private static final int ORDER_PATROL = 851990;
	private static final int ORDER_BOARD = 852043;
	private static final int ORDER_HOLD_POSITION = 851993;
	/** Made for the unit on its first order to a way gate. */
	private CBehaviorMoveThroughWayGate moveThroughWayGateBehavior;
	/** Made for the unit on its first board order. */
	private CBehaviorBoard boardBehavior;

	public CAbilityMove(final int handleId) {
		super(handleId, CODE, CODE);
	}

	/**
	 * The smart order counts as a move here; checkCanTarget then hands smart orders on some
	 * widgets to other abilities.
	 */
	private static boolean isMoveOrder(final int orderId) {
		return (orderId == ORDER_MOVE) || (orderId == ORDER_SMART);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Tested before the move test because the board order is not a move order. The target must
		// be a unit with a load ability, and the unit's board behavior must find a partner ability
		// on it; otherwise the check fails with Canttransport.
		if (orderId == ORDER_BOARD) {
			if ((target instanceof CUnit) && (((CUnit) target).getFirstAbilityOfType(CAbilityLoad.class) != null)
					&& (unit.getBoardTransportBehavior().getPartnerAbility(game, unit, (CUnit) target, true,
							true) != null)) {
				receiver.targetOk(target);
			}
			else {
				receiver.targetCheckFailed("Canttransport");
			}
		}
		else if (!isMoveOrder(orderId)) {
			receiver.orderIdNotAccepted();
		}
		else if (target == unit) {
			receiver.targetCheckFailed("Notself");
		}
		else if ((target instanceof CItem) && (orderId == ORDER_SMART) && (unit.getInventoryData() != null)) {
			// The inventory picks the item up.
			receiver.orderIdNotAccepted();
		}
		else if ((orderId == ORDER_SMART) && harvests(game, unit, playerIndex, target)) {
			// The worker's harvest takes it.
			receiver.orderIdNotAccepted();
		}
		else if ((orderId == ORDER_SMART) && attacks(game, unit, playerIndex, target)) {
			// On an enemy, the unit's attack takes it.
			receiver.orderIdNotAccepted();
		}
		else {
			// Reached by move orders on any other widget and by smart orders that none of the
			// three claimed. The tests run in order, so a target that both a harvest and the
			// attack would take goes to the harvest.
			receiver.targetOk(target);
		}
	}

	/** Whether the attack of the unit takes a smart order on the target: an enemy unit. */
	private static boolean attacks(final CSimulation game, final CUnit unit, final int playerIndex,
			final CWidget target) {
		// Reuses the attack's own smart-order check with a boolean receiver, so the rule lives in
		// one place; without an attack ability the move keeps the order.
		final CAbilityAttack attack = unit.getFirstAbilityOfType(CAbilityAttack.class);
		if (attack == null) {
			return false;
		}
		final BooleanAbilityTargetCheckReceiver<CWidget> receiver = new BooleanAbilityTargetCheckReceiver<>();
		attack.checkCanTarget(game, unit, playerIndex, ORDER_SMART, false, target, receiver);
		return receiver.isTargetable();
	}

	/** Whether a harvest ability of the unit takes a smart order on the target. */
	private static boolean harvests(final CSimulation game, final CUnit unit, final int playerIndex,
			final CWidget target) {
		// The first harvest ability of the three kinds that accepts the target decides; abilities
		// of other kinds are not asked.
		for (final CAbility ability : unit.getAbilities()) {
			if ((ability instanceof CAbilityHarvest) || (ability instanceof CAbilityWispHarvest)
					|| (ability instanceof CAbilityAcolyteHarvest)) {
				final BooleanAbilityTargetCheckReceiver<CWidget> receiver = new BooleanAbilityTargetCheckReceiver<>();
				ability.checkCanTarget(game, unit, playerIndex, ORDER_SMART, false, target, receiver);
				if (receiver.isTargetable()) {
					return true;
				}
			}
		}
		return false;
	}

	/** A rooted unit takes no move orders. */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		// Refuses on the unit's movement flag alone, whatever the order id.
		if (unit.isMovementDisabled()) {
			receiver.activationCheckFailed("Cantmove");
		}
		else {
			receiver.useOk();
		}
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		// Move, smart and patrol are taken at any point; the board order and hold position are
		// not.
		if (isMoveOrder(orderId) || (orderId == ORDER_PATROL)) {
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// Tested first and for any order id, so a move or smart order on a way gate goes through
		// it rather than following it.
		if ((target instanceof CUnit)
				&& (CAbilityWayGate.getWayGateAbility(game, caster, (CUnit) target, true, false) != null)) {
			if (this.moveThroughWayGateBehavior == null) {
				this.moveThroughWayGateBehavior = new CBehaviorMoveThroughWayGate(caster);
			}
			return this.moveThroughWayGateBehavior.reset(game, (CUnit) target);
		}
		if (orderId == ORDER_BOARD) {
			if (this.boardBehavior == null) {
				this.boardBehavior = new CBehaviorBoard(caster);
			}
			// The casts hold because checkCanTarget accepts the board order only on a unit with a
			// load ability.
			return this.boardBehavior.reset(game, orderId, (CUnit) target,
					((CUnit) target).getFirstAbilityOfType(CAbilityLoad.class));
		}
		if ((target instanceof CUnit)
				&& (caster.getBoardTransportBehavior().getPartnerAbility(game, caster, (CUnit) target, true,
						true) != null)) {
			// A move or smart order on a unit where the board behavior finds a partner ability
			// boards it instead of following.
			return caster.getBoardTransportBehavior().reset(game, orderId, (CUnit) target);
		}
		if (target instanceof CUnit) {
			return caster.getFollowBehavior().reset(game, orderId, (CUnit) target);
		}
		// A widget that is not a unit, such as an item, is moved to like a point.
		return move(caster, orderId, target);
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		if (orderId == ORDER_HOLD_POSITION) {
			// The order has no target, so null stands for it.
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/** Hold position: the unit stands where it is, from now on, and strikes only what it reaches. */
	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		caster.setDefaultBehavior(caster.getHoldPositionBehavior());
		return caster.getHoldPositionBehavior();
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		if (orderId == ORDER_PATROL) {
			// Patrol gets the patrol behavior; the other accepted orders here, move and smart, are
			// plain moves.
			return caster.getPatrolBehavior().reset(game, orderId, point);
		}
		return move(caster, orderId, point);
	}

	private static CBehavior move(final CUnit caster, final int orderId, final AbilityTarget target) {
		// One reset serves points and widgets alike, since both are ability targets.
		return caster.getMoveBehavior().reset(orderId, target);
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

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
