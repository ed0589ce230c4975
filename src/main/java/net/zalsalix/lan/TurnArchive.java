/*
 * Keeps the turns of one game in memory, in order. append checks the turn number, queues a
 * serialized copy on io when a stream is set, and adds the turn and its steps, all under the
 * archive's lock. size, get and range read under the same lock, so a reader never sees a turn
 * without its steps counted.
 */
package net.zalsalix.lan;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.zalsalix.lan.protocol.ByteWriter;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanProtocolException;
import net.zalsalix.lan.transport.LanLog;

/**
 * Every turn of a game in order, turn n at index n, with the simulation steps they add up to. A
 * copy may also be written to a stream, on its own writer thread; readers lock the archive.
 */
public final class TurnArchive {
	public final List<LanData.TurnData> turns = new ArrayList<>();
	/** The steps of all turns so far. */
	public long steps;
	/** The writer thread and the stream of the copy; both null when no copy is kept. */
	public ExecutorService io;
	public OutputStream out;

	/** Adds the next turn; its number must be the archive's size. */
	public synchronized void append(final LanData.TurnData turn) throws LanProtocolException {
		// With turns 0 to 4 held, turn 5 is taken, and turn 7 fails as not following turn 4; a
		// repeated turn fails too.
		if (turn.n != this.turns.size()) {
			throw new LanProtocolException("turn " + turn.n + " does not follow turn " + (this.turns.size() - 1));
		}
		if (this.io != null && this.out != null) {
			// The turn is serialized here, under the lock, so the writer thread gets finished
			// bytes and copies are queued in append order.
			final ByteWriter w = new ByteWriter(65536);
			turn.write(w);
			// Taken into a local, so the queued write keeps the stream that was set when it was
			// queued, even if out changes later.
			final OutputStream stream = this.out;
			this.io.execute(() -> {
				try {
					stream.write(w.toByteArray());
				} catch (final IOException e) {
					// A failed write is only logged; the turn is still added to the archive.
					LanLog.warn("cannot write the turn archive", e);
				}
			});
		}
		this.turns.add(turn);
		this.steps += turn.steps;
	}

	public synchronized int size() {
		return this.turns.size();
	}

	public synchronized LanData.TurnData get(final int n) throws LanProtocolException {
		if (n < 0 || n >= this.turns.size()) {
			throw new LanProtocolException("turn " + n + " is not in the archive");
		}
		return this.turns.get(n);
	}

	/** Turns {@code from} up to, not including, {@code to}. */
	public synchronized List<LanData.TurnData> range(final int from, final int to) throws LanProtocolException {
		if (from < 0 || from > to || to > this.turns.size()) {
			throw new LanProtocolException("turns " + from + " to " + to + " are not in the archive");
		}
		// A copy, so the caller can use it after the lock is released while append keeps adding.
		return new ArrayList<>(this.turns.subList(from, to));
	}
}
