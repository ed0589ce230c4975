/*
 * Drives the frame loop. It starts the viewer's frame, reads the elapsed seconds once, then for
 * each scene in turn advances its complex instances by that time and draws it. Each scene is
 * updated before it is drawn, and a scene with no visible area is still updated but does no
 * drawing.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.Scene;

import java.util.ArrayList;

/**
 * A viewer of MDX models that runs its scenes frame by frame: each frame it
 * advances the instances of every scene by the frame's time, then draws each
 * shown scene on its part of the canvas (its viewport, cut to its clip).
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
		// One delta is shared by every scene this frame.
		final float dt = Gdx.graphics.getDeltaTime();
		for (final Scene scene : this.scenes) {
			update(scene, dt);
			render(scene);
		}
	}

	private static void update(final Scene scene, final float dt) {
		// An update may move instances out of the scene, so a copy is walked.
		for (final ModelInstance instance : new ArrayList<>(scene.instances)) {
			// Only complex MDX instances are advanced; other instances are left as they are.
			if (instance instanceof MdxComplexInstance) {
				((MdxComplexInstance) instance).update(dt);
			}
		}
	}

	/**
	 * Starts the scene on its part of the canvas and draws its instances, opaque
	 * parts first. A scene with an empty viewport is hidden.
	 */
	private static void render(final Scene scene) {
		final Rectangle rect = scene.camera.rect;
		// Returns before scene.startFrame, so a hidden scene does no drawing work at all.
		if ((rect.width <= 0) || (rect.height <= 0)) {
			return;
		}
		scene.startFrame();
		scene.renderOpaque();
		scene.renderTranslucent();
	}
}
