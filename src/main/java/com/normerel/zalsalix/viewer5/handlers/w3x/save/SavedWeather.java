/*
 * Keeps a weather effect's id, rectangle, enabled flag and removed flag so the effect can be built
 * again later. of() links one saved form to each render effect. It takes the id and rect only when
 * the form is first made, but reads enabled and removed on every call. Setters record into the
 * fields and forward to the live effect. show(viewer) creates a new effect from the fields when
 * none is live and the effect was not removed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.LiveRenderObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWeatherEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;

public final class SavedWeather implements SimulationRenderComponentWeather {
	private LiveRenderObject<SimulationRenderComponentWeather> liveObject;
	private War3ID weatherId;
	private float[] rect;
	private boolean enabled;
	private boolean removed;

	private SimulationRenderComponentWeather live() {
		return this.liveObject == null ? null : this.liveObject.value;
	}

	public static SavedWeather of(final RenderWeatherEffect weather) {
		SavedWeather saved = (SavedWeather) weather.getSavedForm();
		if (saved == null) {
			saved = new SavedWeather();
			saved.weatherId = weather.getWeatherId();
			saved.rect = weather.getRect();
			saved.liveObject = new LiveRenderObject<>(weather);
			weather.setSavedForm(saved);
		}
		saved.enabled = weather.isEnabled();
		saved.removed = weather.isRemoved();
		return saved;
	}

	@Override
	public boolean isRemoved() {
		// The effect counts as removed if either the saved flag or the live effect says so.
		return this.removed || ((live() != null) && live().isRemoved());
	}

	@Override
	public void remove() {
		this.removed = true;
		if (live() != null) {
			live().remove();
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		if (live() != null) {
			live().setEnabled(enabled);
		}
	}

	public void show(final War3MapViewer viewer) {
		if (!this.removed && (live() == null) && (this.weatherId != null)) {
			// The four rect values, indexes 0 to 3, are passed in order as the four bounds
			// arguments.
			final SimulationRenderComponentWeather replacement = viewer.createWeatherEffect(this.weatherId, this.rect[0],
					this.rect[1], this.rect[2], this.rect[3]);
			this.liveObject = new LiveRenderObject<>(replacement);
			if (replacement instanceof RenderWeatherEffect) {
				((RenderWeatherEffect) replacement).setSavedForm(this);
			}
			// Applied after creation so the rebuilt effect starts with the saved enabled flag.
			replacement.setEnabled(this.enabled);
		}
	}
}
