/*
 * Turns the state of the game search, the check of a found game and the import into SetupWindow
 * descriptions, choosing title, art, steps, lines and buttons for each case and reading every
 * string from Texts by key. The importing method dispatches on the GameImport phase and reaches
 * the private builders running, done, failed, error and noSpace; failed and failure switch on the
 * same failure value, one choosing a window and the other a message. ImportState is the only thing
 * carried between calls: its clock supplies the estimated progress of planning and committing, and
 * its fields decide what the finished window offers. Step percentages all go through percent, and
 * time left goes through duration.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.launcher.GameSetupText.Texts;
import com.normerel.zalsalix.launcher.SetupWindow.Row;

import java.util.List;

/**
 * Builds the {@link SetupWindow}s of the setup and of the import.
 */
public final class SetupWindows {
	/**
	 * Only static builders; no instances are made.
	 */
	private SetupWindows() {
	}

	/**
	 * No game is installed here yet.
	 */
	public static SetupWindow absent(final Texts texts, final boolean setupService) {
		final SetupWindow window = new SetupWindow(texts.get("setup_absent_title"), SetupWindow.Art.INSTALLED).icon()
			.line(Row.TEXT, texts.get("setup_absent_line"));
		// Cancel is offered only when setupService is true; otherwise choosing a folder is the
		// single way on.
		if (setupService) {
			window.left(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"));
		}
		return window.right(SetupWindow.Act.CHOOSE_FOLDER, texts.get("setup_choose_folder"));
	}

	/**
	 * A game was found, but problems keep it from being used.
	 */
	public static SetupWindow blocked(
		final GameSetup.Found found,
		final List<GameSetup.Problem> blockers,
		final Texts texts) {
		final SetupWindow window = new SetupWindow(
			GameSetupText.blockedTitle(found, texts),
			SetupWindow.Art.INSTALLED)
				.icon();
		// All blocker lines become one TEXT line joined by single spaces; an empty list joins to
		// an empty string, which line skips, leaving the window with no text line.
		window.line(Row.TEXT, String.join(" ", GameSetupText.blockedLines(blockers, texts)));
		return window
			.left(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"))
			.right(SetupWindow.Act.CHOOSE_FOLDER, texts.get("setup_choose_other"));
	}

	/**
	 * The wait while a found game is checked.
	 */
	public static SetupWindow checking(
		final GameSetup.Found found,
		final Texts texts,
		final double cardProgress) {
		final SetupWindow window = new SetupWindow(texts.get("setup_title"), SetupWindow.Art.FOUND);
		// found may be null here, and then game stays empty so the card has no first line.
		if (found != null) {
			window.game(GameSetupText.name(found, texts));
		}
		// The search step is always shown complete, and the check step follows cardProgress; Step
		// clamps the bar and percent clamps the number, so 1.3 draws a full bar labelled with 100.
		window
			.step(texts.get("setup_step_looking"), 1.0, percent(1.0, texts))
			.step(texts.get("setup_step_check"), cardProgress, percent(cardProgress, texts));
		return window.end(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"));
	}

	/**
	 * The import finished; the originals may be offered for deletion.
	 */
	private static SetupWindow done(final GameImport.Plan plan, final ImportState state, final Texts texts) {
		// The question needs both askingDelete and at least one original; askingDelete with a
		// count of 0 falls through to the ordinary finished window.
		if (state.askingDelete && state.originalsCount > 0) {
			return new SetupWindow(texts.get("import_originals_title"), SetupWindow.Art.FOUND)
				.icon()
				.line(
					Row.TEXT,
					texts.get(
						"import_originals_question",
						state.originalsCount,
						LauncherStrings.size(state.originalsBytes)))
				.left(SetupWindow.Act.KEEP_ORIGINALS, texts.get("import_keep"))
				.right(SetupWindow.Act.DELETE_ORIGINALS, texts.get("import_delete"));
		}
		// With a null plan the card holds only the source text built from "?" values and no size
		// suffix.
		final SetupWindow window = new SetupWindow(texts.get("setup_title"), SetupWindow.Art.FOUND)
			.game(source(plan, texts) + (plan == null ? "" : " · " + LauncherStrings.size(plan.bytes)))
			.step(texts.get("setup_step_looking"), 1.0, percent(1.0, texts))
			.step(texts.get("import_notification_title"), 1.0, percent(1.0, texts))
			.step(texts.get("import_committing"), 1.0, percent(1.0, texts))
			.line(SetupWindow.Row.STATUS, texts.get("import_done"));
		// freedBytes stays -1 until originals are deleted, so 0 or more means deletion happened
		// and the freed size replaces the offer; the offer appears only when nothing was freed and
		// originals exist.
		if (state.freedBytes >= 0) {
			window.line(SetupWindow.Row.DETAIL,
				texts.get("import_originals_deleted", LauncherStrings.size(state.freedBytes)));
		} else if (state.originalsCount > 0) {
			window.left(SetupWindow.Act.ASK_DELETE_ORIGINALS,
				texts.get("import_originals", LauncherStrings.size(state.originalsBytes)));
		}
		return window.right(SetupWindow.Act.PLAY, texts.get("import_play"));
	}

	/**
	 * A duration as the user reads it: at least one second, whole minutes
	 * from one minute on.
	 */
	public static String duration(final long seconds, final Texts texts) {
		// Under a minute the seconds are shown, raised to at least 1, so 0 or a negative count
		// reads as one second.
		if (seconds < 60) {
			return texts.get("import_seconds", (int) Math.max(1, seconds));
		}
		// Minutes round up: 60 seconds gives 1, 61 gives 2, 120 gives 2.
		return texts.get("import_minutes", (int) ((seconds + 59) / 60));
	}

	/**
	 * A failed import, with the message saying why.
	 */
	private static SetupWindow error(final String message, final Texts texts) {
		// Close and report go left in that order, report with its tip, and retry is the primary
		// button.
		return new SetupWindow(texts.get("import_failed_title"), SetupWindow.Art.FOUND)
			.icon()
			.line(SetupWindow.Row.TEXT, message)
			.left(SetupWindow.Act.CLOSE, texts.get("import_close"))
			.left(SetupWindow.Act.REPORT, texts.get("import_report"), texts.get("import_report_tip"))
			.right(SetupWindow.Act.RETRY, texts.get("data_folder_retry"));
	}

	/**
	 * Tells the user what has happened.
	 */
	private static SetupWindow failed(final GameImport gameImport, final Texts texts) {
		switch (gameImport.failure()) {
			case TFT_REQUIRED:
				return tftRequired(texts);
			case NO_SPACE:
				final GameImport.Plan plan = gameImport.plan();
				// Without a plan the needed size is unknown, so NO_SPACE falls back to the error
				// window with the plain no-space message.
				return plan == null ? error(failure(gameImport, texts), texts) : noSpace(plan.neededBytes, gameImport.freeBytes(), texts);
			default:
				return error(failure(gameImport, texts), texts);
		}
	}

	/**
	 * Maps each failure to the message shown in the error window; any failure not listed gets the
	 * general I/O message.
	 */
	public static String failure(final GameImport gameImport, final Texts texts) {
		switch (gameImport.failure()) {
			case LOW_MEMORY:
				return texts.get("import_memory_low",
					LauncherStrings.size(gameImport.freeMemoryBytes()));
			case NO_SPACE:
				return texts.get("import_fail_space");
			case READ_FAILED:
				return texts.get("import_fail_read", gameImport.failedFile());
			case NO_GAME_DATA:
				return texts.get("import_fail_no_game_data");
			case NO_CLASSIC_FILES:
				return texts.get("import_fail_no_classic");
			case SOURCE_CHANGED:
				return texts.get("import_fail_changed");
			case TFT_REQUIRED:
				return texts.get("setup_tft_line");
			case INSTALLED_GAME:
				return texts.get("import_fail_installed");
			case SOURCE_UNREADABLE:
				return texts.get("import_fail_unreadable");
			case NOT_A_GAME:
				return texts.get("import_fail_not_a_game");
			case WRITE_FAILED:
				return texts.get("import_fail_write");
			case BLOCKED:
				return texts.get("setup_blocked_title");
			default:
				return texts.get("import_fail_io");
		}
	}

	/**
	 * The card of a found game: import it when it needs importing, otherwise
	 * continue with it, or choose another folder.
	 */
	public static SetupWindow found(final GameSetup.Found found, final String spelled, final Texts texts) {
		final SetupWindow window = new SetupWindow(texts.get("setup_title"), SetupWindow.Art.FOUND);
		// Entries 0, 1 and 2 are read directly, so card must return at least three; empty detail
		// entries are dropped by line.
		final List<String> card = GameSetupText.card(found, spelled, texts);
		window
			.game(card.get(0))
			.step(texts.get("setup_step_looking"), 1.0, percent(1.0, texts))
			.line(Row.DETAIL, card.get(1))
			.line(Row.DETAIL, card.get(2));
		// The link is added before the primary button, so it comes first in button order; both are
		// set at the right edge.
		window.link(SetupWindow.Act.ANOTHER_FOLDER, texts.get("setup_another"));
		if (found.needsImport()) {
			return window.right(SetupWindow.Act.IMPORT, texts.get("setup_import"));
		}
		return window.right(SetupWindow.Act.CONTINUE, texts.get("setup_continue"),
			texts.get("setup_continue_tip"));
	}

	/**
	 * The window for the import's current phase; null for a phase that has
	 * none.
	 */
	public static SetupWindow importing(final GameImport gameImport, final ImportState state, final Texts texts) {
		final GameImport.Plan plan = gameImport.plan();
		// Every call in a phase other than PLANNING resets the shared clock before the switch,
		// COMMITTING included.
		if (gameImport.phase() != GameImport.Phase.PLANNING) {
			state.clock.reset();
		}
		switch (gameImport.phase()) {
			case PLANNING: {
				// Planning reads the clock under the key "plan" rather than any progress from
				// gameImport.
				final double progress = state.clock.fraction("plan", -1.0, 0.9, 6.0);
				return new SetupWindow(texts.get("setup_title"), SetupWindow.Art.FOUND)
					.step(texts.get("setup_step_looking"), 1.0, percent(1.0, texts))
					.step(texts.get("import_notification_title"), progress, percent(progress, texts))
					.end(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"));
			}
			case PLANNED:
				// plan is dereferenced without a null check, so PLANNED relies on a plan being
				// present; the checks run in order: resume offer, free space, workers, then the
				// running window.
				if (plan.continues()) {
					// A stopped import can be resumed or started over.
					return new SetupWindow(texts.get("import_stopped_title"), SetupWindow.Art.FOUND)
						.line(Row.NAME, source(plan, texts))
						.line(Row.TEXT, texts.get("import_kept_line", plan.doneFiles, plan.files))
						.left(SetupWindow.Act.START_OVER, texts.get("import_start_over"))
						.right(SetupWindow.Act.RESUME, texts.get("import_continue"));
				}
				if (!gameImport.spaceOk()) {
					return noSpace(gameImport, texts);
				}
				// Zero workers is shown as the low-memory error with the free memory size.
				if (gameImport.workers() == 0) {
					return error(texts.get("import_memory_low", LauncherStrings.size(gameImport.freeMemoryBytes())), texts);
				}
				return running(gameImport, plan, texts, false);
			case RUNNING:
				return running(gameImport, plan, texts, false);
			case PAUSED:
				return running(gameImport, plan, texts, true);
			case COMMITTING: {
				final double progress = state.clock.fraction("commit", -1.0, 0.9, 4.0);
				return new SetupWindow(texts.get("setup_title"), SetupWindow.Art.FOUND)
					.game(source(plan, texts))
					.step(texts.get("setup_step_looking"), 1.0, percent(1.0, texts))
					.step(texts.get("import_notification_title"), 1.0, percent(1.0, texts))
					.step(texts.get("import_committing"), progress, percent(progress, texts))
					.notes(texts.get("import_almost_done"), "");
			}
			case DONE:
				return done(plan, state, texts);
			case FAILED:
				return failed(gameImport, texts);
			// Any other phase returns null, and callers must handle that case.
			default:
				return null;
		}
	}

	/**
	 * The game's folder moved, or is broken.
	 */
	public static SetupWindow moved(final Texts texts, final boolean broken) {
		// broken picks both the broken title and line; false picks the moved pair.
		return new SetupWindow(texts.get(broken ? "setup_broken_title" : "setup_moved_title"),
			SetupWindow.Art.INSTALLED)
				.icon()
				.line(SetupWindow.Row.TEXT, texts.get(broken ? "setup_broken_line" : "setup_moved_line"))
				.right(SetupWindow.Act.CHOOSE_FOLDER, texts.get("setup_choose_other"));
	}

	/**
	 * The folder holds no game files.
	 */
	public static SetupWindow noFiles(final Texts texts, final String spelled) {
		return new SetupWindow(texts.get("setup_not_found_title"), SetupWindow.Art.INSTALLED)
			.icon()
			.line(SetupWindow.Row.TEXT, texts.get("setup_no_files_line", spelled))
			.left(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"))
			.right(SetupWindow.Act.CHOOSE_FOLDER, texts.get("setup_choose_other"));
	}

	/**
	 * Not enough free space: what is needed, what is free and what is missing.
	 */
	private static SetupWindow noSpace(final long neededBytes, final long freeBytes, final Texts texts) {
		// The missing amount is needed minus free, floored at 0, so needing 5 GB with 7 GB free
		// shows 0 missing rather than a negative size.
		return new SetupWindow(texts.get("import_no_space_title"), SetupWindow.Art.FOUND)
			.icon()
			.line(
				SetupWindow.Row.TEXT,
				texts.get(
					"import_no_space_line",
					LauncherStrings.size(neededBytes),
					LauncherStrings.size(freeBytes),
					LauncherStrings.size(Math.max(0, neededBytes - freeBytes))))
			.left(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"))
			.right(SetupWindow.Act.RETRY, texts.get("data_folder_retry"));
	}

	/**
	 * A fraction as a whole percentage, clamped to [0,100].
	 */
	public static String percent(final double fraction, final Texts texts) {
		// The fraction is clamped, scaled and rounded: 0.456 gives 46, -0.2 gives 0, 1.4 gives
		// 100.
		return texts.get("import_percent", (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * 100.0));
	}

	/**
	 * A running or paused import: files and bytes done, and the time left
	 * while it is running.
	 */
	private static SetupWindow running(
		final GameImport gameImport,
		final GameImport.Plan plan,
		final Texts texts,
		final boolean paused) {
		// progress is null until the import reports any; then zero files and bytes are shown and
		// no time left.
		final GameImport.Progress progress = gameImport.progress();
		int files = 0;
		long bytes = 0;
		double fraction = 0;
		if (progress != null) {
			fraction = Math.max(0, Math.min(1, progress.fraction));
			// Done counts are capped at the plan totals so the text never reads more done than
			// planned; plan must be non-null here.
			files = Math.min(progress.files, plan.files);
			bytes = Math.min(progress.bytes, plan.bytes);
		}
		final SetupWindow window = new SetupWindow(texts.get("setup_title"), SetupWindow.Art.FOUND)
			.game(source(plan, texts))
			.step(texts.get("setup_step_looking"), 1.0, percent(1.0, texts));
		// A LOW_BATTERY pause gets the battery text; any other pause reason gets the heat text.
		if (paused) {
			window.line(SetupWindow.Row.STATUS,
				texts.get(
					gameImport.pause() == GameImport.Pause.LOW_BATTERY
						? "import_paused_battery"
						: "import_paused_hot"));
		}
		window.step(texts.get("import_notification_title"), fraction, percent(fraction, texts));
		// Time left fills the right note only while not paused and once progress exists; otherwise
		// the note is empty.
		window
			.notes(
				texts.get(
					"import_files",
					files,
					plan.files,
					LauncherStrings.size(bytes),
					LauncherStrings.size(plan.bytes)),
				!paused && progress != null ? texts.get("import_left", duration(gameImport.remainingSeconds(), texts)) : "");
		return window.end(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"));
	}

	/**
	 * The wait while a game is being looked for.
	 */
	public static SetupWindow searching(final Texts texts, final boolean offerCancel, final double cardProgress) {
		final SetupWindow window = new SetupWindow(texts.get("setup_title"), SetupWindow.Art.INSTALLED)
			.step(texts.get("setup_step_looking"), cardProgress, percent(cardProgress, texts))
			.line(SetupWindow.Row.DETAIL, texts.get("setup_searching_line"));
		if (offerCancel) {
			window.end(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"));
		}
		return window;
	}

	/**
	 * The first three parts of a dotted version, or the version as it is
	 * when it has fewer.
	 */
	private static String shortVersion(final String version) {
		final String[] parts = version.split("\\.");
		return parts.length >= 3 ? parts[0] + "." + parts[1] + "." + parts[2] : version;
	}

	/**
	 * The plan's version or edition and its language; "?" for what is not
	 * known.
	 */
	public static String source(final GameImport.Plan plan, final Texts texts) {
		// No plan gives "?"; a known version gives its short form; an unknown version with empty
		// edition and a kind other than "mpq" gives "?"; otherwise "roc" picks the Reign of Chaos
		// text and any other edition, empty included, the Frozen Throne text.
		final String version = plan == null ? "?"
			: plan.versionKnown() ? shortVersion(plan.gameVersion)
				: plan.edition.isEmpty() && !"mpq".equals(plan.kind) ? "?"
					: texts.get("roc".equals(plan.edition) ? "setup_edition_roc" : "setup_edition_tft");
		// The language is "?" when there is no plan or its locale is empty.
		return texts.get("import_source", version, plan == null || plan.locale.isEmpty()
			? "?" : GameLanguage.displayName(plan.locale));
	}

	/**
	 * The folder holds a game without The Frozen Throne.
	 */
	public static SetupWindow tftRequired(final Texts texts) {
		return new SetupWindow(texts.get("setup_tft_title"), SetupWindow.Art.INSTALLED)
			.icon()
			.line(SetupWindow.Row.TEXT, texts.get("setup_tft_line"))
			.left(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"))
			.right(SetupWindow.Act.CHOOSE_FOLDER, texts.get("setup_choose_other"));
	}

	/**
	 * The folder cannot be read.
	 */
	public static SetupWindow unreadable(final Texts texts) {
		return new SetupWindow(texts.get("setup_unreadable_title"), SetupWindow.Art.INSTALLED)
			.icon()
			.line(SetupWindow.Row.TEXT, texts.get("setup_unreadable_line"))
			.left(SetupWindow.Act.CANCEL, texts.get("data_folder_import_cancel"))
			.right(SetupWindow.Act.CHOOSE_FOLDER, texts.get("setup_choose_other"));
	}

	/**
	 * Not enough free space for the import's plan.
	 */
	private static SetupWindow noSpace(final GameImport gameImport, final Texts texts) {
		// Needs a non-null plan; its one caller reaches it only after plan.continues() has already
		// been read.
		return noSpace(gameImport.plan().neededBytes, gameImport.freeBytes(), texts);
	}

	/**
	 * What an import window must carry between refreshes.
	 */
	public static final class ImportState {
		/**
		 * Final, so the same clock is read and reset across every refresh of one import.
		 */
		public final SetupClock clock = new SetupClock();

		/**
		 * Whether the user is being asked to delete the originals.
		 */
		public volatile boolean askingDelete;
		/**
		 * Size and count of the originals, used by both the deletion question and the offer
		 * button.
		 */
		public volatile long originalsBytes;
		public volatile int originalsCount;

		/**
		 * Bytes freed by deleting the originals, or -1 for none.
		 */
		public volatile long freedBytes = -1;
	}

}
