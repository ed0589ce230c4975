/*
 * Spawns a separate model instance for each emitted event object. The constructor adds one
 * instance of the emitter object's internal model. bind places that instance at the emitter node's
 * current world transform, shows it, adds it to the scene and marks the object alive. update keeps
 * the object alive until the instance's first sequence reaches its end frame, then hides it and
 * sets its health to zero.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.EmittedObject;
import com.normerel.zalsalix.viewer5.GenericNode;
import com.normerel.zalsalix.viewer5.Scene;

public class EventObjectSpn extends EmittedObject<MdxComplexInstance, EventObjectSpnEmitter> {
	/**
	 * Static scratch objects that the node getters fill in bind, so every object of this class
	 * shares and reuses them instead of allocating new ones.
	 */
	private static final Vector3 worldLocationHeap = new Vector3();
	private static final Quaternion worldRotationHeap = new Quaternion();
	private static final Vector3 worldScaleHeap = new Vector3();

	private final MdxComplexInstance internalInstance;

	public EventObjectSpn(final EventObjectSpnEmitter emitter) {
		super(emitter);

		final EventObjectEmitterObject emitterObject = emitter.emitterObject;
		// Each emitted object owns its own instance, created once here and reused on every bind.
		internalInstance = (MdxComplexInstance) emitterObject.internalModel.addInstance();
	}

	@Override
	public void bind(final int targetBinding) {
		final EventObjectSpnEmitter emitter = this.emitter;
		final MdxComplexInstance instance = emitter.instance;
		final Scene scene = instance.scene;
		final EventObjectEmitterObject emitterObject = emitter.emitterObject;
		final GenericNode node = instance.nodes[emitterObject.index];

		final MdxComplexInstance internalInstance = this.internalInstance;
		internalInstance.setSequence(0); // TODO which sequence?
		internalInstance.setTransformation(node.getWorldLocation(worldLocationHeap),
				node.getWorldRotation(worldRotationHeap), node.getWorldScale(worldScaleHeap));
		internalInstance.show();
		scene.addInstance(internalInstance);

		// A health of 1 marks the object alive until update sets it to 0.
		health = 1;
	}

	@Override
	public void update(final float dt) {
		final MdxComplexInstance internalInstance = this.internalInstance;
		final MdxModel internalModel = internalInstance.model;
		// Health stays 1 while the first sequence is still short of its end frame; a model with no
		// sequences expires on its first update.
		if (!internalModel.getSequences().isEmpty()
				&& internalInstance.frame < internalModel.getSequences().get(0).getInterval()[1]) {
			return;
		}

		health = 0;

		internalInstance.hide();
	}

}
