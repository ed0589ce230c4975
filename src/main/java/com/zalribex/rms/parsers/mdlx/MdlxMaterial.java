/*
 * Reads and writes a material record: a size, priority plane and flags, an 80-byte shader name for
 * versions 801 to 1000, then a LAYS tag, a layer count and that many layers. Each layer is read by
 * MdlxLayer with the same version, so the layer layout follows the material's version.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.util.War3ID;

/**
 * A material: its layers, drawn in order, with a priority plane and flags. Models of versions 900
 * and 1000 also name a shader.
 */
public class MdlxMaterial {
	private static final War3ID LAYS = War3ID.fromString("LAYS");
	public int priorityPlane;
	public int flags;
	public String shader = "";
	public final List<MdlxLayer> layers = new ArrayList<>();

	/**
	 * True for 801 to 1000; since MdlxModel only reads 800 to 1000, every read version but 800
	 * carries a shader.
	 */
	private static boolean hasShader(final int version) {
		return (version > 800) && (version <= 1000);
	}

	void readMdx(final ByteBuffer buffer, final int version) {
		// The material's size is read and dropped; the layer count, not the size, decides where
		// the material ends.
		buffer.getInt();
		this.priorityPlane = buffer.getInt();
		this.flags = buffer.getInt();
		if (hasShader(version)) {
			this.shader = MdxBinary.readString(buffer, 80);
		}
		final War3ID tag = MdxBinary.readTag(buffer);
		if (!LAYS.equals(tag)) {
			throw new IllegalStateException("Material has " + tag + " where LAYS belongs");
		}
		final int count = buffer.getInt();
		for (int i = 0; i < count; i++) {
			final MdlxLayer layer = new MdlxLayer();
			layer.readMdx(buffer, version);
			this.layers.add(layer);
		}
	}

	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		out.putInt(this.priorityPlane);
		out.putInt(this.flags);
		if (hasShader(version)) {
			out.putString(this.shader, 80);
		}
		out.putTag(LAYS);
		out.putInt(this.layers.size());
		for (final MdlxLayer layer : this.layers) {
			layer.writeMdx(out, version);
		}
		out.endInclusive(start);
	}
}
