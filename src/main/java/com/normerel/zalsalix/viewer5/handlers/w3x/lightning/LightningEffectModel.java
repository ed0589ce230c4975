/*
 * Describes one kind of lightning from values passed to its constructor rather than from a file,
 * so load and lateLoad do nothing. Each instance is a Bolt that, on every translucent pass,
 * rebuilds a jagged strip between the two end points of its assigned effect and streams it to the
 * GPU. All bolts share one static shader program, while each bolt lazily gets its own texture and
 * vertex buffer on its first draw. A bolt draws nothing until its effect field is set.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.lightning;

import java.io.InputStream;
import java.nio.FloatBuffer;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;

import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.gl.DrawState;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.Terrain;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderLightningEffect;

/**
 * The model of a lightning type, from its row of Splats\LightningData.slk: its texture, the average
 * length of its segments, its width and colour, how much its bolt wanders (noise), how its texture
 * runs along it and how long a bolt of it lasts. Its instances are the bolts, which draw themselves.
 */
public class LightningEffectModel extends com.normerel.zalsalix.viewer5.Model<LightningEffectModelHandler> {
	private final String lightningType;
	private final String texturePath;
	private final float avgSegLen;
	private final float width;
	private final float[] color;
	private final float noiseScale;
	private final float texCoordScale;
	private final float duration;
	private final int version;

	public LightningEffectModel(final LightningEffectModelHandler handler, final ModelViewer viewer,
			final String extension, final PathSolver pathSolver, final String fetchUrl, final String lightningType,
			final String texturePath, final float avgSegLen, final float width, final float[] color,
			final float noiseScale, final float texCoordScale, final float duration, final int version) {
		super(handler, viewer, extension, pathSolver, fetchUrl);
		this.lightningType = lightningType;
		this.texturePath = texturePath;
		this.avgSegLen = avgSegLen;
		this.width = width;
		this.color = color;
		this.noiseScale = noiseScale;
		this.texCoordScale = texCoordScale;
		this.duration = duration;
		this.version = version;
	}

	/** Made from its table row: there is no file to read. */
	@Override
	public void load(final InputStream src, final Object options) {
	}

	@Override
	public void lateLoad() {
	}

	/** A bolt of the lightning, drawn between the ends of its effect. */
	@Override
	public ModelInstance createInstance(final int scene) {
		return new Bolt(this);
	}

	/**
	 * A bolt of the lightning in a scene: a band as wide as the lightning, facing the camera, from
	 * one end of its effect to the other in segments of about the average length that wander by
	 * the noise, its texture running along it, in the effect's color.
	 */
	public static final class Bolt extends ModelInstance {
		private static ShaderProgram shader;
		private final LightningEffectModel model;
		/** The effect whose ends and color the bolt shows. */
		public RenderLightningEffect effect;
		private Texture texture;
		private int buffer;

		private Bolt(final LightningEffectModel model) {
			super(model);
			this.model = model;
		}

		@Override
		public void load() {
		}

		@Override
		public void renderTranslucent() {
			// With no effect, or once the effect is removed, the pass is skipped, so the shader,
			// texture and buffer are not created yet.
			if ((this.effect == null) || this.effect.isRemoved()) {
				return;
			}
			// Only the first six floats are read: the start point, then the end point.
			final float[] points = this.effect.getPoints();
			final Vector3 from = new Vector3(points[0], points[1], points[2]);
			final Vector3 along = new Vector3(points[3], points[4], points[5]).sub(from);
			final float length = along.len();
			// For example, length 250 with avgSegLen 100 rounds 2.5 up to 3 segments. An avgSegLen
			// below 1 counts as 1, and a zero-length bolt still gets one segment.
			final int segments = Math.max(1, Math.round(length / Math.max(1, this.model.avgSegLen)));
			// The cross product with the camera's z direction is perpendicular to both the bolt
			// and the view, so the band faces the camera. If the bolt runs along that direction,
			// the product is zero and the band has no width.
			final Vector3 side = new Vector3(along).crs(this.scene.camera.directionZ).nor()
					.scl(this.model.width / 2);
			// Each segment takes 30 floats: two triangles of three vertices, with five floats (x,
			// y, z, u, v) per vertex.
			final float[] data = new float[segments * 30];
			final Vector3 start = new Vector3(from);
			final Vector3 end = new Vector3();
			for (int i = 0; i < segments; i++) {
				end.set(along).scl((i + 1f) / segments).add(from);
				// The last end point is never displaced, so the bolt always finishes on the
				// effect's second point. Because side has length width/2, interior points wander
				// by up to noiseScale times width, e.g. 10 units each way for width 20 and
				// noiseScale 0.5.
				if (i < (segments - 1)) {
					end.mulAdd(side, MathUtils.random(-1f, 1f) * this.model.noiseScale * 2);
				}
				// u grows evenly from 0 at the start to texCoordScale at the far end, whatever the
				// segment count.
				final float u0 = (i * this.model.texCoordScale) / segments;
				final float u1 = ((i + 1) * this.model.texCoordScale) / segments;
				// v is 0 on the minus-side edge and 1 on the plus-side edge.
				final float[][] corners = { { start.x - side.x, start.y - side.y, start.z - side.z, u0, 0 },
						{ end.x - side.x, end.y - side.y, end.z - side.z, u1, 0 },
						{ end.x + side.x, end.y + side.y, end.z + side.z, u1, 1 },
						{ start.x + side.x, start.y + side.y, start.z + side.z, u0, 1 } };
				int at = i * 30;
				// Splits the quad into triangles 0-1-2 and 0-2-3.
				for (final int corner : new int[] { 0, 1, 2, 0, 2, 3 }) {
					System.arraycopy(corners[corner], 0, data, at, 5);
					at += 5;
				}
				// The next segment starts at this segment's possibly displaced end, so the
				// segments join without gaps.
				start.set(end);
			}
			draw(data);
		}

		private void draw(final float[] data) {
			final GL20 gl = this.model.viewer.gl;
			if (shader == null) {
				// Built once, from the terrain's shader sources, and shared by every bolt.
				shader = this.model.viewer.webGL.createShaderProgram(Terrain.VERTEX, Terrain.FRAGMENT);
			}
			if (this.texture == null) {
				final String path = this.model.texturePath;
				// A path without a dot gets ".blp" appended. A resource that is not a Texture
				// leaves texture null, and the load is then retried on the next draw.
				final Resource resource = this.model.viewer.load(path.contains(".") ? path : path + ".blp",
						PathSolver.DEFAULT, null);
				this.texture = resource instanceof Texture ? (Texture) resource : null;
			}
			// Zero means no buffer yet. Each bolt then keeps its own buffer and refills it every
			// frame.
			if (this.buffer == 0) {
				this.buffer = gl.glGenBuffer();
			}
			this.model.viewer.webGL.useShaderProgram(shader);
			shader.setUniformMatrix(shader.fetchUniformLocation("u_VP", false), this.scene.camera.viewProjectionMatrix);
			shader.setUniformi(shader.fetchUniformLocation("u_texture", false), 0);
			final float[] color = this.effect.getColor();
			shader.setUniformf(shader.fetchUniformLocation("u_color", false), color[0], color[1], color[2], color[3]);
			this.model.viewer.webGL.bindTexture(this.texture, 0);
			DrawState.blend(gl, true);
			// Additive blending with depth writes off lets overlapping bolts brighten instead of
			// hiding each other, and culling is off so either side of the band shows.
			DrawState.blendFunc(gl, GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			DrawState.depthMask(gl, false);
			DrawState.cullFace(gl, false);
			gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, this.buffer);
			final FloatBuffer floats = BufferUtils.newFloatBuffer(data.length);
			floats.put(data).flip();
			// Byte size is four per float. A fresh direct buffer is allocated on every draw.
			gl.glBufferData(GL20.GL_ARRAY_BUFFER, data.length * 4, floats, GL20.GL_STREAM_DRAW);
			final int position = shader.getAttributeLocation("a_position");
			final int uv = shader.getAttributeLocation("a_uv");
			// Attributes are bound only if the shader exposes both. The stride of 20 bytes is five
			// floats, and uv starts after the three position floats.
			if ((position >= 0) && (uv >= 0)) {
				shader.enableVertexAttribute(position);
				shader.enableVertexAttribute(uv);
				shader.setVertexAttribute(position, 3, GL20.GL_FLOAT, false, 20, 0);
				shader.setVertexAttribute(uv, 2, GL20.GL_FLOAT, false, 20, 12);
			}
			// Vertex count is segments times six.
			gl.glDrawArrays(GL20.GL_TRIANGLES, 0, data.length / 5);
		}
	}

	public float getWidth() {
		return this.width;
	}

	/**
	 * Returns the stored array itself, so writing to it changes this model's colour.
	 */
	public float[] getColor() {
		return this.color;
	}

	public float getDuration() {
		return this.duration;
	}

	public int getVersion() {
		return this.version;
	}
}
