/*
 * Gives an Emitter of a model instance the model's emitter object that drives it, kept in a final
 * public field that the constructor sets once, after passing the instance to the superclass.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.viewer5.EmittedObject;
import com.normerel.zalsalix.viewer5.Emitter;
import com.normerel.zalsalix.viewer5.ModelInstance;

/**
 * An emitter of an MDX instance, driven by one emitter object of the model.
 */
public abstract class MdxEmitter<MODEL_INSTANCE extends ModelInstance, EMITTER_OBJECT extends GenericObject, EMITTED_OBJECT extends EmittedObject<MODEL_INSTANCE, ?>>
		extends Emitter<MODEL_INSTANCE, EMITTED_OBJECT> {
	public final EMITTER_OBJECT emitterObject;

	public MdxEmitter(final MODEL_INSTANCE instance, final EMITTER_OBJECT emitterObject) {
		super(instance);
		this.emitterObject = emitterObject;
	}
}
