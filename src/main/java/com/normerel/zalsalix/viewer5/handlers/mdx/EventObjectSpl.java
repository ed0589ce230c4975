/*
 * Records where the event object's node stands in the world when the splat is bound, and counts
 * the splat's health down by the seconds of each update, starting from the object's lifeSpan.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.EmittedObject;

/**
 * A splat left on the ground where the event fired; it lasts its row's life
 * span and decay.
 */
public class EventObjectSpl extends EmittedObject<MdxComplexInstance, EventObjectSplEmitter> {
	public final Vector3 location = new Vector3();

	public EventObjectSpl(final EventObjectSplEmitter emitter) {
		super(emitter);
	}

	@Override
	protected void bind(final int flags) {
		final EventObjectSplEmitter emitter = this.emitter;
		emitter.instance.nodes[emitter.emitterObject.index].getWorldLocation(this.location);
		// Health starts at the whole life, Lifespan plus Decay, so a row with 2 and 1 brings
		// health to 0 after 3 seconds of updates.
		this.health = emitter.emitterObject.lifeSpan;
	}

	@Override
	public void update(final float dt) {
		this.health -= dt;
	}
}
