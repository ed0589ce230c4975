/*
 * Holds the state of one import as a synchronized phase machine that the setup windows read and
 * the runner's threads drive. planning(File) resets it, and planned(...) stores the plan with the
 * free space and memory measured for it. start() begins counting running time, and progressed,
 * written, committed and fail move the import on. Each transition checks the phase it comes from,
 * so a late call, such as a plan arriving after a cancel, leaves the phase alone. device(...)
 * pauses and resumes a running import from battery readings and tells the caller when the
 * backend's write must be stopped. The static helpers keep a note beside the target folder of
 * where its files came from.
 */
package com.normerel.zalsalix.launcher;

import com.dorvarex.w3prep.FolderAccess;
import com.dorvarex.w3prep.FolderWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The import of a game install into the app's classic file set, as a flow of phases: planning,
 * planned (waiting to be started), running, paused (too hot, or on a low battery), committing, and
 * then done, failed or cancelled. A {@link Backend} does the work on the runner's threads; the
 * flow keeps the plan, the progress and the failure that the setup windows show.
 */
public final class GameImport {
	/** Above this battery temperature, in degrees Celsius, the import pauses. */
	static final float HOT_CELSIUS = 45;
	/** The import goes on once the battery has cooled this far below {@link #HOT_CELSIUS}. */
	static final float COOLED_CELSIUS = 40;
	/** Unplugged and below this battery percentage, the import pauses, until it is plugged in. */
	static final int LOW_BATTERY = 15;

	/**
	 * No transition leads from DONE, FAILED or CANCELLED back to PLANNED or RUNNING; only
	 * planning(File) starts a new round, and fail(...) can still replace any phase but CANCELLED.
	 */
	public enum Phase {
		IDLE, PLANNING, PLANNED, RUNNING, PAUSED, COMMITTING, DONE, FAILED, CANCELLED
	}

	/** Why a running import waits. */
	public enum Pause {
		/**
		 * device(...) chooses HOT over LOW_BATTERY when both hold, and which one is set decides
		 * what ends the pause.
		 */
		NONE, HOT, LOW_BATTERY
	}

	/** Why an import failed. */
	public enum Failure {
		/**
		 * fail(...) stores one of these with its file; Failed carries them out of the backend.
		 */
		BLOCKED, TFT_REQUIRED, NOT_A_GAME, INSTALLED_GAME, NO_CLASSIC_FILES, NO_SPACE, LOW_MEMORY, SOURCE_UNREADABLE,
		SOURCE_CHANGED, READ_FAILED, WRITE_FAILED, NO_GAME_DATA, IO
	}

	/** What an import will copy, and what an earlier stopped run left. */
	public static final class Plan {
		/** The kind of the source install, such as "mpq" or "casc". */
		public final String kind;
		/**
		 * Kept as given, null included; versionKnown() treats null, empty and "unknown" alike.
		 */
		public final String gameVersion;
		public final String locale;
		/** "roc" or "tft"; empty when unknown. */
		public final String edition;
		/**
		 * files and bytes are totals for the whole import; remainingSeconds() measures progress
		 * bytes against bytes.
		 */
		public final int files;
		public final long bytes;
		public final int doneFiles;
		public final long doneBytes;
		/** The free space that the rest of the import needs. */
		public final long neededBytes;

		public Plan(final String kind, final String gameVersion, final String locale, final String edition,
				final int files, final long bytes, final int doneFiles, final long doneBytes, final long neededBytes) {
			this.kind = kind;
			this.gameVersion = gameVersion;
			// Locale and edition turn null into empty, so readers can test isEmpty() without a
			// null check; kind and gameVersion are not changed.
			this.locale = locale == null ? "" : locale;
			this.edition = edition == null ? "" : edition;
			this.files = files;
			this.bytes = bytes;
			this.doneFiles = doneFiles;
			this.doneBytes = doneBytes;
			this.neededBytes = neededBytes;
		}

		/** Whether a stopped run left files that this import continues from. */
		public boolean continues() {
			return this.doneFiles > 0;
		}

		public boolean versionKnown() {
			return (this.gameVersion != null) && !this.gameVersion.isEmpty() && !"unknown".equals(this.gameVersion);
		}
	}

	/** How far the backend got: phase 0 copies, 1 verifies. */
	public static final class Progress {
		public final int phase;
		public final double fraction;
		public final int files;
		/**
		 * Compared with Plan.bytes and with the bytes seen at start() to reckon the time left.
		 */
		public final long bytes;
		public final String file;

		public Progress(final int phase, final double fraction, final int files, final long bytes, final String file) {
			this.phase = phase;
			this.fraction = fraction;
			this.files = files;
			this.bytes = bytes;
			this.file = file;
		}
	}

	/** A failure of the backend, with the file it concerns (empty for none). */
	public static final class Failed extends Exception {
		public final Failure failure;
		public final String file;

		public Failed(final Failure failure, final String file, final String message, final Throwable cause) {
			super(message, cause);
			this.failure = failure;
			this.file = file;
		}

		public Failed(final Failure failure, final String file) {
			// The short form uses the failure's name as the message, with no cause.
			this(failure, file, failure.name(), null);
		}
	}

	/** The backend's write was stopped before it ended. */
	public static final class Stopped extends Exception {
	}

	/** Plans and writes the import. */
	public interface Backend {
		Plan plan(FolderAccess folder, File target) throws Failed;

		/** Plans from a plain folder. */
		default Plan plan(final File source, final File target) throws Failed {
			// Resolved to an absolute path first, so the plan does not depend on the working
			// directory.
			return plan(FolderAccess.of(source.getAbsoluteFile().toPath()), target);
		}

		/**
		 * The number of writers comes from workers(long); a write ended by stop() throws Stopped
		 * instead of returning.
		 */
		void write(int workers) throws Failed, Stopped;

		/** The progress of the write that runs, or null before one starts. */
		Progress progress();

		/** Stops a write that runs; it then throws {@link Stopped}. */
		void stop();

		/** Discards what a stopped run left for the target. */
		void startOver(File target) throws Failed;

		/** Moves the written files into the target folder. */
		void commit(File target) throws Failed;

		/** How many writers run at once with that much free memory; 0 for none. */
		int workers(long freeMemoryBytes);

		void close();
	}

	/**
	 * When false, device(...) ignores every reading and never pauses.
	 */
	private final boolean watchesDevice;
	private Phase phase = Phase.IDLE;
	private Pause pause = Pause.NONE;
	private File source;
	/**
	 * Null from planning(File) until planned(...); spaceOk() and remainingSeconds() treat null as
	 * not planned yet.
	 */
	private Plan plan;
	private Progress progress;
	/**
	 * Measured at planning and not refreshed while the import runs.
	 */
	private long freeBytes;
	private long freeMemoryBytes;
	/**
	 * 0 when free memory allows no writer, which makes canStart() false.
	 */
	private int workers;
	private Failure failure;
	private String failedFile;
	/** When the running time began to count, and the bytes it began from; for the time left. */
	private long runningSince;
	/**
	 * The progress bytes at start(), or 0 if none came yet, so the pace counts only what this run
	 * copies.
	 */
	private long runningBytes;
	/**
	 * Running time summed over earlier stretches between pauses; the current stretch is added from
	 * runningSince.
	 */
	private long runningMillis;

	/**
	 * @param watchesDevice whether the device's temperature and battery pause the import
	 */
	public GameImport(final boolean watchesDevice) {
		this.watchesDevice = watchesDevice;
	}

	/** The side folder that a build of the target works in until it is committed. */
	public static File staging(final File target) {
		// Resolved to an absolute path first, so the staging path does not depend on the working
		// directory.
		return FolderWriter.stagingFor(target.getAbsoluteFile().toPath()).toFile();
	}

	private static File sourceNote(final File target) {
		final File absolute = target.getAbsoluteFile();
		// The note is a sibling named after the target plus ".source"; for example, games/w3 gives
		// games/w3.source.
		return new File(absolute.getParentFile(), absolute.getName() + ".source");
	}

	/** Notes beside the target where its files are imported from. */
	public static void rememberSource(final File target, final File source) throws IOException {
		rememberSource(target, source.getAbsolutePath());
	}

	public static void rememberSource(final File target, final String reference) throws IOException {
		final File note = sourceNote(target);
		// The parent is made first so the write does not fail on a new target; Files.write
		// replaces any earlier note.
		note.getParentFile().mkdirs();
		Files.write(note.toPath(), reference.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Forgets what the folder checks cached about the target, whose files changed; a start over also
	 * forgets where they came from.
	 */
	public static void forget(final File target, final boolean startedOver) {
		// Cached folder checks are dropped either way; the note survives unless the import started
		// over, so a continued import keeps its source.
		DataFolderCheck.beforeImport(target);
		if (startedOver) {
			// A missing note makes delete() return false, which is ignored.
			sourceNote(target).delete();
		}
	}

	public synchronized void log(final String line) {
		LauncherLog.i("Import: " + line);
	}

	/** A source is being planned: what an earlier import left is forgotten. */
	public synchronized void planning(final File source) {
		// Any phase, DONE or FAILED included, may be left this way; the plan, progress and failure
		// are cleared so no window shows those of an earlier source.
		this.source = source;
		this.phase = Phase.PLANNING;
		this.pause = Pause.NONE;
		this.plan = null;
		this.progress = null;
		this.failure = null;
		this.failedFile = null;
	}

	public synchronized void planned(final Plan plan, final long freeBytes, final long freeMemoryBytes,
			final int workers) {
		// A plan that arrives after cancel() or fail(...) is dropped, so it cannot revive that
		// import.
		if (this.phase != Phase.PLANNING) {
			return;
		}
		this.plan = plan;
		this.freeBytes = freeBytes;
		this.freeMemoryBytes = freeMemoryBytes;
		this.workers = workers;
		this.phase = Phase.PLANNED;
	}

	/** Whether the target's disk holds what the plan still needs. */
	public synchronized boolean spaceOk() {
		// For example, neededBytes 2,000,000,000 with freeBytes 1,500,000,000 gives false; a null
		// plan always gives false.
		return (this.plan != null) && (this.freeBytes >= this.plan.neededBytes);
	}

	/** Whether the planned import can start without asking: there is room and memory for it. */
	public synchronized boolean canStart() {
		return spaceOk() && (this.workers > 0);
	}

	/** A planned import runs. */
	public synchronized void start() {
		// Ignored unless PLANNED, so a second start, or a start after a cancel, does not reset the
		// running clock.
		if (this.phase == Phase.PLANNED) {
			this.phase = Phase.RUNNING;
			this.runningSince = System.currentTimeMillis();
			this.runningBytes = this.progress == null ? 0 : this.progress.bytes;
			this.runningMillis = 0;
		}
	}

	public synchronized void progressed(final Progress progress) {
		// A null keeps the last figures; there is no phase check, so a report that arrives after a
		// failure still lands.
		if (progress != null) {
			this.progress = progress;
		}
	}

	/** The backend wrote everything: the files are being committed. */
	public synchronized void written() {
		// PAUSED is accepted because a write may end before the stop that a pause asks for reaches
		// it.
		if ((this.phase == Phase.RUNNING) || (this.phase == Phase.PAUSED)) {
			this.phase = Phase.COMMITTING;
		}
	}

	public synchronized void committed() {
		// After a cancel or a failure, the end of a commit is ignored.
		if (this.phase == Phase.COMMITTING) {
			this.phase = Phase.DONE;
		}
	}

	/** A cancelled import stays cancelled. */
	public synchronized void fail(final Failure failure, final String file) {
		// An error thrown by a cancelled run afterwards does not turn the cancel into FAILED; a
		// DONE import, however, can still become FAILED.
		if (this.phase == Phase.CANCELLED) {
			return;
		}
		this.failure = failure;
		this.failedFile = file;
		this.phase = Phase.FAILED;
	}

	public synchronized void cancel() {
		// Idle, done, failed or already cancelled imports are left as they are.
		if (busy() || (this.phase == Phase.PLANNED)) {
			this.phase = Phase.CANCELLED;
		}
	}

	/** Whether the import plans, runs, waits in a pause or commits. */
	public synchronized boolean busy() {
		// PLANNED is not busy, since it waits for start(), though cancel() still accepts it.
		return (this.phase == Phase.PLANNING) || (this.phase == Phase.RUNNING) || (this.phase == Phase.PAUSED)
				|| (this.phase == Phase.COMMITTING);
	}

	/**
	 * Takes the device's readings: a running import pauses when the battery is too hot, or low while
	 * unplugged, and goes on once that has passed.
	 *
	 * @param temperature the battery's temperature in degrees Celsius, NaN when unknown
	 * @param plugged whether the device is charging
	 * @param batteryPercent the battery's level, -1 when unknown
	 * @return whether the import just paused, so the write is to be stopped
	 */
	public synchronized boolean device(final float temperature, final boolean plugged, final int batteryPercent) {
		if (!this.watchesDevice) {
			return false;
		}
		// An unknown level (-1) never counts as low; unplugged at 14% is low, at 15% it is not.
		final boolean low = !plugged && (batteryPercent >= 0) && (batteryPercent < LOW_BATTERY);
		if (this.phase == Phase.RUNNING) {
			// Heat is checked first, so a hot device with a low battery pauses as HOT; once it has
			// cooled, the next reading pauses it again as LOW_BATTERY if it is still low.
			final Pause wanted = temperature >= HOT_CELSIUS ? Pause.HOT : low ? Pause.LOW_BATTERY : Pause.NONE;
			if (wanted != Pause.NONE) {
				this.pause = wanted;
				this.phase = Phase.PAUSED;
				// The stretch just run is banked, so time spent paused does not count in the pace.
				this.runningMillis += System.currentTimeMillis() - this.runningSince;
				return true;
			}
		}
		else if (this.phase == Phase.PAUSED) {
			// A HOT pause ends only at or below COOLED_CELSIUS: paused at 45, still paused at 42,
			// resumed at 40. NaN also ends it, since NaN > 40 is false, and NaN never reaches HOT
			// because NaN >= 45 is false.
			final boolean over = this.pause == Pause.HOT ? !(temperature > COOLED_CELSIUS) : !low;
			if (over) {
				this.pause = Pause.NONE;
				this.phase = Phase.RUNNING;
				// Restarting the clock here means only the new stretch is added at the next pause.
				this.runningSince = System.currentTimeMillis();
			}
		}
		return false;
	}

	/** The seconds that the rest takes at the pace so far; -1 before there is a pace. */
	public synchronized long remainingSeconds() {
		if ((this.plan == null) || (this.progress == null)) {
			return -1;
		}
		// Only running time counts; once the import is paused or committing, only the banked
		// stretches are used.
		final long millis = this.runningMillis
				+ (this.phase == Phase.RUNNING ? System.currentTimeMillis() - this.runningSince : 0);
		final long copied = this.progress.bytes - this.runningBytes;
		if ((millis <= 0) || (copied <= 0)) {
			return -1;
		}
		// For example, with plan.bytes at 1000 MB, progress at 400 MB and runningBytes at 100 MB
		// after 60,000 ms, the result is 600 MB × 60,000 / 300 MB / 1000 = 120 seconds. Math.max
		// keeps it at 0 if progress passes the plan.
		return Math.max(0, this.plan.bytes - this.progress.bytes) * millis / copied / 1000;
	}

	public synchronized Phase phase() {
		return this.phase;
	}

	public synchronized Pause pause() {
		return this.pause;
	}

	public synchronized File source() {
		return this.source;
	}

	public synchronized Plan plan() {
		return this.plan;
	}

	public synchronized Progress progress() {
		return this.progress;
	}

	public synchronized int workers() {
		return this.workers;
	}

	public synchronized long freeBytes() {
		return this.freeBytes;
	}

	public synchronized long freeMemoryBytes() {
		return this.freeMemoryBytes;
	}

	/** Why the import failed; null unless it failed. */
	public synchronized Failure failure() {
		return this.failure;
	}

	public synchronized String failedFile() {
		return this.failedFile;
	}
}
