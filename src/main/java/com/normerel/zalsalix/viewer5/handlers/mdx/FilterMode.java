/*
 * Maps each layer filter mode to a pair of source and destination blend factors, which Layer keeps
 * and hands to DrawState when it binds.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.GL20;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;

/**
 * The blend functions that the filter modes of model layers draw with.
 */
public final class FilterMode {
	/**
	 * Holds only a static method, so it is never instantiated.
	 */
	private FilterMode() {
	}

	/**
	 * The source factor at index 0 and the destination factor at index 1; the
	 * opaque mode writes the source as it is.
	 */
	public static int[] layerFilterMode(final MdlxLayer.FilterMode filterMode) {
		// Each call returns a new array, so a caller may keep the array without sharing it with
		// other layers.
		switch (filterMode) {
		case TRANSPARENT:
		case BLEND:
			return new int[] { GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA };
		case ADDITIVE:
			return new int[] { GL20.GL_ONE, GL20.GL_ONE };
		case ADDALPHA:
			return new int[] { GL20.GL_SRC_ALPHA, GL20.GL_ONE };
		case MODULATE:
			return new int[] { GL20.GL_ZERO, GL20.GL_SRC_COLOR };
		case MODULATE2X:
			return new int[] { GL20.GL_DST_COLOR, GL20.GL_SRC_COLOR };
		default:
			return new int[] { GL20.GL_ONE, GL20.GL_ZERO };
		}
	}
}
