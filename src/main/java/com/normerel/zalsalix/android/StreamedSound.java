/*
 * Plays a sound by decoding its file with MediaExtractor and MediaCodec on one daemon thread per
 * play, mixing the output to 16-bit stereo and writing it into a streaming AudioTrack. start()
 * asks VoiceSlots for one of a shared budget of slots tracked in the static VOICES list; a
 * displaced one-shot or followed loop is stopped, while any other displaced loop is parked and
 * later restarted by resumeParked() from its estimated position under the same id. Each Voice
 * thread runs decode(), which blocks on the voice's monitor while paused, stopped or backgrounded;
 * control calls from other threads set volatile fields or call synchronized methods that notifyAll
 * that thread. Locks are taken sound monitor first, then voice, then VOICES, and code that needs
 * VOICES first copies the list and releases the lock before touching voices or sounds.
 */
package com.normerel.zalsalix.android;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.SoundLoops;
import com.normerel.zalsalix.viewer5.VoiceSlots;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sound that streams and decodes its file on each play, writing the decoded
 * PCM straight into an AudioTrack.
 */
final class StreamedSound implements Sound {
	private static final String TAG = "Zalsalix";

	/** Upper bound on simultaneous voices across all streamed sounds. */
	private static final int MAX_VOICES = 8;

	/** Slots kept free for one-shot voices. */
	private static final int ONE_SHOT_RESERVE = 2;

	/** Sounds at least this long count as dialogue when played once. */
	private static final float DIALOGUE_MIN_SECONDS = 2f;

	/**
	 * Voices currently holding a slot, across all sounds; also the lock for
	 * the static state.
	 */
	private static final List<Voice> VOICES = new ArrayList<>();

	/** Looping voices displaced for running out of slots, oldest first. */
	private static final List<Voice> PARKED = new ArrayList<>();
	/**
	 * Guarded by VOICES; set by pauseAll/resumeAll and read through held(), so it pauses every
	 * voice that holds a slot.
	 */
	private static boolean inBackground;
	/**
	 * Sizes each track's buffer, e.g. at 44100 Hz 44100 * 250 / 1000 * 4 = 44100 bytes of stereo
	 * 16-bit audio, and pads the final wait in drain().
	 */
	private static final int TRACK_BUFFER_MILLIS = 250;
	/**
	 * Each dequeue waits at most 10 ms, so the decode loop checks for a stop or pending seek at
	 * least that often while the codec is idle.
	 */
	private static final long DEQUEUE_TIMEOUT_MICROS = 10_000;
	/**
	 * Pause between partial non-blocking writes; in drain(), a wait longer than this counts as
	 * progress rather than a stall.
	 */
	private static final long WRITE_RETRY_MILLIS = 10;
	/**
	 * A continuation seeks only when it is at least 50 ms in; anything earlier restarts from the
	 * beginning without a seek.
	 */
	private static final long MIN_SEEK_MICROS = 50_000;

	/** Decoder name per mime type; "" = use the system default. */
	private static final Map<String, String> DECODERS = new HashMap<>();

	/**
	 * Supplies the play ids through nextPlayId().
	 */
	private final PooledSounds owner;
	private final String path;
	/**
	 * Fixed from the length at construction; only one-shot plays pass it on to their voice.
	 */
	private final boolean dialogue;
	private final float seconds;
	/**
	 * Guarded by this; once set, start() returns -1 and resumed() refuses continuations.
	 */
	private boolean disposed;
	/**
	 * Guarded by this; maps each play id to its current voice, and a continuation replaces a
	 * parked voice under the same id so callers' ids keep working.
	 */
	private final Map<Long, Voice> plays = new LinkedHashMap<>();

	public StreamedSound(final PooledSounds owner, final String path, final float seconds) {
		this.owner = owner;
		this.path = path;
		// For example 2.5 seconds makes the sound dialogue and 1.9 does not.
		this.dialogue = seconds >= DIALOGUE_MIN_SECONDS;
		this.seconds = seconds;
	}

	/** Picks a software decoder (c2.android.* / OMX.google.*), or the default. */
	private static MediaCodec createDecoder(final String mime) throws IOException {
		// The cache is read and filled under its own lock so a mime type is scanned at most once,
		// while the codec itself is created after the lock is released.
		String name;
		synchronized (DECODERS) {
			name = DECODERS.get(mime);
			if (name == null) {
				// An empty name is cached when no software decoder matches, so later calls go
				// straight to the default decoder without rescanning.
				name = "";
				for (final MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
					final String candidate = info.getName();
					// Encoders and codecs without one of the two software prefixes are skipped.
					if (info.isEncoder() || !(candidate.startsWith("c2.android.") || candidate.startsWith("OMX.google."))) {
						continue;
					}
					for (final String type : info.getSupportedTypes()) {
						if (type.equalsIgnoreCase(mime)) {
							name = candidate;
							break;
						}
					}
					if (!name.isEmpty()) {
						break;
					}
				}
				DECODERS.put(mime, name);
			}
		}
		return name.isEmpty() ? MediaCodec.createDecoderByType(mime) : MediaCodec.createByCodecName(name);
	}

	/**
	 * Removes whatever voice is registered under this id; callers invoke it only for voices that
	 * are finished and not parked.
	 */
	private synchronized void ended(final Voice voice) {
		this.plays.remove(voice.id);
	}

	/**
	 * Read under VOICES because setInBackground writes the flag under the same lock.
	 */
	private static boolean isInBackground() {
		synchronized (VOICES) {
			return inBackground;
		}
	}

	/** Holds every voice while the app is in the background. */
	public static void pauseAll() {
		setInBackground(true);
	}

	/** Releases the background hold. */
	public static void resumeAll() {
		setInBackground(false);
	}

	/** Restarts displaced loops for as long as slots exist, oldest first. */
	private static void resumeParked() {
		// Each pass prunes parked voices that were cancelled or no longer loop, takes the oldest
		// live one and requests a looping, non-dialogue slot; it stops when nothing is parked, the
		// slot is denied, or granting it would need a victim, so resuming never displaces another
		// voice.
		while (true) {
			final ArrayList<Voice> dead = new ArrayList<>();
			Voice displaced = null;
			synchronized (VOICES) {
				for (final Iterator<Voice> it = PARKED.iterator(); it.hasNext();) {
					final Voice voice = it.next();
					if (voice.cancelled || !voice.looping) {
						it.remove();
						if (!voice.cancelled) {
							dead.add(voice);
						}
						continue;
					}
					if (displaced == null) {
						displaced = voice;
					}
				}
			}
			// Called outside VOICES because ended() takes the sound monitor, and holding VOICES
			// while doing so would invert the order start() uses.
			for (final Voice voice : dead) {
				voice.sound.ended(voice);
			}
			if (displaced == null) {
				return;
			}
			// Built before the slot request and outside VOICES, since it locks the parked voice.
			final Voice continuation = displaced.continuation();
			final boolean removed;
			synchronized (VOICES) {
				final VoiceSlots.Grant grant = VoiceSlots.request(VOICES, MAX_VOICES, ONE_SHOT_RESERVE, true, false);
				if (!grant.granted || grant.victim != null) {
					return;
				}
				// Removal fails if cancel() took the voice off the list meanwhile; then no slot is
				// claimed and the next pass picks another voice.
				removed = PARKED.remove(displaced);
				if (removed) {
					VOICES.add(continuation);
				}
			}
			// If the sound refuses the continuation, its slot is given back and the loop moves on
			// to the next parked voice.
			if (removed && !displaced.sound.resumed(displaced, continuation)) {
				// The voice stopped or was disposed while taking its slot.
				synchronized (VOICES) {
					VOICES.remove(continuation);
				}
			}
		}
	}

	/**
	 * Accepts only if the id still maps to the parked voice, since stop() or stop(id) removes it;
	 * the thread starts under this monitor so a concurrent stop finds the continuation in plays.
	 */
	private boolean resumed(final Voice displaced, final Voice continuation) {
		synchronized (this) {
			if (this.disposed || this.plays.get(displaced.id) != displaced) {
				return false;
			}
			this.plays.put(displaced.id, continuation);
			final Thread thread = new Thread(continuation, "SoundStream");
			thread.setDaemon(true);
			thread.start();
		}
		return true;
	}

	private static void setInBackground(final boolean background) {
		final List<Voice> voices;
		synchronized (VOICES) {
			inBackground = background;
			// Voices are copied and handled outside the lock because applyState() takes each
			// voice's monitor and then VOICES through held().
			voices = new ArrayList<>(VOICES);
		}
		for (final Voice voice : voices) {
			voice.applyState();
		}
	}

	/**
	 * Returns -1 when disposed or when VoiceSlots grants no slot; otherwise the new voice holds a
	 * slot before its thread starts.
	 */
	private synchronized long start(final float volume, final float pitch, final float pan, final boolean looping) {
		if (this.disposed) {
			return -1;
		}
		final Voice voice = new Voice(this, volume, pitch, pan, looping, this.dialogue && !looping);
		Voice victim;
		synchronized (VOICES) {
			final VoiceSlots.Grant grant = VoiceSlots.request(VOICES, MAX_VOICES, ONE_SHOT_RESERVE, looping, voice.dialogue);
			if (!grant.granted) {
				return -1;
			}
			// The victim leaves VOICES in the same locked step that adds the new voice, so the
			// slot count never exceeds what VoiceSlots granted.
			victim = (Voice) grant.victim;
			if (victim != null) {
				VOICES.remove(victim);
			}
			VOICES.add(voice);
		}
		if (victim != null) {
			// A followed loop is stopped and reported to SoundLoops via voiceLost rather than
			// parked.
			final boolean followed = victim.looping && SoundLoops.isFollowed(victim.sound, victim.id);
			if (!victim.looping || followed) {
				// A displaced one-shot or followed loop stops; any other loop
				// is parked to resume later.
				victim.stop();
			} else {
				victim.park();
			}
			if (followed) {
				SoundLoops.voiceLost(victim.sound, victim.id);
			}
		}
		// The id is assigned and registered before the thread starts, so the thread's ended() call
		// can find it.
		final long id = this.owner.nextPlayId();
		voice.id = id;
		this.plays.put(id, voice);
		final Thread thread = new Thread(voice, "SoundStream");
		thread.setDaemon(true);
		thread.start();
		return id;
	}

	public float seconds() {
		return this.seconds;
	}

	public void seek(final long soundId, final float seconds) {
		final Voice voice = voice(soundId);
		if (voice != null) {
			// Seconds become microseconds, e.g. 1.5 gives 1_500_000.
			voice.seekTo((long) (seconds * 1_000_000));
		}
	}

	private synchronized Voice voice(final long soundId) {
		return this.plays.get(soundId);
	}

	/**
	 * A copy, so callers can lock each voice without holding this sound's monitor.
	 */
	private synchronized List<Voice> voices() {
		return new ArrayList<>(this.plays.values());
	}

	// libGDX Sound

	@Override
	public void dispose() {
		// Set before stop() clears plays, so no start() can register a new voice afterwards.
		synchronized (this) {
			this.disposed = true;
		}
		stop();
	}

	@Override
	public long loop() {
		return start(1f, 1f, 0f, true);
	}

	@Override
	public void pause() {
		for (final Voice voice : voices()) {
			voice.setPaused(true);
		}
	}

	@Override
	public long play() {
		return start(1f, 1f, 0f, false);
	}

	@Override
	public void resume() {
		for (final Voice voice : voices()) {
			voice.setPaused(false);
		}
	}

	@Override
	public void setLooping(final long soundId, final boolean looping) {
		final Voice voice = voice(soundId);
		if (voice != null) {
			// A voice that stops looping reaches end of stream and drains; a parked one is
			// discarded by resumeParked() and unregistered.
			voice.looping = looping;
		}
	}

	@Override
	public void setPan(final long soundId, final float pan, final float volume) {
		final Voice voice = voice(soundId);
		if (voice != null) {
			// Pan and volume are read by toStereo() on the next decoded buffer, so the change is
			// heard after the audio already queued in the track.
			voice.pan = pan;
			voice.volume = volume;
		}
	}

	@Override
	public void setPitch(final long soundId, final float pitch) {
		final Voice voice = voice(soundId);
		if (voice != null) {
			voice.setPitch(pitch);
		}
	}

	@Override
	public void setVolume(final long soundId, final float volume) {
		final Voice voice = voice(soundId);
		if (voice != null) {
			voice.volume = volume;
		}
	}

	@Override
	public void stop() {
		final ArrayList<Voice> stopping;
		synchronized (this) {
			// Clearing plays before cancelling makes resumed() reject any continuation pending for
			// these ids.
			stopping = new ArrayList<>(this.plays.values());
			this.plays.clear();
		}
		for (final Voice voice : stopping) {
			voice.cancel();
		}
	}

	@Override
	public long loop(final float volume) {
		return start(volume, 1f, 0f, true);
	}

	@Override
	public long play(final float volume) {
		return start(volume, 1f, 0f, false);
	}

	@Override
	public long loop(final float volume, final float pitch, final float pan) {
		return start(volume, pitch, pan, true);
	}

	@Override
	public long play(final float volume, final float pitch, final float pan) {
		return start(volume, pitch, pan, false);
	}

	@Override
	public void pause(final long soundId) {
		final Voice voice = voice(soundId);
		if (voice != null) {
			voice.setPaused(true);
		}
	}

	@Override
	public void resume(final long soundId) {
		final Voice voice = voice(soundId);
		if (voice != null) {
			voice.setPaused(false);
		}
	}

	@Override
	public void stop(final long soundId) {
		final Voice voice;
		synchronized (this) {
			// The id is removed under the lock first, so a second stop or a late resumed() finds
			// nothing.
			voice = this.plays.remove(soundId);
		}
		if (voice != null) {
			voice.cancel();
		}
	}

	/**
	 * One play of the sound: holds a slot, runs its own decode thread and owns its AudioTrack.
	 */
	private static final class Voice implements Runnable,
			VoiceSlots.Holder {
		private final StreamedSound sound;
		private final boolean dialogue;
		/** Software gain, so it applies while the track plays. */
		private volatile float volume;
		/**
		 * Guarded by this; written only through setPitch().
		 */
		private float pitch;
		private volatile float pan;
		private volatile boolean looping;
		/**
		 * Set before the thread starts and copied to any continuation.
		 */
		private long id;
		/**
		 * Set by cancel(); resumeParked() drops cancelled voices without restarting them.
		 */
		private volatile boolean cancelled;
		/**
		 * Set by park(); run() then skips ended() so the id stays registered for the continuation.
		 */
		private volatile boolean parked;

		@Override
		public boolean isLooping() {
			return this.looping;
		}

		@Override
		public boolean isDialogue() {
			return this.dialogue;
		}

		/** Seek target for the decode loop; -1 when none is pending. */
		private volatile long pendingSeekMicros = -1;

		// The fields below are guarded by this.
		private AudioTrack track;
		/**
		 * Stream position in microseconds at startedNanos; continuation() adds elapsed time to it.
		 */
		private long baseMicros;
		private long startedNanos = System.nanoTime();
		/**
		 * Rate the current track was built for; pitch scales it.
		 */
		private int trackSampleRate;
		private boolean paused;
		private boolean stopped;
		/**
		 * Whether play() was last called on the track, so applyState() only toggles on a change.
		 */
		private boolean trackPlaying;

		private Voice(final StreamedSound sound, final float volume, final float pitch, final float pan,
				final boolean looping, final boolean dialogue) {
			this.sound = sound;
			this.dialogue = dialogue;
			this.volume = volume;
			this.pitch = pitch;
			this.pan = pan;
			this.looping = looping;
		}

		/**
		 * Playback rate is the track rate times pitch, e.g. 44100 * 1.5 = 66150; non-positive
		 * pitch is ignored and rates AudioTrack rejects are dropped.
		 */
		private void applyPitch() {
			if (this.track != null && this.pitch > 0) {
				try {
					this.track.setPlaybackRate(Math.round(this.trackSampleRate * this.pitch));
				} catch (final IllegalArgumentException ignored) {
				}
			}
		}

		/**
		 * Matches the track to held(); notifyAll wakes waitWhileHeld() even when no track exists
		 * yet.
		 */
		private synchronized void applyState() {
			if (this.track != null) {
				final boolean held = held();
				if (held && this.trackPlaying) {
					this.track.pause();
					this.trackPlaying = false;
				}
				else if (!held && !this.trackPlaying) {
					this.track.play();
					this.trackPlaying = true;
				}
			}
			notifyAll();
		}

		/**
		 * Marked cancelled first so resumeParked() cannot restart it between the two steps.
		 */
		private void cancel() {
			this.cancelled = true;
			if (this.parked) {
				synchronized (VOICES) {
					PARKED.remove(this);
				}
			}
			stop();
		}

		/**
		 * Rounds and saturates to 16 bits, e.g. 40000.4 gives 32767.
		 */
		private static short clamp(final float sample) {
			return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
		}

		/**
		 * The state of a looping voice that must survive being displaced for a
		 * slot: same sound, same gain/pan/pitch/loop/paused, decoding from
		 * where this play has got to. Not registered anywhere yet.
		 */
		private synchronized Voice continuation() {
			// Position is baseMicros plus elapsed wall time scaled by pitch, wrapped by the
			// length; e.g. a 10 s sound, base 0, 23 s elapsed at pitch 1 gives 3_000_000.
			long position = 0;
			final long seconds = (long) (this.sound.seconds * 1_000_000);
			if (seconds > 0) {
				final long spent = (System.nanoTime() - this.startedNanos) / 1_000;
				position = (this.baseMicros + (long) (spent * (this.pitch > 0 ? this.pitch : 1))) % seconds;
			}
			// The continuation is never dialogue, matching the looping request resumeParked()
			// makes.
			final Voice continuation = new Voice(this.sound, this.volume, this.pitch, this.pan, this.looping, false);
			continuation.id = this.id;
			continuation.paused = this.paused;
			continuation.baseMicros = position;
			if (position >= MIN_SEEK_MICROS) {
				continuation.pendingSeekMicros = position;
			}
			return continuation;
		}

		private void decode(final MediaExtractor extractor, final MediaCodec codec, final MediaFormat format) {
			final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int encoding = AudioFormat.ENCODING_PCM_16BIT;
			long frames = 0;
			boolean inputDone = false;
			short[] pcm = new short[0];
			while (!isStopped()) {
				// Seeks are handled at the top of each pass: extractor, codec and track are all
				// flushed so no audio from before the seek plays.
				final long seek = this.pendingSeekMicros;
				if (seek >= 0) {
					this.pendingSeekMicros = -1;
					extractor.seekTo(seek, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					codec.flush();
					dropWrittenSamples();
					frames = 0;
					inputDone = false;
				}
				if (!inputDone) {
					final int index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_MICROS);
					if (index >= 0) {
						final ByteBuffer input = codec.getInputBuffer(index);
						int size = extractor.readSampleData(input, 0);
						// A looping voice rewinds and reads again at end of data, so the codec
						// never sees end of stream and playback continues without a gap in
						// decoding.
						if (size < 0 && this.looping) {
							extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
							size = extractor.readSampleData(input, 0);
						}
						// A non-looping voice queues end of stream once and then only drains
						// output.
						if (size < 0) {
							codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						}
						else {
							codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}
				final int out = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_MICROS);
				// The decoder may report a different channel count, rate or encoding; float output
				// is handled in case the 16-bit request is ignored.
				if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					final MediaFormat output = codec.getOutputFormat();
					channelCount = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					sampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					encoding = output.containsKey(MediaFormat.KEY_PCM_ENCODING)
							? output.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
				}
				else if (out >= 0) {
					if (info.size > 0) {
						final ByteBuffer output = codec.getOutputBuffer(out);
						((Buffer) output).position(info.offset);
						((Buffer) output).limit(info.offset + info.size);
						final int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
						// For example 4096 bytes of 16-bit stereo give 4096 / (2 * 2) = 1024
						// frames, needing 2048 shorts; the buffer only grows.
						final int samples = info.size / (bytesPerSample * channelCount);
						if (pcm.length < samples * 2) {
							pcm = new short[samples * 2];
						}
						toStereo(output.slice().order(ByteOrder.nativeOrder()), encoding, channelCount, samples, pcm);
						// On failure the output buffer is still released before returning, and
						// run() cleans up the rest.
						if (!ensureTrack(sampleRate) || !write(pcm, samples * 2)) {
							codec.releaseOutputBuffer(out, false);
							return;
						}
						frames += samples;
					}
					codec.releaseOutputBuffer(out, false);
					// End of stream reaches here only for a non-looping play; drain() lets the
					// queued audio finish before the thread exits.
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						drain(frames, sampleRate);
						return;
					}
				}
			}
		}

		/** Waits until the written frames have played, or the playback head stalls. */
		private void drain(final long frames, final int sampleRate) {
			// The head is read as an unsigned 32-bit count; a head still at zero or unchanged for
			// 500 ms ends the wait early.
			long lastHead = -1;
			long lastAdvance = SystemClock.uptimeMillis();
			long head;
			while (true) {
				final long before = SystemClock.uptimeMillis();
				if (!waitWhileHeld()) {
					return;
				}
				synchronized (this) {
					if (this.track == null) {
						return;
					}
					head = this.track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
				}
				if (head >= frames) {
					return;
				}
				final long now = SystemClock.uptimeMillis();
				// A wait longer than 10 ms was time spent held, so it counts as progress instead
				// of a stall.
				if (head != lastHead || now - before > WRITE_RETRY_MILLIS) {
					lastHead = head;
					lastAdvance = now;
				}
				// A stalled or unreported head must not hang this thread forever.
				if (head == 0 || now - lastAdvance > 500) {
					break;
				}
				SystemClock.sleep(20);
			}
			// stop() lets the buffered remainder play out; wait for it.
			synchronized (this) {
				if (this.track != null) {
					this.track.stop();
				}
			}
			// For example 48000 frames written, head at 44100, 44100 Hz: 3900 * 1000 / 44100 = 88
			// ms plus 250 ms.
			SystemClock.sleep((frames - head) * 1_000 / sampleRate + TRACK_BUFFER_MILLIS);
		}

		/** A seek discards what is already written: flush, then reapply the play state. */
		private synchronized void dropWrittenSamples() {
			// A stopped voice is left alone; its track is already paused and flushed.
			if (this.track != null && !this.stopped) {
				this.track.pause();
				this.track.flush();
				this.trackPlaying = false;
				applyState();
			}
		}

		/**
		 * Keeps the track when the rate is unchanged, otherwise rebuilds it; the buffer is at
		 * least 250 ms, e.g. 48000 Hz gives 48000 bytes unless the minimum is larger.
		 */
		private synchronized boolean ensureTrack(final int sampleRate) {
			if (this.stopped) {
				return false;
			}
			if (this.track != null && this.trackSampleRate == sampleRate) {
				return true;
			}
			if (this.track != null) {
				this.track.release();
				this.track = null;
				this.trackPlaying = false;
			}
			final int minimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			final int buffer = Math.max(minimum, sampleRate * TRACK_BUFFER_MILLIS / 1_000 * 4);
			this.track = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build())
					.setAudioFormat(new AudioFormat.Builder()
							.setSampleRate(sampleRate)
							.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.build())
					.setTransferMode(AudioTrack.MODE_STREAM)
					.setBufferSizeInBytes(buffer)
					.build();
			this.trackSampleRate = sampleRate;
			// A new track picks up the current pitch and play state at once.
			applyPitch();
			applyState();
			return true;
		}

		private synchronized boolean held() {
			return this.paused || this.stopped || isInBackground();
		}

		private synchronized boolean isStopped() {
			return this.stopped;
		}

		/** Displaced for a slot: keeps its id so the loop can restart later. */
		private void park() {
			// stop() ends the decode thread, and run() then sees parked set and keeps the id
			// registered.
			this.parked = true;
			synchronized (VOICES) {
				PARKED.add(this);
			}
			stop();
		}

		/** Leaves the seek to the decode loop and restarts the position clock. */
		private synchronized void seekTo(final long micros) {
			// baseMicros and startedNanos are reset so continuation() estimates from the seek
			// target.
			this.pendingSeekMicros = micros;
			this.baseMicros = micros;
			this.startedNanos = System.nanoTime();
			notifyAll();
		}

		private synchronized void setPaused(final boolean paused) {
			this.paused = paused;
			applyState();
		}

		private synchronized void setPitch(final float pitch) {
			this.pitch = pitch;
			applyPitch();
		}

		private synchronized void stop() {
			// Flushing discards queued audio at once; the decode thread releases the track when it
			// exits.
			this.stopped = true;
			if (this.track != null) {
				this.track.pause();
				this.track.flush();
				this.trackPlaying = false;
			}
			// Wake a paused wait so the decode thread observes the stop.
			notifyAll();
		}

		/** Mixes interleaved source frames down to stereo: even channels left, odd channels right. */
		private void toStereo(final ByteBuffer data, final int encoding, final int channels, final int frames,
				final short[] pcm) {
			// Pan attenuates only the opposite side, e.g. pan 0.5 gives left 0.5 * level and right
			// level.
			final float level = Math.max(0, this.volume);
			final float pan = this.pan;
			final float left = level * (pan > 0 ? 1 - pan : 1);
			final float right = level * (pan < 0 ? 1 + pan : 1);
			final ShortBuffer shorts = encoding == AudioFormat.ENCODING_PCM_FLOAT ? null : data.asShortBuffer();
			final FloatBuffer floats = encoding == AudioFormat.ENCODING_PCM_FLOAT ? data.asFloatBuffer() : null;
			// Scales multichannel sums down by the square root of the channels per side.
			final float norm = channels > 2 ? (float) (1 / Math.sqrt((channels + 1) / 2)) : 1;
			int index = 0;
			for (int frame = 0; frame < frames; frame++) {
				float sumLeft = 0;
				float sumRight = 0;
				for (int c = 0; c < channels; c++) {
					// Float samples are scaled to the 16-bit range before mixing.
					final float sample = shorts != null ? shorts.get(index++) : floats.get(index++) * Short.MAX_VALUE;
					if ((c & 1) == 0) {
						sumLeft += sample;
					}
					else {
						sumRight += sample;
					}
				}
				// Mono is copied to both sides.
				if (channels == 1) {
					sumRight = sumLeft;
				}
				pcm[frame * 2] = clamp(sumLeft * norm * left);
				pcm[frame * 2 + 1] = clamp(sumRight * norm * right);
			}
		}

		/** True while playback may proceed; false once the voice is stopped. */
		private boolean waitWhileHeld() {
			// Interruption ends the wait with false, treated like a stop.
			synchronized (this) {
				while (held() && !this.stopped) {
					try {
						wait();
					}
					catch (final InterruptedException exception) {
						return false;
					}
				}
				return !this.stopped;
			}
		}

		/** Writes all samples, waiting while held; false once stopped or on a write error. */
		private boolean write(final short[] pcm, final int length) {
			// Non-blocking writes may take only part of the data; the rest is retried after a 10
			// ms sleep, and a negative result is logged and ends playback.
			int offset = 0;
			while (offset < length) {
				if (!waitWhileHeld()) {
					return false;
				}
				final int written;
				synchronized (this) {
					if (this.stopped || this.track == null) {
						return false;
					}
					written = this.track.write(pcm, offset, length - offset, AudioTrack.WRITE_NON_BLOCKING);
				}
				if (written < 0) {
					Log.e(TAG, "Unable to play " + this.sound.path + ": " + written);
					return false;
				}
				offset += written;
				if (offset < length) {
					SystemClock.sleep(WRITE_RETRY_MILLIS);
				}
			}
			return true;
		}

		@Override
		public void run() {
			// Runs the whole play: picks the first audio track, configures a decoder and decodes;
			// whatever happens, the finally block releases everything, frees the slot and, unless
			// parked, unregisters the play and lets parked loops take the freed slot.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			MediaExtractor extractor = null;
			MediaCodec codec = null;
			try {
				extractor = new MediaExtractor();
				extractor.setDataSource(this.sound.path);
				MediaFormat format = null;
				for (int index = 0; index < extractor.getTrackCount(); index++) {
					final MediaFormat candidate = extractor.getTrackFormat(index);
					final String mime = candidate.getString(MediaFormat.KEY_MIME);
					if (mime != null && mime.startsWith("audio/")) {
						format = candidate;
						extractor.selectTrack(index);
						break;
					}
				}
				if (format == null) {
					// A file without an audio track ends the play at once through the finally
					// block.
					return;
				}
				codec = StreamedSound.createDecoder(format.getString(MediaFormat.KEY_MIME));
				// Ask the decoder for 16-bit PCM.
				format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
				codec.configure(format, null, null, 0);
				codec.start();
				decode(extractor, codec, format);
			}
			catch (final Exception exception) {
				Log.e(TAG, "Unable to play " + this.sound.path, exception);
			}
			finally {
				if (codec != null) {
					try {
						// stop() can throw if the codec never started; it is ignored so release()
						// still runs.
						codec.stop();
					}
					catch (final IllegalStateException ignored) {
					}
					codec.release();
				}
				if (extractor != null) {
					extractor.release();
				}
				synchronized (this) {
					// Marked stopped under the lock so no other thread reaches the released track.
					this.stopped = true;
					if (this.track != null) {
						this.track.release();
						this.track = null;
					}
				}
				synchronized (VOICES) {
					VOICES.remove(this);
				}
				if (!this.parked) {
					this.sound.ended(this);
					resumeParked();
				}
			}
		}
	}
}
