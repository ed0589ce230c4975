package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

/**
 * Art that the map viewer keeps on the world while it plays: spell effects, projectiles and attack
 * art.
 */
public interface RenderEffect {
	/**
	 * Follows the effect's animations for a frame of deltaTime seconds; true once the effect is done
	 * and leaves the world.
	 */
	boolean updateAnimations(War3MapViewer viewer, float deltaTime);
}
