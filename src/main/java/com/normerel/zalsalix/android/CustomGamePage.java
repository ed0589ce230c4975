/*
 * Builds the custom game screen: a scrolling map list on the left, and on the right the chosen
 * map's preview and slot table, with advanced options beside the preview on tablets or in a dialog
 * sheet on phones. showCustom first fetches the map list asynchronously and calls itself again
 * once it arrives. Tapping a row saves its path under "customMap" and calls loadMapDetails, which
 * fills the right pane through fillMapDetails. The lobby object holds the slot types, races,
 * teams, colors and option flags that every dropdown callback reads and writes. Asynchronous
 * results are dropped when activity.generation has moved on, and startCustom saves the lineup
 * before launching.
 */
package com.normerel.zalsalix.android;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.GameCatalog.MapDetails;
import com.normerel.zalsalix.launcher.GameCatalog.MapEntry;
import com.normerel.zalsalix.launcher.GameCatalog.Slot;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.MapListCache;
import com.normerel.zalsalix.launcher.MapSections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Custom game page: map list, the chosen map's details with its slot rows, and the advanced options. */
final class CustomGamePage extends LauncherViews
{
	/** The lobby's chosen options and slots; rebuilt per map. */
	private final CustomGame lobby = new CustomGame();
	/**
	 * Null until the catalog's asynchronous load delivers a list; showCustom treats null as the
	 * signal to load, and forget resets it to force a reload.
	 */
	private List<MapEntry> maps;
	/**
	 * Details of the map whose read last succeeded; null while loading or after a failed read,
	 * which makes startCustom return without doing anything.
	 */
	private MapDetails mapDetails;
	/**
	 * Tablet-only Start action; null on phones, so every use checks for null. It stays disabled
	 * until a map's details have loaded.
	 */
	private LauncherKit.GlueButton customStart;
	/**
	 * Right-hand pane that loadMapDetails and the slot-type callbacks clear and refill.
	 */
	private FrameLayout customRight;

	public CustomGamePage(LauncherActivity activity)
	{
		super(activity);
	}

	/** Drops the cached map list so the next visit reloads it. */
	public void forget()
	{
		maps = null;
	}

	public void showCustom()
	{
		if (maps == null)
		{
			// The returned generation is captured so the callback can tell whether another page
			// has been shown since; if so, the list is ignored rather than painted over the newer
			// page.
			final int gen = loadingPage(3, 5);
			activity.catalog.maps(found ->
			{
				if (gen != activity.generation)
				{
					return;
				}
				if (found == null)
				{
					// A null list means the catalog could not read the maps, so the unreadable
					// page is shown and maps stays null.
					unreadable();
					return;
				}
				maps = found;
				// Re-entering with maps set takes the build branch, so this recursion runs at most
				// once per load.
				showCustom();
			});
			return;
		}
		final LauncherBoard board = activity.board;
		final boolean wide = board.tablet;
		// Reloaded from preferences on every build, so the checkboxes reflect the options last
		// saved by setOption.
		lobby.advanced = advancedOptions();
		final FrameLayout root = activity.homePage.shell(3);
		final float topH = board.fullExtra() + board.contentH;
		final FrameLayout body = content(root, board.fullExtra());
		// Layout units: the list takes 620 on tablets and 420 on phones, and the rows inside it
		// are inset by pad on each side.
		final float listW = wide ? 620 : 420;
		final float pad = board.pageInset;
		final FrameLayout leftPane = framed(body, 0, 0, listW, topH);
		final ViewGroup rows = scrollList(leftPane, pad, pad, listW - 2 * pad, topH - 2 * pad);
		final float rowH = wide ? 112 : 96;
		final String chosen = chosenMap();

		// The import row always comes first, even when there are no maps.
		rows.addView(importRow(listW - 2 * pad, rowH), new LinearLayout.LayoutParams(-1, px(rowH)));
		final List<MapListCache.Skipped> skipped = activity.catalog.skippedMaps();
		final ArrayList<View> rowViews = new ArrayList<>();
		View selected = null;
		// Headings, map files that could not be listed, and maps, in MapSections order
		for (final MapSections.Line line : MapSections.lines(maps, skipped))
		{
			if (line.heading != null)
			{
				rows.addView(headingRow(line.heading, rowH), new LinearLayout.LayoutParams(-1, px(rowH * 0.6f)));
				continue;
			}
			if (line.skipped != null)
			{
				rows.addView(skippedRow(line.skipped, listW - 2 * pad, rowH), new LinearLayout.LayoutParams(-1, px(rowH)));
				continue;
			}
			final MapEntry map = line.map;
			final View div = mapRow(map, listW - 2 * pad, rowH);
			// Selecting a map marks its row, remembers it and loads its details into the right pane
			onTap(div, false, tapped ->
			{
				// Only map rows are in rowViews, so headings, skipped rows and the import row are
				// never marked; exactly the tapped row ends up marked.
				for (final View other : rowViews)
				{
					markRow(other, other == tapped);
				}
				// Saved before loadMapDetails because that method's callback compares the path
				// with chosenMap(), which reads this preference. In the other order the result
				// would be discarded as stale. apply() updates the in-memory value at once.
				activity.preferences.edit().putString("customMap", map.path).apply();
				loadMapDetails(map.path);
			});
			markRow(div, map.path.equals(chosen));
			if (map.path.equals(chosen))
			{
				selected = div;
			}
			rowViews.add(div);
			rows.addView(div, new LinearLayout.LayoutParams(-1, px(rowH)));
		}
		// The "no maps" text appears only when both the list and the skipped files are empty. If
		// maps exist but none was saved, nothing is revealed or selected.
		if (selected != null)
		{
			reveal(selected);
		}
		else if (maps.isEmpty() && skipped.isEmpty())
		{
			place(leftPane, text(getString(R.string.game_no_maps), board.body, activity.art.text2()), pad, pad, listW - 2 * pad, -1);
		}

		// The right pane holds the chosen map's details
		final float rightX = wide ? 656 : 430;
		customRight = new FrameLayout(activity);
		// On tablets the pane is contentH tall, leaving room below for the Start action; on phones
		// it takes the full height topH.
		place(body, customRight, rightX, 0, board.contentW - rightX, wide ? board.contentH : topH);
		// Phones get no shell Start action; fillMapDetails puts a Start button in the preview
		// corner instead.
		customStart = wide ? action(root, 2, glueLabel("KEY_START_GAME"), ignore -> startCustom()) : null;
		if (customStart != null)
		{
			customStart.setEnabled(false);
		}
		activity.setPage(root, 5);
		// Reloads the details of the saved map so a revisit restores the previous selection.
		if (chosen != null)
		{
			loadMapDetails(chosen);
		}
	}

	/** The row that imports a map. */
	private View importRow(final float rowW, final float rowH)
	{
		final LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(px(6), 0, px(8), 0);
		// Caps the content size at 84: a tablet row of 112 gives 96.32, capped to 84, and a phone
		// row of 96 gives 82.56.
		final float fit = Math.min(rowH * 0.86f, 84);
		final String label = getString(R.string.game_import_map);
		final TextView title = text(label, fit * 0.56f, activity.art.gold());
		final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
		tp.leftMargin = px(18);
		row.addView(title, tp);
		row.setContentDescription(label);
		onTap(row, false, ignore -> activity.customContent.chooseMap());
		return row;
	}

	/** One map of the list: kind icon with its player count, its name, and why it can't start if it can't. */
	private View mapRow(final MapEntry map, final float rowW, final float rowH)
	{
		final LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(px(6), 0, px(8), 0);
		final float fit = Math.min(rowH * 0.86f, 84);
		final float iconSize = 0.82f * fit;
		final FrameLayout icon = new FrameLayout(activity);
		// The icon distinguishes melee maps from the others, and the player count is drawn
		// centered on top of it.
		icon.addView(image(map.melee ? "icon-file-melee.png" : "icon-file-ums.png", ImageView.ScaleType.FIT_CENTER),
			new FrameLayout.LayoutParams(-1, -1));
		final TextView players = text(Integer.toString(map.players), 0.5f * iconSize, activity.art.gold());
		players.setGravity(Gravity.CENTER);
		icon.addView(players, new FrameLayout.LayoutParams(-1, -1));
		row.addView(icon, new LinearLayout.LayoutParams(px(iconSize), px(iconSize)));
		CharSequence label = LauncherKit.glueText(map.label);
		// Maps with any issue are greyed and tagged with the reason, but they stay selectable;
		// startCustom refuses to launch them.
		final boolean playable = map.issue == MapIssue.NONE;
		final TextView title = fitWidth(text(label, 0.56f * fit, playable ? activity.art.text() : activity.art.text2()), 0.7f);
		final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
		tp.leftMargin = px(18);
		row.addView(title, tp);
		if (!playable)
		{
			final TextView issue = text("\u00b7 " + issueText(map.issue, true), fit * 0.44f, activity.art.text2());
			final LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, -2);
			ip.leftMargin = px(10);
			row.addView(issue, ip);
			// The visible tag uses issueText with true, and the spoken description uses the form
			// with false. The label becomes a plain string here, which is enough for a content
			// description.
			label = label + ", " + issueText(map.issue, false);
		}
		row.setContentDescription(label);
		return row;
	}

	/** A map file that did not make the list, with the reason. */
	private View skippedRow(final MapListCache.Skipped skipped, final float rowW, final float rowH)
	{
		final LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(px(6), 0, px(8), 0);
		final float fit = Math.min(rowH * 0.86f, 84);
		final String name = MapSections.fileName(skipped.path);
		// UNREADABLE gets its own message; every other problem uses the information message.
		final String problem = getString(skipped.problem == MapListCache.Problem.UNREADABLE
			? R.string.game_map_problem_unreadable : R.string.game_map_problem_information);
		final float iconSize = 0.82f * fit;
		final TextView mark = text("!", 0.5f * iconSize, activity.art.gold());
		mark.setGravity(Gravity.CENTER);
		row.addView(mark, new LinearLayout.LayoutParams(px(iconSize), px(iconSize)));
		final TextView title = fitWidth(text(name + " \u00b7 " + problem, fit * 0.46f, activity.art.text2()), 0.7f);
		// Kept to one line and cut with an ellipsis so long file names cannot change the row
		// height.
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
		tp.leftMargin = px(18);
		row.addView(title, tp);
		row.setContentDescription(name + ", " + problem);
		return row;
	}

	private void loadMapDetails(final String path)
	{
		// Clearing these first means Start does nothing and stays disabled until the new read
		// succeeds.
		mapDetails = null;
		if (customStart != null)
		{
			customStart.setEnabled(false);
		}
		customRight.removeAllViews();
		place(customRight, text(getString(R.string.game_loading_list), activity.board.body, activity.art.text2()), 0, 0, -1, -1);
		// Captures the generation as of this call; the callback compares it with
		// activity.generation.
		final int gen = activity.generation;
		activity.catalog.mapDetails(path, result ->
		{
			if (gen != activity.generation || !path.equals(chosenMap()))
			{
				return; // a stale read must not paint over a newer pick
			}
			customRight.removeAllViews();
			if (result == null)
			{
				place(customRight, text(getString(R.string.game_unreadable), activity.board.body, ERROR), 0, 0, -1, -1);
				return;
			}
			mapDetails = result;
			// chooseSlots sets up the lobby for this map before restoreSlots applies that map's
			// saved lineup on top, keyed by the map path. The value passed is null when nothing
			// was saved.
			lobby.chooseSlots(result);
			// Restore the saved lineup for this map
			lobby.restoreSlots(result, activity.preferences.getString(CustomGame.slotsKey(result.path), null));
			// Start is enabled only after a successful read, so mapDetails is non-null whenever it
			// can be pressed.
			fillMapDetails(result);
			if (customStart != null)
			{
				customStart.setEnabled(true);
			}
		});
	}

	/** The map preview and the slot table, into the right pane. */
	private void fillMapDetails(final MapDetails map)
	{
		final LauncherBoard board = activity.board;
		final boolean wide = board.tablet;
		final float pad = board.pageInset;
		final float previewW = wide ? 1008 : 738;
		final float previewH = wide ? 620 : 120;
		final FrameLayout previewPane = framed(customRight, 0, 0, previewW, previewH);
		// The minimap is a 400 square on tablets; on phones it fills the 120 preview height minus
		// the inset on both sides.
		final float mm = wide ? 400 : previewH - 2 * pad;
		final ImageView minimap = new ImageView(activity);
		minimap.setScaleType(ImageView.ScaleType.FIT_XY);
		minimap.setBackground(minimapFrame(wide ? 8f : 4f));
		final int inset2 = px(wide ? 8 : 4);
		minimap.setPadding(inset2, inset2, inset2, inset2);
		// The map's own minimap, else the bundled unknown-map plate
		minimap.setImageBitmap(map.minimap != null ? GameCatalog.bitmap(map.minimap) : activity.art.bitmap("minimap-unknown.png"));
		minimap.setContentDescription(LauncherKit.glueText(map.name).toString());
		place(previewPane, minimap, pad, pad, mm, mm);
		// Text starts to the right of the minimap, with a gap of 36 on tablets or 14 on phones.
		final float preX = pad + mm + (wide ? 36 : 14);
		final float preW = previewW - preX - pad;
		final CharSequence suggested = glueLabel("COLON_SUGGESTED_PLAYERS");
		final CharSequence mapSize = glueLabel("COLON_MAP_SIZE");
		final CharSequence tileset = glueLabel("COLON_TILESET");
		if (wide)
		{
			final TextView title = text(mapTitle(map), 42, activity.art.text());
			place(previewPane, title, preX, pad, preW, -1);
			final CharSequence[][] facts =
			{
				{ suggested, LauncherKit.glueText(map.suggested) },
				{ mapSize, map.size },
				{ tileset, map.tileset }
			};
			for (int i = 0; i < 3; i++)
			{
				// Fact rows are 46 apart below the 76-tall title; labels take 270 and values start
				// 10 further on.
				final float y = 76 + pad + i * 46;
				place(previewPane, text(facts[i][0], 30, activity.art.gold()), preX, y, 270, -1);
				place(previewPane, fitWidth(text(facts[i][1], 30, activity.art.text()), 0.7f), preX + 270 + 10, y, preW - 270 - 10, -1);
			}
			// With inset p this is p + 234, that is three fact rows (138) plus 20 of spacing below
			// the title.
			final float descY = pad + 76 + 3 * 46 + 20;
			place(previewPane, lines(LauncherKit.glueText(map.description), 27, activity.art.text2(), 6), preX, descY, preW,
				previewH - pad - descY);
			// Placed at 1044 with width 500, so the panel ends at 1544, the same width as the
			// tablet slot pane below.
			addAdvanced(customRight, 1044, 0, 500, 620);
		}
		else
		{
			// Phone: Advanced opens as a sheet; Start sits in the preview's right corner
			final LauncherKit.GlueButton startCorner = button("", mm, 22, ignore -> startCustom());
			startCorner.setTone(2);
			startCorner.setGlyph(2);
			startCorner.setMain(true);
			startCorner.setContentDescription(LauncherKit.glueText(glue("KEY_START_GAME")).toString());
			// Start is a square of side mm at the preview's right edge, Advanced is a 170-wide
			// button 12 to its left, and the title text fills what remains up to 12 before
			// Advanced.
			final float btnX = previewW - pad - mm;
			final float advancedX = btnX - 12 - 170;
			final float btnW = advancedX - 12 - preX;
			place(previewPane, fitWidth(text(mapTitle(map), 28, activity.art.text()), 0.6f), preX, pad - 2, btnW, -1);
			place(previewPane, fitWidth(text(LauncherKit.glueText(map.suggested) + " · " + map.size + " · " + map.tileset, 20,
				activity.art.text()), 0.6f), preX, 44 + pad, btnW, -1);
			place(previewPane, button(getString(R.string.game_advanced), 56, 22, ignore -> showAdvancedSheet()),
				advancedX, mm - 56 - 2 + pad, 170, 56);
			place(previewPane, startCorner, btnX, pad, mm, mm);
		}
		final float slotsY = wide ? 656 : 130;
		final float paneW = wide ? 1544 : 738;
		// The slot pane fills the rest of the page height below the preview, which ends at 620 on
		// tablets and 120 on phones, plus the full-screen extra on phones.
		final float slotsH = (wide ? board.contentH : board.contentH + board.fullExtra()) - slotsY;
		final FrameLayout slotsPane = framed(customRight, 0, slotsY, paneW, slotsH);
		final float rowW = paneW - 2 * pad;

		final float headerH = wide ? 56 : 0; // column titles on the wide grid only
		if (wide)
		{
			final float[] cols = slotColumns(rowW, map);
			final String[] titles =
			{
				glue("PLAYER"), glue("COLON_RACE"), glue("TEAM"), glue("COLOR")
			};
			for (int i = 0; i < 4; i++)
			{
				// Column titles without their colons
				final TextView heading = text(LauncherKit.glueText(titles[i]).toString().replace(":", ""), 28, activity.art.gold());
				// cols holds pairs of left edge and width, so the titles line up with the
				// dropdowns that slotRow places using the same cols.
				place(slotsPane, heading, pad + cols[i * 2] + 8, pad - 4, cols[i * 2 + 1], -1);
			}
		}

		final ViewGroup slotRows = scrollList(slotsPane, pad, pad + headerH, rowW, slotsH - 2 * pad - headerH);

		for (int i = 0; i < map.slots.size(); i++)
		{
			// Slots whose lobby type is -2 get no row. The index i still matches both map.slots
			// and the lobby arrays.
			if (lobby.slotTypes[i] == -2)
			{
				continue;
			}
			slotRows.addView(slotRow(map, i, rowW), new LinearLayout.LayoutParams(-1, px(slotRowH())));
		}
	}

	/** The advanced options panel beside the wide preview, with the observers choice below. */
	private void addAdvanced(final FrameLayout parent, final float x, final float y, final float w, final float h)
	{
		final float pad = activity.board.pageInset;
		final FrameLayout pane = framed(parent, x, y, w, h);
		final TextView title = text(glueLabel("ADVANCED_OPTIONS"), 34, activity.art.gold());
		final float innerW = w - 2 * pad;
		place(pane, title, pad, pad - 4, innerW, -1);
		final CharSequence[] labels = optionLabels();
		final float optionsY = pad + 37;
		for (int i = 0; i < labels.length; i++)
		{
			// OPTION_SHOWN maps the i-th label to its option index, so optionLabels must keep the
			// same order as OPTION_SHOWN.
			final int option = CustomGame.OPTION_SHOWN[i];
			place(pane, checkLine(labels[i], lobby.advanced[option], 94, 27, on -> setOption(option, on)), pad,
				i * 82f + optionsY, innerW, 94);
		}
		// Options sit 82 apart; with the four labels of optionLabels and inset p, the observers
		// heading lands at p + 378.
		final float observersY = labels.length * 82f + (optionsY + 19) - 6;
		place(pane, text(glueLabel("COLON_OBSERVERS"), 27, activity.art.gold()), pad, observersY, innerW, -1);
		place(pane, dropdown(new String[]
		{
			glue("NONE")
		}, 0, true, 80, 33, null), pad, observersY + 40, innerW, 80);
	}

	/** The player count in gold ahead of the map name. */
	private CharSequence mapTitle(final MapDetails map)
	{
		final SpannableStringBuilder title = new SpannableStringBuilder();
		// No count is shown when players is zero or below, so the title is then just the map name.
		final int players = CampaignChoice.players(map);
		if (players > 0)
		{
			// The exclusive span colors only the digits; the name appended after stays in the
			// default color.
			title.append(Integer.toString(players), new ForegroundColorSpan(activity.art.gold()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
				.append(' ');
		}
		return title.append(LauncherKit.glueText(map.name));
	}

	/** Height of one slot row. */
	private float slotRowH()
	{
		// Tablet rows are 154 tall with 130-tall dropdowns at the top; phone rows are 96 with
		// 88-tall dropdowns centered, giving a top offset of (96 - 88) / 2 = 4.
		return activity.board.tablet ? 154 : 96;
	}

	/** One slot row: type, race, team and color dropdowns. */
	private View slotRow(final MapDetails map, final int slot, final float rowW)
	{
		final boolean wide = activity.board.tablet;
		final Slot def = map.slots.get(slot);
		final float rowH = slotRowH();
		final float boxH = wide ? 130 : 88;
		final float textSize = wide ? 38 : 22;
		final float[] cols = slotColumns(rowW, map);
		final FrameLayout row = new FrameLayout(activity);
		// The dropdowns sit at the top of the row on the wide grid and are centered on the phone
		final float cellTop = wide ? 0 : (rowH - boxH) / 2f;
		final boolean editable = !CustomGame.fixedSlots(map);
		CustomGame lobby = this.lobby;
		// A slot of type -1 shows only the current profile name, in a single-entry dropdown.
		if (lobby.slotTypes[slot] == -1)
		{
			place(row, dropdown(new String[]
			{
				GameCatalog.currentProfile(activity)
			}, 0, true, boxH, textSize, null), cols[0], cellTop, cols[1], boxH);
		}
		else
		{
			final boolean takeable = lobby.canTake(map, slot);
			final String[] types = glueList(CustomGame.SLOT_TYPES, 1);
			// When the slot can be taken, the profile name is appended past the last slot type, so
			// any pick at index types.length or beyond means "take this slot".
			final String[] offered = takeable ? Arrays.copyOf(types, types.length + 1) : types;
			if (takeable)
			{
				offered[types.length] = GameCatalog.currentProfile(activity);
			}
			place(row, dropdown(offered, lobby.slotTypes[slot], CustomGame.typeEditable(map, slot), boxH, textSize, picked ->
			{
				if (picked >= types.length)
				{
					lobby.take(map, slot);
					customRight.removeAllViews();
					// Taking a slot can change other rows, so the whole right pane is rebuilt; the
					// race, team and color pickers only store their values.
					fillMapDetails(map);
				}
				else if (lobby.setType(map, slot, picked))
				{
					// A changed type can change other rows; rebuild the details
					customRight.removeAllViews();
					fillMapDetails(map);
				}
			}), cols[0], cellTop, cols[1], boxH);
		}

		place(row, dropdown(glueList(CustomGame.RACES, 0), lobby.slotRaces[slot],
			CustomGame.raceEditable(map, slot), boxH, textSize, picked -> lobby.slotRaces[slot] = picked), cols[2], cellTop, cols[3],
			boxH);

		final String[] forces = teamNames(map);
		final int force = lobby.slotTeams[slot];
		// A negative team falls back to the map's default, and the result is clamped to the last
		// force. For example, a saved team 6 with 4 forces shows index 3.
		place(row, dropdown(forces, Math.min(force < 0 ? CustomGame.defaultTeam(map, slot) : force, forces.length - 1), editable,
			boxH, textSize, picked -> lobby.slotTeams[slot] = picked), cols[4], cellTop, cols[5], boxH);

		// Taken colors are passed as a supplier, so the dropdown queries the other slots when it
		// asks rather than when the row is built.
		place(row, dropdown(glueList(CustomGame.COLOR_NAMES, 0), lobby.colorOf(map, slot), editable, boxH, textSize,
			picked -> lobby.slotColors[slot] = picked, CustomGame.PLAYER_COLORS,
			() -> lobby.takenColors(map, slot)), cols[6], cellTop, cols[7], boxH);
		return row;
	}

	/** The advanced options as a two-column sheet. */
	private void showAdvancedSheet()
	{
		final FrameLayout sheet = activity.dialogs.dialogBox(1120, 600);
		// Without a dialog box nothing is shown.
		if (sheet == null)
		{
			return;
		}
		place(sheet, text(glueLabel("ADVANCED_OPTIONS"), 30, activity.art.gold()), 48, 40, 1024, -1);
		final CharSequence[] labels = optionLabels();
		for (int i = 0; i < labels.length; i++)
		{
			final int index = i;
			// Two columns: even options go to x 48 and odd ones to x 568, with each pair one row
			// of 96 lower, starting at y 102. The copy in index is needed because the lambda
			// cannot capture the loop variable.
			place(sheet, checkLine(labels[i], lobby.advanced[CustomGame.OPTION_SHOWN[i]], 96, 24,
				on -> setOption(CustomGame.OPTION_SHOWN[index], on)), 48 + (i % 2) * 520f, 102 + (i / 2) * 96f, 504, 96);
		}
		place(sheet, button(glueLabel("OK", getString(R.string.game_ok)), 96, 30, ignore -> activity.dialogs.closeDialog()),
			768, 472, 320, 96);
	}

	/** Left edges and widths of the player, race, team and color columns. */
	private float[] slotColumns(final float rowW, final MapDetails map)
	{
		final boolean wide = activity.board.tablet;
		final float gap = wide ? 16 : 6;
		final float player = 0.34f * rowW;
		final float race = (wide ? 0.22f : 0.26f) * rowW;
		final float team = (wide ? 0.24f : 0.21f) * rowW;
		final String[] teamLabels = teamNames(map);
		int widest = 0;
		for (final String force : teamLabels)
		{
			widest = Math.max(widest, force.length());
		}
		final float colorW = wide ? 130 : 88;
		// The color cell's horizontal padding depends on the reforged art style, with 4 more added
		// in either case.
		final float colorPadX = (activity.art.reforged() ? Math.max(8f, colorW * 0.3f) : Math.max(4f, 0.22f * colorW)) + 4;
		// The team column grows to fit the longest team name, within a share of the row
		final float teamW = Math.min(Math.max(team,
			widest * 0.42f * (wide ? 38 : 22) + (Math.max(colorPadX, Math.min(colorW, 72) * 0.8f) + colorPadX)), 0.36f * rowW);
		// Any widening of the team column is taken equally from the player and race columns.
		final float shift = (teamW - team) / 2;
		final float valueLeft = player - shift;
		final float raceLeft = race - shift;
		final float gaps = 3 * gap;

		// Since free is what remains, the widths plus the three gaps add up to exactly rowW. In
		// the example, free is 22, giving widths 349.9, 226.6, 245.5 and 130 at left edges 0,
		// 365.9, 608.5 and 870.
		final float free = rowW - valueLeft - raceLeft - teamW - gaps - colorW;
		final float valueW = 0.45f * free + valueLeft;
		final float raceW = 0.3f * free + raceLeft;
		final float teamWf = free * 0.25f + teamW;
		final float raceEnd = valueW + raceW;
		return new float[]
		{
			0, valueW, valueW + gap, raceW, gap * 2 + raceEnd, teamWf, raceEnd + teamWf + gaps, colorW
		};
	}

	private String[] teamNames(final MapDetails map)
	{
		// Custom force names are used only when the map defines at least one; otherwise teams are
		// numbered 1 up to the slot count.
		if (map.customForces && !map.forces.isEmpty())
		{
			final String[] names = new String[map.forces.size()];
			for (int i = 0; i < names.length; i++)
			{
				names[i] = LauncherKit.glueText(map.forces.get(i)).toString();
			}
			return names;
		}
		final String[] names = new String[map.slots.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = Integer.toString(i + 1);
		}
		return names;
	}

	/** Saves the lineup and launches the chosen map, or says why it can't start. */
	private void startCustom()
	{
		if (mapDetails == null)
		{
			return;
		}
		// A map with an issue is refused with a message, using the same issue text as the list's
		// spoken description.
		if (mapDetails.issue != MapIssue.NONE)
		{
			activity.dialogs.showMessage(getString(R.string.game_not_started), issueText(mapDetails.issue, false));
			return;
		}
		// The race and this map's lineup are saved before launching so restoreSlots can bring the
		// lineup back on the next visit.
		activity.preferences.edit().putInt("launchRace", lobby.playerRace())
			.putString(CustomGame.slotsKey(mapDetails.path), lobby.slotsState()).apply();
		activity.launchGame(lobby.request(mapDetails), 5);
	}

	/** Labels of the shown advanced options. */
	private CharSequence[] optionLabels()
	{
		return new CharSequence[]
		{
			glueLabel("LOCK_TEAMS"),
			glueLabel("FULL_SHARED_UNIT_CONTROL", getString(R.string.game_shared_control)), glueLabel("RANDOM_RACES"),
			glueLabel("RANDOM_HERO")
		};
	}

	private void setOption(final int bit, final boolean on)
	{
		// lobby.setOption returns the encoded option set, which is saved so advancedOptions can
		// decode it on the next build.
		activity.preferences.edit().putString("customOptions", lobby.setOption(bit, on)).apply();
	}

	/** The saved advanced options. */
	private boolean[] advancedOptions()
	{
		return CustomGame.advancedOptions(activity.preferences.getString("customOptions", null));
	}

	/** The saved custom game map, checked against the map list. */
	private String chosenMap()
	{
		return CampaignChoice.chosenMap(activity.preferences.getString("customMap", null), maps);
	}
}
