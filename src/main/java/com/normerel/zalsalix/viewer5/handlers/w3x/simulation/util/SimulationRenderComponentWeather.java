/*
 * Handle to a weather effect that can be toggled or removed; DO_NOTHING ignores both calls and
 * reports itself as already removed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

public interface SimulationRenderComponentWeather {
	SimulationRenderComponentWeather DO_NOTHING = new SimulationRenderComponentWeather() {

		@Override
		public void setEnabled(final boolean enabled) {

		}

		@Override
		public void remove() {

		}

		@Override
		public boolean isRemoved() {
			return true;
		}
	};

	boolean isRemoved();

	void remove();

	void setEnabled(boolean enabled);
}
