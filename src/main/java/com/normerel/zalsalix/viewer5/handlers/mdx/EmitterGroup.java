/*
 * Builds and draws one instance's emitters in a group. render sets the particle program, fog and
 * shared draw state once. Then, for each emitter with live objects, it resets the write cursor and
 * appends quads through quad and vertex into a growable float array. Particles, ribbons and splats
 * each have their own quad-building path. draw uploads that array to one reusable buffer and draws
 * it with the emitter's texture and blend. The static scratch vectors and colour arrays are shared
 * by every group, so a value in them lasts only until the next quad is written.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.EmittedObject;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.gl.DrawState;

/**
 * Emitters of a model drawn among its translucent batches: particles (a head facing the camera, or
 * lying flat, and a tail along their flight), ribbons (a band through their pieces, once for each
 * layer of their material) and splats (a flat square where the event fired). Each emitter's quads
 * are written into one buffer and drawn at once, position, UV and color a vertex.
 */
public class EmitterGroup extends GenericGroup {
	/**
	 * Floats per vertex: position 3, UV 2, colour 4, for a 36-byte stride.
	 */
	private static final int FLOATS = 9;
	private static final float[] colorHeap = new float[4];
	private static final float[] alphaHeap = new float[1];
	private static final long[] slotHeap = new long[1];
	private static final Vector3 a = new Vector3();
	private static final Vector3 b = new Vector3();
	private static final Vector3 c = new Vector3();
	private static final Vector3 d = new Vector3();
	private static final Vector3 right = new Vector3();
	private static final Vector3 up = new Vector3();
	private static final Vector3[] corners = { new Vector3(), new Vector3(), new Vector3(), new Vector3() };

	public final MdxModel model;
	/**
	 * Starts with room for 32 quads of 6 vertices; quad doubles it when full.
	 */
	private float[] data = new float[FLOATS * 6 * 32];
	/**
	 * Write cursor into data, in floats. It is reset before each emitter or ribbon layer, so each
	 * draw sends only its own quads.
	 */
	private int used;
	/**
	 * A direct buffer reused across draws, regrown only when data outgrows it.
	 */
	private FloatBuffer upload;
	/**
	 * The GL buffer name, 0 until draw first generates it.
	 */
	private int buffer;

	public EmitterGroup(final MdxModel model) {
		this.model = model;
	}

	@Override
	public void render(final MdxComplexInstance instance, final Matrix4 mvp) {
		final GL20 gl = this.model.viewer.gl;
		final ShaderProgram shader = this.model.handler.shaders(this.model.viewer).particles();
		this.model.viewer.webGL.useShaderProgram(shader);
		final Scene scene = instance.scene;
		final Camera camera = scene.camera;
		shader.setUniformMatrix(shader.fetchUniformLocation("u_VP", false), mvp);
		shader.setUniformi(shader.fetchUniformLocation("u_texture", false), 0);
		MdxShaders.fog(shader, scene.fogSettings, camera.location.x, camera.location.y, camera.location.z);
		final int position = shader.getAttributeLocation("a_position");
		final int uv = shader.getAttributeLocation("a_uv");
		final int color = shader.getAttributeLocation("a_color");
		final int alphaTest = shader.fetchUniformLocation("u_alphaTest", false);
		final int unfogged = shader.fetchUniformLocation("u_unfogged", false);
		// These states are set once for all emitters: blending on, depth tested but not written,
		// both faces drawn.
		DrawState.blend(gl, true);
		DrawState.depthMask(gl, false);
		DrawState.depthTest(gl, true);
		DrawState.cullFace(gl, false);
		for (final int index : getObjectArray()) {
			final MdxEmitter<MdxComplexInstance, ?, ?> emitter = instance.getEmitter(index);
			if ((emitter == null) || emitter.objects.isEmpty()) {
				continue;
			}
			if (emitter instanceof ParticleEmitter2) {
				final ParticleEmitter2Object object = ((ParticleEmitter2) emitter).emitterObject;
				this.used = 0;
				for (final Particle2 particle : ((ParticleEmitter2) emitter).objects) {
					particle(instance, camera, object, particle);
				}
				// Replaceable ids 1 and 2 take the model's team texture for the instance's team
				// colour; any other id uses the emitter's texture index.
				final Texture texture = (object.replaceableId == 1) || (object.replaceableId == 2)
						? this.model.getTeamTexture(object.replaceableId, instance.teamColor)
						: instance.getTexture(object.textureId);
				shader.setUniformi(alphaTest, object.alphaKey ? 1 : 0);
				shader.setUniformi(unfogged, object.unfogged ? 1 : 0);
				draw(gl, shader, texture, object.blend, position, uv, color);
			}
			else if (emitter instanceof RibbonEmitter) {
				final RibbonEmitter ribbons = (RibbonEmitter) emitter;
				shader.setUniformi(alphaTest, 0);
				// A ribbon draws once per layer of its material, each time with that layer's
				// texture, blend and alpha.
				for (final Layer layer : ribbons.emitterObject.getLayers()) {
					this.used = 0;
					ribbon(instance, ribbons, layer);
					shader.setUniformi(unfogged, layer.unfogged ? 1 : 0);
					draw(gl, shader, instance.getTexture(instance.layerTextures[layer.index]),
							layer.blend, position, uv, color);
				}
			}
			else {
				final EventObjectEmitterObject object = (EventObjectEmitterObject) emitter.emitterObject;
				this.used = 0;
				for (final Object splat : emitter.objects) {
					final Vector3 location = splat instanceof EventObjectSpl ? ((EventObjectSpl) splat).location
							: ((EventObjectUbr) splat).location;
					final float health = ((EmittedObject<?, ?>) splat).health;
					// Example: health 1 with decay 2 gives alpha 0.5, and health at or above decay
					// gives 1. A decay of 0 keeps splats opaque.
					final float alpha = object.decay > 0 ? Math.min(1, health / object.decay) : 1;
					final float s = object.scale;
					// A square of half-side scale in the XY plane around the event, with the full
					// texture and white colour.
					quad(a.set(location).add(-s, -s, 0), b.set(location).add(s, -s, 0), c.set(location).add(s, s, 0),
							d.set(location).add(-s, s, 0), 0, 0, 1, 1, 1, 1, 1, alpha);
				}
				shader.setUniformi(alphaTest, 0);
				shader.setUniformi(unfogged, 0);
				draw(gl, shader, object.texture, object.blend, position, uv, color);
			}
		}
		BatchGroup.disable(shader, position, uv, color);
	}

	private void particle(final MdxComplexInstance instance, final Camera camera, final ParticleEmitter2Object object,
			final Particle2 particle) {
		final float life = particle.life();
		final float middle = object.timeMiddle;
		// Life below timeMiddle uses the first colour and scale segment, otherwise the second, and
		// factor is the fraction through it. Example: timeMiddle 0.5 and life 0.75 give segment 1
		// with factor 0.5, halfway from colors[1] to colors[2]. A zero-length segment gives factor
		// 1.
		final int segment = life < middle ? 0 : 1;
		final float factor = life < middle ? (middle > 0 ? life / middle : 1)
				: (middle < 1 ? (life - middle) / (1 - middle) : 1);
		final float[] from = object.colors[segment];
		final float[] to = object.colors[segment + 1];
		for (int i = 0; i < 4; i++) {
			colorHeap[i] = from[i] + ((to[i] - from[i]) * factor);
		}
		final float scale = object.scaling[segment] + ((object.scaling[segment + 1] - object.scaling[segment]) * factor);
		final Vector3 location = a.set(particle.location);
		final Vector3 velocity = b.set(particle.velocity);
		// Model-space particles keep coordinates local to their node, so the location takes the
		// node's full world matrix while velocity is only rotated.
		if (object.modelSpace) {
			final Matrix4 world = instance.nodes[object.index].worldMatrix;
			location.mul(world);
			velocity.rot(world);
		}
		if (object.head) {
			// xyQuad lays the head flat on the XY plane; otherwise it uses the camera's X and Y
			// axes, so it faces the viewer.
			if (object.xyQuad) {
				right.set(scale, 0, 0);
				up.set(0, scale, 0);
			}
			else {
				right.set(camera.directionX).scl(scale);
				up.set(camera.directionY).scl(scale);
			}
			cell(object, object.headIntervals, segment, factor, location, right, up);
		}
		if (object.tail) {
			// The tail runs back from the particle along its velocity scaled by tailLength. Its
			// width axis is perpendicular to both the velocity and the view direction, and its
			// quad is centred halfway between the two ends.
			final Vector3 end = c.set(location).mulAdd(velocity, -object.tailLength);
			up.set(velocity).crs(camera.directionZ).nor().scl(scale);
			right.set(location).sub(end).scl(0.5f);
			cell(object, object.tailIntervals, segment, factor, d.set(location).add(end).scl(0.5f), right, up);
		}
	}

	/**
	 * A quad about the center, with the cell of the interval (first, last, repeats) that the
	 * segment has reached.
	 */
	private void cell(final ParticleEmitter2Object object, final long[][] intervals, final int segment,
			final float factor, final Vector3 center, final Vector3 right, final Vector3 up) {
		final long[] interval = intervals[segment];
		// interval holds the first cell, the last cell and a repeat count; cells is at least 1.
		final long cells = Math.max(1, (interval[1] - interval[0]) + 1);
		// Example: cells 0 to 3 repeated twice at factor 0.6 give 0.6 * 4 * 2 = 4.8, truncated to
		// 4, and 4 mod 4 picks cell 0.
		final long cell = interval[0] + ((long) (factor * cells * Math.max(1, interval[2])) % cells);
		final float u = (cell % object.columns) / (float) object.columns;
		// Cells run left to right, then top to bottom, in a grid of columns by rows.
		final float v = (cell / object.columns) / (float) object.rows;
		final float x = center.x;
		final float y = center.y;
		final float z = center.z;
		// The first corner, centre minus right minus up, takes the cell's bottom-left UV (u, v
		// plus one row); the third corner takes its top-right.
		quad(corners[0].set(x - right.x - up.x, y - right.y - up.y, z - right.z - up.z),
				corners[1].set(x + right.x - up.x, y + right.y - up.y, z + right.z - up.z),
				corners[2].set(x + right.x + up.x, y + right.y + up.y, z + right.z + up.z),
				corners[3].set(x - right.x + up.x, y - right.y + up.y, z - right.z + up.z), u, v + (1f / object.rows),
				u + (1f / object.columns), v, colorHeap[0], colorHeap[1], colorHeap[2], colorHeap[3]);
	}

	/**
	 * The band from each piece to the next, the newest at the left of the texture slot's cell.
	 */
	private void ribbon(final MdxComplexInstance instance, final RibbonEmitter emitter, final Layer layer) {
		final RibbonEmitterObject object = emitter.emitterObject;
		object.getColor(colorHeap, instance.sequence, instance.frame, instance.counter);
		object.getAlpha(alphaHeap, instance.sequence, instance.frame, instance.counter);
		object.getTextureSlot(slotHeap, instance.sequence, instance.frame, instance.counter);
		// Ribbon alpha multiplies the track alpha by the layer's alpha on the instance.
		final float alpha = alphaHeap[0] * instance.layerAlphas[layer.index];
		final float cellWidth = 1f / object.columns;
		final float cellHeight = 1f / object.rows;
		final float left = (slotHeap[0] % object.columns) * cellWidth;
		final float top = (slotHeap[0] / object.columns) * cellHeight;
		// Each piece pairs with its successor, so n pieces give n - 1 quads and a lone piece draws
		// nothing.
		for (Ribbon ribbon = emitter.first; (ribbon != null) && (ribbon.next != null); ribbon = ribbon.next) {
			final Ribbon next = ribbon.next;
			// U follows the piece's share of lifeSpan across the cell: health 0.5 of a lifeSpan of
			// 2 lands three quarters of the cell width from its left edge.
			final float u0 = left + (cellWidth * (1 - (ribbon.health / object.lifeSpan)));
			final float u1 = left + (cellWidth * (1 - (next.health / object.lifeSpan)));
			quad(ribbon.above, next.above, next.below, ribbon.below, u0, top, u1, top + cellHeight, colorHeap[0],
					colorHeap[1], colorHeap[2], alpha);
		}
	}

	/** Two triangles over the corners in order, UV (u0, v0) at the first and (u1, v1) at the third. */
	private void quad(final Vector3 p0, final Vector3 p1, final Vector3 p2, final Vector3 p3, final float u0,
			final float v0, final float u1, final float v1, final float r, final float g, final float bl, final float al) {
		// Each quad adds 6 vertices of 9 floats, 54 floats in all; one doubling always covers them
		// because data never shrinks below its first size.
		if ((this.used + (FLOATS * 6)) > this.data.length) {
			final float[] grown = new float[this.data.length * 2];
			System.arraycopy(this.data, 0, grown, 0, this.used);
			this.data = grown;
		}
		vertex(p0, u0, v0, r, g, bl, al);
		vertex(p1, u1, v0, r, g, bl, al);
		vertex(p2, u1, v1, r, g, bl, al);
		// The two triangles share corners 0 and 2: (0, 1, 2) and (0, 2, 3).
		vertex(p0, u0, v0, r, g, bl, al);
		vertex(p2, u1, v1, r, g, bl, al);
		vertex(p3, u0, v1, r, g, bl, al);
	}

	private void vertex(final Vector3 p, final float u, final float v, final float r, final float g, final float bl,
			final float al) {
		final float[] data = this.data;
		int i = this.used;
		data[i++] = p.x;
		data[i++] = p.y;
		data[i++] = p.z;
		data[i++] = u;
		data[i++] = v;
		data[i++] = r;
		data[i++] = g;
		data[i++] = bl;
		data[i++] = al;
		this.used = i;
	}

	private void draw(final GL20 gl, final ShaderProgram shader, final Texture texture, final int[] blend,
			final int position, final int uv, final int color) {
		// An emitter that wrote nothing binds no texture and draws nothing.
		if (this.used == 0) {
			return;
		}
		if (this.buffer == 0) {
			this.buffer = gl.glGenBuffer();
		}
		if ((this.upload == null) || (this.upload.capacity() < this.used)) {
			// Sized to the whole data array, so it stays large enough until data grows again.
			this.upload = ByteBuffer.allocateDirect(this.data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		this.upload.clear();
		this.upload.put(this.data, 0, this.used).flip();
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, this.buffer);
		// The size is in bytes, four per float; the buffer's contents are replaced on every draw.
		gl.glBufferData(GL20.GL_ARRAY_BUFFER, this.used * 4, this.upload, GL20.GL_DYNAMIC_DRAW);
		DrawState.blendFunc(gl, blend[0], blend[1]);
		this.model.viewer.webGL.bindTexture(texture, 0);
		if (texture != null) {
			texture.markDrawn();
		}
		// Byte offsets within the 36-byte vertex: UV follows the 12 position bytes, and colour
		// starts 8 bytes later at 20.
		BatchGroup.attribute(shader, position, 3, GL20.GL_FLOAT, false, FLOATS * 4, 0);
		BatchGroup.attribute(shader, uv, 2, GL20.GL_FLOAT, false, FLOATS * 4, 12);
		BatchGroup.attribute(shader, color, 4, GL20.GL_FLOAT, false, FLOATS * 4, 20);
		// The vertex count is the floats written divided by nine.
		gl.glDrawArrays(GL20.GL_TRIANGLES, 0, this.used / FLOATS);
	}
}
