/*
 * A handle that the simulation keeps from the renderer and calls remove on when the thing shown
 * should end.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * Something the renderer shows for the simulation until the simulation removes it.
 */
public interface SimulationRenderComponent {
	/** Shared placeholder for when nothing is rendered; removing it does nothing. */
	SimulationRenderComponent DO_NOTHING = new SimulationRenderComponent() {
		@Override
		public void remove() {
		}
	};

	void remove();
}
