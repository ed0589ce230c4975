/*
 * Builds and rebuilds the Hotkeys part of Settings from a HotkeyCatalog and binds keys to commands
 * through a KeyEditor. addTo must run first because it creates the holder that build, fill and
 * handleKey draw into. The catalog and icons arrive through callbacks from GameCatalog, which
 * store results and call build when the page is on screen. Every selection change sets the race,
 * unit, card, command or capturing field and calls build, which clears the holder and draws it
 * again from those fields. handleKey receives key events from outside, binds the pressed key
 * through the editor and rebuilds.
 */
package com.normerel.zalsalix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.CustomKeys;
import com.normerel.zalsalix.launcher.GlueText;
import com.normerel.zalsalix.launcher.HotkeyCatalog;
import com.normerel.zalsalix.launcher.KeyEditor;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.LauncherStore;
import com.normerel.zalsalix.util.ArgbImage;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Hotkeys section of Settings: race tabs, unit grid, the command card and
 * the selected command's edit panel. Bindings are edited through KeyEditor on
 * CustomKeys.txt.
 */
final class HotkeyEditorPage extends LauncherViews {
	/** Gold ring marking the selected command. */
	private static final int GOLD_OUTLINE = 0xFFFCD312;
	/**
	 * Colour for key text and badges of commands in the set that keys.conflicts returns for the
	 * shown card.
	 */
	private static final int CONFLICT = 0xFFFF6A5A;

	/** Labels handed to the catalog, looked up as controls_ strings. */
	private static final String[] WORDS = {"shared_units", "shared_structures", "card_commands", "card_siege",
			"card_construction", "card_build", "card_learn"};

	/**
	 * Supplies the row, radioRow and stringId helpers that this page draws with.
	 */
	private final OptionsPage options;
	/**
	 * Icon bitmaps by icon name, filled by the icon callbacks and cleared when the catalog
	 * changes.
	 */
	private final Map<String, Bitmap> icons = new HashMap<>();
	/**
	 * Icon names already requested from the current catalog, whether or not they came back, so
	 * each name is requested at most once until the catalog changes.
	 */
	private final Set<String> asked = new HashSet<>();
	/**
	 * Race names whose icons were already prefetched; a null race name is stored as "".
	 */
	private final Set<String> prefetched = new HashSet<>();
	/**
	 * Catalog the held data came from; callbacks compare against it and drop answers that belong
	 * to a replaced catalog.
	 */
	private GameCatalog source;

	/**
	 * Null until the hotkeys request answers with a catalog; fill draws a placeholder row while it
	 * is null.
	 */
	private HotkeyCatalog hotkeys;
	/** Set when there is no catalog or it yielded no hotkeys. */
	private boolean unreadable;

	/**
	 * Opened lazily by editor() and set to null on every addTo, so each visit opens the bindings
	 * file again.
	 */
	private KeyEditor editor;
	private LinearLayout holder;
	/**
	 * Indices into the race list, the unit list and the card list. fill clamps each one before
	 * use, so a stale index from an earlier catalog cannot go out of range.
	 */
	private int race;
	private int unit;
	private int card;
	/**
	 * Id of the selected command. commandCard replaces it with the first command when the id is
	 * not on the shown card.
	 */
	private String command;
	/** Association id of the button waiting for its key; null = not capturing. */
	private String capturing;
	/**
	 * True while a hotkeys request is outstanding, so repeated rebuilds do not send duplicate
	 * requests.
	 */
	private boolean reading;

	HotkeyEditorPage(LauncherActivity activity, OptionsPage options) {
		super(activity);
		this.options = options;
	}

	/**
	 * Opens CustomKeys.txt in the app's files directory together with the engine preference store.
	 */
	private KeyEditor editor() {
		if (editor == null) {
			editor = KeyEditor.open(new File(activity.getFilesDir(), "CustomKeys.txt"),
					new AndroidStore(activity.getSharedPreferences("WarsmashWC3Engine", Activity.MODE_PRIVATE)));
		}
		return editor;
	}

	/** Adds the section title and the rebuilt holder to the Settings page. */
	void addTo(LinearLayout rows) {
		// Capture is cancelled on every visit. Cached catalog data is kept unless activity.catalog
		// is a different object from the one it came from.
		LauncherBoard board = activity.board;
		capturing = null;
		if (source != activity.catalog) {
			source = activity.catalog;
			hotkeys = null;
			reading = false;
			unreadable = false;
			icons.clear();
			asked.clear();
			prefetched.clear();
		}
		// Dropping the editor makes editor() open the file again with the next fill.
		editor = null;
		FrameLayout title = options.row(rows);
		TextView name = text(getString(R.string.controls_hotkeys), board.body, activity.art.gold());
		name.setGravity(Gravity.CENTER_VERTICAL);
		place(title, name, board.labelX, 0, board.contentW - board.pageFrame * 2 - board.labelX, board.rowH);
		holder = new LinearLayout(activity);
		holder.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height set by the rows inside.
		rows.addView(holder, new LinearLayout.LayoutParams(-1, -2));
		build();
	}

	/**
	 * Guards the async callbacks: they rebuild only while the holder is attached and
	 * activity.shown is 1.
	 */
	private boolean current() {
		return holder != null && activity.shown == 1 && holder.isAttachedToWindow();
	}

	/**
	 * The holder sits in the rows layout, and that layout's parent may be the ScrollView, so the
	 * scroll offset is read two levels up.
	 */
	private void build() {
		ScrollView scroll = holder.getParent() != null && holder.getParent().getParent() instanceof ScrollView
				? (ScrollView) holder.getParent().getParent() : null;
		int y = scroll != null ? scroll.getScrollY() : 0;
		holder.removeAllViews();
		fill();
		if (scroll != null) {
			final ScrollView s = scroll;
			final int target = y;
			// Re-laying out the removed rows resets the offset; put it back.
			scroll.post(() -> s.scrollTo(0, target));
		}
	}

	/**
	 * Without hotkeys it shows a loading or unreadable note and calls load. Otherwise it draws the
	 * layout choice, the reset row, the race tabs, the unit grid, the card tabs and the command
	 * card, in that order.
	 */
	private void fill() {
		LauncherBoard board = activity.board;
		if (hotkeys == null) {
			FrameLayout row = options.row(holder);
			TextView note = text(getString(unreadable ? R.string.game_unreadable : R.string.game_loading_list),
					board.body, unreadable ? ERROR : activity.art.text2());
			note.setGravity(Gravity.CENTER_VERTICAL);
			place(row, note, board.labelX, 0, board.contentW - board.pageFrame * 2 - board.labelX, board.rowH);
			load();
			return;
		}
		final KeyEditor keys = editor();
		options.radioRow(holder, R.string.controls_layout,
				new String[]{getString(R.string.controls_classic), getString(R.string.controls_grid)}, null,
				keys.keys().grid() ? 1 : 0, choice -> {
			// Writes the grid choice to the engine store, then rebuilds, because the grid option
			// can move commands to other slots.
			keys.setGrid(choice == 1, engineStore());
			capturing = null;
			build();
		}, null, getString(R.string.controls_layout_tip));
		resetRow(keys);

		List<HotkeyCatalog.Race> races = hotkeys.races;
		// Clamps a stale index into range; with 3 races, a saved race of 5 becomes 2.
		race = Math.max(0, Math.min(races.size() - 1, race));
		raceRow(races);
		HotkeyCatalog.Race selected = races.get(race);
		// A race with no units shows only its tabs, so the unit, card and command fields are left
		// as they were.
		if (selected.units.isEmpty()) {
			return;
		}
		unit = Math.max(0, Math.min(selected.units.size() - 1, unit));
		unitGrid(selected);
		HotkeyCatalog.Unit chosen = selected.units.get(unit);
		card = Math.max(0, Math.min(chosen.cards.size() - 1, card));
		// Tabs are drawn only when a unit has more than one card; card 0 is still used when there
		// is one.
		if (chosen.cards.size() > 1) {
			cardTabs(chosen);
		}
		HotkeyCatalog.Card onCard = chosen.cards.get(card);
		commandCard(keys, onCard);
		// Icons are requested after drawing. Cells whose bitmap has not come yet show a dark frame
		// until the callback rebuilds.
		requestIcons(selected);
	}

	private LauncherStore engineStore() {
		// Opens the same preference file that the editor's store uses.
		return new AndroidStore(activity.getSharedPreferences("WarsmashWC3Engine", Activity.MODE_PRIVATE));
	}

	private void load() {
		// A missing catalog marks the page unreadable. Only an addTo that sees a different catalog
		// clears that flag.
		if (activity.catalog == null) {
			unreadable = true;
		}
		if (reading || unreadable) {
			return;
		}
		reading = true;
		// Maps each WORDS key to its controls_ string, or to the raw key when no such resource
		// exists.
		java.util.Map<String, String> words = new java.util.HashMap<>();
		for (String key : WORDS) {
			int resource = options.stringId("controls_" + key);
			words.put(key, resource != 0 ? getString(resource) : key);
		}
		final GameCatalog asking = activity.catalog;
		activity.catalog.hotkeys(words, result -> {
			// Cleared before the catalog check so that a later addTo can ask again even when
			// this answer is discarded.
			reading = false;
			if (asking != source) {
				return;
			}
			hotkeys = result;
			// A null result counts as unreadable, so fill shows the error note and does not
			// request again.
			unreadable = result == null;
			if (current()) {
				build();
			}
		});
	}

	/**
	 * Collects the unit and command icons of the shown race that have not been requested yet. When
	 * there are none, it moves on to prefetching another race.
	 */
	private void requestIcons(HotkeyCatalog.Race selected) {
		Set<String> missing = new HashSet<>();
		for (HotkeyCatalog.Unit unit : selected.units) {
			want(missing, unit.icon);
			for (HotkeyCatalog.Card card : unit.cards) {
				for (HotkeyCatalog.Command command : card.commands) {
					want(missing, command.icon);
				}
			}
		}
		if (activity.catalog == null) {
			return;
		}
		if (missing.isEmpty()) {
			prefetchOthers(selected);
			return;
		}
		// Names are marked as asked before the answer arrives, so rebuilds during the request do
		// not ask for them again.
		asked.addAll(missing);
		final GameCatalog asking = activity.catalog;
		activity.catalog.icons(missing, found -> {
			// A null map or an answer for a replaced catalog is dropped. Its names stay in asked
			// and are not requested again.
			if (found == null || asking != source) {
				return;
			}
			for (Map.Entry<String, ArgbImage> entry : found.entrySet()) {
				icons.put(entry.getKey(), GameCatalog.bitmap(entry.getValue()));
			}
			if (current()) {
				build();
			}
		});
	}

	/**
	 * Once the shown race has its icons, fetches the missing icons of one other
	 * race in the background so a switch usually finds them ready.
	 */
	private void prefetchOthers(HotkeyCatalog.Race shown) {
		// Sends at most one request per call. Its callback rebuilds, which reaches this method
		// again and moves on to the next race. With races A, B and C and A shown, B is fetched
		// after one rebuild and C after the next.
		for (HotkeyCatalog.Race other : hotkeys.races) {
			// Set.add returns false for a race already handled, so every race is tried once per
			// catalog even when nothing was missing.
			if (other == shown || !prefetched.add(other.name != null ? other.name : "")) {
				continue;
			}
			Set<String> missing = new HashSet<>();
			for (HotkeyCatalog.Unit unit : other.units) {
				want(missing, unit.icon);
				for (HotkeyCatalog.Card card : unit.cards) {
					for (HotkeyCatalog.Command command : card.commands) {
						want(missing, command.icon);
					}
				}
			}
			if (missing.isEmpty()) {
				continue;
			}
			asked.addAll(missing);
			final GameCatalog asking = activity.catalog;
			activity.catalog.icons(missing, found -> {
				if (found == null || asking != source) {
					return;
				}
				for (Map.Entry<String, ArgbImage> entry : found.entrySet()) {
					icons.put(entry.getKey(), GameCatalog.bitmap(entry.getValue()));
				}
				if (current()) {
					build();
				}
			});
			return;
		}
	}

	/**
	 * Skips null icons and names already requested; the set removes duplicates within one batch.
	 */
	private void want(Set<String> missing, String icon) {
		if (icon != null && !asked.contains(icon)) {
			missing.add(icon);
		}
	}

	/**
	 * A full-width reset button, enabled only when a binding differs from its default. It asks for
	 * confirmation: NO has no action and YES resets.
	 */
	private void resetRow(KeyEditor keys) {
		LauncherBoard board = activity.board;
		FrameLayout row = options.row(holder);
		float width = board.tablet ? 640 : 400;
		float height = board.tablet ? 112 : 80;
		LauncherKit.GlueButton reset = button(getString(R.string.controls_reset), height, board.tablet ? 36 : 26, v ->
				activity.dialogs.showQuestion(getString(R.string.controls_reset_ask),
						getString(R.string.controls_reset_line),
						new CharSequence[]{
								glueLabel("NO", getString(R.string.game_no)),
								glueLabel("YES", getString(R.string.game_yes))},
						new Runnable[]{null, () -> {
							// The YES action cancels capture before resetting, so a pending
							// capture cannot bind to a command after the reset.
							capturing = null;
							if (!keys.resetAll()) {
								// Tell the player the reset could not be saved.
								activity.dialogs.showMessage(getString(R.string.controls_hotkeys),
										getString(R.string.controls_unsaved));
							}
							if (current()) {
								build();
							}
						}}, activity.art.bitmap("dialog-question.png")));
		reset.setEnabled(keys.anyChanged());
		place(row, reset, board.labelX, (board.rowH - height) / 2, width, height);
	}

	/**
	 * Adds a full-width row of fixed height to the holder, with the height converted by px.
	 */
	private FrameLayout frame(float height) {
		FrameLayout frame = new FrameLayout(activity);
		holder.addView(frame, new LinearLayout.LayoutParams(-1, px(height)));
		return frame;
	}

	private void raceRow(List<HotkeyCatalog.Race> races) {
		LauncherBoard board = activity.board;
		float height = board.tablet ? 96 : 68;
		float spacing = board.tablet ? 20 : 10;
		FrameLayout row = frame(height + (board.tablet ? 40 : 20));
		// The race buttons share the usable width equally. With 1000 usable, 3 races and spacing
		// 10, each is (1000 - 20) / 3, about 326.7 wide.
		float width = (board.contentW - board.pageFrame * 2 - board.labelX * 2 - spacing * (races.size() - 1)) / races.size();
		for (int index = 0; index < races.size(); index++) {
			final int pick = index;
			String name = races.get(index).name;
			// A race with a null name gets the common label.
			LauncherKit.GlueButton button = button(name != null ? glue(name) : getString(R.string.controls_common), height,
					board.tablet ? 32 : 22, v -> {
						// Tapping the race already shown does nothing. Another race resets the
						// unit, card and command, so the indices from the old race are not reused.
						if (pick != race) {
							race = pick;
							unit = 0;
							card = 0;
							command = null;
							capturing = null;
							build();
						}
					});
			button.setSelected(index == race);
			place(row, button, board.labelX + index * (width + spacing), 0, width, height);
		}
	}

	private void unitGrid(HotkeyCatalog.Race selected) {
		LauncherBoard board = activity.board;
		float tile = board.tablet ? 260 : 150;
		float rowHeight = board.tablet ? 250 : 128;
		float icon = board.tablet ? 150 : 72;
		float usable = board.contentW - board.pageFrame * 2 - board.labelX * 2;
		// Fits as many tiles as the width allows, at least one. The leftover is spread out: 700
		// usable over 150-wide tiles gives 4 per row, each cell 175.
		int perRow = Math.max(1, (int) (usable / tile));
		float cell = usable / perRow;
		FrameLayout row = null;
		for (int index = 0; index < selected.units.size(); index++) {
			// A new row frame starts at every multiple of perRow.
			if (index % perRow == 0) {
				row = frame(rowHeight);
			}
			HotkeyCatalog.Unit start = selected.units.get(index);
			final int pick = index;
			FrameLayout tileView = new FrameLayout(activity);
			markRow(tileView, index == unit);
			View face = picture(start.icon);
			// The icon is centred horizontally in the cell, 6% of the row height from the top.
			place(tileView, face, (cell - icon) / 2, rowHeight * 0.06f, icon, icon);
			TextView name = text(start.name, board.small, index == unit ? activity.art.gold() : activity.art.text());
			name.setGravity(Gravity.CENTER);
			place(tileView, name, 4, rowHeight * 0.06f + icon + rowHeight * 0.04f, cell - 8, board.small * 1.6f);
			onTap(tileView, false, v -> {
				if (pick != unit) {
					unit = pick;
					card = 0;
					command = null;
					capturing = null;
					build();
				}
			});
			tileView.setContentDescription(start.name);
			place(row, tileView, board.labelX + index % perRow * cell, 0, cell, rowHeight);
		}
	}

	/** An icon from the cache, or a neutral frame when it has not arrived. */
	private View picture(String icon) {
		ImageView view = new ImageView(activity);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap image = icon == null ? null : icons.get(icon);
		if (image != null) {
			view.setImageBitmap(image);
		} else {
			view.setBackground(new ColorDrawable(0xFF0C0C0C));
		}
		return view;
	}

	private void cardTabs(HotkeyCatalog.Unit start) {
		LauncherBoard board = activity.board;
		float height = board.tablet ? 88 : 60;
		float spacing = board.tablet ? 20 : 10;
		FrameLayout row = frame(height + (board.tablet ? 30 : 14));
		// Card tabs share the width like the race tabs but are capped at 480 on tablets and 260
		// otherwise.
		float width = Math.min(board.tablet ? 480 : 260,
				(board.contentW - board.pageFrame * 2 - board.labelX * 2 - spacing * (start.cards.size() - 1)) / start.cards.size());
		for (int index = 0; index < start.cards.size(); index++) {
			final int pick = index;
			LauncherKit.GlueButton button = button(start.cards.get(index).name, height, board.tablet ? 30 : 20, v -> {
				if (pick != card) {
					card = pick;
					command = null;
					capturing = null;
					build();
				}
			});
			button.setSelected(index == card);
			place(row, button, board.labelX + index * (width + spacing), 0, width, height);
		}
	}

	/**
	 * Draws a 4 by 3 slot grid with the commands placed by their x and y. Commands with a negative
	 * x go to a row under the grid. The selected command's details panel goes to the right and its
	 * help text below.
	 */
	private void commandCard(KeyEditor keys, HotkeyCatalog.Card onCard) {
		LauncherBoard board = activity.board;
		float square = board.tablet ? 220 : 96;
		float gap = board.tablet ? 14 : 8;
		float gridWidth = square * 4 + gap * 3;
		float gridHeight = square * 3 + gap * 2;
		Set<String> conflicting = keys.conflicts(onCard);

		HotkeyCatalog.Command target = null;
		// With duplicate ids, the last match wins.
		for (HotkeyCatalog.Command found : onCard.commands) {
			if (found.id().equals(command)) {
				target = found;
			}
		}
		// Stores the chosen id so later key presses and restores apply to the command shown as
		// selected.
		if (target == null && !onCard.commands.isEmpty()) {
			target = onCard.commands.get(0); // first open has something to edit
			command = target.id();
		}

		boolean spare = hasOff(onCard);
		// Extra height is added only when at least one command sits off the grid.
		FrameLayout area = frame(gridHeight + (board.tablet ? 40 : 20) + (spare ? square * 0.6f + gap * 2 : 0));
		float top = board.tablet ? 10 : 6;

		// Black backing behind the slot grid.
		FrameLayout slots = new FrameLayout(activity);
		slots.setBackground(new ColorDrawable(0xFF000000));
		place(area, slots, board.labelX - 8, top - 8, gridWidth + 16, gridHeight + 16);
		// The 12 empty slots are drawn first, so command cells placed afterwards sit on top of
		// them.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 4; column++) {
				View empty = new View(activity);
				empty.setBackground(outline(0xFF0C0C0C, 0xFF222222, 2));
				place(area, empty, board.labelX + column * (square + gap), top + row * (square + gap), square, square);
			}
		}
		// Commands without a grid position sit in a smaller row below the grid.
		float offX = board.labelX;
		float offSize = square * 0.6f;
		for (HotkeyCatalog.Command command : onCard.commands) {
			boolean off = command.x < 0;
			float size = off ? offSize : square;
			float x = off ? offX : board.labelX + command.x * (square + gap);
			// Example: with square 96 and gap 8, off-grid cells are 57.6 wide and each next one
			// starts 65.6 to the right.
			float y = off ? top + gridHeight + gap * 2 : top + command.y * (square + gap);
			if (off) {
				offX += offSize + gap;
			}
			// Compared by reference, so only the exact target object gets the ring.
			boolean selected = command == target;
			place(area, commandCell(keys, command, size, selected, conflicting.contains(command.id())), x, y, size, size);
		}
		if (target == null) {
			return;
		}

		// Details of the selected command, to the grid's right.
		float panelX = board.labelX + gridWidth + (board.tablet ? 60 : 30);
		float panelWidth = board.contentW - board.pageFrame * 2 - panelX - board.labelX;
		boolean listening = target.id().equals(capturing);
		boolean clashing = conflicting.contains(target.id());

		TextView name = text(commandName(target), board.body * 1.15f, activity.art.gold());
		name.setGravity(Gravity.CENTER_VERTICAL);
		place(area, name, panelX, top, panelWidth, board.body * 1.9f);

		float keyHeight = board.tablet ? 130 : 76;
		float keyWidth = board.tablet ? 340 : 190;
		float keyY = top + board.body * 1.9f + (board.tablet ? 16 : 8);
		// While capturing it shows a prompt at body size. Otherwise it shows the bound key at
		// title size. A conflict colour overrides both, white marks capturing, and gold is used
		// otherwise.
		TextView key = text(listening ? getString(R.string.controls_press)
						: CustomKeys.shown(keys.keyOf(target)),
				listening ? board.body : board.title,
				clashing ? CONFLICT : (listening ? 0xFFFFFFFF : activity.art.gold()));
		key.setGravity(Gravity.CENTER);
		key.setBackground(listening ? editFrameWaiting() : editFrame(board.tablet ? 14 : 8));
		final HotkeyCatalog.Command pick = target;
		onTap(key, false, v -> {
			// Tapping the key box arms capture for this command, or disarms it when it is already
			// armed.
			capturing = pick.id().equals(capturing) ? null : pick.id();
			build();
		});
		key.setContentDescription(getString(R.string.controls_key));
		key.setOnLongClickListener(v -> {
			showHint(key, getString(R.string.controls_tap_hint));
			return true;
		});
		place(area, key, panelX, keyY, keyWidth, keyHeight);

		float restoreWidth = board.tablet ? 480 : 270;
		// Restore is enabled only when this command's key differs from its default.
		boolean moved = keys.changed(target);
		LauncherKit.GlueButton restore = button(getString(R.string.controls_default_key,
				CustomKeys.shown(keys.defaultKeyOf(target))),
				keyHeight * 0.8f, board.tablet ? 34 : 22, v -> {
			capturing = null;
			if (!keys.restore(pick)) {
				activity.dialogs.showMessage(getString(R.string.controls_hotkeys),
						getString(R.string.controls_unsaved));
			}
			build();
		});
		restore.setEnabled(moved);
		place(area, restore, panelX + keyWidth + (board.tablet ? 30 : 16), keyY + keyHeight * 0.1f,
				restoreWidth, keyHeight * 0.8f);

		LinearLayout help = new LinearLayout(activity);
		help.setOrientation(LinearLayout.VERTICAL);
		help.setPadding(px(board.labelX), px(board.tablet ? 20 : 8), px(board.labelX),
				px(board.tablet ? 24 : 12));
		// The tip is filled in with the command's current key, and any %d is shown as 1.
		String tip = GlueText.plain(CustomKeys.titled(target.tip, target.dataKey, keys.keyOf(target)))
				.replace("%d", "1");
		help.addView(lines(tip, board.body, -1, 2), new LinearLayout.LayoutParams(-1, -2));
		if (!target.text.isEmpty()) {
			LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(-1, -2);
			body.topMargin = px(board.tablet ? 12 : 6);
			help.addView(lines(GlueText.plain(target.text), board.small, 0xFFE8E0C8,
					board.tablet ? 8 : 5), body);
		}
		if (!conflicting.isEmpty()) {
			// A LinkedHashMap keeps the card order while it groups the conflicting commands by
			// key, giving for example "Q – Attack / Move; W – Stop / Hold".
			java.util.Map<String, java.util.List<String>> byKey = new java.util.LinkedHashMap<>();
			for (HotkeyCatalog.Command other : onCard.commands) {
				if (conflicting.contains(other.id())) {
					byKey.computeIfAbsent(CustomKeys.shown(keys.keyOf(other)), k -> new java.util.ArrayList<>())
							.add(commandName(other));
				}
			}
			StringBuilder summary = new StringBuilder();
			for (java.util.Map.Entry<String, java.util.List<String>> used : byKey.entrySet()) {
				if (summary.length() > 0) {
					summary.append("; ");
				}
				summary.append(used.getKey()).append(" – ").append(String.join(" / ", used.getValue()));
			}
			LinearLayout.LayoutParams gap2 = new LinearLayout.LayoutParams(-1, -2);
			gap2.topMargin = px(board.tablet ? 16 : 8);
			TextView conflict = lines(LauncherKit.glueText(getString(R.string.controls_conflict, summary)), board.small,
					0xFFFFFFFF, 3);
			conflict.setGravity(Gravity.CENTER_HORIZONTAL);
			help.addView(conflict, gap2);
		}
		holder.addView(help, new LinearLayout.LayoutParams(-1, -2));
	}

	/**
	 * True when any command on the card has a negative x, which means it has no grid slot.
	 */
	private static boolean hasOff(HotkeyCatalog.Card card) {
		for (HotkeyCatalog.Command command : card.commands) {
			if (command.x < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Commands whose field is "Unhotkey" get their name wrapped in the controls_off string.
	 */
	private String commandName(HotkeyCatalog.Command command) {
		return "Unhotkey".equals(command.field)
				? getString(R.string.controls_off, command.name) : command.name;
	}

	/** A command's picture with its key badge; tapping arms capture for it. */
	private View commandCell(KeyEditor keys, final HotkeyCatalog.Command command, float size,
							 boolean selected, boolean conflict) {
		FrameLayout cell = new FrameLayout(activity);
		cell.addView(picture(command.icon), new FrameLayout.LayoutParams(-1, -1));

		// Key names longer than one character get a wider badge.
		String key = CustomKeys.shown(keys.keyOf(command));
		// A one-character key gets a square badge at 36% of the cell. Longer names get 70% width:
		// for a 96 cell that is 34.56 against 67.2.
		float badge = size * 0.36f;
		float width = key.length() > 1 ? size * 0.7f : badge;
		TextView label = text(key, badge * 0.75f, conflict ? CONFLICT : 0xFFFFFFFF);
		label.setGravity(Gravity.CENTER);
		label.setBackgroundColor(0xC0000000);
		FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(px(width), px(badge),
				Gravity.END | Gravity.BOTTOM);
		cell.addView(label, corner);

		if (selected) {
			View ring = new View(activity);
			ring.setBackground(outline(Color.TRANSPARENT, GOLD_OUTLINE, activity.board.tablet ? 6 : 4));
			cell.addView(ring, new FrameLayout.LayoutParams(-1, -1));
		}
		final HotkeyCatalog.Command start = command;
		// Read when the cell is built. Tapping the armed cell disarms it, and tapping any other
		// cell selects that cell and arms it.
		final boolean waiting = command.id().equals(capturing);
		onTap(cell, false, v -> {
			this.command = start.id();
			this.capturing = waiting ? null : start.id();
			build();
		});
		cell.setContentDescription(commandName(command));
		return cell;
	}

	/**
	 * A filled rectangle with a stroke whose width is converted by px.
	 */
	private GradientDrawable outline(int fill, int stroke, int width) {
		android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
		drawable.setColor(fill);
		drawable.setStroke(px(width), stroke);
		return drawable;
	}

	/**
	 * Dark fill with the gold stroke, marking the key box while it waits for a key.
	 */
	private Drawable editFrameWaiting() {
		return outline(0xE63C2D05, GOLD_OUTLINE, activity.board.tablet ? 4 : 3);
	}

	/**
	 * Binds a pressed key to the command waiting for capture, or else to the
	 * selected command. Returns whether the page consumed the event.
	 */
	boolean handleKey(KeyEvent event) {
		boolean listening = capturing != null;
		// Returns without consuming when the page is hidden, the catalog has not loaded, or no
		// command is selected or armed.
		if (!current() || hotkeys == null || !(listening || command != null)) {
			return false;
		}
		int code = event.getKeyCode();
		String named = KeyEditor.keyOfAndroidCode(code);
		if (named == null) {
			// Fall back to the character the layout maps the code to; only
			// characters with a known key name can be bound.
			int unicode = event.getUnicodeChar(0) & Integer.MAX_VALUE;
			named = unicode > 0 && unicode < 128 ? KeyEditor.keyOfChar((char) unicode) : null;
		}
		// Escape gets through only while capturing, so it can cancel.
		if (named == null && !(listening && code == KeyEvent.KEYCODE_ESCAPE)) {
			return false; // not a Warcraft key, not an edit: leave it to the page
		}
		if (!listening && (event.getModifiers()
				& (KeyEvent.META_ALT_ON | KeyEvent.META_CTRL_ON | KeyEvent.META_META_ON)) != 0) {
			// Modified keys stay shortcuts unless capture is armed.
			return false;
		}
		// Up events of a key that passed these checks are consumed as well, so they do not reach
		// other handlers.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			// The rest of a handled key's events are consumed too.
			return true;
		}
		// Auto-repeat is consumed without binding, so a held key binds once.
		if (event.getRepeatCount() > 0) {
			return true;
		}
		// Take the target before clearing the capture; Escape only cancels it.
		String armedFor = listening ? capturing : command;
		capturing = null;
		// Escape gives null here, so it clears the capture and binds nothing.
		if (named != null) {
			HotkeyCatalog.Command target = find(armedFor);
			// An id that is not in the catalog does nothing. A failed save shows the unsaved
			// message and still rebuilds.
			if (target != null && !editor().bind(target, named)) {
				activity.dialogs.showMessage(getString(R.string.controls_hotkeys),
						getString(R.string.controls_unsaved));
			}
		}
		build();
		return true;
	}

	/**
	 * Linear search through every race, unit and card. It returns the first command with the id,
	 * or null.
	 */
	private HotkeyCatalog.Command find(String id) {
		for (HotkeyCatalog.Race race : hotkeys.races) {
			for (HotkeyCatalog.Unit unit : race.units) {
				for (HotkeyCatalog.Card card : unit.cards) {
					for (HotkeyCatalog.Command command : card.commands) {
						if (command.id().equals(id)) {
							return command;
						}
					}
				}
			}
		}
		return null;
	}
}
