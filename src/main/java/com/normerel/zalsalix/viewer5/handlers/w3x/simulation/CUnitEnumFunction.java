/*
 * Lets a walk over units end at the first unit a test accepts.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Called for each unit of an enumeration; returning true stops it.
 */
public interface CUnitEnumFunction {
	boolean call(CUnit unit);
}
