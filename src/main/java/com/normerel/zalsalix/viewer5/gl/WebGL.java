/*
 * Wraps a GL20 for the viewer. createShaderProgram adds a default fragment precision where needed
 * and turns a failed compile into a ShaderFailure. useShaderProgram skips rebinding the program
 * already current, and bindTexture picks a unit, then binds by texture kind.
 */
package com.normerel.zalsalix.viewer5.gl;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.ViewerTextureRenderable;

/**
 * The viewer's GL helper: builds shader programs, keeps the one in use, and
 * binds textures to units.
 */
public class WebGL {
	/** GL ES needs a default float precision in fragment shaders. */
	private static final String PRECISION = "#ifdef GL_ES\nprecision mediump float;\n#endif\n";
	public final GL20 gl;
	/**
	 * Tracks only binds made through useShaderProgram; a program bound another way leaves it
	 * stale.
	 */
	private ShaderProgram currentShaderProgram;

	public WebGL(final GL20 gl) {
		this.gl = gl;
	}

	/**
	 * A compiled and linked program; a failure throws a {@link ShaderFailure}
	 * with the full report. A fragment shader that sets no precision and names
	 * no version gets the default one.
	 */
	public ShaderProgram createShaderProgram(final String vertexSource, final String source) {
		// A #version line must come first in GLSL, so such sources are left as they are; any use
		// of the word precision, even in a comment, also skips the prefix.
		final String fragmentSource = source.contains("precision") || source.startsWith("#version") ? source
				: PRECISION + source;
		final CachedShaderProgram program = new CachedShaderProgram(vertexSource, fragmentSource);
		if (!program.isCompiled()) {
			// Read before dispose frees the program.
			final String log = program.getLog();
			program.dispose();
			throw new ShaderFailure(ShaderFailure.describe(this.gl, vertexSource, fragmentSource, log));
		}
		return program;
	}

	/**
	 * Makes the program current unless it already is; null leaves no program
	 * current, so the next use binds again.
	 */
	public void useShaderProgram(final ShaderProgram shaderProgram) {
		if (shaderProgram != this.currentShaderProgram) {
			if (shaderProgram != null) {
				shaderProgram.bind();
			}
			this.currentShaderProgram = shaderProgram;
		}
	}

	/**
	 * Binds the texture to the unit, or unbinds the unit for null.
	 */
	public void bindTexture(final ViewerTextureRenderable texture, final int unit) {
		// The unit is made active first, which internalBind and the binds below rely on.
		this.gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
		if (texture instanceof Texture) {
			((Texture) texture).internalBind();
		}
		else if (texture != null) {
			this.gl.glBindTexture(texture.getGlTarget(), texture.getGlHandle());
		}
		else {
			this.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
		}
	}
}
