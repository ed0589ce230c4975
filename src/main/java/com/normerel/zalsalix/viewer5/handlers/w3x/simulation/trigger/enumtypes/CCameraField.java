/*
 * The camera setup fields, with VALUES caching values() so that a script index maps to its field
 * by ordinal.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The fields of a camera setup, in the scripts' order.
 */
public enum CCameraField {
	TARGET_DISTANCE,
	FARZ,
	ANGLE_OF_ATTACK,
	FIELD_OF_VIEW,
	ROLL,
	ROTATION,
	ZOFFSET,
	NEARZ,
	LOCAL_PITCH,
	LOCAL_YAW,
	LOCAL_ROLL;

	public static final CCameraField[] VALUES = values();
}
