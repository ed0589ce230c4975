/*
 * Four named visibility constants, ANY through VISIBLE, for area targets, with no behaviour
 * attached.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

public enum CAreaTargetVisibility {
	ANY, NOT_HIDDEN_GHOST, NOT_INVISIBLE, VISIBLE
}
