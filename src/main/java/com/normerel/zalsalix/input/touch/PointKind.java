/*
 * Enumerates seven kinds of point, from GROUND to INTERFACE.
 */
package com.normerel.zalsalix.input.touch;

public enum PointKind {
	GROUND, OWN_UNIT, ENEMY, RESOURCE, ITEM, OTHER, INTERFACE
}
