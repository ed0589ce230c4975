package com.normerel.zalsalix.viewer5;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Runs every call to the sound backend on one daemon worker thread.
 * <p>
 * Callers on any thread enqueue commands; the worker executes them in FIFO
 * order (for example play, setPitch, then stop for one Stream), so the backend
 * is only ever touched from a single thread.
 */
public final class SoundStreamWorker {
	private final Backend backend;
	private final Thread thread;
	private final BooleanSupplier inBackground;
	private final LongSupplier clock;
	private final long maxLateStartMillis;
	private final Consumer<Throwable> errors;
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	public SoundStreamWorker(String threadName, Backend backend, BooleanSupplier inBackground, LongSupplier clock,
			long maxLateStartMillis, Consumer<Throwable> errors) {
		this.backend = backend;
		this.inBackground = inBackground;
		this.clock = clock;
		this.maxLateStartMillis = maxLateStartMillis;
		this.errors = errors;
		// It is a daemon thread, so it never keeps the JVM alive.
		thread = new Thread(this::run, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	/** Pauses a stream from worker thread context. */
	private void pauseOnThread(Stream stream) {
		int sound = stream.streamId;
		if (sound != 0) {
			backend.pause(sound);
		}
	}

	/**
	 * Starts a stream from worker thread context. A non-looping stream that would
	 * start more than the configured delay after it was asked for is dropped, and
	 * the failure callback runs instead.
	 */
	private void playOnThread(Stream stream, Runnable primaryFailed) {
		if (stream.cancelled) {
			return;
		}
		// Looping streams are exempt from the late-start limit. For example, with a 200 ms limit,
		// a one-shot asked for at 1000 and reached at 1250 is dropped.
		if (!stream.looping && clock.getAsLong() - stream.askedAt > maxLateStartMillis) {
			primaryFailed.run();
			return;
		}
		// A loop count of -1 repeats forever and 0 plays once.
		int sound = backend.play(stream.sampleId, left(stream), right(stream), stream.looping ? -1 : 0, stream.pitch);
		if (sound == 0) {
			primaryFailed.run();
			return;
		}
		stream.streamId = sound;
		// pause() or stop() called before play() set only the flag and queued no command, so the
		// flags are applied here once an id exists.
		if (stream.cancelled) {
			backend.stop(sound);
		} else if (stream.paused) {
			backend.pause(sound);
		} else if (inBackground.getAsBoolean()) {
			backend.autoPause();
		}
	}

	/** Resumes a stream from worker thread context. */
	private void resumeOnThread(Stream stream) {
		int sound = stream.streamId;
		if (sound != 0) {
			backend.resume(sound);
		}
	}

	/** Applies looping from worker thread context. */
	private void setLoopingOnThread(Stream stream) {
		int sound = stream.streamId;
		if (sound != 0) {
			backend.setLoop(sound, stream.looping ? -1 : 0);
		}
	}

	/** Applies pitch from worker thread context. */
	private void setPitchOnThread(Stream stream) {
		// The flag is cleared before the pitch is read, so a setPitch() that arrives after this
		// point queues a new update instead of being lost.
		stream.rateQueued = false;
		int sound = stream.streamId;
		if (sound != 0) {
			backend.setRate(sound, stream.pitch);
		}
	}

	/** Applies pan and volume from worker thread context. */
	private void setVolumeOnThread(Stream stream) {
		// The flag is cleared before pan and volume are read, for the same reason as in
		// setPitchOnThread.
		stream.volumeQueued = false;
		int sound = stream.streamId;
		if (sound != 0) {
			backend.setVolume(sound, left(stream), right(stream));
		}
	}

	/** Stops a stream from worker thread context. */
	private void stopOnThread(Stream stream) {
		int sound = stream.streamId;
		if (sound != 0) {
			backend.stop(sound);
		}
	}

	/** Unloads a sample from worker thread context. */
	private void unloadOnThread(int sampleId) {
		backend.unload(sampleId);
	}

	/** Converts a normalized pan value into the left playback channel gain. */
	private static float left(Stream stream) {
		// Center keeps both channels at full volume.
		return stream.pan > 0f ? stream.volume * (1f - stream.pan) : stream.volume;
	}

	/** Converts a normalized pan value into the right playback channel gain. */
	private static float right(Stream stream) {
		// Example: volume 1 and pan -0.5 give left 1 and right 0.5, while pan 0.5 gives left 0.5
		// and right 1.
		return stream.pan < 0f ? stream.volume * (stream.pan + 1f) : stream.volume;
	}

	/** Worker loop; a failing command is reported and does not stop the loop. */
	private void run() {
		while (true) {
			try {
				queue.take().run();
			} catch (InterruptedException ignored) {
				// shutdown() interrupts this thread from inside a command, so the next take()
				// throws and the loop ends. Commands queued after shutdown() never run.
				Thread.currentThread().interrupt();
				return;
			} catch (RuntimeException e) {
				// Only RuntimeExceptions are caught, so an Error ends the worker.
				errors.accept(e);
			}
		}
	}

	/** Queues a backend auto-pause, ordered with the other commands. */
	public void autoPause() {
		queue.add(backend::autoPause);
	}

	/** Queues a backend auto-resume, ordered with the other commands. */
	public void autoResume() {
		queue.add(backend::autoResume);
	}

	/**
	 * Waits until every command queued before this call has run, or until the
	 * timeout elapses.
	 *
	 * @return whether the queued commands finished in time
	 */
	public boolean await(long timeoutMillis) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// FIFO order means the latch counts down only after every earlier command. The call
		// returns false if it times out or the worker has already ended.
		queue.add(done::countDown);
		return done.await(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void pause(Stream stream) {
		stream.paused = true;
		if (stream.submitted) {
			queue.add(() -> pauseOnThread(stream));
		}
	}

	public void play(Stream stream, Runnable primaryFailed) {
		// This must be set before enqueuing, so commands issued after play() are queued behind it
		// and are not folded into flags.
		stream.submitted = true;
		queue.add(() -> playOnThread(stream, primaryFailed));
	}

	public void resume(Stream stream) {
		stream.paused = false;
		if (stream.submitted) {
			queue.add(() -> resumeOnThread(stream));
		}
	}

	public void setLooping(Stream stream, boolean looping) {
		stream.looping = looping;
		if (stream.submitted) {
			queue.add(() -> setLoopingOnThread(stream));
		}
	}

	public void setPitch(Stream stream, float pitch) {
		stream.pitch = pitch;
		// At most one pending rate update per stream; it applies the latest pitch.
		if (stream.submitted && !stream.rateQueued) {
			stream.rateQueued = true;
			queue.add(() -> setPitchOnThread(stream));
		}
	}

	public void setVolume(Stream stream, float pan, float volume) {
		stream.pan = pan;
		stream.volume = volume;
		// Likewise at most one pending volume update per stream.
		if (stream.submitted && !stream.volumeQueued) {
			stream.volumeQueued = true;
			queue.add(() -> setVolumeOnThread(stream));
		}
	}

	/** Ends the worker once the commands queued before this call have run. */
	public void shutdown() {
		queue.add(thread::interrupt);
	}

	public void stop(Stream stream) {
		stream.cancelled = true;
		if (stream.submitted) {
			queue.add(() -> stopOnThread(stream));
		}
	}

	/** Unloads a sample from worker thread context. */
	public void unload(int sampleId) {
		queue.add(() -> unloadOnThread(sampleId));
	}

	public interface Backend {
		void autoPause();

		void autoResume();

		void pause(int soundId);

		int play(int sampleId, float left, float right, int loop, float pitch);

		void resume(int soundId);

		void setLoop(int soundId, int loop);

		void setRate(int soundId, float pitch);

		void setVolume(int soundId, float left, float right);

		void stop(int soundId);

		void unload(int sampleId);
	}

	/** State of one requested playback. Only the worker writes streamId. */
	public static final class Stream {
		private final long askedAt;
		private final int sampleId;
		private volatile float volume;
		private volatile float pitch;
		private volatile float pan;
		private volatile boolean looping;
		private volatile boolean cancelled;
		private volatile boolean paused;
		private volatile boolean submitted;
		private volatile boolean rateQueued;
		private volatile boolean volumeQueued;
		private volatile int streamId;

		public Stream(int sampleId, float volume, float pitch, float pan, boolean looping, long askedAt) {
			this.sampleId = sampleId;
			this.volume = volume;
			this.pitch = pitch;
			this.pan = pan;
			this.looping = looping;
			this.askedAt = askedAt;
		}

		public long askedAt() {
			return askedAt;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isLooping() {
			return looping;
		}

		public boolean isPaused() {
			return paused;
		}

		public float pan() {
			return pan;
		}

		public float pitch() {
			return pitch;
		}

		public int streamId() {
			return streamId;
		}

		public float volume() {
			return volume;
		}
	}
}
