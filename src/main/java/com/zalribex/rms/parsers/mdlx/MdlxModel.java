/*
 * Parses a whole MDX file into typed lists and writes them back. The constructor checks the MDLX
 * magic, then walks chunks of tag, size and data. It hands readChunk a view limited to each chunk
 * and fails if the chunk's reader doesn't stop exactly at that limit. Most chunks hold records
 * read back to back until the chunk is empty. The version from VERS is passed to the readers whose
 * layout varies, so VERS must come before such chunks. saveMdx always writes VERS and MODL and
 * writes the other lists only when non-empty, in a fixed order.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.normerel.zalsalix.util.War3ID;

/**
 * A model in the MDX binary format: "MDLX", then chunks of a four-character tag, a size and the
 * data. Versions 800 (Classic) to 1000 are read. Chunks that nothing here uses (face effects,
 * bind poses and the like) are skipped on reading and so are absent on writing.
 */
public class MdlxModel {
	private static final int MAGIC = War3ID.fromString("MDLX").getValue();
	/**
	 * Stays 800 when no VERS chunk is read, and chunks read before VERS see whatever value it
	 * holds at that time.
	 */
	int version = 800;
	public String name = "";
	public String animationFile = "";
	public MdlxExtent extent = new MdlxExtent();
	public long blendTime;
	public final List<MdlxSequence> sequences = new ArrayList<>();
	/**
	 * Unsigned 32-bit values held as Long; GLBS has no count, so a 12-byte chunk gives three.
	 */
	public final List<Long> globalSequences = new ArrayList<>();
	public final List<MdlxMaterial> materials = new ArrayList<>();
	public final List<MdlxTexture> textures = new ArrayList<>();
	public final List<MdlxTextureAnimation> textureAnimations = new ArrayList<>();
	public final List<MdlxGeoset> geosets = new ArrayList<>();
	public final List<MdlxGeosetAnimation> geosetAnimations = new ArrayList<>();
	public final List<MdlxBone> bones = new ArrayList<>();
	public final List<MdlxLight> lights = new ArrayList<>();
	public final List<MdlxGenericObject> helpers = new ArrayList<>();
	public final List<MdlxAttachment> attachments = new ArrayList<>();
	/**
	 * Three floats each; PIVT has no count, so its size gives the number of points, for example 36
	 * bytes give three.
	 */
	public final List<float[]> pivotPoints = new ArrayList<>();
	public final List<MdlxParticleEmitter> particleEmitters = new ArrayList<>();
	public final List<MdlxParticleEmitter2> particleEmitters2 = new ArrayList<>();
	public final List<MdlxParticleEmitterPopcorn> particleEmittersPopcorn = new ArrayList<>();
	public final List<MdlxRibbonEmitter> ribbonEmitters = new ArrayList<>();
	public final List<MdlxEventObject> eventObjects = new ArrayList<>();
	public final List<MdlxCollisionShape> collisionShapes = new ArrayList<>();
	public final List<MdlxCamera> cameras = new ArrayList<>();

	public MdlxModel() {
	}

	/**
	 * Reads an MDX file from the buffer's position to its limit; the buffer itself is not moved.
	 *
	 * @throws IllegalArgumentException when the data is no MDX file, is cut short, or has a version
	 *                                  outside 800 to 1000
	 * @throws IllegalStateException    when a chunk holds something that cannot stand there
	 */
	public MdlxModel(final ByteBuffer data) {
		// slice starts at data's position and leaves data itself unmoved; slice doesn't keep the
		// byte order, so little-endian is set on it.
		final ByteBuffer buffer = data.slice().order(ByteOrder.LITTLE_ENDIAN);
		if ((buffer.remaining() < 4) || (MdxBinary.readTag(buffer).getValue() != MAGIC)) {
			throw new IllegalArgumentException("Not an MDX model");
		}
		// Fewer than eight trailing bytes cannot hold a tag and size, so they are ignored.
		while (buffer.remaining() >= 8) {
			final String tag = MdxBinary.readTag(buffer).asStringValue();
			final int size = buffer.getInt();
			// A negative size or one past the remaining bytes means the file is cut short; the
			// check keeps end from pointing past the limit.
			if ((size < 0) || (size > buffer.remaining())) {
				throw new IllegalArgumentException("Chunk " + tag + " of " + size + " bytes is cut short");
			}
			final int end = buffer.position() + size;
			// duplicate shares the bytes but has its own position and limit, and it doesn't carry
			// the byte order either; the limit makes a reader that overruns its chunk throw
			// BufferUnderflowException instead of reading into the next chunk.
			final ByteBuffer chunk = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
			chunk.limit(end);
			readChunk(tag, chunk);
			if (chunk.position() != end) {
				throw new IllegalStateException("Chunk " + tag + " has " + (end - chunk.position()) + " bytes left over");
			}
			buffer.position(end);
		}
	}

	private void readChunk(final String tag, final ByteBuffer chunk) {
		switch (tag) {
		case "VERS":
			this.version = chunk.getInt();
			// Versions 800 and 1000 are both accepted; anything outside that range stops the whole
			// read.
			if ((this.version < 800) || (this.version > 1000)) {
				throw new IllegalArgumentException("MDX version " + this.version + " is not read");
			}
			break;
		case "MODL":
			// Fixed-width strings: 80 bytes for the name and 260 for the animation file.
			this.name = MdxBinary.readString(chunk, 80);
			this.animationFile = MdxBinary.readString(chunk, 260);
			this.extent.readMdx(chunk);
			this.blendTime = MdxBinary.readUInt32(chunk);
			break;
		case "SEQS":
			// Chunks without a count are read until empty, so each record reader must consume
			// exactly its record or every later record is misread.
			while (chunk.hasRemaining()) {
				final MdlxSequence sequence = new MdlxSequence();
				sequence.readMdx(chunk);
				this.sequences.add(sequence);
			}
			break;
		case "GLBS":
			while (chunk.hasRemaining()) {
				this.globalSequences.add(MdxBinary.readUInt32(chunk));
			}
			break;
		case "MTLS":
			while (chunk.hasRemaining()) {
				final MdlxMaterial material = new MdlxMaterial();
				material.readMdx(chunk, this.version);
				this.materials.add(material);
			}
			break;
		case "TEXS":
			while (chunk.hasRemaining()) {
				final MdlxTexture texture = new MdlxTexture();
				texture.readMdx(chunk);
				this.textures.add(texture);
			}
			break;
		case "TXAN":
			while (chunk.hasRemaining()) {
				final MdlxTextureAnimation animation = new MdlxTextureAnimation();
				animation.readMdx(chunk);
				this.textureAnimations.add(animation);
			}
			break;
		case "GEOS":
			while (chunk.hasRemaining()) {
				final MdlxGeoset geoset = new MdlxGeoset();
				geoset.readMdx(chunk, this.version);
				this.geosets.add(geoset);
			}
			break;
		case "GEOA":
			while (chunk.hasRemaining()) {
				final MdlxGeosetAnimation animation = new MdlxGeosetAnimation();
				animation.readMdx(chunk);
				this.geosetAnimations.add(animation);
			}
			break;
		case "PIVT":
			while (chunk.hasRemaining()) {
				final float[] pivot = new float[3];
				MdxBinary.readFloats(chunk, pivot);
				this.pivotPoints.add(pivot);
			}
			break;
		case "BONE":
			readObjects(chunk, this.bones, MdlxBone::new);
			break;
		case "LITE":
			readObjects(chunk, this.lights, MdlxLight::new);
			break;
		case "HELP":
			readObjects(chunk, this.helpers, MdlxGenericObject::new);
			break;
		case "ATCH":
			readObjects(chunk, this.attachments, MdlxAttachment::new);
			break;
		case "PREM":
			readObjects(chunk, this.particleEmitters, MdlxParticleEmitter::new);
			break;
		case "PRE2":
			readObjects(chunk, this.particleEmitters2, MdlxParticleEmitter2::new);
			break;
		case "CORN":
			readObjects(chunk, this.particleEmittersPopcorn, MdlxParticleEmitterPopcorn::new);
			break;
		case "RIBB":
			readObjects(chunk, this.ribbonEmitters, MdlxRibbonEmitter::new);
			break;
		case "EVTS":
			readObjects(chunk, this.eventObjects, MdlxEventObject::new);
			break;
		case "CLID":
			readObjects(chunk, this.collisionShapes, MdlxCollisionShape::new);
			break;
		case "CAMS":
			while (chunk.hasRemaining()) {
				final MdlxCamera camera = new MdlxCamera();
				camera.readMdx(chunk);
				this.cameras.add(camera);
			}
			break;
		default:
			// Unknown chunks are skipped by moving to the limit, which passes the left-over check
			// and leaves them out of the model.
			chunk.position(chunk.limit());
		}
	}

	/**
	 * factory gives a fresh object for each record, and version is the one already taken from
	 * VERS.
	 */
	private <T extends MdlxGenericObject> void readObjects(final ByteBuffer chunk, final List<T> objects,
			final Supplier<T> factory) {
		while (chunk.hasRemaining()) {
			final T object = factory.get();
			object.readMdx(chunk, this.version);
			objects.add(object);
		}
	}

	public int getVersion() {
		return this.version;
	}

	/**
	 * Writes the model as an MDX file, leaving out empty chunks.
	 *
	 * @return the file, from position 0 to its limit
	 */
	public ByteBuffer saveMdx() {
		final MdxBinary out = new MdxBinary();
		// The magic is written from the same int value the constructor compares against.
		out.putTag(new War3ID(MAGIC));
		// beginChunk writes the tag and returns the mark that endChunk later takes; start is
		// reused from chunk to chunk.
		int start = beginChunk(out, "VERS");
		out.putInt(this.version);
		out.endChunk(start);
		start = beginChunk(out, "MODL");
		out.putString(this.name, 80);
		out.putString(this.animationFile, 260);
		this.extent.writeMdx(out);
		out.putInt(this.blendTime);
		out.endChunk(start);
		// An empty list writes no chunk; reading treats a missing chunk the same as an empty one,
		// since its list stays empty either way.
		if (!this.sequences.isEmpty()) {
			start = beginChunk(out, "SEQS");
			for (final MdlxSequence sequence : this.sequences) {
				sequence.writeMdx(out);
			}
			out.endChunk(start);
		}
		if (!this.globalSequences.isEmpty()) {
			start = beginChunk(out, "GLBS");
			for (final Long globalSequence : this.globalSequences) {
				out.putInt(globalSequence);
			}
			out.endChunk(start);
		}
		if (!this.materials.isEmpty()) {
			start = beginChunk(out, "MTLS");
			for (final MdlxMaterial material : this.materials) {
				material.writeMdx(out, this.version);
			}
			out.endChunk(start);
		}
		if (!this.textures.isEmpty()) {
			start = beginChunk(out, "TEXS");
			for (final MdlxTexture texture : this.textures) {
				texture.writeMdx(out);
			}
			out.endChunk(start);
		}
		if (!this.textureAnimations.isEmpty()) {
			start = beginChunk(out, "TXAN");
			for (final MdlxTextureAnimation animation : this.textureAnimations) {
				animation.writeMdx(out);
			}
			out.endChunk(start);
		}
		if (!this.geosets.isEmpty()) {
			start = beginChunk(out, "GEOS");
			for (final MdlxGeoset geoset : this.geosets) {
				geoset.writeMdx(out, this.version);
			}
			out.endChunk(start);
		}
		if (!this.geosetAnimations.isEmpty()) {
			start = beginChunk(out, "GEOA");
			for (final MdlxGeosetAnimation animation : this.geosetAnimations) {
				animation.writeMdx(out);
			}
			out.endChunk(start);
		}
		// Node chunks go out in this fixed order whatever order they were read in; reading depends
		// on chunk order only in that VERS must come first.
		writeObjects(out, "BONE", this.bones);
		writeObjects(out, "LITE", this.lights);
		writeObjects(out, "HELP", this.helpers);
		writeObjects(out, "ATCH", this.attachments);
		if (!this.pivotPoints.isEmpty()) {
			start = beginChunk(out, "PIVT");
			for (final float[] pivot : this.pivotPoints) {
				out.putFloats(pivot);
			}
			out.endChunk(start);
		}
		writeObjects(out, "PREM", this.particleEmitters);
		writeObjects(out, "PRE2", this.particleEmitters2);
		writeObjects(out, "CORN", this.particleEmittersPopcorn);
		writeObjects(out, "RIBB", this.ribbonEmitters);
		writeObjects(out, "EVTS", this.eventObjects);
		writeObjects(out, "CLID", this.collisionShapes);
		if (!this.cameras.isEmpty()) {
			start = beginChunk(out, "CAMS");
			for (final MdlxCamera camera : this.cameras) {
				camera.writeMdx(out);
			}
			out.endChunk(start);
		}
		return out.finish();
	}

	private static int beginChunk(final MdxBinary out, final String tag) {
		out.putTag(War3ID.fromString(tag));
		return out.begin();
	}

	/**
	 * Returns without writing anything for an empty list, so no zero-length chunk appears;
	 * otherwise every object is written with the model's version.
	 */
	private void writeObjects(final MdxBinary out, final String tag, final List<? extends MdlxGenericObject> objects) {
		if (objects.isEmpty()) {
			return;
		}
		final int start = beginChunk(out, tag);
		for (final MdlxGenericObject object : objects) {
			object.writeMdx(out, this.version);
		}
		out.endChunk(start);
	}
}
