/*
 * Provides shared do-nothing render components for plain components, models and lightning, each
 * held as a single static instance.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

final class SavedRenderStubs {
	/**
	 * None of the stubs holds state, so one instance of each serves every use.
	 */
	static final Component COMPONENT = new Component();
	static final Model MODEL = new Model();
	static final Lightning LIGHTNING = new Lightning();

	private SavedRenderStubs() {
	}

	static final class Component implements SimulationRenderComponent {
		public Component() {
		}

		@Override
		public void remove() {
		}
	}

	static final class Lightning implements SimulationRenderComponentLightning {
		public Lightning() {
		}

		@Override
		public boolean isRemoved() {
			// Always reports removed, so any check on it treats the lightning as gone, while its
			// other methods do nothing.
			return true;
		}

		@Override
		public void remove() {
		}

		@Override
		public void setColor(final float red, final float green, final float blue, final float alpha) {
		}
	}

	static final class Model implements SimulationRenderComponentModel {
		public Model() {
		}

		@Override
		public void remove() {
		}

		/**
		 * Ignores height changes, just as it ignores removal above.
		 */
		@Override
		public void setHeight(final float height) {
		}
	}
}
