package com.normerel.zalsalix.android;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.PlayerIcons;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.SkinArt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The profile's player icons page. On the left a dark panel holds a dropdown for the
 *  edition of the icons — Reign of Chaos or The Frozen Throne — above the icons of that
 *  edition, one row per race and a row of tournament icons. Locked icons are dimmed and
 *  their tips name the wins still needed. On the right the selected icon is shown large
 *  with how it is earned, the current icon, and the button choosing it. */
final class ProfileIconsPage extends ProfileViews {
	private static final float KEEP = 0f;
	/** The ring around the selected icon. */
	private static final int SELECTION = 0xFF3C8CFF;
	/** The order of the rows; 5 is the row of tournament icons. */
	private static final int [] ORDER = {1, 2, 3, 4, 0, 5};
	private PlayerIcons.Icon selected;
	private ProfileData data;
	/** Whether the Frozen Throne icons are shown rather than the Reign of Chaos ones. */
	private boolean expansion;
	private boolean editionChosen;

	public ProfileIconsPage(final LauncherActivity activity) {
		super(activity);
	}

	// --- The detail, on the right ---

	private void fillDetail(final FrameLayout detail, final float width, final float height, final Runnable refresh) {
		detail.removeAllViews();
		final LauncherBoard board = this.activity.board;
		final PlayerIcons.Icon icon = this.selected;
		final PlayerIcons.Icon chosen = this.data.chosenIcon();
		final int cream = this.activity.art.text();
		final int gold = this.activity.art.gold();
		final boolean owned = icon.unlocked(this.data.progress.seriesWins, this.data.highestTier());
		final float inset = board.pageInset;
		final float inner = width - inset * 2;

		// The icon in hand, over its name.
		final float plate = d(300, 128);
		place(detail, iconTile(iconArt(icon), plate, !owned, chosen != null && chosen.key.equals(icon.key)),
			(width - plate) / 2, d(60, 14), plate, plate);
		float y = d(60, 14) + plate + d(70, 26);

		label(detail, nameOf(icon), d(56, 28), cream, inset, y, inner, Gravity.CENTER_HORIZONTAL);
		y += d(66, 32);

		if (icon.race == 5) {
			// Tournament icons are earned by mastery rank, not by wins.
			if (!owned) {
				label(detail, getString(R.string.profile_icon_mastery, tierName(icon.masteryNeeded())),
					d(40, 20), gold, inset, y, inner, Gravity.CENTER_HORIZONTAL);
			}
		} else if (!owned) {
			// The earning statement in the game's own words.
			label(detail, winsNeeded(icon), d(44, 22), gold, inset, y, inner, Gravity.CENTER_HORIZONTAL);
			y += d(64, 30);
			// A bar of the wins played toward it, above a winning count.
			final double needed = icon.winsNeeded();
			final double wins = this.data.progress.seriesWins[icon.race];
			// The wins are capped at the need, so the bar never overfills. For example, 7 wins
			// toward 5 shows a full bar and "5 / 5".
			final double have = Math.min(wins, needed);
			final float barH = d(38, 17);
			// When nothing is needed, the bar shows full instead of dividing by zero.
			place(detail, bar(needed > 0 ? (float) (have / needed) : 1f),
				inset, y - barH / 2, inner, barH);
			y += d(52, 24);
			label(detail, number(have) + " / " + number(needed), d(38, 20), cream, inset, y, inner,
				Gravity.CENTER_HORIZONTAL);
		}

		// The current icon, above the button.
		final float buttonBottom = height - inset - board.buttonH - d(8, KEEP);
		// The current icon is laid out upward from the button, not downward from the earning text.
		y = buttonBottom - d(100, 44);
		label(detail, glueLabel("COLON_CURRENT_ICON"), d(36, 20), this.activity.art.text2(),
			inset, y, inner * 0.6f, Gravity.START);
		final float mini = d(100, 46);
		// With no chosen icon, the automatic player icon is shown.
		place(detail, chosen != null ? iconTile(iconArt(chosen), mini, false, true)
				: playerIcon(this.data, mini),
			width - inset - mini, y - mini / 2, mini, mini);

		// The button choosing this icon, or going back to the automatic icon when it is the chosen one.
		final boolean isChosen = chosen != null && chosen.key.equals(icon.key);
		final View choose = button(isChosen ? getString(R.string.profile_icon_automatic)
				: glueLabel("KEY_SELECT_ICON"), board.buttonH, board.buttonText, v -> {
			// An empty key stores the automatic icon. The in-memory profile is updated too, so the
			// refresh sees the new choice without reloading.
			this.activity.profiles.setIcon(this.data.name, isChosen ? "" : icon.key);
			this.data.icon = isChosen ? "" : icon.key;
			refresh.run();
		});
		// The chosen icon can always be set back to automatic. Any other icon can be chosen only
		// once it is unlocked.
		choose.setEnabled(isChosen || owned);
		place(detail, choose, inset, buttonBottom, inner, board.buttonH);
	}

	/** Switches the shown edition and drops the selection. */
	private void selectEdition(final Runnable refresh, final int index) {
		this.expansion = index == 1;
		// The next build picks the held icon or the first icon of row 1 again.
		this.selected = null;
		refresh.run();
	}

	// --- Wording ---

	/** The race name of the icon, or the tournament name. */
	private String nameOf(final PlayerIcons.Icon icon) {
		if (icon.race == 5) return getString(R.string.profile_icon_tourney);
		return LauncherKit.glueText(glueList(CustomGame.RACES, 0)[icon.race]).toString();
	}

	private String tip(final PlayerIcons.Icon icon) {
		final StringBuilder text = new StringBuilder(nameOf(icon));
		if (icon.race == 5) {
			text.append('\n').append(getString(R.string.profile_icon_mastery, tierName(icon.masteryNeeded())));
			return text.toString();
		}
		// This is read only for races 0 to 4, because the tournament row returned above.
		final double wins = this.data.progress.seriesWins[icon.race];
		if (icon.winsNeeded() > 0) {
			text.append('\n').append(winsNeeded(icon));
			if (!icon.unlocked(this.data.progress.seriesWins, this.data.highestTier())) {
				text.append('\n').append(number(wins)).append(" / ").append(number(icon.winsNeeded()));
			}
		}
		return text.toString();
	}

	/** The wins needed for the icon, in the game's own wording. */
	private String winsNeeded(final PlayerIcons.Icon icon) {
		String format;
		try {
			// The game's text may hold a bad format. Any runtime failure from the format falls
			// back to the unformatted text. The rounded count is a long, for an integer
			// conversion.
			format = String.format(Locale.ROOT, glue("BNET_ICON_TIP2"), Math.round(icon.winsNeeded()));
		} catch (final RuntimeException e) {
			format = glue("BNET_ICON_TIP2");
		}
		return LauncherKit.glueText(format).toString();
	}

	// --- The page proper ---

	public void build(final FrameLayout main, final float top, final float bottom, final ProfileData data, final Runnable refresh) {
		this.data = data;
		final LauncherBoard board = this.activity.board;
		final PlayerIcons.Icon chosen = data.chosenIcon();
		// The edition follows the held icon only on the first build after forget(). Later builds
		// keep whatever the dropdown last set.
		if (!this.editionChosen) {
			this.expansion = chosen != null && chosen.expansion;
			this.editionChosen = true;
		}
		// The selection is reset when there is none or when it belongs to the other edition. This
		// keeps the ring and the detail on an icon that the shown rows actually hold.
		if (this.selected == null || this.selected.expansion != this.expansion) {
			// The icon seen first: the one held, the first of the row otherwise.
			this.selected = chosen != null && chosen.expansion == this.expansion ? chosen
				: PlayerIcons.row(this.expansion, 1).get(0);
		}
		final float height = bottom - top;
		final float inset = board.pageInset;
		final float gap = d(36, 23);
		final float leftW = d(1580, 770);
		final float rightW = board.contentW - (leftW + gap);

		// --- The icons, in a dark panel on the left ---
		final FrameLayout panel = framed(main, 0, top, leftW, height);
		final float selectH = d(112, 52);
		place(panel, dropdown(
			new String[] {getString(R.string.profile_reign), getString(R.string.profile_frozen)},
			this.expansion ? 1 : 0, true, selectH, d(40, 22),
			v -> selectEdition(refresh, v)),
			inset, inset, d(860, 340), selectH);
		final float deckTop = selectH + d(24, 10);
		final FrameLayout deck = scrolled(panel, leftW, height, deckTop);
		final float headW = d(140, 64);
		// The rows have five tier columns after the head column.
		final float cellW = (leftW - inset * 2 - headW) / 5; // five tiers in the rows
		final float icon = Math.min(cellW * 0.84f, d(220, 104)); // side of an icon
		final float rowH = icon + d(34, 14);
		final double[] wins = data.progress.seriesWins;
		final int highest = data.highestTier();

		// The selection rings with the icons they belong to, so a tap can move the ring.
		final ArrayList<View> rings = new ArrayList<>();
		final ArrayList<PlayerIcons.Icon> ringed = new ArrayList<>();
		final float[] rowY = {rowH / 2};                  // centre of the current row
		final FrameLayout detailLayer = framed(main, leftW + gap, top, rightW, height);
		for (final int race : ORDER) {
			final List<PlayerIcons.Icon> row = PlayerIcons.row(this.expansion, race);
			// An empty row is skipped without advancing rowY, so it leaves no gap.
			if (row.isEmpty()) continue;
			final float faceSide = d(76, 36);
			if (race == 5) {
				place(deck, badge(7, faceSide, false), d(18, 8), rowY[0] - faceSide / 2,
					faceSide, faceSide);
			} else {
				place(deck, picture(SkinArt.raceIcon(race), ImageView.ScaleType.FIT_CENTER),
					d(18, 8), rowY[0] - faceSide / 2, faceSide, faceSide);
			}
			for (final PlayerIcons.Icon entry : row) {
				// Frozen Throne tiers are shifted by 2 and Reign of Chaos tiers by 1. For example,
				// tier 3 lands in column 1 of the expansion rows but in column 2 of the Reign of
				// Chaos rows.
				final float x = headW + (this.expansion ? entry.tier - 2 : entry.tier - 1) * cellW
					+ (cellW - icon) / 2;
				final boolean owned = entry.unlocked(wins, highest);
				final boolean held = chosen != null && chosen.key.equals(entry.key);
				final FrameLayout tile = iconTile(iconArt(entry), icon, !owned, held);
				final View ring = new View(this.activity);
				final GradientDrawable ringShape = new GradientDrawable();
				ringShape.setColor(Color.TRANSPARENT);
				ringShape.setStroke(Math.max(3, px(icon * 0.03f)), SELECTION);
				ring.setBackground(ringShape);
				ring.setVisibility(entry.key.equals(this.selected.key) ? View.VISIBLE : View.INVISIBLE);
				final float pad = icon * 0.04f;
				place(deck, ring, x - pad, rowY[0] - icon / 2 - pad, icon + pad * 2, icon + pad * 2);
				place(deck, tile, x, rowY[0] - icon / 2, icon, icon);
				rings.add(ring);
				ringed.add(entry);
				// This tap target is placed after the tile and over it, so it receives the taps
				// and carries the tooltip.
				final View touch = new View(this.activity);
				touch.setContentDescription(nameOf(entry));
				LauncherViews.onTap(touch, false, v -> {
					this.selected = entry;
					// A tap moves the ring in place and redraws only the detail, not the whole
					// page.
					for (int i = 0; i < rings.size(); i++) {
						rings.get(i).setVisibility(ringed.get(i).key.equals(entry.key)
							? View.VISIBLE : View.INVISIBLE);
					}
					fillDetail(detailLayer, rightW, height, refresh);
				});
				hint(touch, tip(entry));
				place(deck, touch, x, rowY[0] - icon / 2, icon, icon);
			}
			rowY[0] += rowH;
		}
		endAt(deck, rowY[0] + d(10, 4));
		fillDetail(detailLayer, rightW, height, refresh);
	}

	/**
	 * The next build takes the edition from the held icon again and resets the selection.
	 */
	public void forget() {
		this.editionChosen = false;
		this.selected = null;
	}
}
