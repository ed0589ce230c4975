package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.util.Locale;

public final class ScriptPreload {
	private ScriptPreload() {
	}

	// Only names whose extension some viewer handler can decode are preloaded.
	private static boolean hasViewerHandler(final War3MapViewer war3MapViewer, final String filename) {
		// The extension keeps its dot and is lowercased with Locale.US, so case doesn't matter and
		// the locale can't change the letters. For example, "Foo.MDX" becomes ".mdx". A name with
		// no dot fails.
		final int dotIndex = filename.lastIndexOf('.');
		return dotIndex != -1 && war3MapViewer
				.findHandler(filename.substring(dotIndex).toLowerCase(Locale.US)) != null;
	}

	// The name must resolve through the map path solver to a file the data
	// source has.
	private static boolean hasOwnFile(final War3MapViewer war3MapViewer, final String filename) {
		final String path = war3MapViewer.mapPathSolver.solve(filename, war3MapViewer.solverParams).getFinalSrc();
		return war3MapViewer.dataSource.has(path);
	}

	public static boolean isLoadable(final War3MapViewer war3MapViewer, final String filename) {
		// Surrounding whitespace is trimmed before both checks.
		final String trimmed = filename.trim();
		return hasViewerHandler(war3MapViewer, trimmed) && hasOwnFile(war3MapViewer, trimmed);
	}

	/**
	 * Loads a preload filename, trimming padding and skipping the names no
	 * handler can decode.
	 */
	public static void load(final War3MapViewer war3MapViewer, final String filename) {
		if (isLoadable(war3MapViewer, filename)) {
			try {
				war3MapViewer.load(filename.trim(), war3MapViewer.mapPathSolver, war3MapViewer.solverParams);
			} catch (final Exception exc) {
				// Failures are logged and not thrown again, so one bad preload doesn't stop the
				// caller. The log shows the name untrimmed.
				Log.error("Preload(\"" + filename + "\") failed!");
				Log.error(exc);
			}
		}
	}
}
