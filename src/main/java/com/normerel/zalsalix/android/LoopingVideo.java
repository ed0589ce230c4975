package com.normerel.zalsalix.android;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a {@code .webm} loop onto a {@link Surface} by hand, decoding with
 * {@link MediaCodec} and pacing the frames on a monotonic clock.
 */
final class LoopingVideo extends Thread {

	interface Listener {
		/** Frames are visible on the surface. */
		void started();

		/** Decoding cannot continue. */
		void failed(final Exception error);
	}

	private static final String TAG = "Zalsalix";

	/** How far a frame may fall behind the clock before the timeline is re-anchored. */
	private static final long RESYNC_MILLIS = 250L;
	/** How long to wait for a decoder buffer. */
	private static final long POLL_MICROS = 5_000L;
	/**
	 * Clips whose loop ends before their last frame, by name without
	 * {@code .webm}: the expected frame count, then the index of the frame
	 * whose time ends the loop.
	 */
	private static final Map<String, int[]> LOOP_FRAMES = new HashMap<>();

	static {
		LOOP_FRAMES.put("roc_nightelf_sd", new int[] { 296, 272 }); // {frame count, loop end frame}
		LOOP_FRAMES.put("mainmenu", new int[] { 302, 297 });
	}

	private final File file;
	private final Surface surface;
	private final Listener listener;

	private volatile boolean cancelled;

	private int width;
	private int height;

	/**
	 * Runs on its own daemon thread so the process can still exit while the clip loops.
	 */
	public LoopingVideo(final File file, final Surface surface, final Listener listener) {
		super("BackdropVideo");
		this.file = file;
		this.surface = surface;
		this.listener = listener;
		setDaemon(true);
	}

	public int width() { return width; }

	public int height() { return height; }

	/** Stop decoding. Waits up to a second for the thread to finish. */
	public void cancel() {
		cancelled = true;
		interrupt();
		// Joining from the decoder thread itself would just wait out the full second, since the
		// thread is still alive.
		if (Thread.currentThread() != this) {
			try {
				join(1_000);
			} catch (final InterruptedException ignored) {
				// Keep the caller's interrupt status instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void run() {
		final MediaExtractor extractor = new MediaExtractor();
		MediaCodec codec = null;
		try {
			extractor.setDataSource(file.getAbsolutePath());
			MediaFormat format = null;
			int trackIndex = -1;
			for (int track = 0; track < extractor.getTrackCount(); track++) {
				final MediaFormat candidate = extractor.getTrackFormat(track);
				final String mimeString = candidate.getString(MediaFormat.KEY_MIME);
				if ((mimeString != null) && mimeString.startsWith("video/")) {
					trackIndex = track;
					format = candidate;
					break;
				}
			}
			if (format == null) {
				throw new IOException("No video track in " + file.getName());
			}
			extractor.selectTrack(trackIndex);

			width = format.getInteger(MediaFormat.KEY_WIDTH);
			height = format.getInteger(MediaFormat.KEY_HEIGHT);

			final long[] times = sampleTimes(extractor);
			// The frame gap below divides by the count minus one, so at least two frames are
			// needed.
			if (times.length < 2) {
				throw new IOException("Too few frames in " + file.getName());
			}
			// The average spacing between frames. By default the loop ends one gap after the last
			// frame: 11 frames at 0, 40000, ..., 400000 µs give a gap of 40000 and a loop of
			// 440000.
			final long frameGap = (times[times.length - 1] - times[0]) / (times.length - 1);
			long loop = times[times.length - 1] + frameGap;
			final String mmp = file.getName().replaceFirst("[.]webm$", "");
			final int[] truncation = LOOP_FRAMES.get(mmp);
			// The loop is cut short only when the clip has exactly the expected frame count. Any
			// other count keeps the full length.
			if ((truncation != null) && (truncation[0] == times.length)) {
				loop = times[truncation[1]];
			}

			// Collecting the sample times ran the extractor to the end, so rewind before feeding
			// the decoder.
			extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			// Leave the frame rate out of the decoder lookup.
			format.removeKey(MediaFormat.KEY_FRAME_RATE);
			final String decoderName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format);
			if (decoderName == null) {
				throw new IOException("No decoder for " + format);
			}
			codec = MediaCodec.createByCodecName(decoderName);
			codec.configure(format, surface, null, 0);
			codec.start();

			loop(extractor, codec, loop);
		} catch (final InterruptedException ignored) {
			// cancelled
		} catch (final IOException | RuntimeException error) {
			// Errors raised after cancel() are not reported.
			if (!cancelled) {
				listener.failed(error);
			}
		} finally {
			if (codec != null) {
				// A failing stop is only logged, so the codec and extractor are still released.
				try {
					codec.stop();
				} catch (final RuntimeException error) {
					Log.w(TAG, "Unable to stop the backdrop decoder", error);
				}
				codec.release();
			}
			extractor.release();
		}
	}

	private void loop(final MediaExtractor extractor, final MediaCodec codec, final long loop)
			throws InterruptedException {
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean started = false;
		// Index of an input buffer that was dequeued but not yet filled. It is kept across passes
		// instead of being dequeued again.
		int pending = -1;
		long anchor = -1;
		long elapsing = 0;

		while (!cancelled) {
			if (pending < 0) {
				pending = codec.dequeueInputBuffer(POLL_MICROS);
			}
			if (pending >= 0) {
				long timeMicros = extractor.getSampleTime();
				// At the end of the track or at the loop point, rewind and add one loop to later
				// timestamps so presentation times keep rising. With a 440000 µs loop, the second
				// pass's first frame is queued at 440000.
				if ((timeMicros < 0) || (timeMicros >= loop)) {
					extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					elapsing += loop;
					timeMicros = extractor.getSampleTime();
				}
				final ByteBuffer buffer = codec.getInputBuffer(pending);
				final int size = extractor.readSampleData(buffer, 0);
				// No sample at this position: rewind and keep the same input buffer for the next
				// pass.
				if (size < 0) {
					extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					elapsing += loop;
				}
				else {
					codec.queueInputBuffer(pending, 0, size, timeMicros + elapsing, 0);
					extractor.advance();
					pending = -1;
				}
			}

			final int frame = codec.dequeueOutputBuffer(info, POLL_MICROS);
			if (frame < 0) {
				continue;
			}
			// Buffers that carry no data go back to the codec without being drawn.
			if (info.size <= 0) {
				codec.releaseOutputBuffer(frame, false);
				continue;
			}
			final long now = SystemClock.elapsedRealtime();
			// Tie presentation time to the clock at the first frame, and again whenever a frame is
			// more than 250 ms late. After a stall, playback then resumes at normal pace instead
			// of rushing through the late frames.
			if ((anchor < 0) || (((info.presentationTimeUs / 1_000L) + anchor) < (now - RESYNC_MILLIS))) {
				anchor = now - (info.presentationTimeUs / 1_000L);
			}
			final long wait = (anchor + (info.presentationTimeUs / 1_000L)) - now;
			if (wait > 0) {
				Thread.sleep(wait);
			}
			codec.releaseOutputBuffer(frame, true);
			// Reported once, after the first frame is released to the surface.
			if (!started) {
				started = true;
				listener.started();
			}
		}
	}

	/** Reads every sample time of the selected track, from the current position on. */
	private static long[] sampleTimes(final MediaExtractor extractor) {
		long[] times = new long[512];
		int count = 0;
		while (extractor.getSampleTime() >= 0) {
			if (count == times.length) {
				// Double the capacity when the array is full.
				times = Arrays.copyOf(times, count << 1);
			}
			times[count++] = extractor.getSampleTime();
			if (!extractor.advance()) {
				break;
			}
		}
		return Arrays.copyOf(times, count);
	}
}
