/*
 * Render component that also takes a fly height; its DO_NOTHING ignores both remove and setHeight.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

public interface SimulationRenderComponentModel extends SimulationRenderComponent {
	SimulationRenderComponentModel DO_NOTHING = new SimulationRenderComponentModel() {
		@Override
		public void remove() {

		}

		@Override
		public void setHeight(final float flyHeight) {
		}
	};

	void setHeight(float flyHeight);
}
