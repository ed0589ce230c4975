/*
 * Keeps one list of trigger registrations for unit commands and upgrades. When fire is called for
 * an issued order, each matching trigger is queued on the global scope with a unit-order execution
 * scope. Each add method appends to the shared list and returns a removable event whose remove
 * takes that exact registration out again, so a registration stays active until its handle is
 * removed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.EventLists;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

import java.util.ArrayList;
import java.util.List;

/**
 * Trigger registrations for issued commands and upgrades. Each registration
 * queues its trigger, with a unit order scope, when a matching command fires.
 */
public final class CCommandEvents {

	/**
	 * Holds one trigger's filter; the upgrade flag decides which rule matches applies, and for
	 * upgrades the stored orderId is always 0 and goes unread.
	 */
	private static final class Registration {
		private final Trigger trigger;
		private final War3ID id;
		private final int orderId;
		private final boolean upgrade;

		private Registration(final Trigger trigger, final War3ID id, final int orderId, final boolean upgrade) {
			this.trigger = trigger;
			this.id = id;
			this.orderId = orderId;
			this.upgrade = upgrade;
		}

		private boolean matches(final War3ID id, final int orderId) {
			if (this.upgrade) {
				// upgrade events compare the registered id's raw value with the order id
				return this.id.getValue() == orderId;
			}
			// a nonzero orderid only fires for that one unit order; zero fires for any order
			return this.id.equals(id) && (this.orderId == 0 || this.orderId == orderId);
		}
	}

	private static final class EventRegistration extends RemovableTriggerEvent {
		private final Registration registration;
		private final List<Registration> registrations;

		private EventRegistration(final Registration registration, final List<Registration> registrations) {
			super(registration.trigger);
			this.registration = registration;
			this.registrations = registrations;
		}

		@Override
		public void remove() {
			// List removal uses equals, which Registration does not override, so this removes by
			// identity: two registrations of the same trigger and id are separate entries, each
			// removed only by its own handle.
			this.registrations.remove(this.registration);
		}
	}

	private final List<Registration> registrations = new ArrayList<>();

	private RemovableTriggerEvent add(final Registration registration) {
		this.registrations.add(registration);
		return new EventRegistration(registration, this.registrations);
	}

	public RemovableTriggerEvent addCommandEvent(final Trigger trigger, final War3ID id, final int orderId) {
		return add(new Registration(trigger, id, orderId, false));
	}

	public RemovableTriggerEvent addUpgradeEvent(final Trigger trigger, final War3ID id) {
		// Such a registration matches when the orderId passed to fire equals id's raw value, so an
		// id with value V fires only for fire(..., V), whatever id is passed.
		return add(new Registration(trigger, id, 0, true));
	}

	/** Queues the matching triggers for one issued command. */
	public void fire(final GlobalScope globalScope, final CUnit unit, final War3ID id, final int orderId) {
		for (final Registration registration : EventLists.firing(this.registrations)) {
			if (registration.matches(id, orderId)) {
				// Every match, command or upgrade, gets an issued-order scope carrying the unit
				// and the orderId given to fire.
				final CommonTriggerExecutionScope triggerExecutionScope = CommonTriggerExecutionScope
						.unitOrderScope(JassGameEventsWar3.EVENT_UNIT_ISSUED_ORDER, registration.trigger, unit,
								orderId);
				globalScope.queueTrigger(null, null, registration.trigger, triggerExecutionScope,
						triggerExecutionScope);
			}
		}
	}

	/** Whether no registrations exist. */
	public boolean isEmpty() {
		// True before any add, and again once every handle has been removed.
		return this.registrations.isEmpty();
	}
}
