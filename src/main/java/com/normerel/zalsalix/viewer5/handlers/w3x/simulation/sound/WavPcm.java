/*
 * Converts WAV bytes to 16-bit PCM in one pass. toPcm16 walks the RIFF chunks to find the format
 * and the samples, then reads the format fields. It returns the input unchanged when it is already
 * plain 16-bit PCM. Otherwise it writes a 44-byte header followed by each sample narrowed by
 * pcmSample or floatSample. All byte access goes through the small little-endian helpers, which do
 * not check bounds, so callers keep offsets inside the array.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import java.io.IOException;

/**
 * Turns a RIFF/WAVE file into one of 16-bit PCM, the form that every platform
 * player and the speech envelope read.
 *
 * <p>
 * Integer PCM of 8 to 32 bits, 32- and 64-bit float and their extensible forms
 * are converted, keeping the channels and the sample rate; other encodings are
 * refused.
 */
public final class WavPcm {
	private static final int PCM = 1;
	private static final int IEEE_FLOAT = 3;
	private static final int EXTENSIBLE = 0xFFFE;
	/**
	 * 12 bytes of RIFF and WAVE heading, 24 for the fmt chunk with its 8-byte head, and 8 for the
	 * data chunk head.
	 */
	private static final int HEADER_SIZE = 44;

	private WavPcm() {
	}

	/**
	 * A 16-bit PCM WAV of the same sound: the bytes themselves when they already
	 * are, otherwise a new file with a 44-byte header.
	 *
	 * @throws IOException when the bytes are not RIFF/WAVE, lack a fmt or data
	 *                     chunk, or hold an encoding that is not converted
	 */
	public static byte[] toPcm16(final byte[] wav) throws IOException {
		// The first twelve bytes are the RIFF tag, the size and the WAVE tag, and the chunks start
		// after them.
		if ((wav.length < 12) || !is(wav, 0, "RIFF") || !is(wav, 8, "WAVE")) {
			throw new IOException("Not a RIFF/WAVE file");
		}
		int fmt = -1;
		long fmtSize = 0;
		int data = -1;
		int dataLength = 0;
		// Declared as a long, so that a chunk size near 4 GiB cannot wrap the index to a smaller
		// offset; the loop simply ends once the index passes the array length.
		long index = 12;
		while ((index + 8) <= wav.length) {
			final int chunk = (int) index;
			// Chunk sizes are unsigned 32-bit values, so the mask keeps a size above 2^31 from
			// reading as negative and moving the index backwards.
			final long size = intLE(wav, chunk + 4) & 0xFFFFFFFFL;
			// A later fmt chunk replaces an earlier one, while only the first data chunk is kept.
			if (is(wav, chunk, "fmt ")) {
				fmt = chunk + 8;
				fmtSize = size;
			}
			else if (is(wav, chunk, "data") && (data < 0)) {
				data = chunk + 8;
				// A cut-off data chunk keeps what is there.
				dataLength = (int) Math.min(size, wav.length - data);
			}
			// Odd-sized chunks carry one pad byte.
			index += 8 + size + (size & 1);
		}
		// All the fields read below lie in the first 16 bytes of fmt, so both its declared size
		// and the array must reach that far.
		if ((fmt < 0) || (fmtSize < 16) || ((fmt + 16) > wav.length) || (data < 0)) {
			throw new IOException("No fmt or data chunk");
		}
		// The fields are at these offsets in fmt: tag 0, channels 2, rate 4, block align 12, bits
		// 14.
		int encoding = shortLE(wav, fmt);
		final int channels = shortLE(wav, fmt + 2);
		final int sampleRate = intLE(wav, fmt + 4);
		final int blockAlign = shortLE(wav, fmt + 12);
		final int bits = shortLE(wav, fmt + 14);
		// An extensible header names its real encoding only in the 40-byte form. A shorter one
		// keeps tag 0xFFFE, which the supported check below refuses.
		if ((encoding == EXTENSIBLE) && (fmtSize >= 40) && ((fmt + 26) <= wav.length)) {
			// The sub-format GUID starts at 24 and begins with the plain encoding tag.
			encoding = shortLE(wav, fmt + 24);
		}
		// blockAlign must hold at least one byte per channel, so container is at least 1.
		if ((channels < 1) || (sampleRate < 1) || (blockAlign < channels)) {
			throw new IOException("Bad WAV format: " + channels + " channels, " + sampleRate + " Hz");
		}
		// Bytes each sample takes, which may be more than its bits need.
		final int container = blockAlign / channels;
		// Reads the tag again, so an extensible 16-bit PCM file is still rewritten with the plain
		// tag-1 header.
		if ((encoding == PCM) && (bits == 16) && (container == 2) && (shortLE(wav, fmt) == PCM)) {
			return wav;
		}
		final boolean supported = (encoding == PCM) ? (container <= 4)
				: ((encoding == IEEE_FLOAT) && ((container == 4) || (container == 8)));
		if (!supported) {
			throw new IOException("Unsupported WAV encoding " + encoding + " at " + bits + " bits");
		}
		// Trailing bytes short of a whole frame are dropped: 1001 data bytes at blockAlign 4 give
		// 250 frames.
		final int frames = dataLength / blockAlign;
		final int pcmLength = frames * channels * 2;
		final byte[] out = new byte[HEADER_SIZE + pcmLength];
		put(out, 0, "RIFF");
		// The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the
		// samples.
		putIntLE(out, 4, 36 + pcmLength);
		put(out, 8, "WAVEfmt ");
		putIntLE(out, 16, 16);
		putShortLE(out, 20, PCM);
		putShortLE(out, 22, channels);
		putIntLE(out, 24, sampleRate);
		// The byte rate for 16-bit output is 2 bytes per channel per sample, so 44100 Hz stereo
		// gives 176400.
		putIntLE(out, 28, sampleRate * channels * 2);
		putShortLE(out, 32, channels * 2);
		putShortLE(out, 34, 16);
		put(out, 36, "data");
		putIntLE(out, 40, pcmLength);
		int target = HEADER_SIZE;
		for (int frame = 0; frame < frames; frame++) {
			for (int channel = 0; channel < channels; channel++) {
				// Each sample is read at the start of its own container slot, so padding within a
				// frame is skipped.
				final int at = data + (frame * blockAlign) + (channel * container);
				putShortLE(out, target, (encoding == PCM) ? pcmSample(wav, at, container) : floatSample(wav, at, container));
				target += 2;
			}
		}
		return out;
	}

	/** The top 16 bits of a little-endian integer sample; 8-bit samples are unsigned. */
	private static int pcmSample(final byte[] wav, final int at, final int container) {
		if (container == 1) {
			// 0x80 is silence, so 0 becomes -32768 and 0xFF becomes 32512.
			return ((wav[at] & 0xFF) - 128) << 8;
		}
		// Wider containers keep their two most significant bytes, which are the last two in
		// little-endian order, so a 24-bit sample stored as 56 34 12 gives 0x1234. The sign
		// carries into the int, and putShortLE keeps only the low 16 bits.
		return (wav[(at + container) - 2] & 0xFF) | (wav[(at + container) - 1] << 8);
	}

	/** A float sample scaled to 16 bits; values outside -1 to 1 are clipped. */
	private static int floatSample(final byte[] wav, final int at, final int container) {
		// A 64-bit float is rebuilt from two little-endian ints. The low int is masked so that its
		// sign bit does not spill into the high half.
		final double value = container == 4 ? Float.intBitsToFloat(intLE(wav, at))
				: Double.longBitsToDouble((intLE(wav, at) & 0xFFFFFFFFL) | ((long) intLE(wav, at + 4) << 32));
		// 1.0 gives 32767 and -1.0 gives -32767; a NaN sample comes out as 0, because Math.round
		// of NaN is 0.
		return (int) Math.round(Math.max(-1.0, Math.min(1.0, value)) * 32767);
	}

	private static boolean is(final byte[] bytes, final int at, final String fourCC) {
		for (int i = 0; i < 4; i++) {
			// Compares bytes with chars; the tags are ASCII, so a byte with its high bit set never
			// matches.
			if (bytes[at + i] != fourCC.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int shortLE(final byte[] bytes, final int at) {
		return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8);
	}

	private static int intLE(final byte[] bytes, final int at) {
		return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8) | ((bytes[at + 2] & 0xFF) << 16)
				| ((bytes[at + 3] & 0xFF) << 24);
	}

	private static void put(final byte[] bytes, final int at, final String text) {
		for (int i = 0; i < text.length(); i++) {
			bytes[at + i] = (byte) text.charAt(i);
		}
	}

	private static void putShortLE(final byte[] bytes, final int at, final int value) {
		bytes[at] = (byte) value;
		// Only the low 16 bits are written; higher bits and any sign extension are dropped.
		bytes[at + 1] = (byte) (value >> 8);
	}

	private static void putIntLE(final byte[] bytes, final int at, final int value) {
		putShortLE(bytes, at, value);
		putShortLE(bytes, at + 2, value >> 16);
	}
}
