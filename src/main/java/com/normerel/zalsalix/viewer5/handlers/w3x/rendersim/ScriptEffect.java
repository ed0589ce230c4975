package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

/**
 * An effect handle of a script: the spell effect itself, or a handle standing for one that is made
 * later or saved.
 */
public interface ScriptEffect {
	/** The spell effect in the world behind the handle, or null while there is none. */
	RenderSpellEffect getLiveEffect();

	/** Takes the effect off the world at once, without its death animation. */
	void removeWithoutDeath();

	/** Whether the effect leaves the world once its animations are done. */
	void setKillWhenDone(boolean killWhenDone);
}
