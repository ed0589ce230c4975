/*
 * Adds colour and isRemoved to the handle, so the simulation can set the colour and see whether
 * the lightning is gone. getColor gives null unless an implementation overrides it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * A lightning effect between two points or units, as the simulation sees it.
 */
public interface SimulationRenderComponentLightning extends SimulationRenderComponent {
	/**
	 * Shared placeholder for when nothing is rendered. It reports itself as already removed, so
	 * isRemoved checks treat it as gone.
	 */
	SimulationRenderComponentLightning DO_NOTHING = new SimulationRenderComponentLightning() {
		@Override
		public boolean isRemoved() {
			return true;
		}

		@Override
		public void remove() {
		}

		// Does nothing, so a colour set on the placeholder is not kept.
		@Override
		public void setColor(final float red, final float green, final float blue, final float alpha) {
		}
	};

	boolean isRemoved();

	void setColor(float red, float green, float blue, float alpha);

	/** Red, green, blue and alpha, from 0 to 1, or null when the colour is not known. */
	default float[] getColor() {
		return null;
	}
}
