package net.zalsalix.lan.protocol;

import java.util.ArrayList;
import java.util.List;

/** Frame and datagram codec. Frames carry one application message; datagrams carry one discovery
 *  packet whose payload is bounded and validated. */
public final class LanCodec {
	/** Frame header: one type byte followed by a 32-bit body length. */
	private static final int HEADER_SIZE = 5;

	/**
	 * Every datagram starts with this value, written big-endian.
	 */
	private static final int MAGIC = 1462976844;

	private LanCodec() {
	}

	/** Serializes a message into a framed byte array ready for the message channel. The frame carries
	 *  type, length, and body; the body is limited to 65536 bytes. */
	public static byte[] encodeFrame(final LanMessage m) throws LanProtocolException {
		final int hint = m.sizeHint();
		// The limit 65541 is a 65536-byte body plus the 5-byte header. A positive hint only sizes
		// the first buffer.
		final ByteWriter w = new ByteWriter(65541, hint > 0 ? hint + HEADER_SIZE : 64);
		// The length is written as 0 because the body size is known only after write(). Bytes 1 to
		// 4 are patched below.
		w.u8(m.type()).i32(0);
		m.write(w);
		final byte[] frame = w.toByteArray();
		// The writer limit keeps this at or below 65536, which matches the FrameDecoder bound.
		final int body = frame.length - HEADER_SIZE;
		frame[1] = (byte) (body >>> 24);
		frame[2] = (byte) (body >>> 16);
		frame[3] = (byte) (body >>> 8);
		frame[4] = (byte) body;
		return frame;
	}

	/** Decodes one framed body already assembled (complete framed message). */
	public static LanMessage decodeBody(final int type, final byte[] body, final int off, final int len)
			throws LanProtocolException {
		try {
			return LanMessages.read(type, new ByteReader(body, off, len));
		} catch (final RuntimeException e) { // runtime failures while decoding become protocol errors
			throw new LanProtocolException("malformed message: " + e);
		}
	}

	public static abstract class Datagram {
		public abstract int type();
	}

	public static final class Search extends Datagram {
		public final int protocolVersion;

		public Search(final int protocolVersion) {
			this.protocolVersion = protocolVersion;
		}

		@Override
		public int type() {
			return 1;
		}
	}

	public static final class GameAnnounce extends Datagram {
		public final LanData.GameInfo info;

		public GameAnnounce(final LanData.GameInfo info) {
			this.info = info;
		}

		@Override
		public int type() {
			return 2;
		}
	}

	public static final class GameGone extends Datagram {
		public final long gameId;

		public GameGone(final long gameId) {
			this.gameId = gameId;
		}

		@Override
		public int type() {
			return 3;
		}
	}

	public static final class GamePortrait extends Datagram {
		public final long gameId;
		public final String portrait;

		public GamePortrait(final long gameId, final String portrait) {
			this.gameId = gameId;
			this.portrait = portrait;
		}

		@Override
		public int type() {
			return 4;
		}
	}

	/** Encodes a discovery datagram: magic, type byte and payload, at most 1200 bytes. */
	public static byte[] encodeDatagram(final Datagram d) throws LanProtocolException {
		final ByteWriter w = new ByteWriter(1200);
		w.i32(MAGIC).u8(d.type());
		if (d instanceof Search) {
			w.u16(((Search) d).protocolVersion);
		} else if (d instanceof GameAnnounce) {
			((GameAnnounce) d).info.write(w);
		} else if (d instanceof GameGone) {
			w.i64(((GameGone) d).gameId);
		} else if (d instanceof GamePortrait) {
			w.i64(((GamePortrait) d).gameId).string(((GamePortrait) d).portrait, 64);
		} else {
			throw new LanProtocolException("unknown datagram");
		}
		return w.toByteArray();
	}

	/** Decodes a datagram from a region of {@code data}. Returns {@code null} for a foreign packet
	 *  without the magic prefix. */
	public static Datagram decodeDatagram(final byte[] data, final int off, final int len) throws LanProtocolException {
		// A wrong-length packet is an error only if it carries the magic, at 4 to 65535 bytes.
		// Shorter or unmarked packets are ignored as foreign.
		if (len < 5 || len > 1200) {
			if (len >= 4 && len <= 65535 && magicAt(data, off)) {
				throw new LanProtocolException("datagram length out of range");
			}
			return null;
		}
		// Foreign traffic on the port returns null rather than failing.
		if (!magicAt(data, off)) {
			return null;
		}
		try {
			final ByteReader r = new ByteReader(data, off + 4, len - 4);
			final int type = r.u8();
			Datagram d;
			switch (type) {
				case 1 :
					d = new Search(r.u16());
					break;
				case 2 :
					d = new GameAnnounce(LanData.GameInfo.read(r));
					break;
				case 3 :
					d = new GameGone(r.i64());
					break;
				case 4 :
					// Decoded portraits follow name rules: at most 64 chars and no control
					// characters.
					d = new GamePortrait(r.i64(), r.name(64));
					break;
				default :
					throw new LanProtocolException("unknown datagram type " + type);
			}
			// Trailing bytes invalidate the whole datagram.
			r.expectEnd();
			return d;
		} catch (final RuntimeException e) {
			throw new LanProtocolException("malformed datagram: " + e);
		}
	}

	private static boolean magicAt(final byte[] data, final int off) {
		// The array length check keeps a region running past the end from throwing here.
		return data.length >= off + 4 && (((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16)
				| ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF)) == MAGIC;
	}

	public interface MessageSink {
		void accept(LanMessage message);
	}

	/** Frame-deframer for stream transports: bounds each frame body to 65536 bytes while assembling
	 *  complete frames. */
	public static final class FrameDecoder {
		private final byte[] header = new byte[HEADER_SIZE];
		private int headerFill;
		private byte[] body;
		private int bodyFill;
		private int type;
		private boolean failed;

		/** Feeds bytes; emits each complete valid message. Throws on protocol violation — after throwing
		 *  the decoder is unusable and the connection must be dropped. */
		public void feed(final byte[] data, final int off, final int len, final MessageSink sink)
				throws LanProtocolException {
			// The failure is sticky because the stream position is unknown after a bad frame.
			if (failed) {
				throw new LanProtocolException("decoder failed earlier");
			}
			int pos = off;
			final int end = off + len;
			try {
				while (pos < end) {
					if (body == null) {
						// A header may arrive split across calls. headerFill keeps the partial
						// fill.
						final int n = Math.min(HEADER_SIZE - headerFill, end - pos);
						System.arraycopy(data, pos, header, headerFill, n);
						headerFill += n;
						pos += n;
						if (headerFill < HEADER_SIZE) {
							// Reaching here means all input was consumed.
							return;
						}
						type = header[0] & 0xFF;
						final int length = ((header[1] & 0xFF) << 24) | ((header[2] & 0xFF) << 16)
								| ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
						// A negative value means the top bit was set.
						if (length < 0 || length > 65536) {
							throw new LanProtocolException("frame length out of range");
						}
						headerFill = 0;
						// An empty body is decoded at once without buffering, and the loop
						// continues with the next header.
						if (length == 0) {
							bodyFill = 0;
							sink.accept(decodeBody(type, new byte[0], 0, 0));
							continue;
						}
						// The range check above caps this allocation at 65536 bytes.
						body = new byte[length];
						bodyFill = 0;
					}
					final int n = Math.min(body.length - bodyFill, end - pos);
					System.arraycopy(data, pos, body, bodyFill, n);
					bodyFill += n;
					pos += n;
					if (bodyFill == body.length) {
						final byte[] done = body;
						// State is reset before the sink runs, so the next iteration starts on a
						// header.
						body = null;
						bodyFill = 0;
						sink.accept(decodeBody(type, done, 0, done.length));
					}
				}
			} catch (final LanProtocolException e) {
				// Only protocol errors mark the decoder failed. Runtime exceptions thrown by the
				// sink propagate without setting it.
				failed = true;
				throw e;
			}
		}
	}

	/** All registered type numbers. */
	public static List<Integer> knownTypes() {
		// The list keeps this order, which isn't sorted.
		final int[] t = {1, 2, 3, 4, 5, 10, 11, 12, 13, 29, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
				40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 60, 61, 62, 70, 71, 72, 73, 74};
		final List<Integer> list = new ArrayList<Integer>();
		for (final int ty : t) {
			list.add(ty);
		}
		return list;
	}
}
