/*
 * Static helpers that run a unit's order and behavior lifecycle in the simulation. They cover
 * issuing orders immediately or queued, swapping the current behavior, drawing the next behavior
 * from the queue, releasing behaviors and turning an order id plus a target into an order on a
 * usable ability. The main order method screens the unit, lets the order's ability veto it, then
 * either queues the order or replaces the queue. After that it starts the order via beginOrder and
 * beginBehavior and lets spell behaviors cast at once through startCastInOrder. All state lives on
 * the unit: its orders record (current, default and interrupted behavior, queue, last started
 * order), acquisition timing and aggro state. Every time the queue is cleared, each queued order
 * is first handed to its ability's onCancelFromQueue.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.parsers.jass.JassAIEnvironment;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps.CCreepCastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.blademaster.CAbilityMirrorImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetPoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for static order logic; the private constructor keeps it from being instantiated.
 */
final class CUnitOrders {
	private CUnitOrders() {
	}

	/**
	 * Realigns the creep cast opening tick to a fixed beat, but only for players whose units cast
	 * spells by themselves. Nothing changes until an opening tick has been set. A new one is then
	 * scheduled if the last opening was consumed or has already passed.
	 */
	private static void armCreepCastOpening(final CUnit unit, final CSimulation game) {
		final CUnitAcquisitionState acquisitionState = unit.acquisition;
		final int gameTurnTick = game.getGameTurnTick();
		if (game.castsSpellsByItself(unit.playerIndex)) {
			final int previousCreepCastOpeningTick = acquisitionState.creepCastOpeningTick;
			if ((previousCreepCastOpeningTick != Integer.MIN_VALUE)
					&& (acquisitionState.creepCastOpened || (previousCreepCastOpeningTick < gameTurnTick))) {
				int creepCastBeatOrigin = acquisitionState.creepCastBeatOrigin;
				// The beat origin is fixed once, one tick after the first opening seen, and all
				// later openings are aligned to it.
				if (creepCastBeatOrigin == Integer.MIN_VALUE) {
					creepCastBeatOrigin = previousCreepCastOpeningTick + 1;
					acquisitionState.creepCastBeatOrigin = creepCastBeatOrigin;
				}
				final int creepCastBeatTicks = CCreepCastAbility.OPENING_CAST_BEAT_TICKS;
				// Ceiling division: it rounds up to the first beat boundary at or after the
				// current tick. With an example beat of 4 ticks, origin 10 and tick 17: (3 + 7)
				// floorDiv 4 = 2, so the opening becomes 18. Tick 10 gives 10. floorDiv keeps
				// ticks before the origin rounding up correctly, since tick 5 gives -1, which
				// yields 6.
				final int beatsSinceOrigin = Math.floorDiv(
						(creepCastBeatTicks - 1) + (gameTurnTick - creepCastBeatOrigin), creepCastBeatTicks);
				acquisitionState.creepCastOpeningTick = creepCastBeatOrigin + (beatsSinceOrigin * creepCastBeatTicks);
				acquisitionState.creepCastOpened = false;
			}
		}
	}

	/**
	 * Switches the unit to the given behavior and does nothing if it is already current. A null
	 * behavior leaves the unit with no current behavior. The order is: end the old behavior, fire
	 * the change event, assign, then begin the new one.
	 */
	public static void beginBehavior(final CUnit unit, final CSimulation game, final CBehavior behavior,
			final boolean repathImmediately) {
		CBehavior currentBehavior = unit.orders.currentBehavior;
		if (currentBehavior != behavior) {
			// The old highlight order id, or -1 when idle, is compared with the new one so that
			// orders-changed is only sent when the displayed order actually differs.
			final int orderId = (currentBehavior != null) ? currentBehavior.getHighlightOrderId() : -1;
			currentBehavior = unit.orders.currentBehavior;
			final CUnitAcquisitionState acquisitionState = unit.acquisition;
			if (currentBehavior == null) {
				// The unit was idle: wait out the first-idle delay before the next
				// acquisition scan.
				acquisitionState.firstIdleAcquireScanTick = game.getGameTurnTick()
						+ CUnitAcquisition.firstIdleAcquireScanDelay(unit);
				acquisitionState.nextIdleAcquireScanTick = acquisitionState.firstIdleAcquireScanTick;
			}
			else {
				// A previous behavior just ended; the next idle turn may acquire a target.
				acquisitionState.nextIdleAcquireScanTick = game.getGameTurnTick();
			}
			if (unit.orders.currentBehavior != null) {
				// The outgoing behavior is ended before the new one is stored and begun, so the
				// two never run at once.
				unit.orders.currentBehavior.end(game, repathImmediately);
			}
			unit.fireBehaviorChangeEvent(game, behavior, false);
			unit.orders.currentBehavior = behavior;
			if (unit.orders.currentBehavior != null) {
				unit.orders.currentBehavior.begin(game);
				final int newOrderId = unit.orders.currentBehavior.getHighlightOrderId();
				// When the new behavior is null this check is never reached, so no orders-changed
				// notification is sent in that case.
				if (newOrderId != orderId) {
					unit.stateNotifier.ordersChanged();
				}
			}
		}
	}

	/**
	 * Records the order as last started even when it is null, which lets the duplicate-order check
	 * in order compare against it. A null order means nothing is left to do, so the unit falls
	 * back to its default behavior.
	 */
	public static CBehavior beginOrder(final CUnit unit, final CSimulation game, final COrder newOrder) {
		unit.orders.lastStartedOrder = newOrder;
		if (newOrder != null) {
			return newOrder.begin(game, unit);
		}
		else {
			return unit.orders.defaultBehavior;
		}
	}

	/**
	 * An empty queue returns early, so listeners are not notified for nothing.
	 */
	public static void clearQueuedOrders(final CUnit unit, final CSimulation game) {
		if (unit.orders.orderQueue.isEmpty()) {
			return;
		}

		// Iterates over a snapshot, so a cancel callback that changes the queue cannot disturb the
		// loop.
		final List<COrder> canceledOrders = new ArrayList<>(unit.orders.orderQueue);
		for (final COrder canceledOrder : canceledOrders) {
			if (canceledOrder != null) {
				final CAbility ability = game.getAbility(canceledOrder.getAbilityHandleId());
				if (ability != null) {
					ability.onCancelFromQueue(game, unit, canceledOrder.getPlayerIndex(),
							canceledOrder.getOrderId());
				}
			}
		}
		unit.orders.orderQueue.clear();
		unit.stateNotifier.ordersChanged();
		unit.stateNotifier.waypointsChanged();
	}

	/**
	 * Issues an order to a unit.
	 *
	 * @param queue
	 *            appends the order behind the current behavior instead of
	 *            replacing it
	 * @param triggersRelated
	 *            when true, skips AI order tracing and keeps the unit's post-fight
	 *            state
	 */
	public static void order(final CUnit unit, final CSimulation game, final COrder newOrder, final boolean queue,
			final boolean triggersRelated) {
		// Dead units and casters hidden by mirror image ignore every order, including stop.
		if (unit.isDead() || CAbilityMirrorImage.isHidingCaster(unit)) {
			return;
		}

		// Only orders issued outside triggers are reported to the player's AI trace.
		if (!triggersRelated && (newOrder != null)) {
			traceAiOrder(unit, game, newOrder, queue);
		}

		// a stop order makes harvesters forget their cycle and leaves harmful areas
		if (!queue && ((newOrder == null) || (newOrder.getOrderId() == 851972))) {
			final CAbilityHarvest ability = unit.getFirstAbilityOfType(CAbilityHarvest.class);
			if (ability != null) {
				ability.setCycleForgotten(true);
			}
			if (!triggersRelated) {
				game.getHarmfulAreas().onStopped(unit);
			}
		}
		// This order id, when issued directly and not queued, also notifies the harmful-area
		// tracker.
		if (!queue && !triggersRelated && (newOrder != null) && newOrder.getOrderId() == 0xD0019) {
			game.getHarmfulAreas().onStopped(unit);
		}

		// The post-fight values are captured before they are reset, so a vetoed order can restore
		// them below.
		final CUnitAggroState aggroState = unit.aggro;
		final boolean postFight = aggroState.postFight;
		final int guardReturn = aggroState.guardReturn;
		// Reset post fight
		if (triggersRelated || aggroState.guarding) {
			// don't reset here if following trigger or have guarded
		}
		else {
			aggroState.postFight = false;
			aggroState.guardReturn = 0;
		}
		if (newOrder != null) {
			// if this ability was just taken away by an earlier-fired ability effect don't
			// actually fire this order
			final CAbility ability = game.getAbility(newOrder.getAbilityHandleId());
			if (ability != null) {
				if (!unit.getAbilities().contains(ability)) {
					return;
				}
				// When the ability vetoes the order, its events fire exactly once: before the
				// check if this flag is set, otherwise in the rejection branch.
				final boolean preach = ability.firesOrderEventsBeforeQueueCheck(newOrder.getOrderId());
				if (preach) {
					newOrder.fireEvents(game, unit);
				}
				if (!ability.checkBeforeQueue(game, unit, newOrder.getPlayerIndex(), newOrder.getOrderId(),
						triggersRelated, newOrder.getTarget(game))) {
					// order rejected by the ability: restore the post-fight state
					if (postFight && !triggersRelated) {
						// The guard point is reset to the unit's current position rather than its
						// old one.
						if (!aggroState.guarding && aggroState.postSet) {
							aggroState.postFight = true;
							aggroState.guardReturn = guardReturn;
							aggroState.guardX = unit.getX();
							aggroState.guardY = unit.getY();
						}
					}
					if (!preach) {
						newOrder.fireEvents(game, unit);
					}

					unit.stateNotifier.ordersChanged();
					return;
				}
			}
		}
		final COrder lastStartedOrder = unit.orders.lastStartedOrder;
		// Re-issuing the order that was last started is ignored when its id is 851971, so
		// repeating it does not restart the behavior.
		if ((lastStartedOrder != null) && lastStartedOrder.equals(newOrder)
				&& (unit.orders.lastStartedOrder.getOrderId() == 851971)) {
			return;
		}
		if (!queue) {
			// the unit can't take the order now, so it replaces whatever was queued
			if (!unit.orders.acceptingOrders
					|| ((unit.orders.currentBehavior != null) && !unit.orders.currentBehavior.interruptable())) {
				for (final COrder order : unit.orders.orderQueue) {
					if (order != null) {
						final CAbility ability = game.getAbility(order.getAbilityHandleId());
						if (ability != null) {
							ability.onCancelFromQueue(game, unit, order.getPlayerIndex(), order.getOrderId());
						}
					}
				}
				unit.orders.orderQueue.clear();
				unit.orders.orderQueue.add(newOrder);
				final CBehavior interruptedBehavior = unit.orders.interruptedBehavior;
				// A pending interrupted behavior is discarded and ended, so it cannot resume in
				// place of the new order.
				if (interruptedBehavior != null) {
					unit.orders.interruptedBehavior = null;
					unit.orders.interruptedDefaultBehavior = unit.stopBehavior;
					interruptedBehavior.end(game, true);
				}
				unit.stateNotifier.ordersChanged();
				unit.stateNotifier.waypointsChanged();
				return;
			}
		}
		else if ((unit.orders.currentBehavior != unit.stopBehavior)
				&& (unit.orders.currentBehavior != unit.holdPositionBehavior)) {
			final int newOrderId = newOrder.getOrderId();
			// While the unit patrols by default, this order id adds a point to the running patrol
			// instead of entering the queue.
			if (newOrderId == 851990) {
				if (unit.orders.defaultBehavior == unit.patrolBehavior) {
					// special case for patrol to keep patrol alive
					unit.patrolBehavior.addPatrolPoint(newOrder.getTarget(game));
				}
				else {
					// If we have no patrol, queue it.
					unit.orders.orderQueue.add(newOrder);
				}
			}
			else {

				unit.orders.orderQueue.add(newOrder);
			}
			unit.stateNotifier.waypointsChanged();
			return;
		}
		// Any order lets the unit scan for targets again, but not before its first
		// idle scan tick.
		unit.acquisition.nextIdleAcquireScanTick = Math.max(game.getGameTurnTick(),
				unit.acquisition.firstIdleAcquireScanTick);

		// For these two order ids, a unit target is told it was ordered against. For non-trigger
		// orders, the issuing unit's creep cast opening is also realigned.
		if ((newOrder != null) && ((newOrder.getOrderId() == 851983) || (newOrder.getOrderId() == 851971))) {
			final AbilityTarget newTarget = newOrder.getTarget(game);
			CUnit widgetTarget;
			if (newTarget != null) {
				widgetTarget = newTarget.visit(AbilityTargetVisitor.UNIT);
			}
			else {
				widgetTarget = null;
			}
			if (widgetTarget != null) {
				widgetTarget.onAttackOrdered(game, unit);
				if (!triggersRelated) {
					armCreepCastOpening(unit, game);
				}
			}
		}

		// Before we change orders, separate from overlapping units if possible.
		if (((unit.orders.currentBehavior == null) || (unit.orders.currentBehavior == unit.stopBehavior))
				&& ((newOrder == null) || (((newOrder.getOrderId() == 851972) || (newOrder.getOrderId() == 851993)
						|| (newOrder.getOrderId() == 851986) || (newOrder.getOrderId() == 851971))))) {
			CUnitPlacement.separateFromOverlapping(unit, game);
		}

		// Clear out default behavior for new order
		unit.setDefaultBehavior(unit.stopBehavior);

		// The move behavior's ranged behavior and reset count are snapshotted before the new order
		// begins. A changed reset count afterwards shows that the new order reused the move
		// behavior.
		final boolean moveOrder = (unit.moveBehavior != null) && (unit.orders.currentBehavior == unit.moveBehavior);
		CRangedBehavior previousRangedBehavior = null;
		int previousMoveResetCount = 0;
		if (moveOrder) {
			previousRangedBehavior = unit.moveBehavior.getRangedBehavior();
			previousMoveResetCount = unit.moveBehavior.getResetCount();
		}

		final CBehavior behavior = beginOrder(unit, game, newOrder);
		// if the new order reset the move behavior, end the replaced ranged behavior's
		// move and hand the move over
		if (moveOrder && (unit.moveBehavior.getResetCount() != previousMoveResetCount)) {
			if ((previousRangedBehavior != null) && (unit.moveBehavior.getRangedBehavior() != previousRangedBehavior)) {
				previousRangedBehavior.endMove(game, true);
			}
			if (behavior != unit.moveBehavior) {
				unit.moveBehavior.takenOver();
			}
		}
		// Repath is requested immediately because this switch comes from a fresh order.
		beginBehavior(unit, game, behavior, true);

		// The old queue is canceled only after the new behavior has begun, so cancel callbacks see
		// the new current behavior.
		for (final COrder order : unit.orders.orderQueue) {
			if (order != null) {
				final CAbility ability = game.getAbility(order.getAbilityHandleId());
				if (ability != null) {
					ability.onCancelFromQueue(game, unit, order.getPlayerIndex(), order.getOrderId());
				}
			}
		}
		unit.orders.orderQueue.clear();
		unit.stateNotifier.ordersChanged();
		unit.stateNotifier.waypointsChanged();

		// let spell behaviors start casting in the same turn as the order
		startCastInOrder(unit, game, behavior);
	}

	/**
	 * Picks the next behavior in priority order. A default other than stop wins first, then a
	 * pending interrupted behavior, then the head of the queue. On an empty queue, poll yields
	 * null and beginOrder returns the default behavior, which is stop at that point. The
	 * interrupted behavior is returned but not cleared here.
	 */
	public static CBehavior pollNextOrderBehavior(final CUnit unit, final CSimulation game) {
		if (unit.orders.defaultBehavior != unit.stopBehavior) {
			return unit.orders.defaultBehavior;
		}
		final CBehavior interruptedBehavior = unit.orders.interruptedBehavior;
		if (interruptedBehavior != null) {
			return interruptedBehavior;
		}
		final COrder nextOrder = unit.orders.orderQueue.poll();
		final CBehavior behaviorToBegin = beginOrder(unit, game, nextOrder);
		unit.stateNotifier.waypointsChanged();
		return behaviorToBegin;
	}

	/**
	 * Detaches the given behaviors from the unit. A released default becomes stop. The current
	 * behavior is replaced if it is one of them, or if it is the move behavior carrying one of
	 * them as its ranged behavior.
	 */
	public static void releaseBehaviors(final CUnit unit, final CSimulation game, final CBehavior... behaviors) {
		boolean invalidateCurrentBehavior = false;
		for (final CBehavior behavior : behaviors) {
			if (behavior != null) {
				if (unit.orders.defaultBehavior == behavior) {
					unit.orders.defaultBehavior = unit.stopBehavior;
				}
				if ((unit.orders.currentBehavior == behavior)
						|| ((unit.moveBehavior != null) && (unit.orders.currentBehavior == unit.moveBehavior)
								&& (unit.moveBehavior.getRangedBehavior() == behavior))) {
					invalidateCurrentBehavior = true;
				}
			}
		}
		if (invalidateCurrentBehavior) {
			// This may consume the head of the order queue, since pollNextOrderBehavior polls it.
			CBehavior newBehavior = pollNextOrderBehavior(unit, game);
			for (final CBehavior behavior : behaviors) {
				// a released behavior can't be the next one; fall back to the default
				if ((behavior != null) && (behavior == newBehavior)) {
					newBehavior = unit.orders.defaultBehavior;
				}
			}
			beginBehavior(unit, game, newBehavior, true);
		}
	}

	/**
	 * Runs one update of a freshly begun spell behavior in the same turn as its order. Dead,
	 * paused and constructing units are skipped.
	 */
	public static void startCastInOrder(final CUnit unit, final CSimulation game, final CBehavior behavior) {
		if (unit.isDead() || unit.paused || unit.production.constructing) {
			return;
		}
		// Only the four spell behavior types qualify, and only if nothing has replaced the
		// behavior since it began.
		if ((unit.orders.currentBehavior == behavior) && ((behavior instanceof CBehaviorTargetSpellBase)
				|| (behavior instanceof CBehaviorNoTargetSpellBase)
				|| (behavior instanceof CBehaviorAbilityBuilderNoTarget)
				|| (behavior instanceof CBehaviorAbilityBuilderBase))) {
			final CBehavior next = behavior.update(game);
			// The switch is made only if the update returned another behavior and did not itself
			// change the current behavior.
			if ((next != behavior) && (unit.orders.currentBehavior == behavior)) {
				beginBehavior(unit, game, next);
			}
		}
	}

	/**
	 * Reports an issued order to the owning player's AI controller trace and returns quietly when
	 * the player has no AI script.
	 */
	private static void traceAiOrder(final CUnit unit, final CSimulation game, final COrder order,
			final boolean queued) {
		final CPlayer player = game.getPlayer(unit.playerIndex);
		final JassAIEnvironment ai = (player == null) ? null : player.getAiScript();
		if (ai == null) {
			return;
		}

		// flags: 1 hero, 2 queued, 4 point target, 8 unit target
		int flags = 0;
		if (unit.getHeroData() != null) {
			flags |= 1;
		}
		if (queued) {
			flags |= 2;
		}

		int targetHandle = 0;
		float toX = Float.NaN;
		float toY = Float.NaN;
		final AbilityTarget target = order.getTarget(game);
		// A unit target is reported by handle. Any other non-null target, such as a point,
		// destructable or item, is reported by its coordinates. Unused coordinates stay NaN and an
		// unused handle stays 0.
		if (target instanceof CUnit) {
			flags |= 8;
			targetHandle = ((CUnit) target).getHandleId();
		}
		else if (target != null) {
			toX = target.getX();
			toY = target.getY();
			flags |= 4;
		}

		ai.getController().trace().order(game.getGameTurnTick(), unit.getHandleId(), unit.getTypeId().getValue(),
				order.getOrderId(), flags, targetHandle, toX, toY);
	}

	/**
	 * Switches behavior without immediate repathing.
	 */
	public static void beginBehavior(final CUnit unit, final CSimulation game, final CBehavior behavior) {
		beginBehavior(unit, game, behavior, false);
	}

	/**
	 * Issues a rally order from a trained unit to a point or widget. A single shared instance is
	 * reused, so reset must be called before each visit because the fields carry the context.
	 */
	final static class UseAbilityOnTargetByIdVisitor implements AbilityTargetVisitor<Void> {
		static final UseAbilityOnTargetByIdVisitor INSTANCE = new UseAbilityOnTargetByIdVisitor();

		CSimulation game;
		CUnit trainedUnit;
		int playerIndex;
		int rallyOrderId;

		public UseAbilityOnTargetByIdVisitor() {
		}

		@Override
		public Void accept(final AbilityPointTarget target) {
			CAbilityView ability = null;
			// Every ability is tested and the last one that passes both the use and target checks
			// is picked; if none passes, no order is issued.
			for (final CAbility abilityTest : trainedUnit.getAbilities()) {
				final BooleanAbilityActivationReceiver abilityActivationReceiver = new BooleanAbilityActivationReceiver();
				abilityTest.checkCanUse(game, trainedUnit, playerIndex, rallyOrderId, false,
						abilityActivationReceiver);

				if (abilityActivationReceiver.isOk()) {
					final BooleanAbilityTargetCheckReceiver<AbilityPointTarget> targetCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
					abilityTest.checkCanTarget(game, trainedUnit, playerIndex, rallyOrderId, false, target,
							targetCheckReceiver);
					if (targetCheckReceiver.isTargetable()) {
						ability = abilityTest;
					}
				}
			}
			if (ability != null) {
				// The order is issued non-queued, so it replaces whatever the trained unit was
				// doing.
				trainedUnit.order(game, new COrderTargetPoint(playerIndex, ability.getHandleId(), rallyOrderId, target,
						false), false);
			}
			return null;
		}

		/**
		 * Takes game, unit and order id as parameters but reads playerIndex from the field set by
		 * reset.
		 */
		public Void acceptWidget(final CSimulation game, final CUnit trainedUnit, final int rallyOrderId,
				final CWidget target) {
			CAbilityView ability = null;
			for (final CAbility abilityTest : trainedUnit.getAbilities()) {
				final BooleanAbilityActivationReceiver abilityActivationReceiver = new BooleanAbilityActivationReceiver();
				abilityTest.checkCanUse(game, trainedUnit, playerIndex, rallyOrderId, false,
						abilityActivationReceiver);

				if (abilityActivationReceiver.isOk()) {
					final BooleanAbilityTargetCheckReceiver<CWidget> targetCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
					abilityTest.checkCanTarget(game, trainedUnit, playerIndex, rallyOrderId, false, target,
							targetCheckReceiver);
					if (targetCheckReceiver.isTargetable()) {
						ability = abilityTest;
					}
				}
			}
			if (ability != null) {
				trainedUnit.order(game, new COrderTargetWidget(playerIndex, ability.getHandleId(), rallyOrderId,
						target.getHandleId(), false), false);
			}
			return null;
		}

		/**
		 * Returns this so a target can be visited in one expression with the freshly set context.
		 */
		public UseAbilityOnTargetByIdVisitor reset(final CSimulation game, final CUnit trainedUnit,
				final int playerIndex, final int rallyOrderId) {
			this.game = game;
			this.trainedUnit = trainedUnit;
			this.playerIndex = playerIndex;
			this.rallyOrderId = rallyOrderId;
			return this;
		}

		@Override
		public Void accept(final CUnit target) {
			// Units, destructables and items all share the widget path, which orders by the
			// target's handle id.
			return acceptWidget(game, trainedUnit, rallyOrderId, target);
		}

		@Override
		public Void accept(final CDestructable target) {
			return acceptWidget(game, trainedUnit, rallyOrderId, target);
		}

		@Override
		public Void accept(final CItem target) {
			return acceptWidget(game, trainedUnit, rallyOrderId, target);
		}
	}

	/**
	 * Non-trigger overload, so the order is traced for AI players and clears post-fight state.
	 */
	public static void order(final CUnit unit, final CSimulation game, final COrder newOrder, final boolean queue) {
		order(unit, game, newOrder, queue, false);
	}

	public static boolean order(final CUnit unit, final CSimulation game, final int orderId,
			final AbilityTarget target) {
		return order(unit, game, orderId, target, false);
	}

	/**
	 * Resolves an order id and optional target to the first ability that can use and reach it,
	 * then issues a non-queued order. Returns whether an order was issued.
	 */
	public static boolean order(final CUnit unit, final CSimulation game, final int orderId, AbilityTarget target,
			final boolean triggersRelated) {
		// This id skips the ability search entirely and is sent as a no-target order with ability
		// handle 0, always returning true.
		if (orderId == 851972) {
			order(unit, game, new COrderNoTarget(unit.playerIndex, 0, orderId, false), false, triggersRelated);
			return true;
		}
		// Removed or loaded units, and hidden mirror-image casters, get no order and the method
		// returns false.
		if (!unit.removedFromGame && !unit.isLoaded()) {
			if (CAbilityMirrorImage.isHidingCaster(unit)) {
				return false;
			}
			for (final CAbility ability : unit.abilities) {
				// Skips abilities whose handle no longer maps to this exact instance in the game
				// registry.
				if (game.getAbility(ability.getHandleId()) != ability) {
					continue;
				}
				final BooleanAbilityActivationReceiver abilityActivationReceiver = new BooleanAbilityActivationReceiver();
				ability.checkCanUse(game, unit, unit.playerIndex, orderId, false, abilityActivationReceiver);

				final boolean ok = abilityActivationReceiver.isOk();
				if (ok) {
					// A null target goes through the no-target check. Otherwise the visitor below
					// runs the check matching the target's kind.
					if (target == null) {
						final BooleanAbilityTargetCheckReceiver<Void> targetCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
						ability.checkCanTargetNoTarget(game, unit, unit.playerIndex, orderId, false,
								targetCheckReceiver);
						if (targetCheckReceiver.isTargetable()) {
							order(unit, game, new COrderNoTarget(unit.playerIndex, ability.getHandleId(), orderId,
									false, triggersRelated), false, triggersRelated);
							return true;
						}
					}
					else {

						// The visitor issues the order itself when the target check passes. Its
						// result tells the loop whether to stop at this ability.
						if (target.visit(new AbilityTargetVisitor<Boolean>() {
							@Override
							public Boolean accept(final AbilityPointTarget target) {
								final BooleanAbilityTargetCheckReceiver<AbilityPointTarget> targetCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
								ability.checkCanTarget(game, unit, unit.playerIndex, orderId, false, target,
										targetCheckReceiver);
								final boolean targetable = targetCheckReceiver.isTargetable();
								if (targetable) {
									CUnitOrders.order(unit, game, new COrderTargetPoint(unit.playerIndex,
											ability.getHandleId(), orderId, target, false, triggersRelated), false,
											triggersRelated);
								}
								return targetable;
							}

							private Boolean acceptWidget(final CWidget target) {
								final BooleanAbilityTargetCheckReceiver<CWidget> targetCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
								// The widget check passes triggersRelated as its fourth argument,
								// while the point check passes false.
								ability.checkCanTarget(game, unit, unit.playerIndex, orderId, triggersRelated,
										target, targetCheckReceiver);
								final boolean targetable = targetCheckReceiver.isTargetable();
								if (targetable) {
									CUnitOrders.order(unit, game, new COrderTargetWidget(unit.playerIndex,
											ability.getHandleId(), orderId, target.getHandleId(), false,
											triggersRelated), false, triggersRelated);
								}
								return targetable;
							}

							@Override
							public Boolean accept(final CUnit target) {
								return acceptWidget(target);
							}

							@Override
							public Boolean accept(final CDestructable target) {
								return acceptWidget(target);
							}

							@Override
							public Boolean accept(final CItem target) {
								return acceptWidget(target);
							}
						})) {
							return true;
						}
					}
				}
			}
		}
		// Reached when no ability accepted the order id and target.
		return false;
	}

}
