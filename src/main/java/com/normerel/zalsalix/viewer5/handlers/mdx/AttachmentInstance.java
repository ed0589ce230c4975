/*
 * Drives a child instance of an attachment's model under a node of a parent instance. The child is
 * shown only while the attachment's visibility, sampled at the parent's current sequence and
 * frame, is above 0.1. initialize must run before update, which reads internalInstance.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.viewer5.UpdatableObject;

public class AttachmentInstance implements UpdatableObject {

	/**
	 * One-element output buffer for getVisibility, shared by every attachment instance.
	 */
	private static final float[] visbilityHeap = new float[1];
	public MdxComplexInstance internalInstance;
	private final MdxComplexInstance instance;
	private final Attachment attachment;
	private boolean initialized;

	public AttachmentInstance(final MdxComplexInstance instance, final Attachment attachment) {
		this.instance = instance;
		this.attachment = attachment;
	}

	public void initialize() {
		final MdxComplexInstance newInstance = (MdxComplexInstance) this.attachment.internalModel.addInstance();
		newInstance.setSequenceLoopMode(SequenceLoopMode.MODEL_LOOP);
		newInstance.dontInheritScaling = false;
		newInstance.hide();
		// Parents the child under the parent's node at attachment.objectId, and the next line
		// copies the parent's animation speed.
		newInstance.setParent(this.instance.nodes[this.attachment.objectId]);
		newInstance.setAnimationSpeed(this.instance.getAnimationSpeed());
		this.internalInstance = newInstance;
		this.initialized = true;
	}

	@Override
	public void update(final float dt, final boolean visible) {
		final MdxComplexInstance instance = this.internalInstance;
		// Does nothing until the child's model reports ok.
		if (instance.model.ok) {
			if (!visible) {
				instance.hide();
				return;
			}
			this.attachment.getVisibility(visbilityHeap, this.instance.sequence, this.instance.frame,
					this.instance.counter);
			if (visbilityHeap[0] > 0.1) {
				this.instance.scene.addInstance(instance);
				// Sequence 0 restarts only when going from hidden to shown, so a child that is
				// already visible keeps its current playback.
				if (instance.hidden()) {
					instance.show();
					instance.setSequence(0);
				}
			}
			else {
				instance.hide();
			}
		}
	}
}
