/*
 * Packs blocks of floats, four per texel, into one CPU array laid out as rows of WIDTH texels,
 * then copies the used rows into a float texture. For each batch, begin() resets the fill point
 * and bumps the stamp, add() appends blocks and returns their start texel, and upload() writes the
 * used rows into the next of three textures in rotation. getTexture() then returns that most
 * recently written texture.
 */
package com.normerel.zalsalix.viewer5.gl;

import com.badlogic.gdx.graphics.GL20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BoneAtlas {
	public static final int WIDTH = 1024;
	private static final int TEXTURE_COUNT = 3;

	private final GL20 gl;
	private final DataTexture[] textures = new DataTexture[TEXTURE_COUNT];
	private float[] data = new float[64 * 1024];
	private FloatBuffer heap;
	private int usedTexels;
	private int textureIndex;
	private int stamp;

	public BoneAtlas(final GL20 gl) {
		this.gl = gl;
	}

	/** Append {@code length / 4} texels; returns the start texel offset. */
	public int add(final float[] data, final int length) {
		final int texels = length / 4; // four floats per texel
		int texel = usedTexels;
		// A block that would run past the end of the current row moves to the next row start,
		// unless the fill point already sits at a row start. At usedTexels 1000, a 50-texel block
		// goes to texel 1024 and usedTexels becomes 1074.
		if (texel + texels > ((usedTexels / WIDTH) + 1) * WIDTH && (usedTexels % WIDTH) != 0) {
			texel = ((usedTexels / WIDTH) + 1) * WIDTH; // round texel up to start at the beginning of a new texture line
		}
		final int end = texel + texels;
		float[] aData = this.data;
		if ((end << 2) > aData.length) {
			final float[] tmp = new float[Math.max(aData.length << 1, end << 2)];
			System.arraycopy(this.data, 0, tmp, 0, this.usedTexels << 2);
			this.data = tmp;
			aData = tmp;
		}
		System.arraycopy(data, 0, aData, texel << 2, length);
		usedTexels = end;
		return texel;
	}

	public void begin() {
		usedTexels = 0;
		stamp++;
	}

	public void dispose() {
		for (final DataTexture texture : textures) {
			if (texture != null) {
				texture.dispose();
			}
		}
	}

	public int getStamp() {
		return stamp;
	}

	public DataTexture getTexture() {
		return textures[textureIndex];
	}

	public void upload() {
		if (usedTexels == 0) {
			return;
		}
		final int upToTexel = usedTexels - 1;
		// The upload covers whole rows: 1500 used texels give height 2 and newSize 8192 floats.
		// That is why data is grown below, so that heap.put can read the full rows.
		final int height = 1 + upToTexel / WIDTH;
		final int newSize = WIDTH * height * 4;

		if ((heap == null) || (heap.capacity() < newSize)) {
			heap = ByteBuffer.allocateDirect(Math.max(newSize, data.length) << 2).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}

		if (data.length < newSize) {
			final float[] tmp = new float[newSize];
			System.arraycopy(data, 0, tmp, 0, usedTexels << 2);
			data = tmp;
		}

		heap.clear();
		heap.put(data, 0, newSize);
		heap.flip();
		DataTexture texture;
		textureIndex = (textureIndex + 1) % TEXTURE_COUNT;
		texture = textures[textureIndex];
		if (texture == null) {
			texture = new DataTexture(gl, 4, WIDTH, height);
			textures[textureIndex] = texture;
		}
		else {
			texture.reserve(WIDTH, height);
		}
		texture.bindAndUpdate(heap, WIDTH, height);
	}
}
