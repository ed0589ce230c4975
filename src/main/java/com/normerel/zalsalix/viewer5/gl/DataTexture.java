/*
 * Owns one GL 2D texture of float texels. The constructor creates it with edge clamping and
 * nearest filtering, then allocates storage through reserve(), which only ever grows it.
 * bindAndUpdate() writes a region from a buffer. bindAndUpdateIfChanged() keeps a CPU copy of its
 * last upload and skips calls whose data and size match it, but uploads anyway once 120 skips in a
 * row have piled up, so the 121st identical call goes through.
 */
package com.normerel.zalsalix.viewer5.gl;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class DataTexture {
	/** After this many consecutive skipped uploads, unchanged data is
	 * uploaded again anyway. */
	private static final int REFRESH_UPLOADS = 120;

	public GL20 gl;
	public int width = 0;
	public int height = 0;
	public int texture;
	public int format;
	public int internalFormat;
	/** Diff cache: the last data uploaded to this texture. */
	private float[] lastData = new float[0];
	private int lastCount = -1;
	/** dimensions of the last upload: a width/height change with
	 * identical data must still re-upload */
	private int lastWidth;
	private int lastHeight;
	/** skipped uploads since the last real upload; see REFRESH_UPLOADS */
	private int skippedUploads;

	public DataTexture(final GL20 gl, final int elementSize, final int width, final int height) {
		this.gl = gl;

		final int texture = gl.glGenTexture();

		this.texture = texture;
		this.format = elementSize == 3 ? GL20.GL_RGB : GL20.GL_RGBA;
		// An element size of 3 keeps plain RGB storage; any other size is treated as four
		// components stored as 32-bit floats.
		this.internalFormat = (elementSize == 3) ? GL20.GL_RGB : GL30.GL_RGBA32F;

		gl.glBindTexture(GL20.GL_TEXTURE_2D, texture);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
		// Nearest filtering returns each texel exactly, with no blending of neighbouring values.
		gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
		reserve(width, height);
	}

	public void bind(final int unit) {
		final GL20 gl = this.gl;
		gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
		gl.glBindTexture(GL20.GL_TEXTURE_2D, texture);
	}

	public void bindAndUpdate(final Buffer data, final int width, final int height) {
		final GL20 gl = this.gl;
		gl.glBindTexture(GL20.GL_TEXTURE_2D, texture);
		gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, width, height, format, GL20.GL_FLOAT, data);
		// This path does not record what it wrote, so the diff cache is invalidated and the next
		// changed-check has to upload.
		this.lastCount = -1;
	}

	/** Re-upload only when the heap contents changed since the last
	 * upload of this texture. */
	public void bindAndUpdateIfChanged(final FloatBuffer data, final int width, final int height) {
		final int count = data.remaining();
		// Reads use absolute indices from the current position, so the buffer's position is left
		// as it was for the upload.
		final int position = data.position();
		boolean unchanged = (count == lastCount) && (width == lastWidth) && (height == lastHeight)
				&& (skippedUploads < REFRESH_UPLOADS);
		if (unchanged) {
			for (int i = 0; i < count; i++) {
				if (data.get(position + i) != lastData[i]) {
					unchanged = false;
					break;
				}
			}
		}
		if (unchanged) {
			skippedUploads++;
			return;
		}
		bindAndUpdate(data, width, height);
		if (lastData.length < count) {
			this.lastData = new float[count];
		}
		for (int i = 0; i < count; i++) {
			this.lastData[i] = data.get(position + i);
		}
		this.lastCount = count;
		this.lastWidth = width;
		this.lastHeight = height;
		this.skippedUploads = 0;
	}

	public void dispose() {
		gl.glDeleteTexture(texture);
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void reserve(final int width, final int height) {
		if ((this.width >= width) && (this.height >= height)) {
			return;
		}
		final GL20 gl = this.gl;
		this.width = Math.max(this.width, width);
		this.height = Math.max(this.height, height);
		// glTexImage2D with null data reallocates the storage and drops its old contents, so the
		// diff cache is invalidated too. Each side grows on its own: 1024x2 reserved for 512x3
		// becomes 1024x3.
		this.lastCount = -1;

		gl.glBindTexture(GL20.GL_TEXTURE_2D, texture);
		gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, internalFormat, this.width, this.height, 0, format, GL20.GL_FLOAT, null);
	}

	public void bindAndUpdate(final Buffer data) {
		// Covers the whole reserved area, so data must hold width * height texels in the texture's
		// format.
		bindAndUpdate(data, width, height);
	}
}
