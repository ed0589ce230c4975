package com.normerel.zalsalix.android;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundFileDuration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The format a sound file holds, as far as its own header says. */
final class SoundFileFormat {
	/** How many bytes into a file an MP3 frame sync is looked for. */
	private static final int MAX_MP3_SYNC_SEARCH = 65536;

	/**
	 * Indexed by the header's 2-bit rate field. MPEG2 halves these rates, MPEG2.5 quarters them.
	 */
	private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

	/** Channel count. */
	final int channels;
	/** Sample-rate in hertz. */
	final int sampleRate;
	/** How long it plays, or 0 when the duration could not be read. */
	final float seconds;

	private SoundFileFormat(int channels, int sampleRate, float seconds) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.seconds = seconds;
	}

	private static int intLE(byte[] b, int at) {
		return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | ((b[at + 3] & 0xff) << 24);
	}

	private static boolean matchesTag(byte[] b, String tag) {
		for (int i = 0; i < 4; i++) {
			// Compares each of the first 4 bytes to a character, so the tag must be at least 4
			// ASCII characters.
			if (b[i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/** Reads the format from the file's own header; null when it is not recognized or unreadable. */
	public static SoundFileFormat read(File file) {
		int[] fmt;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			fmt = readChannelsAndRate(in);
		} catch (IOException | RuntimeException e) {
			return null;
		}
		if (fmt == null) {
			return null;
		}
		float seconds;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			// This is a fresh stream, because the first one has been consumed. An unreadable
			// duration still returns the format, with 0 seconds.
			seconds = SoundFileDuration.read(in);
		} catch (IOException | RuntimeException e) {
			seconds = 0;
		}
		return new SoundFileFormat(fmt[0], fmt[1], seconds);
	}

	private static int[] readChannelsAndRate(InputStream in) throws IOException {
		byte[] head = new byte[4];
		if (readUpTo(in, head, 4) < 4) {
			return null;
		}
		if (matchesTag(head, "RIFF")) {
			return readWav(in);
		}
		if (matchesTag(head, "OggS")) {
			return readOgg(in);
		}
		if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
			// skip the ID3 tag, and its footer when the flags say there is one
			byte[] rest = new byte[6];
			readFully(in, rest, 6);
			// rest holds minor version, flags, then a syncsafe size of 7 bits per byte. Size bytes
			// 0, 0, 2, 1 give 2 << 7 | 1 = 257. Flag 0x10 adds a 10-byte footer.
			int flags = rest[1], size = (rest[2] & 0x7f) << 21 | (rest[3] & 0x7f) << 14
					| (rest[4] & 0x7f) << 7 | (rest[5] & 0x7f);
			skipFully(in, size + ((flags & 0x10) != 0 ? 10 : 0));
			if (readUpTo(in, head, 4) < 4) {
				return null;
			}
		}
		if (matchesTag(head, "fLaC")) {
			// the metadata block header, then the FLAC STREAMINFO block: min/max block size, min/max frame size,
			// then sample rate, channels
			byte[] block = new byte[22];
			readFully(in, block, 22);
			// The low 7 bits of the block header give its type, and STREAMINFO is 0.
			if ((block[0] & 0x7f) != 0) {
				return null; // not a STREAMINFO block
			}
			// The rate is 20 bits, followed by channels − 1 in 3 bits. 44100 = 0x0AC44 is stored
			// as 0x0A, 0xC4, then 0x4 in the high nibble.
			int rate = (block[14] & 0xff) << 12 | (block[15] & 0xff) << 4 | (block[16] & 0xf0) >> 4;
			return new int[] {((block[16] & 0x0e) >> 1) + 1, rate};
		}
		return readMp3(in, head);
	}

	private static void readFully(InputStream in, byte[] b, int len) throws IOException {
		if (readUpTo(in, b, len) < len) {
			throw new IOException("Unexpected end of sound file");
		}
	}

	private static int[] readMp3(InputStream in, byte[] head) throws IOException {
		byte[] b = head.clone();
		// After the first four bytes, at most 64 KiB more is read looking for a frame sync.
		for (int scanned = 0; scanned < MAX_MP3_SYNC_SEARCH; scanned++) {
			if ((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0) {
				int version = (b[1] >> 3) & 3;
				int bitrate = (b[2] >> 4) & 0xf, rate = (b[2] >> 2) & 3;
				// Frames are rejected for version 1, layer 0, bitrate index 0 or 15, or rate index
				// 3.
				if (version != 1 && ((b[1] >> 1) & 3) != 0 && bitrate != 0 && bitrate != 0xf && rate != 3) {
					int sampleRate = MPEG1_SAMPLE_RATES[rate];
					if (version == 3) {
						// MPEG1
					} else if (version == 2) {
						sampleRate /= 2;
					} else {
						sampleRate /= 4;
					}
					// Channel mode 3 is mono, and every other mode counts as 2 channels.
					return new int[] {((b[3] >> 6) & 3) == 3 ? 1 : 2, sampleRate};
				}
			}
			// Slide one byte: frames are not aligned to anything in particular.
			System.arraycopy(b, 1, b, 0, 3);
			int next = in.read();
			if (next < 0) {
				return null;
			}
			b[3] = (byte) next;
		}
		return null;
	}

	private static int[] readOgg(InputStream in) throws IOException {
		// first page: 27 byte header (signature through segment count), then the packet it carries; the identification
		// packet holds the stream's channel count and sample-rate, as little-endian integers
		byte[] page = new byte[23]; // bytes 5..27 of the page; the segment count is the last of them
		readFully(in, page, 23);
		// page[22] is byte 26 of the page, the segment count. The 4 signature bytes were already
		// read.
		int segments = page[22] & 0xff;
		byte[] seglens = new byte[segments];
		readFully(in, seglens, segments);
		int packetLength = 0;
		// All of the first page's segments are read as a single packet, with the lacing values
		// summed into its length.
		for (int i = 0; i < segments; i++) {
			packetLength += seglens[i] & 0xff;
		}
		byte[] packet = new byte[packetLength];
		readFully(in, packet, packetLength);
		if (packetLength >= 16 && packet[0] == 0x01 && packet[1] == 'v' && packet[2] == 'o'
				&& packet[3] == 'r') {
			// type 1, "vorbis", version (4), channels at 11, sample-rate little-endian at 12 (all from byte 0)
			return new int[] {packet[11] & 0xff, intLE(packet, 12)};
		}
		if (packetLength >= 10 && packet[0] == 'O' && packet[1] == 'p' && packet[2] == 'u'
				&& packet[3] == 's') {
			return new int[] {packet[9] & 0xff, 48000}; // Opus: version (8), channel count (9), always 48 kHz
		}
		return null;
	}

	private static int readUpTo(InputStream in, byte[] b, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int n = in.read(b, done, len - done);
			if (n < 0) {
				// Fewer than len bytes come back only at the end of the stream.
				break;
			}
			done += n;
		}
		return done;
	}

	/** The size of the 16-bit samples this file holds once decoded. */
	public long decodedBytes() {
		// 16-bit samples. 2.0 s at 44100 Hz in stereo gives 88200 × 2 × 2 = 352,800 bytes.
		return (long) (seconds * sampleRate) * channels * 2;
	}

	private static int[] readWav(InputStream in) throws IOException {
		// RIFF <size> WAVE, then chunks; "fmt " starts with format tag, channel count, sample rate (little-endian)
		byte[] riff = new byte[8];
		readFully(in, riff, 8);
		if (riff[4] != 'W' || riff[5] != 'A' || riff[6] != 'V' || riff[7] != 'E') {
			return null;
		}
		byte[] chunk = new byte[8];
		while (readUpTo(in, chunk, 8) == 8) {
			// The chunk length is unsigned 32-bit, so it is masked into a long.
			long len = intLE(chunk, 4) & 0xffffffffL;
			if (chunk[0] == 'f' && chunk[1] == 'm' && chunk[2] == 't' && chunk[3] == ' ' && len >= 8) {
				byte[] fmt = new byte[8];
				readFully(in, fmt, 8);
				// The fmt body starts with format tag (0–1), channels (2–3) and sample rate (4–7).
				return new int[] {(fmt[2] & 0xff) | ((fmt[3] & 0xff) << 8), intLE(fmt, 4)};
			}
			skipFully(in, len + (len & 1)); // chunk sizes are padded to even
		}
		return null;
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				// skip may return 0 before the end, so a single read decides whether the stream
				// has really ended.
				if (in.read() < 0) {
					throw new IOException("Unexpected end of sound file");
				}
				n--;
			} else {
				n -= skipped;
			}
		}
	}
}
