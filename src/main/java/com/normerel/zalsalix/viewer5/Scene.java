/*
 * Draws one camera's view of a list of model instances. startFrame must run first each frame: it
 * sets the scaled viewport and scissor and clears depth. It then picks the instances that are
 * loaded, in view and let through by the fog filter, packs their bones and sorts them far to near
 * into shownInstances. renderOpaque and then renderTranslucent walk that list in that order.
 * addInstance and removeInstance keep each instance's scene field and the instances list in step,
 * so an instance belongs to at most one scene.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.gl.BoneAtlas;
import com.normerel.zalsalix.viewer5.gl.DrawState;
import com.normerel.zalsalix.viewer5.gl.Extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A camera and the model instances it shows. Each frame it starts on its part of
 * the canvas, then draws the opaque parts of its instances in view, then their
 * translucent parts from the farthest to the nearest.
 */
public class Scene {
	public final ModelViewer viewer;
	public final Camera camera = new Camera();
	public final List<ModelInstance> instances = new ArrayList<>();
	public final FogSettings fogSettings = new FogSettings();
	/** The part of the canvas the scene is cut to when drawn; null cuts it to the viewport. */
	public Rectangle clip;
	/** Whether the scene is shown; a hidden one draws nothing and casts no shadows. */
	public boolean show = true;
	/** Whether the scene is drawn over what the scenes before it left (its start clears depth alone). */
	public boolean alpha;
	/** Which instances the fog of war lets the scene show; null shows them all. */
	public Predicate<ModelInstance> fogFilter;
	/** Sounds of the scene's instances play only once audio is enabled. */
	public boolean audioEnabled;
	public AudioContext audioContext;
	/** The scale of the render target the scene draws into, below 1 for a scaled world. */
	private float renderScale = 1;
	private BoneAtlas boneAtlas;
	/**
	 * Rebuilt by every startFrame; both render passes only read it, so they show what startFrame
	 * chose.
	 */
	private final List<ModelInstance> shownInstances = new ArrayList<>();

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
		// A second call keeps the existing context and only sets the flag again.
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
		// Re-adding to the same scene changes nothing, so the list holds no duplicates.
		if (instance.scene == this) {
			return false;
		}
		if (instance.scene != null) {
			// Leaving the old scene first keeps the instance in one list only.
			instance.scene.removeInstance(instance);
		}
		instance.scene = this;
		this.instances.add(instance);
		// Runs after scene is set, so the lazy load already sees its new scene.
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

	public void setRenderScale(final float renderScale) {
		this.renderScale = renderScale;
	}

	/** The texture that the instances' bones are packed into each frame. */
	public BoneAtlas getBoneAtlas() {
		if (this.boneAtlas == null) {
			this.boneAtlas = new BoneAtlas(this.viewer.gl);
		}
		return this.boneAtlas;
	}

	/**
	 * Sets the viewport and scissor box (cut to the clip) in the render target and clears the
	 * depth, then readies the instances in view and packs their bones.
	 */
	public void startFrame() {
		final GL20 gl = this.viewer.gl;
		final Rectangle rect = this.camera.rect;
		final float scale = this.renderScale;
		gl.glViewport(scaled(rect.x, scale), scaled(rect.y, scale), scaled(rect.width, scale),
				scaled(rect.height, scale));
		// Without a clip the scissor box matches the viewport, e.g. rect 0,0,1001,600 at scale 0.5
		// gives 0,0,501,300 for both.
		final Rectangle clip = this.clip != null ? this.clip : rect;
		gl.glScissor(scaled(clip.x, scale), scaled(clip.y, scale), scaled(clip.width, scale),
				scaled(clip.height, scale));
		// glClear obeys the depth mask, so writes go on first; a mask left off by an earlier pass
		// would leave old depth in place.
		gl.glDepthMask(true);
		gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
		this.shownInstances.clear();
		final BoneAtlas atlas = getBoneAtlas();
		atlas.begin();
		for (final ModelInstance instance : this.instances) {
			// Recomputed for every instance each frame; the fog filter is only asked about loaded
			// instances in view.
			instance.rendered = instance.model.ok && instance.isVisible(this.camera)
					&& ((this.fogFilter == null) || this.fogFilter.test(instance));
			if (instance.rendered) {
				instance.prepareRender(this);
				this.shownInstances.add(instance);
			}
		}
		// One upload after the loop holds the bones packed by every prepareRender since begin.
		atlas.upload();
		// Larger depth first, so the farthest instance is drawn first in both passes.
		this.shownInstances.sort((a, b) -> Float.compare(b.depth, a.depth));
	}

	public void renderOpaque() {
		DrawState.begin();
		for (final ModelInstance instance : this.shownInstances) {
			// An instance removed or moved to another scene after startFrame is skipped.
			if (instance.scene == this) {
				instance.renderOpaque();
			}
		}
		DrawState.end();
	}

	/**
	 * Draws the translucent parts, then leaves blending, culling and the depth test off and depth
	 * writes on, as the interface drawn next expects.
	 */
	public void renderTranslucent() {
		DrawState.begin();
		for (final ModelInstance instance : this.shownInstances) {
			if (instance.scene == this) {
				instance.renderTranslucent();
			}
		}
		DrawState.end();
		final GL20 gl = this.viewer.gl;
		gl.glDepthMask(true);
		gl.glDisable(GL20.GL_BLEND);
		gl.glDisable(GL20.GL_CULL_FACE);
		gl.glDisable(GL20.GL_DEPTH_TEST);
	}
}
