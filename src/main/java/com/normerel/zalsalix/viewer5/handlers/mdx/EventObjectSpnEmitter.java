/*
 * Event-object emitter whose factory creates EventObjectSpn objects, each built with a reference
 * back to this emitter and its emitter object.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

public class EventObjectSpnEmitter extends EventObjectEmitter<EventObjectEmitterObject, EventObjectSpn> {

	public EventObjectSpnEmitter(final MdxComplexInstance instance, final EventObjectEmitterObject emitterObject) {
		super(instance, emitterObject);
	}

	@Override
	public EventObjectSpn createObject() {
		return new EventObjectSpn(this);
	}
}
