package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.Locale;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;

/** The models of effects as the world loads them. */
final class MapViewerEffects {
	private MapViewerEffects() {
	}

	/** Whether a table's model path names no model: empty, "_", "none" or an extension alone. */
	static boolean isNoModelPath(final String path) {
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

	/** The model of the path in the world's viewer; null when it does not load. */
	static MdxModel loadModelMdx(final War3MapViewer viewer, final String path) {
		return viewer.loadModelMdx(path);
	}
}
