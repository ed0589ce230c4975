/*
 * Reads a replay file into memory: it checks a magic number and format version, hands the rest of
 * the header to CReplayHeader, then inflates the body and decodes tagged records into four lists
 * and an end tick. The static helpers are the shared decoding primitives. A truncated or corrupt
 * compressed body stops decoding but keeps the records read so far, while a bad tag or length
 * throws CReplayException. getLastTick estimates how far playback can go when the end record is
 * missing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * Replay file deserialization.
 * <p>
 * A replay file is an uncompressed header, then the body as one deflate
 * stream of tagged records. */
public final class CReplay {
	/**
	 * First int of every replay file, read big-endian by readHeader; any other value rejects the
	 * file.
	 */
	public static final int MAGIC = 0x57535250;

	public static final int FORMAT_VERSION = 10;
	public static final int SIMULATION_VERSION = 1;
	/**
	 * The oldest format this deserializer still understands.
	 */
	static final int OLDEST_FORMAT_VERSION = 4;

	/**
	 * Longest record body accepted before the file is treated as broken.
	 */
	private static final int MAX_RECORD_BYTES = 64 * 1024 * 1024;
	private static final int READ_CHUNK = 64 * 1024;

	/**
	 * Record tags, the first byte of each body record; read dispatches on them and rejects any
	 * other value.
	 */
	static final int END = 0;
	static final int COMMAND = 1;
	static final int CHECKSUM = 2;
	static final int CACHE = 3;
	static final int LOCAL = 4;

	private final CReplayHeader header;
	private final List<Command> commands;
	private final List<Checksum> checksums;
	private final List<CacheRead> cacheReads;
	private final List<LocalValue> localValues;
	/**
	 * Tick from the END record, or -1 when the body ended without one.
	 */
	private final int endTick;

	/**
	 * Decodes an unsigned base-128 number, low 7 bits first, where a set high bit means another
	 * byte follows; for example bytes 0xAC 0x02 give 44 + (2 << 7) = 300. At most five bytes are
	 * read, so a sixth continuation byte throws.
	 */
	public static int readVarInt(final DataInputStream input) throws IOException {
		int result = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			final int read = input.readUnsignedByte();
			result |= (read & 0x7F) << shift;
			if ((read & 0x80) == 0) {
				return result;
			}
		}
		throw new CReplayException("broken number");
	}

	public static byte[] readBytes(final DataInputStream input, final int length) throws IOException {
		if (length < 0) {
			throw new CReplayException("broken length");
		}
		// Small lengths get an exact array; larger ones go through a growing buffer, so a claimed
		// length longer than the stream hits EOFException before the full size is allocated.
		if (length <= READ_CHUNK) {
			final byte[] bytes = new byte[length];
			input.readFully(bytes);
			return bytes;
		}
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(READ_CHUNK);
		final byte[] chunk = new byte[READ_CHUNK];
		int remaining = length;
		while (remaining > 0) {
			final int read = Math.min(remaining, READ_CHUNK);
			input.readFully(chunk, 0, read);
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	/**
	 * Accepts 0 to 64 MiB; a varint with its top bit set arrives here negative and is rejected
	 * too.
	 */
	private static int recordLength(final int length) throws CReplayException {
		if (length < 0 || length > MAX_RECORD_BYTES) {
			throw new CReplayException("broken record length " + length);
		}
		return length;
	}

	/**
	 * Maps a decoded ordinal to an array element, throwing CReplayException instead of
	 * ArrayIndexOutOfBoundsException for an index out of range.
	 */
	public static <T> T enumValue(final T[] values, final int value) throws CReplayException {
		if (value < 0 || value >= values.length) {
			throw new CReplayException("unknown value " + value);
		}
		return values[value];
	}

	public static CReplayHeader readHeader(final InputStream input) throws IOException {
		return readHeader(new DataInputStream(input));
	}

	private static CReplayHeader readHeader(final DataInputStream input) throws IOException {
		if (input.readInt() != MAGIC) {
			throw new CReplayException("not a replay file");
		}
		final int formatVersion = input.readInt();
		// Versions 4 through 10 pass, and the version is handed on so CReplayHeader.read knows
		// which format it is reading.
		if (formatVersion < OLDEST_FORMAT_VERSION || formatVersion > FORMAT_VERSION) {
			throw new CReplayException("replay format " + formatVersion + ", this engine plays format " + FORMAT_VERSION);
		}
		// From here on the body is compressed, so the header is the last
		// part of the file that is still raw bytes.
		return CReplayHeader.read(input, formatVersion);
	}

	public static CReplay read(final InputStream input) throws IOException {
		final DataInputStream stream = new DataInputStream(new BufferedInputStream(input));
		final CReplayHeader header = readHeader(stream);
		final List<Command> commands = new ArrayList<>();
		final List<Checksum> checksums = new ArrayList<>();
		final List<CacheRead> cacheReads = new ArrayList<>();
		final List<LocalValue> localValues = new ArrayList<>();
		int endTick = -1;
		// Because the inflater is supplied here rather than created by InflaterInputStream,
		// closing the stream does not end it; the finally block releases it even when decoding
		// throws.
		final Inflater inflater = new Inflater();
		try (DataInputStream body = new DataInputStream(new InflaterInputStream(stream, inflater))) {
			boolean more = true;
			while (more) {
				// Truncated bodies are not an error: the records end
				// wherever the data does, even inside the last record.
				try {
					// A clean end of the compressed data between records leaves the loop, and
					// endTick then stays -1.
					final int tag = body.read();
					if (tag < 0) {
						break;
					}
					switch (tag) {
					case END:
						endTick = readVarInt(body);
						more = false;
						break;
					case COMMAND: {
						final int tick = readVarInt(body);
						final int player = body.readUnsignedByte();
						// Layout: varint tick, one unsigned byte for the player, varint length,
						// then that many command bytes.
						final byte[] bytes = readBytes(body, recordLength(readVarInt(body)));
						commands.add(new Command(tick, player, bytes));
						break;
					}
					case CHECKSUM:
						checksums.add(new Checksum(readVarInt(body), body.readInt()));
						break;
					case CACHE: {
						final int tick = readVarInt(body);
						// The stored length is one more than the byte count so that 0 can mean no
						// data: stored 0 gives null, stored 5 gives 4 bytes.
						final int length = readVarInt(body) - 1;
						final byte[] bytes = length >= 0 ? readBytes(body, recordLength(length)) : null;
						if (length < -1) {
							throw new CReplayException("broken length");
						}
						cacheReads.add(new CacheRead(tick, bytes));
						break;
					}
					case LOCAL:
						localValues.add(new LocalValue(readVarInt(body), body.readFloat()));
						break;
					default:
						throw new CReplayException("unknown record " + tag);
					}
				}
				catch (EOFException | ZipException ignored) {
					break;
				}
			}
		}
		finally {
			inflater.end();
		}
		return new CReplay(header, commands, checksums, cacheReads, localValues, endTick);
	}

	public CReplay(final CReplayHeader header, final List<Command> commands, final List<Checksum> checksums,
			final List<CacheRead> cacheReads, final List<LocalValue> localValues, final int endTick) {
		this.header = header;
		this.commands = Collections.unmodifiableList(commands);
		this.checksums = Collections.unmodifiableList(checksums);
		this.cacheReads = Collections.unmodifiableList(cacheReads);
		this.localValues = Collections.unmodifiableList(localValues);
		this.endTick = endTick;
	}

	public CReplayHeader getHeader() {
		return this.header;
	}

	public List<Command> getCommands() {
		return this.commands;
	}

	public List<Checksum> getChecksums() {
		return this.checksums;
	}

	public List<CacheRead> getCacheReads() {
		return this.cacheReads;
	}

	public List<LocalValue> getLocalValues() {
		return this.localValues;
	}

	/** @return whether the end marker was written. */
	public boolean isComplete() {
		return this.endTick >= 0;
	}

	/**
	 * Without an END record, takes the later of the last checksum's tick and one past the last
	 * command's tick, using the final entry of each list in file order; a final checksum at 40 and
	 * a final command at 41 give 42. An empty replay gives 0.
	 */
	public int getLastTick() {
		if (this.endTick >= 0) {
			return this.endTick;
		}
		int lastTick = 0;
		if (!this.checksums.isEmpty()) {
			lastTick = this.checksums.get(this.checksums.size() - 1).tick;
		}
		if (!this.commands.isEmpty()) {
			lastTick = Math.max(lastTick, this.commands.get(this.commands.size() - 1).tick + 1);
		}
		return lastTick;
	}

	public static final class Command {
		private final int tick;
		private final int playerIndex;
		private final byte[] bytes;

		public Command(final int tick, final int playerIndex, final byte[] bytes) {
			this.tick = tick;
			this.playerIndex = playerIndex;
			this.bytes = bytes;
		}

		public int getTick() {
			return this.tick;
		}

		public int getPlayerIndex() {
			return this.playerIndex;
		}

		/** A copy of the command bytes. */
		public byte[] getBytes() {
			// Copies on each call so callers cannot alter the stored command; bytes() skips the
			// copy.
			return this.bytes.clone();
		}

		/** The bytes this instance was constructed with, without copying. */
		public byte[] bytes() {
			return this.bytes;
		}
	}

	public static final class Checksum {
		private final int tick;
		private final int value;

		public Checksum(final int tick, final int value) {
			this.tick = tick;
			this.value = value;
		}

		public int getTick() {
			return this.tick;
		}

		public int getValue() {
			return this.value;
		}
	}

	public static final class CacheRead {
		private final int tick;
		private final byte[] bytes;

		public CacheRead(final int tick, final byte[] bytes) {
			this.tick = tick;
			this.bytes = bytes;
		}

		public int getTick() {
			return this.tick;
		}

		/** A copy of the bytes, or null when none were recorded. */
		public byte[] getBytes() {
			return this.bytes == null ? null : this.bytes.clone();
		}
	}

	public static final class LocalValue {
		private final int tick;
		private final float value;

		public LocalValue(final int tick, final float value) {
			this.tick = tick;
			this.value = value;
		}

		public int getTick() {
			return this.tick;
		}

		public float getValue() {
			return this.value;
		}
	}
}
