package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.interpreter.ast.util.CHandle;

/**
 * Used for grouping behaviors that may have some similarities to one another.
 */
public enum CBehaviorCategory implements CHandle {
	IDLE, MOVEMENT, ATTACK, SPELL, BUILD;

	public static final CBehaviorCategory[] VALUES = values();

	@Override
	public int getHandleId() {
		// The handle id is the ordinal, so reordering or inserting constants changes the ids of
		// existing categories.
		return ordinal();
	}
}
