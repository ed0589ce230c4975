/*
 * An immutable pair of flags that a listener returns after acting; both are fixed at construction
 * and have no setters.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

/**
 * What a listener of a strike leaves to the listeners after it: those of the later priorities, and
 * the others of its own priority.
 */
public class CUnitAttackEffectListenerStacking {
	private final boolean allowStacking;
	private final boolean allowSamePriorityStacking;

	/** The listeners after it all act. */
	public CUnitAttackEffectListenerStacking() {
		this(true, true);
	}

	/**
	 * With allowStacking false and allowSamePriorityStacking true, the pair lets the rest of the
	 * same priority act but none after them. Both values are only stored here.
	 */
	public CUnitAttackEffectListenerStacking(final boolean allowStacking, final boolean allowSamePriorityStacking) {
		this.allowStacking = allowStacking;
		this.allowSamePriorityStacking = allowSamePriorityStacking;
	}

	/** Whether the listeners of the later priorities act. */
	public boolean isAllowStacking() {
		return this.allowStacking;
	}

	/** Whether the other listeners of the same priority act. */
	public boolean isAllowSamePriorityStacking() {
		return this.allowSamePriorityStacking;
	}
}
