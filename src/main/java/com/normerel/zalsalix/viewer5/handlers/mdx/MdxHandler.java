package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.handlers.ModelHandler;

/**
 * Reads MDX models for a viewer.
 */
public class MdxHandler extends ModelHandler {
	public MdxHandler() {
		this.extensions.add(".mdx");
	}

	@Override
	public boolean load(final ModelViewer viewer) {
		return true;
	}

	@Override
	public Resource construct(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
			final String fetchUrl) {
		return new MdxModel(this, viewer, extension, pathSolver, fetchUrl);
	}
}
