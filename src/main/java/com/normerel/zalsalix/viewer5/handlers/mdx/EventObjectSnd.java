/*
 * Plays a sound when an MDX sound event fires. bind checks that audio is on for the viewer and
 * scene, then picks one decoded buffer at random and checks that the node's world location is
 * audible. Once that buffer's sound is ready, it hands off to start. start places a panner at the
 * captured position and plays the sound through it with the emitter object's volume and randomized
 * pitch. Nothing is simulated per frame.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.AudioBufferSource;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.AudioPanner;
import com.normerel.zalsalix.viewer5.EmittedObject;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundMixer;

import java.util.List;

public class EventObjectSnd extends EmittedObject<MdxComplexInstance, EventObjectSndEmitter> {

	public EventObjectSnd(final EventObjectSndEmitter emitter) {
		super(emitter);
	}

	@Override
	protected void bind(final int instanceId) {
		final EventObjectSndEmitter emitter = this.emitter;
		final MdxComplexInstance instance = emitter.instance;
		final MdxModel model = instance.model;
		final ModelViewer viewer = model.viewer;
		final Scene scene = instance.scene;

		if (viewer.audioEnabled && scene.audioEnabled) {
			final EventObjectEmitterObject emitterObject = emitter.emitterObject;
			final MdxNode node = instance.nodes[emitterObject.index];
			final AudioContext audioContext = scene.audioContext;
			final List<EventObjectSound> decodedBuffers = emitterObject.decodedBuffers;
			// With no decoded buffers there is nothing to choose from, and the random index below
			// would be out of range.
			if (decodedBuffers.isEmpty()) {
				return;
			}
			final Vector3 location = node.worldLocation;
			// Without a visibility object every location counts as heard; otherwise sounds at
			// inaudible ground positions are dropped.
			if (audioContext.visibility != null) {
				if (!audioContext.visibility.isHeardAt(location.x, location.y)) {
					return;
				}
			}
			// The coordinates are copied now, so a sound that loads later still plays where the
			// event happened.
			final float x = location.x, y = location.y, z = location.z;
			decodedBuffers.get((int) (Math.random() * decodedBuffers.size())).whenReady(buffer -> {
				start(audioContext, emitterObject, buffer, x, y, z);
			});
		}
	}

	private static void start(final AudioContext audioContext, final EventObjectEmitterObject emitterObject,
			final Sound buffer, final float x, final float y, final float z) {
		// A null buffer means the load failed; nothing is played.
		if (buffer == null) {
			return;
		}
		final AudioPanner panner = audioContext.createPanner();
		final AudioBufferSource source = audioContext.createBufferSource();

		panner.setPosition(x, y, z);
		panner.setDistances(emitterObject.distanceCutoff, emitterObject.minDistance);
		panner.connect(audioContext.destination);

		source.buffer = buffer;
		source.connect(panner);
		// Pitch is uniform in [pitch - variance, pitch + variance), e.g. pitch 1 and variance 0.2
		// give 0.8 to 1.2; volume is scaled by the mixer's level for the channel.
		source.start(0,
				emitterObject.volume * CSoundMixer.audible().channelScale(emitterObject.channel),
				emitterObject.pitch + (float) Math.random() * emitterObject.pitchVariance * 2 - emitterObject.pitchVariance,
				false);
	}

	/**
	 * Each sound is fire-and-forget, so there is no per-frame state to advance.
	 */
	@Override
	public void update(final float dt) {

	}

}
