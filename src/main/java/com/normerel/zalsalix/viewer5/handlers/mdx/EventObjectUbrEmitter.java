/*
 * Event-object emitter whose factory creates EventObjectUbr objects, each constructed with a
 * reference back to this emitter.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

public class EventObjectUbrEmitter extends EventObjectEmitter<EventObjectEmitterObject, EventObjectUbr> {

	public EventObjectUbrEmitter(final MdxComplexInstance instance, final EventObjectEmitterObject emitterObject) {
		super(instance, emitterObject);
	}

	@Override
	public EventObjectUbr createObject() {
		return new EventObjectUbr(this);
	}
}
