/*
 * Builds the launcher's help screen inside a shell from the home page: a tab strip, a framed
 * ribbon below it, and one of three bodies chosen by tab index. Tapping a tab calls showHelp
 * again, so the whole page is rebuilt rather than updated. The touch tab lays out a fixed grid of
 * pictogram cards; the other two tabs share a numbered-row layout. All sizes branch on
 * board.tablet, and the finished shell is handed to the activity.
 */
package com.normerel.zalsalix.android;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.normerel.zalsalix.input.touch.TouchStyle;
import com.normerel.zalsalix.launcher.LauncherBoard;

/**
 * The help page: three tabs — touch, game data, problems.
 */
final class HelpPage extends LauncherViews {
	/** The open tab. */
	int helpTab;

	HelpPage(final LauncherActivity activity) { super(activity); }

	/** Shows the help page with the given tab open. */
	void showHelp(final int tab) {
		// Stored before any view is built, so helpTab holds the requested index even though only 0
		// and 1 get their own bodies.
		helpTab = tab;
		final LauncherBoard board = activity.board;
		final android.widget.FrameLayout shell = activity.homePage.shell(6);

		// On phones the content reaches down to the bottom page margin.
		final float topTab = board.tablet ? 0f
				: board.height - 16f - board.contentY - board.contentH;
		final android.widget.FrameLayout panel = content(shell, topTab);
		// Passing this::showHelp makes each tab tap rebuild the page from scratch with the tapped
		// index; tabY is where the tab strip ends.
		final float tabY = addTabs(panel,
				new int[] { R.string.help_touch, R.string.help_game_data, R.string.help_problems }, tab,
				this::showHelp);
		// The ribbon runs from the tab strip down to the bottom of the content area; for example,
		// with topTab 0, contentH 800 and tabY 100 it is 700 high.
		final float height = (topTab + board.contentH) - tabY;
		final android.widget.FrameLayout ribbon = framed(panel, 0f, tabY, board.contentW, height);
		final float left = (board.tablet ? 44f : 18f);
		// pad adds an inner margin to left: 64 on tablets and 24 on phones, so a 1000-wide content
		// area leaves a body 872 wide on a tablet.
		final float pad = left + (board.tablet ? 20f : 6f);
		final float width = board.contentW - 2f * pad;
		// Any index other than 0 or 1, negative ones included, falls through to the problems list.
		if (tab == 0) {
			gestureCards(ribbon, pad, left, width, height - 2f * left);
		} else if (tab == 1) {
			numberedRows(ribbon, pad, left, width, height - 2f * left, R.string.help_data_title,
					new int[][] { { R.string.help_step_pc, R.string.help_step_pc_line },
							{ R.string.help_step_zip, R.string.help_step_zip_line },
							{ R.string.help_step_folder, R.string.help_step_folder_line } },
					new LauncherKit.Pictogram.Kind[] { LauncherKit.Pictogram.Kind.COMPUTER,
							LauncherKit.Pictogram.Kind.ZIP, LauncherKit.Pictogram.Kind.FOLDER });
		} else {
			// Passing null for pictograms makes numberedRows reserve no glyph column.
			numberedRows(ribbon, pad, left, width, height - 2f * left, R.string.help_problems_title,
					new int[][] { { R.string.help_problem_data, R.string.help_problem_data_line },
							{ R.string.help_problem_zip, R.string.help_problem_zip_line },
							{ R.string.help_problem_save, R.string.help_problem_save_line },
							{ R.string.help_problem_closed, R.string.help_problem_closed_line },
							{ R.string.help_problem_backgrounds, R.string.help_problem_backgrounds_line } },
					null);
		}
		activity.setPage(shell, 2);
	}

	/** The Touch tab: eight illustrated gesture cards. The third card shows
	 *  double-tap or hold depending on the saved touch style. */
	private void gestureCards(final android.widget.FrameLayout panel, final float x, final float y,
			final float width, final float height) {
		final LauncherBoard board = activity.board;
		// Read from the saved settings on every build, so the third card follows the current touch
		// style.
		final boolean doubleTap = new EngineSettings(activity).touchStyle() == TouchStyle.DOUBLE_TAP;
		// Each entry holds a pictogram kind, a name string and a line string; the loop below casts
		// them back by position.
		final Object[][] cells = {
				{ LauncherKit.Pictogram.Kind.TAP, R.string.help_tap, R.string.help_tap_line },
				{ LauncherKit.Pictogram.Kind.DRAG, R.string.help_drag, R.string.help_drag_line },
				doubleTap
						? new Object[] { LauncherKit.Pictogram.Kind.DOUBLE, R.string.help_double,
								R.string.help_double_line }
						: new Object[] { LauncherKit.Pictogram.Kind.HOLD, R.string.help_hold,
								R.string.help_hold_line },
				{ LauncherKit.Pictogram.Kind.SHIFT, R.string.help_shift, R.string.help_shift_line },
				{ LauncherKit.Pictogram.Kind.TWO, R.string.help_two, R.string.help_two_line },
				{ LauncherKit.Pictogram.Kind.PINCH, R.string.help_pinch, R.string.help_pinch_line },
				{ LauncherKit.Pictogram.Kind.MINIMAP, R.string.help_minimap, R.string.help_minimap_line },
				{ LauncherKit.Pictogram.Kind.HOLD, R.string.help_skip, R.string.help_skip_line } };
		float top = y + 4f;
		if (board.tablet) {
			place(panel, text(getString(R.string.help_touch_title), board.title, activity.art.text()),
					x, y, width, -1f);
			top = y + 96f;
		}
		// Four columns by two rows.
		final float gap = board.tablet ? 24f : 10f;
		// Three gaps separate four columns, e.g. width 872 and gap 24 give cells 200 wide.
		final float cellWidth = (width - 3f * gap) / 4f;
		// The area below top, less one gap between the two rows, is split in half.
		final float cellHeight = (y + height - top - gap) / 2f;
		final float nameSize = board.tablet ? 36f : 24f;
		final float lineSize = board.tablet ? 28f : 20f;
		for (int i = 0; i < cells.length; i++) {
			// i % 4 picks the column and i / 4 the row, so eight cells fill exactly four columns
			// by two rows.
			final float cellX = x + (i % 4) * (cellWidth + gap);
			final float cellY = top + (i / 4) * (cellHeight + gap);
			final android.widget.FrameLayout cell = new android.widget.FrameLayout(activity);
			final LauncherKit.FrameDrawable border = new LauncherKit.FrameDrawable(
					activity.art.bitmap("edit-border.9.png"), px(board.tablet ? 14f : 8f))
							.tiled(activity.art.bitmap("edit-background.png"), px(board.tablet ? 110f : 60f))
							.fallback(Color.argb(204, 5, 6, 12)).line(activity.art.line());
			// Reforged art gets the shared reforged frame instead.
			final Drawable background = activity.art.reforged()
					? panelFrame(board.tablet ? 8f : 6f, Color.argb(219, 14, 12, 10))
					: border;
			cell.setBackground(background);
			place(panel, cell, cellX, cellY, cellWidth, cellHeight);
			// The pictogram is square, capped by half the cell height and 60% of its width, so it
			// fits whichever dimension is tighter.
			final float picture = Math.min(cellHeight * 0.50f, cellWidth * 0.60f);
			final View pictogram = new View(activity);
			pictogram.setBackground(
					new LauncherKit.Pictogram((LauncherKit.Pictogram.Kind) cells[i][0], activity.art.font()));
			place(cell, pictogram, (cellWidth - picture) / 2f, board.tablet ? 24f : 6f, picture, picture);
			final TextView name = text(getString((Integer) cells[i][1]), nameSize, activity.art.gold());
			name.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			place(cell, name, 8f, picture + (board.tablet ? 34 : 10), cellWidth - 16f, -1f);
			final TextView line = lines(getString((Integer) cells[i][2]), lineSize, activity.art.text(), 2);
			line.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			final float lineTop = picture + (board.tablet ? 86 : 42);
			place(cell, line, 12f, lineTop, cellWidth - 24f, cellHeight - lineTop - 4f);
			// Name and line are joined into one description so accessibility services read the
			// whole card at once.
			cell.setContentDescription(
					getString((Integer) cells[i][1]) + ": " + getString((Integer) cells[i][2]));
		}
	}

	/** A numbered list, each row a short heading over its line, with an
	 *  optional pictogram per row. */
	private void numberedRows(final android.widget.FrameLayout panel, final float x, final float y,
			final float width, final float height, final int title, final int[][] rows,
			final LauncherKit.Pictogram.Kind[] pictograms) {
		final LauncherBoard board = activity.board;
		float top = y + (board.tablet ? 4 : 0);
		if (board.tablet) {
			place(panel, text(getString(title), board.title, activity.art.text()), x, y, width, -1f);
			top = y + 110;
		}
		// Rows share the remaining height evenly.
		final float pitch = (y + height - top) / rows.length;
		final float disc = board.tablet ? 56f : 36f;
		// With no pictograms the glyph size is 0, which also removes the glyph column from
		// textLeft below.
		final float glyph = pictograms == null ? 0f : Math.min(pitch * 0.80f, board.tablet ? 160f : 96f);
		// On a tablet with a 160 glyph, text starts at x + 56 + 28 + 32 + 160 = x + 276, after the
		// number disc and glyph column.
		final float textLeft = x + disc + (board.tablet ? 28 : 16) + (glyph > 0 ? (board.tablet ? 32 : 16) + glyph : 0f);
		final float nameSize = board.tablet ? 36f : 24f;
		final float lineSize = board.tablet ? 30f : 21f;
		for (int i = 0; i < rows.length; i++) {
			final float rowY = top + i * pitch;
			final TextView number = text(Integer.toString(i + 1), disc * 0.55f, activity.art.gold());
			number.setGravity(android.view.Gravity.CENTER);
			number.setBackground(LauncherKit.disc());
			place(panel, number, x, rowY, disc, disc);
			// When pictograms is not null it must have an entry for every row, since it is indexed
			// by i.
			if (glyph > 0) {
				final View code = new View(activity);
				code.setBackground(new LauncherKit.Pictogram(pictograms[i], activity.art.font()));
				place(panel, code, x + disc + (board.tablet ? 28 : 16), rowY, glyph, glyph);
			}
			place(panel, text(getString(rows[i][0]), nameSize, activity.art.gold()), textLeft, rowY,
					width - (textLeft - x), -1f);
			// The description line sits one name height plus a small gap below the heading and
			// wraps to at most two lines.
			place(panel, lines(getString(rows[i][1]), lineSize, activity.art.text(), 2), textLeft,
					rowY + nameSize + (board.tablet ? 14 : 6), width - (textLeft - x), -1f);
		}
	}
}
