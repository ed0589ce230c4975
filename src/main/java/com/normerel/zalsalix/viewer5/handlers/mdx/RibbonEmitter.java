/*
 * Spawns ribbon segments and keeps them in a doubly linked list, ordered from first to last by
 * emission. emit appends each new segment after last, and kill unlinks a segment from its
 * neighbours.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.ZalsalixConstants;

public class RibbonEmitter extends MdxEmitter<MdxComplexInstance, RibbonEmitterObject, Ribbon> {
	public Ribbon first;
	public Ribbon last;

	public RibbonEmitter(final MdxComplexInstance instance, final RibbonEmitterObject emitterObject) {
		super(instance, emitterObject);
	}

	@Override
	protected void updateEmission(final float dt) {
		if (this.instance.allowParticleSpawn) {
			final RibbonEmitterObject emitterObject = this.emitterObject;
			// Emission grows by rate times dt times the detail factor, capped at 1; for example,
			// rate 10, dt 0.05 and factor 1 add 0.5.
			this.currentEmission = Math.min(this.currentEmission
					+ (emitterObject.emissionRate * dt * ZalsalixConstants.MODEL_DETAIL_PARTICLE_FACTOR), 1);
		}
	}

	@Override
	protected void emit() {
		final Ribbon object = emitObject(0);

		// An empty list makes the new segment both first and last.
		if (this.last != null) {
			this.last.next = object;
			object.prev = this.last;
		}
		else {
			this.first = object;
		}

		this.last = object;
	}

	@Override
	public void kill(final Ribbon object) {
		super.kill(object);

		// Remove from the linked list
		final Ribbon prev = object.prev;
		final Ribbon next = object.next;

		if (object == first) {
			this.first = next;
		}
		if (object == last) {
			this.first = null;
			this.last = null;
		}
		if (prev != null) {
			prev.next = next;
		}
		if (next != null) {
			next.prev = prev;
		}

		// Clearing the links leaves the removed segment with no references into the chain.
		object.prev = null;
		object.next = null;
	}

	@Override
	protected Ribbon createObject() {
		return new Ribbon(this);
	}
}
