package com.normerel.zalsalix.launcher;

import com.dorvarex.w3prep.FolderAccess;

import java.io.File;
import java.io.IOException;

/**
 * Runs the planning and building of a {@link GameImport} on background
 * threads.
 */
public final class GameImportRunner {
	/**
	 * Reports the free memory used to choose the number of workers.
	 */
	public interface Memory {
		long freeBytes();
	}

	/**
	 * Told, from the worker thread, that the target was committed.
	 */
	public interface Committed {
		void committed(File location);
	}

	private static final long PAUSE_CHECK_MILLIS = 1000L;

	private final GameImport.Backend backend;
	private final File target;

	private final Memory memory;

	private final Committed committed;
	public final GameImport flow;
	public final SetupWindows.ImportState state = new SetupWindows.ImportState();

	private FolderAccess access;
	private Thread thread;

	private String reference;

	public GameImportRunner(final GameImport flow, final GameImport.Backend backend, final File target,
			final Memory memory, final Committed committed) {
		this.flow = flow;
		this.backend = backend;
		this.target = target;
		this.memory = memory;
		this.committed = committed;
	}

	/** Whether a worker thread is running. */
	private boolean alive() {
		// Read once, so the null check and isAlive see the same thread even if a new one is
		// started meanwhile.
		final Thread thread = this.thread;
		return thread != null && thread.isAlive();
	}

	private void buildNow() {
		final File source = flow.source();
		try {
			// A plain folder is remembered directly; with folder access only the given reference
			// is, and nothing when it is null.
			if (access == null) {
				GameImport.rememberSource(target, source);
			}
			else if (reference != null) {
				GameImport.rememberSource(target, reference);
			}
		}
		catch (final IOException noted) {
			// a missing reference is logged, not fatal to the build
			flow.log("note " + noted);
		}
		try {
			// A pause stops the write. It is retried once the pause ends, and abandoned without
			// commit when the import is no longer running.
			for (;;) {
				try {
					backend.write(flow.workers());
					break;
				}
				catch (final GameImport.Stopped stopped) {
					if (!waitWhilePaused()) {
						backend.close();
						return;
					}
				}
			}
			// Final progress is copied before written is reported, so the flow sees the finished
			// totals.
			flow.progressed(backend.progress());
			flow.written();
			// Commit comes before forgetting the target and before the callback, which runs on
			// this worker thread.
			backend.commit(target);
			GameImport.forget(target, false);
			if (committed != null) {
				committed.committed(target);
			}
			flow.committed();
		}
		catch (final GameImport.Failed fail) {
			backend.close();
			failed(fail);
		}
		catch (final RuntimeException exc) {
			backend.close();
			flow.log("build " + exc);
			// Unexpected errors are reported as IO failures with no file named.
			flow.fail(GameImport.Failure.IO, "");
		}
	}

	private void buildAfter(final Thread previous) {
		try {
			previous.join();
		}
		catch (final InterruptedException exc) {
			Thread.currentThread().interrupt();
			return;
		}
		// As build, it writes only while the import runs; a cancel meanwhile closes the backend.
		if (waitWhilePaused()) {
			buildNow();
		}
		else {
			backend.close();
		}
	}

	private void failed(final GameImport.Failed fail) {
		flow.log(String.valueOf(fail.getMessage()));
		if (fail.getCause() != null) {
			flow.log("cause " + fail.getCause());
		}
		flow.fail(fail.failure, fail.file);
	}

	private void planFromJob(final File source) {
		planNow(source);
	}

	private void startOverFromJob(final File source) {
		DataManifest.awaitRemoval();
		try {
			backend.startOver(target);
			GameImport.forget(target, true);
		}
		catch (final GameImport.Failed fail) {
			failed(fail);
			return;
		}
		planNow(source);
	}

	private void planNow(final File source) {
		DataManifest.awaitRemoval();
		try {
			final FolderAccess access;
			// The field is set under this lock in plan, so it is read under it too.
			synchronized (this) {
				access = this.access;
			}
			final GameImport.Plan plan = access != null ? this.backend.plan(access, target)
					: this.backend.plan(source, target);
			final long free = DataPackage.freeBytesFor(this.target);
			final long headroom = memory.freeBytes();
			flow.planned(plan, free, headroom, this.backend.workers(headroom));
		}
		catch (final GameImport.Failed fail) {
			failed(fail);
		}
		catch (final RuntimeException exc) {
			flow.log("plan " + exc);
			flow.fail(GameImport.Failure.SOURCE_UNREADABLE, "");
		}
	}

	/**
	 * Waits out a pause, checking the phase once per interval.
	 *
	 * @return false when interrupted or when the import is no longer running
	 */
	private boolean waitWhilePaused() {
		while (flow.phase() == GameImport.Phase.PAUSED) {
			try {
				Thread.sleep(PAUSE_CHECK_MILLIS);
			}
			catch (final InterruptedException exc) {
				// The interrupt flag is restored for the code further up the stack.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// After a pause only RUNNING resumes the write; a cancel or failure ends it.
		return flow.phase() == GameImport.Phase.RUNNING;
	}

	/**
	 * Starts writing on a background thread, only while the import is running
	 * and no worker is alive.
	 */
	public synchronized void build() {
		// Planning and building share one thread field, so at most one worker runs at a time.
		if (!alive() && flow.phase() == GameImport.Phase.RUNNING) {
			thread = new Thread(this::buildNow, "GameImportBuild");
			// Daemon threads do not keep the process alive on exit.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Cancels the import and stops the backend; the backend is closed at once
	 * when no worker is running.
	 */
	public void cancel() {
		// The phase changes first, so a worker stopped by the backend sees it is not running and
		// closes the backend itself.
		flow.cancel();
		backend.stop();
		if (!alive()) {
			backend.close();
		}
	}

	/**
	 * Closes the backend unless a worker is still running.
	 */
	public void close() {
		if (!alive()) {
			backend.close();
		}
	}

	/**
	 * Passes the disk's readings to the flow and stops the backend when the flow
	 * asks for it.
	 */
	public void device(final float recent, final boolean stalling, final int healthy) {
		if (flow.device(recent, stalling, healthy)) {
			backend.stop();
		}
	}

	/**
	 * Plans the import of a source on a background thread, unless a worker is
	 * already running.
	 *
	 * @param reference where the source is remembered as coming from when it is
	 *                  read through folder access
	 */
	public synchronized void plan(File source, FolderAccess access, final String reference) {
		if (alive()) {
			return;
		}
		// Kept for the later build, which decides from these what source to remember.
		this.access = access;
		this.reference = reference;
		flow.planning(source);
		thread = new Thread(() -> planFromJob(source), "GameImportPlan");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void plan(File source, FolderAccess access) {
		plan(source, access, null);
	}

	public synchronized void plan(final File source) {
		plan(source, null);
	}

	/**
	 * @return whether the build was started
	 */
	public boolean startIfClear() {
		synchronized (this) {
			final GameImport.Plan plan = flow.plan();
			if ((flow.phase() != GameImport.Phase.PLANNED) || (plan == null) || plan.continues()
					|| !flow.canStart()) {
				return false;
			}
			// The phase must be RUNNING before build, which starts nothing otherwise.
			flow.start();
			final Thread previous = thread;
			if (previous != null && previous.isAlive()) {
				// The plan thread may not have exited yet; the worker waits for it first.
				thread = new Thread(() -> buildAfter(previous), "GameImportBuild");
				thread.setDaemon(true);
				thread.start();
			}
			else {
				build();
			}
		}
		return true;
	}

	/**
	 * Discards what was built and plans the same source again.
	 */
	public synchronized void startOver() {
		final File location = flow.source();
		if (alive() || location == null) {
			return;
		}
		flow.planning(location);
		thread = new Thread(() -> startOverFromJob(location), "GameImportPlan");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The folder the import builds into.
	 */
	public File target() {
		return target;
	}

	/**
	 * Copies the backend's progress into the flow.
	 */
	public void tick() {
		flow.progressed(backend.progress());
	}
}
