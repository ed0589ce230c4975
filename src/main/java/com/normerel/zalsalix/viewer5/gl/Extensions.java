/*
 * Holds global static slots for optional rendering and audio extension objects; each stays null
 * until assigned.
 */
package com.normerel.zalsalix.viewer5.gl;

public class Extensions {
	public static ANGLEInstancedArrays angleInstancedArrays;
	public static AudioExtension audio;
	public static WireframeExtension wireframeExtension;
	public static DynamicShadowExtension dynamicShadowExtension;

	/**
	 * Both start at zero and are non-final, so they can be reassigned at runtime.
	 */
	public static int GL_LINE = 0;
	public static int GL_FILL = 0;
}
