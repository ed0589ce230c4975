/*
 * Holds a trackable's fixed model path, position and facing, and the triggers registered for its
 * track and hit events. Each trigger set is stored in one Object field that is null for none, a
 * single Trigger, or a List of triggers once a second is added; with and without move between
 * these forms. track and hit hand every registered trigger to the global scope's queue with its
 * own trackable execution scope. The RemovableTriggerEvent returned at registration is what takes
 * a trigger out again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.interpreter.ast.util.EventLists;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A trackable handle: a model that scripts place at a point and that fires
 * track and hit events.
 */
public final class CTrackable extends AllocatedHandle {

	private final String modelPath;
	private final float x;
	private final float y;
	private final float facing;
	/**
	 * Each is null, a Trigger or a List<Trigger>, never an empty list, since without returns null
	 * instead.
	 */
	private Object trackTriggers;
	private Object hitTriggers;

	public CTrackable(final String modelPath, final float x, final float y, final float facing) {
		this.modelPath = (modelPath == null) ? "" : modelPath.intern();
		this.x = x;
		this.y = y;
		this.facing = facing;
	}

	@SuppressWarnings("unchecked")
	private void fire(final GlobalScope globalScope, final Object triggers, final JassGameEventsWar3 eventType) {
		if (triggers == null) {
			return;
		}
		// A single trigger is wrapped so both forms share one loop.
		final Iterable<Trigger> firing = (triggers instanceof Trigger) ? Collections.singletonList((Trigger) triggers)
				: EventLists.firing((List<Trigger>) triggers);
		for (final Trigger trigger : firing) {
			// Each trigger gets its own scope naming this trackable and the event type.
			final CommonTriggerExecutionScope triggerScope = CommonTriggerExecutionScope.trackableScope(eventType,
					trigger, this);
			globalScope.queueTrigger(null, null, trigger, triggerScope, triggerScope);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object with(final Object triggers, final Trigger trigger) {
		// Registering the same trigger twice stores it twice, so it fires twice.
		if (triggers == null) {
			return trigger;
		}
		if (triggers instanceof Trigger) {
			// A new list is made only on the second registration; after that the list is extended
			// in place.
			final List<Trigger> list = new ArrayList<>(2);
			list.add((Trigger) triggers);
			list.add(trigger);
			return list;
		}
		((List<Trigger>) triggers).add(trigger);
		return triggers;
	}

	@SuppressWarnings("unchecked")
	private static Object without(final Object triggers, final Trigger trigger) {
		// Compares by identity against a lone trigger; a list drops one equal entry per call and
		// stays a list even when one trigger remains.
		if (triggers == trigger) {
			return null;
		}
		if (triggers instanceof List) {
			final List<Trigger> list = (List<Trigger>) triggers;
			list.remove(trigger);
			if (list.isEmpty()) {
				return null;
			}
		}
		return triggers;
	}

	public RemovableTriggerEvent addHitEvent(final Trigger trigger) {
		this.hitTriggers = with(this.hitTriggers, trigger);
		return new EventRegistration(trigger, this, true);
	}

	public RemovableTriggerEvent addTrackEvent(final Trigger trigger) {
		this.trackTriggers = with(this.trackTriggers, trigger);
		return new EventRegistration(trigger, this, false);
	}

	public float getFacing() {
		return this.facing;
	}

	public String getModelPath() {
		return this.modelPath;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public void hit(final GlobalScope globalScope) {
		fire(globalScope, this.hitTriggers, JassGameEventsWar3.EVENT_GAME_TRACKABLE_HIT);
	}

	public void track(final GlobalScope globalScope) {
		fire(globalScope, this.trackTriggers, JassGameEventsWar3.EVENT_GAME_TRACKABLE_TRACK);
	}

	/**
	 * A registration remembers which of its trackable's trigger sets holds its
	 * trigger.
	 */
	private static final class EventRegistration extends RemovableTriggerEvent {
		private final Trigger trigger;
		private final CTrackable trackable;
		/**
		 * true picks the hit set and false the track set, matching the method that created the
		 * registration.
		 */
		private final boolean hit;

		private EventRegistration(final Trigger trigger, final CTrackable trackable, final boolean hit) {
			super(trigger);
			this.trigger = trigger;
			this.trackable = trackable;
			this.hit = hit;
		}

		@Override
		public void remove() {
			if (this.hit) {
				this.trackable.hitTriggers = without(this.trackable.hitTriggers, this.trigger);
			}
			else {
				this.trackable.trackTriggers = without(this.trackable.trackTriggers, this.trigger);
			}
		}
	}
}
