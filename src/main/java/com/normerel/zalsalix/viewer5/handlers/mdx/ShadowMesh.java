package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.collision.BoundingBox;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Shadow geometry built from a model's skinned HD batches, read back from the model's GPU buffers
 * and welded into a coarser mesh.
 */
final class ShadowMesh {

	/**
	 * Each vertex takes 24 bytes: a 12-byte float position, an 8-byte float UV at offset 12, and
	 * four bone bytes at offset 20.
	 */
	private static final int STRIDE = 24;
	private static final int UV_OFFSET = 12;
	private static final int BONE_OFFSET = 20;
	/** Weld cells across the largest extent of the model's bounds. */
	private static final float CELLS_ACROSS = 20;
	/** Weld cells across the bounds for larger cutouts. */
	private static final float FINE_CELLS_ACROSS = 80.0f;
	/** UV quantisation used when welding larger cutouts. */
	private static final float CUTOUT_UV_STEPS = 256.0f;
	/** Blended batches up to this many vertices are kept as cutouts even when cutouts are not allowed. */
	private static final int SPRITE_VERTICES = 16;

	/** Cutouts up to this many vertices are welded on exact positions and UVs. */
	private static final int EXACT_CUTOUT_VERTICES = 1200;

	/** Smallest weld cell, in model units. */
	private static final float MIN_CELL = 4;
	/** Indices are stored as unsigned shorts. */
	private static final int MAX_VERTICES = 0xFFFF;

	final int vertexBuffer;
	final int indexBuffer;
	/** First index in {@link #indexBuffer}, by batch; {@code -1} where the batch was skipped. */
	final int[] first;
	/** Index counts, by batch. */
	final int[] count;
	/** Per batch: whether it was built as a cutout carrying UVs. */
	final boolean[] cutout;

	private ShadowMesh(int vertexBuffer, int indexBuffer, int[] first, int[] count, boolean[] cutout) {
		this.vertexBuffer = vertexBuffer;
		this.indexBuffer = indexBuffer;
		this.first = first;
		this.count = count;
		this.cutout = cutout;
	}

	/**
	 * Builds the shadow geometry for a model, or returns {@code null} when it cannot be built or
	 * read back; runtime failures cost the shadow, not the model.
	 *
	 * @param cutoutAllowed whether transparent and blended layers may be built as UV cutouts
	 */
	public static ShadowMesh build(final MdxModel model, final boolean cutoutAllowed) {
		try {
			return make(model, cutoutAllowed);
		} catch (final RuntimeException e) {
			return null;
		}
	}

	private static ShadowMesh make(final MdxModel model, final boolean cutoutAllowed) {
		final GL30 gl = Gdx.gl30;
		// Reading the geometry back needs GL3 and the model's shared vertex buffer.
		if ((gl == null) || (model.arrayBuffer == 0)) {
			return null;
		}
		final List<Batch> batches = model.batches;
		final int batchCount = batches.size();
		// Every HD batch must be skinned with at most four bones per vertex.
		int upper = 0;
		for (int i = 0; i < batchCount; i++) {
			final Batch batch = batches.get(i);
			if (batch.hd) {
				if (batch.skinningType != SkinningType.Skin) {
					return null;
				}
				final Geoset geoset = batch.geoset;
				if (geoset.wideSkin) {
					return null;
				}
				upper += geoset.vertices;
			}
		}
		// Welding never adds vertices, so keeping the unwelded total within 0xFFFF keeps every
		// written index within an unsigned short.
		if ((upper == 0) || (upper > MAX_VERTICES)) {
			return null;
		}
		final BoundingBox box = model.bounds.getBoundingBox();
		// The cell is the largest extent divided by 20, and never less than 4. For example, an
		// extent of 400 gives a cell of 20, and an extent of 40 gives 4.
		final float cell = (box != null)
				? Math.max(MIN_CELL, Math.max(box.max.x - box.min.x, Math.max(box.max.y - box.min.y, box.max.z - box.min.z)) / CELLS_ACROSS)
				: MIN_CELL;
		// This is a quarter of the coarse cell, and never less than 2. For example, a cell of 20
		// gives 5, and a cell of 4 gives 2.
		final float exactCutoutCell = Math.max(2.0f, cell * CELLS_ACROSS / FINE_CELLS_ACROSS);
		final int[] first = new int[batchCount];
		final int[] count = new int[batchCount];
		final boolean[] cutout = new boolean[batchCount];
		Arrays.fill(first, -1);
		// Sized for the unwelded total, so each batch's welded vertices always fit.
		final ByteBuffer out = ByteBuffer.allocateDirect(upper * STRIDE).order(ByteOrder.nativeOrder());
		int[] indices = new int[4096];
		int indexCount = 0;
		int vertex = 0;
		for (int batch = 0; batch < batchCount; batch++) {
			final Batch b = batches.get(batch);
			final Geoset geoset = b.geoset;
			final Layer layer = b.layer;
			final int vertices = geoset.vertices;
			// Only HD batches with filter modes 0 to 2 and actual geometry contribute.
			if (!b.hd || (layer.filterMode > 2) || (vertices == 0) || (geoset.elements == 0)) {
				continue;
			}
			// Filter mode 0 is always opaque fill; modes 1 and 2 are cutouts when allowed, and small
			// blended batches are cutouts regardless.
			final boolean matted = (cutoutAllowed || ((layer.filterMode == 2) && (vertices <= SPRITE_VERTICES)))
					&& (layer.filterMode != 0);
			final boolean exactCutout = matted && vertices <= EXACT_CUTOUT_VERTICES;
			final int vertexBytes = geoset.vertices * 3;
			final float[] positions = new float[vertexBytes];
			final float[] uvs = matted ? new float[vertices * 2] : null;
			// Eight bytes per vertex: four bone indices followed by four weights.
			final byte[] bones = new byte[vertices * 8];
			// Two bytes per index.
			final byte[] elements = new byte[geoset.elements * 2];
			gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, model.arrayBuffer);
			// Each UV set spans vertices * 8 bytes, and coordId selects the set. Any failed read
			// drops the whole shadow.
			if (!read(gl, GL30.GL_ARRAY_BUFFER, geoset.positionOffset, positions, null)
					|| ((uvs != null) && !read(gl, GL30.GL_ARRAY_BUFFER, geoset.uvOffset + layer.coordId * vertices * 8, uvs, null))
					|| !read(gl, GL30.GL_ARRAY_BUFFER, geoset.skinOffset, null, bones)) {
				return null;
			}
			gl.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, model.elementBuffer);
			if (!read(gl, GL30.GL_ELEMENT_ARRAY_BUFFER, geoset.faceOffset, null, elements)) {
				return null;
			}
			// Vertices are welded by quantised position and dominant bone (plus UV for cutouts);
			// each welded vertex takes the average position of its members.
			final HashMap<Key, Integer> welded = new HashMap<>();
			final int[] target = new int[vertices];
			final float[] sum = new float[vertexBytes];
			final int[] members = new int[vertices];
			final int[] bone = new int[vertices];
			int slots = 0;
			for (int v = 0; v < vertices; v++) {
				// Each vertex has four bone indices followed by four weights; keep the heaviest bone.
				int influence = bones[v * 8 + 4] & 0xFF;
				int most = bones[v * 8] & 0xFF;
				for (int slot = 1; slot < 4; slot++) {
					final int weight = bones[v * 8 + 4 + slot] & 0xFF;
					if (weight > influence) {
						influence = weight;
						most = bones[v * 8 + slot] & 0xFF;
					}
				}
				final int x = v * 3;
				final Key key;
				if (exactCutout) {
					// Keys on raw float bits, so only bit-identical positions and UVs weld. 0.0
					// and -0.0 stay apart.
					key = new Key(
							Float.floatToIntBits(positions[x]),
							Float.floatToIntBits(positions[x + 1]),
							Float.floatToIntBits(positions[x + 2]),
							most,
							Float.floatToIntBits(uvs[v * 2]),
							Float.floatToIntBits(uvs[v * 2 + 1]),
							0);
				} else if (matted) {
					key = new Key(
							(int) Math.floor(positions[x] / exactCutoutCell),
							(int) Math.floor(positions[x + 1] / exactCutoutCell),
							(int) Math.floor(positions[x + 2] / exactCutoutCell),
							most,
							Math.round(uvs[v * 2] * CUTOUT_UV_STEPS),
							Math.round(uvs[v * 2 + 1] * CUTOUT_UV_STEPS),
							0);
				} else {
					key = new Key(
							(int) Math.floor(positions[x] / cell),
							(int) Math.floor(positions[x + 1] / cell),
							(int) Math.floor(positions[x + 2] / cell),
							most, 0, 0, 0);
				}
				Integer slot = welded.get(key);
				if (slot == null) {
					slot = slots;
					welded.put(key, slots++);
					// The bone comes from the first member, like the UV.
					bone[slot] = most;
					if (matted) {
						// A cutout's welded vertex keeps the UV of its first member.
						final float u = uvs[v * 2];
						final int uSlot = vertex + slot;
						out.putFloat(uSlot * STRIDE + UV_OFFSET, u);
						out.putFloat(uSlot * STRIDE + UV_OFFSET + 4, uvs[v * 2 + 1]);
					}
				}
				sum[slot * 3] += positions[x];
				sum[slot * 3 + 1] += positions[x + 1];
				sum[slot * 3 + 2] += positions[x + 2];
				members[slot]++;
				target[v] = slot;
			}
			for (int slot = 0; slot < slots; slot++) {
				final int at = (vertex + slot) * STRIDE;
				// Every slot has at least one member, so this never divides by zero.
				final float weight = 1.0f / members[slot];
				out.putFloat(at, sum[slot * 3] * weight);
				out.putFloat(at + 4, sum[slot * 3 + 1] * weight);
				out.putFloat(at + 8, sum[slot * 3 + 2] * weight);
				if (!matted) {
					// Non-cutout vertices use no UV; write zeros.
					out.putFloat(at + UV_OFFSET, 0.0f);
					out.putFloat(at + UV_OFFSET + 4, 0.0f);
				}
				// The bone value is at most 255. On a little-endian platform it fills the first
				// bone byte and leaves the other three zero.
				out.putInt(at + BONE_OFFSET, bone[slot]);
			}
			// The counter moves past this batch before remapping, so vertex - slots is the batch's
			// first welded vertex.
			vertex += slots;
			first[batch] = indexCount;
			final ShortBuffer triangles = ByteBuffer.wrap(elements).order(ByteOrder.nativeOrder()).asShortBuffer();
			// Remap the triangles onto the welded vertices, dropping those that collapsed.
			for (int t = 0; (t + 2) < geoset.elements; t += 3) {
				// Indices are read as unsigned shorts.
				final int one = vertex - slots + target[triangles.get(t) & 0xFFFF];
				final int two = vertex - slots + target[triangles.get(t + 1) & 0xFFFF];
				final int three = vertex - slots + target[triangles.get(t + 2) & 0xFFFF];
				if ((one == two) || (two == three) || (one == three)) {
					continue;
				}
				if (indexCount + 3 > indices.length) {
					indices = Arrays.copyOf(indices, indices.length << 1);
				}
				indices[indexCount++] = one;
				indices[indexCount++] = two;
				indices[indexCount++] = three;
			}
			// The count can be zero when every triangle collapsed. first is still set in that
			// case.
			count[batch] = indexCount - first[batch];
			cutout[batch] = matted;
		}
		// Without any triangle there is nothing to draw, and no GL buffers have been created yet.
		if (indexCount == 0) {
			return null;
		}
		final ByteBuffer index = ByteBuffer.allocateDirect(indexCount << 1).order(ByteOrder.nativeOrder());
		for (int i = 0; i < indexCount; i++) {
			// Every index is below 65536, so the short cast keeps its unsigned value.
			index.putShort(i << 1, (short) indices[i]);
		}
		final int vbo = gl.glGenBuffer();
		gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbo);
		// Uploads only the vertices written, not the whole preallocated buffer.
		gl.glBufferData(GL30.GL_ARRAY_BUFFER, vertex * STRIDE, out.position(0).limit(vertex * STRIDE), GL30.GL_STATIC_DRAW);
		final int ibo = gl.glGenBuffer();
		gl.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, ibo);
		gl.glBufferData(GL30.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, index.position(0).limit(indexCount * 2),
				GL30.GL_STATIC_DRAW);
		return new ShadowMesh(vbo, ibo, first, count, cutout);
	}

	/**
	 * Maps a range of the bound buffer for reading and copies it into {@code floats}, or into
	 * {@code bytes} when {@code floats} is null. Returns false when the range cannot be mapped.
	 */
	private static boolean read(final GL30 gl, final int target, final int offset, final float[] floats,
			final byte[] bytes) {
		// Float targets map four bytes per element. Byte targets map their own length.
		final Buffer mapped = gl.glMapBufferRange(target, offset, floats != null ? floats.length << 2 : bytes.length,
				GL30.GL_MAP_READ_BIT);
		if (!(mapped instanceof ByteBuffer)) {
			return false;
		}
		final ByteBuffer source = ((ByteBuffer) mapped).order(ByteOrder.nativeOrder());
		if (floats != null) {
			source.asFloatBuffer().get(floats);
		}
		else {
			source.get(bytes);
		}
		gl.glUnmapBuffer(target);
		return true;
	}

	/** Vertex layout: position, UV and four bone bytes per vertex. */
	public void bind(final ShaderProgram program) {
		// Bone indices are passed as unnormalised bytes.
		program.setVertexAttribute("a_position", 3, GL20.GL_FLOAT, false, STRIDE, 0);
		program.setVertexAttribute("a_uv", 2, GL20.GL_FLOAT, false, STRIDE, UV_OFFSET);
		program.setVertexAttribute("a_bones", 4, GL20.GL_UNSIGNED_BYTE, false, STRIDE, BONE_OFFSET);
	}

	public void dispose(final GL20 gl) {
		gl.glDeleteBuffer(this.vertexBuffer);
		gl.glDeleteBuffer(this.indexBuffer);
	}

	/**
	 * Weld key: quantised or bit-exact position, dominant bone, and UV. The UV is zero when UVs
	 * are not keyed.
	 */
	private static final class Key {
		private final int x;
		private final int y;
		private final int z;
		private final int bone;
		private final int u;
		private final int v;

		private Key(final int x, final int y, final int z, final int bone, final int u, final int v) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.bone = bone;
			this.u = u;
			this.v = v;
		}

		/** The last argument is ignored. */
		public Key(final int x, final int y, final int z, final int bone, final int u, final int v, final int unused) {
			this(x, y, z, bone, u, v);
		}

		@Override
		public boolean equals(final Object other) {
			// Keys are only ever compared with other keys in the weld map.
			final Key key = (Key) other;
			return (this.x == key.x) && (this.y == key.y) && (this.z == key.z) && (this.bone == key.bone)
				&& (this.u == key.u) && (this.v == key.v);
		}

		@Override
		public int hashCode() {
			// Overflow wraps silently, which is harmless for a hash.
			return ((((this.x * 31 + this.y) * 31 + this.z) * 31 + this.bone) * 31 + this.u) * 31 + this.v;
		}
	}
}
