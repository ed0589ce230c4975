/*
 * Framebuffer setup for depth-only shadow maps: attaching a texture to a framebuffer and choosing
 * the draw buffer, as the platform supplies them.
 */
package com.normerel.zalsalix.viewer5.gl;

/**
 * The two framebuffer calls that depth-only shadow maps need and that not
 * every GL profile names the same way. The platform hands in an
 * implementation through {@link Extensions#dynamicShadowExtension}.
 */
public interface DynamicShadowExtension {
	void glFramebufferTexture(int target, int attachment, int texture, int level);

	void glDrawBuffer(int mode);
}
