/*
 * Two counters for one unit, both zero until assigned.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * The food that a unit uses and makes, as its owner counts them.
 */
final class CUnitFoodState {
	int foodUsed;
	int foodMade;
}
