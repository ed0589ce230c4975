/*
 * Adapts the packer library to the import flow. plan opens and describes the source, rejects
 * blocked installs, builds a classic-rules plan and reports resume figures for the target; write
 * then copies with that plan while progress and stop read or cancel the shared Progress from other
 * threads. plan, close and the snapshot in write lock the instance, so source, plan and targetPath
 * change together, but the copy itself runs unlocked. Library exceptions become GameImport.Failed
 * reasons and cancellation becomes GameImport.Stopped; commit closes the source before moving
 * staged data into place.
 */
package com.normerel.zalsalix.launcher;

import com.dorvarex.w3prep.FolderAccess;
import com.dorvarex.w3prep.FolderWriter;
import com.dorvarex.w3prep.PackCancelledException;
import com.dorvarex.w3prep.PackException;
import com.dorvarex.w3prep.PackOptions;
import com.dorvarex.w3prep.PackPlan;
import com.dorvarex.w3prep.PackWriter;
import com.dorvarex.w3prep.PackerInfo;
import com.dorvarex.w3prep.Progress;
import com.dorvarex.w3prep.ReadFailure;
import com.dorvarex.w3prep.SourceInfo;
import com.dorvarex.w3prep.W3Packer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import lombok.SneakyThrows;

/**
 * {@link GameImport.Backend} over {@link W3Packer}: plans and writes the
 * classic file set, and maps every library failure to a
 * {@link GameImport.Failure}.
 *
 * <p>The constructor installs the owning tool on the library; the rules
 * are Zalsalix's classic set ({@code classic=1}).
 */
public final class PackerBackend implements GameImport.Backend {

	/**
	 * Set by plan and read together by write under the instance lock; close nulls only the source,
	 * so plan and targetPath keep their last values.
	 */
	private W3Packer.Source source;
	private PackPlan plan;
	private Path targetPath;
	/**
	 * Volatile because progress and stop take no lock; it is never reset, so after a run progress
	 * keeps returning that run's last state.
	 */
	private volatile Progress progress;

	public PackerBackend(final String tool) {
		// Set through a static call on the library, so it is not held per instance.
		PackerInfo.setTool(tool);
	}

	public static String rules() {
		return "classic=1";
	}

	@Override
	public synchronized GameImport.Plan plan(final FolderAccess folder, final File file) throws GameImport.Failed {
		// Releases any source from an earlier plan call before opening a new one.
		close();
		try {
			source = W3Packer.open(folder);
			final SourceInfo info = W3Packer.describe(source);
			if (info.isBlocked()) {
				throw blocked(info);
			}
			plan = W3Packer.planClassic(source, PackOptions.defaults());
			// Made absolute so the status check, the space estimate and the later write all name
			// the same location whatever the working directory.
			final Path target = file.getAbsoluteFile().toPath();
			targetPath = target;
			final FolderWriter.Status status = W3Packer.status(target, plan);
			// Only CONTINUE counts as resuming; for any other state the done files and bytes are
			// reported as 0.
			final boolean resuming = status.getState() == FolderWriter.State.CONTINUE;
			return new GameImport.Plan(source.getKind(), versionOf(source, info, folder), source.getLocale(),
				info.getEdition(), plan.getFileCount(), plan.getTotalBytes(), resuming ? status.getDoneFiles() : 0,
				resuming ? status.getDoneBytes() : 0L, W3Packer.neededBytes(target, plan));
		}
		catch (final GameImport.Failed failed) {
			// Each failure path closes the source, and since write refuses a null source, a failed
			// plan cannot be written.
			close();
			throw failed;
		}
		catch (final PackException exception) {
			close();
			throw failed(exception);
		}
		catch (final IOException | RuntimeException exception) {
			close();
			// Anything else from opening, describing or planning, unchecked exceptions included,
			// is reported as an unreadable source.
			throw new GameImport.Failed(GameImport.Failure.SOURCE_UNREADABLE, "", String.valueOf(exception), exception);
		}
	}

	@Override
	public synchronized void close() {
		if (source != null) {
			try {
				source.close();
			}
			catch (final IOException exception) {
				// source released, nothing else to do
			}
			source = null;
		}
	}

	/**
	 * Order: the source's own version unless null, empty or "unknown"; then the first of the
	 * described version and build starting with digits, dot, digits (e.g. "1.28" or "1.30.2
	 * beta"); then the patch notes.
	 */
	private static String versionOf(final W3Packer.Source source, final SourceInfo info, final FolderAccess folder) {
		final String version = source.getGameVersion();
		if (version != null && !version.isEmpty() && !"unknown".equals(version)) {
			return version;
		}
		for (final String candidate : new String[] { info.getGameVersion(), info.getSourceBuild() }) {
			if (candidate != null && candidate.matches("\\d+\\.\\d+(\\.\\d+)*.*")) {
				return candidate;
			}
		}
		// No structured version survived the source: fall back to the
		// patch notes on the install.
		final String fallback = PatchNotesVersion.ofInstall(folder);
		// If the notes give nothing, the source's own value is returned, which may be null or
		// "unknown".
		return fallback.isEmpty() ? version : fallback;
	}

	/**
	 * Joins only blocking problems, comma separated; the reason becomes TFT_REQUIRED if any
	 * blocking problem has that code, otherwise stays BLOCKED.
	 */
	private static GameImport.Failed blocked(final SourceInfo info) {
		GameImport.Failure failure = GameImport.Failure.BLOCKED;
		final StringBuilder builder = new StringBuilder();
		for (final SourceInfo.Problem problem : info.getProblems()) {
			if (problem.isBlocking()) {
				if (problem.getCode() == SourceInfo.Problem.Code.TFT_REQUIRED) {
					failure = GameImport.Failure.TFT_REQUIRED;
				}
				builder.append(builder.length() == 0 ? "" : ", ").append(problem);
			}
		}
		return new GameImport.Failed(failure, "", "blocked: " + builder, null);
	}

	private static GameImport.Failed failed(final PackException exception) {
		final GameImport.Failure failure;
		// WRITE_FAILED and BAD_OUTPUT share one reason; any kind not listed is reported as
		// SOURCE_UNREADABLE.
		switch (exception.getKind()) {
		case NOT_AN_INSTALL:
			failure = GameImport.Failure.NOT_A_GAME;
			break;
		case NO_CLASSIC_FILES:
			failure = GameImport.Failure.NO_CLASSIC_FILES;
			break;
		case NOT_ENOUGH_SPACE:
			failure = GameImport.Failure.NO_SPACE;
			break;
		case WRITE_FAILED:
		case BAD_OUTPUT:
			failure = GameImport.Failure.WRITE_FAILED;
			break;
		case GAME_CHANGED:
			failure = GameImport.Failure.SOURCE_CHANGED;
			break;
		default:
			failure = GameImport.Failure.SOURCE_UNREADABLE;
			break;
		}
		return new GameImport.Failed(failure, "", exception.getKind() + ": " + exception.getMessage(), exception);
	}

	@Override
	public GameImport.Progress progress() {
		final Progress current = progress;
		if (current == null) {
			return null;
		}
		// Null until write has started once; the phase index is 1 while verifying and 0 for every
		// other phase, DONE included.
		return new GameImport.Progress(current.getPhase() == Progress.Phase.VERIFY ? 1 : 0, current.getFraction(),
			current.getCopiedFiles(), current.getCopiedBytes(), current.getCurrentFile());
	}

	@Override
	public void write(final int workers) throws GameImport.Failed, GameImport.Stopped {
		// Copies the fields under the lock, then writes without it so stop and progress can run
		// from other threads during the long copy.
		final W3Packer.Source current;
		final PackPlan currentPlan;
		final Path target;
		synchronized (this) {
			current = source;
			currentPlan = plan;
			target = targetPath;
		}
		if (current == null || currentPlan == null) {
			throw new GameImport.Failed(GameImport.Failure.SOURCE_UNREADABLE, "");
		}
		// A fresh Progress per run, published before the copy starts so a stop during the copy
		// cancels this run.
		final Progress running = new Progress(currentPlan.getTotalBytes(), currentPlan.getFileCount(), false);
		progress = running;
		PackWriter.Written written;
		try {
			written = W3Packer.write(current, currentPlan, target, workers, running);
		}
		catch (final PackCancelledException cancelled) {
			throw new GameImport.Stopped();
		}
		catch (final PackException exception) {
			throw failed(exception);
		}
		catch (final IOException | RuntimeException exception) {
			// A cancel can surface as an I/O or runtime error instead of PackCancelledException;
			// the flag check keeps a stop from being reported as a write failure.
			if (running.isCancelled()) {
				throw new GameImport.Stopped();
			}
			throw new GameImport.Failed(GameImport.Failure.WRITE_FAILED, "", String.valueOf(exception), exception);
		}
		// Unreadable files do not abort the copy but fail it afterwards with the first failure's
		// path; three failures give "3 files unreadable, first ...".
		if (!written.getFailures().isEmpty()) {
			final ReadFailure first = written.getFailures().get(0);
			throw new GameImport.Failed(GameImport.Failure.READ_FAILED, first.getPath(),
				written.getFailures().size() + " files unreadable, first " + first, null);
		}
	}

	@Override
	public void stop() {
		final Progress current = progress;
		if (current != null) {
			current.cancel();
		}
	}

	@Override
	public void startOver(final File file) {
		// Deletes only the staging folder derived from the target path, leaving the target itself.
		DataPackage.deleteTree(FolderWriter.stagingFor(file.getAbsoluteFile().toPath()).toFile());
	}

	@Override
	public int workers(final long totalBytes) {
		return W3Packer.suggestedWorkers(totalBytes);
	}

	@Override
	@SneakyThrows
	public void commit(final File folder) {
		close();
		try {
			DataPackage.commitStaged(GameImport.staging(folder), folder);
		}
		catch (final DataPackage.ImportException exception) {
			// NO_GAME_DATA keeps its own reason and every other problem becomes IO; @SneakyThrows
			// lets this checked exception leave a method that declares none.
			throw new GameImport.Failed(
				exception.problem == DataPackage.Problem.NO_GAME_DATA ? GameImport.Failure.NO_GAME_DATA
					: GameImport.Failure.IO,
				exception.file, String.valueOf(exception), exception);
		}
	}
}
