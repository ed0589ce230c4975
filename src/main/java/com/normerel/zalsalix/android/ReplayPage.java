/*
 * Builds the launcher's replay page: a scrolling list of replays loaded asynchronously from the
 * catalog, a detail panel for the selected entry, and an action button that plays it. The
 * selection is stored by file name in preferences under "replay", so selection, rename, playback
 * and the minimap callback all resolve the same entry across rebuilds. Rename and delete go
 * through dialogs and then call showReplays again to rebuild the page from a fresh list. Sizes are
 * layout units for place and px, with separate tablet and phone values chosen by
 * activity.board.tablet. showReplays must run first, since it sets the fields the other methods
 * use.
 */
package com.normerel.zalsalix.android;

import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.normerel.zalsalix.android.LauncherKit.GlueButton;
import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.GameCatalog;
import com.normerel.zalsalix.launcher.GameCatalog.ReplayEntry;
import com.normerel.zalsalix.launcher.GameCatalog.ReplayPlayer;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.SkinArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Replay browsing: list, details with minimap, rename, delete and playback.
 */
final class ReplayPage extends LauncherViews {
	/**
	 * Side of the phone rename button in layout units, also used as the title height beside it.
	 */
	private static final float EDIT_SIZE = 56;

	/**
	 * Stays null until the catalog returns a non-null list; startReplay checks for that.
	 */
	private List<ReplayEntry> replays;
	/**
	 * Detail panel to the right of the list, cleared and refilled by showReplayInfo.
	 */
	private FrameLayout replayInfo;
	/**
	 * Starts disabled; showReplayInfo enables it for entries that are playable or can be tried
	 * anyway.
	 */
	private GlueButton viewReplayButton;

	public ReplayPage(LauncherActivity activity) {
		super(activity);
	}

	/**
	 * Rebuilds the whole page and starts the catalog load; also called after a delete or rename to
	 * show the new state.
	 */
	public void showReplays() {
		final boolean tall = activity.board.tablet;
		final FrameLayout holder = activity.homePage.shell(2);
		// On phones the list box is fullExtra taller than the info panel; tablets add nothing.
		final float topPad = tall ? 0 : activity.board.fullExtra();
		final FrameLayout area = content(holder, topPad);
		final float listW = tall ? 1300 : 700;
		final FrameLayout listBox = framed(area, 0, 0, listW, activity.board.contentH + topPad);
		// The info panel starts just past the list (1300 + 40 on tablets, 700 + 16 on phones) and
		// takes the rest of contentW.
		final float infoX = tall ? 1340 : 716;
		replayInfo = framed(area, infoX, 0, activity.board.contentW - infoX, activity.board.contentH);
		final float pad = activity.board.pageInset;
		final TextView loading = text(getString(R.string.game_loading_list), activity.board.body,
				activity.art.text2());
		place(listBox, loading, pad, pad, listW - pad * 2, -1);
		final CharSequence action = glueLabel(
				activity.art.reforged() ? "WATCH_REPLAY" : "KEY_VIEW_REPLAY");
		// Tablets use the shell's default action slot; phones align the button with the info
		// panel's x and width.
		viewReplayButton = tall
				? action(holder, 2, action, v -> startReplay())
				: action(holder, 2, activity.board.contentX + infoX,
						activity.board.contentW - infoX, action, v -> startReplay());
		viewReplayButton.setTone(2);
		viewReplayButton.setEnabled(false);
		activity.setPage(holder, 8);
		// If the page generation has changed by the time the catalog answers, the callback does
		// nothing, so an old load cannot write into a newer page.
		final int generation = activity.generation;
		activity.catalog.replays(entries -> {
			if (generation != activity.generation) {
				return;
			}
			// A null list means the catalog could not be read, so the loading label turns into an
			// error message.
			if (entries == null) {
				loading.setTextColor(ERROR);
				loading.setText(R.string.game_unreadable);
				return;
			}
			replays = entries;
			if (replays.isEmpty()) {
				loading.setText(R.string.replay_none);
				return;
			}
			// Only a non-empty list replaces the loading label with rows.
			listBox.removeView(loading);
			fillReplays(listBox, listW - pad * 2);
		});
	}

	/**
	 * Adds one tappable row per replay to a scroll list, marks the saved choice, scrolls to it and
	 * fills the detail panel; needs replays set.
	 */
	private void fillReplays(FrameLayout listBox, float rowWidth) {
		final boolean tall = activity.board.tablet;
		final float pad = activity.board.pageInset;
		final float rowH = tall ? 150 : 96;
		// The list is inset by pad plus a small top offset (8 tablet, 4 phone), and its height
		// subtracts both so it fits the list box from showReplays.
		final ViewGroup list = scrollList(listBox, pad, pad + (tall ? 8 : 4), rowWidth,
				activity.board.contentH + (tall ? 0 : activity.board.fullExtra()) - pad * 2 - (tall ? 8 : 4));
		final ReplayEntry chosen = chosenReplay();
		final List<View> rows = new ArrayList<>();
		LinearLayout chosenRow = null;
		// One short date-time format is shared by every row.
		final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		for (final ReplayEntry entry : replays) {
			final boolean playable = entry.playable();
			final LinearLayout row = new LinearLayout(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(px(tall ? 16 : 10), 0, px(tall ? 24 : 8), 0);
			final float icon = rowH * (tall ? 0.55f : 0.7f);
			// melee is nullable: null gives the plain file icon, true the melee icon, false the
			// custom-map icon.
			final View badge = image(entry.melee == null ? "icon-file.png"
					: entry.melee ? "icon-file-melee.png" : "icon-file-ums.png", ScaleType.FIT_CENTER);
			// Unplayable entries are dimmed: the icon at 40% and the text grey.
			badge.setAlpha(playable ? 1 : 0.4f);
			row.addView(badge, new LayoutParams(px(icon), px(icon)));

			final LinearLayout labels = new LinearLayout(activity);
			labels.setOrientation(LinearLayout.VERTICAL);
			final TextView fileName = text(entry.name, tall ? 46 : 28,
					playable ? activity.art.text() : 0xFF808080);
			fileName.setSingleLine(true);
			fileName.setEllipsize(TruncateAt.END);
			labels.addView(fileName);
			// A damaged file shows only the damaged notice; otherwise tablets get map, races,
			// length and version, while phones get map and version.
			final String details = entry.damaged ? getString(R.string.replay_damaged)
					: tall
							? entry.mapName() + " · " + replayRaces(entry) + " · "
									+ CampaignChoice.elapsed(entry.length) + " · "
									+ entry.version
							: entry.mapName() + " · " + entry.version;
			final TextView info = text(details, tall ? 30 : 19,
					playable ? activity.art.text2() : 0xFF808080);
			info.setSingleLine(true);
			info.setEllipsize(TruncateAt.END);
			labels.addView(info);
			if (entry.unsupported) {
				final TextView note = text(getString(R.string.replay_not_supported, entry.version), tall ? 26 : 17,
						ERROR);
				note.setSingleLine(true);
				note.setEllipsize(TruncateAt.END);
				labels.addView(note);
			}
			final LayoutParams labelParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			labelParams.leftMargin = px(16);
			labelParams.rightMargin = px(tall ? 0 : 14);
			row.addView(labels, labelParams);

			/* Tablets show the recording date at the row's right edge, phones the length. */
			final String date = tall
					? format.format(new Date(entry.recorded))
					: CampaignChoice.elapsed(entry.length);
			final TextView stamp = text(date, tall ? 30 : 19, playable ? activity.art.text2() : 0xFF808080);
			final LayoutParams stampParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			stampParams.leftMargin = px(12);
			row.addView(stamp, stampParams);

			final float trash = rowH * (tall ? 0.4f : 0.56f);
			final LayoutParams trashParams = new LayoutParams(px(trash), px(trash));
			trashParams.leftMargin = px(20);
			// Each row's trash button asks before deleting that row's own entry.
			row.addView(rowDelete(trash, glue("DELETE") + " " + entry.name, v -> confirmDelete(entry)),
					trashParams);

			// The accessibility description adds the unsupported notice when one applies.
			row.setContentDescription(entry.unsupported
					? entry.name + ", " + getString(R.string.replay_not_supported, entry.version) : entry.name);
			// The tap handler gets the shared rows list so it can unmark every other row.
			onTap(row, false, v -> selectReplay(rows, entry, v));
			// Compared by identity with the entry chosenReplay picked from this same list.
			markRow(row, entry == chosen);
			if (entry == chosen) {
				chosenRow = row;
			}
			rows.add(row);
			list.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, px(rowH)));
		}
		// fillReplays runs only for a non-empty list, so chosenReplay yields an entry and its
		// details are shown as soon as the list loads.
		if (chosenRow != null) {
			reveal(chosenRow);
			showReplayInfo(chosen);
		}
	}

	/**
	 * Marks only the tapped row, saves its file name as the choice, then shows its details;
	 * chosenReplay and the minimap callback read that saved name later.
	 */
	private void selectReplay(List<View> rows, ReplayEntry entry, View row) {
		for (final View other : rows) {
			markRow(other, other == row);
		}
		// apply persists in the background but updates the in-memory preferences at once, so
		// chosenReplay sees the new choice immediately.
		activity.preferences.edit().putString("replay", entry.file.getName()).apply();
		showReplayInfo(entry);
	}

	/**
	 * Asks yes or no; only the yes action deletes the file and rebuilds the page.
	 */
	private void confirmDelete(ReplayEntry entry) {
		if (entry == null) {
			return;
		}
		activity.dialogs.showQuestion(getString(R.string.replay_delete, entry.name), null,
				new CharSequence[] { glueLabel("NO", getString(R.string.game_no)),
						glueLabel("YES", getString(R.string.game_yes)) },
				new Runnable[] { null, () -> {
					// File.delete reports failure by returning false; the failure is logged and
					// the page is still rebuilt.
					if (!entry.file.delete()) {
						Log.w("Zalsalix", "Unable to delete " + entry.file);
					}
					showReplays();
				} });
	}

	/**
	 * Opens a rename dialog with a text field, a live preview of the target file, and Cancel and
	 * OK buttons. OK closes the dialog, then renames at once or after an overwrite question if the
	 * target exists.
	 */
	private void showRenameReplay(ReplayEntry entry) {
		final boolean tall = activity.board.tablet;
		final float w = tall ? 1400 : 1080;
		final float h = tall ? 780 : 404;
		final FrameLayout box = activity.dialogs.dialogBox(w, h);
		// A null box means no dialog is shown and nothing else happens.
		if (box == null) {
			return;
		}
		final float inset = tall ? 80 : 40;
		place(box, text(getString(R.string.replay_rename_title), activity.board.title, activity.art.gold()), inset,
				tall ? 70 : 30, w - inset * 2, -1);
		final EditText name = nameField(tall ? 36 : 26);
		name.setText(entry.name);
		// Puts the cursor after the current name.
		name.setSelection(entry.name.length());
		place(box, name, inset, tall ? 180 : 90, w - inset * 2, tall ? 120 : 96);
		final TextView preview = text("", tall ? 26 : 18, activity.art.text2());
		preview.setSingleLine(true);
		// Truncating at the start keeps the end of the long preview path, the file name, visible.
		preview.setEllipsize(TruncateAt.START);
		place(box, preview, inset, tall ? 316 : 194, w - inset * 2, -1);
		final float btnY = h - (tall ? 72 : 28) - activity.board.buttonH;
		final float btnW = tall ? 400 : 320;
		final GlueButton cancel = button(glueLabel("CANCEL"), activity.board.buttonH,
				activity.board.buttonText, v -> activity.dialogs.closeDialog());
		// Cancel sits left of OK with a 24-unit gap.
		place(box, cancel, w - inset - btnW * 2 - 24, btnY, btnW, activity.board.buttonH);
		final GlueButton apply = button(glueLabel("OK", getString(R.string.game_ok)),
				activity.board.buttonH, activity.board.buttonText, v -> {
					// Trimmed the same way as in update, so the name that enabled OK is the name
					// used.
					final String newName = name.getText().toString().trim();
					activity.dialogs.closeDialog();
					final File target = GameCatalog.replayFile(entry, newName);
					// If the new name maps to the current file, the dialog just closes without
					// renaming.
					if (target.equals(entry.file)) {
						return;
					}
					final Runnable rename = () -> {
						final File renamed = GameCatalog.renameReplay(entry, newName);
						if (renamed != null) {
							// renameReplay returns null on failure; the saved choice moves to the
							// new file only on success, and the page is rebuilt either way.
							activity.preferences.edit().putString("replay", renamed.getName()).apply();
						}
						showReplays();
					};
					// A different existing target prompts first, and only yes runs the rename.
					if (target.exists()) {
						activity.dialogs.showQuestion(
								glue("OVERWRITE_REPLAY_MESSAGE", getString(R.string.replay_overwrite)), null,
								new CharSequence[] { glueLabel("NO", getString(R.string.game_no)),
										glueLabel("YES", getString(R.string.game_yes)) },
								new Runnable[] { null, rename });
					} else {
						rename.run();
					}
				});
		place(box, apply, w - inset - btnW, btnY, btnW, activity.board.buttonH);
		/* Enables OK and previews the target file only for a usable name. */
		final Runnable update = () -> {
			final String newName = name.getText().toString().trim();
			// A name is usable when safeName leaves something and the trimmed text has at most 64
			// characters; for example, 65 characters disables OK and clears the preview.
			final boolean effective = !CSaveStorage.safeName(newName).isEmpty() && newName.length() <= 64;
			apply.setEnabled(effective);
			preview.setText(effective
					? "Replay/" + GameCatalog.replayFile(entry, newName).getName() : "");
		};
		afterTextChanged(name, update);
		// Run once so OK and the preview match the prefilled name before any typing.
		update.run();
		doneTaps(name, apply);
		activity.dialogs.typeInDialog(name);
		activity.dialogs.showKeyboard(name);
	}

	/**
	 * Returns the entry whose file name matches the saved choice, else the first entry, or null
	 * for an empty list; replays must be non-null. For example, a saved name whose file was
	 * deleted falls back to replays.get(0).
	 */
	private ReplayEntry chosenReplay() {
		final String saved = activity.preferences.getString("replay", null);
		for (final ReplayEntry entry : replays) {
			if (entry.file.getName().equals(saved)) {
				return entry;
			}
		}
		return replays.isEmpty() ? null : replays.get(0);
	}

	/**
	 * Clears and refills the detail panel for one entry and sets whether the play button is
	 * enabled. A damaged entry stops after the minimap and a notice, so it gets no facts, players,
	 * tablet rename button or minimap lookup.
	 */
	private void showReplayInfo(ReplayEntry entry) {
		final boolean tall = activity.board.tablet;
		replayInfo.removeAllViews();
		final boolean playable = entry.playable();
		viewReplayButton.setEnabled(playable || entry.canTryAnyway());
		final float pad = activity.board.pageInset;
		// The same x offset as in showReplays, so the panel width matches its frame.
		final float width = activity.board.contentW - (tall ? 1340 : 716);
		final float inner = width - pad * 2;
		final TextView title = text(entry.name, tall ? 44 : 28, activity.art.text());
		title.setGravity(tall ? Gravity.CENTER_HORIZONTAL : Gravity.START);
		title.setSingleLine(true);
		title.setEllipsize(TruncateAt.END);
		float y;

		/* Phones put the rename button in the header beside the title. */
		float minimapY;
		float mapSide;
		float infoWidth;
		float infoX;
		if (tall) {
			place(replayInfo, title, pad, pad, inner, -1);
			// Tablet layout: a centred title, then a 400-unit minimap centred below it with the
			// facts underneath.
			y = minimapY = pad + 76;
			mapSide = 400;
			infoWidth = inner - 24;
			infoX = pad + 12;
		} else {
			title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			final float editW = EDIT_SIZE;
			place(replayInfo, title, pad, pad, inner - editW - 10, EDIT_SIZE);
			place(replayInfo,
					editButton(editW, getString(R.string.replay_rename), v -> showRenameReplay(entry)),
					pad + inner - editW, pad, editW, editW);
			// Phone layout: a 150-unit minimap at the left with the facts beside it, both 62 units
			// below the top inset.
			y = pad + 62;
			minimapY = y;
			mapSide = 150;
			infoX = pad + mapSide + 14;
			infoWidth = inner - mapSide - 14;
		}
		final ImageView minimap = new ImageView(activity);
		minimap.setScaleType(ScaleType.FIT_XY);
		minimap.setBackground(minimapFrame(tall ? 10 : 6));
		final int border = px(tall ? 10 : 6);
		minimap.setPadding(border, border, border, border);
		// A placeholder image shows until the map's own minimap loads.
		minimap.setImageBitmap(activity.art.bitmap("minimap-unknown.png"));
		if (!playable) {
			minimap.setAlpha(0.5f);
		}
		place(replayInfo, minimap, tall ? (width - mapSide) / 2 : pad, minimapY, mapSide, mapSide);
		if (tall) {
			// On tablets the facts start below the minimap; on phones y stays level with its top.
			y = minimapY + mapSide + 32;
		}
		final float textSize = tall ? 30 : 19;
		// Line pitch is 1.6 times the text size, for example 30 * 1.6 = 48 on tablets.
		final float line = textSize * 1.6f;
		if (entry.damaged) {
			place(replayInfo, lines(getString(R.string.replay_damaged), textSize, ERROR, 3), infoX, y, infoWidth,
					-1);
			return;
		}
		if (tall) {
			fact(replayInfo, getString(R.string.replay_map), entry.mapName(), infoX, y, infoWidth, textSize);
			y += line;
		}
		fact(replayInfo, getString(R.string.replay_length), CampaignChoice.elapsed(entry.length), infoX, y,
				infoWidth, textSize);
		y += line;
		final String recorded = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
				.format(new Date(entry.recorded));
		fact(replayInfo, getString(R.string.replay_recorded), recorded, infoX, y, infoWidth, textSize);
		y += line;
		// The version view is kept so it can be recoloured red below.
		final TextView version = fact(replayInfo, getString(R.string.replay_version), entry.version, infoX, y,
				infoWidth, textSize);
		y += line;

		/* An unplayable replay gets its version in red and the reason below it. */
		if (!playable) {
			version.setTextColor(ERROR);
			final String warning;
			// Reasons are checked in order: warcraft, unsupported, other version; otherwise the
			// entry's unplayable value fills the generic message.
			if (entry.warcraft) {
				warning = getString(R.string.replay_warcraft);
			} else if (entry.unsupported) {
				warning = getString(R.string.replay_not_supported, entry.version);
			} else if (entry.otherVersion) {
				warning = glue("REPLAY_CONFIRM_DESC", getString(R.string.replay_other_version));
			} else {
				warning = getString(R.string.replay_unplayable, entry.unplayable);
			}
			// Unsupported replays show only the reason; the others put the REPLAY_CONFIRM question
			// before it.
			final String prompt = entry.unsupported ? warning
					: glue("REPLAY_CONFIRM") + "\n" + warning;
			final View note = lines(prompt, textSize, ERROR, 4);
			place(replayInfo, note, infoX, y + line * 0.3f, infoWidth, -1);
			// Measured at its pixel width to learn the wrapped note's height before placing player
			// rows under it.
			note.measure(MeasureSpec.makeMeasureSpec(px(infoWidth), MeasureSpec.EXACTLY),
					MeasureSpec.UNSPECIFIED);
			y = Math.max(y + line * 3.5f, y + line * 0.6f
					+ note.getMeasuredHeight() * 100f / px(100));
		} else {
			// Playable entries start the player rows below both the facts and the minimap's
			// bottom, plus a 0.3-line gap.
			y = Math.max(y, minimapY + mapSide) + line * 0.3f;
		}

		/* Phones list the players across the full panel width. */
		if (!tall) {
			infoX = pad;
			infoWidth = inner;
		}
		/* Each player row: color square, name and right-aligned race, bounded by the panel height. */
		float rowY = y;
		final float swatch = textSize * 0.8f;
		for (final ReplayPlayer player : entry.players) {
			// Stops once the next row would pass the panel bottom minus pad and a reserve (120 on
			// tablets, which leaves room for the rename button; 4 on phones), so surplus players
			// are left out.
			if (rowY + line > activity.board.contentH - pad - (tall ? 120 : 4)) {
				break;
			}
			final View squareView = new View(activity);
			squareView.setBackgroundColor(
					CustomGame.PLAYER_COLORS[Math.abs(player.color) % CustomGame.PLAYER_COLORS.length]);
			place(replayInfo, squareView, infoX, rowY + (line - swatch) / 2 - textSize * 0.15f, swatch, swatch);
			// A null name marks a computer slot, labelled with its 1-based number, so slot 3 reads
			// as player 4.
			final TextView playerName = text(player.name != null ? player.name
					: getString(R.string.replay_computer) + " ("
							+ glue("PLAYER") + " " + (player.slot + 1) + ")",
					textSize, activity.art.text());
			playerName.setSingleLine(true);
			playerName.setEllipsize(TruncateAt.END);
			// raceIndex 0 has no symbol; index i uses RACE_SYMBOLS[i - 1].
			final boolean symbol = player.raceIndex() > 0;
			// The name gets the left 60% of the width, less room for a race symbol, and the race
			// name the right 40%.
			final float splitWidth = infoWidth * 0.6f;
			place(replayInfo, playerName, infoX + swatch + 14, rowY, splitWidth
					- (symbol ? textSize * 1.5f : 0), -1);
			if (symbol) {
				final float raceSize = textSize * 1.3f;
				final View race = image(SkinArt.RACE_SYMBOLS[player.raceIndex() - 1], ScaleType.FIT_CENTER);
				place(replayInfo, race, infoX + splitWidth - textSize * 1.4f, rowY - textSize * 0.15f,
						raceSize, raceSize);
			}
			final TextView raceName = text(raceName(player), textSize, activity.art.text2());
			raceName.setGravity(Gravity.END);
			place(replayInfo, raceName, infoX + infoWidth * 0.6f, rowY, infoWidth * 0.4f, -1);
			rowY += line;
		}

		/* Tablets put the rename button at the panel's bottom right. */
		if (tall) {
			// Tablets place a rename button at the panel's bottom right, inside the space the
			// player loop reserved.
			final float renameW = 320, renameH = 112;
			final GlueButton rename = button(getString(R.string.replay_rename), renameH,
					activity.board.buttonText, v -> showRenameReplay(entry));
			place(replayInfo, rename, width - pad - renameW,
					activity.board.contentH - pad - renameH, renameW, renameH);
		}
		/*
		 * Swaps in the map's own minimap once its details load, if the page
		 * and the selected replay are still the same.
		 */
		final String mapFile = entry.mapFile;
		// Without a map file, the placeholder minimap stays.
		if (mapFile == null) {
			return;
		}
		final int generation = activity.generation;
		activity.catalog.mapDetails(mapFile, details -> {
			// The minimap is applied only if the page is unchanged, a minimap came back, and the
			// saved choice is still this entry; otherwise a slow answer for an earlier selection
			// would overwrite the current panel.
			if (generation != activity.generation || details == null
					|| details.minimap == null || chosenReplay() != entry) {
				return;
			}
			minimap.setImageBitmap(com.normerel.zalsalix.android.GameCatalog.bitmap(details.minimap));
		});
	}

	private String raceName(ReplayPlayer player) {
		// Takes the first label in the race's row and passes it through glue.
		return glue(CustomGame.RACES[player.raceIndex()][0]);
	}

	private String replayRaces(ReplayEntry entry) {
		// One player gives its race, two give "A vs B", and any other count, zero included, gives
		// the count followed by the lowercased PLAYERS label.
		return entry.players.size() == 1 ? raceName(entry.players.get(0))
				: entry.players.size() == 2 ? raceName(entry.players.get(0)) + " vs "
						+ raceName(entry.players.get(1))
						: entry.players.size() + " " + glue("PLAYERS").toLowerCase(Locale.ROOT);
	}

	private void startReplay() {
		// Handler for the play button: plays the saved choice with code 8, and does nothing before
		// the list loads or when the list is empty.
		final ReplayEntry entry = replays == null ? null : chosenReplay();
		if (entry != null) {
			play(entry, 8);
		}
	}

	/** Plays a replay, asking first when it can only be tried anyway. */
	public void play(ReplayEntry entry, int code) {
		// Playable entries launch directly; try-anyway entries launch with the true flag only
		// after yes; any other entry does nothing.
		if (entry.playable()) {
			activity.launchGame(LaunchRequest.replay(entry), code);
		} else if (entry.canTryAnyway()) {
			activity.dialogs.showQuestion(
					glue("REPLAY_CONFIRM") + "\n"
							+ glue("REPLAY_CONFIRM_DESC", getString(R.string.replay_other_version)), null,
					new CharSequence[] { glueLabel("NO", getString(R.string.game_no)),
							glueLabel("YES", getString(R.string.game_yes)) },
					new Runnable[] { null, () -> activity.launchGame(LaunchRequest.replay(entry, true), code) });
		}
	}
}
