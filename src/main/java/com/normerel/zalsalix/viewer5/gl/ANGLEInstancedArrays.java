/*
 * Instanced draw calls as the platform supplies them; a divisor of n advances an attribute once
 * every n instances, and 0 advances it once per vertex.
 */
package com.normerel.zalsalix.viewer5.gl;

/**
 * Instanced drawing, named after the WebGL extension of the same name. The
 * platform hands in an implementation through {@link Extensions#angleInstancedArrays}.
 */
public interface ANGLEInstancedArrays {
	void glVertexAttribDivisorANGLE(int index, int divisor);

	void glDrawElementsInstancedANGLE(int mode, int count, int type, int indicesOffset, int instanceCount);

	void glDrawArraysInstancedANGLE(int mode, int first, int count, int instanceCount);
}
