/*
 * Builds the achievements page of a player profile. A left column shows one row per category with
 * its icon, name and reached/total count. A right scrolling grid shows the chosen category's
 * achievements with rings, chips, dates or progress bars. Tapping a row stores that category in
 * preferences and runs the caller's rebuild callback, and tapping a grid tile opens a detail
 * dialog with the achievement's missions. Every helper reads the ProfileData stored by bind or
 * build, so one of those must run before noticeArt or noticeName. Each non-empty build clears the
 * unseen marks of the shown category and writes the progress file on a separate thread.
 */
package com.normerel.zalsalix.android;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.normerel.zalsalix.launcher.AccountXp;
import com.normerel.zalsalix.launcher.AchievementDefs;
import com.normerel.zalsalix.launcher.AchievementRules;
import com.normerel.zalsalix.launcher.CampaignMastery;
import com.normerel.zalsalix.launcher.CampaignResult;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.FrameGeometry;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProfileLogic;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Profile page listing achievements by category, with a detail dialog per
 * achievement.
 */
final class ProfileAchievementsPage extends ProfileViews {
	/**
	 * Bounds both the navigation loop and the clamp applied to a restored category index.
	 */
	private static final int CATEGORIES = ProfileLogic.CATEGORIES;
	/**
	 * Fixed indices of the first two categories; any index other than these and MULTIPLAYER is
	 * treated as a race category.
	 */
	private static final int CAMPAIGN = 0, CHAPTERS = 1;
	private static final int MULTIPLAYER = ProfileLogic.CAT_MULTIPLAYER;
	private static final int[] RACE_SERIES = ProfileLogic.RACE_SERIES;
	/**
	 * Preference key for the last tapped category index; it is read only while category is still
	 * -1.
	 */
	private static final String KEY_CATEGORY = "profile.achievements.category";

	/**
	 * Set by bind or build; every lookup of names, art and progress goes through it, so it must be
	 * set first.
	 */
	private ProfileData data;
	/** -1 until first built; then the saved pick, or a category with
	 * unseen unlocks. */
	private int category = -1;

	public ProfileAchievementsPage(LauncherActivity activity) {
		super(activity);
	}

	/** Category label: campaign, chapters, multiplayer, or the race's name. */
	private String categoryName(int category) {
		// These checks run before the race lookup, so indices 0, 1 and MULTIPLAYER never index
		// RACE_SERIES.
		if (category == CAMPAIGN) {
			return getString(R.string.profile_mode_campaign);
		}
		if (category == CHAPTERS) {
			return getString(R.string.profile_ach_chapters);
		}
		if (category == MULTIPLAYER) {
			return getString(R.string.profile_ach_multiplayer);
		}
		// Race categories are offset by two: category 2 reads RACE_SERIES[0], and that value
		// selects the race label from the glued race list.
		return LauncherKit.glueText(glueList(CustomGame.RACES, 0)[RACE_SERIES[category - 2]]).toString();
	}

	/**
	 * Delegates to ProfileLogic, which decides the category an achievement belongs to.
	 */
	private static int categoryOf(AchievementDefs defs, AchievementDefs.Def def) {
		return ProfileLogic.categoryOf(defs, def);
	}

	private static boolean hasFresh(List<AchievementDefs.Def> defs, Set<Integer> unseen) {
		return ProfileLogic.hasFresh(defs, unseen);
	}

	/** Clears the unseen marks of the shown entries and saves the progress
	 * in the background. */
	private void markSeen(List<AchievementDefs.Def> defs) {
		// Only ids still marked unseen are collected, so a category with nothing new returns
		// before any write.
		ArrayList<Integer> unseen = new ArrayList<>();
		for (AchievementDefs.Def def : defs) {
			if (data.progress.unseen.contains(def.id)) {
				unseen.add(def.id);
			}
		}
		if (unseen.isEmpty()) {
			return;
		}
		// The in-memory marks are cleared first, then the profile list's unseen count is refreshed
		// from the reduced set, and only then is the writer built.
		data.progress.markSeen(unseen);
		activity.profiles.setUnseen(data.name, data.progress.unseen.size());
		// The file is written on a named background thread, so building the page does not wait on
		// disk I/O.
		new Thread(data.progress.writerTo(new File(activity.profiles.folder(data.name),
			"progress.json")), "profile-seen").start();
	}

	/** Chapter title from the catalogue text, else the id itself. */
	private String chapterTitle(String id) {
		// An empty catalogue text falls back to the raw chapter id; otherwise the text is passed
		// through glue and glueText.
		String title = data.achievements.chapterText(id);
		return title.isEmpty() ? id : LauncherKit.glueText(glue(title, id)).toString();
	}

	/** Chip text on a tile: the required wins, or HARD; null for none. */
	private CharSequence chipText(AchievementDefs.Def definition) {
		// Required wins take priority: a definition with 10 required wins that is also hard shows
		// "10", not HARD.
		if (definition.requiredWins > 0) {
			return Integer.toString(definition.requiredWins);
		}
		// HARD is shown only when "hard" is listed and "any" is not; nameOf and showDetail apply
		// the same test.
		if (definition.difficulties.contains("hard")
			&& !definition.difficulties.contains("any")) {
			return glueLabel("HARD");
		}
		return null;
	}

	/** Tooltip: name, description, counter and, for melee, the opponent
	 * weights. */
	private String tipOf(AchievementDefs.Def definition) {
		// The tip grows line by line: name first, then description, counter and weights, each
		// after a newline.
		StringBuilder tip = new StringBuilder(nameOf(definition));
		String textKey = AchievementRules.textKey(definition.id);
		// Description sources, in order: the art string at textKey plus "_DESC", then a generated
		// wins sentence for melee, then ruleText; a null result drops the line.
		String description = textKey == null ? null
				: activity.art.string(textKey + "_DESC", null);
		if (description != null) {
			// Plain substring replacements; art text without these phrases passes through
			// unchanged.
			description = LauncherKit.glueText(description).toString()
					.replace(" in Reforged Mode", "")
					.replace("games in matchmaking", "melee games")
					.replace("in Tournaments", "in multiplayer games");
		} else if (definition.type.equals("melee")) {
			description = getString(R.string.profile_ach_win_games,
					definition.requiredWins, categoryName(categoryOf(data.achievements, definition)));
		} else {
			description = ruleText(definition);
		}
		if (description != null) {
			tip.append('\n').append(description);
		}
		double[] counter = data.progress.achievementCounter(definition.id);
		// A counter line appears only when the target in counter[1] is positive; for 3 of 10 it
		// reads "3 / 10".
		if (counter[1] > 0) {
			tip.append('\n').append(ProfileViews.number(counter[0])).append(" / ").append(ProfileViews.number(counter[1]));
		}
		// Melee tips list the win weight of four opponent kinds, read from AccountXp.
		if (definition.type.equals("melee")) {
			tip.append('\n').append(getString(R.string.profile_tip_weights,
				number(AccountXp.opponentWinWeight("ai:easy")),
				number(AccountXp.opponentWinWeight("ai:normal")),
				number(AccountXp.opponentWinWeight("ai:insane")),
				number(AccountXp.opponentWinWeight("human"))));
		}
		return tip.toString();
	}

	/** Fallback description, chosen by the definition's rule name. */
	private String ruleText(AchievementDefs.Def def) {
		String rule = AchievementRules.descriptionName(def);
		// With no rule name there is no fallback text, and tipOf omits the description line.
		if (rule == null) {
			return null;
		}
		switch (rule) {
			case "profile_ach_desc_chapter":
				return getString(R.string.profile_ach_desc_chapter);
			case "profile_ach_desc_chapter_hard":
				return getString(R.string.profile_ach_desc_chapter_hard);
			case "profile_ach_desc_campaign":
				return getString(R.string.profile_ach_desc_campaign);
			case "profile_ach_desc_campaign_hard":
				return getString(R.string.profile_ach_desc_campaign_hard);
			case "profile_ach_desc_lan_one":
				return getString(R.string.profile_ach_desc_lan_one, def.requiredWins);
			// Any rule name not listed above, including unknown ones, gets the generic LAN text
			// with the required wins.
			default:
				return getString(R.string.profile_ach_desc_lan, def.requiredWins);
		}
	}

	private String nameOf(AchievementDefs.Def definition) {
		String textKey = AchievementRules.textKey(definition.id);
		// Same preference as tipOf: an art name, when present, wins over every generated name.
		String name = textKey == null ? null : activity.art.string(textKey + "_NAME", null);
		if (name != null) {
			return LauncherKit.glueText(name).toString();
		}
		// Wins-based names use the multiplayer label for tournament definitions and the
		// definition's category name otherwise.
		if (definition.requiredWins > 0) {
			String of = definition.type.equals("tournament") ? getString(R.string.profile_ach_multiplayer)
					: categoryName(categoryOf(data.achievements, definition));
			return getString(R.string.profile_ach_wins, of, definition.requiredWins);
		}
		String series;
		if (definition.type.equals("campaign")) {
			// A campaign subtype with exactly one chapter takes that chapter's title; otherwise
			// ROC gets profile_reign and any other subtype profile_frozen.
			List<String> chapters = data.achievements.chaptersOf(definition.subtype);
			series = chapters.size() == 1 ? chapterTitle(chapters.get(0))
					: getString(definition.subtype.equals("ROC") ? R.string.profile_reign : R.string.profile_frozen);
		} else {
			series = chapterTitle(definition.subtype);
		}
		if (definition.difficulties.contains("hard") && !definition.difficulties.contains("any")) {
			return series + " (" + glueLabel("HARD") + ")";
		}
		return series;
	}

	private List<AchievementDefs.Def> of(int category) {
		return ProfileLogic.inCategory(data, category);
	}

	private int reached(List<AchievementDefs.Def> defs) {
		return ProfileLogic.reached(data, defs);
	}

	private List<ProfileLogic.MissionLine> missionsOf(AchievementDefs.Def definition) {
		return ProfileLogic.missionsOf(data, activity.campaigns == null ? null : activity.campaigns.catalog,
				definition, activity.art.reforged());
	}

	/**
	 * Stores data without building views, so the notice helpers can be used before build.
	 */
	public void bind(ProfileData data) {
		this.data = data;
	}

	/**
	 * Rebuilds the whole page into page between top and bottom; rebuild is run after a category
	 * tap so the caller can build again with the new category field.
	 */
	public void build(FrameLayout page, float top, float bottom, ProfileData data, Runnable rebuild) {
		this.data = data;
		LauncherBoard board = activity.board;
		float height = bottom - top;
		float gap = board.pageInset, navWidth = d(640f, 330f);
		float paneGap = d(36f, 23f);
		// Without achievement data only the badge and hint are shown, and the method returns
		// before the category is restored or any marks are cleared.
		if (data.achievements == null) {
			// No achievement data: a dimmed badge and a hint.
			FrameLayout empty = framed(page, 0, top, board.contentW, height);
			float badge = d(300f, 130f);
			View icon = badge(0, badge, false);
			icon.setAlpha(0.8f);
			place(empty, icon, (board.contentW - badge) / 2f, height / 2f - badge - d(10f, 4f), badge, badge);
			label(empty, getString(R.string.profile_ach_none), d(44f, 22f),
					activity.art.text2(), gap, height / 2f + d(70f, 30f), board.contentW - 2 * gap,
					Gravity.CENTER_HORIZONTAL);
			return;
		}
		int text = activity.art.text(), gold = activity.art.gold();
		// Snapshot of the unseen ids, taken before markSeen clears them.
		TreeSet<Integer> unseen = new TreeSet<>(data.progress.unseen);
		// The category is restored only on the first build after construction or forget; later
		// builds keep the value set by taps.
		if (category < 0) {
			category = activity.preferences.getInt(KEY_CATEGORY, CAMPAIGN);
			// A category with unseen unlocks wins over the saved pick.
			for (int index = 0; index < CATEGORIES; index++) {
				if (hasFresh(of(index), unseen)) {
					category = index;
					break;
				}
			}
			// Clamps a stored index into range: a saved 99 becomes CATEGORIES - 1, and a negative
			// one becomes 0.
			category = Math.max(0, Math.min(CATEGORIES - 1, category));
		}

		// Left: category navigation.
		FrameLayout nav = scrolled(framed(page, 0, top, navWidth, height), navWidth, height);
		float contentW = navWidth - 2 * gap;
		float tile = d(112f, 48f), pitch = d(122f, 52f), icon = d(92f, 40f);
		// Rows are centred on rowY, starting half a pitch down and advancing one pitch each; the
		// tile is shorter than the pitch, leaving a gap.
		float rowY = pitch / 2f;
		for (int i = 0; i < CATEGORIES; i++) {
			List<AchievementDefs.Def> catDefs = of(i);
			if (i == category) {
				gold(nav, 0, rowY - tile / 2f, contentW, tile);
			}
			View thumb = iconTile(categoryArt(i), icon, false, false);
			place(nav, thumb, d(12f, 6f), rowY - icon / 2f, icon, icon);
			// The selected row gets no ring, because its marks are cleared at the end of this
			// build.
			if (i != category && hasFresh(catDefs, unseen)) {
				float pad = d(8f, 4f);
				ring(nav, d(12f, 6f) - pad, rowY - icon / 2f - pad, icon + 2 * pad, icon + 2 * pad);
			}
			float textX = d(124f, 56f), progressW = d(150f, 70f);
			fitWidth(label(nav, categoryName(i), d(40f, 20f), text, textX, rowY,
					contentW - textX - progressW - d(12f, 4f), Gravity.START), 0.6f);
			label(nav, reached(catDefs) + " / " + catDefs.size(), d(36f, 19f), gold,
					contentW - progressW - d(12f, 4f), rowY, progressW, Gravity.END);
			View hit = new View(activity);
			hit.setContentDescription(categoryName(i));
			final int which = i;
			// The tap saves the index with apply, updates the field and runs the caller's rebuild,
			// so the next build draws the new category.
			LauncherViews.onTap(hit, false, view -> {
				category = which;
				activity.preferences.edit().putInt(KEY_CATEGORY, which).apply();
				rebuild.run();
			});
			place(nav, hit, 0, rowY - tile / 2f, contentW, tile);
			rowY += pitch;
		}
		endAt(nav, rowY + d(10f, 4f));

		// Right: the chosen category's achievements, five per row.
		float tilePane = navWidth + paneGap;
		FrameLayout pane = scrolled(framed(page, tilePane, top, board.contentW - tilePane, height),
				board.contentW - tilePane, height);
		float paneW = board.contentW - tilePane - 2 * gap;
		List<AchievementDefs.Def> catDefs = of(category);
		label(pane, categoryName(category), d(64f, 30f), gold, d(14f, 6f), d(50f, 24f), paneW * 0.7f,
				Gravity.START);
		label(pane, reached(catDefs) + " / " + catDefs.size(), d(46f, 24f), activity.art.text2(),
				paneW - d(300f, 130f), d(50f, 24f), d(300f, 130f), Gravity.END);
		float cols = 5f;
		// The icon is 74% of a column slot, capped by the second bound: paneW 1000 gives a slot of
		// 200 and an icon of 148 unless the cap is smaller.
		float iconE = Math.min(paneW / cols * 0.74f, d(200f, 104f));
		float titleE = d(150f, 70f), row = iconE + d(150f, 72f), beat = d(52f, 28f);
		DateFormat stamp = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		float rowY2 = titleE + iconE / 2f;
		for (int index = 0; index < catDefs.size(); index++) {
			AchievementDefs.Def definition = catDefs.get(index);
			// Tiles fill rows of five: index 7 lands in column 2 of the second row, and the row
			// advances at indexes 5, 10 and so on.
			int col = index % (int) cols;
			if (col == 0 && index > 0) {
				rowY2 += row;
			}
			float slot = paneW / cols;
			// Centres the icon in its slot: slot 200, icon 148 and column 2 give colX = 400 + 26 =
			// 426.
			float colX = col * slot + (slot - iconE) / 2f;
			boolean got = data.progress.isUnlocked(definition.id);
			FrameLayout deed = iconTile(achievementArt(definition), iconE, !got, true);
			float deedY = rowY2 - iconE / 2f;
			place(pane, deed, colX, deedY, iconE, iconE);
			// Ring around unseen entries.
			if (unseen.contains(definition.id)) {
				float pad = iconE * 0.06f;
				ring(pane, colX - pad, deedY - pad, iconE + 2 * pad, iconE + 2 * pad);
			}
			CharSequence chip = chipText(definition);
			if (chip != null) {
				// Chip width grows with text length: for "10" at height h it is 1.5h + 2 × 0.62h =
				// 2.74h.
				float awardH = d(34f, 16f),
						awardW = awardH * 1.5f + chip.length() * awardH * 0.62f;
				// Chip centred on the portrait frame's bottom edge.
				FrameGeometry frame = activity.art.reforged()
						? activity.art.geometry("profile-portrait-frame.png") : FrameGeometry.WHOLE;
				// Without reforged art the chip sits at the horizontal middle, 95% down the icon;
				// otherwise the portrait frame geometry gives its centre and bottom edge.
				boolean entry = frame == FrameGeometry.WHOLE;
				float cx = entry ? 0.5f : frame.centreX(), edge = entry ? 0.95f : frame.bottomEdgeY();
				place(pane, chip(chip, awardH, got), cx * iconE + colX - awardW / 2f,
						edge * iconE + deedY - 0.85f * awardH, awardW, awardH * 1.7f);
			}
			float gridY = rowY2 + iconE / 2f + beat;
			double[] counter = data.progress.achievementCounter(definition.id);
			// Unlocked entries show a date only when a positive unlock time is stored; locked
			// entries show a bar only with some progress, so a count of zero shows nothing.
			if (got) {
				// Unlock date under unlocked entries, when known.
				long when = data.progress.unlockTime(definition.id);
				if (when > 0) {
				label(pane, stamp.format(new Date(when)), d(30f, 15f), activity.art.text2(),
						colX - (slot - iconE) / 2f, gridY, slot, Gravity.CENTER_HORIZONTAL);
				}
			} else if (counter[1] > 0 && counter[0] > 0) {
				// Progress bar and counter under locked entries.
				float barW = slot * 0.78f, barE = d(26f, 11f);
				// The bar fill is counter[0] / counter[1]; for example, 3 of 10 fills 0.3.
				place(pane, bar((float) (counter[0] / counter[1])), colX + (iconE - barW) / 2f,
						gridY - barE / 2f - d(8f, 2f), barW, barE);
				label(pane, number(counter[0]) + " / " + number(counter[1]), d(30f, 15f), text,
						colX - (slot - iconE) / 2f, gridY + d(28f, 14f), slot, Gravity.CENTER_HORIZONTAL);
			}
			// Tap opens the detail; the hint shows the tip.
			View tapped = new View(activity);
			tapped.setContentDescription(nameOf(definition));
			// Each tip is computed once per build, so it shows progress as of this build.
			String tipped = tipOf(definition);
			LauncherViews.onTap(tapped, false, view -> showDetail(definition));
			hint(tapped, tipped);
			place(pane, tapped, colX, deedY, iconE, iconE);
		}
		// The pane's content ends one row pitch past the last row's centre line.
		endAt(pane, rowY2 + row);
		// Runs after the grid is drawn; rings came from the unseen snapshot, so they still appear
		// in this build and disappear on the next.
		markSeen(catDefs);
	}

	/** Detail dialog: header, progress counter, per-mission results and an
	 * OK button. */
	private void showDetail(AchievementDefs.Def definition) {
		LauncherBoard board = activity.board;
		float cardW = d(1900f, 1180f), cardH = d(1260f, 660f);
		FrameLayout dialog = activity.dialogs.dialogBox(cardW, cardH);
		// When dialogBox returns null, nothing is placed and no dialog appears.
		if (dialog == null) {
			return;
		}
		int text = activity.art.text(), text2 = activity.art.text2(), gold = activity.art.gold();
		float pad = d(64f, 30f), tree = cardW - 2 * pad;
		View glow = new View(activity);
		glow.setBackgroundColor(0xF204050A);
		float inset = d(24f, 14f);
		place(dialog, glow, inset, inset, cardW - 2 * inset, cardH - 2 * inset);

		// Header: icon (greyed when locked), name, difficulty and unlock date.
		boolean unlocked = data.progress.isUnlocked(definition.id);
		float crop = d(170f, 78f);
		FrameLayout preview = iconTile(achievementArt(definition), crop, !unlocked, true);
		place(dialog, preview, pad, pad, crop, crop);
		float toTextX = pad + crop + d(34f, 16f);
		fitWidth(label(dialog, nameOf(definition), d(70f, 34f), gold, toTextX, pad + d(44f, 20f),
				cardW - toTextX - pad, Gravity.START), 0.5f);
		StringBuilder sub = new StringBuilder(
				definition.difficulties.contains("hard") && !definition.difficulties.contains("any") ? glueLabel("HARD") : getString(R.string.profile_ach_any_difficulty));
		// The date is looked up only for unlocked entries and appended only when positive.
		long when = unlocked ? data.progress.unlockTime(definition.id) : 0;
		if (when > 0) {
			sub.append(" · ").append(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
						.format(new Date(when)));
		}
		label(dialog, sub, d(40f, 20f), text2, toTextX, pad + d(118f, 56f), cardW - toTextX - pad, Gravity.START);
		// Progress bar with counter.
		double[] counter = data.progress.achievementCounter(definition.id);
		float barY = pad + crop + d(40f, 18f), barH = d(40f, 18f), countW = d(260f, 120f);
		if (counter[1] > 0) {
			// The ratio is clamped to 1, so a count above target, such as 12 of 10, fills the bar
			// exactly.
			place(dialog, bar((float) Math.min(1, counter[0] / counter[1])), pad, barY - barH / 2f,
					tree - countW - d(24f, 10f), barH);
			label(dialog, number(counter[0]) + " / " + number(counter[1]), d(48f, 24f), text,
					cardW - pad - countW, barY, countW, Gravity.END);
		}

		// Body: the missions in columns, with their best difficulty.
		float topY = barY + d(50f, 22f);
		// The mission body spans from below the progress bar to just above the OK button row.
		float bottomY = cardH - pad - board.buttonH, bodyH = bottomY - topY - d(24f, 10f);
		List<ProfileLogic.MissionLine> reqs = missionsOf(definition);
			if (!reqs.isEmpty()) {
			ScrollView body = new ScrollView(activity);
			body.setOverScrollMode(View.OVER_SCROLL_NEVER);
			body.setVerticalScrollBarEnabled(true);
			body.setScrollbarFadingEnabled(false);
			FrameLayout page = new FrameLayout(activity);
			body.addView(page, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
			place(dialog, body, pad, topY, tree, bodyH);
			// Three columns on a tablet with more than 16 missions.
			int columns = activity.board.tablet && reqs.size() > 16 ? 3 : 2;
			float colGap = d(40f, 16f), colW = (tree - colGap * (columns - 1)) / columns;
			float rowPitch = d(74f, 36f), thumbE = d(48f, 24f), resultCols = columns == 3 ? d(56f, 36f) : d(110f, 52f);
			// Ceiling division: 17 missions in 2 columns gives 9 per column, and 20 in 3 gives 7.
			int per = (reqs.size() + columns - 1) / columns;
			for (int index = 0; index < reqs.size(); index++) {
				ProfileLogic.MissionLine requirement = reqs.get(index);
				// Missions fill column by column: with 9 per column, index 9 goes to column 1, row
				// 0.
				float colX = (colW + colGap) * (index / per),
						rowY = rowPitch * ((index % per) + 0.5f);
				// Reached missions show a victory mark; others show an empty mark of the same
				// size.
				place(page, requirement.reached ? resultMark("victory", thumbE) : ResultMark.empty(activity),
						colX, rowY - thumbE / 2f, thumbE, thumbE);
				float resultX = colX + colW - resultCols, textColW = colW - thumbE - resultCols - d(24f, 10f);
				fitWidth(label(page, glueLabel(requirement.mission.getMissionName(), requirement.mission.getMissionName()),
						d(columns == 3 ? 32f : 38f, 19f), requirement.reached ? text : text2,
						colX + thumbE + d(16f, 8f), rowY, textColW,
						Gravity.START), 0.6f);
				// A negative best means no result, so null is passed and the label shows a dash;
				// best equal to 2 is drawn in gold.
				String[] dif = CampaignResult.difficulty(
						requirement.best < 0 ? null : CampaignMastery.nameOf(requirement.best));
				fitWidth(label(page, dif == null ? "–" : glueLabel(dif[1]), d(columns == 3 ? 28f : 34f, 17f),
						requirement.best == 2 ? gold : text2,
						resultX, rowY, resultCols, Gravity.END), 0.6f);
			}
			// Content height covers per rows, which is the longest column.
			endAt(page, rowPitch * per + d(10f, 4f));
		}
		place(dialog, button(glueLabel("OK", getString(R.string.game_ok)), board.buttonH,
			board.buttonText, view -> activity.dialogs.closeDialog()),
			cardW - pad - d(400f, 240f), bottomY, d(400f, 240f), board.buttonH);
	}

	/**
	 * A null path yields a null bitmap without querying the art store.
	 */
	private Bitmap bitmapOf(String path) {
		if (path == null) {
			return null;
		}
		return activity.art.bitmap(path);
	}

	/** Category icon. */
	private Bitmap categoryArt(int category) {
		// The file is chosen by ProfileLogic from the reforged flag and a check, through art.has,
		// that the asset exists.
		return bitmapOf(ProfileLogic.categoryFile(category, activity.art.reforged(), activity.art::has));
	}

	/** Achievement icon. */
	private Bitmap achievementArt(AchievementDefs.Def definition) {
		return bitmapOf(ProfileLogic.achievementFile(data, definition, activity.art.reforged(), activity.art::has));
	}

	/**
	 * Lets notices reuse the grid's art and name; both require data to have been set by bind or
	 * build.
	 */
	public Bitmap noticeArt(AchievementDefs.Def definition) {
		return achievementArt(definition);
	}

	public String noticeName(AchievementDefs.Def definition) {
		return nameOf(definition);
	}

	public void forget() {
		// Resetting to -1 makes the next build read the saved preference and unseen marks again.
		category = -1;
	}
}
