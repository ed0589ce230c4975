/*
 * Records the world location of the event object's node when the uber splat is bound, and counts
 * health down from the object's lifeSpan by the seconds each update passes.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.EmittedObject;

/**
 * An uber splat left on the ground where the event fired; it lasts its row's birth,
 * pause and decay times.
 */
public class EventObjectUbr extends EmittedObject<MdxComplexInstance, EventObjectUbrEmitter> {
	public final Vector3 location = new Vector3();

	public EventObjectUbr(final EventObjectUbrEmitter emitter) {
		super(emitter);
	}

	@Override
	protected void bind(final int flags) {
		final EventObjectUbrEmitter emitter = this.emitter;
		emitter.instance.nodes[emitter.emitterObject.index].getWorldLocation(this.location);
		// Health starts at BirthTime plus PauseTime plus Decay, so times of 1, 2 and 1 give 4
		// seconds before health reaches 0.
		this.health = emitter.emitterObject.lifeSpan;
	}

	@Override
	public void update(final float dt) {
		this.health -= dt;
	}
}
