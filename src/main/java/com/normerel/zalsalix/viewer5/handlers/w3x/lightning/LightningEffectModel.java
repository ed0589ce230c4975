package com.normerel.zalsalix.viewer5.handlers.w3x.lightning;

import java.io.InputStream;

import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;

/**
 * The model of a lightning type, from its row of Splats\LightningData.slk: its texture, the average
 * length of its segments, its width and colour, how much its bolt wanders (noise), how its texture
 * runs along it and how long a bolt of it lasts. The renderer draws its bolts.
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

	@Override
	public ModelInstance createInstance(final int scene) {
		return new ModelInstance(this) {
			@Override
			public void load() {
			}
		};
	}

	public String getLightningType() {
		return this.lightningType;
	}

	public String getTexturePath() {
		return this.texturePath;
	}

	public float getAvgSegLen() {
		return this.avgSegLen;
	}

	public float getWidth() {
		return this.width;
	}

	public float[] getColor() {
		return this.color;
	}

	public float getNoiseScale() {
		return this.noiseScale;
	}

	public float getTexCoordScale() {
		return this.texCoordScale;
	}

	public float getDuration() {
		return this.duration;
	}

	public int getVersion() {
		return this.version;
	}
}
