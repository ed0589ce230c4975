/*
 * Emitter.emitObject calls bind on a fresh or reused object, and Emitter.update calls update once
 * per step before checking its health.
 */
package com.normerel.zalsalix.viewer5;

/**
 * Something an emitter sends out (a particle, a sound, a spawned model...). It
 * lives while its health is above 0; a dead one is kept for reuse.
 */
public abstract class EmittedObject<MODEL_INSTANCE extends ModelInstance, EMITTER extends Emitter<MODEL_INSTANCE, ?>> {
	public final EMITTER emitter;
	public float health;

	public EmittedObject(final EMITTER emitter) {
		this.emitter = emitter;
	}

	/**
	 * Starts the object anew when it is emitted.
	 */
	protected abstract void bind(int flags);

	public abstract void update(float dt);
}
