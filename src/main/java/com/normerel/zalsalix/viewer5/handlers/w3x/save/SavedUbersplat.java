/*
 * Keeps an ubersplat's state in a form that outlives its render object. of() gives each render
 * object one saved form, linked both ways, and refreshes the captured state on every call. Setters
 * record into that state and forward to the live object when there is one. show(viewer) builds a
 * new render object from the state when none is live and the splat was not destroyed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.LiveRenderObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;

public final class SavedUbersplat implements SimulationRenderComponentUbersplat {
	private LiveRenderObject<RenderUbersplat> liveObject;
	private State state;

	/**
	 * Null when no wrapper is held or the wrapper holds no value, which is why every forwarding
	 * method checks it first.
	 */
	private RenderUbersplat live() {
		return this.liveObject == null ? null : this.liveObject.value;
	}

	public static SavedUbersplat of(final RenderUbersplat ubersplat) {
		SavedUbersplat saved = (SavedUbersplat) ubersplat.getSavedForm();
		if (saved == null) {
			saved = new SavedUbersplat();
			saved.liveObject = new LiveRenderObject<>(ubersplat);
			ubersplat.setSavedForm(saved);
		}
		// This also runs for a reused saved form, so the state is the one from the latest of()
		// call.
		saved.state = ubersplat.captureState();
		return saved;
	}

	@Override
	public void destroy() {
		// The flag is set before forwarding, so show(viewer) will not rebuild a destroyed splat.
		this.state.destroyed = true;
		if (live() != null) {
			live().destroy();
		}
	}

	@Override
	public void finish() {
		if (live() != null) {
			live().finish();
		}
	}

	@Override
	public State getState() {
		return this.state;
	}

	@Override
	public void reset() {
		if (live() != null) {
			live().reset();
		}
	}

	@Override
	public void setRender(final boolean render) {
		this.state.render = render;
		if (live() != null) {
			live().setRender(render);
		}
	}

	@Override
	public void setRenderAlways(final boolean renderAlways) {
		this.state.renderAlways = renderAlways;
		if (live() != null) {
			live().setRenderAlways(renderAlways);
		}
	}

	public void show(final War3MapViewer viewer) {
		if ((live() == null) && (this.state != null) && !this.state.destroyed) {
			final RenderUbersplat replacement = viewer.createUbersplat(this.state.copy());
			replacement.setSavedForm(this);
			this.liveObject = new LiveRenderObject<>(replacement);
		}
	}

	@Override
	public void show(final boolean show) {
		this.state.shown = show;
		if (live() != null) {
			live().show(show);
		}
	}
}
