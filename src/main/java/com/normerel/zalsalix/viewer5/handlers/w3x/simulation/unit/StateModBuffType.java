/*
 * The kind of state that each StateModBuff names, one per state.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

/**
 * The states that a buff can put a unit in.
 */
public enum StateModBuffType {
	STUN,
	SLEEPING,
	INVULNERABLE,
	MAGIC_IMMUNE,
	INVISIBLE;
}
