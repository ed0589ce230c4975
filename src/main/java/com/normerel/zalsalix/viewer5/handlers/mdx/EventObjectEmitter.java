/*
 * Counts one emission each time its event object's value rises to 1 while the instance may spawn,
 * and emits one object for each counted emission through the base emitter. The value comes from
 * EventObjectEmitterObject.getValue, and lastValue keeps the previous update's value so that a
 * held 1 counts only once.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.viewer5.EmittedObject;

/**
 * Emits one object each time the instance's frame passes a key frame of its
 * event object.
 */
public abstract class EventObjectEmitter<EMITTER_OBJECT extends EventObjectEmitterObject, EMITTED_OBJECT extends EmittedObject<MdxComplexInstance, ?>>
		extends MdxEmitter<MdxComplexInstance, EMITTER_OBJECT, EMITTED_OBJECT> {
	/**
	 * Scratch shared by every emitter of this kind; only index 0 is used, and it is read right
	 * after getValue writes it.
	 */
	private static final float[] valueHeap = new float[1];
	private float lastValue;

	public EventObjectEmitter(final MdxComplexInstance instance, final EMITTER_OBJECT emitterObject) {
		super(instance, emitterObject);
	}

	@Override
	protected void updateEmission(final float dt) {
		if (this.instance.allowParticleSpawn) {
			this.emitterObject.getValue(valueHeap, this.instance);
			// A rising edge only counts: 0 then 1 counts one emission, and a 1 held over many
			// updates counts nothing more until the value drops back to 0.
			if ((valueHeap[0] == 1) && (valueHeap[0] != this.lastValue)) {
				this.currentEmission += 1;
			}
			this.lastValue = valueHeap[0];
		}
	}

	@Override
	protected void emit() {
		emitObject(0);
	}
}
