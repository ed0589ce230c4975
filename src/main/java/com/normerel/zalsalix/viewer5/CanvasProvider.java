/*
 * Two getters report the current width and height of that surface.
 */
package com.normerel.zalsalix.viewer5;

/**
 * The surface a viewer draws on; scenes fill it unless given a viewport.
 */
public interface CanvasProvider {
	float getWidth();

	float getHeight();
}
