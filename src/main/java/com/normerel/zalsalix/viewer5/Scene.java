package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.gl.Extensions;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera and the model instances it shows.
 */
public class Scene {
	public final ModelViewer viewer;
	public final Camera camera = new Camera();
	public final List<ModelInstance> instances = new ArrayList<>();
	public final FogSettings fogSettings = new FogSettings();
	/** The part of the canvas the scene is cut to when drawn; null cuts it to the viewport. */
	public Rectangle clip;
	/** Sounds of the scene's instances play only once audio is enabled. */
	public boolean audioEnabled;
	public AudioContext audioContext;

	/**
	 * A scene over the whole canvas of the viewer.
	 */
	public Scene(final ModelViewer viewer) {
		this.viewer = viewer;
		final CanvasProvider canvas = viewer.canvas;
		this.camera.viewport(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * A length or position of the window in the render-scaled target, rounded up
	 * like the target's own size: 1001 at 0.5 gives 501.
	 */
	public static int scaled(final float value, final float scale) {
		return (int) Math.ceil(value * scale);
	}

	/**
	 * Makes the audio context that the scene's sounds play in, placed in the
	 * world.
	 */
	public void enableAudio() {
		if (this.audioContext == null) {
			this.audioContext = Extensions.audio.createContext(true);
		}
		this.audioEnabled = true;
	}

	/**
	 * Adds the instance, moving it out of the scene it was in. A lazy instance of
	 * a loaded model loads here.
	 */
	public boolean addInstance(final ModelInstance instance) {
		if (instance.scene == this) {
			return false;
		}
		if (instance.scene != null) {
			instance.scene.removeInstance(instance);
		}
		instance.scene = this;
		this.instances.add(instance);
		instance.loadLazy();
		return true;
	}

	public boolean removeInstance(final ModelInstance instance) {
		if (instance.scene != this) {
			return false;
		}
		instance.scene = null;
		return this.instances.remove(instance);
	}
}
