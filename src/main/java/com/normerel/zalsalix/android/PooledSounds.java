/*
 * Keeps one shared Android SoundPool for game sounds and hands each file out as a libGDX Sound.
 * newSound either returns a streamed sound or asks the pool to load the file and records it as
 * pending; the pool's load-complete callback then clears that entry, wakes threads in awaitLoading
 * or finishLoading, and lets the PooledSound start plays queued while it loaded. Plays, pauses,
 * stops and unloads go through a SoundStreamWorker whose backend forwards to the pool. The pending
 * table, byte totals and play-id counter are guarded by the PooledSounds monitor, while each
 * PooledSound guards its own plays; pauseAll and resumeAll flip a static flag the worker reads.
 */
package com.normerel.zalsalix.android;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.SoundStreamWorker;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Game sounds on the Android sound pool, played through a {@link SoundStreamWorker}.
 *
 *  A sound with more than two channels, or one too large once decoded, becomes a {@link StreamedSound}; every other
 *  sound is loaded into the pool as a {@link PooledSound}. */
final class PooledSounds {
	private static final String TAG = "Zalsalix";
	/**
	 * Passed to SoundPool.Builder.setMaxStreams, capping how many pool streams play at once.
	 */
	private static final int MAX_STREAMS = 16;
	/**
	 * Upper bound on plays one PooledSound keeps in its map; start drops the oldest non-looping
	 * play beyond it.
	 */
	private static final int MAX_TRACKED_PLAYS = 8;
	/**
	 * Age limit in uptime milliseconds: a non-looping play asked for longer ago than this is
	 * dropped when its sample finishes loading; the worker is given the same value.
	 */
	private static final long MAX_LATE_START_MILLIS = 1000L;
	// Sounds larger than this once decoded are streamed instead of pooled.
	private static final long MAX_POOLED_BYTES = 1024L * 1024L;

	/**
	 * Set by pauseAll and cleared by resumeAll under the class lock; the worker reads it through
	 * isInBackground.
	 */
	private static boolean inBackground;

	/**
	 * Created lazily by get; pauseAll and resumeAll only reach the worker once it exists.
	 */
	private static PooledSounds instance;

	private final SoundPool pool;
	private final SoundStreamWorker worker;
	// Sounds given to the pool whose load has not completed yet, by sample id.
	private final SparseArray<PooledSound> loading = new SparseArray<>();
	// Decoded size of each pooled sample, by sample id.
	private final SparseArray<Long> pooledBytes = new SparseArray<>();
	/**
	 * Count of sounds newSound has returned as StreamedSound; only reported by finishLoading.
	 */
	private int streamedSounds;
	/**
	 * Sum of the values in pooledBytes; unload subtracts a sample's share.
	 */
	private long totalPooledBytes;
	// Ids handed out to plays.
	private long nextPlayId = 1;

	/**
	 * Synchronized on the class, so concurrent first calls still create a single pool.
	 */
	public static synchronized PooledSounds get() {
		PooledSounds sounds = instance;
		if (sounds == null) {
			sounds = new PooledSounds();
			instance = sounds;
		}
		return sounds;
	}

	public static synchronized boolean isInBackground() {
		return inBackground;
	}

	/**
	 * Runs from the pool's load-complete callback. The pending entry is removed and waiters are
	 * woken under the owner lock, but the sound is told outside it. A failed load also goes
	 * through unload, which drops the sample's byte count.
	 */
	private void loaded(final int sampleId, final boolean playable) {
		final PooledSound sound;
		synchronized (this) {
			sound = loading.get(sampleId);
			loading.remove(sampleId);
			notifyAll();
		}
		if (sound != null) {
			sound.loaded(playable);
		}
		if (!playable) {
			unload(sampleId);
		}
	}

	/**
	 * Builds the pool for game sonification with at most MAX_STREAMS streams, wraps it in the
	 * worker, then registers the load listener, where status 0 counts as playable and any other
	 * status as failed.
	 */
	private PooledSounds() {
		pool = new SoundPool.Builder()
			.setMaxStreams(MAX_STREAMS)
			.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build())
			.build();
		worker = new SoundStreamWorker("SoundPoolWorker", new SoundStreamWorker.Backend() {
			@Override
			public void autoPause() {
				pool.autoPause();
			}

			@Override
			public void autoResume() {
				pool.autoResume();
			}

			@Override
			public void pause(final int playId) {
				pool.pause(playId);
			}

			@Override
			public int play(final int sampleId, final float left, final float right, final int loop,
					final float pitch) {
				// Every play uses a fixed priority of 1.
				return pool.play(sampleId, left, right, 1, loop, pitch);
			}

			@Override
			public void resume(final int playId) {
				pool.resume(playId);
			}

			@Override
			public void setLoop(final int playId, final int loop) {
				pool.setLoop(playId, loop);
			}

			@Override
			public void setRate(final int playId, final float pitch) {
				pool.setRate(playId, pitch);
			}

			@Override
			public void setVolume(final int playId, final float left, final float right) {
				pool.setVolume(playId, left, right);
			}

			@Override
			public void stop(final int playId) {
				pool.stop(playId);
			}

			@Override
			public void unload(final int sampleId) {
				pool.unload(sampleId);
			}
		}, PooledSounds::isInBackground, SystemClock::uptimeMillis, MAX_LATE_START_MILLIS,
				PooledSounds::onSoundPoolFailure);
		pool.setOnLoadCompleteListener((soundPool, sampleId, status) -> loaded(sampleId, status == 0));
	}

	/**
	 * The worker's error handler; it only logs the error.
	 */
	static void onSoundPoolFailure(final Throwable error) {
		Log.e(TAG, "Sound pool call failed", error);
	}

	/**
	 * Removes the sample from both tables only if present, so a second unload of the same id
	 * subtracts its bytes once; the pool unload itself goes through the worker.
	 */
	public synchronized void unload(final int sampleId) {
		loading.remove(sampleId);
		final Long bytes = pooledBytes.get(sampleId);
		if (bytes != null) {
			totalPooledBytes -= bytes;
			pooledBytes.remove(sampleId);
		}
		// wakes anything waiting for the pending loads to finish
		notifyAll();
		worker.unload(sampleId);
	}

	/**
	 * When no instance exists yet, only streamed sounds are paused, but the flag is still set so
	 * later plays see it.
	 */
	public static synchronized void pauseAll() {
		inBackground = true;
		final PooledSounds sounds = instance;
		if (sounds != null) {
			sounds.worker.autoPause();
		}
		StreamedSound.pauseAll();
	}

	public static synchronized void resumeAll() {
		inBackground = false;
		final PooledSounds sounds = instance;
		if (sounds != null) {
			sounds.worker.autoResume();
		}
		StreamedSound.resumeAll();
	}

	/**
	 * Ids start at 1 and are shared by every PooledSound of this pool, so a play id is unique
	 * across sounds and never equals the -1 that start returns for a gone sound.
	 */
	public synchronized long nextPlayId() {
		return nextPlayId++;
	}

	/** Waits at most `milliseconds` for the pending loads; true if none is left pending. */
	public boolean awaitLoading(final long milliseconds) {
		// The deadline is fixed once, so wakeups do not extend the wait: with 500 ms and a notify
		// after 200 ms, the next wait gets about 300 ms.
		final long deadline = SystemClock.uptimeMillis() + milliseconds;
		synchronized (this) {
			while (loading.size() > 0) {
				final long remaining = deadline - SystemClock.uptimeMillis();
				if (remaining <= 0) {
					break;
				}
				try {
					wait(remaining);
				} catch (final InterruptedException e) {
					// Keeps the interrupt flag set and reports the current state instead of
					// waiting further.
					Thread.currentThread().interrupt();
					return loading.size() == 0;
				}
			}
			return loading.size() == 0;
		}
	}

	/** Waits at most `milliseconds` for the pending loads, then logs what the pool holds. */
	public void finishLoading(final long milliseconds) {
		final long deadline = SystemClock.uptimeMillis() + milliseconds;
		synchronized (this) {
			while (loading.size() > 0) {
				final long remaining = deadline - SystemClock.uptimeMillis();
				if (remaining <= 0) {
					break;
				}
				try {
					wait(remaining);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					// An interrupt ends the wait without logging.
					return;
				}
			}
			// Rounds bytes to the nearest MB: 1572864 bytes plus 524288 gives 2097152, which
			// divides to 2.
			Log.i(TAG, "Sound pool: " + pooledBytes.size() + " sounds, "
				+ ((totalPooledBytes + MAX_POOLED_BYTES / 2) / MAX_POOLED_BYTES) + " MB decoded, " + loading.size()
				+ " still decoding; " + streamedSounds + " streamed");
		}
	}

	/**
	 * A file whose format reads as null is always pooled, with a size of 0. For example, a stereo
	 * file decoding to 2 MB is streamed, while a mono file decoding to 500 KB is pooled.
	 */
	public Sound newSound(final String path) {
		final SoundFileFormat format = SoundFileFormat.read(new File(path));
		if (format != null && (format.channels > 2 || format.decodedBytes() > MAX_POOLED_BYTES)) {
			synchronized (this) {
				streamedSounds++;
			}
			return new StreamedSound(this, path, format.seconds);
		}
		synchronized (this) {
			final int sampleId = pool.load(path, 1);
			final PooledSound sound = new PooledSound(this, sampleId);
			// SoundPool.load returns 0 when it cannot start loading; the sound is then failed at
			// once and never enters the pending table, so no waiter blocks on it.
			if (sampleId == 0) {
				sound.loaded(false);
			}
			else {
				loading.put(sampleId, sound);
				final long bytes = format != null ? format.decodedBytes() : 0;
				pooledBytes.put(sampleId, bytes);
				totalPooledBytes += bytes;
			}
			return sound;
		}
	}

	/** A sound decoded into the pool. Plays asked for before it has loaded are kept and started once it loads. */
	private static final class PooledSound implements Sound {
		private final PooledSounds owner;
		private final SoundStreamWorker worker;
		private final int sampleId;
		/**
		 * Plays by id in request order, so iteration in start and loaded meets the oldest play
		 * first.
		 */
		private final Map<Long, SoundStreamWorker.Stream> plays = new LinkedHashMap<>();
		/**
		 * ready means plays start at once; gone means disposed or failed to load, and start then
		 * returns -1.
		 */
		private boolean ready;
		private boolean gone;

		private PooledSound(final PooledSounds owner, final int sampleId) {
			this.owner = owner;
			worker = owner.worker;
			this.sampleId = sampleId;
		}

		@Override
		public void dispose() {
			synchronized (this) {
				if (gone && !ready) {
					plays.clear();
					return;
				}
				stop();
				gone = true;
				ready = false;
			}
			owner.unload(sampleId);
		}

		@Override
		public long loop() {
			return start(1, 1, 0, true);
		}

		@Override
		public long loop(final float volume) {
			return start(volume, 1, 0, true);
		}

		@Override
		public long loop(final float volume, final float pitch, final float pan) {
			return start(volume, pitch, pan, true);
		}

		@Override
		public synchronized void pause() {
			for (final SoundStreamWorker.Stream play : plays.values()) {
				worker.pause(play);
			}
		}

		@Override
		public synchronized void pause(final long id) {
			final SoundStreamWorker.Stream play = plays.get(id);
			if (play != null) {
				worker.pause(play);
			}
		}

		@Override
		public long play() {
			return start(1, 1, 0, false);
		}

		@Override
		public long play(final float volume) {
			return start(volume, 1, 0, false);
		}

		@Override
		public long play(final float volume, final float pitch, final float pan) {
			return start(volume, pitch, pan, false);
		}

		@Override
		public synchronized void resume() {
			for (final SoundStreamWorker.Stream play : plays.values()) {
				worker.resume(play);
			}
		}

		@Override
		public synchronized void resume(final long id) {
			final SoundStreamWorker.Stream play = plays.get(id);
			if (play != null) {
				worker.resume(play);
			}
		}

		@Override
		public synchronized void setLooping(final long id, final boolean looping) {
			final SoundStreamWorker.Stream play = plays.get(id);
			if (play != null) {
				worker.setLooping(play, looping);
			}
		}

		@Override
		public synchronized void setPan(final long id, final float pan, final float volume) {
			final SoundStreamWorker.Stream play = plays.get(id);
			if (play != null) {
				// Pan and volume are handed to the worker together.
				worker.setVolume(play, pan, volume);
			}
		}

		@Override
		public synchronized void setPitch(final long id, final float pitch) {
			final SoundStreamWorker.Stream play = plays.get(id);
			if (play != null) {
				worker.setPitch(play, pitch);
			}
		}

		@Override
		public synchronized void setVolume(final long id, final float volume) {
			// Volume alone is set with a centred pan of 0.
			setPan(id, 0, volume);
		}

		@Override
		public synchronized void stop() {
			for (final SoundStreamWorker.Stream play : plays.values()) {
				worker.stop(play);
			}
			plays.clear();
		}

		@Override
		public synchronized void stop(final long id) {
			// Removed from tracking first, so later calls with this id do nothing.
			final SoundStreamWorker.Stream play = plays.remove(id);
			if (play != null) {
				worker.stop(play);
			}
		}

		/**
		 * Callback given to the worker with each started play; it removes that play from tracking.
		 */
		private synchronized void forget(final long id) {
			plays.remove(id);
		}

		/** Called once the pool has finished loading the sample. Starts the plays asked for meanwhile, dropping
		 *  non-looping ones asked for too long ago; a failed load drops them all. */
		private synchronized void loaded(final boolean playable) {
			// A repeated callback, or one after dispose, changes nothing.
			if (gone || ready) {
				return;
			}
			if (!playable) {
				gone = true;
				plays.clear();
				return;
			}
			ready = true;
			final long now = SystemClock.uptimeMillis();
			for (final Iterator<Map.Entry<Long, SoundStreamWorker.Stream>> iterator = plays.entrySet()
				.iterator(); iterator.hasNext();) {
				final Map.Entry<Long, SoundStreamWorker.Stream> entry = iterator.next();
				final SoundStreamWorker.Stream play = entry.getValue();
				// With the 1000 ms limit, a one-shot asked for 1500 ms before the load completes
				// is dropped, while one asked for 400 ms before starts; looping plays always
				// start.
				if (!play.isLooping() && now - play.askedAt() > MAX_LATE_START_MILLIS) {
					iterator.remove();
					continue;
				}
				startStream(entry.getKey(), play);
			}
		}

		private void startStream(final long id, final SoundStreamWorker.Stream play) {
			worker.play(play, () -> forget(id));
		}

		/**
		 * Before the sample is ready the play is only recorded with its request time, and loaded
		 * starts it later.
		 */
		private long start(final float volume, final float pitch, final float pan, final boolean looping) {
			synchronized (this) {
				if (gone) {
					return -1;
				}
				final SoundStreamWorker.Stream play = new SoundStreamWorker.Stream(sampleId, volume, pitch, pan,
					looping, SystemClock.uptimeMillis());
				final long id = owner.nextPlayId();
				if (ready) {
					startStream(id, play);
				}
				plays.put(id, play);
				// past the limit, the oldest non-looping play is no longer tracked
				if (plays.size() > MAX_TRACKED_PLAYS) {
					for (final Iterator<SoundStreamWorker.Stream> iterator = plays.values().iterator();
							iterator.hasNext();) {
						// If every older play loops and the new one does not, the new play itself
						// is removed, though its id is still returned and, when ready, it has
						// already been started; if all plays loop, none is removed.
						if (!iterator.next().isLooping()) {
							iterator.remove();
							break;
						}
					}
				}
				return id;
			}
		}
	}
}
