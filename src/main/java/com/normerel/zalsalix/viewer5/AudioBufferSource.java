/*
 * Links a sound buffer to an AudioPanner and plays it through Extensions.audio. start plays a
 * single voice after refreshing the panner's position. It uses platform 3D placement when the
 * listener supports it, and otherwise the listener's pan and the panner's distance gain. startLoop
 * gives a PositionalLoop to the context, whose update follows it from then on.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.gl.Extensions;

/**
 * Plays a sound buffer through the panner it is connected to. It is heard
 * only when connected to a panner that is connected to a destination.
 */
public class AudioBufferSource {
	private final AudioContext context;
	/**
	 * Public and settable at any time; a null buffer makes both start methods return -1.
	 */
	public Sound buffer;
	private AudioPanner panner;

	/**
	 * Package-private, so sources are made through AudioContext.createBufferSource, which ties
	 * each one to that context.
	 */
	AudioBufferSource(final AudioContext context) {
		this.context = context;
	}

	public void connect(final AudioPanner panner) {
		this.panner = panner;
	}

	private boolean isHeard() {
		// Needs a buffer, a panner, and that panner connected onward.
		return (this.buffer != null) && (this.panner != null) && this.panner.isConnected();
	}

	/**
	 * Plays the buffer once (or looped by the platform) from where the panner is.
	 *
	 * @param when   start time in seconds from now; every caller starts at once
	 *               with 0
	 * @param volume gain, already mixed
	 * @return the platform's voice id, or -1 when nothing plays
	 */
	public long start(final float when, final float volume, final float pitch, final boolean loop) {
		if (!isHeard()) {
			return -1;
		}
		final AudioPanner p = this.panner;
		// The position is refreshed before the range check, so a moved source is judged where it
		// is now.
		p.refreshPosition();
		if (!p.isWithinListenerDistance()) {
			return -1;
		}
		if (p.listener.is3DSupported()) {
			// In 3D mode the platform gets the position and distances, and the volume is passed
			// without the panner's distance gain.
			return Extensions.audio.play(this.buffer, volume, pitch, p.x, p.y, p.z, true, p.maxDistance,
					p.refDistance, loop);
		}
		// A listener that isn't Placed gives a pan of 0, centred.
		final float pan = p.listener instanceof AudioContext.Listener.Placed
				? ((AudioContext.Listener.Placed) p.listener).pan(p.x, p.y, p.z)
				: 0;
		// Distance goes into the gain here: volume 0.8 with a distance gain of 0.5 plays at 0.4.
		return Extensions.audio.playPanned(this.buffer, volume * p.getDistanceGain(), pitch, pan, loop);
	}

	/**
	 * Starts a loop that the context keeps following: its voice is started,
	 * moved, rebalanced and released as the panner and listener move.
	 *
	 * @param volume             gain before the channel's mixer scale
	 * @param channel            mixer channel
	 * @param heardOnlyWhereSeen whether the context's visibility also silences it
	 * @return the loop's id (see {@link SoundLoops}), or -1 when nothing plays
	 */
	public long startLoop(final float volume, final int channel, final float pitch,
			final boolean heardOnlyWhereSeen) {
		if (!isHeard()) {
			return -1;
		}
		// Unlike start, no range check is made here before the loop is registered.
		final PositionalLoop loop = new PositionalLoop(this.buffer, this.panner, volume, channel, pitch,
				heardOnlyWhereSeen);
		this.context.addLoop(loop);
		// Added to the context before begin, so the context's next update covers it.
		return loop.begin();
	}
}
