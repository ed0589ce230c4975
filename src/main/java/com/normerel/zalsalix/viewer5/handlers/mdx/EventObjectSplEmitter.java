/*
 * Creates EventObjectSpl objects for an MDX instance's event emitter, passing each one this
 * emitter for its instance and emitter-object data.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

public class EventObjectSplEmitter extends EventObjectEmitter<EventObjectEmitterObject, EventObjectSpl> {

	public EventObjectSplEmitter(final MdxComplexInstance instance, final EventObjectEmitterObject emitterObject) {
		super(instance, emitterObject);
	}

	@Override
	protected EventObjectSpl createObject() {
		return new EventObjectSpl(this);
	}

}
