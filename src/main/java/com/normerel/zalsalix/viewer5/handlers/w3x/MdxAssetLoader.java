package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;

/**
 * Loads MDX models and pathing textures for the map viewer.
 */
public interface MdxAssetLoader {
	MdxModel loadModelMdx(String path);

	ArgbImage loadPathingTexture(String pathingPath);

	MdxModel emptyModel();

	boolean setDeferModelLoadsInGame(boolean defer);
}
