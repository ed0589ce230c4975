/*
 * Has no equality of its own, so the instance that a buff added is the one it must remove; what a
 * value means is up to each state.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

/**
 * One buff's share in a state of a unit (stunned, asleep, invulnerable, ...): the state holds
 * while any of its mods has a value other than 0. Each buff adds its own instance and takes out
 * exactly that one.
 */
public class StateModBuff {
	private final StateModBuffType buffType;
	private final long value;

	public StateModBuff(final StateModBuffType buffType, final long value) {
		this.buffType = buffType;
		this.value = value;
	}

	public StateModBuffType getBuffType() {
		return this.buffType;
	}

	/** 0 is inactive; some states read bits of it (an invisibility's 0x100 hides the unit as a ghost). */
	public long getValue() {
		return this.value;
	}
}
