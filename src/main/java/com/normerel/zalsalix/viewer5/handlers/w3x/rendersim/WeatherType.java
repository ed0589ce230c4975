/*
 * Reads one weather definition from an Element's named fields into fixed values, then builds from
 * them, on demand, a model holding only a particle emitter. The constructor normalises the data
 * (RGB to 0..1, rows and columns at least 1, a placeholder sound to null), and buildModel turns
 * the stored values into one Stand sequence, one texture and one emitter. The getters return
 * values the model does not carry, such as height, tilt, emission rate and ambient sound.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.units.Element;
import com.zalribex.rms.parsers.mdlx.MdlxExtent;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2.FilterMode;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2.HeadOrTail;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;
import com.zalribex.rms.parsers.mdlx.MdlxTexture;

public final class WeatherType {
	private static final float BOUNDS = 100_000;
	private static final float TAIL_WIDTH_SCALE = 4.f;
	private static final float TAIL_LENGTH_SCALE = 1.7f;
	private static final int UNFOGGED = 0x40000;
	private static final int UNSHADED = 0x8000;
	private final String key;
	private final String texturePath;
	private final boolean additive;
	private final boolean fogged;
	private final float height;
	private final float tiltX;
	private final float tiltY;
	private final float emissionRate;
	private final float lifeSpan;
	private final int maxParticles;
	private final float speed;
	private final float gravity;
	private final float variation;
	private final int rows;
	private final int columns;
	private final HeadOrTail headOrTail;
	private final float tailLength;
	private final float latitude;
	private final float timeMiddle;
	private final String ambientSound;
	private final float[][] colors = new float[3][3];
	private final short[] alphas = new short[3];
	private final float[] scaling = new float[3];
	private final long[] headUv = new long[3];
	private final long[] tailUv = new long[3];

	public WeatherType(final String key, final Element weatherType) {
		this.key = key;
		// Joins texDir and texFile with a backslash and appends the .blp extension.
		this.texturePath = weatherType.getField("texDir") + "\\" + weatherType.getField("texFile") + ".blp";
		// Only a field value of exactly 1 turns on additive blending or fog; any other value
		// leaves them off.
		this.additive = weatherType.getFieldValue("alphaMode") == 1;
		this.fogged = weatherType.getFieldValue("useFog") == 1;
		this.height = weatherType.getFieldFloatValue("height");
		this.tiltX = weatherType.getFieldFloatValue("angx");
		this.tiltY = weatherType.getFieldFloatValue("angy");
		this.emissionRate = weatherType.getFieldFloatValue("emrate");
		this.lifeSpan = weatherType.getFieldFloatValue("lifespan");
		this.maxParticles = weatherType.getFieldValue("particles");
		this.speed = weatherType.getFieldFloatValue("veloc");
		this.gravity = weatherType.getFieldFloatValue("accel");
		this.variation = weatherType.getFieldFloatValue("var");
		// Rows and columns are clamped to at least 1, so a zero or negative field gives a 1 by 1
		// texture grid.
		this.rows = Math.max(1, weatherType.getFieldValue("texr"));
		this.columns = Math.max(1, weatherType.getFieldValue("texc"));
		final boolean head = weatherType.getFieldValue("head") == 1;
		final boolean tail = weatherType.getFieldValue("tail") == 1;
		// Both flags give BOTH, tail alone gives TAIL, and everything else, including neither
		// flag, falls back to HEAD.
		if (head && tail) {
			this.headOrTail = HeadOrTail.BOTH;
		}
		else if (tail) {
			this.headOrTail = HeadOrTail.TAIL;
		}
		else {
			this.headOrTail = HeadOrTail.HEAD;
		}
		this.tailLength = weatherType.getFieldFloatValue("taillen");
		this.latitude = weatherType.getFieldFloatValue("lati");
		this.timeMiddle = weatherType.getFieldFloatValue("midTime");
		// Index 0, 1 and 2 of every per-phase array hold the Start, Mid and End values; colors are
		// scaled from 0..255 to 0..1, so 128 becomes about 0.502.
		final String[] phases = new String[] { "Start", "Mid", "End" };
		for (int i = 0; i < 3; i++) {
			this.colors[i][0] = weatherType.getFieldFloatValue("red" + phases[i]) / 255f;
			this.colors[i][1] = weatherType.getFieldFloatValue("green" + phases[i]) / 255f;
			this.colors[i][2] = weatherType.getFieldFloatValue("blue" + phases[i]) / 255f;
			this.alphas[i] = (short) weatherType.getFieldValue("alpha" + phases[i]);
			this.scaling[i] = weatherType.getFieldFloatValue("scale" + phases[i]);
			this.headUv[i] = weatherType.getFieldValue("hUV" + phases[i]);
			this.tailUv[i] = weatherType.getFieldValue("tUV" + phases[i]);
		}
		final String ambientSound = weatherType.getField("AmbientSound");
		// A null, empty or "-" field means no ambient sound, and the getter then returns null.
		if ((ambientSound == null) || ambientSound.isEmpty() || "-".equals(ambientSound)) {
			this.ambientSound = null;
		}
		else {
			this.ambientSound = ambientSound;
		}
	}

	/**
	 * Each call builds a fresh model and hands the emitter copies of the stored arrays, so
	 * changing one built model leaves this object and other builds unchanged.
	 */
	public MdlxModel buildModel() {
		final MdlxModel model = new MdlxModel();
		model.name = "Weather" + this.key;

		model.extent.min = new float[] { -BOUNDS, -BOUNDS, -BOUNDS };
		model.extent.max = new float[] { BOUNDS, BOUNDS, BOUNDS };
		model.extent.boundsRadius = BOUNDS;

		final MdlxSequence sequence = new MdlxSequence();
		sequence.name = "Stand";
		sequence.interval = new long[] { 0, 10000 };
		sequence.extent = model.extent;
		model.sequences.add(sequence);

		final MdlxTexture texture = new MdlxTexture();
		texture.path = this.texturePath;
		model.textures.add(texture);

		final MdlxParticleEmitter2 emitter = new MdlxParticleEmitter2();
		emitter.name = "Weather";
		// Object id 0 and texture id 0 point at the only pivot point and the only texture this
		// method adds.
		emitter.objectId = 0;
		emitter.setSpeed(this.speed);
		emitter.setVariation(this.variation);
		emitter.setLatitude(this.latitude);
		emitter.setGravity(this.gravity);
		emitter.setLifeSpan(this.lifeSpan);
		emitter.setFilterMode(this.additive ? FilterMode.ADDITIVE : FilterMode.BLEND);
		emitter.setRows(this.rows);
		emitter.setColumns(this.columns);
		emitter.setHeadOrTail(this.headOrTail);
		// Only a tail-only emitter stretches its tail length, e.g. taillen 10 becomes 17, while
		// BOTH keeps 10.
		emitter.setTailLength(this.tailLength * (this.headOrTail == HeadOrTail.TAIL ? TAIL_LENGTH_SCALE : 1));
		emitter.setTimeMiddle(this.timeMiddle);
		for (int i = 0; i < 3; i++) {
			System.arraycopy(this.colors[i], 0, emitter.getSegmentColors()[i], 0, 3);
		}
		emitter.setSegmentAlphas(this.alphas.clone());
		final float[] scalingCopy = this.scaling.clone();
		// Tail-only emitters also widen every phase scale by 4, e.g. 2 becomes 8, working on the
		// clone so repeated builds don't compound.
		if (this.headOrTail == HeadOrTail.TAIL) {
			for (int i = 0; i < scalingCopy.length; i++) {
				scalingCopy[i] *= TAIL_WIDTH_SCALE;
			}
		}
		emitter.setSegmentScaling(scalingCopy);
		// The three UV values become two consecutive ranges, Start to Mid and Mid to End, each
		// with a third entry of 1.
		emitter.setHeadIntervals(
				new long[][] { { this.headUv[0], this.headUv[1], 1 }, { this.headUv[1], this.headUv[2], 1 } });
		emitter.setTailIntervals(
				new long[][] { { this.tailUv[0], this.tailUv[1], 1 }, { this.tailUv[1], this.tailUv[2], 1 } });
		// UNSHADED is always set; UNFOGGED is added only when useFog was not 1.
		emitter.setFlags(emitter.getFlags() | UNSHADED);
		emitter.setTextureId(0);
		if (!this.fogged) {
			emitter.setFlags(emitter.getFlags() | UNFOGGED);
		}
		model.particleEmitters2.add(emitter);
		model.pivotPoints.add(new float[] { 0, 0, 0 });

		return model;
	}

	public String getAmbientSound() {
		return this.ambientSound;
	}

	public float getEmissionRate() {
		return this.emissionRate;
	}

	public float getHeight() {
		return this.height;
	}

	public String getKey() {
		return this.key;
	}

	/**
	 * Derives the highest rate the particle cap allows over one lifespan, e.g. 300 particles with
	 * lifespan 2 give 150; a zero or negative lifespan skips the division and returns the
	 * configured emission rate.
	 */
	public float getMaxEmissionRate() {
		if (this.lifeSpan > 0) {
			return this.maxParticles / this.lifeSpan;
		}
		return this.emissionRate;
	}

	public float getTiltX() {
		return this.tiltX;
	}

	public float getTiltY() {
		return this.tiltY;
	}
}
