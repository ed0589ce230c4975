/*
 * bind takes a snapshot of the band's two edges at birth. It reads the animated heights at the
 * instance's current frame and moves both points into world space with the node's world matrix;
 * update then only ages and lowers them. heightHeap is one scratch array shared by all ribbons and
 * reused for both heights.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.EmittedObject;

/**
 * One piece of a ribbon: the points above and below the emitter's node when it
 * was emitted, linked to the pieces before and after it. Its points sink with
 * the emitter's gravity until its life span ends.
 */
public class Ribbon extends EmittedObject<MdxComplexInstance, RibbonEmitter> {
	private static final float[] heightHeap = new float[1];
	public final Vector3 above = new Vector3();
	public final Vector3 below = new Vector3();
	public Ribbon prev;
	public Ribbon next;

	public Ribbon(final RibbonEmitter emitter) {
		super(emitter);
	}

	@Override
	protected void bind(final int flags) {
		final RibbonEmitter emitter = this.emitter;
		final MdxComplexInstance instance = emitter.instance;
		final RibbonEmitterObject emitterObject = emitter.emitterObject;
		final MdxNode node = instance.nodes[emitterObject.index];
		final Vector3 pivot = node.pivot;
		emitterObject.getHeightAbove(heightHeap, instance.sequence, instance.frame, instance.counter);
		this.above.set(pivot.x, pivot.y + heightHeap[0], pivot.z).mul(node.worldMatrix);
		emitterObject.getHeightBelow(heightHeap, instance.sequence, instance.frame, instance.counter);
		this.below.set(pivot.x, pivot.y - heightHeap[0], pivot.z).mul(node.worldMatrix);
		this.health = emitterObject.lifeSpan;
	}

	@Override
	public void update(final float dt) {
		this.health -= dt;
		if (this.health > 0) {
			// Each step, both points drop by gravity times dt squared; gravity 10 at dt 0.1 lowers
			// them by 0.1.
			final float sink = this.emitter.emitterObject.gravity * dt * dt;
			this.above.z -= sink;
			this.below.z -= sink;
		}
	}
}
