package com.normerel.zalsalix.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Runs the setup work off the calling thread and publishes what it finds through
 * plain getters, so the setup window and the backend are kept apart.
 *
 * <p>
 * The backend is called from a worker thread, and every method the window reads
 * returns a field that thread wrote, so all of it is safe to poll between frames.
 */
public final class GameSetup {
	/** Baseline handed to the clock for a check. */
	private static final double CHECK_BASELINE = 0.3;

	/** Patience handed to the clock for a check. */
	private static final double CHECK_PATIENCE = 4.0;

	/**
	 * The engine, or a stand-in for it.
	 */
	public interface Backend {
		/**
		 * Progress of the running check as a fraction, or <code>-1</code> to fall back
		 * to the bar on elapsed time alone.
		 */
		default double checkFraction() {
			return -1;
		}

		/**
		 * What is being checked, for {@link GameSetup#found()} to report while a check
		 * runs with nothing found; or <code>null</code>.
		 */
		default Found described() {
			return null;
		}

		/**
		 * Check a found game folder.
		 *
		 * @param folder the game folder
		 * @param root   the file handed to {@link GameSetup#useWhereItIs(File)}
		 * @return the problems found
		 */
		List<Problem> check(File folder, File root) throws Failed;

		/**
		 * Work out what is at a place without changing anything.
		 */
		Found inspect(File source) throws Failed;

		/**
		 * Check a game folder again.
		 *
		 * @param source where the game currently lives
		 * @return what is wrong; empty when the game is good.
		 */
		List<Problem> checkAgain(File source) throws Failed;
	}

	public GameSetup(Backend backend) {
		this.backend = backend;
	}

	/** Where setup is. One state at a time, all of it safe to poll between frames. */
	public enum Phase {
		/** Nothing started, or reset. */
		IDLE,

		/** Reading what is at the place the player gave. */
		INSPECTING,

		/**
		 * Found, and nothing blocks it.
		 */
		FOUND,

		/**
		 * Found or checked, and a blocking problem stops Zalsalix from running it.
		 */
		BLOCKED,

		/** Checking a game folder. */
		CHECKING,

		/**
		 * Checked, and nothing blocks it.
		 */
		READY,

		/** Something went wrong. {@link #error()} says what. */
		FAILED
	}

	private final Backend backend;

	/** Held while fields are written or read together. Never across the worker. */
	private final Object lock = new Object();

	/**
	 * Times the current step, for the progress fractions.
	 */
	private final SetupClock clock = new SetupClock();

	/** Bumped on each new step, so a stale worker's results are dropped. */
	private int generation;

	/** Error text once [Phase#FAILED]. */
	private String error = "";

	/** What was found under the provided folder, once known. */
	private Found found;

	private boolean notAGame;
	private Phase phase = Phase.IDLE;

	/** The problems last found. */
	private List<Problem> problems = Collections.emptyList();

	/** The last worker started. */
	private Thread thread;

	/**
	 * Drops the failure when a newer step has started. A null message is stored as the text
	 * "null", so error() never returns null.
	 */
	private void failed(final int token, final Failed e) {
		synchronized (this.lock) {
			if (token != this.generation) {
				return;
			}

			this.notAGame = e.notAGame;
			this.error = String.valueOf(e.getMessage());
			this.phase = Phase.FAILED;
		}
	}

	/**
	 * Any blocking problem gives BLOCKED, and an empty list gives READY. The list is copied, so
	 * later changes to the backend's own list never reach the window.
	 */
	private void finishCheck(final int token, final List<Problem> problems) {
		synchronized (this.lock) {
			if (token != this.generation) {
				return;
			}

			boolean blocked = false;
			for (final Problem p : problems) {
				blocked |= p.blocking;
			}

			this.problems = Collections.unmodifiableList(new ArrayList<Problem>(problems));
			this.phase = blocked ? Phase.BLOCKED : Phase.READY;
		}
	}

	private void finishInspect(final int token, final Found found) {
		synchronized (this.lock) {
			if (token != this.generation) {
				return;
			}

			this.found = found;
			// Found already holds an unmodifiable copy, so it is shared as it stands.
			this.problems = found.problems;
			this.phase = found.blocked() ? Phase.BLOCKED : Phase.FOUND;
		}
	}

	private void runCheckAgain(final int token, final File source) {
		try {
			finishCheck(token, this.backend.checkAgain(source));
		} catch (final Failed e) {
			failed(token, e);
		} catch (final RuntimeException e) {
			// A stand-in or a coding error reaching here would otherwise kill the thread
			// and leave the window waiting on a phase that will never arrive.
			failed(token, new Failed(false, String.valueOf(e), e));
		}
	}

	private void runInspect(final int token, final File source) {
		try {
			finishInspect(token, this.backend.inspect(source));
		} catch (final Failed e) {
			failed(token, e);
		} catch (final RuntimeException e) {
			// As in runCheckAgain, an unchecked exception still ends the step in FAILED.
			failed(token, new Failed(false, String.valueOf(e), e));
		}
	}

	private void runUseWhereItIs(final int token, final Found source, final File folder) {
		try {
			finishCheck(token, this.backend.check(source.folder, folder));
		} catch (final Failed e) {
			failed(token, e);
		} catch (final RuntimeException e) {
			failed(token, new Failed(false, String.valueOf(e), e));
		}
	}

	private void start(final Runnable work, final String name) {
		// Daemon, so a worker still reading a folder does not keep the program from exiting.
		final Thread t = new Thread(work, name);
		t.setDaemon(true);
		// Recorded before start, so await() sees this worker even if it has not begun to run.
		synchronized (this.lock) {
			this.thread = t;
		}
		t.start();
	}

	/** Wait for the last worker to finish. */
	public void await() throws InterruptedException {
		final Thread t;
		synchronized (this.lock) {
			t = this.thread;
		}
		// Joined outside the lock: the worker takes the lock to publish, so holding it here would
		// deadlock.
		if (t != null) {
			t.join();
		}
	}

	/** Check a folder again. */
	public void checkAgain(final File source) {
		final int token;
		synchronized (this.lock) {
			// The new generation makes any earlier worker's results stale. found and error are
			// left as they were, so found() keeps reporting what an inspection found.
			token = ++this.generation;
			this.clock.reset();
			this.phase = Phase.CHECKING;
			this.problems = Collections.emptyList();
			this.notAGame = false;
		}
		start(() -> runCheckAgain(token, source), "GameSetupCheck");
	}

	/**
	 * How far the check has got, as the clock estimates it.
	 */
	public double checkFraction() {
		// Called without the lock; the backend is asked again on every poll.
		return this.clock.fraction("check", this.backend.checkFraction(), CHECK_BASELINE, CHECK_PATIENCE);
	}

	public String error() {
		synchronized (this.lock) {
			return this.error;
		}
	}

	/** What was found under the provided folder, or <code>null</code> before one is known. */
	public Found found() {
		synchronized (this.lock) {
			if (this.found != null) {
				return this.found;
			}
			// The backend is asked only while checking with nothing found, and the lock is
			// released first so that call never runs under it.
			if (this.phase != Phase.CHECKING) {
				return null;
			}
		}
		/*
		 * While a check runs with nothing found, the backend may still describe what is
		 * being checked.
		 */
		return this.backend.described();
	}

	/**
	 * Read what is at this place.
	 *
	 * @param source the folder
	 */
	public void inspect(final File source) {
		final int token;
		synchronized (this.lock) {
			token = ++this.generation;
			this.clock.reset();
			this.phase = Phase.INSPECTING;
			this.found = null;
			this.problems = Collections.emptyList();
			this.notAGame = false;
			this.error = "";
		}
		start(() -> runInspect(token, source), "GameSetupInspect");
	}

	/**
	 * How far the provided place has been read, as the clock estimates it.
	 */
	public double inspectFraction() {
		// Passing -1 runs the bar on elapsed time alone, since reading a place reports no progress
		// of its own.
		return this.clock.fraction("inspect", -1, 0.9, 4.0);
	}

	/** Whether the last failure said what was given is not a game. */
	public boolean notAGame() {
		synchronized (this.lock) {
			return this.notAGame;
		}
	}

	public Phase phase() {
		synchronized (this.lock) {
			return this.phase;
		}
	}

	/** What blocks it, and why. */
	public List<Problem> problems() {
		synchronized (this.lock) {
			return this.problems;
		}
	}

	/**
	 * Back to {@link Phase#IDLE}. The generation tick is what discards a worker still
	 * running: what it reports is stale from the moment of this call.
	 */
	public void reset() {
		synchronized (this.lock) {
			// The running thread is not interrupted and the clock is not reset; the next step
			// resets it.
			++this.generation;
			this.phase = Phase.IDLE;
			this.found = null;
			this.problems = Collections.emptyList();
			this.notAGame = false;
			this.error = "";
		}
	}

	/**
	 * Check the found folder where it is. Does nothing unless something was found and
	 * it does not need importing.
	 *
	 * @param folder handed on to {@link Backend#check(File, File)}
	 */
	public void useWhereItIs(final File folder) {
		final Found source;
		final int token;
		synchronized (this.lock) {
			source = this.found;
			// Only from FOUND: an MPQ game has to be imported, and any other phase means a step is
			// running or has already ended.
			if (this.phase != Phase.FOUND || source == null || source.needsImport()) {
				return;
			}
			// Keeps the current generation instead of bumping it, so this check belongs to the
			// inspection that found the folder; a later reset or inspect still makes it stale.
			// source was read under the same lock as the phase, so the two match.
			token = this.generation;
			this.clock.reset();
			this.phase = Phase.CHECKING;
		}
		start(() -> runUseWhereItIs(token, source, folder), "GameSetupCheck");
	}

	/** What kind of problem was found. */
	public static enum Issue {
		/** The expansion is required and is not there. */
		TFT_REQUIRED,

		/** Files that were not downloaded. */
		NOT_DOWNLOADED,

		/** A file Zalsalix needs is missing. */
		REQUIRED_MISSING,

		/** The version is not supported. */
		UNSUPPORTED_VERSION,

		/** Files that did not match what they should be. */
		HASH_MISMATCH,

		/**
		 * Files were there and could not be opened.
		 */
		UNREADABLE_FILES,

		/** The build is not the active one. */
		INACTIVE_BUILD,

		/** Anything else. */
		OTHER
	}

	/**
	 * A thing wrong with what was found.
	 */
	public static final class Problem {
		/** How many files, where the issue counts them. */
		public final int count;

		/** Whether it makes Zalsalix unable to run. */
		public final boolean blocking;

		public final Issue issue;

		/** Detail, or empty. */
		public final String message;

		public Problem(final Issue issue, final boolean blocking, final int count, final String message) {
			this.issue = issue;
			this.blocking = blocking;
			this.count = count;
			// A null message becomes empty, so text built from it never reads null.
			this.message = message == null ? "" : message;
		}
	}

	/** What was found under a folder. */
	public static final class Found {
		/**
		 * Bytes on the disk, or zero where not known.
		 */
		public final long localBytes;

		public final List<Problem> problems;

		public final long totalBytes;

		/** Where it was found. */
		public final File folder;

		/**
		 * The graphics set codes ({@code sd}, {@code hd}, ...) present in this client.
		 */
		public final List<String> sets;

		/** The full dotted version, or empty where it is not known. */
		public final String gameVersion;

		/** {@code roc} for Reign of Chaos, otherwise the expansion. */
		public final String edition;

		/**
		 * The locale, or empty where it is not known.
		 */
		public final String locale;

		/** The kind of game data, such as {@code mpq}. */
		public final String kind;

		public Found(final String kind, final String gameVersion, final String edition, final String locale,
				final List<String> sets, final long totalBytes, final long localBytes, final List<Problem> problems,
				final File folder) {
			this.kind = kind;
			// A version reported as "unknown" is stored empty, so shortVersion() and the name fall
			// back to the unknown text.
			this.gameVersion = gameVersion == null || "unknown".equals(gameVersion) ? "" : gameVersion;
			this.edition = edition == null ? "" : edition;
			this.locale = locale == null ? "" : locale;
			// Both lists are copied and wrapped, so a Found never changes after construction. A
			// null list throws here.
			this.sets = Collections.unmodifiableList(new ArrayList<String>(sets));
			this.totalBytes = totalBytes;
			this.localBytes = localBytes;
			this.problems = Collections.unmodifiableList(new ArrayList<Problem>(problems));
			this.folder = folder;
		}

		/** Whether any problem blocks. */
		public boolean blocked() {
			for (final Problem p : this.problems) {
				if (p.blocking) {
					return true;
				}
			}
			return false;
		}

		/** What must be changed before Zalsalix will run, and why. */
		public List<Problem> blockingProblems() {
			// A new list on every call, which the caller may change.
			final ArrayList<Problem> found = new ArrayList<>();
			for (final Problem p : this.problems) {
				if (p.blocking) {
					found.add(p);
				}
			}
			return found;
		}

		/** The graphics sets as their display names ({@code hd} is HD, {@code sd} is Classic). */
		public List<String> graphicsNames() {
			final ArrayList<String> names = new ArrayList<>();
			for (final String set : this.sets) {
				names.add("sd".equals(set) ? "Classic" : set.toUpperCase(Locale.ROOT));
			}
			return names;
		}

		/**
		 * Whether any problem is of this kind.
		 */
		public boolean has(final Issue issue) {
			for (final Problem p : this.problems) {
				if (p.issue == issue) {
					return true;
				}
			}
			return false;
		}

		/**
		 * An MPQ game, which has to be imported rather than used where it is.
		 */
		public boolean needsImport() {
			return "mpq".equals(this.kind);
		}

		/** {@code 1.29.2}, for the window's heading. */
		public String shortVersion() {
			// "1.29.2.6270" gives "1.29.2". A version with fewer than three parts, or an empty
			// one, comes back unchanged.
			final String[] parts = this.gameVersion.split("\\.");
			if (parts.length >= 3) {
				return parts[0] + "." + parts[1] + "." + parts[2];
			}
			return this.gameVersion;
		}

		/** The local size where known, otherwise the total. */
		public long sizeBytes() {
			// Zero local bytes means not known, so the total is shown instead.
			return this.localBytes > 0 ? this.localBytes : this.totalBytes;
		}

		/**
		 * Derived from the problems rather than stored.
		 */
		public boolean tftRequired() {
			return has(Issue.TFT_REQUIRED);
		}
	}

	/**
	 * Carries what the window cares about along with the message.
	 */
	public static final class Failed extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Whether what was given is not a game at all.
		 */
		public final boolean notAGame;

		public Failed(final boolean notAGame, final String message, final Throwable cause) {
			super(message, cause);
			this.notAGame = notAGame;
		}
	}
}
