package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.launcher.GameSetup.Found;
import com.normerel.zalsalix.launcher.GameSetup.Problem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns [GameSetup] findings into the sentences the setup window shows.
 *
 * <p>
 * Nothing here touches a label or a stage. A test can read every line of it.
 */
public final class GameSetupText {
	/**
	 * The first {@code 1.x} minor version counted as Reforged.
	 */
	private static final int REFORGED_MINOR = 32;

	private GameSetupText() {
	}

	/** The problems that block, one line each. */
	public static List<String> blockedLines(final List<Problem> problems, final Texts texts) {
		final ArrayList<String> lines = new ArrayList<>();
		for (final Problem p : problems) {
			if (p.blocking) {
				lines.add(problem(p, texts));
			}
		}
		return lines;
	}

	/** The blocked title: the most specific fact first. */
	public static String blockedTitle(final Found found, final Texts texts) {
		// A null found gives the general blocked title.
		return texts.get(found != null && found.tftRequired() ? "setup_tft_title" : "setup_blocked_title");
	}

	/**
	 * What was found, as the card shows it: name on one line, edition on the next,
	 * then size and where it was found.
	 */
	public static List<String> card(final Found found, final String place, final Texts texts) {
		final ArrayList<String> lines = new ArrayList<>();
		lines.add(name(found, texts));
		lines.add(edition(found, texts));
		lines.add(sizeAndPlace(found, place));
		return lines;
	}

	/**
	 * The name and short version, such as "Warcraft III 1.29.2", with the locale
	 * after it where it is known.
	 */
	public static String name(final Found found, final Texts texts) {
		final String version = found.shortVersion();
		final String base;
		// With no version, the unknown name is shown and the Reforged test is skipped.
		if (version.isEmpty()) {
			base = texts.get("setup_name_unknown");
		} else {
			base = texts.get(reforged(found) ? "setup_name_reforged" : "setup_name", version);
		}
		return found.locale.isEmpty() ? base : base + " \u00b7 " + GameLanguage.displayName(found.locale);
	}

	/** Expansion, then the graphics sets where there are any. */
	public static String edition(final Found found, final Texts texts) {
		// Anything other than "roc", an empty edition included, is shown as the expansion.
		final StringBuilder line = new StringBuilder(
				texts.get(found.edition.equals("roc") ? "setup_edition_roc" : "setup_edition_tft"));
		final List<String> graphics = found.graphicsNames();
		if (!graphics.isEmpty()) {
			line.append(" \u00b7 ").append(texts.get("setup_graphics", String.join(" \u00b7 ", graphics)));
		}
		return line.toString();
	}

	/** The kind and un-rounded version, for the setup log: "MPQ 1.29.2.6270". */
	public static String kindLog(final Found found) {
		// The version may be empty here, which leaves just the kind.
		return found.kind.toUpperCase(Locale.ROOT) + " " + found.gameVersion;
	}

	public static String problem(final Problem problem, final Texts texts) {
		switch (problem.issue) {
		case TFT_REQUIRED:
			return texts.get("setup_tft_line");
		case NOT_DOWNLOADED:
			return texts.get("setup_problem_not_downloaded", problem.count);
		case REQUIRED_MISSING:
			return texts.get("setup_problem_required_missing");
		case UNSUPPORTED_VERSION:
			return texts.get("setup_problem_unsupported");
		case HASH_MISMATCH:
			return texts.get("setup_problem_damaged", problem.count);
		case UNREADABLE_FILES:
			return texts.get("setup_problem_unreadable", problem.count);
		case INACTIVE_BUILD:
			return texts.get("setup_problem_inactive");
		default:
			return texts.get("setup_problem_other");
		}
	}

	/**
	 * Reforged is any major above 1, or 1.32 and later: "1.32.0" and "2.0" count, "1.31.1" does
	 * not. A single part or a non-numeric part counts as not Reforged. parts[1] is parsed only
	 * when the major is 1 or less.
	 */
	private static boolean reforged(final Found found) {
		final String[] parts = found.gameVersion.split("\\.");
		try {
			return parts.length > 1 && (Integer.parseInt(parts[0]) > 1
					|| Integer.parseInt(parts[1]) >= REFORGED_MINOR);
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	public static String sizeAndPlace(final Found found, final String place) {
		return LauncherStrings.size(found.sizeBytes()) + " \u00b7 " + place;
	}

	/** Text from a resource, with arguments substituted. */
	public static interface Texts {
		String get(String key, Object... args);
	}
}
