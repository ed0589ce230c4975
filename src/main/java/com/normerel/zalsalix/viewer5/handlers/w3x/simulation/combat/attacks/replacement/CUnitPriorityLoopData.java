/*
 * Carries flags between the modifiers of one run. startLoop clears only the skip flag, so a skip
 * lasts one level, while an end, once set, lasts for the rest of the object's life.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement;

/**
 * The state of one run over prioritised modifiers: the level being applied, whether the rest of
 * that level is skipped, and whether the run ends after it. A modifier that replaces the others
 * of its level asks to skip it; one that is final asks to end the run.
 */
public class CUnitPriorityLoopData {
	private int currentLevel;
	private boolean skipCurrentLevel;
	/**
	 * Nothing here clears it, so each run needs a fresh object.
	 */
	private boolean end;

	/** Begins the given level: nothing of it is skipped yet. */
	public void startLoop(final int level) {
		this.currentLevel = level;
		this.skipCurrentLevel = false;
	}

	public boolean skipCurrentLevel() {
		return this.skipCurrentLevel;
	}

	/** The modifiers of the current level that are not applied yet are left out. */
	public void setSkipCurrentLevel() {
		this.skipCurrentLevel = true;
	}

	public boolean end() {
		return this.end;
	}

	/** The run ends once the current level is done. */
	public void setEnd() {
		this.end = true;
	}
}
