package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.normerel.zalsalix.datasources.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a sound file's length out of its headers, without decoding the audio.
 *
 * <p>
 * WAV, Ogg (Vorbis and Opus), FLAC and MPEG audio are recognised; anything that cannot be measured
 * is reported as lasting 0 seconds.
 */
public final class SoundFileDuration {
	/** How many bytes are scanned for a frame sync before giving up. */
	private static final int MAX_RESYNC_BYTES = 64 * 1024;
	/** MPEG 1 bitrates in kbit/s, indexed [layer - 1][bitrate index]. */
	private static final int[][] MPEG1_BITRATES = {
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } };
	/** MPEG 2 and 2.5 bitrates in kbit/s, indexed [layer - 1][bitrate index]. */
	private static final int[][] MPEG2_BITRATES = {
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	private static final int[] MPEG1_SAMPLE_RATES = { 44100, 48000, 32000 };

	private SoundFileDuration() {
	}

	/** Whether {@code tag} occurs within the first {@code length} bytes, looking at no more than 64. */
	private static boolean contains(final byte[] bytes, final int length, final String tag) {
		// The loop reads bytes i to i + 3, so last keeps it within the bytes that were read. With
		// length 100, last is 60 and no byte past 63 is looked at. With fewer than 4 bytes, last
		// is negative and nothing matches.
		final int last = Math.min(length, 64) - 4;
		for (int i = 0; i <= last; i++) {
			if (bytes[i] == tag.charAt(0) && bytes[i + 1] == tag.charAt(1) && bytes[i + 2] == tag.charAt(2)
					&& bytes[i + 3] == tag.charAt(3)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The length of the frame starting at {@code header}, which must hold at least 4 bytes.
	 *
	 * @return 0 if this is not a frame header
	 */
	public static int frameLength(final byte[] header) {
		// A frame sync is 11 set bits: all of byte 0 and the top 3 bits of byte 1.
		if ((header[0] & 0xFF) != 0xFF || (header[1] & 0xE0) != 0xE0) {
			return 0;
		}
		final int version = version(header);
		final int layer = layer(header);
		final int bitrateIndex = (header[2] >> 4) & 0xF;
		final int sampleRate = frameSampleRate(header);
		// Bitrate index 0 (free format) and 15 are not measured, and neither is a reserved
		// version, layer or rate. All of these give 0.
		if (version < 0 || layer < 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRate <= 0) {
			return 0;
		}
		final int padding = (header[2] >> 1) & 1;
		final int bitrate = version == 3 ? MPEG1_BITRATES[layer - 1][bitrateIndex]
				: MPEG2_BITRATES[layer - 1][bitrateIndex];
		// Example: MPEG 1 layer 3 at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417
		// bytes, or 418 with padding.
		final int bitsPerSecond = bitrate * 1000;
		if (layer == 1) {
			// Layer 1's slots are 4 bytes, not byte-sized.
			return (12 * bitsPerSecond / sampleRate + padding) * 4;
		}
		// MPEG 2 and 2.5 layer 3 frames hold half as many samples.
		return (layer == 3 && version != 3 ? 72 : 144) * bitsPerSecond / sampleRate + padding;
	}

	private static int frameSampleRate(final byte[] header) {
		// Index 3 is reserved.
		final int index = (header[2] >> 2) & 0x3;
		if (index == 3) {
			return -1;
		}
		final int version = version(header);
		final int rate = MPEG1_SAMPLE_RATES[index];
		if (version == 3) {
			return rate;
		}
		// MPEG 2 halves the MPEG 1 rate and MPEG 2.5 quarters it, so index 0 gives 22050 or 11025.
		return version == 2 ? rate / 2 : rate / 4;
	}

	private static int intLE(final byte[] bytes, final int at) {
		return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8) | ((bytes[at + 2] & 0xFF) << 16)
				| ((bytes[at + 3] & 0xFF) << 24);
	}

	private static boolean is(final byte[] bytes, final String fourCC) {
		for (int i = 0; i < 4; i++) {
			if (bytes[i] != fourCC.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int layer(final byte[] header) {
		final int bits = (header[1] >> 1) & 0x3;
		// Bits 3, 2 and 1 stand for layers 1, 2 and 3; 0 is reserved.
		return bits == 0 ? -1 : 4 - bits;
	}

	private static long longLE(final byte[] bytes, final int at) {
		// The low word is masked so its sign bit cannot spread into the high word.
		return intLE(bytes, at) & 0xFFFFFFFFL | ((long) intLE(bytes, at + 4) << 32);
	}

	/**
	 * The length of a sound file in seconds, or 0 if it cannot be measured.
	 */
	public static float read(final InputStream stream) throws IOException {
		final Reader in = new Reader(stream);
		final byte[] tag = new byte[4];
		if (in.readUpTo(tag, 4) < 4) {
			return 0;
		}
		if (is(tag, "RIFF")) {
			return readWav(in);
		}
		if (is(tag, "OggS")) {
			return readOgg(in, tag);
		}
		if (tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3') {
			// Skip an ID3v2 tag in front of the audio.
			final byte[] rest = new byte[6];
			in.readFully(rest);
			// rest holds bytes 4 to 9 of the 10-byte tag header, so rest[1] is the flags. The size
			// is syncsafe, 7 bits per byte: 00 00 02 01 gives 2 * 128 + 1 = 257.
			final int flags = rest[1];
			final int size = ((rest[2] & 0x7F) << 21) | ((rest[3] & 0x7F) << 14) | ((rest[4] & 0x7F) << 7)
					| (rest[5] & 0x7F);
			// A footer adds another 10 bytes.
			in.skipFully((flags & 0x10) != 0 ? size + 10 : size);
			// The 4 bytes after the tag are checked again, so a FLAC file with an ID3 tag in front
			// is still recognised.
			if (in.readUpTo(tag, 4) < 4) {
				return 0;
			}
		}
		if (is(tag, "fLaC")) {
			return readFlac(in);
		}
		// Anything else is scanned as MPEG audio.
		return readMp3(in, tag);
	}

	private static float readFlac(final Reader in) throws IOException {
		final byte[] meta = new byte[4];
		in.readFully(meta);
		// Block type 0 is STREAMINFO, which a FLAC file is required to have first.
		if ((meta[0] & 0x7F) != 0) {
			return 0;
		}
		final byte[] info = new byte[18];
		in.readFully(info);
		// Bytes 10-17 hold the sample rate in 20 bits and the total samples in 36.
		final int sampleRate = ((info[10] & 0xFF) << 12) | ((info[11] & 0xFF) << 4) | ((info[12] & 0xF0) >> 4);
		// The top bits are widened to long so the 36-bit count cannot overflow an int or go
		// negative. Example: 441000 samples at 44100 Hz gives 10 seconds.
		final long totalSamples = ((long) (info[13] & 0x0F) << 32) | ((long) (info[14] & 0xFF) << 24)
				| ((info[15] & 0xFF) << 16) | ((info[16] & 0xFF) << 8) | (info[17] & 0xFF);
		if (sampleRate <= 0) {
			return 0;
		}
		return (float) totalSamples / sampleRate;
	}

	private static float readMp3(final Reader in, final byte[] firstHeader) throws IOException {
		// A copy, so sliding the window does not overwrite the caller's array.
		final byte[] header = firstHeader.clone();
		long samples = 0;
		int sampleRate = 0;
		int skipped = 0;
		boolean first = true;
		for (;;) {
			final int length = frameLength(header);
			if (length <= 0) {
				// Not a frame header: stop at an ID3v1 tag, otherwise slide forward one byte.
				if (header[0] == 'T' && header[1] == 'A' && header[2] == 'G') {
					break;
				}
				// skipped is reset at every frame, so the limit applies to each gap between
				// frames, not to the whole file.
				if (++skipped > MAX_RESYNC_BYTES) {
					break;
				}
				System.arraycopy(header, 1, header, 0, 3);
				final int next = in.read();
				if (next < 0) {
					break;
				}
				header[3] = (byte) next;
				continue;
			}
			skipped = 0;
			// The rate of the first valid frame is used for every frame counted.
			if (sampleRate == 0) {
				sampleRate = frameSampleRate(header);
			}
			int seen = samplesPerFrame(header);
			if (first) {
				first = false;
				// A Xing/Info/VBRI header frame holds no audio, so it adds nothing to the count.
				final byte[] body = new byte[length - 4];
				final int read = in.readUpTo(body, body.length);
				if (contains(body, read, "Xing") || contains(body, read, "Info") || contains(body, read, "VBRI")) {
					seen = 0;
				}
				// A cut-off first frame still counts unless it was a tag frame.
				if (read < body.length) {
					// Cut off.
					samples += seen;
					break;
				}
			} else if (!in.skipUpTo(length - 4)) {
				samples += seen;
				break;
			}
			samples += seen;
			if (in.readUpTo(header, 4) < 4) {
				break;
			}
		}
		if (sampleRate <= 0) {
			return 0;
		}
		// Example: 1000 frames of 1152 samples at 44100 Hz gives 1152000 / 44100, about 26.1
		// seconds.
		return (float) samples / sampleRate;
	}

	private static float readOgg(final Reader in, final byte[] capture) throws IOException {
		// An Ogg page header is 27 bytes; the capture pattern has already been read.
		final byte[] header = new byte[27];
		// With the capture pattern copied in, the offsets match the page layout: granule at 6,
		// serial at 14, segment count at 26.
		System.arraycopy(capture, 0, header, 0, 4);
		in.readFully(header, 4, header.length - 4);
		int sampleRate = 0;
		int preSkip = 0;
		int firstSerial = 0;
		boolean first = true;
		long granule = -1;
		for (;;) {
			final int serial = intLE(header, 14);
			final long position = longLE(header, 6);
			final int segments = header[26] & 0xFF;
			final byte[] table = new byte[segments];
			in.readFully(table);
			int payload = 0;
			for (int i = 0; i < segments; i++) {
				// The payload is the sum of the lacing values: 255, 255 and 10 give 520 bytes.
				payload += table[i] & 0xFF;
			}
			if (first) {
				// The first page holds the codec's identification packet.
				final byte[] packet = new byte[payload];
				in.readFully(packet);
				// The Vorbis identification packet starts with byte 1 and the codec name; its
				// sample rate is a little-endian int at offset 12.
				if (payload >= 16 && packet[0] == 1 && packet[1] == 'v' && packet[2] == 'o' && packet[3] == 'r') {
					sampleRate = intLE(packet, 12);
				}
				else if (payload >= 12 && packet[0] == 'O' && packet[1] == 'p' && packet[2] == 'u' && packet[3] == 's') {
					// An Opus stream is always decoded at 48 kHz, whatever rate it recorded.
					preSkip = (packet[10] & 0xFF) | ((packet[11] & 0xFF) << 8);
					sampleRate = 48000;
				}
				// The first page's serial decides which logical stream is measured; pages of other
				// multiplexed streams are ignored.
				firstSerial = serial;
				first = false;
			}
			else {
				in.skipFully(payload);
			}
			// Keep the latest granule position of the first logical stream.
			if (serial == firstSerial && position != -1) {
				granule = position;
			}
			// Reading stops at a short page header or one without the capture pattern; there is no
			// resync.
			if (in.readUpTo(header, header.length) < header.length) {
				break;
			}
			if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
				break;
			}
		}
		// Example: Opus with a final granule of 480312 and a pre-skip of 312 gives 480000 / 48000
		// = 10 seconds.
		if (sampleRate <= 0 || granule <= preSkip) {
			return 0;
		}
		return (float) (granule - preSkip) / sampleRate;
	}

	private static float readWav(final Reader in) throws IOException {
		// Skip the RIFF size.
		in.skipFully(4);
		final byte[] fourCC = new byte[4];
		in.readFully(fourCC);
		if (!is(fourCC, "WAVE")) {
			return 0;
		}
		final byte[] chunkHeader = new byte[4];
		long dataLength = -1;
		int sampleRate = 0;
		int blockAlign = 0;
		// Samples per block, from the format's extra bytes, for block-compressed formats.
		int samplesPerBlock = 0;
		int encoding = -1;
		long byteRate = 0;
		long factSamples = -1;
		while (in.readUpTo(chunkHeader, 4) == 4) {
			// Chunk lengths are unsigned 32-bit.
			final long length = in.readIntLE() & 0xFFFFFFFFL;
			// Chunks are padded to an even length.
			final long padded = length + (length & 1);
			if (is(chunkHeader, "fmt ")) {
				// readShortLE is unsigned, so the extensible tag 0xFFFE compares as 65534.
				encoding = in.readShortLE();
				in.readShortLE();
				sampleRate = in.readIntLE();
				byteRate = in.readIntLE() & 0xFFFFFFFFL;
				blockAlign = in.readShortLE();
				in.readShortLE();
				final int readBytes;
				// The extra-size field exists only when the chunk holds at least 18 bytes; samples
				// per block needs 20.
				if (length >= 18) {
					final int extraSize = in.readShortLE();
					if (extraSize >= 2 && length >= 20) {
						samplesPerBlock = in.readShortLE();
						readBytes = 20;
					}
					else {
						readBytes = 18;
					}
				}
				else {
					readBytes = 16;
				}
				in.skipFully(padded - readBytes);
			}
			else if (is(chunkHeader, "fact") && length >= 4) {
				factSamples = in.readIntLE() & 0xFFFFFFFFL;
				in.skipFully(padded - 4);
			}
			else if (is(chunkHeader, "data")) {
				dataLength = length;
				// The data is skipped, not read. A cut-off data chunk keeps its declared length
				// and ends the scan.
				if (!in.skipUpTo(padded)) {
					break;
				}
			}
			else if (!in.skipUpTo(padded)) {
				break;
			}
		}
		if (sampleRate <= 0 || dataLength < 0) {
			return 0;
		}
		// Example: 16-bit stereo PCM at 44100 Hz has blockAlign 4, so 176400 data bytes are 44100
		// frames, 1 second.
		final boolean safeBlocks = encoding == 1 || encoding == 3 || encoding == 65534;
		if (safeBlocks && blockAlign > 0) {
			// PCM, float and extensible: one block per sample frame.
			return (float) (dataLength / blockAlign) / sampleRate;
		}
		// Other formats try the fact count first, then blocks times samples per block, and only
		// then the byte rate.
		if (factSamples >= 0) {
			// The fact chunk gives the sample count directly.
			return (float) factSamples / sampleRate;
		}
		if (blockAlign > 0 && samplesPerBlock > 0) {
			return (float) (dataLength / blockAlign * samplesPerBlock) / sampleRate;
		}
		// Guards the division against a zero byte rate.
		if (byteRate <= 0) {
			return 0;
		}
		// Otherwise estimate from the byte rate.
		return (float) dataLength / byteRate;
	}

	private static int samplesPerFrame(final byte[] header) {
		final int layer = layer(header);
		if (layer == 1) {
			return 384;
		}
		return layer == 3 && version(header) != 3 ? 576 : 1152;
	}

	/** 3 for MPEG 1, 2 for MPEG 2, 0 for MPEG 2.5, or -1 if reserved. */
	private static int version(final byte[] header) {
		// Bits 1 are reserved.
		final int bits = (header[1] >> 3) & 0x3;
		if (bits == 3) {
			return 3;
		}
		return bits == 2 ? 2 : bits == 0 ? 0 : -1;
	}

	/**
	 * The length of a sound file in seconds, or 0 if it cannot be found or measured.
	 */
	public static float read(final DataSource dataSource, final String path) {
		if (dataSource == null || path == null || !dataSource.has(path)) {
			return 0;
		}
		// The stream is closed on every return and on failure.
		try (InputStream stream = dataSource.getResourceAsStream(path)) {
			if (stream == null) {
				return 0;
			}
			return read(stream);
		}
		catch (final IOException | RuntimeException e) {
			// An unreadable file counts as lasting no time.
			return 0;
		}
	}

	/** A minimal sequential reader over the stream. */
	private static final class Reader {
		private final InputStream stream;
		/** Reused by the fixed-size reads. */
		private final byte[] scratch = new byte[4];

		private Reader(final InputStream stream) {
			this.stream = stream;
		}

		public int read() throws IOException {
			return this.stream.read();
		}

		public void readFully(final byte[] into, final int offset, final int count) throws IOException {
			int done = 0;
			while (done < count) {
				// A read may return fewer bytes than asked for, so it loops until count is
				// reached.
				final int got = this.stream.read(into, offset + done, count - done);
				if (got < 0) {
					throw new EOFException();
				}
				done += got;
			}
		}

		public int readIntLE() throws IOException {
			readFully(this.scratch, 0, 4);
			return intLE(this.scratch, 0);
		}

		public int readShortLE() throws IOException {
			readFully(this.scratch, 0, 2);
			return (this.scratch[0] & 0xFF) | ((this.scratch[1] & 0xFF) << 8);
		}

		/** Like {@link #readFully}, but stops at the end instead of failing -- the file may be cut off. */
		public int readUpTo(final byte[] into, final int count) throws IOException {
			int done = 0;
			while (done < count) {
				final int got = this.stream.read(into, done, count - done);
				if (got < 0) {
					break;
				}
				done += got;
			}
			return done;
		}

		public void readFully(final byte[] buffer) throws IOException {
			readFully(buffer, 0, buffer.length);
		}

		/**
		 * Unlike skipUpTo, running out before remaining is reached throws.
		 */
		public void skipFully(long remaining) throws IOException {
			if (!skipUpTo(remaining)) {
				throw new EOFException();
			}
		}

		/** Whether the whole of this was there to be skipped. */
		public boolean skipUpTo(long remaining) throws IOException {
			while (remaining > 0) {
				// skip may return 0 without being at the end. A single read tells the end apart
				// from a stalled skip.
				final long skipped = this.stream.skip(remaining);
				if (skipped > 0) {
					remaining -= skipped;
				}
				else {
					if (this.stream.read() < 0) {
						return false;
					}
					remaining--;
				}
			}
			return true;
		}
	}
}
