/*
 * Ten race constants whose declaration order fixes their ordinal values.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

/**
 * The races of the unit data's "race" field.
 */
public enum CUnitRace {
	HUMAN,
	ORC,
	UNDEAD,
	NIGHTELF,
	DEMON,
	CREEPS,
	CRITTERS,
	OTHER,
	COMMONER,
	NAGA;
}
