/*
 * Reads and writes one geoset record of an MDX geoset chunk. The record opens with a size that
 * counts its own four bytes. A fixed run of tagged arrays follows, each a four-character tag and
 * an element count checked by count. Then come the untagged material, selection and extent fields,
 * optional tangent and skin arrays, and the UV sets. readMdx fails unless the bytes it used add up
 * exactly to the size, and writeMdx emits the same order, so the two must change together.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.util.War3ID;

/**
 * A geoset: vertices with their normals, UV sets and bone groups, triangles, and the material they
 * are drawn with. Models after version 800 add a level of detail, and may add tangents and a skin
 * (four bone indices and four weights a vertex) that stands for the vertex groups.
 */
public class MdlxGeoset {
	/**
	 * Tags of the tagged arrays, in file order; comparing each read tag against the expected one
	 * is how count catches a layout that has gone out of step.
	 */
	private static final War3ID VRTX = War3ID.fromString("VRTX");
	private static final War3ID NRMS = War3ID.fromString("NRMS");
	private static final War3ID PTYP = War3ID.fromString("PTYP");
	private static final War3ID PCNT = War3ID.fromString("PCNT");
	private static final War3ID PVTX = War3ID.fromString("PVTX");
	private static final War3ID GNDX = War3ID.fromString("GNDX");
	private static final War3ID MTGC = War3ID.fromString("MTGC");
	private static final War3ID MATS = War3ID.fromString("MATS");
	private static final War3ID TANG = War3ID.fromString("TANG");
	private static final War3ID SKIN = War3ID.fromString("SKIN");
	private static final War3ID UVAS = War3ID.fromString("UVAS");
	private static final War3ID UVBS = War3ID.fromString("UVBS");
	/**
	 * Three floats a vertex; the count stored in the file is length / 3.
	 */
	public float[] vertices = new float[0];
	public float[] normals = new float[0];
	/**
	 * A new geoset starts with one entry rather than none, so writing it unread emits a PTYP count
	 * of 1.
	 */
	public long[] faceTypeGroups = { 4 };
	public long[] faceGroups = new long[0];
	/** Vertex indices, three a triangle. */
	public int[] faces = new int[0];
	/** The matrix group of each vertex. */
	public short[] vertexGroups = new short[0];
	/** How many matrix indices each matrix group takes. */
	public long[] matrixGroups = new long[0];
	/** The object ids of the bones of the matrix groups, one group after the other. */
	public long[] matrixIndices = new long[0];
	public int materialId;
	public long selectionGroup;
	public long selectionFlags;
	public long lod;
	public String lodName = "";
	public MdlxExtent extent = new MdlxExtent();
	public final List<MdlxExtent> sequenceExtents = new ArrayList<>();
	/**
	 * Four floats a vertex; written only for versions past 800 and only when non-empty.
	 */
	public float[] tangents = new float[0];
	/** Per vertex four bone indices, then four weights out of 255. */
	public short[] skin = new short[0];
	/**
	 * Each set holds two floats a vertex; the file stores a count of sets and, for each set, a
	 * UVBS tag with its own vertex count.
	 */
	public final List<float[]> uvSets = new ArrayList<>();

	/**
	 * Reads a tag and fails unless it is the expected one, then returns the element count that
	 * follows it; the count is signed, so a stored value past Integer.MAX_VALUE comes back
	 * negative and the callers' array creation throws.
	 */
	private static int count(final ByteBuffer buffer, final War3ID tag) {
		final War3ID read = MdxBinary.readTag(buffer);
		if (!tag.equals(read)) {
			throw new IllegalStateException("Geoset has " + read + " where " + tag + " belongs");
		}
		return buffer.getInt();
	}

	/**
	 * Allocates count times size floats and fills them; for example a VRTX count of 10 with size 3
	 * gives 30 floats.
	 */
	private static float[] floats(final ByteBuffer buffer, final War3ID tag, final int size) {
		final float[] values = new float[count(buffer, tag) * size];
		MdxBinary.readFloats(buffer, values);
		return values;
	}

	private static long[] uints(final ByteBuffer buffer, final War3ID tag) {
		final long[] values = new long[count(buffer, tag)];
		for (int i = 0; i < values.length; i++) {
			values[i] = MdxBinary.readUInt32(buffer);
		}
		return values;
	}

	/**
	 * Masking with 0xFF makes bytes 0x80 to 0xFF read as 128 to 255 instead of negative; a short
	 * holds that range.
	 */
	private static short[] ubytes(final ByteBuffer buffer, final War3ID tag) {
		final short[] values = new short[count(buffer, tag)];
		for (int i = 0; i < values.length; i++) {
			values[i] = (short) (buffer.get() & 0xFF);
		}
		return values;
	}

	/**
	 * Peeks without moving the position: true only if four bytes remain before end and they hold
	 * tag; reverseBytes turns the little-endian int back into file byte order before comparing
	 * with the tag's value.
	 */
	private static boolean next(final ByteBuffer buffer, final War3ID tag, final int end) {
		return (buffer.position() + 4 <= end) && (Integer.reverseBytes(buffer.getInt(buffer.position())) == tag.getValue());
	}

	void readMdx(final ByteBuffer buffer, final int version) {
		// position() is evaluated before getInt, so the size counts its own four bytes: a size of
		// 100 read at position 40 gives end 140.
		final int end = buffer.position() + buffer.getInt();
		this.vertices = floats(buffer, VRTX, 3);
		this.normals = floats(buffer, NRMS, 3);
		this.faceTypeGroups = uints(buffer, PTYP);
		this.faceGroups = uints(buffer, PCNT);
		// Each index is an unsigned 16-bit value; masking with 0xFFFF keeps 65535 from reading as
		// -1.
		this.faces = new int[count(buffer, PVTX)];
		for (int i = 0; i < this.faces.length; i++) {
			this.faces[i] = buffer.getShort() & 0xFFFF;
		}
		this.vertexGroups = ubytes(buffer, GNDX);
		this.matrixGroups = uints(buffer, MTGC);
		this.matrixIndices = uints(buffer, MATS);
		// The fields from here to the extents carry no tag, so only their fixed order keeps them
		// aligned.
		this.materialId = buffer.getInt();
		this.selectionGroup = MdxBinary.readUInt32(buffer);
		this.selectionFlags = MdxBinary.readUInt32(buffer);
		// Only versions past 800 carry the lod number and its 80-byte name.
		if (version > 800) {
			this.lod = MdxBinary.readUInt32(buffer);
			this.lodName = MdxBinary.readString(buffer, 80);
		}
		this.extent.readMdx(buffer);
		final int extents = buffer.getInt();
		for (int i = 0; i < extents; i++) {
			final MdlxExtent extent = new MdlxExtent();
			extent.readMdx(buffer);
			this.sequenceExtents.add(extent);
		}
		// Tangents and skin are read only when their tag comes next within this geoset, whatever
		// the version.
		if (next(buffer, TANG, end)) {
			this.tangents = floats(buffer, TANG, 4);
		}
		if (next(buffer, SKIN, end)) {
			this.skin = ubytes(buffer, SKIN);
		}
		// UVAS is required; its count is the number of UV sets that follow, each under its own
		// UVBS tag.
		final int uvSets = count(buffer, UVAS);
		for (int i = 0; i < uvSets; i++) {
			this.uvSets.add(floats(buffer, UVBS, 2));
		}
		// A mismatch either way fails; a negative count in the message means the reads ran past
		// end.
		if (buffer.position() != end) {
			throw new IllegalStateException("Geoset has " + (end - buffer.position()) + " bytes left over");
		}
	}

	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		putFloats(out, VRTX, this.vertices, 3);
		putFloats(out, NRMS, this.normals, 3);
		putUInts(out, PTYP, this.faceTypeGroups);
		putUInts(out, PCNT, this.faceGroups);
		out.putTag(PVTX);
		out.putInt(this.faces.length);
		// Each index goes out as two bytes, low byte first, the same order as the little-endian
		// short that readMdx reads.
		for (final int face : this.faces) {
			out.putByte(face);
			out.putByte(face >> 8);
		}
		putUBytes(out, GNDX, this.vertexGroups);
		putUInts(out, MTGC, this.matrixGroups);
		putUInts(out, MATS, this.matrixIndices);
		out.putInt(this.materialId);
		out.putInt(this.selectionGroup);
		out.putInt(this.selectionFlags);
		if (version > 800) {
			out.putInt(this.lod);
			out.putString(this.lodName, 80);
		}
		this.extent.writeMdx(out);
		out.putInt(this.sequenceExtents.size());
		for (final MdlxExtent extent : this.sequenceExtents) {
			extent.writeMdx(out);
		}
		// An empty tangent or skin array writes nothing, and readMdx then finds no tag and leaves
		// it empty.
		if (version > 800) {
			if (this.tangents.length > 0) {
				putFloats(out, TANG, this.tangents, 4);
			}
			if (this.skin.length > 0) {
				putUBytes(out, SKIN, this.skin);
			}
		}
		out.putTag(UVAS);
		out.putInt(this.uvSets.size());
		for (final float[] uvSet : this.uvSets) {
			putFloats(out, UVBS, uvSet, 2);
		}
		out.endInclusive(start);
	}

	private static void putFloats(final MdxBinary out, final War3ID tag, final float[] values, final int size) {
		out.putTag(tag);
		// The count written is items, not floats: 30 vertex floats with size 3 give a count of 10.
		out.putInt(values.length / size);
		out.putFloats(values);
	}

	private static void putUInts(final MdxBinary out, final War3ID tag, final long[] values) {
		out.putTag(tag);
		out.putInt(values.length);
		for (final long value : values) {
			out.putInt(value);
		}
	}

	private static void putUBytes(final MdxBinary out, final War3ID tag, final short[] values) {
		out.putTag(tag);
		out.putInt(values.length);
		for (final short value : values) {
			out.putByte(value);
		}
	}
}
