/*
 * Checks a game install and writes the game pointer only when the description is not blocked and a
 * sample verification passes; problems from either step are returned, not thrown. check opens the
 * source through the given FolderAccess or else by folder path, describes and verifies it, writes
 * the pointer, then removes the package files listed under the previous pointer and drops the
 * cached check and index for it. checkFraction and described read volatile state that check sets
 * while it runs, so they can be polled from another thread. Library failures become
 * GameSetup.Failed, whose flag is true only when the folder is not an install.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.FolderDataSource;
import com.dorvarex.w3prep.FolderAccess;
import com.dorvarex.w3prep.PackCancelledException;
import com.dorvarex.w3prep.PackException;
import com.dorvarex.w3prep.Progress;
import com.dorvarex.w3prep.SourceInfo;
import com.dorvarex.w3prep.Verification;
import com.dorvarex.w3prep.W3Packer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * {@link GameSetup.Backend} over {@link W3Packer}: inspects an install,
 * then writes the game pointer only after a sample verification passes.
 *
 * <p>Construct with a {@link FolderAccess} for sources that cannot be
 * opened by path; otherwise sources are opened from the given folder.
 */
public final class PackerSetup implements GameSetup.Backend {

	/**
	 * Same output as logDefault; used by the constructor that takes only a FolderAccess.
	 */
	private static void logFolder(String message) {
		System.err.println("PackerSetup: " + message);
	}

	private static void logDefault(String message) {
		System.err.println("PackerSetup: " + message);
	}

	private final FolderAccess access;
	private final Consumer<String> log;
	private volatile boolean checkRunning;
	/**
	 * Progress of the verification under way, or null outside it, in which case checkFraction
	 * returns -1.
	 */
	private volatile Progress checking;
	/**
	 * Sample files expected by the current verification, used as the denominator in checkFraction;
	 * starts at 1.
	 */
	private volatile int expectedFiles = 1;
	/**
	 * Cleared when check starts, so a failure before describing leaves it null.
	 */
	private volatile GameSetup.Found described;

	/** Opens sources by path and logs to standard error. */
	public PackerSetup() {
		this(null, PackerSetup::logDefault);
	}

	/** @param log receives messages while old package files are removed */
	public PackerSetup(final Consumer<String> log) {
		this(null, log);
	}

	/** @param access the source to open instead of a folder path */
	public PackerSetup(final FolderAccess access) {
		this(access, PackerSetup::logFolder);
	}

	/** @param access the source to open instead of a folder path, or null
	 * @param log receives messages while old package files are removed */
	public PackerSetup(final FolderAccess access, final Consumer<String> log) {
		this.access = access;
		this.log = log;
	}

	@Override
	public List<GameSetup.Problem> check(final File folder, final File pointer) throws GameSetup.Failed {
		checkRunning = true;
		described = null;
		// Runs before the source is opened, so it happens even if the check then fails.
		DataManifest.resumePackageRemoval(pointer, log);
		try (W3Packer.Source source = open(folder)) {
			return writePointer(source, pointer, folder);
		}
		catch (final PackException exception) {
			// The flag is true only for NOT_AN_INSTALL, marking the folder as wrong rather than
			// the read as failed.
			throw new GameSetup.Failed(exception.getKind() == PackException.Kind.NOT_AN_INSTALL,
				exception.getKind() + ": " + exception.getMessage(), exception);
		}
		catch (final IOException | RuntimeException exception) {
			throw new GameSetup.Failed(false, String.valueOf(exception), exception);
		}
		catch (final PackCancelledException exception) {
			throw new GameSetup.Failed(false, "cancelled", exception);
		}
		finally {
			checkRunning = false;
		}
	}

	private W3Packer.Source open(final File folder) throws PackException, IOException {
		return access != null ? W3Packer.open(access) : W3Packer.open(folder.toPath());
	}

	private java.util.List<GameSetup.Problem> writePointer(final W3Packer.Source source, final File pointer,
		final File folder) throws PackCancelledException, IOException {
		final SourceInfo info = W3Packer.describe(source);
		// Set before the blocked test, so described also reports a blocked install.
		described = found(info, folder);
		if (info.isBlocked()) {
			// A blocked install returns its problems without verifying or touching the pointer.
			return problems(info.getProblems());
		}
		final Progress progress = new Progress(info.getLocalBytes(), info.getFiles(), false);
		expectedFiles = sampleFiles(info.getKind(), info.getSets().size());
		// Published only for the verification; the finally clears it even when verify throws.
		checking = progress;
		Verification verification;
		try {
			verification = W3Packer.verify(source, Verification.Level.SAMPLE, progress);
		}
		finally {
			checking = null;
		}
		// A blocked verification leaves the existing pointer and its files as they were.
		if (verification.isBlocked()) {
			return problems(verification.getProblems());
		}
		// Read before the new pointer replaces the listing; old files are removed only after the
		// new pointer is written and only if the old one listed any.
		final java.util.List<String> previous = DataManifest.listedFiles(pointer);
		W3Packer.writePointer(source, info, verification, pointer.toPath());
		if (!previous.isEmpty()) {
			DataManifest.removePackageFiles(pointer, previous, log);
			DataFolderCheck.forget(pointer);
			FolderDataSource.dropIndex(pointer);
		}
		// Non-blocking problems from the verification are still returned after a successful write.
		return problems(verification.getProblems());
	}

	/** The expected count of sampled files: 20 per graphics set for a
	 * CASC source, 5 otherwise. */
	public static int sampleFiles(String kind, int sets) {
		// e.g. "casc" with 3 sets gives 60 and with 0 sets still 20; any other kind, null
		// included, gives 5.
		return "casc".equals(kind) ? Math.max(1, sets) * 20 : 5;
	}

	/** The fraction of a sample done: files done over the expected count,
	 * clamped so it stays below 1 while files are still being checked. */
	public static double sampleFraction(int local, int total) {
		// e.g. 10 of 20 gives 0.5, 20 of 20 gives 20/21, 25 against 20 expected gives 25/26, and a
		// negative count gives 0.
		return Math.max(0, local) / (double) Math.max(Math.max(1, total), local + 1);
	}

	@Override
	public List<GameSetup.Problem> checkAgain(final File pointer) throws GameSetup.Failed {
		// A pointer without a readable location fails with the flag true, like a folder that is
		// not an install.
		final File folder = GamePointer.location(pointer);
		if (folder == null) {
			throw new GameSetup.Failed(true, "no pointer in " + pointer, null);
		}
		return check(folder, pointer);
	}

	@Override
	public GameSetup.Found inspect(final File folder) throws GameSetup.Failed {
		// Describes only: no verification, no pointer write and no change to described.
		try (W3Packer.Source source = open(folder)) {
			return found(W3Packer.describe(source), folder);
		}
		catch (final PackException exception) {
			throw new GameSetup.Failed(exception.getKind() == PackException.Kind.NOT_AN_INSTALL,
				exception.getKind() + ": " + exception.getMessage(), exception);
		}
		catch (final IOException | RuntimeException exception) {
			throw new GameSetup.Failed(false, String.valueOf(exception), exception);
		}
	}

	@Override
	public double checkFraction() {
		final Progress progress = checking;
		if (progress == null) {
			return -1;
		}
		// Only VERIFY and DONE give a fraction; any other phase reads -1, as when idle.
		if (progress.getPhase() == Progress.Phase.VERIFY) {
			return sampleFraction(progress.getCopiedFiles(), expectedFiles);
		}
		return progress.getPhase() == Progress.Phase.DONE ? 1 : -1;
	}

	@Override
	public GameSetup.Found described() {
		return described;
	}

	public static GameSetup.Found found(final SourceInfo info, final File folder) {
		// Keeps only the set names; problems keep their blocking flag, count and message through
		// problems.
		final List<String> sets = new ArrayList<>();
		for (final SourceInfo.GraphicsSetInfo set : info.getSets()) {
			sets.add(set.getName());
		}
		return new GameSetup.Found(info.getKind(), info.getGameVersion(), info.getEdition(), info.getLocale(), sets,
			info.getTotalBytes(), info.getLocalBytes(), problems(info.getProblems()), folder);
	}

	public static java.util.List<GameSetup.Problem> problems(final java.util.List<SourceInfo.Problem> found) {
		final java.util.List<GameSetup.Problem> out = new java.util.ArrayList<>();
		for (final SourceInfo.Problem problem : found) {
			out.add(new GameSetup.Problem(issue(problem.getCode()), problem.isBlocking(), problem.getCount(),
				problem.getMessage()));
		}
		return out;
	}

	private static GameSetup.Issue issue(final SourceInfo.Problem.Code code) {
		// Codes not listed map to OTHER.
		switch (code) {
		case TFT_REQUIRED:
			return GameSetup.Issue.TFT_REQUIRED;
		case NOT_DOWNLOADED:
			return GameSetup.Issue.NOT_DOWNLOADED;
		case INACTIVE_BUILD:
			return GameSetup.Issue.INACTIVE_BUILD;
		case REQUIRED_MISSING:
			return GameSetup.Issue.REQUIRED_MISSING;
		case UNSUPPORTED_VERSION:
			return GameSetup.Issue.UNSUPPORTED_VERSION;
		case HASH_MISMATCH:
			return GameSetup.Issue.HASH_MISMATCH;
		case UNREADABLE_FILES:
			return GameSetup.Issue.UNREADABLE_FILES;
		default:
			return GameSetup.Issue.OTHER;
		}
	}
}
