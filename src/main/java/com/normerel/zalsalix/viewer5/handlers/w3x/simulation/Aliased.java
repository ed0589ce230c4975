/*
 * Gives callers the War3ID of the data row that an object came from.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.util.War3ID;

/**
 * An object made from a row of the object data, which it names by the row's id (its alias).
 */
public interface Aliased {
	War3ID getAlias();
}
