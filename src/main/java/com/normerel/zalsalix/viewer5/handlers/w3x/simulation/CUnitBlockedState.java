package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Training, repair and construction block flags grouped out of {@link CUnit}.
 */
final class CUnitBlockedState {
	public CUnitBlockedState() {
	}

	/**
	 * All flags default to false, so nothing is blocked until one is set.
	 */
	boolean trainingBlocked;
	boolean repairBlocked;
	boolean constructionBlocked;
}
