/*
 * Tracks one map download on the loop thread. The data sits in the .part file behind out, received
 * counts its bytes and lastActivity stamps the last progress. checkHeaderFromFile checks the
 * file's start, and checkStall re-arms itself until data has stopped for STALL_MS. verify closes
 * the file and hashes it on a daemon thread, handing the result back to the loop as verified.
 * ended makes fail act once, finish releases the timer and file, and cancelled is volatile because
 * the hashing thread reads it.
 */
package net.zalsalix.lan.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import net.zalsalix.lan.maps.MapHash;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.transport.LanLoop;

/**
 * One map coming from the host into a ".part" file of the download folder. Once complete it is
 * checked against the announced size and SHA-256 and takes the map's own name. Loop thread, but
 * for the hashing.
 */
public final class MapDownload {
	/** Silence after which a download counts as stalled. */
	private static final long STALL_MS = 15000L;

	public final LanLoop loop;
	public final LanData.MapInfo info;
	public final File dir;
	public final File part;
	public final MapDownloadCallback callback;
	public RandomAccessFile out;
	public long received;
	public long lastActivity;
	public boolean headerChecked;
	public boolean ended;
	public volatile boolean cancelled;
	public LanLoop.Timer stallTimer;

	public MapDownload(final LanLoop loop, final LanData.MapInfo info, final File dir, final MapDownloadCallback callback) {
		this.loop = loop;
		this.info = info;
		this.dir = dir;
		this.part = new File(dir, info.name + ".part");
		this.callback = callback;
	}

	/** Ends the download with a reason for the listener; {@code discard} deletes what came so far. */
	public void fail(final String why, final int reason, final boolean discard) {
		// A second fail, or a fail after verify, does nothing, so fail reports at most one
		// failure.
		if (this.ended) {
			return;
		}
		// finish runs first, so the file is closed before the part is deleted.
		finish();
		if (discard) {
			this.part.delete();
		}
		this.callback.onFailed(reason, why);
	}

	private void finish() {
		this.ended = true;
		if (this.stallTimer != null) {
			this.stallTimer.cancelled = true;
			this.stallTimer = null;
		}
		if (this.out != null) {
			try {
				this.out.close();
			} catch (final IOException ignored) {
			}
			this.out = null;
		}
	}

	/** Checks that the first megabyte received holds a map archive's header. */
	public boolean checkHeaderFromFile() {
		this.headerChecked = true;
		// Reads at most 1 MiB, fewer if less has come; out must still be open, and an I/O error
		// becomes the failure text.
		final byte[] head = new byte[(int) Math.min(this.received, 1 << 20)];
		String problem;
		try {
			this.out.seek(0);
			this.out.readFully(head);
			problem = MapHash.checkHeader(head.length, head);
		} catch (final IOException e) {
			problem = e.getMessage();
		}
		if (problem != null) {
			// A bad header also deletes the part file.
			fail(problem, 2, true);
			return false;
		}
		return true;
	}

	/** Fails the download once nothing has come for a while; otherwise looks again later. */
	public void checkStall() {
		this.stallTimer = null;
		if (this.ended) {
			return;
		}
		final long quiet = LanLoop.nowMs() - this.lastActivity;
		// With 6 seconds of quiet, the next look comes in 9 seconds, so a stall is found about 15
		// seconds after the last activity.
		if (quiet >= STALL_MS) {
			// A stall keeps the part file.
			fail("the map download stalled", 6, false);
		} else {
			this.stallTimer = this.loop.schedule(STALL_MS - quiet, this::checkStall);
		}
	}

	/** The whole map is here: hash it off the loop, then keep it under its name or fail. */
	public void verify() {
		// The file is closed and the stall timer stopped before the hashing thread reads the file.
		finish();
		final LanClient client = (LanClient) this.callback.owner;
		client.setMapState(2, 100);
		final Thread hashing = new Thread(() -> {
			MapHash.Result result;
			try {
				// The supplier hands the hash the current value of cancelled while it runs.
				result = MapHash.compute(this.part, () -> this.cancelled);
			} catch (final IOException e) {
				// An I/O error gives null, which verified treats as a mismatch.
				result = null;
			}
			final MapHash.Result hashed = result;
			// The result goes back to the loop thread, where all other state is changed.
			this.loop.execute(() -> verified(client, hashed));
		}, "lan-map-verify");
		hashing.setDaemon(true);
		hashing.start();
	}

	private void verified(final LanClient client, final MapHash.Result result) {
		// If the download was cancelled, or client.mapGeneration no longer matches this callback's
		// generation, the result is dropped without any callback.
		if (this.cancelled || this.callback.generation != client.mapGeneration) {
			return;
		}
		if (result == null || result.size != this.info.size || !Arrays.equals(result.sha256, this.info.sha256)) {
			this.part.delete();
			this.callback.onFailed(3, "the map received differs from the host's");
			return;
		}
		final File file = new File(this.dir, this.info.name);
		// If the rename fails, the verified part file stays where it is.
		if (!this.part.renameTo(file)) {
			this.callback.onFailed(5, "cannot keep the map as " + file.getName());
			return;
		}
		client.fire(new DeferredAction(this.callback, (byte) 2));
		client.mapReady(file);
	}
}
