package com.normerel.zalsalix.viewer5.gl;

/**
 * Polygon mode for wireframe drawing, where the platform has one. The platform
 * hands in an implementation through {@link Extensions#wireframeExtension}.
 */
public interface WireframeExtension {
	/**
	 * @param mode {@link Extensions#GL_LINE} or {@link Extensions#GL_FILL}
	 */
	void glPolygonMode(int face, int mode);
}
