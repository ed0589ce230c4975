/*
 * Stands in for a weather effect that is attached later. Until the attach, remove and setEnabled
 * do nothing and isRemoved reports true. After it, each call goes to the attached effect.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;

public final class PendingWeather implements SimulationRenderComponentWeather {
	private volatile SimulationRenderComponentWeather weather;

	public void attach(final SimulationRenderComponentWeather weather) {
		this.weather = weather;
	}

	@Override
	public boolean isRemoved() {
		// The volatile field is read once, so the null check and the call use the same object.
		final SimulationRenderComponentWeather current = this.weather;
		return current == null || current.isRemoved();
	}

	public SimulationRenderComponentWeather made() {
		return this.weather;
	}

	@Override
	public void remove() {
		final SimulationRenderComponentWeather current = this.weather;
		if (current != null) {
			current.remove();
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		final SimulationRenderComponentWeather current = this.weather;
		if (current != null) {
			current.setEnabled(enabled);
		}
	}
}
