package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2;

/**
 * A particle emitter (of the second kind) of a model: how many particles it emits a second, over a
 * rectangle of its width and length. Whoever drives the emitter, such as a weather effect, may
 * change these. Emitting and drawing the particles is left to the particle renderer, which is not
 * in the build.
 */
public class ParticleEmitter2Object extends GenericObject {
	public float emissionRate;
	public float width;
	public float length;

	public ParticleEmitter2Object(final MdxModel model, final MdlxParticleEmitter2 emitter, final int index) {
		super(model, emitter, index);
		this.emissionRate = emitter.emissionRate;
		this.width = emitter.width;
		this.length = emitter.length;
	}
}
