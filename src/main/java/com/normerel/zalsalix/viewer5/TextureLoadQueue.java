package com.normerel.zalsalix.viewer5;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

/**
 * A budgeted texture-load queue. Each entry's prepare step runs on the executor and
 * returns its decompressed byte size; its finish step runs later on the caller's
 * thread, through {@link #finishReady} or {@link #loadNext}.
 *
 * <p>
 * Entries are submitted to the executor strictly in order, while fewer than
 * {@code threads} prepares are running and the prepared-but-unfinished bytes
 * ({@link #readyBytes}) stay below {@code readyLimit}. While the heap is tight only
 * one prepare runs at a time and the byte limit is divided by
 * {@link #TIGHT_READY_DIVISOR}.
 *
 * <p>
 * {@link #add}, {@link #loadNext}, {@link #finishReady}, {@link #isEmpty} and
 * {@link #size} run on the caller's thread; only the prepare step runs on pool
 * threads. All shared state is guarded by {@code lock}.
 */
public final class TextureLoadQueue implements AutoCloseable {
	/** Free heap below which the heap counts as tight. */
	private static final long TIGHT_HEAP_BYTES = 96L * 1024L * 1024L;

	/** Divides the ready-byte limit while the heap is tight. */
	private static final int TIGHT_READY_DIVISOR = 4;

	private final ExecutorService executor;
	private final int threads;

	private final long readyLimit;

	private final Object lock = new Object();

	/**
	 * Every admitted entry — from {@code add} until {@code finishReady} removes it.
	 * An entry's {@code done} flag, not its position, marks it as finishable.
	 */
	private final Deque<Entry> entries = new ArrayDeque<>();

	/** Prepared-but-unfinished decompressed bytes. */
	private long readyBytes;

	/** Entries currently submitted to the pool and not yet done. */
	private int running;

	private boolean closed;

	public TextureLoadQueue(final ExecutorService executor, final int threads,
			final long readyLimit) {
		this.executor = executor;
		this.threads = threads;
		this.readyLimit = readyLimit;
	}

	/**
	 * True when the heap's free headroom is below {@code TIGHT_HEAP_BYTES}.
	 */
	private static boolean isHeapTight() {
		final Runtime runtime = Runtime.getRuntime();
		return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) < TIGHT_HEAP_BYTES;
	}

	/**
	 * Runs on a pool thread. The finally block marks the entry done and gives its slot back even
	 * when prepare throws, so a failed prepare never blocks the pool and counts as 0 bytes.
	 */
	private void run(final Entry entry) {
		long bytes = 0L;
		try {
			// This local shadows the field. It only records whether the queue was still open when
			// the prepare began.
			boolean running;
			synchronized (this.lock) {
				running = !this.closed;
			}
			// Prepare runs outside the lock, so add and finishReady can proceed meanwhile. After
			// close the prepare is skipped.
			bytes = running ? entry.prepare.getAsLong() : 0L;
		}
		finally {
			synchronized (this.lock) {
				entry.bytes = bytes;
				entry.done = true;
				this.running--;
				// After close, readyBytes stays 0 and nothing new is submitted.
				if (!this.closed) {
					this.readyBytes += bytes;
					startReady();
				}
			}
		}
	}

	/**
	 * Fills the pool from the FRONT of the queue — strictly in order, stopping when
	 * the admission gate closes. Requires {@code lock}.
	 */
	private void startReady() {
		if (this.closed) {
			return;
		}
		final boolean tight = isHeapTight();
		for (final Entry entry : this.entries) {
			if (entry.future != null) {
				continue;
			}
			// The byte check is made before the entry's size is known, so one entry may overshoot
			// the limit. For example, with a 64 MB limit and 60 MB ready, one more entry starts.
			// When the heap is tight, the same 64 MB limit drops to 16 MB.
			if ((this.running >= (tight ? 1 : this.threads)) || (this.readyBytes >= (tight ? (this.readyLimit / TIGHT_READY_DIVISOR) : this.readyLimit))) {
				// Stopping at the first blocked entry keeps submission in queue order. A later
				// entry is never started ahead of an earlier one.
				break;
			}
			this.running++;
			entry.future = this.executor.submit(() -> run(entry));
		}
	}

	/**
	 * Enqueues one load: {@code prepare} runs off-thread and returns the decompressed
	 * byte size (an entry whose prepare throws counts as 0 bytes); {@code finish} runs
	 * later on the thread that calls {@link #finishReady}. Does nothing once closed.
	 */
	public void add(final LongSupplier prepare, final Runnable finish) {
		synchronized (this.lock) {
			if (!this.closed) {
				this.entries.add(new Entry(prepare, finish));
				startReady();
			}
		}
	}

	@Override
	public void close() {
		// Does not shut down the executor. Entries still in flight are dropped and never finished.
		synchronized (this.lock) {
			this.closed = true;
			this.entries.clear();
			this.readyBytes = 0L;
		}
	}

	/**
	 * Finishes ONE prepared entry. Its ready bytes are released and the pool is
	 * refilled once the finish returns, even if the finish throws.
	 *
	 * @return whether an entry was finished.
	 */
	public boolean finishReady() {
		Entry entry = null;
		synchronized (this.lock) {
			// The heap can loosen without any prepare ending, so the pool is refilled here as
			// well.
			startReady();
			final Iterator<Entry> iterator = this.entries.iterator();
			while (iterator.hasNext()) {
				final Entry next = iterator.next();
				// Takes the first done entry in queue order, which need not be the front. An entry
				// whose prepare threw is also done, and its finish still runs.
				if (next.done) {
					iterator.remove();
					entry = next;
					break;
				}
			}
		}
		if (entry == null) {
			return false;
		}
		try {
			// Runs outside the lock. The entry is already removed, so it is finished only once.
			entry.finish.run();
		}
		finally {
			synchronized (this.lock) {
				// close reset readyBytes to 0, so subtracting here would drive it negative.
				if (!this.closed) {
					this.readyBytes -= entry.bytes;
					startReady();
				}
			}
		}
		return true;
	}

	public boolean isEmpty() {
		synchronized (this.lock) {
			return this.entries.isEmpty();
		}
	}

	/**
	 * The per-frame step: finishes one prepared entry if there is one; otherwise waits
	 * up to 2 ms for the front entry's prepare.
	 */
	public void loadNext() {
		if (finishReady()) {
			return;
		}
		final Future<?> future;
		synchronized (this.lock) {
			final Entry first = this.entries.peekFirst();
			future = first == null ? null : first.future;
		}
		if (future == null) {
			return; // the queue is empty or its front entry is not yet submitted
		}
		try {
			// The 2 ms bound caps the stall per frame. A completed prepare is finished on a later
			// call.
			future.get(2L, TimeUnit.MILLISECONDS);
		}
		catch (final InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
		catch (final ExecutionException | TimeoutException ignored) {
			// prepare failed, or still in flight; the entry waits for a later frame.
		}
	}

	public int size() {
		synchronized (this.lock) {
			return this.entries.size();
		}
	}

	/**
	 * One queued texture load: {@code future} null means "not yet submitted to the
	 * pool", {@code done} (set under {@code lock} when the prepare ends) means
	 * "prepared — finishable". {@code bytes} is the decompressed size that moved into
	 * the ready count on completion.
	 */
	static final class Entry {
		private Future<?> future;

		private final LongSupplier prepare;

		private final Runnable finish;
		private boolean done;
		private long bytes;

		private Entry(final LongSupplier prepare, final Runnable finish) {
			this.prepare = prepare;
			this.finish = finish;
		}
	}
}
