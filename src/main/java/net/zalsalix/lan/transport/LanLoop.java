package net.zalsalix.lan.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.zalsalix.lan.client.DeferredAction;
import net.zalsalix.lan.protocol.LanTimings;

/**
 * The single-threaded reactor: one background thread runs the whole LAN transport
 * (`java.nio` selector for every socket, a priority-ordered timer heap, and
 * queued tasks). Modules enqueue closures with {@link #run(Runnable)} /
 * {@link #execute(Runnable)}.
 */
public final class LanLoop {

	/** Monotonic time in ms - the clock behind every loop timer and deadline. */
	public static long nowMs() {
		// Derived from nanoTime, so it does not jump when the wall clock changes; e.g.
		// 2_500_000_000 ns reads as 2500 ms.
		return System.nanoTime() / 1_000_000L;
	}

	/** For logging/thread-naming. */
	public final String name;
	public final LanTimings timings;
	public final Selector selector;
	public final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	public final PriorityQueue<Timer> timers = new PriorityQueue<>();
	/**
	 * Tie-breaker for timers with the same due time, so they run in the order they were queued.
	 * Only read and incremented on the loop thread.
	 */
	public long timerOrder = 0L;

	/**
	 * These plain sets are not synchronized. Touch them from the loop thread, via run or execute.
	 */
	public final HashSet<LanConnection> connections = new HashSet<>();
	public final HashSet<ServerHandle> servers = new HashSet<>();
	public final HashSet<Runnable> shutdownHooks = new HashSet<>();

	public volatile boolean running;
	public volatile boolean finished;
	public volatile boolean started;

	public volatile LanFaultInjector injector;
	public final Thread thread;

	public LanLoop(final String name, final LanTimings timings) throws IOException {
		this.name = name;
		this.timings = timings;
		this.selector = Selector.open();
		// Kind 0 makes the runnable drive the reactor loop.
		this.thread = new Thread(new LoopRunnable(this, (byte) 0), name);
		// Daemon, so an unstopped loop never keeps the JVM alive.
		this.thread.setDaemon(true);
	}

	/** Starts the loop thread. */
	public void start() {
		this.started = true;
		this.running = true;
		this.thread.start();
	}

	/** Delays, freezes or cuts this loop's traffic as the injector says; null for none. */
	public void setFaultInjector(final LanFaultInjector injector) {
		if (injector != null) {
			injector.loop = this;
		}
		this.injector = injector;
	}

	/** Cuts every connection of this loop at once. Loop thread. */
	public void closeConnections() {
		new LoopRunnable(this, (byte) 1).run();
	}

	public void dispatchKeys() {
		final Set<SelectionKey> keys = this.selector.selectedKeys();
		for (final Iterator<SelectionKey> it = keys.iterator(); it.hasNext(); ) {
			final SelectionKey key = it.next();
			// The selector never clears its selected set itself. A key left in it would be
			// dispatched again next round.
			it.remove();

			final Object handler = key.attachment();
			// This skips keys cancelled earlier in this round and keys with no Handler attached.
			if (!key.isValid() || !(handler instanceof Handler)) {
				continue;
			}
			try {
				((Handler) handler).onKey(key);
			} catch (final IOException e) {
				LanLog.warn("channel error", e);
				// Only connections are closed on failure. Other handlers are logged and stay
				// registered.
				if (handler instanceof LanConnection) {
					((LanConnection) handler).close("io error: " + e.getMessage());
				}
			} catch (final RuntimeException e) {
				LanLog.warn("handler failed", e);
				if (handler instanceof LanConnection) {
					((LanConnection) handler).close("handler failed");
				}
			}
		}
	}

	public void runTasks() {
		Runnable r;
		// Caps one round at 10,000 tasks, so tasks that enqueue tasks cannot starve the selector
		// and timers. Leftovers keep the next select non-blocking.
		int budget = 10_000;
		while (budget-- > 0 && (r = this.tasks.poll()) != null) {
			try {
				r.run();
			} catch (final RuntimeException e) {
				LanLog.warn("task failed", e);
			}
		}
	}

	public void runTimers() {
		final long now = nowMs();
		Timer t;
		// Cancelling only sets a flag. Cancelled timers leave the heap here, when they come due.
		while ((t = this.timers.peek()) != null && t.due <= now) {
			this.timers.poll();
			if (!t.cancelled) {
				try {
					t.task.run();
				} catch (final RuntimeException e) {
					LanLog.warn("timer failed", e);
				}
			}
		}
	}

	/**
	 * Enqueues a closure for the loop thread, returning immediately. Use
	 * {@link #call} when the caller needs a result.
	 */
	public void execute(final Runnable task) {
		this.tasks.add(task);
		try {
			// Wakes a blocking select so the task runs now rather than after up to 500 ms. After
			// the selector closes, the task simply stays queued.
			this.selector.wakeup();
		} catch (final ClosedSelectorException ignored) {
		}
	}

	/**
	 * Runs a task on the loop thread and waits for its result from any other
	 * thread. Runs inline when already on the loop.
	 */
	public <T> T call(final Callable<T> task) throws Exception {
		// Inline on the loop thread; waiting on its own queue would never return.
		if (Thread.currentThread() == this.thread) {
			return task.call();
		}
		final FutureTask<T> future = new FutureTask<>(task);
		execute(future);
		// Poll so a task still queued after the loop has finished runs on the caller.
		while (true) {
			try {
				// The 100 ms slices let the caller notice that the loop has finished.
				return future.get(100L, TimeUnit.MILLISECONDS);
			} catch (final TimeoutException again) {
				// remove succeeds only if the loop never took the task, so it runs exactly once.
				if (this.finished && this.tasks.remove(future)) {
					future.run();
				}
			} catch (final ExecutionException e) {
				final Throwable cause = e.getCause();
				// Checked and runtime causes are rethrown unwrapped. Errors stay inside the
				// ExecutionException.
				if (cause instanceof Exception) {
					throw (Exception) cause;
				}
				throw e;
			}
		}
	}

	/**
	 * Runs a task after a delay on the loop; the returned timer can be cancelled.
	 */
	public Timer schedule(final long delayMs, final Runnable task) {
		final Timer timer;
		if (Thread.currentThread() == this.thread) {
			timer = new Timer(nowMs() + delayMs, this.timerOrder++, task);
			this.timers.add(timer);
		} else {
			final long due = nowMs() + delayMs;
			// The due time is fixed at call time. This handle is not itself placed in the heap;
			// TimedTask inserts a new Timer on the loop thread.
			timer = new Timer(due, 0L, task);
			execute(new TimedTask(this, due, timer, task));
		}
		return timer;
	}

	/**
	 * Binds a listening server socket. Blocks the caller until the loop can answer.
	 */
	public ServerHandle listen(final int port, final AcceptListener listener) throws IOException {
		try {
			return call(() -> {
				// A fixed port falls back to the next seven ports if binding fails.
				final int span = port == 0 ? 1 : 8;
				IOException last = null;
				for (int i = 0; i < Math.max(1, span); i++) {
					final ServerSocketChannel channel = ServerSocketChannel.open();
					try {
						// Allows rebinding a port that still has connections in TIME_WAIT.
						channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
						channel.bind(new InetSocketAddress(port == 0 ? 0 : port + i));
						channel.configureBlocking(false);
						final ServerHandle server = new ServerHandle(this, channel, listener);
						// Registration happens inside call on the loop thread, because register
						// can block while another thread is in select.
						channel.register(this.selector, SelectionKey.OP_ACCEPT, server);
						this.servers.add(server);
						return server;
					} catch (final IOException bindFailed) {
						channel.close();
						last = bindFailed;
					}
				}
				// last is non-null here: every pass either returns or records its bind failure.
				throw last;
			});
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			// Wraps any other checked exception, so listen throws only IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Runs a task inline when already on the loop thread, otherwise enqueues it
	 * without waiting.
	 *
	 * @param task the task to run
	 */
	public void run(final Runnable task) {
		if (Thread.currentThread() == this.thread) {
			task.run();
			return;
		}
		execute(task);
	}

	/**
	 * Stops the reactor: shutdown hooks, drain/close every socket with a bounded
	 * grace window, close the selector, drop the timers.
	 */
	public void shutdown(final long timeoutMs) {
		this.running = false;
		// Without a loop thread, cleanup runs on the caller.
		if (!this.started) {
			cleanup();
			this.finished = true;
			return;
		}
		try {
			this.selector.wakeup();
		} catch (final RuntimeException ignored) {
		}
		// join(0) would wait forever, and the loop thread cannot join itself.
		if (timeoutMs > 0L && Thread.currentThread() != this.thread && this.thread.isAlive()) {
			try {
				this.thread.join(timeoutMs);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void cleanup() {
		// Runs tasks queued before shutdown, so they still execute.
		runTasks();
		// Shutdown hooks run before any socket is closed.
		for (final Runnable hook : new ArrayList<>(this.shutdownHooks)) {
			try {
				hook.run();
			} catch (final RuntimeException e) {
				LanLog.warn("shutdown hook failed", e);
			}
		}

		for (final ServerHandle server : new ArrayList<>(this.servers)) {
			server.loop.servers.remove(server);
			try {
				server.channel.close();
			} catch (final IOException e) {
				LanLog.warn("closing server socket", e);
			}
		}

		if (!this.connections.isEmpty()) {
			for (final LanConnection connection : new ArrayList<>(this.connections)) {
				// Lets each connection flush pending writes first; an existing close reason is
				// kept.
				if (!connection.closed) {
					if (connection.closeAfterFlushReason == null) {
						connection.closeAfterFlushReason = "loop shut down";
					}
					connection.maybeFinishClose();
				}
			}
			// 500 ms grace, polled in slices of at most 20 ms. Timers do not run during the drain.
			final long deadline = nowMs() + 500L;
			try {
				while (!this.connections.isEmpty()) {
					final long left = deadline - nowMs();
					if (left <= 0L) {
						break;
					}
					this.selector.select(Math.min(left, 20L));
					dispatchKeys();
					runTasks();
				}
			} catch (final IOException | RuntimeException e) {
				LanLog.warn(this.name + " drain failed", e);
			}
		}

		// Connections still open after the grace window are closed at once.
		for (final LanConnection leftover : new ArrayList<>(this.connections)) {
			leftover.close("loop shut down");
		}

		// Also closes channels that no handler closed, such as pending connects.
		for (final SelectionKey key : this.selector.keys()) {
			try {
				key.channel().close();
			} catch (final IOException ignored) {
			}
		}
		try {
			this.selector.close();
		} catch (final IOException e) {
			LanLog.warn("closing selector", e);
		}

		// Pending timers are dropped without running.
		this.timers.clear();
	}

	public interface AcceptListener {
		void onAccept(LanConnection connection);
	}

	/**
	 * Completion callback for an outgoing connect. Both methods are invoked on the
	 * loop thread.
	 */
	public interface ConnectCallback {
		/**
		 * The connect succeeded; the connection is started right after this returns.
		 *
		 * @param connection the now-live connection
		 */
		void onConnected(LanConnection connection);

		/**
		 * The connect failed. The socket has been closed.
		 *
		 * @param error the cause
		 */
		void onFailed(IOException error);

	}

	/**
	 * done makes exactly one of onConnected or onFailed fire, whether readiness or the timeout
	 * comes first.
	 */
	public static final class ConnectOp implements Handler {
		public final LanLoop loop;
		public final SocketChannel channel;
		public final ConnectCallback callback;
		public boolean done;
		public Timer timeout;

		public ConnectOp(final LanLoop loop, final SocketChannel channel, final ConnectCallback callback) {
			this.loop = loop;
			this.channel = channel;
			this.callback = callback;
		}

		public void fail(final IOException error) {
			if (this.done) {
				return;
			}
			this.done = true;
			if (this.timeout != null) {
				this.timeout.cancelled = true;
			}
			try {
				this.channel.close();
			} catch (final IOException ignored) {
			}
			this.callback.onFailed(error);
		}

		@Override
		public void onKey(final SelectionKey key) {
			try {
				// false means the connect is still in progress; wait for the next readiness.
				if (this.channel.finishConnect()) {
					succeed(key);
				}
			} catch (final IOException e) {
				key.cancel();
				fail(e);
			}
		}

		public void succeed(final SelectionKey key) {
			if (this.done) {
				return;
			}
			final LanConnection connection;
			try {
				// done is still false here, so fail goes on to report the error.
				connection = new LanConnection(this.loop, this.channel);
			} catch (final IOException e) {
				fail(e);
				return;
			}
			this.done = true;
			if (this.timeout != null) {
				this.timeout.cancelled = true;
			}
			// The callback runs before start, as ConnectCallback promises.
			this.callback.onConnected(connection);
			try {
				connection.start(key);
			} catch (final IOException e) {
				connection.close("connect failed: " + e.getMessage());
			}
		}
	}

	/**
	 * What gets attached to a registered key; called with the key when it fires.
	 */
	public interface Handler {
		void onKey(SelectionKey key) throws IOException;
	}

	/**
	 * The handle {@link LanLoop#listen} returns; it is the handler attached to the
	 * listening socket's {@link SelectionKey}. Loop-thread only.
	 */
	public static final class ServerHandle implements Handler {
		public final LanLoop loop;
		public final ServerSocketChannel channel;
		public final AcceptListener listener;

		public ServerHandle(final LanLoop loop, final ServerSocketChannel channel, final AcceptListener listener) {
			this.loop = loop;
			this.channel = channel;
			this.listener = listener;
		}

		/**
		 * The port actually bound: the free one you asked for, the probed one, or the
		 * specific one requested.
		 */
		public int port() {
			return ((InetSocketAddress) this.channel.socket().getLocalSocketAddress()).getPort();
		}

		/** Stops listening. Loop thread. */
		public void closeOnLoop() {
			new DeferredAction(this, (byte) 7).run();
		}

		@Override
		public void onKey(final SelectionKey key) throws IOException {
			// At most 16 accepts per readiness. Any backlog fires the key again on the next
			// select.
			for (int accepted = 0; accepted < 16; accepted++) {
				final SocketChannel raw = this.channel.accept();
				if (raw == null) {
					break;
				}

				LanConnection connection = null;
				try {
					raw.configureBlocking(false);
					connection = new LanConnection(this.loop, raw);
					this.listener.onAccept(connection);
					connection.start(null);
				} catch (final IOException | RuntimeException e) {
					LanLog.warn("accept failed", e);
					// A failure closes only this socket; accepting continues.
					if (connection != null) {
						connection.close("accept failed");
					} else {
						raw.close();
					}
				}
			}
		}
	}

	/** One entry in the loop's timer heap. */
	public static final class Timer implements Comparable {
		public final long due;

		public final long order;

		public final Runnable task;

		public volatile boolean cancelled;

		public Timer(final long due, final long order, final Runnable task) {
			this.due = due;
			this.order = order;
			this.task = task;
		}

		@Override
		public int compareTo(final Object other) {
			final Timer that = (Timer) other;
			if (this.due != that.due) {
				// Compares rather than subtracts, so large due values cannot overflow the sign.
				return this.due < that.due ? -1 : 1;
			}
			if (this.order != that.order) {
				return this.order < that.order ? -1 : 1;
			}
			return 0;
		}
	}
}
