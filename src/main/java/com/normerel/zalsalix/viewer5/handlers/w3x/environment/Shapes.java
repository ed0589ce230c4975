/*
 * Holds a unit-square quad as four corners and two triangles, and builds static GL vertex and
 * index buffers from it, returning handles the caller must delete.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import com.badlogic.gdx.graphics.GL30;
import com.normerel.zalsalix.util.RenderMathUtils;

public class Shapes {
	public static final Shapes INSTANCE = new Shapes();

	float[][] quadVertices = new float[][] { new float[] { 1, 1 }, new float[] { 0, 1 }, new float[] { 0, 0 },
			new float[] { 1, 0 } };
	int[][] quadIndices = new int[][] { new int[] { 1, 3, 0 }, new int[] { 2, 3, 1 } };

	public int createQuadIndexBuffer(final GL30 gl) {
		final int index = gl.glGenBuffer();
		gl.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, index);
		// Byte size is two triangles of three 4-byte indices, so 24.
		gl.glBufferData(GL30.GL_ELEMENT_ARRAY_BUFFER, this.quadIndices.length * 3 * 4,
				RenderMathUtils.wrap(this.quadIndices), GL30.GL_STATIC_DRAW);

		return index;
	}

	public int createQuadVertexBuffer(final GL30 gl) {
		final int index = gl.glGenBuffer();
		gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, index);
		// Byte size is four corners of two 4-byte floats, so 32.
		gl.glBufferData(GL30.GL_ARRAY_BUFFER, this.quadVertices.length * 2 * 4,
				RenderMathUtils.wrapPairs(this.quadVertices), GL30.GL_STATIC_DRAW);

		return index;
	}
}
