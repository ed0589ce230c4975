package com.normerel.zalsalix.parsers.facefx;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.WavPcm;

import java.io.IOException;
import java.util.Arrays;

/**
 * A coarse amplitude track of a cue's own audio, sampled every {@link #STEP}
 * seconds. Fast rise, slower fall, and gate-floored so real silences read 0.
 */
public final class SpeechEnvelope {
	/** Spacing of the level samples. */
	public static final float STEP = 0.025f;
	/** Decode rises fast... */
	private static final float RISE = 0.6f;
	/** ...and falls slower, so held peaks join across short gaps. */
	private static final float FALL = 0.3f;
	/** The silence gate after normalization. */
	private static final float GATE = 0.08f;

	private final float[] levels;

	private SpeechEnvelope(final float[] levels) {
		this.levels = levels;
	}

	/**
	 * Decodes WAV bytes into an envelope, or null when the bytes are not
	 * decodable PCM.
	 */
	public static SpeechEnvelope ofWav(final byte[] wav) {
		try {
			final byte[] pcm = WavPcm.toPcm16(wav);
			// Chunk scanning starts after the 12-byte RIFF header.
			int index = 12;
			int channels = 0;
			int sampleRate = 0;
			while (index + 8 <= pcm.length) {
				final int size = (pcm[index + 4] & 0xFF) | ((pcm[index + 5] & 0xFF) << 8) | ((pcm[index + 6] & 0xFF) << 16)
						| ((pcm[index + 7] & 0xFF) << 24);
				if ((pcm[index] == 'f') && (pcm[index + 1] == 'm') && (pcm[index + 2] == 't')) {
					// Within the chunk, channels are at offset 10 and the sample rate at offset
					// 12.
					channels = (pcm[index + 10] & 0xFF) | ((pcm[index + 11] & 0xFF) << 8);
					sampleRate = (pcm[index + 12] & 0xFF) | ((pcm[index + 13] & 0xFF) << 8)
							| ((pcm[index + 14] & 0xFF) << 16) | ((pcm[index + 15] & 0xFF) << 24);
				} else if ((pcm[index] == 'd') && (pcm[index + 1] == 'a') && (pcm[index + 2] == 't')) {
					final byte[] data = Arrays.copyOfRange(pcm, index + 8,
							(int) Math.min(pcm.length, index + 8L + Math.max(0, size)));
					// If the data chunk comes before fmt, channels is still 0 and ofPcm16 returns
					// null.
					return ofPcm16(data, data.length, channels, sampleRate);
				}
				// Odd-sized chunks carry one pad byte.
				index += size + 8 + (size & 1);
			}
		}
		catch (final IOException | RuntimeException undecodable) {
			return null;
		}
		return null;
	}

	/**
	 * Builds an envelope from interleaved PCM-16 LE frames, or null when the
	 * bytes hold no usable signal at all.
	 */
	public static SpeechEnvelope ofPcm16(final byte[] data, final int length, final int channels,
			final int sampleRate) {
		if ((data == null) || (channels < 1) || (sampleRate < 1)) {
			return null;
		}
		final int usable = Math.min(length, data.length);
		final int frames = usable / (2 * channels);
		// For example, 44100 Hz gives 1102.5, which rounds to 1103 frames per step.
		final int window = Math.max(1, Math.round(sampleRate * STEP));
		// Trailing frames short of a full window are dropped, so the duration rounds down.
		final int steps = frames / window;
		// At least two steps are needed to interpolate between levels.
		if (steps < 2) {
			return null;
		}
		final float[] raw = new float[steps];
		for (int step = 0; step < steps; step++) {
			double sum = 0;
			for (int frame = step * window; frame < (step + 1) * window; frame++) {
				// mix the channels down before squaring
				double mixed = 0;
				for (int channel = 0; channel < channels; channel++) {
					final int offset = 2 * (frame * channels + channel);
					// The low byte is masked. The sign comes from the high byte, and the short
					// cast keeps 16 bits.
					mixed += (double) ((short) (data[offset] & 0xFF | data[offset + 1] << 8));
				}
				final double sample = mixed / (channels * 32768.0);
				sum += sample * sample;
			}
			raw[step] = (float) Math.sqrt(sum / window);
		}
		// Normalize to a high percentile, so a single spike does not set the peak
		final float[] sorted = raw.clone();
		Arrays.sort(sorted);
		// For example, with 100 steps the peak is sorted[92].
		final float peak = sorted[Math.min(steps - 1, (int) (steps * 0.92f))];
		if (peak <= 1e-4f) {
			return null; // silent
		}
		final float[] levels = new float[steps];
		float smoothed = 0;
		for (int step = 0; step < steps; step++) {
			final float normalized = Math.min(1f, raw[step] / peak);
			// The exponent lifts mid levels: 0.5 becomes about 0.574.
			final float target = (normalized < GATE) ? 0f : (float) Math.pow(normalized, 0.8);
			// Rising from 0 toward 1 gives 0.6, then 0.84.
			smoothed += (target - smoothed) * ((target > smoothed) ? RISE : FALL);
			levels[step] = smoothed;
		}
		return new SpeechEnvelope(levels);
	}

	/** The cue's own duration. */
	public float duration() {
		return levels.length * STEP;
	}

	/**
	 * The envelope level at a cue-local time, linearly interpolated with a half-
	 * step lead.
	 */
	public float level(final float seconds) {
		// Sample i is centred at (i + 0.5) * STEP. At 0 seconds the result is half of levels[0],
		// and before -STEP/2 it is 0.
		final float position = seconds / STEP - 0.5f;
		if (position <= 0) {
			return levels[0] * Math.max(0f, position + 1f); // fade in over the lead
		}
		final int low = (int) position;
		// Past the end, the last level is held.
		if (low >= (levels.length - 1)) {
			return levels[levels.length - 1];
		}
		final float fraction = position - low;
		return levels[low] + ((levels[low + 1] - levels[low]) * fraction);
	}
}
