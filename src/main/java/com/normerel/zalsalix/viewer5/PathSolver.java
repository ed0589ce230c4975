/*
 * Maps a source string to a SolvedPath holding it and its text from the last dot; the default
 * ignores its second argument.
 */
package com.normerel.zalsalix.viewer5;

public interface PathSolver {
	PathSolver DEFAULT = new PathSolver() {
		@Override
		public SolvedPath solve(final String src, final Object worker) {
			final int slashIndex = src.lastIndexOf('.');
			if (slashIndex != -1) {
				// For "units/foot.mdx" the suffix keeps the dot, giving ".mdx".
				return new SolvedPath(src, src.substring(slashIndex));
			}
			// With no dot, callers receive null.
			System.err.println("unable to resolve: " + src);
			return null;
		}
	};

	SolvedPath solve(final String src, final Object loader);
}
