/*
 * Turns a parsed geoset into the layout of the model's shared buffers and gives its animated color
 * and alpha. The constructor resolves bone references to node indices, either for a weighted skin
 * at eight bytes a vertex or for vertex groups with a bone count per vertex. arrayBytes gives the
 * room that write then fills in the vertex buffer, where write records the offset of each part.
 * After setAnimation, getColor and getAlpha follow the geoset animation; before it they give white
 * and 1.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxGeoset;
import com.zalribex.rms.parsers.mdlx.MdlxGeosetAnimation;

/**
 * A geoset of a model, as it lies in the model's vertex and element buffers: byte offsets of its
 * positions, normals, UV sets and bones, and of its triangles (unsigned shorts). Vertex group bones
 * are node indices plus one (0 for none); a vertex of no group follows the instance itself, whose
 * matrix comes after the nodes'. Skin bones are node indices, followed by four weights.
 */
public class Geoset {
	private static final War3ID KGAO = AnimationMap.KGAO.getWar3id();
	private static final War3ID KGAC = AnimationMap.KGAC.getWar3id();

	public final MdxModel model;
	public final int index;
	public final int materialId;
	public final int vertices;
	public final int elements;
	public final int uvSets;
	public final SkinningType skinningType;
	/** A skin whose bones do not fit in a byte each. */
	public final boolean wideSkin;
	/** The positions, x, y, z a vertex, for picking. */
	public final FloatBuffer pickVertices;
	/** The triangles, three vertex indices each, for picking. */
	public final int[] pickFaces;
	public int positionOffset;
	public int normalOffset;
	public int uvOffset;
	public int skinOffset;
	public int boneNumberOffset;
	public int faceOffset;
	/** Bytes a vertex in the skin part: four bones, eight for extended groups, or bones and weights. */
	public final int skinStride;
	private final MdlxGeoset geoset;
	private final byte[] skin;
	private final byte[] boneNumbers;
	private AnimatedObject animation;
	private final float[] staticAlpha = { 1 };
	private float[] staticColor = { 1, 1, 1 };
	private boolean colored;

	public Geoset(final MdxModel model, final MdlxGeoset geoset, final int index) {
		this.model = model;
		this.index = index;
		this.geoset = geoset;
		this.materialId = geoset.materialId;
		// Positions are x, y, z triples, so 300 floats give 100 vertices; elements counts indices,
		// three for each triangle.
		this.vertices = geoset.vertices.length / 3;
		this.elements = geoset.faces.length;
		this.uvSets = geoset.uvSets.size();
		this.pickVertices = FloatBuffer.wrap(geoset.vertices);
		this.pickFaces = geoset.faces;
		final int nodes = model.genericObjects.size();
		// A skin array decides the type; when there is one, the vertex groups and matrix groups
		// are not read.
		if (geoset.skin.length > 0) {
			this.skinningType = SkinningType.Skin;
			this.skinStride = 8;
			this.skin = new byte[this.vertices * 8];
			this.boneNumbers = null;
			// A skin whose length is not eight bytes per vertex is counted as wide from the start,
			// and the copy covers only the shorter of the two lengths.
			boolean wide = geoset.skin.length != this.skin.length;
			for (int i = 0; (i < this.skin.length) && (i < geoset.skin.length); i++) {
				int value = geoset.skin[i];
				// Bytes 0 to 3 of each vertex are bones, mapped to node indices; bytes 4 to 7 are
				// weights and are copied unchanged. A node index above 255 does not fit in the
				// byte, so it marks the skin as wide.
				if ((i & 7) < 4) {
					value = node(geoset, value, value);
					wide |= value > 255;
				}
				this.skin[i] = (byte) value;
			}
			this.wideSkin = wide;
			return;
		}
		this.wideSkin = false;
		// groupStarts[g] is where group g's entries begin in matrixIndices: group sizes 2, 3 and 1
		// give starts 0, 2 and 5.
		final int[] groupStarts = new int[geoset.matrixGroups.length];
		int most = 0;
		for (int g = 0, start = 0; g < groupStarts.length; g++) {
			groupStarts[g] = start;
			start += (int) geoset.matrixGroups[g];
			most = Math.max(most, (int) geoset.matrixGroups[g]);
		}
		// Groups of up to four bones fit in four bytes per vertex; a single larger group makes
		// every vertex take eight.
		this.skinningType = most > 4 ? SkinningType.ExtendedVertexGroups : SkinningType.VertexGroups;
		this.skinStride = most > 4 ? 8 : 4;
		this.skin = new byte[this.vertices * this.skinStride];
		this.boneNumbers = new byte[this.vertices];
		for (int v = 0; v < this.vertices; v++) {
			// A vertex without a group index, or with an index out of range, finds no bones and
			// falls to the count == 0 case below.
			final int group = v < geoset.vertexGroups.length ? geoset.vertexGroups[v] : -1;
			int count = 0;
			if ((group >= 0) && (group < groupStarts.length)) {
				// Bones beyond the stride are dropped, so a group of ten keeps only its first
				// eight.
				for (int i = 0; (i < geoset.matrixGroups[group]) && (i < this.skinStride); i++) {
					final int matrix = groupStarts[group] + i;
					final int node = matrix < geoset.matrixIndices.length ? node(geoset, -1, (int) geoset.matrixIndices[matrix]) : -1;
					// Node indices from 255 up are skipped, because the byte holds the index plus
					// one and 0 means no bone.
					if ((node >= 0) && (node < 255)) {
						this.skin[(v * this.skinStride) + count++] = (byte) (node + 1);
					}
				}
			}
			// If no bone resolved, the single slot points one past the last node, and the count of
			// 1 ensures that no vertex is left without a bone.
			if (count == 0) {
				this.skin[v * this.skinStride] = (byte) (nodes + 1);
				count = 1;
			}
			// boneNumbers holds how many of the vertex's bone slots are used, from 1 up to the
			// stride.
			this.boneNumbers[v] = (byte) count;
		}
	}

	/**
	 * The node index of a bone: the skin's bone indexes the matrix indices when there are some,
	 * which hold object ids.
	 */
	private int node(final MdlxGeoset geoset, final int skinBone, final int objectId) {
		// A skinBone within range of matrixIndices replaces the given id with the object id stored
		// there. If no object has that id, a non-negative skinBone is kept as the node index, and
		// otherwise -1 is returned, which the vertex-group loop skips.
		int id = objectId;
		if ((skinBone >= 0) && (skinBone < geoset.matrixIndices.length)) {
			id = (int) geoset.matrixIndices[skinBone];
		}
		final GenericObject object = this.model.getObjectById(id);
		return object != null ? object.index : (skinBone >= 0 ? skinBone : -1);
	}

	void setAnimation(final MdlxGeosetAnimation animation) {
		this.animation = new AnimatedObject(this.model, animation);
		// The static alpha and color are the defaults passed to getFloatValue, so they apply
		// wherever the animation has no alpha or color track.
		this.staticAlpha[0] = animation.alpha;
		this.staticColor = animation.color;
		// Flag bit 2 decides whether the color applies at all; without it, getColor gives white
		// even when there is a color track.
		this.colored = (animation.flags & 2) != 0;
	}

	/** Bytes of the geoset in the vertex buffer. */
	int arrayBytes() {
		// Each vertex takes 12 bytes of position, 12 of normal, 8 per UV set and the skin stride,
		// and vertex groups add one bone-count byte per vertex. For example, 100 vertices with one
		// UV set and a four-byte stride take 100*(12+12+8+4)+100 = 3700 bytes.
		return (this.vertices * (12 + 12 + (this.uvSets * 8) + this.skinStride))
				+ (this.boneNumbers != null ? this.vertices : 0);
	}

	/**
	 * Writes the geoset into the model's buffers at their positions, noting its offsets.
	 */
	void write(final ByteBuffer array, final ByteBuffer elements) {
		// The parts are written one after another rather than interleaved, so each offset marks
		// where that attribute's run begins.
		this.positionOffset = array.position();
		for (final float value : this.geoset.vertices) {
			array.putFloat(value);
		}
		this.normalOffset = array.position();
		// Missing normals and UVs are padded with zeros, so each of these parts keeps its full
		// per-vertex length.
		for (int i = 0; i < this.vertices * 3; i++) {
			array.putFloat(i < this.geoset.normals.length ? this.geoset.normals[i] : 0);
		}
		this.uvOffset = array.position();
		for (final float[] uvSet : this.geoset.uvSets) {
			for (int i = 0; i < this.vertices * 2; i++) {
				array.putFloat(i < uvSet.length ? uvSet[i] : 0);
			}
		}
		this.skinOffset = array.position();
		array.put(this.skin);
		this.boneNumberOffset = array.position();
		if (this.boneNumbers != null) {
			array.put(this.boneNumbers);
		}
		this.faceOffset = elements.position();
		for (final int face : this.geoset.faces) {
			// Each index is cut to 16 bits as it is written.
			elements.putShort((short) face);
		}
	}

	/** The alpha of the geoset at the instance's frame. */
	public float getAlpha(final float[] out, final MdxComplexInstance instance) {
		if (this.animation == null) {
			// Without a geoset animation the alpha is 1, and out is left untouched.
			return 1;
		}
		this.animation.getFloatValue(out, KGAO, instance, this.staticAlpha);
		return out[0];
	}

	/** The color of the geoset at the instance's frame, white unless its animation colors it. */
	public void getColor(final float[] out, final MdxComplexInstance instance) {
		if ((this.animation == null) || !this.colored) {
			out[0] = out[1] = out[2] = 1;
			return;
		}
		this.animation.getFloatValue(out, KGAC, instance, this.staticColor);
	}
}
