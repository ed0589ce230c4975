package com.normerel.zalsalix.movie;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.normerel.zalsalix.util.Log;

import java.nio.ByteBuffer;

/**
 * The movie video texture: the decoded picture uploaded as one one-byte-per-texel texture per plane, converted to RGB
 * on the GPU with the coder-declared colour matrix.
 */
public final class MovieTexture {
	private static final String VERTEX_SHADER = "" //
			+ "attribute vec4 a_position;\n" //
			+ "attribute vec4 a_color;\n" //
			+ "attribute vec2 a_texCoord0;\n" //
			+ "uniform mat4 u_projTrans;\n" //
			+ "varying vec4 v_color;\n" //
			+ "varying vec2 v_texCoords;\n" //
			+ "void main() {\n" //
			+ "  v_color = a_color;\n" //
			+ "  v_texCoords = a_texCoord0;\n" //
			+ "  gl_Position = u_projTrans * a_position;\n" //
			+ "}\n";

	/**
	 * Y is shifted by range[0] and scaled by range[1]; U and V are centred on 128/255 and scaled
	 * by range[2]. In limited range, Y = 16/255 gives 0 and Y = 235/255 gives (219/255) *
	 * (255/219) = 1. The planes are read through .r, which holds the byte under both GL_RED and
	 * GL_LUMINANCE.
	 */
	private static final String FRAGMENT_SHADER = "" //
			+ "#ifdef GL_ES\n" //
			+ "precision mediump float;\n" //
			+ "#endif\n" //
			+ "varying vec4 v_color;\n" //
			+ "varying vec2 v_texCoords;\n" //
			+ "uniform sampler2D u_texture;\n" //
			+ "uniform sampler2D u_textureU;\n" //
			+ "uniform sampler2D u_textureV;\n" //
			+ "uniform vec3 u_range;\n" //
			+ "uniform vec4 u_matrix;\n" //
			+ "void main() {\n" //
			+ "  float y = (texture2D(u_texture, v_texCoords).r - u_range.x) * u_range.y;\n" //
			+ "  float u = (texture2D(u_textureU, v_texCoords).r - 128.0 / 255.0) * u_range.z;\n" //
			+ "  float v = (texture2D(u_textureV, v_texCoords).r - 128.0 / 255.0) * u_range.z;\n" //
			+ "  gl_FragColor = vec4(y + u_matrix.x * v, y - u_matrix.y * u - u_matrix.z * v, y + u_matrix.w * u,"
			+ " v_color.a);\n" //
			+ "}\n";

	/**
	 * Offset of Y, scale of Y and scale of U/V, as set by setColours and sent as u_range.
	 */
	private final float[] range = new float[3];
	private final float[] matrix = new float[4];
	private ShaderProgram shader;
	/**
	 * Keeps a shader that fails to compile from being rebuilt and logged on every frame until
	 * dispose clears it.
	 */
	private boolean shaderFailed;
	private PlaneTexture planeY;
	private PlaneTexture planeU;
	private PlaneTexture planeV;
	private int width;
	private int height;

	/**
	 * Compiles the shader on the first use.
	 */
	private boolean compiled() {
		if ((this.shader == null) && !this.shaderFailed) {
			this.shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
			if (!this.shader.isCompiled()) {
				Log.warn("The movie shader does not compile: " + this.shader.getLog());
				this.shader.dispose();
				this.shader = null;
				this.shaderFailed = true;
			}
		}
		return this.shader != null;
	}

	/**
	 * Disposes the three planes and forgets about them.
	 */
	private void disposePlanes() {
		for (final PlaneTexture plane : new PlaneTexture[] { this.planeY, this.planeU, this.planeV }) {
			if (plane != null) {
				plane.dispose();
			}
		}
		this.planeY = null;
		this.planeU = null;
		this.planeV = null;
		// With the planes gone, hasPicture must turn false so draw does not bind disposed
		// textures.
		forget();
	}

	/**
	 * The colour matrix and the textured ranges, from the coder colours.
	 */
	private void setColours(final boolean fullRange, final boolean bt709) {
		// The luma coefficients of the coder colours.
		final float kr;
		final float kb;
		if (bt709) {
			kr = 0.2126F;
			kb = 0.0722F;
		}
		else {
			kr = 0.299F;
			kb = 0.114F;
		}
		// For BT.601, kg = 1 - 0.299 - 0.114 = 0.587. For BT.709, kg = 0.7152.
		final float kg = 1 - kr - kb;
		// The range of Y and the range of U/V in the textures.
		this.range[0] = fullRange ? 0 : 16 / 255F;
		this.range[1] = fullRange ? 1 : 255 / 219F;
		this.range[2] = fullRange ? 1 : 255 / 224F;
		// The coefficients of V into R, of U into G, of V into G and of U into B.
		this.matrix[0] = 2 * (1 - kr);
		this.matrix[1] = (2 * kb * (1 - kb)) / kg;
		this.matrix[2] = (2 * kr * (1 - kr)) / kg;
		this.matrix[3] = 2 * (1 - kb);
	}

	/**
	 * Disposes the textures and the shader.
	 */
	public void dispose() {
		disposePlanes();
		if (this.shader != null) {
			this.shader.dispose();
			this.shader = null;
		}
		// Lets a later upload try compiling again, for example with a new GL context.
		this.shaderFailed = false;
	}

	/**
	 * Draws the current frame, scaled to fill x, y, width, height in the SpriteBatch projection. Nothing is drawn before
	 * the first frame is uploaded.
	 */
	public void draw(
		final SpriteBatch batch,
		final float x,
		final float y,
		final float width,
		final float height,
		final float u,
		final float v,
		final float u2,
		final float v2) {
		// hasPicture also requires the shader, so every plane and the shader are live past this
		// point.
		if (!hasPicture()) {
			return;
		}
		// setShader binds the movie shader only while the batch is drawing, so the uniforms below
		// reach it only between begin and end.
		final ShaderProgram previous = batch.getShader();
		batch.setShader(this.shader);
		// The batch binds the Y plane to unit 0 itself. Units 1 and 2 must stay bound until
		// setShader(previous) flushes this quad.
		this.planeU.bind(1);
		this.planeV.bind(2);
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
		this.shader.setUniformi("u_textureU", 1);
		this.shader.setUniformi("u_textureV", 2);
		this.shader.setUniform3fv("u_range", this.range, 0, 3);
		this.shader.setUniform4fv("u_matrix", this.matrix, 0, 4);
		// The chroma planes are sampled with the same normalised coordinates, so subsampled chroma
		// lines up with the Y plane.
		batch.draw(this.planeY, x, y, width, height, u, v, u2, v2);
		batch.setShader(previous);
		// Put the SpriteBatch back on unit 0: it binds the texture to draw with at the next draw call and that texture
		// must not go to unit 1.
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
	}

	/**
	 * Forgets about the current frame.
	 */
	public void forget() {
		this.width = 0;
		this.height = 0;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public boolean hasPicture() {
		return (this.width > 0) && (this.height > 0) && (this.shader != null);
	}

	/**
	 * Uploads a decoded frame. Nothing is uploaded when the shader does not compile.
	 */
	public void upload(final MoviePicture picture) {
		if (!compiled()) {
			return;
		}
		final int width = picture.getWidth();
		final int height = picture.getHeight();
		// Planes are rebuilt only when the luma size changes; the chroma sizes are read only then.
		if ((this.planeY == null) || (this.planeY.getWidth() != width) || (this.planeY.getHeight() != height)) {
			disposePlanes();
			this.planeY = new PlaneTexture(width, height);
			this.planeU = new PlaneTexture(picture.getChromaWidth(), picture.getChromaHeight());
			this.planeV = new PlaneTexture(picture.getChromaWidth(), picture.getChromaHeight());
		}
		// The rows are tightly packed.
		Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
		this.planeY.upload(picture.getY());
		this.planeU.upload(picture.getU());
		this.planeV.upload(picture.getV());
		Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 4);
		// Set only after all three planes hold the frame, so hasPicture never shows a
		// half-uploaded picture.
		this.width = width;
		this.height = height;
		setColours(picture.isFullRange(), picture.isBt709());
	}

	/**
	 * A one-byte-per-texel plane of the video texture.
	 */
	private static final class PlaneTexture extends Texture {
		public PlaneTexture(final int width, final int height) {
			super(new PlaneData(width, height));
			// Linear filtering interpolates the subsampled chroma, and clamping keeps edge texels
			// from blending with the opposite edge.
			setFilter(TextureFilter.Linear, TextureFilter.Linear);
			setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
		}

		public void upload(final ByteBuffer data) {
			bind();
			// Overwrites the whole plane, so data must hold at least width * height tightly packed
			// bytes.
			Gdx.gl.glTexSubImage2D(
					GL20.GL_TEXTURE_2D,
					0,
					0,
					0,
					getWidth(),
					getHeight(),
					PlaneData.format(),
					GL20.GL_UNSIGNED_BYTE,
					data);
		}
	}

	/**
	 * A plane whose memory is allocated empty and written by {@link PlaneTexture#upload}.
	 */
	private static final class PlaneData implements TextureData {
		private final int width;
		private final int height;

		public PlaneData(final int width, final int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * One byte per texel: GL_RED with GL 3, GL_LUMINANCE otherwise.
		 */
		public static int format() {
			return Gdx.gl30 != null ? GL30.GL_RED : GL20.GL_LUMINANCE;
		}

		@Override
		public void consumeCustomData(final int target) {
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
			// Null data only allocates the storage. Without GL 3 the internal format must equal
			// the GL_LUMINANCE format.
			Gdx.gl.glTexImage2D(
					target,
					0,
					Gdx.gl30 != null ? GL30.GL_R8 : GL20.GL_LUMINANCE,
					this.width,
					this.height,
					0,
					format(),
					GL20.GL_UNSIGNED_BYTE,
					null);
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 4);
		}

		@Override
		public com.badlogic.gdx.graphics.Pixmap consumePixmap() {
			// getType is Custom, so the texture is filled through consumeCustomData and this is
			// not expected to be reached.
			throw new GdxRuntimeException("A movie plane has no pixmap");
		}

		@Override
		public boolean disposePixmap() {
			return false;
		}

		@Override
		public Pixmap.Format getFormat() {
			return Pixmap.Format.Alpha;
		}

		@Override
		public int getHeight() {
			return this.height;
		}

		@Override
		public TextureDataType getType() {
			return TextureDataType.Custom;
		}

		@Override
		public int getWidth() {
			return this.width;
		}

		@Override
		public boolean isManaged() {
			// libGDX does not rebuild an unmanaged texture after a context loss; its contents come
			// only from upload.
			return false;
		}

		@Override
		public boolean isPrepared() {
			return true;
		}

		@Override
		public void prepare() {
		}

		@Override
		public boolean useMipMaps() {
			return false;
		}
	}
}
