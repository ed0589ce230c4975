package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.Scene;

import java.util.ArrayList;

/**
 * A viewer of MDX models that runs its scenes frame by frame: each frame it
 * advances the instances of every scene by the frame's time, then readies each
 * shown scene's part of the canvas (its viewport, cut to its clip).
 */
public class MdxViewer extends ModelViewer {
	public MdxViewer(final DataSource dataSource, final CanvasProvider canvas) {
		super(dataSource, canvas);
	}

	/**
	 * Starts the frame, then updates and renders the scenes in the order they
	 * were added.
	 */
	public void updateAndRender() {
		startFrame();
		final float dt = Gdx.graphics.getDeltaTime();
		for (final Scene scene : this.scenes) {
			update(scene, dt);
			render(scene);
		}
	}

	private static void update(final Scene scene, final float dt) {
		// An update may move instances out of the scene, so a copy is walked.
		for (final ModelInstance instance : new ArrayList<>(scene.instances)) {
			if (instance instanceof MdxComplexInstance) {
				((MdxComplexInstance) instance).update(dt);
			}
		}
	}

	/**
	 * Sets the scene's viewport and scissor box and clears its depth. A scene
	 * with an empty viewport is hidden. The instances' geosets would be drawn
	 * here; this build has no geoset renderer.
	 */
	private void render(final Scene scene) {
		final Rectangle rect = scene.camera.rect;
		if ((rect.width <= 0) || (rect.height <= 0)) {
			return;
		}
		this.gl.glViewport((int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height);
		final Rectangle clip = scene.clip != null ? scene.clip : rect;
		this.gl.glScissor((int) clip.x, (int) clip.y, (int) clip.width, (int) clip.height);
		this.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
	}
}
