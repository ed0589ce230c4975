/*
 * Opens a non-blocking channel, checks the address and starts the connect. The outcome reaches
 * callback through the ConnectOp attached to the selector key, through the scheduled time-out
 * action, or directly through onFailed when opening or connecting throws.
 */
package net.zalsalix.lan;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import net.zalsalix.lan.client.DeferredAction;
import net.zalsalix.lan.transport.LanLoop;

/**
 * Opens an outgoing TCP connection without blocking the loop; runs on the loop thread. Exactly one
 * of the callback's methods fires: when the connect completes, fails, or finds no answer within
 * the time-out.
 */
public final class ConnectTask implements Runnable {
	public final LanLoop loop;
	public final LanLoop.ConnectCallback callback;
	public final InetSocketAddress address;
	public final int timeoutMs;

	public ConnectTask(final LanLoop loop, final LanLoop.ConnectCallback callback, final InetSocketAddress address,
			final byte timeoutSeconds) {
		this.loop = loop;
		this.callback = callback;
		this.address = address;
		// A byte of seconds, so at most 127 seconds.
		this.timeoutMs = timeoutSeconds * 1000;
	}

	@Override
	public void run() {
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			final LanLoop.ConnectOp op = new LanLoop.ConnectOp(this.loop, channel, this.callback);
			// An unresolved address becomes an exception here, so it takes the same close-and-fail
			// path as any other error.
			if (this.address.isUnresolved()) {
				throw new UnknownHostException(this.address.getHostString());
			}
			// When the connect finishes at once, the channel is registered with no interest and
			// success is reported straight away.
			if (channel.connect(this.address)) {
				op.succeed(channel.register(this.loop.selector, 0, op));
				return;
			}
			channel.register(this.loop.selector, SelectionKey.OP_CONNECT, op);
			// The deferred action is scheduled timeoutMs from now, and its timer is kept on op.
			op.timeout = this.loop.schedule(this.timeoutMs, new DeferredAction(op, (byte) 6));
		} catch (final IOException e) {
			// channel is null only when opening it failed.
			if (channel != null) {
				try {
					channel.close();
				} catch (final IOException ignored) {
				}
			}
			this.callback.onFailed(e);
		}
	}
}
