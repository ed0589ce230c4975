/*
 * Pairs a registration with the trigger it belongs to, so Trigger.destroy can undo each one;
 * subclasses decide what undoing means.
 */
package com.normerel.interpreter.ast.scope.trigger;

/**
 * An event registered for a trigger, which the trigger removes again when it is destroyed.
 */
public abstract class RemovableTriggerEvent {
	private final Trigger trigger;

	public RemovableTriggerEvent(final Trigger trigger) {
		this.trigger = trigger;
	}

	public Trigger getTrigger() {
		return this.trigger;
	}

	/**
	 * Trigger.destroy calls this on each registered event before it clears its list.
	 */
	public abstract void remove();

	/**
	 * An event with nothing to remove.
	 */
	public static final class DoNothing extends RemovableTriggerEvent {
		public DoNothing(final Trigger trigger) {
			super(trigger);
		}

		@Override
		public void remove() {
		}
	}
}
