/*
 * Builds the launcher's profile screens: the choose-profile list, the rename dialog, the first-run
 * dialog and the portrait picker, and hands the tabbed summary to a ProfileSummaryPage. The list
 * needs every profile's ProfileData in listData and the campaigns in activity.campaigns. When
 * either is missing, readList shows a loading page, fetches the campaigns through the catalog,
 * then reads all profiles on a background thread. The result comes back on the UI thread and
 * re-enters showProfileList, but it is dropped if the activity's generation or shown page has
 * changed meanwhile. Each create, rename, delete, select or portrait change clears listData, the
 * summary, or both, so the next display reads again. The portrait picker shares a one-element
 * chosen array between its tap handlers and the dialog's OK action.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.AchievementDefs;
import com.normerel.zalsalix.launcher.FrameGeometry;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.Profiles;
import com.normerel.zalsalix.launcher.SkinArt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The profile page: summary, choose-profile list, add/rename dialogs, and portrait picking.*/
final class ProfilePage extends ProfileViews {

	/** The tabbed profile screen. */
	private final ProfileSummaryPage summary;

    /**
     * The summary page is built once and kept; this class only ever calls forget and show on it.
     */
    public ProfilePage(final LauncherActivity activity) {
        super(activity);
        this.summary = new ProfileSummaryPage(activity);
    }
    
	private void askDeleteProfile(String name) {
		if (activity.profiles.names().size() <= 1) return; // never delete the last one
		// The glue text is used as a format string with the profile name as its single argument.
		String message = glue("DELETE_PROFILE_MESSAGE", getString(R.string.profile_delete_fallback));
		// A text with no format specifier ignores the name; a malformed one throws, and the
		// unformatted text is shown instead.
		try { message = String.format(Locale.ROOT, message, name); } catch (final RuntimeException ignored) {}
		// The first answer has no action and just closes the question; only the second runs the
		// deletion.
		activity.dialogs.showQuestion(message, getString(R.string.profile_delete_line),
				new CharSequence[]{glueLabel("NO", getString(R.string.game_no)), glueLabel("KEY_DELETE")},
				new Runnable[]{null, () -> deleteProfileConfirmed(name)},
				activity.art.bitmap("dialog-question.png"));
	}
    
    /** The portrait a fresh profile starts with. */
	private int firstPortrait() {
		// portraits() scans indices upward, so this is the lowest index with art; 0 when the skin
		// has none.
		List<Integer> portraits = portraits();
		if (portraits.isEmpty()) return 0;
		return portraits.get(0);
	}

	/**
	 * Reforged art measures the active-portrait frame's own geometry; any other art treats the
	 * glow image as covering the whole cell.
	 */
	private FrameGeometry frameOfChosen() {
		return activity.art.reforged()
				? activity.art.geometry("portrait-active.png") : FrameGeometry.WHOLE;
	}
    
	/** Where to put the glow so it lands exactly on the portrait's own frame. */
	private FrameLayout.LayoutParams glowParams(float dp) {
		// The geometry is chosen the same way as in frameOfChosen, so the glow's size matches the
		// room the picker reserves.
		FrameGeometry frame = activity.art.reforged()
				? activity.art.geometry("portrait-active.png") : FrameGeometry.WHOLE;
		// A whole-cell glow simply fills the cell.
		if (frame == FrameGeometry.WHOLE) return new FrameLayout.LayoutParams(-1, -1);
		float w = dp * frame.fitScaleX();
		float h = dp * frame.fitScaleY();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(w), px(h));
		params.gravity = Gravity.START | Gravity.TOP;
		// Worked example: dp 100, fitScaleX 1.2 and fitCentreX 0.5 give w 120 and leftMargin 50 -
		// 60 = -10, so the glow hangs 10 dp past each side of the cell.
		params.leftMargin = px(dp / 2 - frame.fitCentreX() * w);
		params.topMargin = px(dp / 2 - frame.fitCentreY() * h);
		return params;
	}

	private void deleteProfileConfirmed(String name) {
		// The current name is compared before deleting, while it still identifies the deleted
		// profile.
		boolean current = name.equals(activity.profiles.current());
		activity.profiles.delete(name);
		// Campaigns and saves are dropped only when the deleted profile was the current one.
		if (current) profileChanged();
		// The list rows and the summary are cleared in every case, because the deleted profile's
		// row and stats are gone.
		listData = null;
		summary.forget();
		showProfileList(activity.profiles.current());
	}

	/** Drops everything that was read for the previous profile. */
	private void profileChanged() {
		// Clearing the campaigns makes the next list display fetch them again before reading
		// profiles.
		activity.campaigns = null;
		listData = null;
		summary.forget();
		activity.loadPage.saves = null;
	}
	
	/**
	 * A tap on a row rebuilds the list with that row selected; listData is kept, so no reload
	 * happens.
	 */
	private void openProfileList(String name, View view) { showProfileList(name); }

	/** Selects a portrait and lifts its glow above the whole row, so it shows all the way round. */
	private static void selectPortrait(final int[] chosen, final int portrait,
			final List<ImageView> glows, final ImageView glow,
			final Map<ImageView, View[]> rows, final View view) {
		// chosen[0] is the same array the dialog's OK action reads, so the last tap decides what
		// gets applied.
		chosen[0] = portrait;
		for (final ImageView each : glows) {
			each.setVisibility(each == glow ? View.VISIBLE : View.INVISIBLE);
			// Every glow was registered in rows when it was created, so this lookup has an entry
			// for each one.
			final View[] row = rows.get(each);
			// Raising the cell and its line lets the glow draw over neighbouring cells and rows
			// instead of being covered by them.
			row[0].setTranslationZ(each == glow ? 2 : 0);
			row[1].setTranslationZ(each == glow ? 2 : 0);
		}
	}

	/** Scroll the strip so the chosen portrait shows, one cell in from the left edge. */
	private void scrollPortraitsHorizontally(final HorizontalScrollView scroll, final View[] chosen, final float size) {
		// Worked example: a chosen cell at left 700 px and a one-cell size of 176 px scrolls to
		// 524, leaving one cell visible before it; cells near the start clamp to 0.
		scroll.scrollTo(Math.max(0, chosen[0].getLeft() - px(size)), 0);
	}

	/** Scroll the picker to the chosen row, keeping the heading above it in view. */
	private void scrollPortraitsVertically(final ScrollView scroll, final View[] chosen, final float size) {
		// In grid mode chosen[0] is the row line, and backing off half a cell keeps the group
		// heading above it visible.
		scroll.scrollTo(0, Math.max(0, chosen[0].getTop() - px(size / 2)));
	}

	// profile list
	
	/** Each profile's data for the list rows; cleared whenever what it shows changes. */
	private Map<String, ProfileData> listData;
    
	private void onListRead(final int generation, final Map<String, ProfileData> data, final String selected) {
		// Page 7 is the list page. A stale generation or a different page means the user has moved
		// on, so the result is discarded.
		if (generation != activity.generation || activity.shown != 7) return;
		listData = data;
		// Redraws now that listData is filled; if profiles were added meanwhile, showProfileList
		// finds keys missing and reads again.
		showProfileList(selected);
	}
	
	/** Reads every profile off the UI thread, then shows the list. */
	private void loadProfilesInBackground(final List<String> names, final int generation, final String selected) {
		// A fresh map is filled here and handed to the UI thread only once it is complete.
		Map<String, ProfileData> data = new HashMap<>();
		// The achievement definitions are fetched once and shared by every profile's load.
		final AchievementDefs defs = activity.catalog.achievementDefs();
		for (final String name : names) {
			data.put(name, ProfileData.load(activity.profiles, name, activity.campaigns, defs));
		}
		// The page is rebuilt back on the UI thread, where onListRead checks whether the result is
		// still wanted.
		activity.runOnUiThread(() -> onListRead(generation, data, selected));
	}

	private void startListThread(final List<String> names, final int generation, final String selected) {
		new Thread(() -> loadProfilesInBackground(names, generation, selected), "profile-list").start();
	}
    
	private void onCampaignsLoaded(final int generation, final Runnable retry,
			final com.normerel.zalsalix.launcher.GameCatalog.Campaigns read) {
		// A null read returns without retrying, so the list stays on its loading page.
		if (read == null || generation != activity.generation || activity.shown != 7) return;
		activity.campaigns = read;
		// retry starts the profile-reading thread now that campaigns are set.
		retry.run();
	}
	
	private void selectProfile(String name, View view) {
		// Switching profiles invalidates everything read for the old one before home is shown.
		activity.profiles.select(name);
		profileChanged();
		activity.homePage.showHome();
	}

	private void confirmDelete(String name, View view) {
		askDeleteProfile(name);
	}
	
	private void renameProfile(String name, View view) { showRename(name); }

	private void dismissChoosePortrait(View view) { activity.dialogs.closeDialog(); }
	
	private void applyPortrait(String name, int[] chosen, View view) {
		// chosen[0] holds the last tapped portrait, or the profile's existing one if nothing was
		// tapped.
		activity.profiles.setPortrait(name, chosen[0]);
		activity.dialogs.closeDialog();
		// The row shows the portrait, so the list data is dropped; the summary is shown next.
		listData = null;
		showProfile();
	}

	private void skipFirstProfile(View view) {
		String name = glue("PLAYER");
		// Any problem other than NONE leads to selecting the default name rather than creating it.
		if (activity.profiles.check(name, null) == Profiles.NameProblem.NONE) {
			activity.profiles.create(name, firstPortrait(), true);
		} else {
			activity.profiles.select(name); // the default already exists
		}
		activity.dialogs.closeDialog();
		profileChanged();
		activity.homePage.showHome();
	}

	private void createFirstProfile(EditText input, int[] chosen, View view) {
		// The create button is enabled only while watchName finds no problem with the typed name.
		activity.profiles.create(input.getText().toString(), chosen[0], true);
		activity.dialogs.closeDialog();
		profileChanged();
		activity.homePage.showHome();
	}
	
	private void addProfile(EditText input, View view) {
        String name = input.getText().toString();
        // The name is checked again here; on a problem nothing happens and the field keeps its
        // text.
        if (activity.profiles.check(name, null) == Profiles.NameProblem.NONE) {
			activity.profiles.create(name, firstPortrait(), false);
			activity.dialogs.hideKeyboard(input);
			listData = null; // the new profile has no row yet
            // The list opens with the new row selected, looked up by its trimmed name.
            showProfileList(name.trim());
        }
    }

	
	/** Back to the profile's tabbed view. */
	private void openProfileSummary(View view) { showProfile(); }

    private void dismissRename(View view) { activity.dialogs.closeDialog(); }

	
    // rename
    private void applyRename(EditText input, String oldName, View view) {
        // The trimmed text is compared with the old name, so adding only spaces counts as no
        // change.
        String newName = input.getText().toString().trim();
        // The dialog closes whatever happens; an unchanged name or a refused rename leaves the
        // list as it was.
        activity.dialogs.closeDialog();
        if (!newName.equals(oldName) && activity.profiles.rename(oldName, newName)) {
			listData = null; // the stats re-keyed; the old name's row is stale
			summary.forget(); // it shows this name's stats
            showProfileList(newName);
        }
    }

	/**
	 * The original name lets a rename keep its own name without being reported as taken; new
	 * profiles pass null.
	 */
	private void updateNameState(EditText input, String original, View view, TextView message) {
		String name = input.getText().toString();
		Profiles.NameProblem problem = activity.profiles.check(name, original);
		// The action button is usable only when there is no problem at all.
		view.setEnabled(problem == Profiles.NameProblem.NONE);
        // The message view is null on the list page. EMPTY, TAKEN and CHARACTERS each get a text;
        // NONE and any other value clear it.
        if (message != null) message.setText(problem == Profiles.NameProblem.EMPTY
                ? glue("PROFILE_NEEDS_A_NAME", getString(R.string.profile_needs_name))
                : problem == Profiles.NameProblem.TAKEN ? getString(R.string.profile_name_taken)
                : problem == Profiles.NameProblem.CHARACTERS ? getString(R.string.profile_name_characters)
                : "");
	}
	
	/** One selectable profile on the choose-profile page. */
	private View listRow(final String name, final boolean selected, final boolean current,
			final float width, final float height) {
		// showProfileList reads the list only after checking that listData holds every name, so
		// data is never missing here.
		final ProfileData data = listData.get(name);
		final FrameLayout row = new FrameLayout(activity);
		final float inset = d(6, 4);
		// The back plate is inset at the top and bottom, so its height loses both insets.
		rowBack(row, 0, inset, width, height - inset * 2, selected);

		// portrait
		final float portraitSize = height - d(40, 28);
		final float portraitLeft = d(24, 12);
		place(row, framedPicture(portraitBitmap(activity.profiles.portrait(name)), portraitSize),
				portraitLeft, (height - portraitSize) / 2, portraitSize, portraitSize);

		// The name column starts to the right of the portrait, after a gap.
		final float nameLeft = portraitLeft + portraitSize + d(30, 18);
		// Clamp the name away from the "leader" tag, so a long name cannot stand on top of it.
		final float nameWidth = width * 0.38f - nameLeft - d(50, 30);

		final TextView nameView = fitWidth(text(name, d(46, 26), current ? activity.art.gold() : activity.art.text()), 0.6f);
		nameView.setGravity(Gravity.CENTER_VERTICAL);
		place(row, nameView, nameLeft,
				height / 2 - d(52, 36), nameWidth, d(46, 26) * 1.5f);
		if (current) {
			float leaderSize = d(40, 26);
			place(row, picture("profile-leader.png", ImageView.ScaleType.FIT_CENTER),
					nameLeft + Math.min(nameWidth, name.length() * d(46, 26) * 0.6f) + d(12, 6),
					height / 2 - d(46, 31), leaderSize, leaderSize);
			// An invisible view over the tag's area carries the "current profile" hint.
			View here = new View(activity);
			hint(here, getString(R.string.profile_current));
			place(row, here, nameLeft + nameWidth, height / 2 - d(52, 36), d(80, 40), d(60, 40));
		}

		// The second line, with level icon and level number, sits just below the row's centre.
		final float row2 = height / 2 + d(6, 2);
		final float levelSize = d(44, 28);
		place(row, playerIcon(data, levelSize), nameLeft, row2, levelSize, levelSize);
		label(row, glue("LEVEL") + " " + data.progress.level.level, d(34, 20), activity.art.text2(),
				nameLeft + levelSize + d(14, 8), row2 + levelSize / 2, width * 0.30f, Gravity.START);

		// The badge is 78% of the row height and sits at 40% of the row width.
		final float badge = height * 0.78f;
		place(row, badge(data.tier, badge, false), width * 0.40f, (height - badge) / 2, badge, badge);
		// Tier 0 is drawn in the secondary text colour; any higher tier is drawn in gold.
		label(row, tierName(data.tier), d(40, 22), data.tier > 0 ? activity.art.gold() : activity.art.text2(),
				width * 0.40f + badge + d(20, 10), height / 2, width * 0.20f, Gravity.START);

		// The selected row shows its action buttons in place of the creation date.
		if (selected) {
			rowActions(row, name, current, width, height);
		} else {
			final long created = activity.profiles.created(name);
			// A creation time of 0 or less shows "-". The date uses a fixed yyyy-MM-dd pattern in
			// the root locale, whatever the device settings.
			label(row, created > 0 ? new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(created)) : "-",
					d(32, 20), activity.art.text2(), width - d(300, 150) - d(30, 14), height / 2, d(300, 150), Gravity.END);
		}

		final View tap = new View(activity);
		LauncherViews.onTap(tap, false, v -> openProfileList(name, v));
		// Inserted at index 0, the tap area lies beneath the row's buttons, so they get their own
		// taps and it takes the rest.
		row.addView(tap, 0, new FrameLayout.LayoutParams(-1, -1));
		row.setContentDescription(name);
		return row;
	}

	/** The select, delete and rename buttons of the selected profile's row. */
	private void rowActions(final FrameLayout row, final String name, final boolean current,
			final float width, final float height) {
		final float button = height * 0.6f;
		final float gap = d(20, 10);
		// Buttons are laid out right to left from this edge.
		float rightEdge = width - d(30, 14) - button;
		// The current profile gets no select button, so its delete button takes the rightmost
		// slot.
		if (!current) {
			final LauncherKit.GlueButton select = button("", button, 20, v -> selectProfile(name, v));
			select.setTone(2);
			// Falls back to the checkbox tick when the skin lacks the ready icon.
			select.setIcon(activity.art.bitmap(activity.art.has("ready-yes.png") ? "ready-yes.png" : "checkbox-check.png"));
			final String label = LauncherKit.glueText(glue("KEY_SELECT")).toString();
			select.setContentDescription(label);
			hint(select, label);
			place(row, select, rightEdge, (height - button) / 2, button, button);
			rightEdge -= button + gap;
		}
		final View delete = rowDelete(button, glueLabel("KEY_DELETE"), v -> confirmDelete(name, v));
		delete.setEnabled(activity.profiles.names().size() > 1); // the last profile is kept
		hint(delete, LauncherKit.glueText(glue("KEY_DELETE")).toString());
		place(row, delete, rightEdge, (height - button) / 2, button, button);

		// The ellipsis is stripped from the rename label before it is used as a hint.
		final String rename = getString(R.string.profile_rename).replace("…", "");
		final LauncherKit.GlueButton edit = editButton(button, rename, v -> renameProfile(name, v));
		hint(edit, rename);
		// Edit always sits one slot left of delete.
		place(row, edit, rightEdge - (button + gap), (height - button) / 2, button, button);
	}

	private void showRename(final String oldName) {
		final LauncherBoard board = activity.board;
		final boolean tablet = board.tablet;
		final float width = tablet ? 1400 : 1080;
		final float height = tablet ? 780 : 330;
		final FrameLayout box = activity.dialogs.dialogBox(width, height);
		// When dialogBox gives null, nothing is built.
		if (box == null) return;

		final float pad = tablet ? 80 : 40;
		final float contentWidth = width - pad * 2;
		place(box, text(getString(R.string.profile_rename_title), board.title, activity.art.gold()),
				pad, tablet ? 70 : 18, contentWidth, -1);

		final EditText input = nameField(tablet ? 36 : 26);
		input.setText(oldName);
		// The caret starts at the end of the old name.
		input.setSelection(oldName.length());
		place(box, input, pad, tablet ? 180 : 66, contentWidth, tablet ? 120 : 84);

		final TextView message = text("", tablet ? 26 : 18, LauncherViews.ERROR);
		place(box, message, pad, tablet ? 316 : 156, contentWidth, -1);

		final float rowTop = height - (tablet ? 72 : 20) - board.buttonH;
		final float buttonWidth = tablet ? 400 : 320;
		place(box, button(glueLabel("CANCEL"), board.buttonH, board.buttonText, v -> dismissRename(v)),
				width - pad - buttonWidth * 2 - 24, rowTop, buttonWidth, board.buttonH);
		final LauncherKit.GlueButton ok = button(glueLabel("OK", getString(R.string.game_ok)), board.buttonH, board.buttonText,
				v -> applyRename(input, oldName, v));
		place(box, ok, width - pad - buttonWidth, rowTop, buttonWidth, board.buttonH);

		// watchName validates once immediately, so OK and the message match the prefilled name
		// before any edit.
		watchName(input, oldName, ok, message);
		LauncherViews.doneTaps(input, ok);
		activity.dialogs.typeInDialog(input);
		activity.dialogs.showKeyboard(input);
	}
	
	private void watchName(final EditText input, final String original, final View ok, final TextView message) {
		// The same check runs on every text change and once at once.
		final Runnable validate = () -> updateNameState(input, original, ok, message);
		LauncherViews.afterTextChanged(input, validate);
		validate.run();
    }
    
    /** The game edition changed: the list rows and the summary are stale. */
	public void editionChanged() {
		// Both caches depend on the edition, so the next display reads them again.
		listData = null;
		summary.forget();
	}
    
	// portrait group and picker
	
	public Bitmap portraitBitmap(int portrait) {
		Bitmap art = activity.art.bitmap(SkinArt.portraitFile(portrait));
		// Falls back to portrait 0's art. The result can still be null if that art is missing too.
		return art != null ? art : activity.art.bitmap(SkinArt.portraitFile(0));
	}

	public void showChoosePortrait(String name) {
		final LauncherBoard board = activity.board;
		final boolean tablet = board.tablet;
		final float width = tablet ? 2400 : 1568;
		final float height = tablet ? 1760 : 704;
		final float pad = tablet ? 72 : 36;
		final float cell = tablet ? 240 : 168;
		final float gap = tablet ? 24 : 12;
		final FrameLayout box = activity.dialogs.dialogBox(width, height);
		if (box == null) return;
		place(box, text(getString(R.string.profile_choose_portrait), board.title, activity.art.gold()),
				pad, tablet ? 56 : 28, width - pad * 2, -1);

		// Starts from the profile's current portrait; taps change it, and only OK stores it.
		final int[] chosen = new int[]{activity.profiles.portrait(name)};
		// Eight cells and seven gaps: on a tablet 8 × 240 + 7 × 24 = 2088 of the 2400 dialog
		// width.
		final float gridWidth = cell * 8 + gap * 7;
		final float buttonsY = height - (tablet ? 64 : 28) - board.buttonH;
		final float top = tablet ? 140 : 84;
		final float gridHeight = buttonsY - top - (tablet ? 24 : 12);
		final View grid = portraitGrid(chosen, 8, cell, gap, false);
		final float room = portraitRoom(cell);
		// Widened by the frame's room on each side and shifted left by the same amount, so cells
		// stay centred while the glow is not clipped.
		place(box, grid, (width - gridWidth) / 2 - room, top, gridWidth + room * 2, gridHeight);

		final float obtnW = tablet ? 400 : 320;
		place(box, button(glueLabel("CANCEL"), board.buttonH, board.buttonText, v -> dismissChoosePortrait(v)),
				width - pad - obtnW * 2 - 24, buttonsY, obtnW, board.buttonH);
		place(box, button(glueLabel("OK", getString(R.string.game_ok)), board.buttonH, board.buttonText,
				v -> applyPortrait(name, chosen, v)),
				width - pad - obtnW, buttonsY, obtnW, board.buttonH);
	}

	/** The portrait picker: rows of {@code columns} per group under its heading, or one sideways strip. */
	private View portraitGrid(final int[] chosen, final int columns, final float size, final float gap,
			final boolean strip) {
		// glows, rows and chosen are shared by every cell's tap handler built below.
		final List<ImageView> glows = new ArrayList<>();
		final Map<ImageView, View[]> rows = new HashMap<>();
		final LinearLayout grid = new LinearLayout(activity);
		grid.setOrientation(strip ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		grid.setClipChildren(false);
		final FrameGeometry frame = frameOfChosen();
		// Padding by the frame's overhang gives edge cells' glows room inside the scroll view.
		final int room = px(portraitRoom(size));
		grid.setPadding(room, room, room, room);
		grid.setClipToPadding(false);
		// One-element holder, so the scroll posted after the loop can read which view was
		// selected.
		final View[] selectedCell = new View[1];
		int count = 0;
		for (final SkinArt.PortraitGroup group : activity.cache.portraitGroups()) {
			final List<Integer> available = new ArrayList<>();
			for (final int portrait : group.portraits) {
				// Negative indices and portraits without art are skipped; a group left empty gets
				// no heading or spacer.
				if (portrait >= 0 && activity.art.has(SkinArt.portraitFile(portrait))) available.add(portrait);
			}
			if (available.isEmpty()) continue;
			// In strip mode, groups are separated by a spacer two gaps wide.
			if (strip && count > 0) {
				grid.addView(new View(activity), new LinearLayout.LayoutParams(px(gap * 2), 1));
			}
			// Headings appear only in grid mode and only for groups that have a key.
			if (!strip && group.key != null) {
				final TextView heading = text(glueLabel(group.key), Math.max(24, size * 0.16f), activity.art.gold());
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
				params.topMargin = count > 0 ? px(gap) : 0;
				params.bottomMargin = px(gap / 2);
				grid.addView(heading, params);
			}
			LinearLayout line = null;
			for (int index = 0; index < available.size(); index++) {
				final int portrait = available.get(index);
				// The strip branch is tested first, so columns (0 in strip mode) is never used as
				// a modulo divisor.
				if (strip) {
					line = grid;
				} else if (index % columns == 0) {
					line = new LinearLayout(activity);
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, px(size));
					params.bottomMargin = px(gap);
					grid.addView(line, params);
				}
				final FrameLayout cell = new FrameLayout(activity);
				final ImageView picture = new ImageView(activity);
				picture.setScaleType(ImageView.ScaleType.FIT_XY);
				picture.setImageBitmap(portraitBitmap(portrait));
				cell.addView(picture, new FrameLayout.LayoutParams(-1, -1));
				final ImageView glow = new FrameGlow(activity, frame);
				glow.setScaleType(ImageView.ScaleType.FIT_XY);
				glow.setImageBitmap(activity.art.bitmap("portrait-active.png"));
				if (!activity.art.reforged()) {
					// the classic glow is blended additively over the portrait
					final Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
					glow.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
				}
				// Only the cell matching chosen[0] starts with its glow visible.
				glow.setVisibility(portrait == chosen[0] ? View.VISIBLE : View.INVISIBLE);
				// The grid records the row line, because vertical scrolling uses its top; the
				// strip records the cell itself.
				if (portrait == chosen[0]) selectedCell[0] = strip ? cell : line;
				cell.addView(glow, glowParams(size));
				cell.setClipChildren(false);
				// Clipping is turned off so the glow can reach past the cell and line bounds.
				line.setClipChildren(false);
				rows.put(glow, new View[]{cell, line});
				if (portrait == chosen[0]) {
					// The initially chosen cell is raised the same way selectPortrait raises a
					// tapped one.
					cell.setTranslationZ(2);
					line.setTranslationZ(2);
				}
				glows.add(glow);
				count++;
				// count runs across all groups and is incremented first, so cells are numbered
				// from 1.
				cell.setContentDescription(getString(R.string.profile_portrait) + " " + count);
				// Each handler captures its own portrait and glow.
				LauncherViews.onTap(cell, false, v -> selectPortrait(chosen, portrait, glows, glow, rows, v));
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(size), px(size));
				// Every cell, the last included, gets a right margin of one gap.
				params.rightMargin = px(gap);
				line.addView(cell, params);
			}
		}
		final FrameLayout scroll;
		if (strip) {
			final HorizontalScrollView horizontal = new HorizontalScrollView(activity);
			scroll = horizontal;
			scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
			horizontal.addView(grid);
			if (selectedCell[0] != null) {
				// Posted so the scroll runs after layout, when the selected view has a position.
				scroll.post(() -> scrollPortraitsHorizontally(horizontal, selectedCell, size));
			}
		} else {
			final ScrollView vertical = new ScrollView(activity);
			scroll = vertical;
			scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
			vertical.addView(grid);
			if (selectedCell[0] != null) {
				scroll.post(() -> scrollPortraitsVertically(vertical, selectedCell, size));
			}
		}
		return scroll;
	}

	/** The room the chosen frame reaches out past a portrait of this size, on each side. */
	private float portraitRoom(final float size) {
		// Worked example: fitScale 1.25 and size 168 give 0.25 × 168 / 2 = 21 on each side.
		return (frameOfChosen().fitScale() - 1) * size / 2;
	}
	
	/** Every portrait index that has art in the current skin. */
	private List<Integer> portraits() {
		final List<Integer> out = new ArrayList<>();
		// Checks each index from 0 up to portraitCount - 1 and keeps those the skin has art for.
		for (int i = 0; i < activity.cache.portraitCount(); i++) {
			if (this.activity.art.has(SkinArt.portraitFile(i))) out.add(i);
		}
		return out;
	}
	
	/** The first-run dialog: name a profile and choose its portrait, or skip. */
	public void showFirstProfile() {
		final LauncherBoard board = activity.board;
		final boolean tablet = board.tablet;
		final float width = tablet ? 2200 : 1568;
		final float height = tablet ? 1600 : 688;
		final FrameLayout box = activity.dialogs.dialogBox(width, height);
		if (box == null) return;
		// The first-run dialog must end in skip or create.
		activity.dialogs.dialogLocked = true; // cannot be dismissed
		final float pad = tablet ? 80 : 40;
		final float contentWidth = width - pad * 2;
		final float buttonsY = height - (tablet ? 72 : 32) - board.buttonH;

		final EditText input = nameField(tablet ? 36 : 26);
		final TextView message = text("", tablet ? 26 : 18, LauncherViews.ERROR);
		// The first portrait with art is preselected.
		final int[] chosen = new int[]{firstPortrait()};

		final View strip;
		// A tablet shows an eight-column grid under a heading; a phone shows one sideways strip.
		if (tablet) {
			place(box, text(glueLabel("NEW_PROFILE"), board.title, activity.art.gold()),
					pad, 64, contentWidth, -1);
			place(box, lines(getString(R.string.profile_message), board.body, activity.art.text(), 2),
					pad, 140, contentWidth, -1);
			place(box, input, pad, 210, contentWidth, 120);
			place(box, message, pad, 340, contentWidth, -1);
			place(box, text(getString(R.string.profile_portrait), board.body, activity.art.gold()),
					pad, 392, contentWidth, -1);

			final float stripTop = 446;
			final float stripHeight = buttonsY - stripTop - 32;
			final float tile = 220;
			final float tileGap = 20;
			// 8 × 220 + 7 × 20 = 1900, centred inside the padded content width.
			final float stripWidth = tile * 8 + tileGap * 7;
			strip = portraitGrid(chosen, 8, tile, tileGap, false);
			final float stripRoom = portraitRoom(tile);
			place(box, strip, (contentWidth - stripWidth) / 2 + pad - stripRoom, stripTop,
					stripWidth + stripRoom * 2, stripHeight);
        } else {
			// the error and the prompt share one line; the portraits scroll sideways
			final float sideWidth = contentWidth * 0.5f;
			place(box, input, pad, 36, contentWidth, 96);
			place(box, message, pad, 140, sideWidth, -1);
			place(box, text(getString(R.string.profile_message), 20, activity.art.text2()),
					pad + sideWidth, 140, sideWidth, -1);
			final float tile = 176;
			final float tileGap = 12;
			strip = portraitGrid(chosen, 0, tile, tileGap, true);
			final float stripRoom = portraitRoom(tile);
			// The strip is moved up and left by the frame's room and grows by it on all sides, so
			// glows at the edges stay visible.
			place(box, strip, pad - stripRoom, 190 - stripRoom,
					contentWidth + stripRoom * 2, 188 + stripRoom * 2);
        }

		final float buttonWidth = tablet ? 440 : 360;
		final float buttonGap = tablet ? 32 : 24;
		// The two buttons and their gap are centred across the dialog.
		final float rowLeft = (width - (buttonWidth * 2 + buttonGap)) / 2;
		final LauncherKit.GlueButton skip = button(getString(R.string.profile_skip), board.buttonH, board.buttonText,
				v -> skipFirstProfile(v));
		place(box, skip, rowLeft, buttonsY, buttonWidth, board.buttonH);
		final LauncherKit.GlueButton create = button(getString(R.string.profile_create), board.buttonH, board.buttonText,
				v -> createFirstProfile(input, chosen, v));
		create.setTone(2);
		place(box, create, rowLeft + buttonWidth + buttonGap, buttonsY, buttonWidth, board.buttonH);

		// null original: a new profile has no name of its own to exempt from the taken check.
		watchName(input, null, create, message);
		activity.dialogs.typeInDialog(input);
		activity.dialogs.dialogFold = strip;
		activity.dialogs.dialogButtons = new View[]{skip, create};
		// watchName has just shown the empty-name message for the blank field; it is cleared so
		// the dialog opens without an error, while create stays disabled.
		message.setText("");
		LauncherViews.doneTaps(input, create);
	}
	
	/** The profile's tabbed summary, on its first tab. */
	public void showProfile() {
		// The cached summary is dropped first so it is rebuilt from current data.
		summary.forget();
		summary.show(0);
    }
    
	// profile list and manager
	public void showProfileList(final String selected) {
		String chosen = selected;
		final List<String> names = activity.profiles.names();
		final String current = activity.profiles.current();
		// A missing or unknown selection falls back to the current profile.
		if (chosen == null || !names.contains(chosen)) chosen = current;

		// The rows need every profile's data and the campaigns; read them first if missing.
		if (listData == null || !listData.keySet().containsAll(names) || activity.campaigns == null) {
			readList(names, chosen);
			return;
		}
		final LauncherBoard board = activity.board;
		final boolean tablet = board.tablet;
		final FrameLayout root = activity.homePage.shell(LauncherActivity.RAIL_NONE);
		final FrameLayout content = framed(content(root, board.fullExtra()), 0, 0,
				board.contentW, board.contentH + board.fullExtra());
		final float left = board.pageInset;
		final float bottom = tablet ? 112 : 96;
		final float inputW = tablet ? 260 : 180;
		final float gap = tablet ? 20 : 10;
		final float inset = tablet ? 40 : 14;
		final float inputY = board.contentH + board.fullExtra() - inset - bottom;
		final float listTop = left + d(96, 40);
		final float listW = board.contentW - left * 2;
		final float listH = inputY - gap - listTop;
		final ViewGroup list = scrollList(content, left, listTop, listW, listH);
		final float rowHeight = d(150, 108);
		View selectedRow = null;
		for (final String name : names) {
			final boolean isSelected = name.equals(chosen);
			final View row = listRow(name, isSelected, name.equals(current), listW, rowHeight);
			list.addView(row, new LinearLayout.LayoutParams(-1, px(rowHeight)));
			if (isSelected) selectedRow = row;
		}
		// Scrolls so the selected row is on screen.
		if (selectedRow != null) LauncherViews.reveal(selectedRow);

		// the new-profile name field and its add button
		final EditText input = nameField(tablet ? 34 : 24);
		place(content, input, inset, inputY, board.contentW - inset * 2 - inputW - gap, bottom);
		final LauncherKit.GlueButton add = button(glueLabel("KEY_ADD"), bottom, tablet ? 34 : 26, v -> addProfile(input, v));
		// Disabled until a valid name is typed; watchName re-enables it on each valid edit.
		add.setEnabled(false);
		// The add button's left edge is the field's right edge plus the gap.
		place(content, add, inset + board.contentW - inset * 2 - inputW - gap + gap, inputY, inputW, bottom);
		watchName(input, null, add, null);
		LauncherViews.doneTaps(input, add);

		final float back = d(72, 44);
		// The corner button returns to the profile summary.
		place(content, rowDelete(back, glueLabel("BACK"), v -> openProfileSummary(v)),
				board.contentW - back - d(40, 14), d(20, 8), back, back);

		// Page 7 is the id that onListRead and onCampaignsLoaded check before acting.
		activity.setPage(root, 7);
	}
	
	/** Shows the loading page, reads the campaigns if needed, then every profile's data. */
	private void readList(final List<String> names, final String selected) {
		// The returned generation tags this read, so results from an earlier read are ignored.
		final int generation = loadingPage(LauncherActivity.RAIL_NONE, 7);
		final Runnable retry = () -> startListThread(names, generation, selected);
		// When campaigns are already cached, the catalog fetch is skipped.
		if (activity.campaigns != null) {
			retry.run();
			return;
		}
		activity.catalog.campaigns(read -> onCampaignsLoaded(generation, retry, read));
	}

	public void showTab(final int index) {
		// The summary is rebuilt and opened on the given tab.
		summary.forget();
		summary.show(index);
    }

	/**
	 * The chosen-portrait glow. When the frame has its own geometry, the portrait's rectangle
	 * is clipped out so only the ring around it is drawn.
	 */
	private static final class FrameGlow extends ImageView {

		private final FrameGeometry frame;

		public FrameGlow(final Context context, final FrameGeometry frame) {
			super(context);
			this.frame = frame;
		}

		@Override
		public void onDraw(final Canvas canvas) {
			if (frame == FrameGeometry.WHOLE) {
				super.onDraw(canvas);
				return;
			}
			// save and restore confine the clip to this draw, so later drawing on the canvas is
			// unaffected.
			canvas.save();
			// The frame's fractions are scaled to the view size: a 200 px wide view with fitLeft
			// 0.1 clips from x = 20.
			canvas.clipOutRect(
					Math.round(getWidth() * frame.fitLeft), Math.round(getHeight() * frame.fitTop),
					Math.round(getWidth() * frame.fitRight), Math.round(getHeight() * frame.fitBottom));
			super.onDraw(canvas);
			canvas.restore();
		}
	}

}
