package net.zalsalix.lan.host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLog;
import net.zalsalix.lan.transport.LanLoop;

/**
 * Streams the lobby's map to a joining client, one chunk at a time.
 *
 * <p>{@code MapChunk} messages are written a few at a time per loop step, for as
 * long as the connection's queue has room. Once {@link #HIGH_WATER} bytes are
 * queued, sending pauses until the connection reports that it has drained.
 */
public final class MapServer {

	/** Writing stops once this much is queued. */
	static final int HIGH_WATER = 256 * 1024;

	/** Chunks read per scheduling step, so one sender cannot owe the loop a whole map. */
	private static final int CHUNKS_PER_STEP = 8;

	/** Progress events are sent at most this often. */
	private static final long EVENT_INTERVAL_MS = 100;

	/** Progress to the screen, every so often and once at the end. Called on the loop thread. */
	public interface Listener {
		void onSending(final int participantId, final long sent, final int size);
	}

	/**
	 * The host's side of the uploads: who is connected, how far each upload is, and which went
	 * through. Loop thread.
	 */
	public interface MapUploads extends Listener {
		LanConnection connectionOf(int participantId);

		void uploadFinished(int participantId, boolean accepted);
	}

	File file;
	int size;

	final Map<Integer, Transfer> transfers = new HashMap<>();
	private final LanLoop loop;
	private final Listener listener;
	private MapUploads uploads;

	public MapServer(final LanLoop loop, final Listener listener) {
		this.loop = loop;
		this.listener = listener;
	}

	public MapServer(final LanLoop loop, final MapUploads uploads) {
		this(loop, (Listener) uploads);
		this.uploads = uploads;
	}

	/**
	 * Which file is actually on offer. Checked against the announced size when
	 * it is opened; if it has changed underneath us we refuse rather than send
	 * bytes that no longer match what was announced.
	 */
	public void setMap(final File file, final int size) {
		// Transfers of the old map are ended, since their bytes would no longer match the new
		// offer.
		cancelAll();
		this.file = file;
		this.size = size;
	}

	public boolean hasMap() {
		return file != null;
	}

	public int size() {
		return size;
	}

	/**
	 * @return false if nothing can be sent (no map chosen, an unserviceable
	 *         offset, or the map cannot be opened as announced).
	 */
	public boolean serve(final int participantId, final LanConnection conn, final int offset) {
		// A new request replaces any running transfer for this participant, for example a resume
		// from a later offset.
		cancel(participantId);
		// An offset equal to size leaves nothing to send.
		if (file == null || offset < 0 || offset >= size) {
			return false;
		}
		final RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(file, "r");
			if (raf.length() != size) {
				raf.close();
				LanLog.warn("map file changed after it was announced");
				return false;
			}
			raf.seek(offset);
		}
		catch (final IOException e) {
			LanLog.warn("cannot open the map for sending", e);
			return false;
		}
		final Transfer t = new Transfer(this, participantId, conn, raf, offset);
		transfers.put(participantId, t);
		// When the transport drains, resume. A stalled socket would otherwise
		// park a transfer with nothing left to wake it.
		conn.setDrainListener(new Runnable() {
			@Override
			public void run() {
				// Only a transfer parked at high water is resumed; a drain while a run is already
				// queued changes nothing.
				if (t.waiting) {
					t.waiting = false;
					schedule(t);
				}
			}
		});
		schedule(t);
		return true;
	}

	public void cancel(final int participantId) {
		final Transfer t = transfers.remove(participantId);
		if (t != null) {
			end(t);
		}
	}

	public void cancelAll() {
		// Iterates over a copy because end removes entries from the map.
		for (final Transfer t : new ArrayList<Transfer>(transfers.values())) {
			end(t);
		}
		transfers.clear();
	}

	// -------------------------------------------------------------------------
	// Loop thread
	// -------------------------------------------------------------------------

	private void end(final Transfer t) {
		// Marked finished first, so any run of this transfer already queued on the loop returns at
		// once.
		t.finished = true;
		// Removed only if the map still holds this transfer, so a newer transfer for the same
		// participant stays registered.
		if (transfers.get(t.participantId) == t) {
			transfers.remove(t.participantId);
		}
		t.conn.setDrainListener(null);
		try {
			t.file.close();
		}
		catch (final IOException ignored) {
		}
	}

	void schedule(final Transfer t) {
		// At most one run is queued per transfer, even when a drain and a step both ask for one.
		if (t.scheduled || t.finished) {
			return;
		}
		t.scheduled = true;
		loop.execute(t);
	}

	private void step(final Transfer t) {
		if (t.finished) {
			return;
		}
		// A participant that has a new connection gets its map over that one.
		if (!t.conn.isOpen() || uploads != null && uploads.connectionOf(t.participantId) != t.conn) {
			end(t);
			return;
		}
		long pending = t.conn.pendingBytes();
		if (pending >= HIGH_WATER) {
			// The transport is full. Stop here and let the drain listener take
			// us back; looping now would spin on nothing.
			t.waiting = true;
			return;
		}
		try {
			int step = 0;
			// Up to 8 chunks of 16 KiB, so 128 KiB, per step. pending is read once and then grown
			// locally by each send, so the high-water check still holds between sends.
			while (step++ < CHUNKS_PER_STEP && pending < HIGH_WATER && t.offset < size) {
				// The last chunk is short: with size 40000 and offset 32768, it reads 7232 bytes
				// and the offset reaches size.
				final int length = (int) Math.min(t.buffer.length, size - t.offset);
				t.file.readFully(t.buffer, 0, length);
				// The buffer is refilled by the next read, so each message carries its own copy of
				// just the bytes read.
				t.conn.send(new LanMessages.MapChunk((int) t.offset, size, Arrays.copyOf(t.buffer, length)));
				t.offset += length;
				pending += length;
			}
			if (t.offset >= size) {
				report(t, true);
				end(t);
				if (uploads != null) {
					uploads.uploadFinished(t.participantId, true);
				}
				return;
			}
		}
		catch (final IOException e) {
			LanLog.warn("reading the map failed", e);
			end(t);
			// The transfer ends first, so its drain listener is detached before the connection
			// closes.
			t.conn.close("map unreadable");
			return;
		}
		report(t, false);
		schedule(t);
	}

	private void report(final Transfer t, final boolean done) {
		final long now = LanLoop.nowMs();
		// The final report skips the 100 ms throttle, so a listener always sees completion.
		if (listener != null && (done || now - t.lastEvent >= EVENT_INTERVAL_MS)) {
			t.lastEvent = now;
			listener.onSending(t.participantId, t.offset, size);
		}
	}

	static final class Transfer implements Runnable {
		final MapServer server;
		final int participantId;
		final LanConnection conn;
		final RandomAccessFile file;
		final byte[] buffer = new byte[16384];
		long offset;
		boolean scheduled;
		boolean finished;
		boolean waiting;
		long lastEvent;

		Transfer(final MapServer server, final int participantId, final LanConnection conn, final RandomAccessFile file,
				final long offset) {
			this.server = server;
			this.participantId = participantId;
			this.conn = conn;
			this.file = file;
			this.offset = offset;
		}

		@Override
		public void run() {
			// Cleared before stepping, so the step can queue the next run.
			scheduled = false;
			server.step(this);
		}
	}
}
