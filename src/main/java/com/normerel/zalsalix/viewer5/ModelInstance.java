/*
 * Base class for one placed copy of a model: a subclass supplies load and the render hooks, which
 * do nothing by default, while the viewer clears waiting and runs load or loadLazy once the model
 * is ok.
 */
package com.normerel.zalsalix.viewer5;

/**
 * One placement of a model in a scene. It is loaded (given the model's data)
 * once the model is ok: at once, when the model finishes loading, or for a lazy
 * instance when it is added to a scene. Its node places it in the world.
 */
public abstract class ModelInstance extends GenericNode {
	public final Model<?> model;
	public Scene scene;
	/** Whether the instance is drawn in the frame of its scene. */
	public boolean rendered;
	/**
	 * Cleared by ModelViewer.loaded, which counts the instance in model.waitingLoaded.
	 */
	boolean waiting;
	boolean lazyLoad;
	/** The distance from the camera when the frame started; far instances draw their translucent parts first. */
	public float depth;

	public ModelInstance(final Model<?> model) {
		this.model = model;
	}

	/**
	 * Takes the model's data; runs once the model is ok.
	 */
	public abstract void load();

	/**
	 * True while the instance waits for a model that is still being prepared.
	 */
	public boolean isWaiting() {
		return this.waiting;
	}

	public void setWaiting(final boolean waiting) {
		this.waiting = waiting;
	}

	/**
	 * Defers {@link #load} until the instance is added to a scene.
	 */
	public void setLazyLoad() {
		this.lazyLoad = true;
	}

	/**
	 * Loads a lazy instance of a loaded model; called when it enters a scene.
	 */
	final void loadLazy() {
		// While the model is not ok the flag stays set, and ModelViewer.loaded later calls this
		// again for an instance already in a scene.
		if (this.lazyLoad && this.model.ok) {
			this.lazyLoad = false;
			load();
		}
	}

	/**
	 * Whether the instance may be seen by the camera; instances out of view are not drawn.
	 */
	public boolean isVisible(final Camera camera) {
		// The default lets every instance be drawn.
		return true;
	}

	/**
	 * Readies the frame's drawing in the scene, before any of the scene's instances draws.
	 */
	public void prepareRender(final Scene scene) {
	}

	/** Draws the opaque parts. */
	public void renderOpaque() {
	}

	/** Draws the translucent parts. */
	public void renderTranslucent() {
	}
}
