/*
 * Static helpers for effects in the map viewer. One tests whether a table's model path names
 * nothing, and two forward model loading to the viewer. createSpecialEffect loads a model, places
 * a new instance on the ground in the world scene, and wraps it in a spell effect that plays
 * birth, stand and death.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.Locale;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;

/** The models of effects as the world loads them. */
final class MapViewerEffects {
	private MapViewerEffects() {
	}

	/** Whether a table's model path names no model: empty, "_", "none" or an extension alone. */
	static boolean isNoModelPath(final String path) {
		// Whitespace is trimmed first, and the word and extension checks ignore case, so " NONE "
		// and ".MDX" also count as no model.
		final String trimmed = path.trim();
		final String lower = trimmed.toLowerCase(Locale.ROOT);
		return trimmed.isEmpty() || "_".equals(trimmed) || "none".equals(lower) || ".mdl".equals(lower)
				|| ".mdx".equals(lower);
	}

	/** The model of the path, loaded through the solver; null when the data has none. */
	static MdxModel loadModelMdx(final DataSource dataSource, final War3MapViewer viewer, final String path,
			final PathSolver pathSolver, final Object solverParams) {
		return War3MapViewer.loadModelMdx(dataSource, viewer, path, pathSolver, solverParams);
	}

	/**
	 * A special effect of the model on the ground at the point, facing yaw radians: it plays its
	 * birth, stand and death and leaves the world. With listed, the world plays it among its
	 * effects; else its maker does. Null when the model does not load.
	 */
	static RenderSpellEffect createSpecialEffect(final War3MapViewer viewer, final String path, final float x,
			final float y, final float yaw, final boolean listed) {
		final MdxModel model = viewer.loadModelMdx(path);
		if (model == null) {
			return null;
		}
		final MdxComplexInstance instance = (MdxComplexInstance) model.addInstance();
		// Without terrain the effect sits at height 0; otherwise it takes the ground height at x,
		// y.
		instance.setLocation(x, y, viewer.terrain == null ? 0 : viewer.terrain.getGroundHeight(x, y));
		instance.setScene(viewer.worldScene);
		final RenderSpellEffect effect = new RenderSpellEffect(instance, viewer, yaw,
				RenderSpellEffect.BIRTH_STAND_DEATH, SequenceUtils.EMPTY, path, null, null);
		if (listed) {
			// The effect is returned either way, so the caller can hold and change a listed effect
			// too.
			viewer.projectiles.add(effect);
		}
		return effect;
	}

	/** The model of the path in the world's viewer; null when it does not load. */
	static MdxModel loadModelMdx(final War3MapViewer viewer, final String path) {
		return viewer.loadModelMdx(path);
	}
}
