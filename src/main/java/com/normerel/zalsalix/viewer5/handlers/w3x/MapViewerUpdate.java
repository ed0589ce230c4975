/*
 * Advances the simulation and draws each frame for a War3MapViewer, keeping all of its working
 * state in the viewer's own fields. fastForwardTo records a target tick, listener and zeroed
 * counters, and fastForwardSteps then advances toward that target in time-boxed slices until done.
 * stepSimulationWithoutRender runs fixed 0.05 steps from accumulated frame time, and
 * playOpeningSteps runs a bounded count of them. Each simulation step is followed by turnCompleted
 * and by pending save requests, in that order. render draws the world passes in a fixed order
 * inside a possibly scaled buffer, then the other scenes at full size.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.util.PerfStats;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.FogStyle;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

import java.util.Iterator;

final class MapViewerUpdate {
	private MapViewerUpdate() {
	}

	static void updateStackedSounds(final War3MapViewer viewer) {
		final Camera camera = viewer.worldScene.camera;
		float targetX = camera.location.x;
		float targetY = camera.location.y;
		// Reuses the viewer's shared vector rather than allocating one per frame; negating
		// directionZ gives the way the camera looks.
		final Vector3 forward = viewer.stackedSoundsForward.set(camera.directionZ).scl(-1f);
		if (forward.z < -0.01f) { // don't allow vertical
			// Projects the look ray down to the ground height under the camera, treating the
			// ground as flat there; with the camera at z 1000, ground 0 and forward.z -0.5 the
			// distance is 2000.
			final float distanceUntilZeroIntersection = (viewer.terrain.getGroundHeight(targetX, targetY)
					- camera.location.z) / forward.z;
			targetX += forward.x * distanceUntilZeroIntersection;
			targetY += forward.y * distanceUntilZeroIntersection;
		}
		// The sound listener gets the aimed-at ground point plus the camera's right-hand axis for
		// orientation.
		viewer.stackedSounds.update(targetX, targetY, camera.directionX.x, camera.directionX.y);
	}

	static void fastForwardTo(final War3MapViewer viewer, final int targetSimulationFrame,
			final War3MapViewer.FastForwardListener fastForwardListener) {
		// fastForwardSteps reads these fields, so this must run first; the counters restart at
		// zero for each new target.
		viewer.fastForwardTarget = targetSimulationFrame;
		viewer.fastForwardReached = fastForwardListener;
		viewer.fastForwardSteps = 0;
		viewer.fastForwardNanos = 0;
	}

	static void fastForwardSteps(final War3MapViewer viewer) {
		// Each call spends at most 40 ms (40,000,000 ns) on steps, so a long fast forward spreads
		// across frames.
		final long frameStart = System.nanoTime();
		final long frameDeadline = frameStart + 40000000;
		viewer.updateTime = 0;
		// A hidden world counts as failure at once, so the listener is still called and the target
		// is cleared.
		boolean failed = viewer.worldHidden;
		while (!failed && viewer.simulation.getGameTurnTick() < viewer.fastForwardTarget) {
			// Stops when the game is over or the turn for the current tick hasn't been completed
			// yet, since stepping further would run ahead of the turn data.
			if (viewer.gameEnded || viewer.gameTurnManager.getLatestCompletedTurn() < viewer.simulation
					.getGameTurnTick()) {
				failed = true;
				break;
			}
			// Present only on the final step of the fast forward.
			viewer.renderController.setPresenting(!War3MapViewer.NO_RENDER && viewer.simulation.getGameTurnTick() + 1
					>= viewer.fastForwardTarget);
			viewer.simulation.update();
			viewer.fastForwardSteps++;
			viewer.gameTurnManager.turnCompleted(viewer.simulation.getGameTurnTick());
			MapViewerSaves.runPendingSaveRequests(viewer);
			// A pause or the used-up time budget ends this slice without failing; the target stays
			// set for the next call.
			if (viewer.isGamePaused() || System.nanoTime() >= frameDeadline) {
				break;
			}
		}
		// Presenting is restored after the loop, because the last loop step may have turned it
		// off.
		viewer.renderController.setPresenting(!War3MapViewer.NO_RENDER);
		viewer.fastForwardNanos += (System.nanoTime() - frameStart);
		// The listener is taken and the fields cleared before it is called, so a listener that
		// starts a new fast forward isn't wiped out by this cleanup.
		if (failed || viewer.simulation.getGameTurnTick() >= viewer.fastForwardTarget) {
			final War3MapViewer.FastForwardListener listener = viewer.fastForwardReached;
			viewer.fastForwardTarget = -1;
			viewer.fastForwardReached = null;
			if (listener != null) {
				listener.reached(viewer.fastForwardSteps, viewer.fastForwardNanos);
			}
		}
	}

	/**
	 * Runs up to steps simulation steps without rendering, stopping early when the
	 * game ends, the world is hidden, the game is paused or no completed turn is
	 * available. Returns how many steps ran.
	 */
	static int playOpeningSteps(final War3MapViewer viewer, final int steps) {
		int done = 0;
		// The turn check repeats every step, because each update advances the tick that the latest
		// completed turn is compared with.
		while (done < steps && !viewer.gameEnded && !viewer.worldHidden && !viewer.isGamePaused() && viewer.gameTurnManager
				.getLatestCompletedTurn() >= viewer.simulation.getGameTurnTick()) {
			viewer.simulation.update();
			viewer.gameTurnManager.turnCompleted(viewer.simulation.getGameTurnTick());
			MapViewerSaves.runPendingSaveRequests(viewer);
			done++;
		}
		return done;
	}

	static void stepSimulationWithoutRender(final War3MapViewer viewer) {
		// While paused, saves still run and the turn manager gets its paused callback, but time
		// doesn't accumulate.
		if (viewer.isGamePaused()) {
			MapViewerSaves.runPendingSaveRequests(viewer);
			viewer.gameTurnManager.whilePaused();
			return;
		}
		if (viewer.worldHidden || viewer.gameEnded) {
			return;
		}
		// Time is scaled before stepping; with timeScale 1 a 0.12 frame runs two 0.05 steps and
		// leaves 0.02 for the next frame.
		viewer.updateTime += Gdx.graphics.getRawDeltaTime() * viewer.timeScale;
		while ((viewer.updateTime >= 0.05f) && !viewer.gameEnded && !viewer.isGamePaused() && viewer.gameTurnManager
				.getLatestCompletedTurn() >= viewer.simulation.getGameTurnTick() && !viewer.isGamePaused()) {
			viewer.updateTime -= 0.05f;
			viewer.simulation.update();
			viewer.gameTurnManager.turnCompleted(viewer.simulation.getGameTurnTick());
			MapViewerSaves.runPendingSaveRequests(viewer);
		}
		// Time left above three steps means steps were blocked (turn not ready or pause); with 0.2
		// left, framesSkipped gets 4 and the backlog is dropped instead of being caught up later.
		if (viewer.updateTime > 0.15f) {
			viewer.gameTurnManager.framesSkipped(viewer.updateTime / 0.05f);
			viewer.updateTime = 0;
		}
	}

	/**
	 * Points the world scene at a scaled offscreen buffer when a scaled render is
	 * allowed and the render scale is below one. Returns the scale in effect.
	 */
	static float beginScaledWorld(final War3MapViewer viewer, final boolean allowed) {
		float scale = 1.0f;
		if (allowed && (viewer.renderScale < 1.0f)) {
			final Rectangle rect = viewer.worldScene.camera.rect;
			// The buffer covers at least the back buffer and the camera rectangle's far edge,
			// whichever is larger on each axis.
			final int viewportWidth = Math.max(Gdx.graphics.getBackBufferWidth(),
					(int) Math.ceil(rect.x + rect.width));
			final int viewportHeight = Math.max(Gdx.graphics.getBackBufferHeight(),
					(int) Math.ceil(rect.y + rect.height));
			// If the scaler can't begin, the scale stays 1 and the world draws at full size.
			if (viewer.renderScaler.begin(viewportWidth, viewportHeight, viewer.renderScale)) {
				scale = viewer.renderScale;
			}
		} else if (viewer.renderScale >= 1.0f) {
			// Scaled buffers are freed only when scaling is off by setting; a call with allowed
			// false and a scale below one keeps them.
			viewer.renderScaler.dispose();
		}
		viewer.worldScene.setRenderScale(scale);
		if (viewer.skyScene != null) {
			viewer.skyScene.setRenderScale(scale);
		}
		return scale;
	}

	/**
	 * Renders the skybox scene from the world camera's position and rotation.
	 */
	static void renderSky(final War3MapViewer viewer) {
		final Camera worldCamera = viewer.worldScene.camera;

		final Camera camera = viewer.skyScene.camera;
		camera.viewport(worldCamera.rect);
		// The sky uses its own near and far planes (16 and 100000) but the world camera's field of
		// view and aspect, so it lines up with the world view.
		camera.perspective(worldCamera.getFov(), worldCamera.getAspect(), 16, 100000);
		camera.setLocation(worldCamera.location);
		camera.setRotation(worldCamera.rotation);
		camera.update();

		// The sky model follows the camera, so it never moves nearer or farther as the camera
		// moves.
		viewer.skyInstance.setLocation(worldCamera.location);

		// The sky only gets the world fog when the fog is set to draw over the sky.
		if (viewer.worldScene.fogSettings.drawOverSky) {
			viewer.skyScene.fogSettings.copyFrom(viewer.worldScene.fogSettings);
		}
		else if (viewer.skyScene.fogSettings.style != FogStyle.NONE) {
			viewer.skyScene.fogSettings.style = FogStyle.NONE;
		}

		viewer.skyScene.startFrame();
		viewer.skyScene.renderOpaque();
		viewer.skyScene.renderTranslucent();

		// Clear the depth left by the sky so the world draws over it.
		viewer.gl.glDepthMask(true);
		viewer.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
	}

	static void addIndicator(final War3MapViewer viewer, final CWidget widget, final int red, final int green,
			final int blue, final int strength) {
		// Only units that have a render peer get an indicator; other widgets and units without a
		// peer are ignored.
		if (widget instanceof CUnit) {
			final RenderUnit unit = viewer.getRenderPeer(((CUnit) widget));
			if (unit != null) {
				final War3MapViewer.UnitIndicator indicator = new War3MapViewer.UnitIndicator();
				indicator.unit = unit;
				// Color and strength go from 0-255 to 0-1, so 255 becomes 1.0.
				indicator.color = new float[] { red / 255f, green / 255f, blue / 255f };
				indicator.strength = strength / 255f;
				viewer.unitIndicators.add(indicator);
			}
		}
	}

	static void updateUnitIndicators(final War3MapViewer viewer, final float delta) {
		final Iterator<War3MapViewer.UnitIndicator> iterator = viewer.unitIndicators.iterator();
		while (iterator.hasNext()) {
			final War3MapViewer.UnitIndicator indicator = iterator.next();
			indicator.elapsed += delta;
			// The base color is read from the simulation each frame and blended afresh, so the
			// tint never builds up from frame to frame.
			final float[] original = viewer.simulation.getUnitVertexColor(indicator.unit.getSimulationUnit());

			// After 3 seconds the unit gets its simulation color back and the indicator is removed
			// through the iterator, which is allowed during the loop.
			if (indicator.elapsed >= 3f) {
				indicator.unit.setVertexColoring(viewer, original[0], original[1], original[2]);
				iterator.remove();
			}
			else {
				// Pulses toward the indicator color along the absolute value of a sine.
				float pulse = indicator.strength
						* (float) Math.abs(Math.sin(indicator.elapsed * Math.PI * 2 / 1.0));
				final float[] color = indicator.color;
				indicator.unit.setVertexColoring(viewer, original[0] + (color[0] - original[0]) * pulse,
						original[1] + (color[1] - original[1]) * pulse,
						original[2] + (color[2] - original[2]) * pulse);
			}
		}
	}

	static void render(final War3MapViewer viewer) {
		if (!viewer.anyReady) {
			return;
		}

		final Scene scene = viewer.worldScene;
		PerfStats.mark();

		// True only while a model cinematic is playing that isn't in-game; in that case every
		// scene but the world and sky is skipped.
		final boolean cinematicInGame = (viewer.modelCinematic != null) && !viewer.modelCinematic.isInGame();

		if (viewer.modelCinematic != null) {
			if (viewer.modelCinematic.isDone()) {
				viewer.endModelCinematic();
			}
			else {
				viewer.modelCinematic.placeWorldCamera();
			}
		}

		final boolean hasShadowMask;

		viewer.startFrame();

		// scripts can hide the terrain
		final boolean terrainShown = viewer.scriptUiState.isTerrainShown();

		// The shadow mask is drawn before the scaled buffer begins and is composited after ground
		// and cliffs, so unit shadows fall on the terrain but not on the models drawn later.
		hasShadowMask = (!viewer.worldHidden) && terrainShown
				&& viewer.dynamicShadowManager.renderUnitShadowMask(viewer.webGL, scene, viewer.terrain);
		final float scale = beginScaledWorld(viewer, true);

		scene.startFrame();

		if ((!viewer.worldHidden) && (viewer.skyInstance != null) && viewer.scriptUiState.isSkyBoxShown()) {
			renderSky(viewer);
		}

		PerfStats.end(PerfStats.Section.SHADOWS);

		// debugDepth gates each pass, each needing a higher value than the one before, so lowering
		// it cuts off the passes from the end of the order.
		if ((!viewer.worldHidden) && terrainShown && (viewer.debugDepth > 1)) {
			viewer.terrain.renderGround(viewer.dynamicShadowManager);
		}
		PerfStats.end(PerfStats.Section.GROUND);
		if ((!viewer.worldHidden) && terrainShown && (viewer.debugDepth > 2)) {
			viewer.terrain.renderCliffs();
		}

		if (hasShadowMask) {
			viewer.dynamicShadowManager.compositeUnitShadows(viewer.webGL);
		}
		PerfStats.end(PerfStats.Section.CLIFFS);

		if ((!viewer.worldHidden) && (viewer.debugDepth > 3)) {
			scene.renderOpaque();
		}
		PerfStats.end(PerfStats.Section.OPAQUE);
		if ((!viewer.worldHidden) && terrainShown && (viewer.debugDepth > 4)) {
			viewer.terrain.renderUberSplats(false);
		}
		PerfStats.end(PerfStats.Section.SPLATS);
		if ((!viewer.worldHidden) && terrainShown && (viewer.debugDepth > 5)) {
			viewer.terrain.renderWater();
		}
		PerfStats.end(PerfStats.Section.WATER);
		if ((!viewer.worldHidden) && (viewer.debugDepth > 6)) {
			scene.renderTranslucent();
		}
		PerfStats.end(PerfStats.Section.TRANSLUCENT);
		if ((!viewer.worldHidden) && terrainShown && (viewer.debugDepth > 7)) {
			viewer.terrain.renderUberSplats(true);
		}
		PerfStats.end(PerfStats.Section.SPLATS);

		// The scaled world is copied back into the camera rectangle before the other scenes draw,
		// so those stay at full resolution.
		if (scale < 1.0f) {
			viewer.renderScaler.end(viewer.worldScene.camera.rect, scale);
		}

		for (final Scene otherScene : viewer.scenes) {
			if (cinematicInGame) {
				continue;
			}

			if ((otherScene == scene) || (otherScene == viewer.skyScene)) {
				continue;
			}

			otherScene.startFrame();
			if (viewer.debugDepth > 8) {
				otherScene.renderOpaque();
			}
			if (viewer.debugDepth > 9) {
				otherScene.renderTranslucent();
			}
		}
		PerfStats.end(PerfStats.Section.INTERFACE);
	}
}
