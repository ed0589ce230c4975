/*
 * Shows the profile's matches tab: a filterable list of up to 200 matches on the left, a per-mode
 * and per-race statistics table on the right, and a detail dialog that opens when a match is
 * tapped. build stores the profile data, clears the cached replay list and draws both panels. The
 * filter dropdown and the mode rows write the shared filter field, then run the rewire callback
 * passed to build. showDetail lays out players, score and XP, and enables its replay button only
 * after withReplays has read the replay list, which happens once per build. XP tips come from
 * AccountXp breakdowns, with each factor rounded to two decimals.
 */
package com.normerel.zalsalix.android;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.AccountXp;
import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CampaignMastery;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.GameCatalog;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProfileGame;
import com.normerel.zalsalix.launcher.ProfileLogic;
import com.normerel.zalsalix.launcher.SkinArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The profile's match history and statistics pages.
 */
final class ProfileMatchesPage extends ProfileViews {
	/**
	 * Filter values kept in filter and handed to ProfileLogic.filtered; MELEE through CAMPAIGN
	 * also serve as the mode keys tallied in the statistics table.
	 */
	private static final int ALL = 0, MELEE = 1, LAN = 2, CUSTOM = 3, CAMPAIGN = 4;
	/** At most this many matches are listed. */
	private static final int LISTED = 200;

	/**
	 * Set by build and read by the list, the tallies and the detail dialog, so nothing here works
	 * before build has run once.
	 */
	private ProfileData data;
	/**
	 * Survives rebuilds, so the chosen filter is kept after rewire runs.
	 */
	private int filter = ALL;
	/**
	 * Cached replay list: null until the catalog read finishes, and reset to null by every build.
	 */
	private List<GameCatalog.ReplayEntry> replays;
	/**
	 * True while a catalog read is in flight, so a second withReplays call polls instead of
	 * starting another read.
	 */
	private boolean reading;

	public ProfileMatchesPage(LauncherActivity activity) {
		super(activity);
	}

	/**
	 * Tallies of the matches. Without a mode, key is the mode counted; with one,
	 * key is the race counted under that mode.
	 */
	private int[] count(final Integer mode, final int key) {
		// ProfileLogic.count takes the race before the mode: a null race with the mode key tallies
		// a whole mode, while a given mode moves the race key into second place. Index 0 of the
		// result is games, 1 is wins and 2 is ties, as statRow reads them.
		if (mode == null) {
			return ProfileLogic.count(data.games, null, key);
		}
		return ProfileLogic.count(data.games, key, mode);
	}

	/**
	 * Name of a match: the campaign mission's name when a mission played, else
	 * the map's name, else the file name from the map key.
	 */
	private CharSequence matchName(final ProfileGame game) {
		// Only built-in campaign missions are looked up in the catalog; a custom campaign, or a
		// mission the catalog lacks, falls through to the stored map name.
		if (game.campaign() && !game.customCampaign) {
			final CampaignMission mission = missionOf(game.mapKey);
			if (mission != null) {
				return glueLabel(mission.getMissionName(), mission.getMissionName());
			}
		}
		if (!game.mapName.isEmpty()) {
			return LauncherKit.glueText(game.mapName);
		}
		// Campaign matches never use the file-name fallback. Example: "Maps\Test\Arena.w3x"
		// becomes "Maps/Test/Arena.w3x", then "Arena.w3x", and the dot at 5 gives "Arena"; a name
		// whose only dot is at index 0 is kept whole.
		if (!game.campaign() && !game.mapKey.isEmpty()) {
			final String key = game.mapKey.replace('\\', '/');
			final String file = key.substring(key.lastIndexOf('/') + 1);
			final int dot = file.lastIndexOf('.');
			return dot > 0 ? file.substring(0, dot) : file;
		}
		return "\u2013";
	}

	private CampaignMission missionOf(final String key) {
		// With no campaigns loaded, a null catalog is passed instead of dereferencing it.
		return ProfileLogic.missionOf(activity.campaigns == null ? null : activity.campaigns.catalog, key);
	}

	private String modeName(final ProfileGame game) {
		if (game.campaign()) {
			return getString(R.string.profile_mode_campaign);
		}
		// LAN is checked before the game kind, so a LAN custom game is labelled LAN; any
		// non-custom kind counts as melee.
		if ("lan".equals(game.source)) {
			return getString(R.string.profile_mode_lan);
		}
		return getString("custom".equals(game.kind) ? R.string.profile_mode_custom : R.string.profile_mode_melee);
	}

	/** Why a match awarded no XP, or null when there is no known reason. */
	private String noXpReason(final ProfileGame game) {
		// Maps ProfileLogic's reason code to its tip string; any code other than 1 to 3 yields no
		// tip.
		switch (ProfileLogic.noXpReason(game)) {
		case 1:
			return getString(R.string.profile_tip_xp_cheat);
		case 2:
			return getString(R.string.profile_tip_xp_short);
		case 3:
			return getString(R.string.profile_tip_xp_away);
		default:
			return null;
		}
	}

	private String xpTip(final ProfileGame game) {
		// A zero award gets the reason tip instead of a breakdown; unknown (negative) XP and
		// legacy records get no tip at all.
		if (game.xp == 0) {
			return noXpReason(game);
		}
		if (game.xp < 0 || game.legacy) {
			return null;
		}
		// The tip opens with the awarded XP text, followed by one line per factor.
		final StringBuilder tip = new StringBuilder(xpText(game));
		if (game.campaign()) {
			// The breakdown is derived from the difficulty factor and the awarded XP: m[0] is the
			// mission base, m[1] the difficulty and m[2] the performance factor. A null breakdown
			// drops the whole tip.
			final double[] m = AccountXp.campaignBreakdown(
					CampaignMastery.factor(CampaignMastery.difficultyOf(game.difficulty)), game.xp);
			if (m == null) {
				return null;
			}
			tip.append('\n').append(getString(R.string.profile_xp_mission, number(m[0])))
					.append('\n').append(getString(R.string.profile_xp_difficulty, number(m[1])))
					.append('\n').append(getString(R.string.profile_xp_performance, factor(m[2])));
		} else {
			// The length factor needs a known duration, and a negative seconds value means none
			// was recorded.
			if (game.seconds < 0) {
				return null;
			}
			// The length is passed in minutes, e.g. 750 s becomes 12.5. The slots are result base,
			// length, opponents, custom and daily factors; the last two are listed only when they
			// differ from exactly 1.
			final double[] m = AccountXp.matchBreakdown(game.result, game.seconds / 60.0, game.opponents,
					"custom".equals(game.kind), game.xp);
			if (m == null) {
				return null;
			}
			tip.append('\n').append(getString(R.string.profile_xp_result, resultName(game), number(m[0])));
			tip.append('\n').append(getString(R.string.profile_xp_length, factor(m[1])));
			tip.append('\n').append(getString(R.string.profile_xp_opponents, factor(m[2])));
			if (m[3] != 1) {
				tip.append('\n').append(getString(R.string.profile_xp_custom, factor(m[3])));
			}
			if (m[4] != 1) {
				tip.append('\n').append(getString(R.string.profile_xp_daily, factor(m[4])));
			}
		}
		return tip.toString();
	}

	private static String factor(final double value) {
		// Rounds to two decimals before formatting: 1.2345 becomes 123.45, which rounds to 123 and
		// gives 1.23.
		return number(Math.round(value * 100) / 100.0);
	}

	/** Runs show once the replay list is read; the list is read once per build. */
	private void withReplays(final Runnable show, final View view) {
		// Once the list is cached, show runs at once on the caller's thread.
		if (replays != null) {
			show.run();
			return;
		}
		// Another read is pending: check again every 200 ms while the view stays attached. Once it
		// is detached, polling stops and show never runs.
		if (reading) {
			view.postDelayed(() -> {
				if (view.isAttachedToWindow()) {
					withReplays(show, view);
				}
			}, 200L);
			return;
		}
		// A null list is stored as empty, so the read counts as done and replayOf always gets a
		// list. show is skipped if the view was detached while reading.
		reading = true;
		activity.catalog.replays(list -> {
			reading = false;
			replays = list == null ? new ArrayList<>() : list;
			if (view.isAttachedToWindow()) {
				show.run();
			}
		});
	}

	private CharSequence resultName(final ProfileGame game) {
		// Any result string other than the four known ones shows a dash.
		switch (game.result) {
		case "victory":
			return glueLabel("VICTORY");
		case "defeat":
			return glueLabel("DEFEAT");
		case "tie":
			return getString(R.string.profile_match_tie);
		case "quit":
			return glueLabel("KEY_QUIT");
		default:
			return "\u2013";
		}
	}

	/** The match detail: result, when, players, score breakdown, replay hand-off. */
	private void showDetail(final ProfileGame game) {
		final LauncherBoard board = activity.board;
		final float w = d(1900, 1180);
		// The dialog is taller when heroesKilled is known, because the score table then adds a
		// column-head row and a structures row.
		final float h = d(game.heroesKilled >= 0 ? 1580 : 1260, game.heroesKilled >= 0 ? 690 : 660);
		final FrameLayout box = activity.dialogs.dialogBox(w, h);
		// No box means no dialog is shown and nothing else is built.
		if (box == null) {
			return;
		}
		final int text = activity.art.text();
		final int muted = activity.art.text2();
		final int gold = activity.art.gold();
		final float pad = d(64, 30);
		final float width = w - 2 * pad;

		final View backing = new View(activity);
		backing.setBackgroundColor(0xF204050A);
		final float inset = d(24, 14);
		// A near-opaque dark backing, inset on every side inside the dialog box.
		place(box, backing, inset, inset, w - inset * 2, h - inset * 2);
		final float mark = d(130, 64);
		place(box, resultMark(game.result, mark), pad, pad, mark, mark);
		final float textX = pad + mark + d(34, 16);
		label(box, resultName(game), d(80, 38), gold, textX, pad + d(36, 18),
				width - mark - d(300, 160), Gravity.START);
		// Locale.ROOT with a fixed pattern keeps the date layout the same on every device. The
		// time is epoch milliseconds, and a zero or negative time leaves the date out.
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		final StringBuilder sub = new StringBuilder(matchName(game)).append(" \u00b7 ").append(modeName(game));
		if (game.time > 0) {
			sub.append(" \u00b7 ").append(dateFormat.format(new Date(game.time)));
		}
		fitWidth(label(box, sub, d(38, 19), muted, textX, pad + d(100, 48), w - textX - pad,
				Gravity.START), 0.6f);
		// The duration is drawn only when it was recorded.
		if (game.seconds >= 0) {
			label(box, CampaignChoice.elapsed(game.seconds), d(64, 32), text,
					w - pad - d(300, 150), pad + d(36, 18),
					d(300, 150), Gravity.END);
		}
		final float contentTop = pad + mark + d(30, 12);
		final float buttonY = h - pad - board.buttonH;
		// Only the area between the header and the button row scrolls; rows are placed by their
		// vertical centre, so each section first steps half a row past its header.
		final float scrollH = buttonY - contentTop - d(24, 10);
		final ScrollView scroll = new ScrollView(activity);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		final FrameLayout body = new FrameLayout(activity);
		scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		place(box, scroll, pad, contentTop, width, scrollH);
		final float fontBody = d(44, 22);
		final float row = d(84, 40);
		final float catH = d(70, 32);
		final String[] races = glueList(CustomGame.RACES, 0);
		float rowY = 0f;
		// The players section appears only when opponents were recorded. The profile's own row
		// comes first, and its team, shown 1-based, appears only when known.
		if (!game.others.isEmpty()) {
			sectionHeader(body, glue("PLAYERS"), 0, rowY, width, catH, d(44, 20));
			rowY += catH + row / 2 + d(6, 2);
			final float icon = d(64, 30);
			final float nameX = width * 0.62f;
			playerRow(body, game.race, data.name, races, rowY, icon, fontBody, width, nameX, text, muted, game.color, row);
			if (game.team >= 0) {
				label(body, getString(R.string.profile_team, game.team + 1), fontBody * 0.85f, muted,
						width - d(260, 120), rowY, d(260, 120), Gravity.END);
			}
			rowY += row;
			for (final GameResult.Opponent opponent : game.others) {
				// Human opponents are labelled as a player. Computers are labelled newbie when
				// difficultyName gives "easy", insane when the raw difficulty is "insane", and
				// normal otherwise.
				final String name = "human".equals(opponent.controller) ? glue("PLAYER") : glue(
						"easy".equals(GameResult.Opponent.difficultyName(opponent.difficulty)) ? "COMPUTER_NEWBIE"
								: "insane".equals(opponent.difficulty) ? "COMPUTER_INSANE" : "COMPUTER_NORMAL");
				playerRow(body, opponent.race, name, races, rowY, icon, fontBody, width, nameX, text, muted, opponent.color, row);
				label(body, getString(R.string.profile_team, opponent.team + 1), fontBody * 0.85f, muted,
						width - d(260, 120), rowY, d(260, 120), Gravity.END);
				rowY += row;
			}
			rowY += row / 2 - d(6, 2);
		}
		// The score section appears only when a total score was recorded.
		if (game.totalScore >= 0) {
			sectionHeader(body, glue("SCORE"), 0, rowY, width, catH, d(44, 20));
			rowY += catH + row / 2 + d(6, 2);
			final NumberFormat number = NumberFormat.getIntegerInstance();
			final float boxW = d(300, 140);
			final String[] rowNames = {glue("SCORE_TAB_HEROES"), glue("SCORE_TAB_UNITS"),
					getString(R.string.profile_match_resources), getString(R.string.profile_match_total)};
			final int[] rowValues = {game.heroScore, game.unitScore, game.resourceScore, game.totalScore};
			// Kill and build pairs for heroes, units and structures; heroes have no built cell, so
			// their second value is -1 to hide it.
			final int[][] breakdown = {{game.heroesKilled, -1},
					{game.unitsKilled, game.unitsTrained},
					{game.structuresRazed, game.structuresBuilt}};
			// A known hero count adds the killed and built column heads, the per-row cells and a
			// structures row.
			final boolean heroes = game.heroesKilled >= 0;
			final int rows = heroes ? 5 : 4;
			final float headW = d(300, 130);
			float headX = width * 0.62f + d(40, 10);
			final float killedX = headX, builtX = headX + headW + d(10, 4);
			if (heroes) {
				label(body, glue("SCORE"), fontBody * 0.72f, muted, width * 0.62f - boxW, rowY, boxW,
						Gravity.END);
				label(body, getString(R.string.profile_match_killed_razed), fontBody * 0.72f, muted,
						killedX, rowY, headW, Gravity.CENTER_HORIZONTAL);
				label(body, getString(R.string.profile_match_built_trained), fontBody * 0.72f, muted,
						builtX, rowY, headW, Gravity.CENTER_HORIZONTAL);
				rowY += row * 0.7f;
			}
			for (int i = 0; i < rows; i++) {
				// With heroes, i = 0..4 maps to entries 0, 1, -1 (structures), 2 and 3, so
				// structures sit between units and resources; without heroes, i maps straight to
				// entries 0..3.
				final int entry = heroes && i > 1 ? (i == 2 ? -1 : i - 1) : i;
				if (entry < 0) {
					label(body, getString(R.string.profile_match_structures), fontBody, gold,
							d(14, 6), rowY, width * 0.5f, Gravity.START);
					doingCells(body, breakdown[2], number, fontBody, text, killedX, builtX, headW, rowY);
					rowY += row * 0.82f;
					continue;
				}
				// A negative score drops its row and leaves rowY unchanged, so the rows below
				// close the gap.
				if (rowValues[entry] < 0) {
					continue;
				}
				label(body, LauncherKit.glueText(rowNames[entry]), fontBody, gold,
						d(14, 6), rowY, width * 0.5f, Gravity.START);
				label(body, number.format(rowValues[entry]), fontBody, text, width * 0.62f - boxW,
						rowY, boxW, Gravity.END);
				if (heroes && entry <= 1) {
					doingCells(body, breakdown[entry], number, fontBody, text, killedX, builtX, headW, rowY);
				}
				// The XP award and its tip sit at the right end of the total row only.
				if (entry == 3 && game.xp >= 0) {
					final TextView total = label(body, xpText(game), fontBody,
							game.xp > 0 ? gold : muted, width - d(260, 120), rowY,
							d(260, 120), Gravity.END);
					final String tip = xpTip(game);
					if (tip != null) {
						hint(total, tip);
					}
				}
				rowY += row * 0.82f;
			}
		} else if (game.xp >= 0) {
			final TextView total = label(body, xpText(game), fontBody,
					game.xp > 0 ? gold : muted, 0, rowY + row / 2, width,
					Gravity.END);
			final String tip = xpTip(game);
			if (tip != null) {
				hint(total, tip);
			}
			rowY += row;
		}
		endAt(body, rowY + d(10, 4));
		final float buttonW = d(520, 300);
		final View replay = button(glueLabel("KEY_VIEW_REPLAY"), board.buttonH, board.buttonText, view -> {
			final GameCatalog.ReplayEntry found = replayOf(game);
			if (found != null) {
				activity.dialogs.closeDialog();
				activity.replayPage.play(found, 10);
			}
		});
		// The replay button stays disabled until the list is read and a matching replay is
		// playable or can be tried anyway.
		replay.setEnabled(false);
		place(box, replay, pad, buttonY, buttonW, board.buttonH);
		place(box, button(glueLabel("OK", getString(R.string.game_ok)), board.buttonH, board.buttonText,
				view -> activity.dialogs.closeDialog()), w - pad - d(400, 240), buttonY,
				d(400, 240), board.buttonH);
		// The button is the polling view, so enabling stops once the dialog's views are detached.
		withReplays(() -> {
			final GameCatalog.ReplayEntry found = replayOf(game);
			replay.setEnabled(found != null && (found.playable() || found.canTryAnyway()));
		}, replay);
	}

	private com.normerel.zalsalix.launcher.GameCatalog.ReplayEntry replayOf(final ProfileGame game) {
		return ProfileLogic.replayOf(game, replays);
	}

	/** The killed and built/trained cells of a score row; a negative value hides its cell. */
	private void doingCells(final FrameLayout root, final int[] pair, final NumberFormat number,
			final float fontSize, final int textColor, final float killedX, final float builtX,
			final float boxW, final float rowY) {
		// A negative value hides its cell; the other cell of the pair is still drawn.
		if (pair[0] >= 0) {
			label(root, number.format(pair[0]), fontSize, textColor, killedX, rowY, boxW,
					Gravity.CENTER_HORIZONTAL);
		}
		if (pair[1] >= 0) {
			label(root, number.format(pair[1]), fontSize, textColor, builtX, rowY, boxW,
					Gravity.CENTER_HORIZONTAL);
		}
	}

	private String xpText(final ProfileGame game) {
		// Unknown XP shows a dash and zero shows "0 XP". A positive award is cast to int, so 12.7
		// displays as 12.
		return game.xp < 0 ? "\u2013"
				: game.xp > 0 ? getString(R.string.profile_xp_gain, (int) game.xp) : "0 XP";
	}

	/** One player of the detail dialog: color swatch, race icon and race, name. */
	private void playerRow(final FrameLayout root, final int race, final String name,
			final String[] races, final float rowY, final float icon, final float fontSize,
			final float width, final float nameX, final int text, final int muted, final int color,
			final float row) {
		// An out-of-range color skips the swatch, and an out-of-range race skips both icon and
		// race name; the player name is always drawn.
		if (color >= 0 && color < CustomGame.PLAYER_COLORS.length) {
			final View swatch = new View(activity);
			swatch.setBackgroundColor(CustomGame.PLAYER_COLORS[color]);
			place(root, swatch, 0, rowY - row * 0.4f, d(10, 5), row * 0.8f);
		}
		if (race >= 0 && race < CustomGame.RACES.length) {
			place(root, picture(SkinArt.raceIcon(race), ImageView.ScaleType.FIT_CENTER),
					d(14, 6), rowY - icon / 2, icon, icon);
			label(root, LauncherKit.glueText(races[race]), fontSize, muted, nameX, rowY,
					width - nameX, Gravity.START);
		}
		label(root, LauncherKit.glueText(name), fontSize, text,
				d(14, 6) + icon + d(24, 10), rowY, nameX - icon - d(48, 20),
				Gravity.START);
	}

	/** The matches tab: filter, match list and statistics table. */
	public void build(final FrameLayout page, final float top, final float bottom,
			final ProfileData data, final Runnable rewire) {
		this.data = data;
		// Clearing the cache makes the detail dialogs of each build read the replay list again.
		replays = null;
		final LauncherBoard board = activity.board;
		final int text = activity.art.text();
		final int muted = activity.art.text2();
		final int gold = activity.art.gold();
		final float listW = d(1460, 770);
		final float gap = d(36, 23);
		final float panelH = bottom - top;
		final float edge = board.pageInset;
		// The count label shows the full filtered size, even when the list stops at LISTED rows.
		final List<ProfileGame> games = ProfileLogic.filtered(data.games, filter);

		final FrameLayout left = framed(page, 0, top, listW, panelH);
		final String[] filters = {getString(R.string.profile_filter_all),
				getString(R.string.profile_mode_melee), getString(R.string.profile_mode_lan),
				getString(R.string.profile_mode_custom), getString(R.string.profile_mode_campaign)};
		final float filterH = d(112, 52);
		place(left, dropdown(filters, filter, true, filterH, d(40, 22),
				value -> {
					filter = value;
					rewire.run();
				}), edge, edge, d(860, 340), filterH);
		label(left, Integer.toString(games.size()), d(44, 22), muted,
				listW - edge - d(240, 100) - d(8, 4), edge + filterH / 2, d(240, 100),
				Gravity.END);
		final float listTop = filterH + d(24, 10);
		final FrameLayout list = scrolled(left, listW, panelH, listTop);
		final float padding = edge * 2;
		final float rowW = listW - padding;
		final float rowH = d(100, 44);
		final float step = d(112, 49);
		final DateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		final String[] races = glueList(CustomGame.RACES, 0);
		float rowY = rowH / 2;
		// At most LISTED rows are built; an empty list gets a single dash row so the panel is not
		// blank.
		final int shown = Math.min(LISTED, games.size());
		if (shown == 0) {
			label(list, "\u2013", d(44, 22), muted, d(24, 10), rowY, rowW,
					Gravity.START);
			rowY += step;
		}
		for (int i = 0; i < shown; i++) {
			final ProfileGame game = games.get(i);
			rowBack(list, 0, rowY - rowH / 2, rowW, rowH, i == 0);
			final View tap = new View(activity);
			// A transparent view covers the whole row and opens the detail; the date and XP labels
			// get their own tap handlers that open the same dialog.
			LauncherViews.onTap(tap, false, view -> showDetail(game));
			place(list, tap, 0, rowY - rowH / 2, rowW, rowH);
			final float mark = d(68, 32);
			place(list, resultMark(game.result, mark), d(20, 8), rowY - mark / 2, mark, mark);
			final float icon = d(64, 30);
			if (game.race >= 0 && game.race < CustomGame.RACES.length) {
				final View face = picture(SkinArt.raceIcon(game.race), ImageView.ScaleType.FIT_CENTER);
				face.setContentDescription(LauncherKit.glueText(races[game.race]));
				place(list, face, d(112, 50), rowY - icon / 2, icon, icon);
			}
			final float nameX = d(204, 88);
			final float modeX = d(660, 250);
			final TextView what = fitWidth(label(list, matchName(game), d(40, 20), text, nameX, rowY,
					modeX - nameX - d(12, 4), Gravity.START), 0.6f);
			fitWidth(label(list, modeName(game), d(36, 19), muted, modeX, rowY, d(200, 90),
					Gravity.START), 0.6f);
			final float dateX = d(880, 352);
			final TextView stamp = label(list, game.time > 0 ? when.format(new Date(game.time)) : "\u2013",
					d(34, 18), muted, dateX, rowY, d(330, 190),
					Gravity.START);
			LauncherViews.onTap(stamp, false, view -> showDetail(game));
			if (game.time > 0) {
				hint(stamp, when.format(new Date(game.time)));
			}
			final float xpW = d(180, 86);
			final TextView xp = label(list, xpText(game), d(36, 19), game.xp > 0 ? gold : muted,
					rowW - xpW - d(20, 8), rowY, xpW,
					Gravity.END);
			LauncherViews.onTap(xp, false, view -> showDetail(game));
			final String tip = xpTip(game);
			if (tip != null) {
				hint(xp, tip);
			}
			// The visible match name doubles as the row's accessibility text.
			what.setContentDescription(what.getText());
			rowY += step;
		}
		endAt(list, rowY + d(20, 8));

		final float statX = listW + gap;
		final float statW = board.contentW - statX;
		final FrameLayout stat = scrolled(framed(page, statX, top, statW, panelH), statW, panelH);
		final float statInnerW = statW - padding;
		sectionHeader(stat, getString(R.string.profile_statistics), 0, d(8, 2), statInnerW,
				d(70, 32), d(44, 20));
		final float tallyW = d(84, 50);
		final float headY = d(124, 52);
		final String[] heads = {getString(R.string.profile_games), getString(R.string.profile_wins),
				getString(R.string.profile_win_percent)};
		//  Column heads, end-aligned to the right edges of the games, wins and win% columns.
		final float rightW = tallyW * 1.5f;
		// Head right edges match statRow's columns. Example: tallyW 84 gives rightW 126, so edges
		// sit at W-210, W-126 and W. Each head is 1.5 times its column width and end-aligned, so
		// longer text can reach further left.
		final float[] headRight = {statInnerW - rightW - tallyW, statInnerW - rightW, statInnerW};
		final float[] headCell = {tallyW, tallyW, rightW};
		for (int i = 0; i < 3; i++) {
			final float w = headCell[i] * 1.5f;
			label(stat, heads[i], d(32, 17), muted, headRight[i] - w, headY, w,
					Gravity.END);
		}
		final String[] modes = {getString(R.string.profile_mode_melee_ai),
				getString(R.string.profile_mode_lan), getString(R.string.profile_mode_custom),
				getString(R.string.profile_mode_campaign)};
		final int[] ids = {MELEE, LAN, CUSTOM, CAMPAIGN};
		final float rowH4 = d(84, 38);
		final float rowStep = d(100, 44);
		float ty = headY + d(80, 36);
		for (int i = 0; i < modes.length; i++) {
			final int[] tally = count(null, ids[i]);
			// The row of the active filter is highlighted. Tapping a row toggles its mode: tapping
			// the active mode goes back to ALL.
			if (filter == ids[i]) {
				gold(stat, 0, ty - rowH4 / 2, statInnerW, rowH4);
			}
			final TextView modeName = fitWidth(label(stat, modes[i], d(38, 20), text, d(14, 6), ty,
					statInnerW - 3.5f * tallyW - d(24, 8), Gravity.START), 0.6f);
			statRow(stat, tally, statInnerW, tallyW, ty, d(38, 20), text, gold);
			final int id = ids[i];
			final View tap = new View(activity);
			LauncherViews.onTap(tap, false, view -> {
				filter = filter == id ? ALL : id;
				rewire.run();
			});
			// Ties are not shown as a column, so a nonzero tie count is offered as a hint on the
			// row.
			if (tally[2] > 0) {
				final String tie = getString(R.string.profile_match_tie);
				hint(tap, tie + ": " + tally[2]);
			}
			place(stat, tap, 0, ty - rowH4 / 2, statInnerW, rowH4);
			modeName.setContentDescription(modes[i]);
			ty += rowStep;
		}
		final View ruleLine = new View(activity);
		ruleLine.setBackgroundColor(0x33FFFFFF);
		place(stat, ruleLine, 0, ty - rowStep / 2 + d(10, 4), statInnerW, 2);
		ty += d(30, 12);
		// Races 1 to 4 are listed first and race 0 last.
		final int[] races2 = {1, 2, 3, 4, 0};
		final float rowH5 = d(60, 28);
		for (final int race : races2) {
			// The race tallies follow the current filter, so with ALL the mode passed is 0.
			final int[] tally = count(filter, race);
			place(stat, picture(SkinArt.raceIcon(race), ImageView.ScaleType.FIT_CENTER),
					d(14, 6), ty - rowH5 / 2, rowH5, rowH5);
			final TextView raceName = label(stat, LauncherKit.glueText(races[race]), d(38, 20), text,
					d(100, 44), ty, statInnerW - 3.5f * tallyW - d(100, 44) - d(8, 4),
					Gravity.START);
			fitWidth(raceName, 0.6f);
			statRow(stat, tally, statInnerW, tallyW, ty, d(38, 20), text, gold);
			if (tally[2] > 0) {
				hint(raceName, getString(R.string.profile_match_tie) + ": " + tally[2]);
			}
			ty += rowStep;
		}
		endAt(stat, ty + d(20, 8));
	}

	/** One statistics row: games, wins and the win percentage. */
	private void statRow(final FrameLayout stat, final int[] tally, final float width, final float tallyW, final float ty,
			final float fontSize, final int text, final int gold) {
		final float rightW = tallyW * 1.5f;
		//  Games, wins, then the percentage end-aligned at the right edge.
		label(stat, Integer.toString(tally[0]), fontSize, text, width - rightW - 2 * tallyW, ty,
				tallyW, Gravity.END);
		label(stat, Integer.toString(tally[1]), fontSize, gold, width - rightW - tallyW, ty,
				tallyW, Gravity.END);
		//  The percentage counts decided matches only; ties are left out.
		final int decided = tally[0] - tally[2];
		// Example: tally {10, 6, 2} gives decided 8, and 100 × 6 / 8 shows "75 %". When every
		// match is a tie or none were played, decided is 0 and a dash replaces the division.
		label(stat, decided > 0 ? Math.round(100f * tally[1] / decided) + " %" : "\u2013", fontSize,
				text, width - rightW, ty, rightW, Gravity.END);
	}
}
