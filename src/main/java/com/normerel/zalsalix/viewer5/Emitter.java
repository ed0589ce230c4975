/*
 * Drives a pool of emitted objects for one instance. The subclass's updateEmission raises
 * currentEmission and update spends it on emit calls. emitObject takes dead objects back from
 * freeObjects before it asks createObject for new ones.
 */
package com.normerel.zalsalix.viewer5;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends out objects for an instance: while shown it adds to its current
 * emission, emitting one object per whole unit, and it updates the living
 * objects, killing those whose health ran out.
 */
public abstract class Emitter<MODEL_INSTANCE extends ModelInstance, EMITTED_OBJECT extends EmittedObject<MODEL_INSTANCE, ?>>
		implements UpdatableObject {
	public final MODEL_INSTANCE instance;
	public final List<EMITTED_OBJECT> objects = new ArrayList<>();
	private final List<EMITTED_OBJECT> freeObjects = new ArrayList<>();
	public float currentEmission;

	public Emitter(final MODEL_INSTANCE instance) {
		this.instance = instance;
	}

	@Override
	public void update(final float dt, final boolean visible) {
		if (visible) {
			updateEmission(dt);
			// The fraction left over carries into the next frame: 2.6 emits two now and keeps 0.6.
			// While hidden nothing accrues, but living objects still age and die.
			while (this.currentEmission >= 1) {
				emit();
				this.currentEmission--;
			}
		}
		// Oldest first, so objects die in the order they were emitted.
		for (int i = 0; i < this.objects.size(); i++) {
			final EMITTED_OBJECT object = this.objects.get(i);
			object.update(dt);
			if (object.health <= 0) {
				kill(object);
				// kill removed this object, so the next one shifted into index i and must still be
				// visited.
				i--;
			}
		}
	}

	/**
	 * A dead object taken back, or a new one, bound with the flags.
	 */
	protected EMITTED_OBJECT emitObject(final int flags) {
		final EMITTED_OBJECT object = this.freeObjects.isEmpty() ? createObject()
				: this.freeObjects.remove(this.freeObjects.size() - 1);
		this.objects.add(object);
		object.bind(flags);
		return object;
	}

	public void kill(final EMITTED_OBJECT object) {
		// Only an object still alive is pooled, so killing one twice does not put it in the free
		// list twice.
		if (this.objects.remove(object)) {
			this.freeObjects.add(object);
		}
	}

	/**
	 * Kills every living object.
	 */
	public void clear() {
		// Going from the end avoids skipping entries as kill removes them.
		for (int i = this.objects.size() - 1; i >= 0; i--) {
			kill(this.objects.get(i));
		}
		this.currentEmission = 0;
	}

	public int getAlive() {
		return this.objects.size();
	}

	protected abstract void updateEmission(float dt);

	protected abstract void emit();

	protected abstract EMITTED_OBJECT createObject();
}
