package com.normerel.zalsalix.viewer5.handlers;

import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the resources of some file extensions. A viewer chooses the handler of
 * a path by its extension, once {@link #load} accepted the viewer.
 */
public abstract class ResourceHandler {
	/**
	 * The extensions this handler reads, with their dots, e.g. ".mdx".
	 */
	public final List<String> extensions = new ArrayList<>();

	/**
	 * Prepares the handler for the viewer (shaders, shared data). A handler that
	 * returns false is not added.
	 */
	public abstract boolean load(ModelViewer viewer);

	/**
	 * A new, empty resource for the solved path, which the viewer then loads.
	 */
	public abstract Resource construct(ModelViewer viewer, String extension, PathSolver pathSolver,
			String fetchUrl);
}
