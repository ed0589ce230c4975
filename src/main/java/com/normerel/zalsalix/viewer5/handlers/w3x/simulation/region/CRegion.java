/*
 * Holds enter and leave trigger registrations for a region whose cells live in a CRegionManager;
 * addRect only forwards the rectangle there. Callers that track unit movement call
 * onUnitEnterRegion or onUnitLeaveRegion. These walk a copy of the registrations, and each
 * registration queues its trigger with a scope naming the unit and the region. Registrations are
 * created only through the add methods and take themselves out of this region's lists.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/**
 * A region of the script: a set of the map's pathing cells, put together from rectangles. A unit
 * whose position comes into one of its cells enters it, and leaves it when its position is in none
 * of them any more; the triggers registered for that then run.
 */
public class CRegion {
	/**
	 * Each list keeps registration order, which is the order in which triggers are queued for one
	 * unit.
	 */
	private final List<EnterRegistration> enterTriggers = new ArrayList<>();
	private final List<LeaveRegistration> leaveTriggers = new ArrayList<>();

	/**
	 * Adds the cells that the rectangle covers to the region; the manager then reports the region
	 * for points in them.
	 */
	public void addRect(final Rectangle rect, final CRegionManager regionManager) {
		// The region stores no cells itself. The manager keeps them, so rectangles must go to the
		// same manager that is later asked about points.
		regionManager.addRectangle(this, rect);
	}

	/** The registrations that run a trigger when a unit enters the region, in order of registration. */
	public List<EnterRegistration> getEnterTriggers() {
		return this.enterTriggers;
	}

	/**
	 * Registers the trigger to run when a unit enters the region and the filter (null for none)
	 * holds for it.
	 */
	public EnterRegistration addUnitEnterRegionEvent(final GlobalScope globalScope, final Trigger trigger,
			final TriggerBooleanExpression filter) {
		// A registration keeps the global scope it was made with, so firing needs no scope passed
		// in. Registering the same trigger twice adds two registrations and queues it twice.
		final EnterRegistration registration = new EnterRegistration(this, globalScope, trigger, filter);
		this.enterTriggers.add(registration);
		return registration;
	}

	/**
	 * Registers the trigger to run when a unit leaves the region and the filter (null for none)
	 * holds for it.
	 */
	public LeaveRegistration addUnitLeaveRegionEvent(final GlobalScope globalScope, final Trigger trigger,
			final TriggerBooleanExpression filter) {
		final LeaveRegistration registration = new LeaveRegistration(this, globalScope, trigger, filter);
		this.leaveTriggers.add(registration);
		return registration;
	}

	/** Queues the enter triggers for the unit; a trigger may remove its event meanwhile. */
	public void onUnitEnterRegion(final CUnit unit) {
		// Iterates over a copy so the list may change while firing without breaking the loop;
		// every registration present at the start fires for this unit.
		for (final EnterRegistration registration : new ArrayList<>(this.enterTriggers)) {
			registration.fire(unit);
		}
	}

	/** Queues the leave triggers for the unit. */
	public void onUnitLeaveRegion(final CUnit unit) {
		// Same copy for leave registrations, for the same reason.
		for (final LeaveRegistration registration : new ArrayList<>(this.leaveTriggers)) {
			registration.fire(unit);
		}
	}

	/**
	 * A trigger's event of units coming into the region.
	 */
	public static final class EnterRegistration extends RemovableTriggerEvent {
		private final CRegion region;
		private final GlobalScope globalScope;
		private final TriggerBooleanExpression filter;

		/**
		 * Private, so registrations come only from addUnitEnterRegionEvent, which also lists them.
		 */
		private EnterRegistration(final CRegion region, final GlobalScope globalScope, final Trigger trigger,
				final TriggerBooleanExpression filter) {
			super(trigger);
			this.region = region;
			this.globalScope = globalScope;
			this.filter = filter;
		}

		/** Queues the trigger with the entering unit and the region as the event's data. */
		public void fire(final CUnit unit) {
			// A fresh scope for each firing, so every queued run has its own event data.
			final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.unitRegionScope(
					JassGameEventsWar3.EVENT_GAME_ENTER_REGION, getTrigger(), this.region, unit);
			// The filter is passed along with the trigger rather than tested here, and the same
			// scope fills every scope argument.
			this.globalScope.queueTrigger(this.filter, scope, getTrigger(), scope, scope);
		}

		@Override
		public void remove() {
			// Takes this registration out of the region's enter list, so later entries no longer
			// queue its trigger.
			this.region.enterTriggers.remove(this);
		}
	}

	/**
	 * A trigger's event of units going out of the region.
	 */
	public static final class LeaveRegistration extends RemovableTriggerEvent {
		private final CRegion region;
		private final GlobalScope globalScope;
		private final TriggerBooleanExpression filter;

		/**
		 * Private, so registrations come only from addUnitLeaveRegionEvent, which also lists them.
		 */
		private LeaveRegistration(final CRegion region, final GlobalScope globalScope, final Trigger trigger,
				final TriggerBooleanExpression filter) {
			super(trigger);
			this.region = region;
			this.globalScope = globalScope;
			this.filter = filter;
		}

		/** Queues the trigger with the leaving unit and the region as the event's data. */
		public void fire(final CUnit unit) {
			// Built like the enter scope but with the leave event, so the trigger can tell which
			// way the unit crossed.
			final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.unitRegionScope(
					JassGameEventsWar3.EVENT_GAME_LEAVE_REGION, getTrigger(), this.region, unit);
			this.globalScope.queueTrigger(this.filter, scope, getTrigger(), scope, scope);
		}

		@Override
		public void remove() {
			// Takes this registration out of the leave list only; enter registrations of the same
			// trigger stay.
			this.region.leaveTriggers.remove(this);
		}
	}
}
