/*
 * On each update the event collects, into a fresh set, the living units other than its own that
 * are within range. It queues the trigger for any unit that was not in the previous set, then
 * swaps the fresh set in. So a unit fires on the step it enters, not on later steps while it
 * stays, and fires again once it leaves and returns: in at step 1 fires, in at step 2 nothing, out
 * at step 3, in at step 4 fires again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

import java.util.HashSet;
import java.util.Set;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * A trigger's event of units coming within a range of one unit (TriggerRegisterUnitInRange).
 * The simulation checks it each step: each unit that has come within the range since the last
 * step fires the trigger as its triggering unit, once, until it leaves the range again.
 */
public class CUnitInRangeEvent extends RemovableTriggerEvent {
	private final GlobalScope globalScope;
	private final CSimulation simulation;
	private final CUnit unit;
	private final float range;
	private final TriggerBooleanExpression filter;
	/** The units that were within the range at the last check. */
	private Set<CUnit> inRange = new HashSet<>();

	public CUnitInRangeEvent(final GlobalScope globalScope, final CSimulation simulation, final CUnit unit,
			final float range, final Trigger trigger, final TriggerBooleanExpression filter) {
		super(trigger);
		this.globalScope = globalScope;
		this.simulation = simulation;
		this.unit = unit;
		this.range = range;
		this.filter = filter;
	}

	/** Fires the trigger for each unit that came within the range since the last check. */
	public void update() {
		final Set<CUnit> now = new HashSet<>();
		// While the unit is dead nothing is collected, so the set empties and every unit in range
		// fires again at the first check after.
		if (!this.unit.isDead()) {
			this.simulation.getWorldCollision().enumUnitsInRange(this.unit.getX(), this.unit.getY(), this.range,
					other -> {
						// Dead units are left out of the set as well, so one that revives within
						// range fires then.
						if ((other != this.unit) && !other.isDead()) {
							now.add(other);
							if (!this.inRange.contains(other)) {
								final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.unitScope(null,
										getTrigger(), other);
								this.globalScope.queueTrigger(this.filter, scope, getTrigger(), scope, scope);
							}
						}
						return false;
					});
		}
		this.inRange = now;
	}

	public CUnit getUnit() {
		return this.unit;
	}

	@Override
	public void remove() {
		this.simulation.removeUnitInRangeEvent(this);
	}
}
