/*
 * A callback for walking items one at a time, usable as a lambda.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Called for each item of an enumeration; returning true stops it.
 */
public interface CItemEnumFunction {
	boolean call(CItem item);
}
