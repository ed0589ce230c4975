/*
 * Batches textured quads into its own vertex array and mesh, tagging each vertex with a texture
 * index so quads using up to eight different textures (fewer if GL reports fewer units) go out in
 * one draw call. Every draw overload turns its arguments into four corner positions and texture
 * coordinates, then passes them through rect or transformed to quad. quad asks room for a texture
 * slot, which may flush first, and writes six floats per corner. flush binds each recorded texture
 * to the unit matching its slot, uploads the vertices, applies blending, renders and resets. The
 * color setters keep the caller's color unscaled and give the base batch that color with alpha
 * times alphaScale, which is the packed color quad writes.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Mesh.VertexDataType;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.NumberUtils;
import com.normerel.zalsalix.util.Log;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * A replacement for libgdx's {@link SpriteBatch} that changes two things about
 * the shader it uses:
 * <ul>
 * <li>The vertex shader scales alpha by 255/254 so that packed colors, whose
 * lowest alpha bit is dropped, still reach full opacity.</li>
 * <li>The fragment shader supports having multiple texture samplers, chosen per
 * vertex by a texture index, so that sprites with different textures can share
 * one batch.</li>
 * </ul>
 * All colors are additionally multiplied by an adjustable alpha scale.
 */
public class FadingSpriteBatch extends SpriteBatch {

	/**
	 * a_texIndex is the Generic attribute declared in the constructor's mesh; the two names must
	 * match for the index to reach the fragment shader.
	 */
	private static final String VERTEX_SHADER = "" //
			+ "attribute vec4 a_position;\n" //
			+ "attribute vec4 a_color;\n" //
			+ "attribute vec2 a_texCoord0;\n" //
			+ "attribute float a_texIndex;\n" //
			+ "uniform mat4 u_projTrans;\n" //
			+ "varying vec4 v_color;\n" //
			+ "varying vec2 v_texCoords;\n" //
			+ "varying float v_texIndex;\n" //
			+ "void main() {\n" //
			+ "  v_color = a_color;\n" //
			+ "  v_color.a = v_color.a * (255.0 / 254.0);\n" //
			+ "  v_texCoords = a_texCoord0;\n" //
			+ "  v_texIndex = a_texIndex;\n" //
			+ "  gl_Position = u_projTrans * a_position;\n" //
			+ "}\n"; //

	/**
	 * Caps both the sampler uniforms generated into the fragment shader and the slots in textures;
	 * maxTextures is clamped to it.
	 */
	private static final int TEXTURE_UNITS = 8;
	/**
	 * Index 0 stays null: unit 0 is the plain u_texture sampler, and the loop in setupMatrices
	 * starts at 1.
	 */
	private static final String[] SAMPLER_NAMES = new String[TEXTURE_UNITS];
	static {
		for (int i = 1; i < TEXTURE_UNITS; ++i) {
			SAMPLER_NAMES[i] = "u_texture" + i;
		}
	}

	/**
	 * Throws on a failed compile so the constructor never receives an unusable program.
	 */
	private static ShaderProgram createShader() {
		ShaderProgram shader = new ShaderProgram(VERTEX_SHADER, fragmentShader());
		if (!shader.isCompiled()) {
			throw new IllegalStateException("Error compiling shader: " + shader.getLog());
		}
		return shader;
	}

	/**
	 * Builds the fragment shader: u_texture plus u_texture1 to u_texture7, and an if/else chain
	 * that picks the sampler whose number equals the rounded per-vertex index.
	 */
	private static String fragmentShader() {
		StringBuilder sb = new StringBuilder();
		sb.append("#ifdef GL_ES\n#define LOWP lowp\nprecision mediump float;\n#else\n#define LOWP\n#endif\n");
		sb.append("varying LOWP vec4 v_color;\nvarying vec2 v_texCoords;\nvarying float v_texIndex;\n");
		sb.append("uniform sampler2D u_texture;\n");
		for (int i = 1; i < TEXTURE_UNITS; ++i) {
			sb.append("uniform sampler2D u_texture");
			sb.append(i);
			sb.append(";\n");
		}
		// Adding 0.5 before int() rounds instead of truncating, so an interpolated 2.9999 still
		// selects unit 3 rather than 2.
		sb.append("void main() {\n  int unit = int(v_texIndex + 0.5);\n");
		sb.append("  vec4 texel;\n");
		sb.append("  if (unit == 0) texel = texture2D(u_texture, v_texCoords);\n");
		for (int i = 1; i < TEXTURE_UNITS; ++i) {
			sb.append("  else if (unit == ");
			sb.append(i);
			sb.append(") texel = texture2D(u_texture");
			sb.append(i);
			sb.append(", v_texCoords);\n");
		}
		sb.append("  gl_FragColor = v_color * texel;\n}\n");
		return sb.toString();
	}

	// floats per batched vertex: x, y, color, u, v, texture index
	private static final int BATCH_VERTEX_SIZE = 6;
	// floats per vertex in arrays passed to draw(Texture, float[], int, int)
	private static final int VERTEX_SIZE = 5;
	/**
	 * 4 corners of 6 floats, so each quad takes 24 floats.
	 */
	private static final int SPRITE_SIZE = 4 * BATCH_VERTEX_SIZE;
	/**
	 * 1000 quads means 24000 floats, 4000 vertices and 6000 indices; the highest index, 3999, fits
	 * in a short.
	 */
	private static final int MAX_SPRITES = 1000;

	/**
	 * Staging array for pending quads, kept apart from the base batch's own array.
	 */
	private final float[] vertices;
	private final Mesh mesh;
	private final ShaderProgram multiShader;
	/**
	 * Slots 0 to textureCount-1 hold the pending quads' textures; a slot's position is both its
	 * texture unit in flush and the index written into its vertices.
	 */
	private final Texture[] textures = new Texture[TEXTURE_UNITS];
	private int textureCount;
	/**
	 * Next free float in vertices; each write adds SPRITE_SIZE, so it stays a multiple of 24.
	 */
	private int idx;
	/**
	 * Ends between 1 and TEXTURE_UNITS after the constructor.
	 */
	private int maxTextures;
	/**
	 * Limits the missing-texture warning to the first occurrence.
	 */
	private boolean missingTextureReported;

	private float alphaScale = 1f;
	/**
	 * Color as the caller set it, before alphaScale is applied; created on first use by
	 * unscaled().
	 */
	private Color unscaledColor;

	public FadingSpriteBatch() {
		this(createShader());
	}

	private FadingSpriteBatch(ShaderProgram shader) {
		// The base batch is given the minimum size because quads go through this class's own array
		// and mesh; since the shader is passed in, the base batch does not own it, so dispose()
		// releases it here.
		super(1, shader);
		this.multiShader = shader;
		this.vertices = new float[MAX_SPRITES * SPRITE_SIZE];

		IntBuffer ib = BufferUtils.newIntBuffer(16);
		// glGetIntegerv writes a single int for this query into slot 0 of the buffer.
		Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_IMAGE_UNITS, ib);
		this.maxTextures = ib.get(0);

		// Guarantees room() has at least one slot per batch.
		if (this.maxTextures < 1) {
			this.maxTextures = 1;
		}

		this.maxTextures = Math.min(this.maxTextures, TEXTURE_UNITS);

		// Uses the same vertex storage type the base batch would pick.
		final VertexDataType meshType = overrideVertexType == null ? defaultVertexDataType : overrideVertexType;
		// Attribute order must match the float layout quad writes: x, y, packed color, u, v,
		// texture index.
		this.mesh = new Mesh(meshType, false, MAX_SPRITES * 4, MAX_SPRITES * 6,
				new VertexAttribute(Usage.Position, 2, "a_position"), //
				new VertexAttribute(Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE), //
				new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + 0), //
				new VertexAttribute(Usage.Generic, 1, "a_texIndex"));

		// Two triangles per quad, (j, j+1, j+2) and (j+2, j+3, j); for the second quad j is 4,
		// giving 4, 5, 6, 6, 7, 4.
		final short[] indices = new short[MAX_SPRITES * 6];
		int j = 0;
		for (int i = 0; i < indices.length; i += 6, j += 4) {
			indices[i + 0] = (short) j;
			indices[i + 1] = (short) (j + 1);
			indices[i + 2] = (short) (j + 2);
			indices[i + 3] = (short) (j + 2);
			indices[i + 4] = (short) (j + 3);
			indices[i + 5] = (short) (j);
		}
		this.mesh.setIndices(indices);
	}

	private void missingTexture() {
		if (!this.missingTextureReported) {
			this.missingTextureReported = true;
			Log.warn("FadingSpriteBatch: skipping a draw without a texture");
		}
	}

	/**
	 * Corners go in the order given, and each gets the base batch's packed color, which already
	 * carries alphaScale.
	 */
	private void quad(Texture texture, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1,
			float x2, float y2, float u2, float v2, float x3, float y3, float u3, float v3) {
		if (texture == null) {
			missingTexture();
			return;
		}
		// room must run before idx is read, since it may flush and reset idx to 0.
		float tex = (float) room(texture);
		float color = super.getPackedColor();
		float[] vertices = this.vertices;
		int i = this.idx;
		vertices[i] = x0;
		vertices[i + 1] = y0;
		vertices[i + 2] = color;
		vertices[i + 3] = u0;
		vertices[i + 4] = v0;
		vertices[i + 5] = tex;
		vertices[i + 6] = x1;
		vertices[i + 7] = y1;
		vertices[i + 8] = color;
		vertices[i + 9] = u1;
		vertices[i + 10] = v1;
		vertices[i + 11] = tex;
		vertices[i + 12] = x2;
		vertices[i + 13] = y2;
		vertices[i + 14] = color;
		vertices[i + 15] = u2;
		vertices[i + 16] = v2;
		vertices[i + 17] = tex;
		vertices[i + 18] = x3;
		vertices[i + 19] = y3;
		vertices[i + 20] = color;
		vertices[i + 21] = u3;
		vertices[i + 22] = v3;
		vertices[i + 23] = tex;
		this.idx += SPRITE_SIZE;
	}

	/**
	 * Corner order: bottom-left (u0, v0), top-left (u0, v1), top-right (u1, v1), bottom-right (u1,
	 * v0).
	 */
	private void rect(Texture texture, float x, float y, float w, float h, float u0, float v0, float u1, float v1) {
		quad(texture, x, y, u0, v0, x, y + h, u0, v1, x + w, y + h, u1, v1, x + w, y, u1, v0);
	}

	/**
	 * Throws outside begin/end and flushes when the array is full. A texture already in a slot
	 * (matched by identity) reuses it. Otherwise, once textureCount reaches the cap, a flush
	 * empties the slots before the texture is appended. With maxTextures 8, a ninth distinct
	 * texture flushes and lands in slot 0. Any shader other than multiShader gets one texture per
	 * flush.
	 */
	private int room(Texture texture) {
		if (!this.isDrawing()) {
			throw new IllegalStateException("FadingSpriteBatch.begin must be called before draw.");
		}

		if (this.idx == vertices.length) {
			this.flush();
		}

		for (int i = 0; i < this.textureCount; ++i) {
			if (this.textures[i] == texture)
				return i;
		}
		int cap = this.getShader() == this.multiShader ? this.maxTextures : 1;
		if (this.textureCount >= cap) {
			this.flush();
		}
		this.textures[this.textureCount] = texture;
		return this.textureCount++;
	}

	/**
	 * Corners are placed relative to the origin, scaled, rotated about it, then moved by
	 * (x+originX, y+originY). With x 10, y 20, origin (5, 5), and no scale or rotation, corner 0
	 * is (-5, -5) + (15, 25) = (10, 20).
	 */
	private void transformed(Texture texture, float x, float y, float originX, float originY, float width, float height,
			float scaleX, float scaleY, float rotation, float u0, float v0, float u1, float v1) {
		float cx = x + originX, cy = y + originY;
		float x0 = -originX, y0 = -originY;
		float x1 = -originX, y1 = height - originY;
		float x2 = width - originX, y2 = height - originY;
		float x3 = width - originX, y3 = -originY;
		if (scaleX != 1f || scaleY != 1f) {
			x0 *= scaleX;
			y0 *= scaleY;
			x1 *= scaleX;
			y1 *= scaleY;
			x2 *= scaleX;
			y2 *= scaleY;
			x3 *= scaleX;
			y3 *= scaleY;
		}
		if (rotation != 0f) {
			float cos = MathUtils.cosDeg(rotation);
			float sin = MathUtils.sinDeg(rotation);
			float tmp = cos * x0 - sin * y0;
			y0 = sin * x0 + cos * y0;
			x0 = tmp;
			tmp = cos * x1 - sin * y1;
			y1 = sin * x1 + cos * y1;
			x1 = tmp;
			tmp = cos * x2 - sin * y2;
			y2 = sin * x2 + cos * y2;
			x2 = tmp;
			// the fourth corner completes the parallelogram
			x3 = x0 + (x2 - x1);
			y3 = y2 - (y1 - y0);
		}
		quad(texture, x0 + cx, y0 + cy, u0, v0, x1 + cx, y1 + cy, u0, v1, x2 + cx, y2 + cy, u1, v1, x3 + cx, y3 + cy,
				u1, v0);
	}

	@Override
	public Color getColor() {
		return this.unscaled();
	}

	@Override
	public void setColor(Color tint) {
		this.unscaled().set(tint);
		super.setColor(tint.r, tint.g, tint.b, tint.a * this.alphaScale);
	}

	@Override
	public void setColor(float r, float g, float b, float a) {
		this.unscaled().set(r, g, b, a);
		super.setColor(r, g, b, a * this.alphaScale);
	}

	@Override
	public float getPackedColor() {
		return this.unscaled().toFloatBits();
	}

	@Override
	public void setPackedColor(float packedColor) {
		Color color = this.unscaled();
		int intBits = NumberUtils.floatToIntColor(packedColor);
		color.a = ((intBits & 0xff000000) >>> 24) / 255f;
		color.b = ((intBits & 0x00ff0000) >>> 16) / 255f;
		color.g = ((intBits & 0x0000ff00) >>> 8) / 255f;
		color.r = ((intBits & 0x000000ff)) / 255f;
		super.setColor(color.r, color.g, color.b, color.a * this.alphaScale);
	}

	public float getAlphaScale() {
		return this.alphaScale;
	}

	/**
	 * Pushes the stored color again so later draws use the new fade; quads already batched keep
	 * the color they were written with.
	 */
	public void setAlphaScale(float alphaScale) {
		this.alphaScale = alphaScale;
		Color color = this.unscaled();
		super.setColor(color.r, color.g, color.b, color.a * this.alphaScale);
	}

	@Override
	public void end() {
		this.flush();
		super.end();
	}

	@Override
	public void flush() {
		if (this.idx == 0) {
			return;
		}
		GL20 gl = Gdx.gl;

		this.renderCalls++;
		this.totalRenderCalls++;
		// idx 48 gives 2 quads and 12 indices to draw.
		int spritesInBatch = this.idx / SPRITE_SIZE;
		if (spritesInBatch > this.maxSpritesInBatch) {
			this.maxSpritesInBatch = spritesInBatch;
		}
		int count = spritesInBatch * 6;

		for (int i = 0; i < this.textureCount; ++i) {
			// Binding texture i to unit i matches the index room() wrote into its vertices.
			this.textures[i].bind(i);
		}
		// Binding several units leaves the last one active, so unit 0 is made active again.
		if (this.textureCount > 1) {
			gl.glActiveTexture(GL20.GL_TEXTURE0);
		}

		// Only the first idx floats are uploaded, and the index buffer is limited to the indices
		// of the pending quads.
		this.mesh.setVertices(this.vertices, 0, this.idx);
		ShortBuffer indicesBuffer = this.mesh.getIndicesBuffer(true);
		((Buffer) indicesBuffer).position(0);
		((Buffer) indicesBuffer).limit(count);

		if (isBlendingEnabled()) {
			gl.glEnable(GL20.GL_BLEND);
			// A source function of -1 leaves the GL blend function as it is.
			if (getBlendSrcFunc() != -1) {
				gl.glBlendFuncSeparate(getBlendSrcFunc(), getBlendDstFunc(), getBlendSrcFuncAlpha(),
						getBlendDstFuncAlpha());
			}
		} else {
			gl.glDisable(GL20.GL_BLEND);
		}

		this.mesh.render(getShader(), GL20.GL_TRIANGLES, 0, count);

		// Slots are reassigned from 0 after each flush, so a texture can land on a different unit
		// in the next batch.
		this.idx = 0;
		this.textureCount = 0;
	}

	@Override
	public void setupMatrices() {
		super.setupMatrices();
		if (this.getShader() == this.multiShader) {
			for (int i = 1; i < TEXTURE_UNITS; ++i) {
				this.multiShader.setUniformi(SAMPLER_NAMES[i], i);
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		this.mesh.dispose();
		this.multiShader.dispose();
	}

	@Override
	public void draw(Texture texture, float[] verts, int offset, int count) {
		boolean needsAlphaScale = this.alphaScale < 1f;
		// Float offsets of each field within one 20-float input quad.
		int x0 = 0, y0 = 1, c0 = 2, u0 = 3, v0 = 4;
		int x1 = 5, y1 = 6, c1 = 7, u1 = 8, v1 = 9;
		int x2 = 10, y2 = 11, c2 = 12, u2 = 13, v2 = 14;
		int x3 = 15, y3 = 16, c3 = 17, u3 = 18, v3 = 19;
		int endIndex = offset + count;
		for (int i = offset; i < endIndex; i += 4 * VERTEX_SIZE) {
			// Called once per quad, before idx is read, since it may flush.
			final int texIndex = this.room(texture);
			float[] vertices = this.vertices;
			int idx = this.idx;
			vertices[idx] = verts[x0 + i];
			vertices[idx + 1] = verts[y0 + i];
			float color = verts[c0 + i];
			if (needsAlphaScale) {
				// The truncated alpha is put back into the high byte over the untouched blue,
				// green and red bytes.
				int alpha = (int) (((NumberUtils.floatToIntColor(color) >>> 24) & 0xff) * this.alphaScale);
				color = NumberUtils.intToFloatColor(alpha << 24 | (NumberUtils.floatToIntColor(color) & 0x00ffffff));
			}
			vertices[idx + 2] = color;
			vertices[idx + 3] = verts[u0 + i];
			vertices[idx + 4] = verts[v0 + i];
			vertices[idx + 5] = texIndex;
			vertices[idx + 6] = verts[x1 + i];
			vertices[idx + 7] = verts[y1 + i];
			color = verts[c1 + i];
			if (needsAlphaScale) {
				int alpha = (int) (((NumberUtils.floatToIntColor(color) >>> 24) & 0xff) * this.alphaScale);
				color = NumberUtils.intToFloatColor(alpha << 24 | (NumberUtils.floatToIntColor(color) & 0x00ffffff));
			}
			vertices[idx + 8] = color;
			vertices[idx + 9] = verts[u1 + i];
			vertices[idx + 10] = verts[v1 + i];
			vertices[idx + 11] = texIndex;
			vertices[idx + 12] = verts[x2 + i];
			vertices[idx + 13] = verts[y2 + i];
			color = verts[c2 + i];
			if (needsAlphaScale) {
				int alpha = (int) (((NumberUtils.floatToIntColor(color) >>> 24) & 0xff) * this.alphaScale);
				color = NumberUtils.intToFloatColor(alpha << 24 | (NumberUtils.floatToIntColor(color) & 0x00ffffff));
			}
			vertices[idx + 14] = color;
			vertices[idx + 15] = verts[u2 + i];
			vertices[idx + 16] = verts[v2 + i];
			vertices[idx + 17] = texIndex;
			vertices[idx + 18] = verts[x3 + i];
			vertices[idx + 19] = verts[y3 + i];
			color = verts[c3 + i];
			if (needsAlphaScale) {
				int alpha = (int) (((NumberUtils.floatToIntColor(color) >>> 24) & 0xff) * this.alphaScale);
				color = NumberUtils.intToFloatColor(alpha << 24 | (NumberUtils.floatToIntColor(color) & 0x00ffffff));
			}
			vertices[idx + 20] = color;
			vertices[idx + 21] = verts[u3 + i];
			vertices[idx + 22] = verts[v3 + i];
			vertices[idx + 23] = texIndex;
			this.idx += SPRITE_SIZE;
		}
	}

	@Override
	public void draw(Texture texture, float x, float y, float width, float height, float u, float v, float u2,
			float v2) {
		// No null check is needed here; quad reports and skips a null texture.
		this.rect(texture, x, y, width, height, u, v, u2, v2);
	}

	@Override
	public void draw(Texture texture, float x, float y, float width, float height, int srcX, int srcY, int srcWidth,
			int srcHeight, boolean flipX, boolean flipY) {
		if (texture == null) {
			missingTexture();
			return;
		}

		// Source pixels become texture coordinates, with v taken from the bottom edge. For a
		// 256-pixel-high texture with srcY 0 and srcHeight 64, v is 0.25 and v2 is 0. Flipping
		// swaps the pair.
		float invTexWidth = 1f / texture.getWidth();
		float invTexHeight = 1f / texture.getHeight();
		float u = srcX * invTexWidth;
		float v = (srcY + srcHeight) * invTexHeight;
		float u2 = (srcX + srcWidth) * invTexWidth;
		float v2 = srcY * invTexHeight;
		if (flipX) {
			float tmp = u;
			u = u2;
			u2 = tmp;
		}
		if (flipY) {
			float tmp = v;
			v = v2;
			v2 = tmp;
		}
		this.rect(texture, x, y, width, height, u, v, u2, v2);
	}

	@Override
	public void draw(Texture texture, float x, float y, float originX, float originY, float width, float height,
			float scaleX, float scaleY, float rotation, int srcX, int srcY, int srcWidth, int srcHeight, boolean flipX,
			boolean flipY) {
		// Same coordinate mapping as the unrotated overload, but routed through transformed.
		if (texture == null) {
			missingTexture();
			return;
		}

		float invTexWidth = 1f / texture.getWidth();
		float invTexHeight = 1f / texture.getHeight();
		float u = srcX * invTexWidth;
		float v = (srcY + srcHeight) * invTexHeight;
		float u2 = (srcX + srcWidth) * invTexWidth;
		float v2 = srcY * invTexHeight;
		if (flipX) {
			float tmp = u;
			u = u2;
			u2 = tmp;
		}
		if (flipY) {
			float tmp = v;
			v = v2;
			v2 = tmp;
		}
		this.transformed(texture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, u, v, u2, v2);
	}

	public void draw(Texture texture, float x, float y) {
		if (texture == null) {
			missingTexture();
			return;
		}
		// Draws the whole texture at its pixel size, with v running from 1 at the bottom to 0 at
		// the top.
		this.rect(texture, x, y, texture.getWidth(), texture.getHeight(), 0f, 1f, 1f, 0f);
	}

	public void draw(Texture texture, float x, float y, int srcX, int srcY, int srcWidth, int srcHeight) {
		if (texture == null) {
			missingTexture();
			return;
		}
		// The destination size equals the source size in pixels.
		float invTexWidth = 1f / texture.getWidth();
		float invTexHeight = 1f / texture.getHeight();
		this.rect(texture, x, y, srcWidth, srcHeight, srcX * invTexWidth, (srcHeight + srcY) * invTexHeight,
				(srcX + srcWidth) * invTexWidth, srcY * invTexHeight);
	}

	@Override
	public void draw(Texture texture, float x, float y, float width, float height) {
		this.rect(texture, x, y, width, height, 0f, 1f, 1f, 0f);
	}

	public void draw(TextureRegion region, float x, float y) {
		// The region's V2 goes on the bottom corners so the region appears upright, at its pixel
		// size.
		this.rect(region.getTexture(), x, y, region.getRegionWidth(), region.getRegionHeight(), region.getU(), region.getV2(), region.getU2(),
				region.getV());
	}

	public void draw(TextureRegion region, float x, float y, float width, float height) {
		this.rect(region.getTexture(), x, y, width, height, region.getU(), region.getV2(), region.getU2(), region.getV());
	}

	@Override
	public void draw(TextureRegion region, float x, float y, float originX, float originY, float width, float height,
			float scaleX, float scaleY, float rotation) {
		this.transformed(region.getTexture(), x, y, originX, originY, width, height, scaleX, scaleY, rotation, region.getU(),
				region.getV2(), region.getU2(), region.getV());
	}

	/**
	 * Moves the region's texture coordinates one corner around the quad, turning the image a
	 * quarter turn within it. With clockwise set, the region's (U, V2) corner lands on the quad's
	 * top-left corner; without it, (U, V) lands on the bottom-left. The geometry matches
	 * transformed.
	 */
	public void draw(TextureRegion region, float x, float y, float originX, float originY, float width, float height,
			float scaleX, float scaleY, float rotation, boolean clockwise) {
		// texture coordinates of the four corners, in quad order
		float u0, v0, u1, v1, u2, v2, u3, v3;
		if (clockwise) {
			u0 = region.getU2();
			v0 = region.getV2();
			u1 = region.getU();
			v1 = region.getV2();
			u2 = region.getU();
			v2 = region.getV();
			u3 = region.getU2();
			v3 = region.getV();
		} else {
			u0 = region.getU();
			v0 = region.getV();
			u1 = region.getU2();
			v1 = region.getV();
			u2 = region.getU2();
			v2 = region.getV2();
			u3 = region.getU();
			v3 = region.getV2();
		}
		float cx = x + originX, cy = y + originY;
		float x0 = -originX, y0 = -originY;
		float x1 = -originX, y1 = height - originY;
		float x2 = width - originX, y2 = height - originY;
		float x3 = width - originX, y3 = -originY;
		if (scaleX != 1f || scaleY != 1f) {
			x0 *= scaleX;
			y0 *= scaleY;
			x1 *= scaleX;
			y1 *= scaleY;
			x2 *= scaleX;
			y2 *= scaleY;
			x3 *= scaleX;
			y3 *= scaleY;
		}
		if (rotation != 0f) {
			float cos = MathUtils.cosDeg(rotation);
			float sin = MathUtils.sinDeg(rotation);
			float tmp = cos * x0 - sin * y0;
			y0 = sin * x0 + cos * y0;
			x0 = tmp;
			tmp = cos * x1 - sin * y1;
			y1 = sin * x1 + cos * y1;
			x1 = tmp;
			tmp = cos * x2 - sin * y2;
			y2 = sin * x2 + cos * y2;
			x2 = tmp;
			// the fourth corner completes the parallelogram
			x3 = x0 + (x2 - x1);
			y3 = y2 - (y1 - y0);
		}
		this.quad(region.getTexture(), x0 + cx, y0 + cy, u0, v0, x1 + cx, y1 + cy, u1, v1, x2 + cx, y2 + cy, u2, v2,
				x3 + cx, y3 + cy, u3, v3);
	}

	@Override
	public void draw(TextureRegion region, float width, float height, Affine2 transform) {
		// Runs the corners (0,0), (0,h), (w,h) and (w,0) through the affine transform; with only a
		// translation of (5, 7), the first corner becomes (5, 7).
		float x = 0f, y = 0f;
		final float x1 = x * transform.m00 + y * transform.m01 + transform.m02;
		final float y1 = x * transform.m10 + y * transform.m11 + transform.m12;
		y = y + height;
		final float x2 = x * transform.m00 + y * transform.m01 + transform.m02;
		final float y2 = x * transform.m10 + y * transform.m11 + transform.m12;
		x = x + width;
		final float x3 = x * transform.m00 + y * transform.m01 + transform.m02;
		final float y3 = x * transform.m10 + y * transform.m11 + transform.m12;
		y = y - height;
		final float x4 = x * transform.m00 + y * transform.m01 + transform.m02;
		final float y4 = x * transform.m10 + y * transform.m11 + transform.m12;
		this.quad(region.getTexture(), x1, y1, region.getU(), region.getV2(), x2, y2, region.getU(), region.getV(), x3, y3, region.getU2(),
				region.getV(), x4, y4, region.getU2(), region.getV2());
	}

	/**
	 * Lazily creates the stored color as opaque white.
	 */
	private Color unscaled() {
		if (this.unscaledColor == null) {
			this.unscaledColor = new Color(1f, 1f, 1f, 1f);
		}
		return this.unscaledColor;
	}

}
