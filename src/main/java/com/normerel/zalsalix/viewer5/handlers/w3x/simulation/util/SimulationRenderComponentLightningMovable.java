/*
 * Adds move to the lightning handle, in a three-dimensional form and a two-dimensional one. Its
 * placeholder ignores every call and reports itself as removed, so code that checks isRemoved
 * stops using it at once.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * A lightning effect between two points that scripts create and move.
 */
public interface SimulationRenderComponentLightningMovable extends SimulationRenderComponentLightning {
	/** Shared placeholder for when nothing is rendered; it reports itself as removed. */
	SimulationRenderComponentLightningMovable DO_NOTHING = new SimulationRenderComponentLightningMovable() {
		@Override
		public boolean isRemoved() {
			return true;
		}

		@Override
		public void remove() {
		}

		@Override
		public void setColor(final float red, final float green, final float blue, final float alpha) {
		}

		// Both moves are empty here, so moving the placeholder has no effect.
		@Override
		public void move(final float x1, final float y1, final float z1, final float x2, final float y2,
				final float z2) {
		}

		@Override
		public void move(final float x1, final float y1, final float x2, final float y2) {
		}
	};

	void move(float x1, float y1, float z1, float x2, float y2, float z2);

	/** Moves the ends and keeps their heights. */
	void move(float x1, float y1, float x2, float y2);
}
