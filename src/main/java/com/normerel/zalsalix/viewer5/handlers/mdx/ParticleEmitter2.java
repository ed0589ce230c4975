/*
 * Adds up fractional emission in currentEmission: the animated rate times the frame time times the
 * model-detail particle factor, only while the instance allows spawning. Each emit creates one
 * Particle2 with flags 0.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.ZalsalixConstants;

/**
 * The particle emitter (of the second kind) of an instance: it emits at the object's rate while
 * spawning is allowed, and keeps its particles until their lives end.
 */
public class ParticleEmitter2 extends MdxEmitter<MdxComplexInstance, ParticleEmitter2Object, Particle2> {
	public ParticleEmitter2(final MdxComplexInstance instance, final ParticleEmitter2Object emitterObject) {
		super(instance, emitterObject);
	}

	@Override
	protected void updateEmission(final float dt) {
		// When spawning is off nothing accumulates, but particles already out keep running.
		if (this.instance.allowParticleSpawn) {
			this.currentEmission += this.emitterObject.getEmissionRate(this.instance) * dt
					* ZalsalixConstants.MODEL_DETAIL_PARTICLE_FACTOR;
		}
	}

	@Override
	protected void emit() {
		emitObject(0);
	}

	@Override
	protected Particle2 createObject() {
		return new Particle2(this);
	}
}
