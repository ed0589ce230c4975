package net.zalsalix.lan.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Arrays;

import net.zalsalix.lan.host.HostTask;
import net.zalsalix.lan.protocol.ByteWriter;
import net.zalsalix.lan.protocol.LanCodec;
import net.zalsalix.lan.protocol.LanMessage;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocolException;

/**
 * One TCP peer, driven by the {@link LanLoop}: reads arrive through {@link #onKey}, writes drain
 * from a queue when the key turns writable, and a peer whose send queue passes 16&nbsp;MB is
 * closed.
 */
public final class LanConnection implements LanLoop.Handler {
	/** Queued bytes beyond which the connection is closed. */
	private static final int SEND_QUEUE_MAX = 16 * 1024 * 1024;
	private static final int KEEPALIVE_MS = 1000;

	public final LanLoop loop;
	public final SocketChannel channel;
	public SelectionKey key;
	public final LanCodec.FrameDecoder decoder = new LanCodec.FrameDecoder();
	public final byte[] readArray = new byte[16 * 1024];
	public final ArrayDeque outQueue = new ArrayDeque();

	public final ArrayDeque inDelayed = new ArrayDeque();
	public LanLoop.Timer inTimer;
	public final ArrayDeque outDelayed = new ArrayDeque();
	public LanLoop.Timer outTimer;

	public long queuedBytes;
	public long delayedBytes;
	public boolean closed;
	public volatile boolean closedFlag;
	public String closeAfterFlushReason;
	public boolean lingering;
	public Runnable drainListener;
	public LanLoop.Timer keepalive;
	public LanConnection.Listener listener;

	public long lastRecv;
	public long lastInRelease;
	public long lastOutRelease;

	public volatile int rttMs = -1;

	public final InetSocketAddress remote;

	public LanConnection(LanLoop loop, SocketChannel channel) throws IOException {
		this.loop = loop;
		this.channel = channel;
		// Frames are small and latency-sensitive, so Nagle batching is turned off.
		channel.setOption(StandardSocketOptions.TCP_NODELAY, Boolean.TRUE);
		channel.setOption(StandardSocketOptions.SO_KEEPALIVE, Boolean.TRUE);
		InetSocketAddress remote = null;
		try {
			// remote stays null if the address cannot be read.
			remote = (InetSocketAddress) channel.getRemoteAddress();
		} catch (final IOException ignored) {
		}
		this.remote = remote;
		// The connection is registered with the loop at construction, before start() has a key.
		loop.connections.add(this);
	}

	public final void start(SelectionKey key) throws ClosedChannelException {
		// A key from accept or connect is reused and attached, rather than registering the channel
		// a second time.
		if (key != null) {
			this.key = key;
			key.attach(this);
			key.interestOps(SelectionKey.OP_READ);
		} else {
			this.key = this.channel.register(this.loop.selector, SelectionKey.OP_READ, this);
		}
		// The liveness clock starts here, not at construction.
		this.lastRecv = LanLoop.nowMs();
		this.keepalive = this.loop.schedule(KEEPALIVE_MS, this::ping);
	}

	@Override
	public final void onKey(final SelectionKey key) throws IOException {
		if (this.closed) {
			return;
		}
		if (key.isReadable()) {
			// At most 16 reads per wakeup, so one busy peer cannot starve the others.
			for (int i = 0; i < 16 && !this.closed; i++) {
				final int read;
				try {
					read = this.channel.read(ByteBuffer.wrap(readArray));
				} catch (final IOException e) {
					// While lingering, a read error simply ends the half-close instead of
					// propagating.
					if (!this.lingering) {
						throw e;
					}
					doClose(this.closeAfterFlushReason);
					break;
				}
				if (read < 0) {
					if (this.lingering) {
						doClose(this.closeAfterFlushReason);
					} else {
						close("closed by peer");
					}
					break;
				}
				if (read == 0) {
					break;
				}
				if (this.lingering) {
					// Half-closed: inbound bytes are discarded until the peer closes too.
					continue;
				}
				try {
					this.decoder.feed(readArray, 0, read, this::received);
				} catch (final LanProtocolException e) {
					close("protocol error: " + e.getMessage());
					break;
				}
			}
		}
		// Flush only on a live, valid key; doClose may have cancelled it during the reads above.
		if (!this.closed && key.isValid() && key.isWritable()) {
			flush();
		}
	}

	/** Serialize one message to a complete frame. Any thread. */
	public static byte[] encode(LanMessage message) {
		try {
			// A non-positive hint falls back to 64 bytes.
			int hint = message.sizeHint();
			if (hint <= 0) {
				hint = 64;
			} else {
				// Room for the type byte and the length.
				hint += 5;
			}
			// Frame layout is a type byte, a 4-byte big-endian body length, then the body; the
			// body is capped at 65536 bytes. For example, a 10-byte body makes a 15-byte frame
			// whose length field is 10.
			final ByteWriter buf = new ByteWriter((1 << 16) + 5, hint);
			buf.u8(message.type());
			buf.i32(0); // length placeholder
			message.write(buf);
			byte[] frame = buf.buf;
			// The writer may have grown past len, so the array is trimmed before the length is
			// patched.
			if (buf.len != frame.length) {
				frame = Arrays.copyOf(frame, buf.len);
			}
			final int n = frame.length - 5;
			frame[1] = (byte) (n >>> 24);
			frame[2] = (byte) (n >>> 16);
			frame[3] = (byte) (n >>> 8);
			frame[4] = (byte) n;
			return frame;
		} catch (final LanProtocolException e) {
			throw new IllegalArgumentException("cannot encode " + message.getClass().getSimpleName(), e);
		}
	}

	/**
	 * Takes one decoded message off the wire: delivered at once, or held back behind the earlier
	 * held ones while the fault injector delays or freezes traffic. Loop thread.
	 */
	public final void received(final LanMessage message) {
		final LanFaultInjector injector = this.loop.injector;
		if ((injector == null || !injector.isActive()) && this.inDelayed.isEmpty()) {
			deliver(message);
			return;
		}
		final long now = LanLoop.nowMs();
		this.lastInRelease = injector != null && injector.isActive() ? injector.releaseTime(now, this.lastInRelease)
				: Math.max(now, this.lastInRelease);
		this.inDelayed.add(new Delayed(this.lastInRelease, message, null));
		drainIn();
	}

	/** The keepalive: a ping each second, whose pong gives {@link #rttMs}. Loop thread. */
	public final void ping() {
		if (this.closed) {
			return;
		}
		send(new LanMessages.Ping(LanLoop.nowMs()));
		this.keepalive = this.loop.schedule(KEEPALIVE_MS, this::ping);
	}

	/** Called on the loop whenever the queued bytes fall to 64 KiB or less; null for none. */
	public final void setDrainListener(final Runnable drainListener) {
		this.drainListener = drainListener;
	}

	public final boolean isOpen() {
		return !this.closedFlag;
	}

	/** Bytes queued for the socket or held back by the injector. Loop thread. */
	public final long pendingBytes() {
		return this.queuedBytes + this.delayedBytes;
	}

	/** Queue a frame unless already closed; the write happens on the loop. Any thread. */
	public final void sendFrame(final byte[] frame) {
		// closedFlag is the volatile copy of closed, readable off the loop thread.
		if (this.closedFlag) {
			return;
		}
		loop.execute(new HostTask(this, frame, (byte) 23));
	}

	/** Queue one message. Any thread. */
	public final void send(final LanMessage message) {
		sendFrame(encode(message));
	}

	/** Tear the connection down, delivering {@link LanConnection.Listener#onClosed}. Any thread. */
	public final void close(final String reason) {
		this.loop.run(new CloseTask(this, reason, (byte) 0));
	}

	/**
	 * Close once everything queued has been written, half-closing first so that the peer reads it
	 * all. Any thread.
	 */
	public final void closeAfterFlush(final String reason) {
		loop.execute(new CloseTask(this, reason, (byte) 1));
	}

	public final void writeNow(byte[] frame) {
		if (this.closed) {
			return;
		}
		this.outQueue.add(ByteBuffer.wrap(frame));
		this.queuedBytes += frame.length;
		// The frame that crosses 16 MB is counted first, so it is the one that triggers the close.
		if (this.queuedBytes > SEND_QUEUE_MAX) {
			close("send queue overflow");
			return;
		}
		flush();
	}

	public final void flush() {
		try {
			while (!outQueue.isEmpty()) {
				final ByteBuffer head = (ByteBuffer) outQueue.peek();
				this.channel.write(head);
				if (head.hasRemaining()) {
					// A partial write subscribes to OP_WRITE; the next writable key resumes here.
					this.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					if (this.drainListener != null && !this.closed
							&& this.queuedBytes + this.delayedBytes <= (1 << 16)) {
						this.drainListener.run();
					}
					return;
				}
				// capacity equals the frame length because each buffer wraps a whole frame.
				this.queuedBytes -= head.capacity();
				outQueue.poll();
			}
			// Dropping OP_WRITE once the queue is empty stops the selector from waking on an
			// always-writable socket.
			this.key.interestOps(SelectionKey.OP_READ);
		} catch (final IOException e) {
			close("write failed: " + e.getMessage());
			return;
		}
		// The drain listener fires only while queued plus delayed bytes stay at or under 64 KiB.
		if (this.drainListener != null && !this.closed && (this.queuedBytes + this.delayedBytes) <= (1 << 16)) {
			this.drainListener.run();
		}
		maybeFinishClose();
	}

	public final void maybeFinishClose() {
		// This waits for both queues to empty. The lingering check makes shutdownOutput run only
		// once.
		if (this.closeAfterFlushReason == null || this.closed || !this.outQueue.isEmpty()
				|| !this.outDelayed.isEmpty() || this.lingering) {
			return;
		}
		// TCP close with unread inbound would send a RST that can destroy queued outbound data.
		// Half-close instead: FIN our side, drain their reads until they FIN too.
		this.lingering = true;
		try {
			this.channel.shutdownOutput();
		} catch (final IOException e) {
			doClose(this.closeAfterFlushReason);
		}
	}

	public final void deliver(final LanMessage message) {
		// lastRecv is updated for every message, including pings and pongs.
		final long now = this.lastRecv = LanLoop.nowMs();
		if (message instanceof LanMessages.Ping) {
			send(new LanMessages.Pong(((LanMessages.Ping) message).stamp));
			return;
		}
		if (message instanceof LanMessages.Pong) {
			// The stamp echoes this side's Ping time in LanLoop.nowMs units. The result is clamped
			// at 0 so a clock step cannot give a negative RTT.
			this.rttMs = (int) Math.max(0L, now - ((LanMessages.Pong) message).stamp);
			return;
		}
		final LanConnection.Listener l = this.listener;
		if (l == null) {
			return;
		}
		try {
			// A throwing handler closes the connection rather than unwinding into the loop.
			l.onMessage(this, message);
		} catch (final RuntimeException e) {
			LanLog.warn("message handler failed", e);
			close("handler failed");
		}
	}

	public final void drainIn() {
		final LanFaultInjector injector = this.loop.injector;
		while (!this.inDelayed.isEmpty() && !this.closed) {
			final LanConnection.Delayed head = (LanConnection.Delayed) this.inDelayed.peek();
			final long now = LanLoop.nowMs();
			// Only the head is examined, so entries leave strictly in FIFO order even if a later
			// one is due first. An injector freeze postpones release.
			long at = head.release;
			if (injector != null) {
				at = Math.max(at, injector.frozenUntil);
			}
			if (at > now) {
				if (this.inTimer == null) {
					this.inTimer = this.loop.schedule(at - now, () -> {
						this.inTimer = null;
						drainIn();
					});
				}
				return;
			}
			this.inDelayed.poll();
			deliver(head.message);
		}
	}

	public final void drainOut() {
		final LanFaultInjector injector = this.loop.injector;
		while (!this.outDelayed.isEmpty() && !this.closed) {
			final LanConnection.Delayed head = (LanConnection.Delayed) this.outDelayed.peek();
			final long now = LanLoop.nowMs();
			long at = head.release;
			if (injector != null) {
				at = Math.max(at, injector.frozenUntil);
			}
			if (at > now) {
				if (this.outTimer == null) {
					this.outTimer = this.loop.schedule(at - now, () -> {
						this.outTimer = null;
						drainOut();
					});
				}
				return;
			}
			this.outDelayed.poll();
			this.delayedBytes -= head.frame.length;
			writeNow(head.frame);
		}
		// A pending closeAfterFlush waits on outDelayed, so emptying it may finish the close.
		maybeFinishClose();
	}

	public final void doClose(final String reason) {
		if (this.closed) {
			return;
		}
		// Set before the listener runs, so a close re-entered from onClosed returns at once.
		this.closed = true;
		this.closedFlag = true;
		if (this.keepalive != null) {
			this.keepalive.cancelled = true;
		}
		if (this.inTimer != null) {
			this.inTimer.cancelled = true;
		}
		if (this.outTimer != null) {
			this.outTimer.cancelled = true;
		}
		if (this.key != null) {
			this.key.cancel();
		}
		try {
			// The key is cancelled before the channel is closed; a failure to close is only
			// logged.
			this.channel.close();
		} catch (final IOException ignored) {
			LanLog.warn("closing channel", ignored);
		}
		this.loop.connections.remove(this);
		this.outQueue.clear();
		this.inDelayed.clear();
		this.outDelayed.clear();
		this.delayedBytes = 0;
		this.drainListener = null;
		final LanConnection.Listener l = this.listener;
		if (l != null) {
			try {
				// The listener is called last, after all state is cleared. Its exceptions are
				// logged and go no further.
				l.onClosed(this, reason);
			} catch (final RuntimeException ignored) {
				LanLog.warn("close handler failed", ignored);
			}
		}
	}

	/** Both callbacks run on the loop thread. */
	public interface Listener {
		/**
		 * Ping and Pong never reach here; deliver answers and consumes them.
		 */
		void onMessage(LanConnection connection, LanMessage message);

		void onClosed(LanConnection connection, String reason);
	}

	/** A frame held off the wire by the injector, with the moment it may move. */
	public static final class Delayed {
		/**
		 * Measured in LanLoop.nowMs time. Inbound entries use message, and outbound entries use frame.
		 */
		public final long release;
		public final LanMessage message;
		public final byte[] frame;

		public Delayed(final long release, final LanMessage message, final byte[] frame) {
			this.release = release;
			this.message = message;
			this.frame = frame;
		}
	}
}
