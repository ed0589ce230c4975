package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundMixer;

import java.util.function.LongSupplier;

/**
 * Keeps a looping sound playing while it is audible, following its panner's
 * position and releasing the voice whenever it falls silent.
 */
final class PositionalLoop {
	/** Smallest change in gain or pan that is written to the playing voice. */
	private static final float LEVEL_STEP = 0.002f;
	/** At or below this gain the voice is released rather than kept running. */
	private static final float AUDIBLE = 0.001f;
	/**
	 * Updates to wait before starting a voice again after one could not be
	 * obtained or was lost.
	 */
	private static final int RETRY_FRAMES = 30;
	/** Resume offsets shorter than this are not sought to. */
	private static final float MIN_SEEK_SECONDS = 0.05f;

	/** Time source, in nanoseconds, used to work out resume offsets. */
	static LongSupplier clock = System::nanoTime;

	private final Sound sound;
	private final AudioPanner panner;
	private final float volume;
	private final int channel;
	private final float pitch;
	private final boolean heardOnlyWhereSeen;

	/** The backend voice id, or -1 while no voice plays. */
	private long id = -1;
	/** The id handed out to the caller, fixed for the loop's life. */
	private long virtualId = -1;
	/** The gain last written to {@link #id}; -1 when none has been. */
	private float lastVolume = -1;
	/** The pan last written to {@link #id}; {@code NaN} when none has been. */
	private float lastPan = Float.NaN;
	/**
	 * Where {@link #id} was last positioned; {@link #followPlace()} reseats the
	 * voice only when the source has actually moved. {@code NaN} forces the next
	 * seat.
	 */
	private float lastX = Float.NaN;
	private float lastY;
	private float lastZ;
	private int retryDelay;
	private long startedAt;
	private boolean stopped;

	public PositionalLoop(final Sound sound, final AudioPanner panner, final float volume, final int channel,
			final float pitch, final boolean heardOnlyWhereSeen) {
		this.sound = sound;
		this.panner = panner;
		this.volume = volume;
		this.channel = channel;
		this.pitch = pitch;
		this.heardOnlyWhereSeen = heardOnlyWhereSeen;
	}

	/**
	 * Starts the loop and returns the id it is registered under.
	 */
	public long begin() {
		// Taken before update() so the first voice's resume offset is near zero and not sought.
		startedAt = clock.getAsLong();
		virtualId = SoundLoops.register(this);
		update();
		return virtualId;
	}

	/**
	 * Whether the playing voice of this loop is exactly {@code voiceId}.
	 */
	public boolean holds(final long voiceId) {
		// The -1 check keeps a caller's -1 from matching a loop that has no voice.
		return !stopped && id != -1 && id == voiceId;
	}

	/**
	 * Whether this loop plays {@code soundKey}.
	 */
	public boolean isOf(final Sound soundKey) {
		return this.sound == soundKey;
	}

	public void stop() {
		// Repeated calls do nothing.
		if (!stopped) {
			stopped = true;
			releaseVoice();
			SoundLoops.forget(virtualId);
			if (panner.context != null) {
				panner.context.removeLoop(this);
			}
		}
	}

	/**
	 * Re-checks whether the loop is heard and adjusts the voice's gain, pan and
	 * position, starting or releasing it as needed.
	 */
	public void update() {
		if (stopped) {
			return;
		}
		panner.refreshPosition();
		// An unheard loop gets zero gain, so its voice is released below.
		final float gain = isHeard() ? volume * CSoundMixer.audible().channelScale(channel) : 0;
		final boolean positioned = panner.listener.is3DSupported();
		// Without 3D support, distance falls into the gain and direction into the pan.
		if (!positioned) {
			final float worldGain = gain * panner.getDistanceGain();
			if (worldGain <= AUDIBLE) {
				if (id != -1) {
					releaseVoice();
				}
			}
			else if (id == -1) {
				if (retryDelay > 0) {
					retryDelay--;
				}
				else {
					startVoice(false, worldGain);
				}
			}
			else {
				final float pan = pan();
				// A lastVolume of -1 always exceeds the step here, forcing a write after a reset;
				// a NaN lastPan alone never does.
				if (Math.abs(worldGain - lastVolume) > LEVEL_STEP || Math.abs(pan - lastPan) > LEVEL_STEP) {
					lastVolume = worldGain;
					lastPan = pan;
					sound.setPan(id, pan, worldGain);
				}
			}
		}
		else if (gain <= AUDIBLE) {
			if (id != -1) {
				releaseVoice();
			}
		}
		else if (id == -1) {
			if (retryDelay > 0) {
				retryDelay--;
			}
			else {
				startVoice(true, gain);
			}
		}
		else {
			if (Math.abs(gain - lastVolume) > LEVEL_STEP) {
				lastVolume = gain;
				sound.setVolume(id, gain);
			}
			followPlace();
		}
	}

	/**
	 * Reports that the voice {@code voiceId} was reclaimed; if it was this loop's,
	 * a new one is started after {@link #RETRY_FRAMES} updates.
	 */
	public void voiceLost(final long voiceId) {
		if (!stopped && id != -1 && id == voiceId) {
			// Levels are cleared so the replacement voice writes them fresh.
			id = -1;
			lastVolume = -1;
			lastPan = Float.NaN;
			retryDelay = RETRY_FRAMES;
		}
	}

	/**
	 * Moves the playing voice with its source, but only when the panner follows
	 * something and the source has actually moved.
	 */
	private void followPlace() {
		final AudioPanner p = panner;
		if (p.followLocation == null && !p.followListener) {
			return;
		}
		// Exact comparison; a NaN lastX always differs, forcing the reseat.
		if (p.x != lastX || p.y != lastY || p.z != lastZ) {
			lastX = p.x;
			lastY = p.y;
			lastZ = p.z;
			Extensions.audio.setPosition(sound, id, p.x, p.y, p.z, p.maxDistance, p.refDistance);
		}
	}

	private boolean isHeard() {
		return panner.isWithinListenerDistance()
				&& (!heardOnlyWhereSeen || panner.context == null || panner.context.visibility == null
						|| panner.context.visibility.isHeardAt(panner.x, panner.y));
	}

	/**
	 * The pan of the source relative to a placed listener; centred otherwise.
	 */
	private float pan() {
		final AudioPanner p = panner;
		return p.listener instanceof AudioContext.Listener.Placed ? ((AudioContext.Listener.Placed) p.listener).pan(p.x, p.y, p.z) : 0;
	}

	private void releaseVoice() {
		if (id != -1) {
			sound.stop(id);
			id = -1;
		}
		lastVolume = -1;
		lastPan = Float.NaN;
		lastX = Float.NaN;
	}

	private void startVoice(final boolean positioned, final float worldGain) {
		// Seeded to what the voice starts with, so the following update does not rewrite them.
		lastVolume = worldGain;
		lastX = panner.x;
		lastY = panner.y;
		lastZ = panner.z;
		id = positioned
				? Extensions.audio.play(sound, worldGain, pitch, panner.x, panner.y, panner.z, true, panner.maxDistance, panner.refDistance, true)
				: Extensions.audio.playPanned(sound, worldGain, pitch, lastPan = pan(), true);
		// No voice was obtained; wait RETRY_FRAMES updates before asking again.
		if (id == -1) {
			retryDelay = RETRY_FRAMES;
			return;
		}
		// resume where the loop would be by now; skipped when the offset is tiny
		final float resumeAt = resumeOffset((clock.getAsLong() - startedAt) / 1_000_000_000f, pitch,
				Extensions.audio.duration(sound));
		if (resumeAt >= MIN_SEEK_SECONDS) {
			Extensions.audio.seek(sound, id, resumeAt);
		}
	}

	/**
	 * Where a loop played at {@code pitch} should be resumed after
	 * {@code elapsedSeconds}, for a sound {@code source} seconds long. Zero when
	 * either {@code elapsedSeconds} or {@code source} is not positive; a pitch that
	 * is not positive counts as 1.
	 */
	public static float resumeOffset(final float elapsedSeconds, final float pitch, final float source) {
		if (source <= 0 || elapsedSeconds <= 0) {
			return 0;
		}
		// Elapsed time scaled by pitch, wrapped to the sound's length: 10 s at pitch 1.5 over a 4
		// s sound gives 15 % 4 = 3 s.
		return elapsedSeconds * (pitch > 0 ? pitch : 1) % source;
	}
}
