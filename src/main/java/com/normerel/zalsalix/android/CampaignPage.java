/*
 * Builds the launcher's campaign screens as view trees and hands each to the activity with a page
 * number: 3 for the campaign list, 2 for custom campaigns, and 4 for a campaign's missions or a
 * mission's result. Each show method first checks that the campaign catalog is loaded; if it is
 * not, a loading page fetches the catalog and reopens the same page. Deferred callbacks compare
 * the activity's generation so they can drop work for pages already left. Choices persist in the
 * activity's preferences under campaign, customCampaign, mission and difficulty; rows and buttons
 * write them and then rebuild or launch. Which page appears after a game follows
 * activity.campaignResult, which continueAfter clears before moving on.
 */
package com.normerel.zalsalix.android;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CampaignResult;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.LauncherKeys;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProgressDelta;
import com.normerel.zalsalix.launcher.ResultMotion;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMenuData;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongConsumer;

/**
 * The campaign pages: the campaign list, the custom campaigns, a campaign's
 * missions and the result shown after a mission.
 */
final class CampaignPage extends LauncherViews {
	/**
	 * Header and name string pairs for the greyed-out rows. A list line of kind 3 indexes this
	 * table by line.index, so only indexes 0 and 1 are valid. These rows get no press and are
	 * therefore muted.
	 */
	private static final int[][] FORSAKEN_NAMES = { { R.string.campaign_fk_prologue_header, R.string.campaign_fk_prologue },
			{ R.string.campaign_fk_forsaken_header, R.string.campaign_fk_forsaken } };

	/** A section header's height, as a fraction of a campaign row's. */
	private static final float SECTION_HEIGHT = .62f;

	public CampaignPage(LauncherActivity activity) {
		super(activity);
	}

	/**
	 * Opens the campaign list with the chosen campaign in view.
	 */
	public void showCampaign() {
		if (!campaignsReady(3)) {
			return;
		}
		final LauncherBoard board = activity.board;
		final com.normerel.zalsalix.launcher.GameCatalog.Campaigns game = activity.campaigns;
		final CampaignCatalog campaigns = game.catalog;
		final CCampaignProgress.Snapshot progress = game.progress;
		final CampaignCatalog.Entry chosen = CampaignChoice.chosenGameCampaign(game, storedCampaign());

		final FrameLayout layout = activity.homePage.shell(0, false);
		sceneBehind(layout, chosen);
		// On a phone the content gets 108 extra board units of height from campaignExtra, and the
		// list height below adds the same amount so the list reaches the bottom.
		final FrameLayout content = content(layout, campaignExtra());

		final float listX = campaignListX();
		final ViewGroup list = scrollList(content, listX, 0, campaignListW(), board.contentH + campaignExtra());
		final float rowH = campaignRowH();
		View chosenRow = null;
		// Line kinds: 0 is a spacer half a row tall, 1 is a section header, 3 is a greyed row
		// taken from FORSAKEN_NAMES, and any other kind is a tappable campaign row.
		for (CampaignChoice.ListLine line : CampaignChoice.campaignList(campaigns, progress)) {
			switch (line.kind) {
				case 0 -> list.addView(new View(activity),
						new LinearLayout.LayoutParams(1, px(rowH / 2f)));
				case 1 -> list.addView(sectionHeader(line.index),
						new LinearLayout.LayoutParams(-1, px(rowH * SECTION_HEIGHT)));
				case 3 -> {
					final int[] grey = FORSAKEN_NAMES[line.index];
					list.addView(campaignRow(getString(grey[0]), getString(grey[1]), false, null),
							new LinearLayout.LayoutParams(-1, px(rowH)));
				}
				default -> {
					final View row = chooseRow(line.entry, chosen);
					list.addView(row, new LinearLayout.LayoutParams(-1, px(rowH)));
					// The entries are compared by identity, so only the very object returned as
					// chosen marks its row.
					if (line.entry == chosen) {
						chosenRow = row;
					}
				}
			}
		}

		// If no row matched the chosen campaign, including when chosen is null, the no-campaigns
		// note is placed over the list area. Otherwise the chosen row is handed to reveal.
		if (chosenRow == null) {
			place(content, text(getString(R.string.game_no_campaigns), board.body, activity.art.text2()),
					listX, 0, campaignListW(), -1);
		} else {
			reveal(chosenRow);
		}

		activity.setPage(layout, 3);
	}

	/**
	 * Opens the custom campaigns when the chosen campaign is one of them, the
	 * campaign list otherwise.
	 */
	public void showCampaignList() {
		final com.normerel.zalsalix.launcher.GameCatalog.Campaigns game = activity.campaigns;
		// While the catalog is not loaded, chosen stays null and showCampaign takes over; its
		// readiness check then loads the catalog.
		final CampaignCatalog.Entry chosen = game == null ? null : chosenCampaign();
		if (chosen != null && chosen.isCustom()) {
			showCustomCampaigns();
		} else {
			showCampaign();
		}
	}

	/**
	 * The imported custom campaigns; tapping one makes it the chosen campaign and
	 * opens its missions.
	 */
	public void showCustomCampaigns() {
		if (!campaignsReady(2)) {
			return;
		}
		final LauncherBoard board = activity.board;
		final com.normerel.zalsalix.launcher.GameCatalog.Campaigns game = activity.campaigns;
		// The chosen custom campaign is looked up from the stored customCampaign preference and
		// may be null. In that case no row is selected and the scene falls back below.
		final CampaignCatalog.Entry chosen = CampaignChoice.chosenCustomCampaign(game,
				activity.preferences.getString("customCampaign", null));

		final FrameLayout layout = activity.homePage.shell(4, false);
		if (chosen != null) {
			sceneBehind(layout, chosen);
		} else {
			// No custom campaign chosen: stand on the human campaign's scene.
			final CampaignCatalog.Entry human = activity.campaigns.catalog.entryOfSection("Human");
			// If the catalog has no Human section, the backdrop falls back to the name
			// HumanBackdrop with no fog.
			final String background = human != null ? human.getData().getBackground() : "HumanBackdrop";
			final FogSettings fog = human != null ? human.getData().getBackgroundFogSettings() : null;
			sceneBehind(layout, "roc_human", background, fog);
		}
		final FrameLayout content = content(layout, 0);

		final float rowH = campaignRowH();
		final ViewGroup list = scrollList(content, campaignListX(), 0, campaignListW(), board.contentH);
		View chosenRow = null;
		// The custom list yields only section headers (kind 1) and campaign rows, with no spacers
		// or greyed rows.
		for (CampaignChoice.ListLine line : CampaignChoice.customCampaignList(activity.campaigns.custom)) {
			if (line.kind == 1) {
				list.addView(sectionHeader(line.index), new LinearLayout.LayoutParams(-1, px(rowH * SECTION_HEIGHT)));
				continue;
			}
			final View row = chooseRow(line.entry, chosen);
			list.addView(row, new LinearLayout.LayoutParams(-1, px(rowH)));
			if (line.entry == chosen) {
				chosenRow = row;
			}
		}

		// An empty custom list shows a three-line note instead of rows. The import button below is
		// added in every case, so the user can always bring in a first campaign.
		if (activity.campaigns.custom.isEmpty()) {
			place(content, lines(getString(R.string.campaign_custom_none), board.body, activity.art.text2(), 3),
					campaignListX(), 0, campaignListW(), -1);
		} else if (chosenRow != null) {
			reveal(chosenRow);
		}
		// The import button goes on the outer layout rather than on the scrolling content. Holding
		// it shows the import tip.
		final View importButton = action(layout, 0, getString(R.string.campaign_import),
				view -> activity.customContent.chooseMap());
		holdForTip(importButton, getString(R.string.campaign_import_tip));

		activity.setPage(layout, 2);
	}

	/**
	 * The chosen campaign's cinematics and open missions, or the result of the
	 * mission just played.
	 */
	public void showMissions() {
		if (!campaignsReady(4)) {
			return;
		}
		final CampaignCatalog.Entry entry = chosenCampaign();
		// If no chosen campaign can be resolved, the user goes back to the list page that suits
		// the stored choice.
		if (entry == null) {
			showCampaignList();
			return;
		}

		final LauncherBoard board = activity.board;
		// This is true only on the reforged skin when it ships chapter-open.png. It selects
		// chapter rows and the animated result over the classic row and report.
		final boolean chaptersAsMunged = activity.art.reforged() && activity.art.has("chapter-open.png");
		// While the profile's return delta is still busy, a loading page stands in. The missions
		// are rebuilt afterwards, but only if the user is still on that loading page's generation
		// and on page 4.
		if (activity.returnDeltaBusy()) {
			final int loadingPage = loadingPage(rail(entry), 4);
			activity.returnDeltaThen(() -> {
				if (loadingPage == activity.generation && activity.shown == 4) {
					showMissions();
				}
			});
			return;
		}

		// A result that CampaignResult says goes straight on skips the report and continues at
		// once, through continueAfter.
		final boolean defeated = CampaignResult.goesStraightOn(activity.campaignResult);
		if (defeated) {
			continueAfter(entry, activity.campaignResult);
			return;
		}

		// Any other stored result shows its report instead of the mission list. The list below is
		// built only when there is no result.
		if (activity.campaignResult != null) {
			final GameResult result = activity.campaignResult;
			if (chaptersAsMunged) {
				showResult(entry, result);
			} else {
				showClassicResult(entry, result);
			}
			return;
		}
		activity.campaignResult = null;

		final CCampaignProgress.Snapshot progress = activity.campaigns.progress(entry);
		final boolean reforged = reforgedMaps(entry);
		final List<CampaignMission> missions = entry.getMissions(reforged);
		// The stored mission index defaults to -1. It is kept only if it is in range and the
		// mission is still open; for example, a stored 7 in a six-mission campaign is replaced.
		int current = activity.preferences.getInt("mission", -1);
		if (current < 0 || current >= missions.size() || !CampaignCatalog.isMissionOpen(entry, current, progress)) {
			// Fall back to the first open mission not yet won.
			current = 0;
			// The fallback picks the first mission that is open and not yet won. If every open
			// mission is won, current stays 0.
			for (int index = 0; index < missions.size(); index++) {
				if (!CampaignCatalog.isMissionOpen(entry, index, progress)
						|| CampaignCatalog.isMissionWon(entry, index, progress, reforged)) {
					continue;
				}
				current = index;
				break;
			}
		}

		final FrameLayout layout = activity.homePage.shell(rail(entry), false);
		sceneBehind(layout, entry);
		final FrameLayout content = content(layout, campaignExtra());

		final CampaignMenuData data = entry.getData();
		// rows and playable run in parallel. playable holds each row's mission index, or -1 for a
		// cinematic, so one loop below can build both kinds of row.
		final ArrayList<CampaignMission> rows = new ArrayList<>();
		final ArrayList<Integer> playable = new ArrayList<>();
		// The intro cinematic is offered whenever its movie exists. The opening and ending
		// cinematics appear only once progress makes them available for this campaign number.
		addCinematic(rows, playable, data.getIntroCinematic());
		if (progress.isOpeningCinematicAvailable(entry.getNumber())) {
			addCinematic(rows, playable, data.getOpenCinematic());
		}
		// Closed missions get no row at all, so row positions do not equal mission indexes;
		// playable keeps the mapping between them.
		for (int index = 0; index < missions.size(); index++) {
			if (CampaignCatalog.isMissionOpen(entry, index, progress)) {
				rows.add(missions.get(index));
				playable.add(index);
			}
		}
		if (progress.isEndingCinematicAvailable(entry.getNumber())) {
			addCinematic(rows, playable, data.getEndCinematic());
		}

		final float rowH = chaptersAsMunged ? chapterRowH() : campaignRowH();
		final float bottom = board.contentH + campaignExtra();

		// The rows are centred on the campaign's name, as far as they fit.
		final float top = addCampaignBlock(content, entry);
		final float contentHeight = rows.size() * rowH;
		// The list is centred on the campaign name but kept inside the content. On a phone, five
		// rows of 96 give contentHeight 480, so the list starts at top − 240, clamped to no lower
		// than bottom − 480 and no higher than 0.
		final float rowsTop = Math.max(0, Math.min(bottom - contentHeight, top - contentHeight / 2f));
		final ViewGroup list = scrollList(content, campaignListX(), rowsTop, campaignListW(), bottom - rowsTop);

		View chosenRow = null;
		for (int index = 0; index < rows.size(); index++) {
			final CampaignMission mission = rows.get(index);
			final int missionIndex = playable.get(index);
			final MapIssue issue;
			final View.OnClickListener play;
			// Cinematic rows play their movies and never carry an issue. A mission row with an
			// issue is muted but stays tappable, so launchMission can tell the user why it cannot
			// start.
			if (missionIndex < 0) {
				issue = MapIssue.NONE;
				play = view -> playMovies(mission.getMovies());
			} else {
				issue = missionIssue(entry, missionIndex);
				final int index2 = missionIndex;
				play = view -> launchMission(entry, index2, 4);
			}
			final View row;
			if (chaptersAsMunged) {
				// A won mission and the difficulty it was won at pick the chapter icon. Cinematic
				// rows use a fixed icon instead.
				final boolean won = missionIndex >= 0 && CampaignCatalog.isMissionWon(entry, missionIndex, progress, reforged);
				// current is never negative here and cinematic rows carry -1, so a cinematic row
				// is never the selected one.
				final boolean selected = missionIndex == current;
				final String art;
				if (missionIndex < 0) {
					art = "chapter-cinematic.png";
				} else {
					art = CampaignResult.chapterIcon(won,
							progress.getMissionWonDifficulty(entry.getNumber(), missionIndex));
				}
				row = chapterRow(mission, selected, art, play, issue);
			} else {
				row = campaignRow(mission.getHeader(), mission.getMissionName(),
						missionIndex == current, play, issue);
			}
			list.addView(row, new LinearLayout.LayoutParams(-1, px(rowH)));
			if (missionIndex == current) {
				chosenRow = row;
			}
		}
		if (chosenRow != null) {
			reveal(chosenRow);
		}

		activity.setPage(layout, 4);
	}

	/**
	 * Builds a chapter-style mission row: an icon on the left at 62% of the row height, and a gold
	 * header over the name, with the name gold when selected. With an issue, the header line shows
	 * the issue text instead, and the row is muted but still tappable.
	 */
	private View chapterRow(CampaignMission mission, boolean selected, String icon,
			View.OnClickListener play,
			MapIssue issue) {
		final float rowH = chapterRowH();
		final float rowW = campaignListW();
		final FrameLayout layout = new FrameLayout(activity);
		final float icon_ = rowH * .62f;
		place(layout, image(icon, ImageView.ScaleType.FIT_CENTER), rowH * .12f, (rowH - icon_) / 2, icon_, icon_);
		// Text starts after a 12% margin, the icon and another 12% gap. On a phone that is 0.24 ×
		// 96 + 59.52 = 82.56 board units.
		final float textX = rowH * .24f + icon_;
		final float headerSize = rowH * .22f;
		final float nameSize = rowH * .32f;
		final CharSequence header = issue != MapIssue.NONE ? issueText(issue, true)
				: glueLabel(mission.getHeader(), mission.getHeader());
		final CharSequence name = glueLabel(mission.getMissionName(), mission.getMissionName());
		final TextView chapter = fitWidth(text(header, headerSize, activity.art.gold()), .6f);
		final float textW = rowW - textX - 8;
		place(layout, chapter, textX, rowH * .10f + headerSize * .15f, textW, -1);
		place(layout, fitWidth(text(name, nameSize, selected ? activity.art.gold() : activity.art.text()), .6f),
				textX, rowH * .42f + nameSize * .15f, textW, -1);
		onTap(layout, false, play);
		if (issue != MapIssue.NONE) {
			mute(layout);
		}
		// The header and name are joined so accessibility services read the whole row as one item.
		layout.setContentDescription(header + " " + name);
		return layout;
	}

	private float chapterRowH() {
		return activity.board.tablet ? 124 : 96;
	}

	private float addCampaignBlock(FrameLayout layout, CampaignCatalog.Entry entry) {
		return addCampaignBlock(layout, entry, null);
	}

	/**
	 * Draws the campaign's version art, header and name beside the mission list,
	 * and under them the continue button (with a result) or the map version and
	 * difficulty choices, and the load button. Returns the name's top, which the
	 * mission rows centre on.
	 *
	 * @param result the mission just played, or null
	 */
	private float addCampaignBlock(FrameLayout layout, CampaignCatalog.Entry entry, GameResult result) {
		final boolean tablet = activity.board.tablet;
		final CampaignMenuData data = entry.getData();
		// The maps choice is offered only when the catalog has reforged maps and the campaign is
		// not custom. Without the choice the classic version art is used.
		final boolean mapsChoice = activity.campaigns.catalog.hasReforgedMaps() && !entry.isCustom();
		final String profile = activity.profiles.current();
		// Classic also holds when the current profile's stored maps value is classic.
		final boolean classic = !mapsChoice || "classic".equals(activity.profiles.campaignMaps(profile));

		final float art_, headerSize, nameSize, rowH, gap, left;
		if (tablet) {
			art_ = 176;
			gap = 12;
			rowH = 98;
			headerSize = 46;
			nameSize = 60;
			left = 24;
		} else {
			art_ = 84;
			gap = 6;
			rowH = 96;
			headerSize = 22;
			nameSize = 30;
			left = 0;
		}

		final float textRight = campaignListX() - (tablet ? 48 : 16);
		// The block made of the art, the gap and one button row is centred vertically in the
		// content. On a phone that gives (contentH + 108 − 84 − 6 − 96) × 0.5.
		final float top = (activity.board.contentH + campaignExtra() - art_ - gap - rowH) * .5f;
		final String versionArt = classic ? "version-classic.png" : "version-reforged.png";
		final boolean hasArt = activity.art.has(versionArt);
		// The same tip, on the maps choice or on why it is missing, is shown when the art, the
		// header or the name is held.
		final String why = getString(
				mapsChoice ? R.string.launcher_campaign_maps_tip : R.string.launcher_campaign_maps_missing_tip);

		final float artW;
		if (hasArt) {
			final View shield = image(versionArt, ImageView.ScaleType.FIT_CENTER);
			holdForTip(shield, why);
			place(layout, shield, left, top, art_, art_);
			// Without the version art, the text starts after a small indent instead of past the
			// art.
			artW = art_ + (tablet ? 20 : 10);
		} else {
			artW = tablet ? 24 : 8;
		}
		final float contentX = left + artW;
		final float textW = textRight - contentX;

		final TextView chapter = text(upper(glueLabel(data.getHeader(), data.getHeader())), headerSize,
				activity.art.gold());
		final TextView goldenHeader = fitted(chapter, headerSize, textW);
		holdForTip(goldenHeader, why);
		place(layout, goldenHeader, contentX, art_ * .1f + top, textW, -1);

		final TextView campaignName = text(upper(glueLabel(data.getName(), data.getName())), nameSize,
				activity.art.text());
		final TextView nameLabel = fitted(campaignName, nameSize, textW);
		holdForTip(nameLabel, why);
		// The name's top sits halfway down the art. This value is returned and the mission rows
		// centre on it.
		final float nameTop = art_ * .5f + top;
		place(layout, nameLabel, contentX, nameTop, textW, -1);

		// The buttons stand in a row under the art; on a phone the row starts at the
		// left edge.
		final float buttonsTop = top + art_ + gap;
		float buttonX;
		final float buttonTextSize;
		if (tablet) {
			buttonX = contentX;
			buttonTextSize = 32;
		} else {
			buttonX = left;
			buttonTextSize = 22;
		}

		// A result gives a continue button and hides both the maps choice and the difficulty
		// choice. buttonX moves past each control placed, so the next control follows it in the
		// row.
		if (result != null) {
			final float buttonW = tablet ? 340 : 190;
			place(layout, button(upper(glueLabel(CampaignResult.buttonLabel(result))), rowH, buttonTextSize,
					clicked -> continueAfter(entry, result)), buttonX, buttonsTop, buttonW, rowH);
			buttonX = buttonW + gap + buttonX;
		} else if (mapsChoice) {
			final float dropW = tablet ? 400 : 230;
			// The dropdown lists column 1 of CAMPAIGN_MAPS and starts on row 1 when classic, row 0
			// otherwise, which ties classic to the table's row 1.
			place(layout, dropdown(glueList(LauncherKeys.CAMPAIGN_MAPS, 1), classic ? 1 : 0, true, rowH,
					buttonTextSize, which -> {
						// Choosing an entry writes that row's column 0 for this profile. The page
						// is then rebuilt so the art, the rows and the issues follow the new maps.
						activity.profiles.setCampaignMaps(profile, LauncherKeys.CAMPAIGN_MAPS[which][0]);
						showMissions();
					}), buttonX, buttonsTop, dropW, rowH);
			buttonX += dropW + gap;
		}
		if (result == null && entry.isVariableDifficulty()) {
			final String savedDifficulty = activity.preferences.getString("difficulty",
					LauncherKeys.DIFFICULTIES[0][0]);
			int chosenDifficulty = 0;
			// The saved difficulty is matched by its key in column 0. An unknown key leaves index
			// 0, and if keys repeat, the last match wins.
			for (int index = 0; index < LauncherKeys.DIFFICULTIES.length; index++) {
				if (LauncherKeys.DIFFICULTIES[index][0].equals(savedDifficulty)) {
					chosenDifficulty = index;
				}
			}
			final float dropW = tablet ? 300 : 190;
			final View difficulty = dropdown(glueList(LauncherKeys.DIFFICULTIES, 1), chosenDifficulty, true, rowH,
					buttonTextSize, index -> activity.preferences.edit()
							.putString("difficulty", LauncherKeys.DIFFICULTIES[index][0]).apply());
			place(layout, difficulty, buttonX, buttonsTop, dropW, rowH);
			buttonX = dropW + gap + buttonX;
		}

		// The load button appears only if its folder icon exists. It has no text, so it gets a
		// spoken description, and the icon is placed centred over it. A press opens page 6.
		if (activity.art.has("icon-folder-gold.png")) {
			final float loadW = tablet ? 120 : 84;
			final View load = button("", rowH, buttonTextSize, view -> activity.showPage(6));
			load.setContentDescription(glueLabel("KEY_LOAD_SAVED_GAME"));
			place(layout, load, buttonX, buttonsTop, loadW, rowH);
			final float iconSize = rowH * .5f;
			place(layout, image("icon-folder-gold.png", ImageView.ScaleType.FIT_CENTER),
					(loadW - iconSize) / 2 + buttonX, (rowH - iconSize) / 2 + buttonsTop, iconSize, iconSize);
		}
		return nameTop;
	}

	/**
	 * The result of the mission just played, on the classic skin.
	 */
	private void showClassicResult(CampaignCatalog.Entry entry, GameResult result) {
		final LauncherBoard board = activity.board;
		final FrameLayout layout = activity.homePage.shell(rail(entry), false);
		sceneBehind(layout, entry);
		final FrameLayout content = content(layout, campaignExtra());
		addClassicName(content, entry.getData());

		// ClassicLayout derives every position and size from the list area, the page frame and the
		// button height; the calls below only read its fields.
		final CampaignResult.ClassicLayout l = new CampaignResult.ClassicLayout(campaignListX(), 0, campaignListW(),
				board.contentH + campaignExtra(), board.pageFrame, board.buttonH);
		framed(content, l.x, l.y, l.w, l.h);

		final int gold = activity.art.gold();
		final int text = activity.art.text();
		final int gray = activity.art.text2();
		centred(content, glueLabel(CampaignResult.title(result)), l.titleSize, gold,
				l.contentX, l.titleY, l.contentW, l.titleH);
		// A thin separator is drawn at each line position the layout gives.
		for (float top : l.lineY) {
			classicLine(content, l.contentX, top, l.contentW, l.lineH);
		}
		// Each CampaignResult.ROWS entry makes one block. Column 1 of the entry is the heading key
		// and column 2 the second label, while numbers gives the score and the second value for
		// that row index.
		for (int which = 0; which < CampaignResult.ROWS.length; which++) {
			final String[] row = CampaignResult.ROWS[which];
			final int[] stats = CampaignResult.numbers(result.score, which);
			final float top = l.rowY[which];
			fitted(line(content, glueLabel(row[1]), l.headingSize, gold,
					l.contentX, top, l.headingW, l.rowH), l.headingSize, l.headingW);
			final CharSequence[] labels = { glueLabel("SCORE"), glueLabel(row[2]) };
			for (int column = 0; column < 2; column++) {
				line(content, labels[column], l.labelSize, gray,
						l.columnX[column], top + l.labelY, l.columnW, l.labelH);
				line(content, Integer.toString(stats[column]), l.valueSize, text,
						l.columnX[column], top + l.valueY, l.columnW, l.valueH);
			}
		}
		fitted(centred(content, missionName(entry, result), l.nameSize, text,
				l.contentX, l.nameY, l.contentW, l.nameH), l.nameSize, l.contentW);
		centred(content, result.playTime(), l.durationSize, gold,
				l.contentX, l.durationY, l.contentW, l.durationH);
		// difficulty is null for an unknown difficulty, and then no difficulty line is drawn.
		final String[] difficulty = CampaignResult.difficulty(result.difficulty);
		if (difficulty != null) {
			centred(content, glueLabel(difficulty[1]), l.difficultySize, gray,
					l.contentX, l.difficultyY, l.contentW, l.difficultyH);
		}
		place(content, button(glueLabel(CampaignResult.buttonLabel(result)), l.buttonH, board.buttonText,
				view -> continueAfter(entry, result)),
				l.buttonX, l.buttonY, l.buttonW, l.buttonH);

		// The gain bar goes on the outer layout, not the content frame. Passing false selects its
		// classic placement.
		addGainBar(layout, entry, result, false);
		activity.setPage(layout, 4);
	}

	/**
	 * The result of the mission just played, on the reforged skin: a banner with
	 * the title slides in and the rest of the report fades in.
	 */
	private void showResult(CampaignCatalog.Entry entry, GameResult result) {
		final LauncherBoard board = activity.board;
		final FrameLayout layout = activity.homePage.shell(rail(entry), false);
		sceneBehind(layout, entry);
		final FrameLayout content = content(layout, campaignExtra());
		addCampaignBlock(content, entry, result);

		// CampaignResult.Layout works in whole-board coordinates, so the list's x is offset by the
		// content's x, and the list's centre anchors the report.
		final float listX = board.contentX + campaignListX();
		final float listW = campaignListW();
		final float centreX = listX + listW / 2f;
		final CampaignResult.Layout l = new CampaignResult.Layout(centreX, board.width, board.height);
		final String name = missionName(entry, result).toString();
		// An empty label at the name size, used only for its Paint, so the name can be measured
		// exactly as it will be drawn.
		final TextView measure = bold(text("", l.nameSize, Color.WHITE));
		// Widths are measured on the small-caps form, in pixels, against the content width
		// converted with px. The first layout is used only for this measuring.
		final List<String> nameLines = CampaignResult.nameLines(name,
				t -> Layout.getDesiredWidth(smallCaps(t), measure.getPaint()),
				px(l.contentW));
		// Laid out again for the number of lines the name takes.
		final CampaignResult.Layout fit = new CampaignResult.Layout(centreX, board.width, board.height,
				nameLines.size());

		// menuned collects every view that fades in. The banner and title are kept out of it
		// because they slide rather than fade.
		final ArrayList<View> menuned = new ArrayList<>();
		final ImageView banner = image(CampaignResult.banner(entry.getSection()),
				ImageView.ScaleType.FIT_XY);
		place(layout, banner, fit.x, fit.bannerY, fit.w, fit.h);

		final TextView victory = bold(centred(layout, smallCaps(glueLabel(CampaignResult.title(result))),
				fit.titleSize, Color.WHITE, fit.contentX, fit.titleY, fit.contentW, fit.titleH));

		for (float y : fit.dividerY) {
			final ImageView divider = image("result-divider.png", ImageView.ScaleType.FIT_XY);
			place(layout, divider, fit.dividerX, y, fit.dividerW, fit.dividerH);
			menuned.add(divider);
		}
		for (int row = 0; row < CampaignResult.ROWS.length; row++) {
			final String[] stat = CampaignResult.ROWS[row];
			final int[] value = CampaignResult.numbers(result.score, row);
			final float rowY = fit.rowY[row];
			final ImageView icon = image(stat[0], ImageView.ScaleType.FIT_CENTER);
			place(layout, icon, fit.iconX, rowY, fit.icon, fit.icon);
			menuned.add(icon);
			menuned.add(bold(line(layout, upper(glueLabel(stat[1])), fit.headingSize, 0xFFFFD428,
					fit.detailsX, rowY + fit.headingY, 2 * fit.columnW, fit.headingH)));
			final CharSequence[] column = { glueLabel("SCORE"), glueLabel(stat[2]) };
			for (int headerColumn = 0; headerColumn < 2; headerColumn++) {
				final float columnX = fit.detailsX + headerColumn * fit.columnW;
				menuned.add(line(layout, smallCaps(column[headerColumn]), fit.labelSize, 0xFFD8D8D8,
						columnX, rowY + fit.labelY, fit.columnW, fit.labelH));
				menuned.add(line(layout, Integer.toString(value[headerColumn]), fit.valueSize, Color.WHITE,
						columnX, rowY + fit.valueY, fit.columnW, fit.valueH));
			}
		}
		// Each name line moves down by nameStep. Each line is also shrunk by fitted if it is wider
		// than the content.
		for (int line = 0; line < nameLines.size(); line++) {
			final TextView title = bold(centred(layout, smallCaps(nameLines.get(line)), fit.nameSize, Color.WHITE,
					fit.contentX, fit.nameY + line * fit.nameStep, fit.contentW, fit.nameH));
			menuned.add(fitted(title, fit.nameSize, fit.contentW));
		}
		menuned.add(centred(layout, result.playTime(), fit.durationSize, 0xFFFFD428,
				fit.contentX, fit.durationY, fit.contentW, fit.durationH));

		final String[] difficulty = CampaignResult.difficulty(result.difficulty);
		if (difficulty != null) {
			final TextView label = bold(centred(layout, smallCaps(glueLabel(difficulty[1])), fit.difficultySize,
					0xFFD8D8D8, fit.contentX, fit.difficultyY, fit.contentW, fit.difficultyH));
			menuned.add(label);
			final ImageView icon = image(difficulty[0], ImageView.ScaleType.FIT_CENTER);
			place(layout, icon, fit.difficultyIconX, fit.difficultyIconY,
					fit.difficultyIcon, fit.difficultyIcon);
			menuned.add(icon);
		}

		// The gain bar's views join the fade, so they appear together with the report.
		menuned.addAll(addGainBar(layout, entry, result, true));
		// The banner height is passed in pixels because the slide moves views by translation,
		// which is measured in pixels.
		animateResult(layout, banner, victory, px(fit.h), menuned);
		activity.setPage(layout, 4);
	}

	/**
	 * Adds the profile's gain from the mission, when there is one, and returns its
	 * views.
	 */
	private List<View> addGainBar(FrameLayout layout, CampaignCatalog.Entry entry,
			GameResult result, boolean resultPage) {
		// Nothing is added unless both the delta and the profile data exist. The empty list keeps
		// the caller's addAll working.
		final ProgressDelta delta = activity.returnDelta();
		final ProfileData profile = activity.returnData();
		if (delta == null || profile == null) {
			return new ArrayList<>();
		}
		final LauncherBoard board = activity.board;
		// The summary holds the mission name, the difficulty label when it is known, and the play
		// time, one per line.
		final StringBuilder summary = new StringBuilder(missionName(entry, result));
		final String[] difficulty = CampaignResult.difficulty(result.difficulty);
		if (difficulty != null) {
			summary.append('\n');
			summary.append(glueLabel(difficulty[1]));
		}
		summary.append('\n').append(result.playTime());
		// The four numbers are given tablet first. On a phone the third one resolves to
		// board.width − 34 − 386 on the result page and to 940 − 386 = 554 otherwise, because the
		// ternary binds looser than the subtraction.
		return new ResultGainBar(activity).add(layout, delta, profile,
				board.tablet ? 640 : 386, board.tablet ? 1630 : 640,
				board.tablet ? 2285 : (resultPage ? board.width - 34 : 940) - 386,
				board.tablet ? 210 : 75,
				summary.toString());
	}

	/** The mission's name when it is one of the campaign's, the map's otherwise. */
	private CharSequence missionName(CampaignCatalog.Entry entry, GameResult result) {
		final CharSequence name = playedName(entry, result);
		// An empty name means the map matched none of the campaign's missions. The map's own name
		// is then shown as glue text.
		return name.length() == 0 ? LauncherKit.glueText(result.mapName) : name;
	}

	private CharSequence playedName(CampaignCatalog.Entry entry, GameResult result) {
		final int played = CampaignResult.playedMission(activity.campaigns.catalog, entry, result.map);
		// playedMission returns a negative index when the map matches none of the missions.
		// Otherwise the name is read from the reforged mission list, getMissions(true).
		if (played < 0) {
			return "";
		}
		final CampaignMission mission = entry.getMissions(true).get(played);
		return glueLabel(mission.getMissionName(), mission.getMissionName());
	}

	/**
	 * Slides the banner and title in and fades the rest of the result in, while
	 * the page is attached.
	 */
	private void animateResult(View layout, View banner, View title, int bannerH,
			List<View> menuned) {
		// With animators disabled on the device, nothing is translated or faded, so every view
		// stays at its placed position at full opacity.
		if (!ValueAnimator.areAnimatorsEnabled()) {
			return;
		}
		// One linear clock runs for ResultMotion.totalMillis. Each frame maps the elapsed
		// milliseconds to a banner offset, in banner heights, and to one alpha shared by all the
		// content.
		final ValueAnimator clock = ValueAnimator.ofInt(0, (int) ResultMotion.totalMillis());
		clock.setInterpolator(new LinearInterpolator());
		clock.setDuration(ResultMotion.totalMillis());
		final LongConsumer frame = time -> {
			final float lift = ResultMotion.bannerOffset(time) * bannerH;
			banner.setTranslationY(lift);
			title.setTranslationY(lift);
			final float alpha = ResultMotion.contentAlpha(time);
			for (View row : menuned) {
				row.setAlpha(alpha);
			}
		};
		// Frame 0 is applied at once, so the page never flashes its final state before the clock
		// starts.
		frame.accept(0);
		clock.addUpdateListener(animation -> frame.accept(animation.getCurrentPlayTime()));
		// The clock starts when the layout is attached and is cancelled when it is detached, so it
		// does not run for a page off screen. Attaching again restarts it from the beginning. The
		// check below covers a layout that is already attached.
		layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				clock.start();
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				clock.cancel();
			}
		});
		if (layout.isAttachedToWindow()) {
			clock.start();
		}
	}

	private TextView bold(TextView label) {
		label.setTypeface(activity.art.fontBold());
		return label;
	}

	/**
	 * Shrinks a label's text, down to 60%, until it fits the width.
	 */
	private TextView fitted(TextView label, float size, float maxWidth) {
		// The text is measured at the label's current size, so size must be the size the label was
		// created with.
		final float width = label.getPaint().measureText(label.getText().toString());
		final float allowed = px(maxWidth);
		if (width > allowed) {
			// For example, text 500 px wide with 400 px allowed gets a factor of 0.8. Factors
			// below 0.6 are clamped, so very long text stays wider than allowed. The size is
			// converted from board units to pixels with activity.scale.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(.6f, allowed / width) * (size * activity.scale));
		}
		return label;
	}

	/**
	 * A line in the skin's line colour, fading out towards both ends.
	 */
	private void classicLine(FrameLayout layout, float left, float top, float width, float thickness) {
		final View line = new View(activity);
		final int colour = activity.art.line();
		// Clearing the alpha byte gives the same colour fully transparent, so the line fades in
		// over its first 20% and out over its last 20%.
		final int clear = colour & 0xFFFFFF;
		line.setBackground(gradient(false, new int[] { clear, colour, colour, clear },
				new float[] { 0, .2f, .8f, 1 }));
		// The thickness never drops below 1 / activity.scale board units, so a thin line is still
		// drawn.
		place(layout, line, left, top, width, Math.max(thickness, 1 / activity.scale));
	}

	/**
	 * The campaign's header above its name, centred beside the classic result.
	 */
	private void addClassicName(FrameLayout layout, CampaignMenuData data) {
		final LauncherBoard board = activity.board;
		final boolean tablet = board.tablet;
		final float top, nameSize;
		final float headingSize;
		if (tablet) {
			nameSize = 72;
			// On a tablet the positions hang from the content bottom. On a phone the name sits 202
			// units above the taller content bottom, and the heading sits its own size plus 8
			// units above the name.
			top = board.contentH - 20 - nameSize * 1.2f;
			headingSize = 40;
		} else {
			nameSize = 40;
			top = board.contentH + campaignExtra() - 202;
			headingSize = 24;
		}
		final float left = 0;
		final float width = campaignListX() - (tablet ? 60 : 24);
		final TextView heading = text(glueLabel(data.getHeader(), ""), headingSize, activity.art.gold());
		heading.setGravity(Gravity.CENTER_HORIZONTAL);
		final float headingTop = tablet ? board.contentH - 110 - headingSize * 1.2f : top - headingSize - 8;
		place(layout, heading, left, headingTop, width, -1);
		final TextView name = text(glueLabel(data.getName(), ""), nameSize, activity.art.text());
		name.setGravity(Gravity.CENTER_HORIZONTAL);
		place(layout, name, left, top, width, -1);
	}

	private float campaignExtra() {
		// Phones get 108 extra board units of height on the campaign pages; tablets get none.
		return activity.board.tablet ? 0 : 108;
	}

	private float campaignListX() {
		return activity.board.campaignListX();
	}

	private float campaignListW() {
		return activity.board.tablet ? 924 : 600;
	}

	private float campaignRowH() {
		return activity.board.tablet ? 136 : 96;
	}

	/**
	 * @return whether the campaigns are loaded; when not, shows a loading page and
	 *         opens the page once they are
	 */
	private boolean campaignsReady(final int page) {
		if (activity.campaigns != null) {
			return true;
		}
		// The loading page uses rail 4 for the custom page and 0 for the others. The generation it
		// returns lets the callback detect that the user has moved on.
		final int leaving = loadingPage(page == 2 ? 4 : 0, page);
		activity.catalog.campaigns(campaigns -> {
			// A newer page since the request takes precedence, and the loaded catalog is then not
			// stored.
			if (leaving != activity.generation) {
				return;
			}
			// A null catalog could not be read, so unreadable is shown instead of the page.
			if (campaigns == null) {
				unreadable();
				return;
			}
			// The catalog is stored before the page is reopened, so this check passes on the
			// second call.
			activity.campaigns = campaigns;
			activity.showPage(page);
		});
		return false;
	}

	private TextView centred(FrameLayout layout, CharSequence content, float size, int colour, float x, float y,
			float width, float height) {
		final TextView label = line(layout, content, size, colour, x, y, width, height);
		label.setGravity(Gravity.CENTER);
		return label;
	}

	private TextView line(FrameLayout layout, CharSequence content, float size, int colour, float x, float y,
			float width, float height) {
		final TextView label = text(content, size, colour);
		label.setGravity(Gravity.CENTER_VERTICAL);
		place(layout, label, x, y, width, height);
		return label;
	}

	private MapIssue missionIssue(CampaignCatalog.Entry entry, int mission) {
		// The issue is checked against the current profile's chosen maps.
		return activity.campaigns.issue(entry, mission,
				activity.profiles.campaignMaps(activity.profiles.current()));
	}

	private View campaignRow(String header, String name, boolean selected, View.OnClickListener play,
			MapIssue issue) {
		return campaignRow(header, name, selected, play, issue, null);
	}

	private View campaignRow(String header, String name, boolean selected, View.OnClickListener play) {
		return campaignRow(header, name, selected, play, MapIssue.NONE);
	}

	/**
	 * A row with an icon, the header over the name. A row without a press, or
	 * whose thing has an issue, is muted.
	 *
	 * @param play    the press, or null
	 * @param issue   what is wrong with the thing standing on this row, if anything
	 * @param picture the row's own picture, or null
	 */
	private View campaignRow(String header, String name, boolean selected, View.OnClickListener play,
			MapIssue issue, Bitmap picture) {
		// Icon precedence is: a supplied picture first; then, on the reforged skin with
		// chevron-right.png, a round backdrop carrying a chevron; otherwise the classic arrow
		// image.
		final float rowH = campaignRowH();
		final float rowW = campaignListW();
		final FrameLayout layout = new FrameLayout(activity);

		final float arrow = rowH * .86f;
		final boolean chevron = activity.art.reforged() && activity.art.has("chevron-right.png");
		if (picture != null) {
			final ImageView campaign = new ImageView(activity);
			campaign.setImageBitmap(picture);
			campaign.setScaleType(ImageView.ScaleType.FIT_CENTER);
			place(layout, campaign, 0, (rowH - arrow) / 2, arrow, arrow);
		} else if (chevron) {
			final float seal = arrow * .62f;
			final View emblem = new View(activity);
			emblem.setBackground(LauncherKit.GlueButton.backdrop(activity.art, px(seal), 0));
			final float left = (arrow - seal) / 2;
			final float top = (rowH - seal) / 2;
			place(layout, emblem, left, top, seal, seal);
			place(layout, image("chevron-right.png", ImageView.ScaleType.FIT_CENTER),
					left + seal * .22f, top + seal * .22f, seal * .56f, seal * .56f);
		} else {
			place(layout, image("campaign-arrow.png", ImageView.ScaleType.FIT_CENTER),
					0, (rowH - arrow) / 2, arrow, arrow);
		}
		// Text starts 14% of a row past the icon box. On a phone that is 82.56 + 13.44 = 96 board
		// units.
		final float textX = arrow + rowH * .14f;

		final float raceSize = rowH * .27f;
		final float nameSize = rowH * .42f;
		final CharSequence race;
		// An issue replaces the header line with the issue text. The chevron skin upper-cases the
		// header and the name.
		if (issue != MapIssue.NONE) {
			race = issueText(issue, true);
		}
		else {
			CharSequence racePlain = glueLabel(header, header);
			race = chevron ? upper(racePlain) : racePlain;
		}
		CharSequence namePlain = glueLabel(name, name);
		CharSequence campaignName = chevron ? upper(namePlain) : namePlain;
		// A selected row swaps colours: the header takes the text colour, and the name turns gold
		// with a gold glow sized from the name's size.
		final TextView raceText = fitWidth(text(race, raceSize, selected ? activity.art.text() : activity.art.gold()),
				.7f);
		place(layout, raceText, textX, rowH * .04f + raceSize * .15f, rowW - textX - 8, -1);
		final TextView nameText = fitWidth(
				text(campaignName, nameSize, selected ? activity.art.gold() : activity.art.text()), .6f);
		if (selected) {
			nameText.setShadowLayer(activity.scale * nameSize * .35f, 0, 0, activity.art.gold());
		}
		place(layout, nameText, textX, rowH * .36f + nameSize * .15f, rowW - textX - 8, -1);

		// A row without a press takes no tap and is muted. A row with an issue is muted but keeps
		// its tap.
		if (play != null) {
			onTap(layout, false, play);
			if (issue != MapIssue.NONE) {
				mute(layout);
			}
		} else {
			mute(layout);
		}
		layout.setContentDescription(race + " " + campaignName);
		return layout;
	}

	/**
	 * A campaign's row; tapping it makes it the chosen campaign and opens its
	 * missions.
	 */
	private View chooseRow(CampaignCatalog.Entry entry, CampaignCatalog.Entry chosen) {
		return campaignRow(entry.getData().getHeader(), entry.getData().getName(), entry == chosen, view -> {
			final String custom = CampaignChoice.customChoice(entry);
			// The stored mission is cleared only when the campaign changes, meaning a different
			// number or, for a custom campaign, a different customCampaign key. Tapping the
			// current campaign keeps its mission.
			if (activity.preferences.getInt("campaign", -1) != entry.getNumber() || custom != null
					&& !custom.equals(activity.preferences.getString("customCampaign", null))) {
				// Another campaign: its stored mission no longer applies.
				activity.preferences.edit().putInt("campaign", entry.getNumber()).putString("customCampaign", custom)
						.remove("mission").apply();
			}
			showMissions();
		}, MapIssue.NONE, GameCatalog.bitmap(activity.campaigns.customPictures.get(entry)));
	}

	private CampaignCatalog.Entry chosenCampaign() {
		return CampaignChoice.chosenCampaign(activity.campaigns, storedCampaign(),
				activity.preferences.getString("customCampaign", null));
	}

	private void continueAfter(CampaignCatalog.Entry entry, GameResult result) {
		final com.normerel.zalsalix.launcher.GameCatalog.Campaigns game = activity.campaigns;
		final int next = CampaignResult.continueMission(game.catalog, entry, game.progress, result,
				reforgedMaps(entry));
		// The result is cleared before moving on, so the rebuilt missions page shows the list
		// instead of the report again.
		activity.campaignResult = null;
		// A negative next means there is no mission to continue to, so the mission list is shown.
		if (next >= 0) {
			launchMission(entry, next, 4);
		} else {
			showMissions();
		}
	}

	private void addCinematic(List<CampaignMission> rows, List<Integer> playable, CampaignMission mission) {
		if (mission != null && activity.campaigns.hasMovie(mission)) {
			rows.add(mission);
			// -1 marks the row as a cinematic in playable.
			playable.add(-1);
		}
	}

	private void playMovies(List<String> movies) {
		// The screen width in pixels goes to the catalog's movie lookup along with the movie
		// names.
		final int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
		activity.catalog.movies(movies, widthPixels, found -> {
			// The movie page starts with no transition, and only when something was found and the
			// launcher is not finishing. Otherwise a warning is logged.
			if (found != null && !found.isEmpty() && !activity.isFinishing()) {
				activity.startActivity(MovieActivity.intent(activity, found));
				activity.overridePendingTransition(0, 0);
				return;
			}
			Log.w("Zalsalix", "No movie to play for " + movies);
		});
	}

	/** Shows the message as a hint when the view is held. */
	private void holdForTip(View view, String message) {
		view.setOnLongClickListener(v -> {
			// Returning true consumes the hold, so no click follows it.
			showHint(view, message);
			return true;
		});
	}

	/** Whether this campaign's missions are played on the reforged maps. */
	private boolean reforgedMaps(CampaignCatalog.Entry entry) {
		return activity.campaigns.reforgedMaps(entry,
				activity.profiles.campaignMaps(activity.profiles.current()));
	}

	private static int rail(CampaignCatalog.Entry entry) {
		// Gives 4 for a custom entry and 0 otherwise, including for null. The value is passed to
		// shell and loadingPage.
		return entry != null && entry.isCustom() ? 4 : 0;
	}

	private void sceneBehind(FrameLayout layout, CampaignCatalog.Entry entry) {
		// A null entry falls back to the prologue scene and the tutorial backdrop, with no fog.
		String scene = "roc_prologue";
		String backdrop = "TutorialBackdrop";
		FogSettings fog;
		if (entry != null) {
			scene = CampaignChoice.campaignScene(entry.getSection());
			backdrop = entry.getData().getBackground();
			fog = entry.getData().getBackgroundFogSettings();
		} else {
			fog = null;
		}
		sceneBehind(layout, scene, backdrop, fog);
	}

	/**
	 * Puts the scene behind the page, darkened towards the bottom.
	 */
	private void sceneBehind(FrameLayout layout, String scene, String backdrop, FogSettings backdropFogSettings) {
		// The scene goes in at index 0 and the scrim at index 1, so both stay under any views
		// already on the layout.
		layout.addView(activity.sceneBackdrop(scene, activity.homePage.sceneStill(),
				0, activity.backdropField(backdrop), backdrop, backdropFogSettings,
				0), 0,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final View scrim = new View(activity);
		// The scrim is clear for the top 40% and then darkens towards black with alpha C7 at the
		// bottom.
		scrim.setBackground(
				gradient(false, new int[] { 0, 0, 0xC7000000 }, new float[] { 0, .4f, 1 }));
		layout.addView(scrim, 1,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private View sectionHeader(int section) {
		// The text height is 46% of the header height, which is itself 62% of a row. On a phone
		// that is 96 × 0.62 × 0.46 ≈ 27.4 board units.
		final float triptychH = campaignRowH() * SECTION_HEIGHT * .46f;
		final int min_;
		final float sideW = triptychH * 2.9f;
		final LinearLayout header = new LinearLayout(activity);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		final boolean triptych = activity.art.reforged() && activity.art.has("header-ornament.png");
		min_ = px(triptychH * .45f);
		if (triptych) {
			final View side = image("header-ornament.png", ImageView.ScaleType.FIT_CENTER);
			header.addView(side, spaced(px(sideW), px(triptychH), min_));
		}
		// Sections 1, 2 and 3 have their own labels, and any other number uses profile_reign.
		final int label = section == 1 ? R.string.profile_frozen
				: section == 2 ? R.string.campaign_forsaken
						: section == 3 ? R.string.campaign_custom
								: R.string.profile_reign;
		final String header_ = getString(label);
		final TextView text = text(upper(header_), triptychH, activity.art.gold());
		text.setLetterSpacing(.08f);
		header.addView(text, spaced(-2, -2, min_));
		header.setContentDescription(header_);
		// Section 2 also shows a coming-soon note after the title, and the note is spoken with it.
		if (section == 2) {
			final String coming = getString(R.string.campaign_coming_soon);
			header.addView(text(coming, .8f * triptychH, activity.art.text2()), spaced(-2, -2, min_));
			header.setContentDescription(header_ + " " + coming);
		}
		// On the reforged skin a mirrored ornament closes the row. Otherwise a rule takes the rest
		// of the width (weight 1) and fades out to the right.
		if (triptych) {
			final View side = image("header-ornament.png", ImageView.ScaleType.FIT_CENTER);
			side.setScaleX(-1);
			header.addView(side, spaced(px(sideW), px(triptychH), 0));
		} else {
			final View rule = new View(activity);
			rule.setBackground(gradient(false, new int[] { activity.art.line(), activity.art.line() & 0xFFFFFF },
					new float[] { 0, 1 }));
			final LinearLayout.LayoutParams params = spaced(0, Math.max(1, px(2)), 0);
			params.weight = 1;
			header.addView(rule, params);
		}
		return header;
	}

	private static LinearLayout.LayoutParams spaced(int width, int height, int rightMargin) {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.rightMargin = rightMargin;
		return params;
	}

	/** The stored campaign number, or null when none is stored. */
	private Integer storedCampaign() {
		// contains is checked first so that a stored 0 can be told apart from nothing stored,
		// which getInt's default could not do.
		return activity.preferences.contains("campaign")
				? activity.preferences.getInt("campaign", 0)
				: null;
	}

	private static String upper(CharSequence label) {
		// Locale.ROOT keeps the case mapping the same in every device language.
		return label.toString().toUpperCase(Locale.ROOT);
	}

	/**
	 * Stores the mission as the chosen one and launches it, or tells why it cannot
	 * be started.
	 */
	public void launchMission(CampaignCatalog.Entry entry, int mission, int page) {
		// An issue stops the launch with a message and leaves the preferences untouched.
		final MapIssue issue = missionIssue(entry, mission);
		if (issue != MapIssue.NONE) {
			activity.dialogs.showMessage(getString(R.string.game_not_started), issueText(issue, false));
			return;
		}
		// The campaign, the custom key and the mission are stored before launching, so
		// showMissions selects this mission when the user comes back.
		activity.preferences.edit().putInt("campaign", entry.getNumber())
				.putString("customCampaign", CampaignChoice.customChoice(entry))
				.putInt("mission", mission).apply();
		activity.launchGame(activity.campaigns.mission(entry, mission,
				activity.profiles.campaignMaps(activity.profiles.current()),
				activity.preferences.getString("difficulty", LauncherKeys.DIFFICULTIES[0][0])), page);
	}

	/**
	 * Greys the view out and dims it.
	 */
	private static void mute(View view) {
		// Saturation 0 turns the view grey, and the second matrix then scales each colour channel
		// to 80% while keeping alpha. The filter applies through a hardware layer, and the view's
		// alpha is also halved.
		final ColorMatrix gloom = new ColorMatrix();
		gloom.setSaturation(0);
		gloom.postConcat(new ColorMatrix(new float[] { .8f, 0, 0, 0, 0, 0, .8f, 0, 0, 0, 0, 0, .8f, 0, 0, 0, 0, 0, 1, 0 }));
		final Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(gloom));
		view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		view.setAlpha(.5f);
	}

}
