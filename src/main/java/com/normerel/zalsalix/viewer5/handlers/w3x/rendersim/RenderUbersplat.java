/*
 * Keeps a script-driven ubersplat's mutable State, which the simulation changes through the
 * SimulationRenderComponentUbersplat calls and readers take either live through getState or as a
 * detached snapshot through captureState. finish and reset work as a pair: finish records the age
 * at its first call, and reset clears age and finish so that a later finish records again. The
 * saved form is an opaque object kept beside the state.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;

/**
 * A script's ubersplat on the map: its state as the script set it (place, colour, shown and
 * render flags, age, finish and destruction). The drawing of the splat on the terrain is left to
 * the terrain renderer, which is not in the build.
 */
public final class RenderUbersplat implements SimulationRenderComponentUbersplat {
	private final State state;
	/**
	 * Held exactly as given; none of the state methods read or change it.
	 */
	private Object savedForm;

	public RenderUbersplat(final State state) {
		this.state = state;
	}

	/** A copy of the state as it is now, which later changes of this splat leave alone. */
	public State captureState() {
		return this.state.copy();
	}

	@Override
	public void destroy() {
		// Only raises the flag; age, finish and flags stay as they were, and reset does not clear
		// it.
		this.state.destroyed = true;
	}

	/** Ends the splat's pause: it decays from its present age on. */
	@Override
	public void finish() {
		// The guard keeps finishedAge at the age of the first call, so a second finish leaves the
		// decay start where it was.
		if (!this.state.finished) {
			this.state.finished = true;
			this.state.finishedAge = this.state.age;
		}
	}

	public Object getSavedForm() {
		return this.savedForm;
	}

	/** Destroyed by its script: a save keeps it no more. */
	public boolean isGone() {
		return this.state.destroyed;
	}

	@Override
	public State getState() {
		return this.state;
	}

	/** Starts the splat over from its birth. */
	@Override
	public void reset() {
		this.state.age = 0;
		this.state.finished = false;
		this.state.finishedAge = 0;
	}

	@Override
	public void setRender(final boolean render) {
		this.state.render = render;
	}

	@Override
	public void setRenderAlways(final boolean renderAlways) {
		this.state.renderAlways = renderAlways;
	}

	public void setSavedForm(final Object savedForm) {
		this.savedForm = savedForm;
	}

	@Override
	public void show(final boolean shown) {
		this.state.shown = shown;
	}
}
