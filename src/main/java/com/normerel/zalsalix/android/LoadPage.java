/*
 * Builds the launcher page for loading a saved game. The left frame first shows a loading message
 * and later a filterable list of saves; the right frame shows details of the selected save, and a
 * load button sits below. showLoad lays out the page, disables the button and asks the catalog for
 * the saves; onSavesLoaded fills the list, listSaves builds one row per matching save, and
 * showSaveInfo fills the right frame. The selected save is kept by name in the activity
 * preferences under "save", so chosenSave, listSaves, onSaveRowTap and startLoad all work from the
 * same choice. Background callbacks compare the activity generation they captured and drop their
 * result if it has changed.
 */
package com.normerel.zalsalix.android;

import android.graphics.Bitmap;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.GameCatalog;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Loading a saved game. */
final class LoadPage extends LauncherViews {
	/** The saves. */
	List<GameCatalog.SaveEntry> saves;

	/** Part of the load page holding the info. */
	private FrameLayout saveInfo;

	/**
	 * Created disabled by showLoad and enabled only while showSaveInfo shows a loadable save.
	 * showSaveInfo dereferences it, so showLoad must run first.
	 */
	private LauncherKit.GlueButton loadButton;

	public LoadPage(final LauncherActivity activity) {
		super(activity);
	}

	// Entry points for the shared synthetic lambda classes.
	public static void bridgeOnLoadTap(final LoadPage page, final View view) {
		page.onLoadTap(view);
	}

	public static void bridgeFilterSaves(final LoadPage page, final LinearLayout list, final EditText filter) {
		page.filterSaves(list, filter);
	}

	public static void bridgeDeleteSaveFile(final LoadPage page, final GameCatalog.SaveEntry save) {
		page.deleteSaveFile(save);
	}

	public static void bridgeOnDeleteTap(final LoadPage page, final GameCatalog.SaveEntry save, final View view) {
		page.onDeleteTap(save, view);
	}

	public static void bridgeOnLoadTabletTap(final LoadPage page, final View view) {
		page.onLoadTabletTap(view);
	}

	public static void bridgeOnSavesLoaded(final LoadPage page, final int generation, final TextView loading,
			final FrameLayout part, final float width, final float inset, final List saves) {
		// saves arrives untyped, and onSavesLoaded stores it as the list of save entries without
		// checking its elements.
		page.onSavesLoaded(generation, loading, part, width, inset, saves);
	}

	public static void bridgeOnSaveRowTap(final LoadPage page, final ArrayList rows, final GameCatalog.SaveEntry save,
			final View view) {
		page.onSaveRowTap(rows, save, view);
	}

	/** Asks for a confirmation of deleting a save. */
	private void askDelete(final GameCatalog.SaveEntry save) {
		// A null save is ignored, so the question is never shown without a save name to put in it.
		if (save == null) {
			return;
		}
		// Buttons pair by index with actions. NO has a null action and only closes the dialog; YES
		// runs deleteSaveFile, which rebuilds the whole page.
		this.activity.dialogs.showQuestion(getString(R.string.game_delete_save, save.name), null, //
				new CharSequence[] { glueLabel("NO", getString(R.string.game_no)),
						glueLabel("YES", getString(R.string.game_yes)) },
				new Runnable[] { null, () -> deleteSaveFile(save) });
	}

	/** @return The save the player last chose on this page if it still exists, else the first save, or null. */
	private GameCatalog.SaveEntry chosenSave() {
		// The stored name is matched by exact, case-sensitive equality. A missing or stale name
		// matches nothing, and the first save is used instead.
		final String chosen = this.activity.preferences.getString("save", null);
		// Requires saves to be non-null. startLoad checks for this, and the other callers run only
		// after onSavesLoaded has set it.
		for (final GameCatalog.SaveEntry save : this.saves) {
			if (save.name.equals(chosen)) {
				return save;
			}
		}
		return this.saves.isEmpty() ? null : this.saves.get(0);
	}

	/** Places the filter field and the list of saves. */
	private void fillSaves(final FrameLayout part, final float width) {
		final LauncherBoard board = this.activity.board;
		final boolean tablet = board.tablet;
		final float inset = board.pageInset;
		// Example on a phone with pageInset 20: top is 24, the filter spans 24 to 120, and the
		// list starts at 8 + 96 + 24 = 128.
		final float top = inset + (tablet ? 8 : 4);
		final EditText filter = filterField(tablet ? 34 : 26);
		place(part, filter, inset, top, width, 96);
		// The search mark sits inside the right end of the filter, 76.8 units in from its right
		// edge, in the wide right padding that filterField keeps free of text.
		place(part, searchMark(), inset + width - 48 - 48 * 0.6f, top + 24, 48, 48);
		final float listTop = (tablet ? 16 : 8) + 96f + top;
		// The list runs to the bottom of the content area. On phones it also covers
		// board.fullExtra(), the same extra height that showLoad gives the left frame.
		final LinearLayout list = scrollList(part, inset, listTop, width,
				board.contentH + (tablet ? 0 : board.fullExtra()) - inset - listTop);
		// The first listing uses an empty filter, which every name contains, so all saves are
		// shown.
		listSaves(list, "");
		if (filter != null) {
			// Every text change rebuilds all rows from scratch against the current filter text.
			afterTextChanged(filter, () -> filterSaves(list, filter));
		}
	}

	/** The box for typing a filter. */
	private EditText filterField(final float dp) {
		final boolean tablet = this.activity.board.tablet;
		final EditText field = new EditText(this.activity);
		field.setBackground(editFrame(tablet ? 14 : 8));
		// The size is set in raw pixels, scaled by the activity scale, so a size of 26 at scale
		// 1.5 becomes 39 px.
		field.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * this.activity.scale);
		field.setTextColor(this.activity.art.text());
		field.setHintTextColor(0xFF808080);
		field.setHint(R.string.launcher_filter_saves);
		field.setTypeface(this.activity.art.font());
		field.setSingleLine(true);
		field.setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		field.setPadding(px(tablet ? 24 : 14), 0, px(96), 0);
		field.setGravity(Gravity.CENTER_VERTICAL);
		return field;
	}

	private void deleteSaveFile(final GameCatalog.SaveEntry save) {
		// A failed delete is only logged. The page is rebuilt either way, and the saves are
		// requested again.
		if (!save.file.delete()) {
			Log.w("Zalsalix", "Unable to delete " + save.file);
		}
		showLoad();
	}

	private void filterSaves(final LinearLayout list, final EditText filter) {
		listSaves(list, filter.getText().toString());
	}

	private void onDeleteTap(final GameCatalog.SaveEntry save, final View ignored) {
		askDelete(save);
	}

	private void onSaveRowTap(final List rows, final GameCatalog.SaveEntry save, final View v) {
		// Every row of the current listing is re-marked, so only the tapped row shows as chosen.
		for (final View row : (List<View>) rows) {
			markRow(row, row == v);
		}
		// The name is stored before showSaveInfo runs. This way chosenSave, which the map-details
		// callback checks, already returns this save.
		this.activity.preferences.edit().putString("save", save.name).apply();
		showSaveInfo(save);
	}

	private void onLoadTabletTap(final View ignored) {
		startLoad();
	}

	private void onLoadTap(final View ignored) {
		startLoad();
	}

	private void onSavesLoaded(final int generation, final TextView loading, final FrameLayout part,
			final float width, final float inset, final List saves) {
		// A result for an older generation is dropped, so a slow load cannot draw into a page that
		// has since been replaced.
		if (generation != this.activity.generation) {
			return;
		}
		// Null means the list could not be read. The loading label stays and turns into an error
		// message.
		if (saves == null) {
			loading.setTextColor(ERROR);
			loading.setText(R.string.game_unreadable);
			return;
		}
		this.saves = saves;
		// With no saves, the label stays to say so. Otherwise the label is removed and the list
		// gets the frame width less one inset per side, e.g. 700 - 2 × 20 = 660.
		if (saves.isEmpty()) {
			loading.setText(R.string.game_no_saves);
		} else {
			part.removeView(loading);
			fillSaves(part, width - inset * 2);
		}
	}

	/** Lists the saves that pass the filter. */
	private void listSaves(final LinearLayout list, final String filter) {
		final boolean tablet = this.activity.board.tablet;
		final float row = tablet ? 123 : 96;
		list.removeAllViews();
		// The filter and each name are lowercased with the root locale, so matching ignores case.
		// An all-space filter trims to empty and shows every save.
		final String needle = filter.trim().toLowerCase(Locale.ROOT);
		// A save is highlighted only if it also passes the filter.
		final GameCatalog.SaveEntry chosen = chosenSave();
		// Shared by every row's tap handler and filled as the rows are built, so it holds all rows
		// of this listing by the time a tap runs.
		final ArrayList rows = new ArrayList();
		final DateFormat stamp =
				DateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		LinearLayout chosenRow = null;
		for (final GameCatalog.SaveEntry save : this.saves) {
			if (!save.name.toLowerCase(Locale.ROOT).contains(needle)) {
				continue;
			}
			final boolean loadable = save.loadability == SavedGame.Loadability.LOADABLE;
			final LinearLayout line = new LinearLayout(this.activity);
			line.setGravity(Gravity.CENTER_VERTICAL);
			line.setPadding(px(tablet ? 16 : 10), 0, px(tablet ? 24 : 8), 0);
			// Sizes scale from the row height. On a phone the row is 96, giving a 67.2 icon, 28.8
			// name text, 19.2 date text and a 53.76 delete slot.
			final float icon = row * 0.7f;
			final View glyph = image("icon-file.png", ScaleType.FIT_CENTER);
			// Unloadable saves are still listed and can be selected, but they are dimmed and grey.
			// Loading them is blocked in showSaveInfo and startLoad.
			glyph.setAlpha(loadable ? 1f : 0.4f);
			line.addView(glyph, new LinearLayout.LayoutParams(px(icon), px(icon)));
			final TextView name = text(save.name, row * (tablet ? 0.42f : 0.3f),
					loadable ? this.activity.art.text() : 0xFF808080);
			final LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			grow.leftMargin = px(16);
			line.addView(name, grow);
			final TextView date = text(stamp.format(new Date(save.saved)), row * (tablet ? 0.34f : 0.2f),
					loadable ? this.activity.art.text2() : 0xFF808080);
			final LinearLayout.LayoutParams fixed = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			fixed.leftMargin = px(12);
			line.addView(date, fixed);
			final float trash = row * (tablet ? 0.5f : 0.56f);
			final LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(px(trash), px(trash));
			slot.leftMargin = px(tablet ? 20 : 10);
			// The delete button is described by the localized delete word plus the save name, and
			// its tap goes to askDelete through onDeleteTap.
			line.addView(rowDelete(trash,
					glue("DELETE") + " " + save.name, v -> onDeleteTap(save, v)),
					slot);
			line.setContentDescription(save.name);
			onTap(line, false, v -> onSaveRowTap(rows, save, v));
			markRow(line, save == chosen);
			if (save == chosen) {
				chosenRow = line;
			}
			rows.add(line);
			list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(row)));
		}
		// Info is shown only when the chosen save is among the filtered rows. Otherwise the right
		// frame keeps its previous content.
		if (chosenRow != null) {
			reveal(chosenRow);
			showSaveInfo(chosen);
		}
	}

	/** Localized text for an unloadable save. */
	private String loadabilityText(final SavedGame.Loadability loadability) {
		switch (loadability) {
			case DAMAGED:
				return getString(R.string.game_save_damaged);
			case OTHER_VERSION:
				return getString(R.string.game_save_other_version);
			case OTHER_SCRIPTS:
				return getString(R.string.game_save_other_scripts);
			// LOADABLE, and any value not listed above, gives an empty string.
			default:
				return "";
		}
	}

	/** The campaign mission picture for a map name, if there is one. */
	private String missionPicture(final String file) {
		return CampaignChoice.missionPicture(LauncherKit.glueText(file).toString(),
				this.activity.art.missionPictures());
	}

	/** Shows the selected save in the info panel. */
	private void showSaveInfo(final GameCatalog.SaveEntry save) {
		final LauncherBoard board = this.activity.board;
		final boolean tablet = board.tablet;
		final FrameLayout part = this.saveInfo;
		// Cleared on every call, since this runs for each row tap and for each listing that
		// contains the chosen save.
		part.removeAllViews();
		final boolean loadable = save.loadability == SavedGame.Loadability.LOADABLE;
		// The button follows the shown save, so a loadable save must be on display for it to be
		// enabled.
		this.loadButton.setEnabled(loadable);
		final float inset = board.pageInset;
		// The info width is what remains to the right of the list column. On a phone with contentW
		// 1200 and inset 20, that is 1200 - 716 - 40 = 444.
		final float width = board.contentW - (tablet ? 1340 : 716) - inset * 2;
		final TextView title = text(save.name, tablet ? 44 : 28, this.activity.art.text());
		title.setGravity(tablet ? Gravity.CENTER_HORIZONTAL : Gravity.START);
		place(part, title, inset, inset, width, -1);
		// Minimap preview.
		final float pictureSize = tablet ? 0.6f * (board.contentW - 1340) : 150;
		// A campaign map on reforged art gets a frame three quarters as tall and a fitted image.
		// All other maps stretch the image over a square frame.
		final boolean campaign =
				save.mapFile != null && this.activity.art.reforged() && save.mapFile.toLowerCase(Locale.ROOT).contains("campaign");
		final float pictureHeight = campaign ? 0.75f * pictureSize : pictureSize;
		final ImageView picture = new ImageView(this.activity);
		picture.setScaleType(campaign ? ScaleType.FIT_CENTER : ScaleType.FIT_XY);
		picture.setBackground(minimapFrame(tablet ? 10 : 6));
		final int framePad = px(tablet ? 10 : 6);
		picture.setPadding(framePad, framePad, framePad, framePad);
		// This placeholder stays until the catalog returns the map details.
		picture.setImageBitmap(this.activity.art.bitmap("minimap-unknown.png"));
		if (!loadable) {
			picture.setAlpha(0.5f);
		}
		final float preview = inset + (tablet ? 76 : 48);
		place(part, picture, tablet ? (board.contentW - 1340 - pictureSize) / 2 : inset, preview, pictureSize,
				pictureHeight);
		// Gameplay info below the picture on tablet, beside it otherwise.
		final float factX;
		final float factTop;
		final float factWidth;
		final float textSize;
		if (tablet) {
			factX = inset + 12;
			factTop = preview + pictureHeight + 40;
			factWidth = width - 24;
			textSize = 30;
		} else {
			factX = inset + pictureSize + 14;
			factTop = preview;
			factWidth = width - pictureSize - 14;
			textSize = 19;
		}
		final float spacing = textSize * 1.6f;
		// An unloadable save shows only its reason and never asks the catalog for map details.
		if (!loadable) {
			// Why the save cannot be loaded.
			final TextView reason = lines(loadabilityText(save.loadability), textSize, ERROR, 3);
			reason.setGravity(tablet ? Gravity.CENTER_HORIZONTAL : Gravity.START);
			place(part, reason, factX, factTop, factWidth, -1);
			return;
		}
		// The player count is filled in once the catalog has read the map.
		final TextView players = fact(part, glue("COLON_PLAYERS"), "", factX, factTop, factWidth,
				textSize);
		fact(part, glue("COLON_ELAPSED_TIME"), CampaignChoice.elapsed(save.gameTime), factX,
				factTop + spacing, factWidth, textSize);
		if (tablet) {
			fact(part, glue("COLON_SAVED"),
					DateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT)
							.format(new Date(save.saved)),
					factX, factTop + spacing * 2, factWidth, textSize);
		}
		if (save.mapFile == null) {
			return;
		}
		final int generation = this.activity.generation;
		// The callback writes into this panel's picture and players views. It is dropped if the
		// generation changed, the details are missing, or another save has been chosen since.
		this.activity.catalog.mapDetails(save.mapFile, (details) -> {
			if (generation != this.activity.generation || details == null
					|| chosenSave() != save) {
				return;
			}
			// A matching mission picture wins and is cropped to fill the frame. Otherwise the
			// map's minimap is used, and if neither exists the placeholder stays.
			final String mission = campaign ? missionPicture(details.name) : null;
			final Bitmap art = mission == null ? null : this.activity.art.bitmap(mission);
			if (art != null) {
				picture.setScaleType(ScaleType.CENTER_CROP);
				picture.setImageBitmap(art);
			} else if (details.minimap != null) {
				picture.setImageBitmap(com.normerel.zalsalix.android.GameCatalog.bitmap(details.minimap));
			}
			// Only slots of type 1 or 2 count as players, so slots of types 1, 1, 2 and 0 give 3.
			int players2 = 0;
			for (final GameCatalog.Slot slot : details.slots) {
				if (slot.type == 1 || slot.type == 2) {
					players2++;
				}
			}
			players.setText(Integer.toString(players2));
		});
	}

	/** Starts loading the selected save. */
	private void startLoad() {
		// Covers a tap before the list has loaded, when saves is still null.
		final GameCatalog.SaveEntry save = this.saves == null ? null : chosenSave();
		// The chosen save is checked again rather than relying on the button state, so a missing
		// or unloadable save does nothing.
		if (save == null || save.loadability != SavedGame.Loadability.LOADABLE) {
			return;
		}
		// The campaign catalog is passed only when the activity has campaigns. 6 is the same value
		// that showLoad gives setPage.
		this.activity.launchGame(
				LaunchRequest.load(save, this.activity.campaigns == null ? null : this.activity.campaigns.catalog), 6);
	}

	/** Localized description of the machine readable loadability name. */
	public String loadFailureText(final String code) {
		// An unknown name makes valueOf throw, and the raw code is returned unchanged. The name
		// LOADABLE gives an empty string.
		try {
			return loadabilityText(SavedGame.Loadability.valueOf(code));
		} catch (final IllegalArgumentException e) {
			return code;
		}
	}

	/** Shows the loading page and loads the list of saves in the background. */
	public void showLoad() {
		final LauncherBoard board = this.activity.board;
		final boolean tablet = board.tablet;
		// Each call builds a fresh page, which is why deleting a save simply calls this again.
		final FrameLayout root = this.activity.homePage.shell(1);
		final float full = tablet ? 0 : board.fullExtra();
		final FrameLayout content = content(root, full);
		// The saves list on the left, the selected save on the right.
		final float leftWidth = tablet ? 1300 : 700;
		final float rightX = tablet ? 1340 : 716;
		final float inset = board.pageInset;
		final FrameLayout left = framed(content, 0, 0, leftWidth, board.contentH + full);
		this.saveInfo = framed(content, rightX, 0, board.contentW - rightX, board.contentH);
		final TextView loading = text(getString(R.string.game_loading_list), board.body,
				this.activity.art.text2());
		place(left, loading, inset, inset, leftWidth - 2 * inset, -1);
		// Tablets place the button by slot alone. Phones pass the info column's screen x and width
		// so the button lines up with that column.
		this.loadButton = tablet ?
				action(root, 2,
						glueLabel("KEY_LOAD_GAME"), this::onLoadTabletTap) :
				action(root, 2, board.contentX + rightX,
						board.contentW - rightX, glueLabel("KEY_LOAD_GAME"),
						this::onLoadTap);
		this.loadButton.setEnabled(false);
		this.activity.setPage(root, 6);
		// The generation is captured now and compared in onSavesLoaded, so a reply that arrives
		// after the page was replaced is ignored.
		final int generation = this.activity.generation;
		// left and leftWidth are passed as the part and the width, so the list is built inside the
		// left frame.
		this.activity.catalog.saves(
				(saves) -> onSavesLoaded(generation, loading, left, leftWidth, inset, saves));
	}
}
