package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold;

import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityLoad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetStillAliveVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

/**
 * Walks a passenger toward a transport and loads it once it is within the transport's cargo range.
 * The walking itself is delegated to {@link CBehaviorMove}, with this behavior as its ranged
 * behavior.
 */
public class CBehaviorBoard implements CRangedBehavior {
	/** How far the planned-for spot may drift before {@link #plan} runs again. */
	private static final float FOLLOW_AGAIN_DISTANCE = 128;

	/**
	 * While the transport is moving, how close the unit must be to its walk point to count as
	 * arrived.
	 */
	private static final float WAIT_DISTANCE = 512;

	private int highlightOrderId;
	private float plannedForX;
	private float plannedForY;
	private boolean plannedWhileTransportMoving;
	private int startTick;
	private final CUnit unit;
	private CUnit transport;

	/** The point this behavior is currently walking to. */
	private AbilityPointTarget walkPoint;

	private CAbilityLoad loadAbility;

	public CBehaviorBoard(final CUnit unit) {
		this.unit = unit;
	}

	/**
	 * The board order id (852043) if the move ability can target the transport with it, otherwise
	 * the smart order id (851971).
	 */
	private static int boardOrderId(final CSimulation game, final CUnit unit, final CAbility abilityToExecute,
			final CUnit target) {
		// The receiver is a shared instance, so it must be reset before each check.
		final BooleanAbilityTargetCheckReceiver receiver = BooleanAbilityTargetCheckReceiver.getInstance().reset();
		abilityToExecute.checkCanTarget(game, unit, unit.getPlayerIndex(), 852043, false, target, receiver);
		if (receiver.isTargetable()) {
			return 852043;
		}
		return 851971;
	}

	/** The transport is visible, alive and still has a cargo hold. */
	private boolean checkTargetStillValid(final CSimulation game) {
		return (!this.transport.isHidden()) && this.transport.visit(AbilityTargetStillAliveVisitor.INSTANCE)
				&& (this.transport.getCargoData() != null);
	}

	private boolean isAtWalkEnd() {
		if (this.walkPoint == null) {
			return true;
		}
		// While the transport moves, being near the walk point is enough; otherwise the unit must
		// be on it.
		final double walkedTo = StrictMath.hypot(this.unit.getX() - this.walkPoint.x,
				this.unit.getY() - this.walkPoint.y);
		// Distance from the unit's position to the walk point, compared with WAIT_DISTANCE of 512.
		if (this.plannedWhileTransportMoving) {
			return walkedTo <= WAIT_DISTANCE;
		}
		return this.unit.distance(this.walkPoint.x, this.walkPoint.y) <= 0;
	}

	public static boolean isBoarding(final CUnit unit, final CUnit transport) {
		CBehavior behavior = unit.getCurrentBehavior();
		// While walking, the current behavior is the move, so this looks through it to its ranged
		// behavior.
		if (behavior instanceof CBehaviorMove) {
			behavior = ((CBehaviorMove) behavior).getRangedBehavior();
		}
		return (behavior instanceof CBehaviorBoard) && (((CBehaviorBoard) behavior).getTransport() == transport);
	}

	/** True every tenth tick after this behavior was reset. */
	private boolean isRangeCheckTick(final CSimulation game) {
		final int timeElapsed = game.getGameTurnTick() - this.startTick;
		// The reset tick itself (elapsed 0) never counts. With startTick 100, ticks 110, 120 and
		// 130 qualify.
		return (timeElapsed > 0) && ((timeElapsed % 10) == 0);
	}

	private boolean isTransportMoving() {
		if (this.transport.isMoving()) {
			return true;
		}
		if (!(this.transport.getCurrentBehavior() instanceof CBehaviorMove)) {
			return false;
		}
		// A transport walking to a meeting point counts as moving until it has reached that point.
		final Vector2 meetingPoint = transportMeetingPoint();
		// Within 1 unit of its meeting point the transport counts as arrived.
		return (meetingPoint != null)
				&& (StrictMath.hypot(meetingPoint.x - this.transport.getX(), meetingPoint.y - this.transport.getY()) > 1);
	}

	/** True while this behavior itself is current, i.e. the unit is not walking. */
	private boolean isWaiting() {
		return this.unit.getCurrentBehavior() == this;
	}

	private boolean isWithinCargoRange() {
		final CAbilityCargoHold cargoHold = this.transport.getCargoData();
		return (cargoHold != null) && this.transport.canReach(this.unit, cargoHold.getCastRange());
	}

	/** Whether the transport has changed state or moved far enough from the spot this plan was made for. */
	private boolean needsNewPlan() {
		// Switching between a moving and a still transport always forces a new plan, however small
		// the drift.
		if (this.plannedWhileTransportMoving != isTransportMoving()) {
			return true;
		}
		if (this.plannedWhileTransportMoving) {
			// Measured against the meeting point rather than the transport.
			final Vector2 meetingPoint = transportMeetingPoint();
			// A moving transport with no meeting point never triggers a new plan through drift.
			return (meetingPoint != null) && (StrictMath.hypot(meetingPoint.x - this.plannedForX,
					meetingPoint.y - this.plannedForY) > FOLLOW_AGAIN_DISTANCE);
		}
		// Example: planned for (0, 0) and the transport now at (100, 80) gives about 128.06, just
		// over 128, so a new plan is made.
		return StrictMath.hypot(this.transport.getX() - this.plannedForX,
				this.transport.getY() - this.plannedForY) > FOLLOW_AGAIN_DISTANCE;
	}

	/**
	 * When interrupted and the unit no longer has a board order on the transport, stops the
	 * transport if it is still trying to load this unit.
	 */
	private void onInterrupted(final CSimulation game, final boolean interrupt) {
		if (interrupt && (this.transport != null) && !this.unit.isHidden()) {
			final COrder currentOrder = this.unit.getCurrentOrder();
			// If the unit still holds a board or smart order on this transport, the transport
			// keeps its load order.
			final boolean boardOrderStillOurs = (currentOrder != null) && (currentOrder.getTarget(game) == this.transport)
					&& ((currentOrder.getOrderId() == 852043) || (currentOrder.getOrderId() == 851971));
			if (!boardOrderStillOurs) {
				final COrder transportOrder = this.transport.getCurrentOrder();
				if ((transportOrder != null) && (transportOrder.getOrderId() == CAbilityLoad.ORDER_LOAD)
						&& (transportOrder.getTarget(game) == this.unit)) {
					this.transport.order(game, 851972, null);
				}
			}
		}
	}

	/**
	 * Gives the transport a load order (852046) on the unit and the unit a board order on the
	 * transport, unless each already has one.
	 */
	public static void pair(final CSimulation game, final CUnit unit, final CUnit transport,
			final CAbilityLoad loadAbility) {
		final COrder transportOrder = transport.getCurrentOrder();
		final boolean transportAlreadyLoading = (transportOrder != null)
				&& (transportOrder.getOrderId() == CAbilityLoad.ORDER_LOAD)
				&& (transportOrder.getTarget(game) == unit);
		// Both checks keep repeated calls, such as every reset(), from reissuing an order that is
		// already in place.
		if (!transportAlreadyLoading) {
			transport.order(game,
					new COrderTargetWidget(transport.getPlayerIndex(), loadAbility.getHandleId(),
							CAbilityLoad.ORDER_LOAD, unit.getHandleId(), false),
					false);
		}

		final COrder unitOrder = unit.getCurrentOrder();
		final boolean unitAlreadyBoarding = (unitOrder != null)
				&& (unitOrder.getTarget(game) == transport)
				&& ((unitOrder.getOrderId() == 852043) || (unitOrder.getOrderId() == 851971));
		if (unitAlreadyBoarding) {
			return;
		}
		// Without a move ability the unit gets no board order, though the transport has still been
		// ordered to load it.
		final CAbilityMove moveAbility = unit.<CAbilityMove>getFirstAbilityOfType(CAbilityMove.class);
		if (moveAbility != null) {
			final int boardOrderId = boardOrderId(game, unit, moveAbility, transport);
			unit.order(game, new COrderTargetWidget(unit.getPlayerIndex(),
					moveAbility.getHandleId(), boardOrderId, transport.getHandleId(), false), false);
		}
	}

	/**
	 * Picks the nearest reachable point to the transport (or to its meeting point while it moves)
	 * and starts walking there, unless the unit cannot move or is already there.
	 */
	private CBehavior plan(final CSimulation game) {
		float targetX;
		float targetY;
		final boolean plannedForMovingTransport = isTransportMoving();
		if (plannedForMovingTransport) {
			final Vector2 meetingPoint = transportMeetingPoint();
			if (meetingPoint != null) {
				targetX = meetingPoint.x;
				targetY = meetingPoint.y;
			}
			else {
				targetX = this.transport.getX();
				targetY = this.transport.getY();
			}
		}
		else {
			targetX = this.transport.getX();
			targetY = this.transport.getY();
		}
		this.plannedForX = targetX;
		this.plannedForY = targetY;
		this.plannedWhileTransportMoving = plannedForMovingTransport;

		// With no walk point, isAtWalkEnd() is always true, so an immobile unit just waits where
		// it is.
		if (this.unit.isMovementDisabled()) {
			this.walkPoint = null;
			return this;
		}
		final float[] reachable = CargoReach.nearestReachable(game, this.unit, targetX, targetY);
		this.walkPoint = new AbilityPointTarget(reachable[0], reachable[1]);
		// Already on the reachable point, so no move behavior is started.
		if (isAtWalkEnd()) {
			return this;
		}
		// This behavior is the move's ranged behavior, so isWithinRange() decides when the walk
		// stops.
		return this.unit.getMoveBehavior().reset(this.walkPoint, this, false);
	}

	/** The meeting point of the transport's load behavior, if it is currently loading. */
	private AbilityPointTarget transportMeetingPoint() {
		CBehavior transportBehavior = this.transport.getCurrentBehavior();
		if (transportBehavior instanceof CBehaviorMove) {
			transportBehavior = ((CBehaviorMove) transportBehavior).getRangedBehavior();
		}
		return (transportBehavior instanceof CBehaviorLoad)
				? ((CBehaviorLoad) transportBehavior).getMeetingPoint() : null;
	}

	/** Stops the unit if it is still boarding the given transport. */
	public static void unpair(final CSimulation game, final CUnit unit, final CUnit transport) {
		if (unit.isHidden()) {
			return;
		}
		final COrder currentOrder = unit.getCurrentOrder();
		if ((currentOrder != null) && (currentOrder.getTarget(game) == transport)
				&& ((currentOrder.getOrderId() == 852043) || (currentOrder.getOrderId() == 851971))
				&& isBoarding(unit, transport)) {
			unit.order(game, 851972, null);
		}
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupt) {
		onInterrupted(game, interrupt);
	}

	@Override
	public void endMove(final CSimulation game, final boolean interrupt) {
		onInterrupted(game, interrupt);
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.MOVEMENT;
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public AbilityTarget getTarget() {
		return this.transport;
	}

	public CUnit getTransport() {
		return this.transport;
	}

	@Override
	public boolean interruptable() {
		return true;
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		if (!checkTargetStillValid(game)) {
			// True so update() gets to notice and hand control back.
			return true;
		}
		if (isWithinCargoRange()) {
			return true;
		}
		if (isAtWalkEnd()) {
			return true;
		}
		// A stale plan also ends the move, so update() can plan again from the new spot.
		return needsNewPlan();
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CUnit transport,
			final CAbilityLoad loadAbility) {
		this.highlightOrderId = highlightOrderId;
		this.transport = transport;
		this.loadAbility = loadAbility;
		this.walkPoint = null;
		this.startTick = game.getGameTurnTick();

		pair(game, this.unit, transport, loadAbility);

		// Already in range: nothing is planned and update() loads on its next run.
		if (isWithinCargoRange()) {
			return this;
		}
		return plan(game);
	}

	@Override
	public CBehavior update(final CSimulation game) {
		if (!checkTargetStillValid(game)) {
			return this.unit.pollNextOrderBehavior(game);
		}

		if (isWithinCargoRange()) {
			// Loads at once when the unit is walking or the transport is still. Only while
			// standing next to a moving transport does it wait for a range-check tick, so at most
			// one load attempt in ten ticks.
			if (isWaiting() && isTransportMoving() && !isRangeCheckTick(game)) {
				return this;
			}
			// Once the load call is made, the unit takes its next queued order.
			CAbilityLoad.loadUnit(game, this.transport, this.unit, true);
			return this.unit.pollNextOrderBehavior(game);
		}
		// Plans again when the plan is stale or the move ended short of the walk point. If plan()
		// keeps this behavior current (movement disabled or already there), the unit falls through
		// to waiting.
		if (needsNewPlan() || !isAtWalkEnd()) {
			final CBehavior nextPlan = plan(game);
			if (nextPlan != this) {
				return nextPlan;
			}
		}
		// Waiting for the transport.
		this.unit.getUnitAnimationListener().playAnimation(false, AnimationTokens.PrimaryTag.STAND,
				SequenceUtils.EMPTY, 1.0f, false);
		return this;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
