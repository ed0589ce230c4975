/*
 * Registers the texture extensions this handler answers for, then builds one texture resource per
 * file. DDS files get their own type; every other extension goes to the BLP texture, which also
 * reads the ImageIO formats.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;

/**
 * Reads the textures of a viewer: DDS files as {@link DdsTexture}, BLP and the image files that
 * ImageIO reads as {@link BlpTexture}.
 */
public class BlpHandler extends ResourceHandler {
	public BlpHandler() {
		this.extensions.add(".blp");
		this.extensions.add(".dds");
		this.extensions.add(".tga");
		this.extensions.add(".png");
		this.extensions.add(".jpg");
	}

	@Override
	public boolean load(final ModelViewer viewer) {
		// No shared state needs preparing, so loading always succeeds.
		return true;
	}

	@Override
	public Resource construct(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
			final String fetchUrl) {
		// The match is exact and case-sensitive, so an extension passed as ".DDS" would reach
		// BlpTexture instead.
		if (".dds".equals(extension)) {
			return new DdsTexture(viewer, this, extension, pathSolver, fetchUrl);
		}
		return new BlpTexture(viewer, this, extension, pathSolver, fetchUrl);
	}
}
