/*
 * Builds the profile screen with five tabs and switches between them. show() records the requested
 * tab. If the loaded ProfileData belongs to the current profile and campaigns are loaded, it
 * rebuilds straight away. Otherwise it shows a loading page, loads the campaign catalog first when
 * needed, then loads the profile on a background thread. onCampaignsLoaded and onDataLoaded ignore
 * results whose generation token is stale or arrive after page 7 is gone. build() lays out the tab
 * strip and either hands the body to the matches, achievements or icons sub-page or draws Summary
 * or Mastery here, with the Mastery choice kept in preferences.
 */
package com.normerel.zalsalix.android;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.AccountXp;
import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.GameCatalog;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProfileGame;
import com.normerel.zalsalix.launcher.SkinArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/* Profile page with the Summary, Mastery, Matches, Achievements and Icons tabs. */
final class ProfileSummaryPage extends ProfileViews {
    /**
     * Tab indices; tabs() creates the buttons in this order, so each value is also the button's
     * position in the strip and its index in the names array there.
     */
    static final int TAB_SUMMARY = 0;
    static final int TAB_MASTERY = 1;
    static final int TAB_MATCHES = 2;
    static final int TAB_ACHIEVEMENTS = 3;
    static final int TAB_ICONS = 4;

    /**
     * Preference key holding the section key of the campaign last picked in the Mastery list;
     * chosenCampaign reads it back and compares it with CampaignRow.key.
     */
    private static final String KEY_MASTERY_CHOSEN = "profile.mastery.chosen";

    /**
     * Sub-pages for the Matches, Achievements and Icons tabs; each gets the body, the strip's
     * bottom and a callback that re-shows its own tab.
     */
    private final ProfileMatchesPage matches;
    private final ProfileAchievementsPage achievements;
    private final ProfileIconsPage icons;
    /**
     * Number of tab buttons; it must equal the length of the names array in tabs(), which holds
     * five string ids.
     */
    private static final int TABS = 5;
    /**
     * Loaded profile; null before the first load finishes and after forget(), which makes the next
     * show() take the loading path.
     */
    private ProfileData data;
    /**
     * Selected tab; show() sets it before build() runs, and tabs() uses it to mark the selected
     * button.
     */
    private int tab;

    /**
     * The three sub-pages are created once and kept for this page's lifetime, so whatever they
     * cache survives tab switches until forget().
     */
    public ProfileSummaryPage(LauncherActivity activity) {
        super(activity);
        this.matches = new ProfileMatchesPage(activity);
        this.achievements = new ProfileAchievementsPage(activity);
        this.icons = new ProfileIconsPage(activity);
    }

    /**
     * Rebuilds the whole page for the current tab; data must be non-null because tabs() reads
     * data.progress.unseen.
     */
    private void build() {
        LauncherBoard board = this.activity.board;
        FrameLayout page = this.activity.homePage.shell(LauncherActivity.RAIL_NONE);
        // The visible height adds the board's full-screen extra to the content height, the same
        // extra passed to content() for the body.
        final float screenHeight = board.contentH + board.fullExtra();
        FrameLayout body = content(page, board.fullExtra());
        // tabs() returns the y just below the strip; every tab's content starts there and gets
        // screenHeight minus it.
        final float headY = tabs(body);
        if (this.tab == TAB_MASTERY) {
            mastery(body, headY, screenHeight);
        } else if (this.tab == TAB_MATCHES) {
            this.matches.build(body, headY, screenHeight, this.data, () -> show(TAB_MATCHES));
        } else if (this.tab == TAB_ACHIEVEMENTS) {
            this.achievements.build(body, headY, screenHeight, this.data, () -> show(TAB_ACHIEVEMENTS));
        } else if (this.tab == TAB_ICONS) {
            this.icons.build(body, headY, screenHeight, this.data, () -> show(TAB_ICONS));
        } else {
            // Summary, and also any tab value not matched above, goes into a scrolled frame as
            // wide as the content area below the strip.
            FrameLayout viewport = scrolled(framed(body, 0, headY, board.contentW, screenHeight - headY),
                    board.contentW, screenHeight - headY);
            summary(viewport);
        }
        // Page code 7 is the value onDataLoaded and onCampaignsLoaded compare with activity.shown,
        // so results that arrive after the user leaves are dropped.
        this.activity.setPage(page, 7);
    }

    /** Right-pane content for the campaign selected in the Mastery tab. */
    private void campaignDetail(FrameLayout child, CampaignRow row, float width) {
        final int text = this.activity.art.text();
        final int text2 = this.activity.art.text2();
        final int gold = this.activity.art.gold();
        final int tier = row.tier();
        // A row without a progress view has never been played; the rating then shows a dash and
        // the bar is empty.
        final boolean played = row.view != null;
        float tierDrawSize = d(238, 100);
        View badge = badge(tier, tierDrawSize, false);
        // The badge is centred vertically on its row: top = centre y minus half the badge size.
        place(child, badge, d(35, 14), d(228, 57) - tierDrawSize / 2, tierDrawSize, tierDrawSize);
        hint(badge, glue("HIGHEST_RANK_LABEL") + ": " + tierName(tier));
        // Title block.
        float headerWidth = d(322, 139);
        CharSequence campaignHeader = glueLabel(row.entry.getData().getHeader(), row.entry.getData().getHeader());
        float headerFontSize = d(52, 24);
        float nextFontSize = d(62, 30);
        float headerX = width - headerWidth;
        label(child, campaignHeader, headerFontSize, text, headerWidth, d(55, 21), headerX, Gravity.START);
        label(child, tierName(tier), nextFontSize, gold, headerWidth, d(134, 59), headerX, Gravity.START);
        float ratingFontSize = d(40, 20);
        TextView points = label(child, played ? ProfileViews.rating(row.view.rating) : "–", ratingFontSize, text,
                headerWidth, d(209, 99), d(110, 60), Gravity.START);
        CampaignCatalog.Entry campaignEntry = row.entry;
        // The reforged flag depends on the profile's campaign map choice; it selects both the
        // playable mission list here and the list used for the index lookup below, so both lookups
        // must use the same flag.
        boolean campaignReforged = this.activity.campaigns
                .reforgedMaps(campaignEntry, this.activity.profiles.campaignMaps(this.data.name));
        List<CampaignMission> missionNodes = ProfileData.playable(campaignEntry, campaignReforged);
        // The tip shows the rating, or 0 when unplayed, together with the number of playable
        // missions.
        hint(points, getString(R.string.profile_tip_points,
                ProfileViews.rating(played ? row.view.rating : 0), missionNodes.size()));
        // Progress bar + next tier badge.
        float barWidth = d(434, 207);
        float barHeight = d(555, 300);
        float barHeightTwo = d(38, 17);
        // Progress through the current tier, forced to 0 for an unplayed campaign.
        float barProgress = (played ? ProfileViews.tierProgress(row.view.rating, tier) : 0);
        ProfileViews.BarView progress = bar(barProgress);
        place(child, progress, barWidth, d(209, 99) - barHeightTwo / 2, barHeight, barHeightTwo);
        // A next-tier badge is only drawn below tier 7, so tier + 1 never goes past 7.
        if (tier < 7) {
            float nextTierDrawSize = d(60, 37);
            View next = badge(tier + 1, nextTierDrawSize, true);
            place(child, next, barWidth + barHeight + d(30, 16), d(209, 99) - nextTierDrawSize / 2, nextTierDrawSize, nextTierDrawSize);
            hint(next, nextTierTip(tier));
        }
        // Mission table.
        if (this.activity.board.tablet) {
            // On tablets a "Missions" header is added, using plain numbers that are not passed
            // through d.
            sectionHeader(child, getString(R.string.profile_missions),
                    16, 457, width - 32, 61, 42);
        }
        float headY = d(563, 149);
        float headFontSize = d(32, 18);
        label(child, getString(R.string.profile_mission), headFontSize, text2, d(23, 10), headY, d(500, 200), Gravity.START);
        // Centres of the Easy, Normal and Hard columns; each cell's left edge is its centre minus
        // half the cell width.
        float[] columns = { d(710, 431), d(869, 511), d(1028, 591) };
        String[] missionDifficulties = { "EASY", "NORMAL", "HARD" };
        float cellWidth = d(150, 76);
        for (int i = 0; i < 3; i++) {
            label(child, glueLabel(missionDifficulties[i]), headFontSize, text2, columns[i] - cellWidth / 2, headY, cellWidth, Gravity.CENTER_HORIZONTAL);
        }
        float trophyX = d(1259, 704);
        String missionScore = "SCORE";
        // The score header is right-aligned so it ends at trophyX, matching the per-row points
        // below.
        label(child, glueLabel(missionScore), headFontSize, text2, trophyX - cellWidth, headY, cellWidth, Gravity.END);
        float rowHeight = d(78, 38);
        float rowGap = d(96, 45.3f);
        // headGap is the centre y of the current mission row; it starts at the first row and grows
        // by rowGap for each mission.
        float headGap = d(652, 187);
        for (CampaignMission item : missionNodes) {
            // The mission's index is taken from the full mission list for the same reforged flag,
            // because ProfileData.mission addresses missions by that index.
            ProfileData.MissionRow missionRow = this.data.mission(campaignEntry,
                    campaignEntry.getMissions(campaignReforged).indexOf(item), campaignReforged);
            rowBack(child, d(16, 6), headGap - rowHeight / 2, width - d(16, 6) * 2, rowHeight,
                    false);
            // A missing record or one whose state is not won counts as not passed; every later
            // read of missionRow is guarded by this flag.
            boolean passed = missionRow != null && missionRow.state.won();
            CharSequence name = glueLabel(item.getMissionName(), item.getMissionName());
            float nameFontSize = d(36, 19);
            int nameColor = passed ? text : text2;
            float labelStartX = d(32, 12);
            float tapRightPos = columns[0] - cellWidth / 2 - d(32, 12) - 8;
            label(child, name, nameFontSize, nameColor, labelStartX, headGap, tapRightPos, Gravity.START);
            // The int loop variable d does not hide the method d(...), because Java keeps variable
            // and method names apart, so d(34, 18) inside the loop still calls the method.
            for (int d = 0; d < 3; d++) {
                boolean won = passed && missionRow.state.wonAt(d);
                String score = "-";
                long percent = 0;
                if (won) {
                    // best[d] is a fraction scaled to a whole percent, e.g. 0.874 becomes 87 and
                    // is shown as "87 %".
                    percent = Math.round(missionRow.state.best[d] * 100.0);
                    score = percent + " %";
                }
                float percentSize = d(34, 18);
                // Won cells at 100 % or more are green, other won cells use the normal text
                // colour, and unwon cells use the secondary colour.
                int percentColor = won ? (percent >= 100 ? ProfileViews.GREEN : text) : text2;
                float percentX = columns[d] - cellWidth / 2;
                label(child, score, percentSize, percentColor, percentX, headGap, cellWidth, Gravity.CENTER_HORIZONTAL);
            }
            // Mission points are rounded to a whole number; unpassed missions show a dash.
            String missionRating = passed ? Long.toString(Math.round(missionRow.state.points)) : "-";
            float missionRatingSize = d(36, 19);
            int missionRatingColor = passed ? gold : text2;
            label(child, missionRating, missionRatingSize, missionRatingColor, trophyX - cellWidth, headGap, cellWidth, Gravity.END);
            // For a raised mission, a mark is drawn beside the points, with an invisible view over
            // it whose tooltip shows the gain as "+n".
            if (passed && missionRow.raised) {
                float trophyDrawSize = d(30, 14);
                place(child, new ProfileViews.RaisedMark(this.activity), trophyX + d(28, 10), headGap - trophyDrawSize / 2, trophyDrawSize, trophyDrawSize);
                View improved = new View(this.activity);
                hint(improved, "+" + missionRow.gain);
                place(child, improved, trophyX + d(8, 2), headGap - rowHeight / 2, d(70, 30), rowHeight);
            }
            headGap += rowGap;
        }
        // Ends the scroll content a margin below headGap, which after the loop points one gap past
        // the last row.
        endAt(child, headGap + d(30, 10));
    }

    /** One campaign line in the Mastery column. */
    private void campaignLine(FrameLayout child, CampaignRow row, float x, float width, float y) {
        // Draws one campaign line in the Summary tab's mastery column: badge, short name, tier
        // progress bar and tier name.
        int tier = row.tier();
        float tierDrawSize = d(74, 30);
        place(child, badge(tier, tierDrawSize, false), x + d(8, 6), y - tierDrawSize / 2, tierDrawSize, tierDrawSize);
        float nameX = x + d(80, 40);
        float barX = x + d(338, 200);
        float barWidth = d(170, 90);
        boolean played = row.view != null;
        String line = CampaignChoice.shortCampaign(glueLabel(row.entry.getData().getHeader(), row.entry.getData().getHeader()));
        float nameFontSize = d(38, 20);
        // The name stops 8 px before the progress bar so long names do not run into it.
        float nameWidth = barX - nameX - 8;
        int nameColor = played ? activity.art.text() : activity.art.text2();
        label(child, line, nameFontSize, nameColor, nameX, y, nameWidth, Gravity.START);
        float progressDrawHeight = d(28, 14);
        place(child, bar(played ? ProfileViews.tierProgress(row.view.rating, tier) : 0), barX, y - progressDrawHeight / 2, barWidth, progressDrawHeight);
        float rankX = barX + barWidth + d(12, 2);
        // The tier name fills the space from just after the bar to the column's right edge and is
        // shrunk by fitWidth if it does not fit.
        float rankWidth = x + width - rankX;
        CharSequence rankName = tierName(tier);
        float rankFontSize = d(36, 19);
        int rankColor = played ? activity.art.gold() : activity.art.text2();
        TextView rank = label(child, rankName, rankFontSize, rankColor, rankX, y, rankWidth, Gravity.END);
        fitWidth(rank, 0.6f);
        View tap = new View(activity);
        // Tapping stores the campaign as chosen and opens the Mastery tab, where chosenCampaign
        // then selects this row.
        LauncherViews.onTap(tap, false, view -> {
            chooseCampaign(row.key);
            show(TAB_MASTERY);
        });
        float tapHeight = d(92, 34);
        // The tap target covers the full line width, centred on the line's y.
        place(child, tap, x, y - d(46, 17), width, tapHeight);
        if (played) {
            hint(tap, glue("HIGHEST_RANK_LABEL") + ": " + tierName(tier) + "\n"
                    + getString(R.string.profile_tip_rating, ProfileViews.rating(row.view.rating)));
        }
    }

    /** Rows for the catalog's non-custom campaigns; once a row is frozen, all later ones are too. */
    private List<CampaignRow> campaignRows() {
        // Returns an empty list while the campaign catalog is not loaded; chosenCampaign then
        // returns null and Mastery draws no detail.
        List<CampaignRow> rows = new ArrayList<>();
        GameCatalog.Campaigns campaigns = this.activity.campaigns;
        if (campaigns == null) {
            return rows;
        }
        CampaignCatalog catalog = campaigns.catalog;
        // In a catalog that is neither unified nor a classic list, every row starts frozen. In a
        // unified catalog the flag turns on at the first non-custom section ending in "ex" (any
        // case), and |= keeps it on afterwards. For example, sections a, b, cex, d give a and b in
        // the reign and cex and d frozen. A non-unified classic list never freezes.
        boolean inFreeze = !catalog.isUnified() && !catalog.isClassicList();
        for (CampaignCatalog.Entry entry : catalog.getEntries()) {
            // Custom campaigns get no row at all.
            if (!entry.isCustom()) {
                inFreeze |= catalog.isUnified()
                        && entry.getSection().toLowerCase(Locale.ROOT).endsWith("ex");
                // data.campaign(entry) supplies the player's progress view, which is null for an
                // unplayed campaign.
                rows.add(new CampaignRow(entry, inFreeze, this.data.campaign(entry)));
            }
        }
        return rows;
    }

    /** Remembers the campaign picked in the Mastery list. */
    private void chooseCampaign(String key) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the show() that follows the tap already reads the new key.
        this.activity.preferences.edit().putString(KEY_MASTERY_CHOSEN, key).apply();
    }

    /**
     * Picks the highlighted campaign: the stored choice if a row still has that key, else the most
     * recent matching campaign game, else the first row.
     */
    private CampaignRow chosenCampaign(List<CampaignRow> rows) {
        String chosen = this.activity.preferences.getString(KEY_MASTERY_CHOSEN, null);
        for (CampaignRow row : rows) {
            // A missing preference gives null here, and equals(null) is false, so the search falls
            // through to the game history.
            if (row.key.equals(chosen)) {
                return row;
            }
        }
        // Else the campaign of the most recently played campaign game.
        for (int i = this.data.games.size() - 1; i >= 0; i--) {
            ProfileGame game = this.data.games.get(i);
            if (game.campaign() && !game.customCampaign) {
                for (CampaignRow row : rows) {
                    // The game's map key is reduced to its section, which is compared with each
                    // row's section key.
                    if (row.key.equals(ProfileGame.sectionOf(game.mapKey))) {
                        return row;
                    }
                }
            }
        }
        // Null only when there are no rows.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The identity column with stats and races; returns its bottom. */
    private float identity(FrameLayout child) {
        String name = this.data.name;
        final int text = this.activity.art.text();
        final int secondary = this.activity.art.text2();
        final int gold = this.activity.art.gold();
        float portraitSize = d(262, 133);
        View portrait = framedPicture(this.activity.profilePage.portraitBitmap(this.activity.profiles.portrait(name)),
                portraitSize);
        portrait.setContentDescription(getString(R.string.profile_portrait));
        // Tapping the portrait opens the portrait chooser for this profile's name.
        LauncherViews.onTap(portrait, false, view -> onPortraitTapped(name, view));
        place(child, portrait, d(30, 20), d(10, 12), portraitSize, portraitSize);

        float identityLeft = d(330, 171);
        float columnRight = d(660, 350);
        float nameSize = d(62, 30);
        // The name is uppercased with Locale.ROOT so the result does not depend on the device
        // language, for example the Turkish dotted i.
        TextView displayName = fitWidth(boldText(name.toUpperCase(Locale.ROOT), nameSize, text), 0.5f);
        displayName.setGravity(Gravity.CENTER_VERTICAL);
        // The name box is 1.5 font sizes tall and centred on the row: top = centre minus 0.75
        // times the font size.
        float nameTop = d(70, 33) - nameSize * 0.75f;
        float nameH = nameSize * 1.5f;
        float nameW = columnRight + d(40, 0) - identityLeft;
        place(child, displayName, identityLeft, nameTop, nameW, nameH);

        int level = this.data.progress.level.level;
        float levelDraw = d(86, 40);
        View levelIcon = playerIcon(this.data, levelDraw);
        float identityRow = d(171, 80);
        place(child, levelIcon, identityLeft + d(20, 0), identityRow - levelDraw / 2, levelDraw, levelDraw);
        float levelTextX = identityLeft + d(130, 50);
        float levelTextW = columnRight - levelTextX;
        float levelTextFontSize = d(46, 24);
        String levelLabel = glue("LEVEL") + " " + level;
        TextView levelLabel2 = label(child, levelLabel, levelTextFontSize, gold, levelTextX, identityRow, levelTextW, Gravity.START);
        String levelTip = getString(R.string.profile_tip_xp, this.data.progress.xp);
        hint(levelIcon, levelTip);
        hint(levelLabel2, levelTip);
        // The join date is shown only for a positive timestamp; it is read as epoch milliseconds
        // and formatted as yyyy-MM-dd.
        if (this.data.created > 0) {
            String joinDate = getString(R.string.profile_created_on,
                    new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(this.data.created)));
            float joinDateFontSize = d(30, 18);
            float joinDateW = columnRight - identityLeft;
            float joinDateY = d(261, 121);
            label(child, joinDate, joinDateFontSize, secondary, identityLeft + d(20, 0), joinDateY, joinDateW, Gravity.START);
        }
        // Experience progress to the next level.
        float expDrawHeight = d(18, 18);
        float expDrawHeightTwo = d(32, 18);
        label(child, getString(R.string.profile_experience), expDrawHeightTwo, secondary, expDrawHeight, d(372, 168),
                d(300, 160), Gravity.START);
        AccountXp.Level levelProgress = this.data.progress.level;
        // With a positive level requirement it shows progress such as "1,250 / 4,000"; otherwise
        // it shows the total experience alone.
        String expLabel = levelProgress.needed > 0
                ? String.format(Locale.ROOT, "%,d / %,d", levelProgress.into, levelProgress.needed)
                : String.format(Locale.ROOT, "%,d", this.data.progress.xp);
        float expLabelX = columnRight - d(320, 170);
        label(child, expLabel, expDrawHeightTwo, text, expLabelX, d(372, 168), d(320, 170),
                Gravity.END);
        float expProgressDrawHeight = d(46, 20);
        // Fraction of the current level reached, e.g. 1250 / 4000 = 0.3125; when needed is 0 the
        // bar is full, which also avoids dividing by zero.
        float expProgress = levelProgress.needed > 0 ? (float) levelProgress.into / levelProgress.needed : 1.0f;
        ProfileViews.BarView expBar = bar(expProgress);
        hint(expBar, getString(R.string.profile_tip_xp, this.data.progress.xp));
        place(child, expBar, expDrawHeight, d(429, 195) - expProgressDrawHeight / 2,
                columnRight - expDrawHeight - d(3, 0), expProgressDrawHeight);

        // Totals.
        float statX = d(350, 192);
        // Win percentage uses wins plus losses, e.g. 7 and 3 give 70 %; with no games it shows a
        // dash.
        int total = this.data.wins + this.data.losses;
        CharSequence[] keys = { glueLabel("COLON_WINS"), glueLabel("COLON_LOSSES"), glueLabel("COLON_WIN_PERCENTAGE"),
                getString(R.string.profile_played) };
        String[] values = { Integer.toString(this.data.wins), Integer.toString(this.data.losses),
                total > 0 ? Math.round(this.data.wins * 100f / total) + " %" : "–",
                getString(R.string.profile_hours, Math.round(this.data.seconds / 3600f)) };
        float statGap = d(72, 32);
        for (int i = 0; i < keys.length; i++) {
            float statY = d(511, 233) + i * statGap;
            float statFontSize = d(36, 20);
            label(child, keys[i], statFontSize, secondary, expDrawHeight, statY, statX - expDrawHeight, Gravity.START);
            float valueW = columnRight - statX;
            label(child, values[i], statFontSize, text, statX, statY, valueW, Gravity.START);
        }
        // Race matrix.
        float raceX = d(348, 191);
        float raceWinX = d(519, 285);
        float raceHeadY = d(831, 369);
        label(child, getString(R.string.profile_games), d(30, 18), secondary, raceX, raceHeadY,
                d(160, 90), Gravity.START);
        label(child, getString(R.string.profile_wins), d(30, 18), secondary, raceWinX, raceHeadY,
                d(140, 80), Gravity.START);
        String[] races = glueList(CustomGame.RACES, 0);
        // Races 1 to 4 are listed first and race 0 last; r indexes both the race names and
        // data.races.
        int[] order = { 1, 2, 3, 4, 0 };
        float raceDrawSize = d(56, 27);
        float raceGap = d(112, 31.5f);
        float raceStart = d(910, 399);
        // y is kept outside the loop so the column bottom can be taken from the last race row.
        float y = 0;
        for (int i = 0; i < order.length; i++) {
            int r = order[i];
            y = raceStart + i * raceGap;
            // An invisible view across the whole row carries the tooltip with that race's win
            // percentage.
            View raceRow = new View(this.activity);
            float rowTapY = d(50, 16);
            float rowTapW = d(100, 33);
            place(child, raceRow, 0, y - rowTapY, columnRight, rowTapW);
            int[] stats = this.data.races[r];
            int games = stats[0];
            int wins = stats[1];
            // Percent is rounded and guarded against zero games, e.g. 2 wins in 5 games gives 40.
            int percent = games > 0 ? Math.round(wins * 100f / games) : 0;
            String raceTip = glue("COLON_WIN_PERCENTAGE") + " " + percent + " %";
            hint(raceRow, raceTip);
            place(child, picture(SkinArt.raceIcon(r), ImageView.ScaleType.FIT_CENTER), d(20, 18), y - raceDrawSize / 2, raceDrawSize, raceDrawSize);
            float raceNameX = d(112, 57);
            float raceNameW = raceX - raceNameX - 8;
            float raceStatFontSize = d(38, 20);
            label(child, LauncherKit.glueText(races[r]), raceStatFontSize, text, raceNameX, y, raceNameW, Gravity.START);
            float raceStatW = d(140, 80);
            label(child, Integer.toString(this.data.races[r][0]), raceStatFontSize, text, raceX, y, raceStatW, Gravity.START);
            float raceWinStatW = d(140, 80);
            label(child, Integer.toString(this.data.races[r][1]), raceStatFontSize, gold, raceWinX, y, raceWinStatW, Gravity.START);
        }
        // The column bottom is the last race row's centre plus a margin; summary() compares it
        // with the mastery column's bottom.
        return y + d(60, 24);
    }

    /** Opens the portrait chooser for the named profile. */
    private void onPortraitTapped(String name, View target) {
        this.activity.profilePage.showChoosePortrait(name);
    }

    /**
     * shown is the token returned by loadingPage; a newer show() or a different page makes this
     * result stale, and it is dropped.
     */
    private void onDataLoaded(int shown, ProfileData data) {
        if (shown != this.activity.generation || this.activity.shown != 7) {
            return;
        }
        this.data = data;
        build();
    }

    /**
     * Same staleness check; on success it stores the catalog and runs the profile load, which
     * needs the catalog.
     */
    private void onCampaignsLoaded(int shown, Runnable next, GameCatalog.Campaigns loaded) {
        if (shown != this.activity.generation || this.activity.shown != 7) {
            return;
        }
        this.activity.campaigns = loaded;
        next.run();
    }

    /**
     * Tab button handler; the tapped view is not used.
     */
    private void showTab(int id, View view) {
        show(id);
    }

    /**
     * Opens the profile list for the current profile.
     */
    private void showProfileList(View view) {
        this.activity.profilePage.showProfileList(this.activity.profiles.current());
    }

    /**
     * The Mastery tab: a scrolled campaign list on the left and the chosen campaign's detail in a
     * second scrolled frame on the right.
     */
    private void mastery(FrameLayout child, float headY, float screenHeight) {
        LauncherBoard board = this.activity.board;
        List<CampaignRow> rows = campaignRows();
        CampaignRow chosen = chosenCampaign(rows);
        float listWidth = d(692, 363);
        float divider = d(36, 23);
        FrameLayout list = scrolled(framed(child, 0, headY, listWidth, screenHeight - headY), listWidth, screenHeight - headY);
        float rowWidth = listWidth - board.pageInset * 2;
        float rowHeight = d(140, 53.3f);
        int gold = this.activity.art.gold();
        float y = d(45, 23);
        // reign holds the previous row's frozen flag and is null before the first row, so the
        // first row always gets a header.
        Boolean reign = null;
        for (CampaignRow row : rows) {
            // Every row after the first moves down by rowHeight before any header or row is drawn.
            if (reign != null) {
                y += rowHeight;
            }
            // A header is drawn when the frozen flag changes; freezing never switches back off, so
            // there are at most two headers, reign then frozen.
            if (reign == null || reign != row.frozen) {
                reign = row.frozen;
                String label = row.frozen ? getString(R.string.profile_frozen) : getString(R.string.profile_reign);
                label(list, label, d(40, 19), gold, d(4, 4), y, rowWidth, Gravity.START);
                y += d(80, 41);
            }
            // The row is highlighted by object identity, which works because chosen was taken from
            // this same list.
            masteryListRow(list, row, row == chosen, rowWidth, y);
        }
        endAt(list, y + d(70, 30));
        float detailLeft = listWidth + divider;
        float detailWidth = board.contentW - detailLeft;
        FrameLayout detailFrame = framed(child, detailLeft, headY, detailWidth, screenHeight - headY);
        // With no campaigns there is no chosen row, and the detail frame stays empty.
        if (chosen != null) {
            campaignDetail(scrolled(detailFrame, detailWidth, screenHeight - headY), chosen,
                    detailWidth - board.pageInset * 2);
        }
    }

    /**
     * The Summary tab's right column: the overall tier badge, rating and progress, then one line
     * per campaign grouped under reign and frozen headers.
     */
    private float masteryColumn(FrameLayout child) {
        float columnStartX = d(748, 387);
        float columnWidth = d(700, 383);
        final int text = this.activity.art.text();
        final int gold = this.activity.art.gold();
        sectionHeader(child, getString(R.string.profile_tab_mastery),
                columnStartX, d(16, 14), columnWidth, d(62, 27), d(42, 19));
        float tierDrawSize = d(250, 113);
        View badge = badge(this.data.tier, tierDrawSize, false);
        place(child, badge, columnStartX + d(6, 10), d(228, 125) - tierDrawSize / 2, tierDrawSize, tierDrawSize);
        hint(badge, glue("HIGHEST_RANK_LABEL") + ": " + tierName(this.data.tier));
        float headerX = columnStartX + d(272, 146);
        float headerWidth = d(337, 194);
        label(child, tierName(this.data.tier), d(62, 28), gold, headerX, d(161, 82), columnStartX + columnWidth - headerX, Gravity.START);
        float ratingFontSize = d(40, 20);
        // The rating shows a dash until the player has any mission progress.
        CharSequence rating = this.data.progress.missions.size() > 0 ? ProfileViews.rating(this.data.rating) : "–";
        TextView summary = label(child, rating, ratingFontSize, text, headerX, d(234, 117), headerWidth, Gravity.START);
        hint(summary, getString(R.string.profile_tip_points, ProfileViews.rating(this.data.rating), this.data.missionTotal));
        float barHeight = d(42, 19);
        float tierProgress = ProfileViews.tierProgress(this.data.rating, this.data.tier);
        place(child, bar(tierProgress), headerX, d(293, 149) - barHeight / 2, headerWidth, barHeight);
        if (this.data.tier < 7) {
            float nextTierDrawSize = d(66, 32);
            View next = badge(this.data.tier + 1, nextTierDrawSize, true);
            place(child, next, headerX + headerWidth + d(14, 6), d(293, 149) - nextTierDrawSize / 2, nextTierDrawSize, nextTierDrawSize);
            hint(next, nextTierTip(this.data.tier));
        }

        // Rows are rebuilt here so the column follows the same freeze grouping as the Mastery tab.
        List<CampaignRow> rows = campaignRows();
        float rowGap = d(97, 33.5f);
        float y = d(430, 205);
        Boolean frozen = null;
        for (CampaignRow row : rows) {
            if (frozen != null) {
                y += rowGap;
            }
            // Same header rule as in mastery(), with a thin divider under each header.
            if (frozen == null || frozen != row.frozen) {
                frozen = row.frozen;
                String label = getString(row.frozen ? R.string.profile_frozen : R.string.profile_reign);
                label(child, label, d(40, 19), gold, columnStartX, y, columnWidth, Gravity.START);
                View line = new View(this.activity);
                // Translucent white divider: the alpha byte 0x33 is about 20 % opacity.
                line.setBackgroundColor(0x33ffffff);
                place(child, line, columnStartX, y + d(34, 14), columnWidth, 2);
                y += d(80, 32);
            }
            campaignLine(child, row, columnStartX, columnWidth, y);
        }
        return y + d(60, 24);
    }

    /** One selectable campaign row in the Mastery list. */
    private void masteryListRow(FrameLayout child, CampaignRow row, boolean selected, float width, float y) {
        float rowHeight = d(90, 43);
        // The chosen row gets a gold backing before its contents are drawn, so the contents sit on
        // top.
        if (selected) {
            gold(child, 0, y - rowHeight / 2, width, rowHeight);
        }
        int tier = row.tier();
        float tierDrawSize = d(85, 30);
        place(child, badge(tier, tierDrawSize, false), d(10, 6), y - tierDrawSize / 2, tierDrawSize, tierDrawSize);
        float nameX = d(97, 40);
        boolean played = row.view != null;
        float rankWidth = d(220, 110);
        String line = CampaignChoice.shortCampaign(glueLabel(row.entry.getData().getHeader(), row.entry.getData().getHeader()));
        float nameFontSize = d(40, 20);
        // The name width leaves room for the right-aligned rank column and a margin.
        float nameWidth = width - nameX - rankWidth - d(30, 10);
        int nameColor = played ? activity.art.text() : activity.art.text2();
        label(child, line, nameFontSize, nameColor, nameX, y, nameWidth, Gravity.START);
        CharSequence rankName = tierName(tier);
        float rankFontSize = d(36, 19);
        int rankColor = played ? activity.art.gold() : activity.art.text2();
        TextView rank = label(child, rankName, rankFontSize, rankColor, width - rankWidth - d(16, 8), y, rankWidth, Gravity.END);
        fitWidth(rank, 0.6f);
        View tap = new View(activity);
        LauncherViews.onTap(tap, false, view -> {
            chooseCampaign(row.key);
            show(TAB_MASTERY);
        });
        place(child, tap, 0, y - rowHeight / 2, width, rowHeight);
    }

    /** The Summary tab: identity column beside the Mastery column. */
    private void summary(FrameLayout child) {
        float bottom = identity(child);
        float masteryBottom = masteryColumn(child);
        endAt(child, Math.max(bottom, masteryBottom) + d(16, 8));
    }

    /** The tab strip; returns the y it ends at. */
    private float tabs(FrameLayout child) {
        LauncherBoard board = this.activity.board;
        int[] names = { R.string.profile_tab_summary, R.string.profile_tab_mastery, R.string.profile_tab_matches,
                R.string.profile_tab_achievements, R.string.profile_tab_icons };
        // Five tabs share the width left after the square profile-list button (tabH wide) and five
        // gaps, e.g. (1000 − 60 − 5 × 10) / 5 = 178.
        float tabWidth = (board.contentW - board.tabH - board.tabGap * 5) / 5;
        for (int i = 0; i < TABS; i++) {
            final int index = i;
            LauncherKit.GlueButton tab = button(getString(names[i]), board.tabH, board.tabText,
                    view -> showTab(index, view));
            if (activity.art.reforged()) {
                tab.setTone(3);
            }
            tab.setSelected(i == this.tab);
            tab.setHorizontallyScrolling(false);
            float tabTextSize = board.tabText;
            // Text auto-sizes between 60 % of the scaled size, at least 1 px, and the scaled size
            // itself, in 1 px steps (unit 0 is pixels); e.g. size 20 at scale 2 gives 24 to 40.
            int cap = Math.round(tabTextSize * activity.scale);
            int floor = Math.max(1, Math.round(cap * 0.6f));
            tab.setAutoSizeTextTypeUniformWithConfiguration(floor, cap, 1, 0);
            // The last tab ends at contentW − tabH − tabGap, leaving one gap before the list
            // button placed at contentW − tabH.
            float tabX = (tabWidth + board.tabGap) * i;
            float tabY = 0;
            place(child, tab, tabX, tabY, tabWidth, board.tabH);
            // Unseen achievements put a ring around the Achievements tab.
            if (i == TAB_ACHIEVEMENTS && !this.data.progress.unseen.isEmpty()) {
                // Unseen achievements: ring around the achievements tab.
                ring(child, tabX, tabY, tabWidth, board.tabH);
            }
        }
        // The profile list button at the strip's end.
        LauncherKit.GlueButton list = button("", board.tabH, 20, this::showProfileList);
        // Uses the search icon from the art set when present, else a built-in glyph.
        if (activity.art.has("icon-search.png")) {
            list.setIcon(activity.art.bitmap("icon-search.png"));
        } else {
            list.setGlyph(4);
        }
        String listLabel = glue("PROFILE_LIST");
        if (activity.art.reforged()) {
            list.setTone(3);
        }
        list.setContentDescription(listLabel);
        hint(list, listLabel);
        float tabX = board.contentW - board.tabH;
        float tabY = 0;
        float tabSize = board.tabH;
        place(child, list, tabX, tabY, tabSize, tabSize);
        // The content below starts a fixed spacing under the strip: 40 on tablets, 14 otherwise.
        return board.tabH + (board.tablet ? 40 : 14);
    }

    /**
     * Public entry point: sets the tab and rebuilds at once when the cached data matches the
     * current profile and campaigns are loaded.
     */
    public void show(int requested) {
        this.tab = requested;
        String name = this.activity.profiles.current();
        if (this.data != null && this.data.name.equals(name) && this.activity.campaigns != null) {
            build();
            return;
        }
        // loadingPage returns the generation token that the load callbacks compare later to
        // discard stale results.
        int shown = loadingPage(LauncherActivity.RAIL_NONE, 7);
        // The profile name is captured now; ProfileData.load runs on a thread named profile-data,
        // and its result is posted back to the UI thread.
        Runnable load = () -> new Thread(() -> {
            ProfileData loaded = ProfileData.load(this.activity.profiles, name, this.activity.campaigns, this.activity.catalog.achievementDefs());
            this.activity.runOnUiThread(() -> onDataLoaded(shown, loaded));
        }, "profile-data").start();
        // The campaign catalog must be loaded first because load reads activity.campaigns when it
        // runs, after onCampaignsLoaded has stored it.
        if (this.activity.campaigns != null) {
            load.run();
        } else {
            this.activity.catalog.campaigns(loaded -> onCampaignsLoaded(shown, load, loaded));
        }
    }

    /** Drops the loaded profile so the next show reloads it. */
    public void forget() {
        // Clearing data makes the next show() take the loading path; the sub-pages' cached state
        // is cleared as well.
        this.data = null;
        this.icons.forget();
        this.achievements.forget();
    }

    /** One campaign of the player's reign, current or frozen. */
    static final class CampaignRow {
        final CampaignCatalog.Entry entry;
        final String key;
        final boolean frozen;
        final ProfileData.ProgressView view;

        public CampaignRow(CampaignCatalog.Entry entry, boolean frozen, ProfileData.ProgressView view) {
            this.entry = entry;
            // The key is the entry's section; it is what gets stored as the Mastery choice and
            // matched against game sections.
            this.key = entry.getSection();
            this.frozen = frozen;
            this.view = view;
        }

        /**
         * An unplayed campaign counts as tier 0.
         */
        public int tier() {
            return view == null ? 0 : view.tier;
        }
    }
}
