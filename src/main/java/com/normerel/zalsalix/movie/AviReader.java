/*
 * Finds the header list and the movie list of a RIFF AVI file, then takes the timing and picture
 * format of the first video stream from the header. It then walks the movie list chunk by chunk,
 * so that readFrame can copy out only that stream's frames. The constructor runs the header scan
 * first, because that scan fixes the stream number, the movie bounds and the starting position.
 * Every read goes through one shared 8-byte buffer at an absolute file offset, so the channel's
 * own position plays no part.
 */
package com.normerel.zalsalix.movie;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.function.IntPredicate;

/**
 * Walks the chunks of an AVI file, hopping over the audio and other streams by
 * their sizes so that only the encoded video frames are read. Frames are copied
 * into the caller's buffer.
 */
public final class AviReader implements Closeable {
	/**
	 * Each tag is packed the way readInt sees its four bytes on disk, with the first character in
	 * the low byte, so tags can be compared as plain ints.
	 */
	private static final int RIFF = fourcc("RIFF");
	private static final int LIST = fourcc("LIST");
	private static final int AVI = fourcc("AVI ");
	private static final int HDRL = fourcc("hdrl");
	private static final int STRL = fourcc("strl");
	private static final int STRH = fourcc("strh");
	private static final int STRF = fourcc("strf");
	private static final int MOVI = fourcc("movi");
	private static final int VIDS = fourcc("vids");

	private final FileChannel channel;
	private final ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

	/**
	 * File offset of the next chunk header to look at inside the movie list.
	 */
	private long position;
	private long moviEnd;
	/**
	 * First chunk after the movi list's type tag; 0 means no movie list was found, and the header
	 * scan rejects that.
	 */
	private long moviStart;
	/**
	 * Number that the next frame copied out will be given.
	 */
	private long frame;

	/**
	 * Index of the first video stream among the strl lists, or -1 until one is found.
	 */
	private int videoStream = -1;
	/**
	 * Frames per second is rate / scale; both fall back to 24 / 1 when the header gives zero or
	 * less.
	 */
	private int scale;
	private int rate;
	private int frameCount;
	private int width;
	private int height;
	private int codec;

	// Where the frame found by nextFrameChunk() is, and which nested size list it is in.
	private long chunkData;
	private int listDepth;
	/**
	 * Ends of the LIST chunks entered inside the movie list, innermost last; lists nested deeper
	 * than eight are entered but not recorded.
	 */
	private final long[] listEnds = new long[8];

	public AviReader(final File video) throws IOException {
		this.channel = new RandomAccessFile(video, "r").getChannel();
		try {
			// If the headers are bad, the channel is closed before the error goes on, since the
			// caller never gets an object to close.
			readHeaders();
		}
		catch (final IOException | RuntimeException e) {
			close();
			throw e;
		}
	}

	private static int fourcc(final String code) {
		return code.charAt(0) | (code.charAt(1) << 8) | (code.charAt(2) << 16) | (code.charAt(3) << 24);
	}

	/**
	 * Moves position past chunks until it has passed a frame chunk of the video stream, then
	 * leaves chunkData at that frame's first byte and returns its size. It returns -1 when no full
	 * chunk header fits before the end of the movie list.
	 */
	private long nextFrameChunk() throws IOException {
		final int frameSuffix = videoChunkId(videoStream);
		while (true) {
			// Leaves every list whose end the position has reached.
			while ((listDepth > 0) && (position >= listEnds[listDepth - 1])) {
				listDepth--;
			}
			if ((position + 8) > moviEnd) {
				return -1;
			}
			final int chunkType = readInt(position);
			final long size = readInt(position + 4) & 0xFFFF_FFFFL;
			if (chunkType == LIST) {
				if (listDepth < listEnds.length) {
					listEnds[listDepth++] = position + 8 + size;
				}
				// Skips only the 8-byte header and the 4-byte list type, so the list's children
				// are walked next.
				position += 12;
			}
			else {
				final long data = position + 8;
				// Chunk data is padded to an even length, so a 5-byte chunk takes 8 + 5 + 1 = 14
				// bytes.
				position = data + size + (size & 1);
				// The low half holds the two digits of the stream number and the high half the
				// kind of chunk; only dc and db chunks count as frames, so chunks of other streams
				// or other kinds are passed over.
				if ((chunkType & 0xFFFF) == (frameSuffix & 0xFFFF)) {
					final int second = chunkType >>> 16;
					if ((second == (fourcc("00dc") >>> 16)) || (second == (fourcc("00db") >>> 16))) {
						chunkData = data;
						return size;
					}
				}
			}
		}
	}

	/**
	 * Reads one byte at an absolute offset into the shared buffer and retries until it arrives;
	 * reaching the end of the file first is an error.
	 */
	private int readByte(final long position) throws IOException {
		header.clear().limit(1);
		while (header.hasRemaining()) {
			if (channel.read(header, position) < 0) {
				throw new IOException("The movie ends early");
			}
		}
		return header.get(0) & 0xFF;
	}

	private void readHeaders() throws IOException {
		// The file must start with a RIFF tag and have the AVI form type at offset 8.
		if ((readInt(0) != RIFF) || (readInt(8) != AVI)) {
			throw new IOException("Not an AVI file");
		}
		// The RIFF size counts from offset 8, so its end is 8 + size, clamped to the real file
		// length.
		final long fileEnd = Math.min(channel.size(), 8 + (readInt(4) & 0xFFFF_FFFFL));
		long offset = 12;
		while ((offset + 8) <= fileEnd) {
			final int type = readInt(offset);
			final long size = readInt(offset + 4) & 0xFFFF_FFFFL;
			if ((type == LIST) && (readInt(offset + 8) == HDRL)) {
				readStreamLists(offset + 12, offset + 8 + size);
			}
			else if ((type == LIST) && (readInt(offset + 8) == MOVI)) {
				moviStart = offset + 12;
				moviEnd = Math.min(fileEnd, offset + 8 + size);
				// Stops at the movie list, so header lists after it are never read.
				break;
			}
			offset += 8 + size + (size & 1);
		}
		if ((videoStream < 0) || (moviStart == 0)) {
			throw new IOException("No video stream");
		}
		if ((rate <= 0) || (scale <= 0)) {
			rate = 24;
			scale = 1;
		}
		// Frames are read from the start of the movie list.
		position = moviStart;
	}

	/**
	 * Reads a little-endian int; after a short read, at moves forward by what was read so far, so
	 * the next read continues where the last one stopped.
	 */
	private int readInt(final long position) throws IOException {
		header.clear().limit(4);
		long at = position;
		while (header.hasRemaining()) {
			if (channel.read(header, at) < 0) {
				throw new IOException("The movie ends early");
			}
			at = position + header.position();
		}
		return header.getInt(0);
	}

	/**
	 * The strh chunk must come before the strf chunk, because the strh decides whether the strf is
	 * taken as the video format; the result says whether the last strh seen was for video.
	 */
	private boolean readStream(final long start, final long end) throws IOException {
		boolean video = false;
		long offset = start;
		while ((offset + 8) <= end) {
			final int type = readInt(offset);
			final long size = readInt(offset + 4) & 0xFFFF_FFFFL;
			if ((type == STRH) && (size >= 36)) {
				// Offsets count from the chunk header: the stream type is the first data field,
				// and scale, rate and length sit 20, 24 and 32 bytes into the data.
				video = readInt(offset + 8) == VIDS;
				if (video) {
					scale = readInt(offset + 28);
					rate = readInt(offset + 32);
					frameCount = readInt(offset + 40);
				}
			}
			else if ((type == STRF) && video && (size >= 20)) {
				// Width, height and compression tag sit 4, 8 and 16 bytes into the format data;
				// the height's sign is dropped.
				width = readInt(offset + 12);
				height = Math.abs(readInt(offset + 16));
				codec = readInt(offset + 24);
			}
			offset += 8 + size + (size & 1);
		}
		return video;
	}

	/**
	 * Numbers the strl lists in the order they appear, counting non-video ones too, and keeps the
	 * first whose stream is video; that number later picks out the frame chunks.
	 */
	private void readStreamLists(final long start, final long end) throws IOException {
		long offset = start;
		int stream = 0;
		while ((offset + 8) <= end) {
			final int type = readInt(offset);
			final long size = readInt(offset + 4) & 0xFFFF_FFFFL;
			if ((type == LIST) && (readInt(offset + 8) == STRL)) {
				if ((videoStream < 0) && readStream(offset + 12, offset + 8 + size)) {
					videoStream = stream;
				}
				stream++;
			}
			offset += 8 + size + (size & 1);
		}
	}

	private static int videoChunkId(final int stream) {
		// The first two characters are the stream number in decimal: stream 3 gives 03dc and
		// stream 12 gives 12dc; only this low half is compared later.
		return fourcc("00dc") & 0xFFFF_0000 | (('0' + (stream % 10)) << 8) | ('0' + (stream / 10));
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	/**
	 * @return The offset of that frame from the start of the video, in
	 *         microseconds.
	 */
	public long frameTimeMicros(final long frame) {
		// Example: with scale 1001 and rate 30000, frame 30 gives 30 × 1001 × 1,000,000 / 30000 =
		// 1,001,000 µs; multiplying before dividing keeps the precision.
		return (frame * scale * 1_000_000L) / rate;
	}

	public String getCodec() {
		final char[] bytes = new char[4];
		for (int i = 0; i < 4; i++) {
			// Unpacks the tag byte by byte, low byte first, which is the inverse of fourcc.
			bytes[i] = (char) ((codec >>> (i << 3)) & 0xFF);
		}
		return new String(bytes);
	}

	public long getDurationMicros() {
		// Turns the stream header's frame count into time at the same rate.
		return frameTimeMicros(frameCount);
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Copies the next frame into the rest of the buffer, moving its position past
	 * the frame and keeping its limit.
	 *
	 * @return The number of the frame, or -1 if there is no frame left.
	 */
	public long readFrame(final ByteBuffer dest) throws IOException {
		final long size = nextFrameChunk();
		if (size < 0) {
			return -1;
		}
		// A frame that is too big is refused before anything is copied, but the reader has already
		// moved past its chunk.
		if (size > dest.remaining()) {
			throw new IOException("A frame of " + size + " bytes does not fit in " + dest.remaining());
		}
		final int end = dest.limit();
		// Narrows the limit to the frame, so the positional reads stop at its last byte; the old
		// limit is put back afterwards.
		dest.limit(dest.position() + (int) size);
		long from = chunkData;
		while (dest.hasRemaining()) {
			final int read = channel.read(dest, from);
			if (read < 0) {
				throw new IOException("The movie ends inside a frame");
			}
			from += read;
		}
		dest.limit(end);
		// Returns this frame's number and counts on to the next.
		return frame++;
	}

	/**
	 * Moves to the last frame at or before the given one whose first byte the
	 * predicate accepts, or to the first frame when none is accepted.
	 *
	 * @return The number of the frame moved to.
	 */
	public long seekKeyFrame(final long frame, final IntPredicate isKey) throws IOException {
		// Rescans from the start of the movie list, since chunks can only be found by walking
		// forward.
		position = moviStart;
		this.frame = 0;
		listDepth = 0;
		long best = 0;
		long bestPosition = moviStart;
		int bestDepth = 0;
		final long[] bestLists = new long[listEnds.length];
		while (this.frame <= frame) {
			// Saves the walk's state before each frame, so that the next readFrame finds the
			// accepted frame again.
			final long chunkAt = position;
			final int depth = listDepth;
			final long[] lists = listEnds.clone();
			final long size = nextFrameChunk();
			if (size < 0) {
				break;
			}
			// Empty frames are never accepted, as they have no first byte to test.
			if ((size > 0) && isKey.test(readByte(chunkData))) {
				best = this.frame;
				bestPosition = chunkAt;
				bestDepth = depth;
				System.arraycopy(lists, 0, bestLists, 0, lists.length);
			}
			this.frame++;
		}
		// Example: with accepted frames 0 and 50, seeking 70 scans frames 0 to 70 and leaves the
		// reader so that readFrame returns frame 50 next; if no frame is accepted, it goes back to
		// frame 0.
		position = bestPosition;
		this.frame = best;
		listDepth = bestDepth;
		System.arraycopy(bestLists, 0, listEnds, 0, bestLists.length);
		return this.frame;
	}
}
