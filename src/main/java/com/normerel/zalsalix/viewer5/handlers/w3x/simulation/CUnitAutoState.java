package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Per-unit auto-act toggles grouped out of {@link CUnit}: auto-attack, auto-cast, auto-targetable and
 * ally-assist, all enabled by default.
 */
final class CUnitAutoState {
	/**
	 * Every toggle starts enabled, so a new unit auto-acts until one is cleared.
	 */
	boolean autoAttack = true;
	boolean autoCast = true;
	boolean autoTargetable = true;
	boolean assistAlly = true;

	public CUnitAutoState() {
	}
}
