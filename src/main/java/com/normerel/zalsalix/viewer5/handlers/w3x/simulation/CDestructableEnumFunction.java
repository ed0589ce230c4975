/*
 * Declares the single callback that an enumeration of destructables hands each one to, so a lambda
 * can serve as the callback.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Called for each destructable of an enumeration; returning true stops it.
 */
public interface CDestructableEnumFunction {
	boolean call(CDestructable destructable);
}
