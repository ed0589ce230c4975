/*
 * Holds three view switches as plain public fields, all on by default, which other code reads and
 * writes directly.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

/**
 * The switches of how the world is shown that scripts set and saves keep: whether units behind
 * buildings show through them, whether the black fog marks the world's edge, whether water moves.
 */
public final class ViewSettings {
	public boolean occlusion = true;
	public boolean worldFogBoundary = true;
	public boolean waterDeforms = true;
}
