/*
 * Name-based setters resolve a location through the memoized fetchUniformLocation and hand it to
 * the location-based setters. Those ask the UniformCache whether the values differ from the last
 * ones sent to that location, and only then call Gdx.gl20 directly. begin() must run before the
 * setters of each use, because that is where a changed program handle clears the cached values and
 * locations. Attribute helpers resolve names through a separate map and skip any name that
 * resolves to -1.
 */
package com.normerel.zalsalix.viewer5.gl;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A libGDX {@link ShaderProgram} whose uniform uploads are skipped when the
 * value at a location is unchanged (see {@link UniformCache}), with uniform
 * and attribute location lookups memoized, and a link counter for keying
 * derived state off the current program.
 *
 * <p>The link counter is bumped whenever {@link #begin()} sees a different
 * program handle; the holder, the uniform cache and the memoized locations
 * are reset at the same time.</p>
 */
public class CachedShaderProgram extends ShaderProgram {
	/**
	 * Holds whatever the superclass lookup returned, not-found results included, so each name
	 * reaches the superclass at most once per program handle.
	 */
	private final Map<String, Integer> uniformLocations = new HashMap<>();
	private final Map<String, Integer> attributeLocations = new HashMap<>();
	private final UniformCache uniformCache = new UniformCache();
	private Object holder;
	/**
	 * Starts at 0, which GL never hands out as a program name. So the first begin() on a linked
	 * program takes the reset branch and raises links to 1.
	 */
	private int cachedHandle;
	private int links;

	public CachedShaderProgram(final String vertexShader, final String fragmentShader) {
		super(vertexShader, fragmentShader);
	}

	private int cachedAttributeLocation(final String name) {
		Integer location = attributeLocations.get(name);
		if (location != null) {
			return location;
		}
		// A -1 result is stored as well, so a missing attribute is looked up only once per handle.
		location = getAttributeLocation(name);
		attributeLocations.put(name, location);
		return location;
	}

	private int location(final String name) {
		// Goes through the overridden fetchUniformLocation, so name lookups hit the memo, with
		// strictness taken from the shared ShaderProgram.pedantic flag.
		return fetchUniformLocation(name, ShaderProgram.pedantic);
	}

	@Override
	public void begin() {
		bind();

		final int handle = getHandle();
		if (handle != cachedHandle) {
			// A new handle means a freshly linked program whose uniforms are back at their
			// defaults and whose locations may differ. Every cached value and location would then
			// be wrong, and clearing them forces the next setters to upload.
			cachedHandle = handle;
			links++;
			holder = null;
			uniformCache.clear();
			uniformLocations.clear();
			attributeLocations.clear();
		}
	}

	// Attribute locations are memoized; attributes that don't exist (-1) are skipped.
	@Override
	public void disableVertexAttribute(final String name) {
		final int location = cachedAttributeLocation(name);
		if (location != -1) {
			disableVertexAttribute(location);
		}
	}

	public void enableVertexAttribute(final String name) {
		final int location = cachedAttributeLocation(name);
		if (location != -1) {
			enableVertexAttribute(location);
		}
	}

	@Override
	public int fetchUniformLocation(final String name, final boolean pedantic) {
		Integer location = uniformLocations.get(name);
		if (location != null) {
			return location;
		}
		location = super.fetchUniformLocation(name, pedantic);
		uniformLocations.put(name, location);
		return location;
	}

	public Object getHolder() {
		return holder;
	}

	public int getLinks() {
		return links;
	}

	public void setHolder(final Object holder) {
		this.holder = holder;
	}

	/*
	 * The location setters upload to GL only when the UniformCache reports that
	 * the value at the location changed.
	 */
	@Override
	public void setUniform1fv(final int location, final float[] values, final int offset, final int length) {
		// length counts floats and is passed straight through as the count for scalars. The vector
		// forms divide it by the component count, so 6 floats through setUniform2fv become 3 vec2
		// values.
		if (uniformCache.changed(location, values, offset, length)) {
			Gdx.gl20.glUniform1fv(location, length, values, offset);
		}
	}

	@Override
	public void setUniform2fv(final int location, final float[] values, final int offset, final int length) {
		if (uniformCache.changed(location, values, offset, length)) {
			Gdx.gl20.glUniform2fv(location, length / 2, values, offset);
		}
	}

	@Override
	public void setUniform3fv(final int location, final float[] values, final int offset, final int length) {
		if (uniformCache.changed(location, values, offset, length)) {
			Gdx.gl20.glUniform3fv(location, length / 3, values, offset);
		}
	}

	@Override
	public void setUniform4fv(final int location, final float[] values, final int offset, final int length) {
		if (uniformCache.changed(location, values, offset, length)) {
			Gdx.gl20.glUniform4fv(location, length / 4, values, offset);
		}
	}

	/**
	 * A transposed matrix is always uploaded and the cached value for the
	 * location is forgotten; untransposed matrices go through the cache.
	 */
	@Override
	public void setUniformMatrix(final int location, final Matrix4 matrix, final boolean transpose) {
		if (transpose) {
			// The cache compares values only, not the transpose flag. Without forgetting, a later
			// untransposed upload of the same array would be skipped while GL still holds the
			// transposed matrix.
			uniformCache.forget(location);
			Gdx.gl20.glUniformMatrix4fv(location, 1, true, matrix.val, 0);
		}
		else if (uniformCache.changed(location, matrix.val, 0, 16)) {
			Gdx.gl20.glUniformMatrix4fv(location, 1, false, matrix.val, 0);
		}
	}

	@Override
	public void setUniformMatrix4fv(final int location, final float[] values, final int offset, final int length) {
		if (uniformCache.changed(location, values, offset, length)) {
			// length / 16 gives the matrix count: 32 floats upload two 4x4 matrices, always
			// untransposed.
			Gdx.gl20.glUniformMatrix4fv(location, length / 16, false, values, offset);
		}
	}

	@Override
	public void setUniformf(final int location, final float value1, final float value2, final float value3, final float value4) {
		if (uniformCache.changed(location, value1, value2, value3, value4)) {
			Gdx.gl20.glUniform4f(location, value1, value2, value3, value4);
		}
	}

	@Override
	public void setUniformi(final int location, final int value) {
		if (uniformCache.changed(location, value)) {
			Gdx.gl20.glUniform1i(location, value);
		}
	}

	public void setVertexAttribute(final String name, final int size, final int type, final boolean normalize, final int stride,
			final Buffer buffer) {
		final int location = cachedAttributeLocation(name);
		if (location != -1) {
			setVertexAttribute(location, size, type, normalize, stride, buffer);
		}
	}

	@Override
	public void setVertexAttribute(final String name, final int size, final int type, final boolean normalize, final int stride,
			final int offset) {
		final int location = cachedAttributeLocation(name);
		if (location != -1) {
			setVertexAttribute(location, size, type, normalize, stride, offset);
		}
	}

	// The string overloads use the memoized location lookup.
	public void setUniform1fv(final String name, final float[] values, final int offset, final int length) {
		// A name the program lacks makes the superclass lookup throw when pedantic is set, and
		// otherwise yields -1, a location that GL ignores on upload.
		setUniform1fv(location(name), values, offset, length);
	}

	@Override
	public void setUniform2fv(final String name, final float[] values, final int offset, final int length) {
		setUniform2fv(location(name), values, offset, length);
	}

	@Override
	public void setUniform3fv(final String name, final float[] values, final int offset, final int length) {
		setUniform3fv(location(name), values, offset, length);
	}

	@Override
	public void setUniform4fv(final String name, final float[] values, final int offset, final int length) {
		setUniform4fv(location(name), values, offset, length);
	}

	@Override
	public void setUniformf(final int location, final float value) {
		if (uniformCache.changed(location, value)) {
			Gdx.gl20.glUniform1f(location, value);
		}
	}

	@Override
	public void setUniformf(final int location, final float value1, final float value2) {
		if (uniformCache.changed(location, value1, value2)) {
			Gdx.gl20.glUniform2f(location, value1, value2);
		}
	}

	@Override
	public void setUniformf(final int location, final float value1, final float value2, final float value3) {
		if (uniformCache.changed(location, value1, value2, value3)) {
			Gdx.gl20.glUniform3f(location, value1, value2, value3);
		}
	}

	public void setUniformf(final int location, final Color color) {
		// Sent as a four-float uniform in r, g, b, a order, so it shares the vec4 cache check.
		setUniformf(location, color.r, color.g, color.b, color.a);
	}

	@Override
	public void setUniformf(final String name, final float value) {
		setUniformf(location(name), value);
	}

	@Override
	public void setUniformf(final String name, final float value1, final float value2) {
		setUniformf(location(name), value1, value2);
	}

	@Override
	public void setUniformf(final String name, final float value1, final float value2, final float value3) {
		setUniformf(location(name), value1, value2, value3);
	}

	@Override
	public void setUniformf(final String name, final float value1, final float value2, final float value3, final float value4) {
		setUniformf(location(name), value1, value2, value3, value4);
	}

	public void setUniformf(final String name, final Color color) {
		setUniformf(location(name), color);
	}

	public void setUniformf(final int location, final Vector2 vector) {
		// Vectors expand into the two- and three-float setters, so they are cached exactly like
		// separate float arguments.
		setUniformf(location, vector.x, vector.y);
	}

	public void setUniformf(final int location, final Vector3 vector) {
		setUniformf(location, vector.x, vector.y, vector.z);
	}

	public void setUniformf(final String name, final Vector2 vector) {
		setUniformf(location(name), vector);
	}

	public void setUniformf(final String name, final Vector3 vector) {
		setUniformf(location(name), vector);
	}

	@Override
	public void setUniformi(final String name, final int value) {
		setUniformi(location(name), value);
	}

	@Override
	public void setUniformMatrix(final int location, final Matrix4 matrix) {
		// The matrix overloads without a flag default to untransposed, which keeps them on the
		// cached path.
		setUniformMatrix(location, matrix, false);
	}

	@Override
	public void setUniformMatrix(final String name, final Matrix4 matrix, final boolean transpose) {
		setUniformMatrix(location(name), matrix, transpose);
	}

	@Override
	public void setUniformMatrix(final String name, final Matrix4 matrix) {
		setUniformMatrix(location(name), matrix, false);
	}

	@Override
	public void setUniformMatrix4fv(final String name, final float[] values, final int offset, final int length) {
		setUniformMatrix4fv(location(name), values, offset, length);
	}
}
