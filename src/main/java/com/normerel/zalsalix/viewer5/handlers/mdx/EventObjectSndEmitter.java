/*
 * Creates EventObjectSnd objects for an MDX instance's sound event emitter, handing each object
 * this emitter for instance and sound data.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

public class EventObjectSndEmitter extends EventObjectEmitter<EventObjectEmitterObject, EventObjectSnd> {

	public EventObjectSndEmitter(final MdxComplexInstance instance, final EventObjectEmitterObject emitterObject) {
		super(instance, emitterObject);
	}

	@Override
	protected EventObjectSnd createObject() {
		return new EventObjectSnd(this);
	}

}
