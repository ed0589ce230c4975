/*
 * bind sets a particle up once from the emitter object's animated values at the instance's current
 * frame. After that, update moves it each step by its velocity, and life reports its progress.
 * Location and velocity are in world space unless the emitter is model-space. rotationHeap is a
 * single scratch quaternion shared by all particles.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.EmittedObject;

/**
 * A particle of a particle emitter (of the second kind): it starts somewhere in the emitter's
 * rectangle, flies out within the emitter's latitude of its node's up axis at the speed give or
 * take the variation, and falls with the gravity until its life span ends. A particle of a
 * model-space emitter moves with the node.
 */
public class Particle2 extends EmittedObject<MdxComplexInstance, ParticleEmitter2> {
	private static final Quaternion rotationHeap = new Quaternion();
	public final Vector3 location = new Vector3();
	public final Vector3 velocity = new Vector3();
	private float gravity;

	public Particle2(final ParticleEmitter2 emitter) {
		super(emitter);
	}

	@Override
	protected void bind(final int flags) {
		final ParticleEmitter2 emitter = this.emitter;
		final MdxComplexInstance instance = emitter.instance;
		final ParticleEmitter2Object object = emitter.emitterObject;
		final MdxNode node = instance.nodes[object.index];
		final float width = object.getWidth(instance) / 2;
		final float length = object.getLength(instance) / 2;
		final float latitude = object.getLatitude(instance) * MathUtils.degRad;
		// Speed is scaled by 1 plus a random factor in [-variation, variation]; speed 100 with
		// variation 0.2 gives 80 to 120.
		final float speed = object.getSpeed(instance) * (1 + MathUtils.random(-1f, 1f) * object.getVariation(instance));
		this.gravity = object.getGravity(instance);
		this.health = object.lifeSpan;
		this.location.set(node.pivot.x + MathUtils.random(-width, width), node.pivot.y + MathUtils.random(-length, length),
				node.pivot.z);
		// The velocity starts along +z, is tilted about x by a random angle within the latitude,
		// then spun about z by a random full turn.
		this.velocity.set(0, 0, speed).rotateRad(Vector3.X, MathUtils.random(-latitude, latitude))
				.rotateRad(Vector3.Z, MathUtils.random(MathUtils.PI2));
		// A world-space particle is fixed to its birth pose. The location takes the node's full
		// world transform, and the velocity takes only its normalized rotation.
		if (!object.modelSpace) {
			this.location.mul(node.worldMatrix);
			node.worldMatrix.getRotation(rotationHeap, true).transform(this.velocity);
		}
	}

	@Override
	public void update(final float dt) {
		this.health -= dt;
		if (this.health > 0) {
			// Gravity lowers the z velocity before the step, so the new speed moves the particle
			// this frame.
			this.velocity.z -= this.gravity * dt;
			this.location.mulAdd(this.velocity, dt);
		}
	}

	/** How far through its life the particle is, from 0 to 1. */
	public float life() {
		final float lifeSpan = this.emitter.emitterObject.lifeSpan;
		// A zero life span counts as finished. Life span 2 with 0.5 health left gives 0.75.
		return lifeSpan > 0 ? MathUtils.clamp(1 - (this.health / lifeSpan), 0, 1) : 1;
	}
}
