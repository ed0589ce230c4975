package com.normerel.zalsalix.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.LauncherBoard;

import java.util.ArrayDeque;
import java.util.function.IntConsumer;

/**
 * Launcher popups: {@link #dialogBox} builds the bordered frame that
 * questions and palettes fill. Only one dialog is open at a time; questions
 * asked meanwhile wait in a queue.
 */
final class LauncherDialogs extends LauncherViews {
	/** Alpha of swatches that are already taken. */
	private static final float TAKEN_ALPHA = 0.28f;
	/**
	 * Duration in milliseconds of the scrim fade and the box grow in dialogBox.
	 */
	private static final long DIALOG_MILLIS = 120;

	/** The root dialog overlay, the open frame, its field, and the fold. */
	View dialog;
	/**
	 * Set by dialogBox and cleared by closeDialog. liftDialog and typeInDialog move this box.
	 */
	private View openBox;
	/**
	 * Set by typeInDialog. While non-null, liftDialog acts, and closeDialog restores the pan input
	 * mode.
	 */
	private View dialogField;
	View dialogFold;
	/** Buttons of the open dialog, moved onto the fold while the keyboard leaves no room. */
	View[] dialogButtons;
	/** While set, backdrop taps do not close the dialog. */
	boolean dialogLocked;
	/** Questions raised while another dialog is open: each waits its turn. */
	private final ArrayDeque<Runnable> queuedQuestions = new ArrayDeque<>();

	public LauncherDialogs(LauncherActivity activity) {
		super(activity);
	}

	/** Show the soft keyboard for {@code field}. */
	private void showSoftInput(EditText field) {
		InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (ime != null) {
			ime.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Runs {@code work} unless the activity has been destroyed. */
	private void runIfActivityAlive(Runnable work) {
		if (!activity.isDestroyed()) {
			work.run();
		}
	}

	/** Close the dialog, then run the chosen action if there is one. */
	private void closeThenRun(Runnable action) {
		closeDialog();
		if (action != null) {
			action.run();
		}
	}

	/**
	 * While the soft keyboard is up (API 30+), slide the open dialog up so
	 * its field stays visible; when the whole box still does not fit, the
	 * buttons move onto the fold and the fold is hidden.
	 */
	void liftDialog(WindowInsets insets) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			View box = openBox;
			if (box != null && dialogField != null) {
				int keyboard;
				if (insets.isVisible(WindowInsets.Type.ime())) {
					keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
				} else {
					keyboard = 0;
				}
				View decor = activity.getWindow().getDecorView();
				int[] at = new int[2];
				decor.getLocationOnScreen(at);
				int visibleBottom = decor.getHeight() + at[1] - keyboard;
				box.getLocationOnScreen(at);
				// Undo the current translation so boxTop is the resting position. Otherwise each
				// inset change would measure from an already lifted box and the lift would
				// compound.
				int boxTop = at[1] - Math.round(box.getTranslationY());
				int margin = px(activity.board.tablet ? 32 : 12);
				// Cap the lift so the field's top stays at least margin below the screen top. For
				// example, field top 200, boxTop 300 and margin 12 px give maxLift 488.
				int maxLift = Math.max(0, dialogField.getTop() + boxTop - margin);
				int boxBottom = box.getHeight() + boxTop;
				// Fold only when the keyboard is up and even the full maxLift would leave the box
				// bottom below the visible area.
				boolean fold = keyboard > 0 && dialogFold != null && boxBottom + margin - visibleBottom > maxLift;
				if (dialogFold != null) {
					dialogFold.setVisibility(fold ? View.INVISIBLE : View.VISIBLE);
					for (View button : dialogButtons) {
						// Folded buttons sit at the fold's top. A translation of 0 puts them back
						// when the keyboard leaves room.
						button.setTranslationY(fold ? dialogFold.getTop() - button.getTop() : 0f);
						if (fold) {
							// With the buttons on the fold, the box in effect ends at the buttons'
							// bottom, so the lift is measured from there.
							boxBottom = button.getHeight() + dialogFold.getTop() + boxTop;
						}
					}
				}
				// For example, boxBottom 1500, margin 12 and visibleBottom 1200 need 312, capped
				// at maxLift. With no keyboard the lift is 0, so the box returns to rest.
				int lift = keyboard > 0 ? Math.max(0, Math.min(boxBottom + margin - visibleBottom, maxLift)) : 0;
				box.animate().translationY(-lift).setDuration(150).start();
			}
		}
	}

	public void showChoices(View anchor, String[] choices, int selected,
			float textDp, int[] colors, boolean[] taken, IntConsumer onChoice) {
		// A choice list raised while a dialog is open is dropped, not queued like questions.
		if (dialog != null) {
			return;
		}
		if (colors != null) {
			showPalette(choices, selected, colors, taken, onChoice);
			return;
		}
		LauncherBoard board = activity.board;
		// Anchor position in root dp.
		int[] at = new int[2];
		anchor.getLocationInWindow(at);
		int[] origin = new int[2];
		activity.root.getLocationInWindow(origin);
		// Divide by activity.scale to get root dp from window pixels. px() converts back.
		float x = (at[0] - origin[0]) / activity.scale;
		float y = (at[1] - origin[1]) / activity.scale;
		float anchorWidth = anchor.getWidth() / activity.scale;
		float anchorHeight = anchor.getHeight() / activity.scale;
		float rowHeight = board.tablet ? Math.max(88, anchorHeight * 0.8f) : 96;
		float pad = board.tablet ? 14 : 8;
		float rowPad = board.tablet ? 16 : 10;
		TextView[] rowTexts = new TextView[choices.length];
		float textWidth = 0;
		for (int i = 0; i < choices.length; i++) {
			rowTexts[i] = text(LauncherKit.glueText(choices[i]), textDp, colors != null
					? colors[i] : i == selected ? activity.art.gold() : activity.art.text());
			textWidth = Math.max(textWidth, rowTexts[i].getPaint().measureText(
					rowTexts[i].getText().toString()) / activity.scale);
		}
		// The list is at least as wide as the anchor and wide enough for the longest row. It is at
		// most board width minus 16, which leaves 8 dp on each side.
		float width = Math.min(board.width - 16, Math.max(anchorWidth,
				textWidth + rowPad + 8 + 2 * pad + 4));
		// Keep the list 8 dp from both edges.
		x = Math.max(8, Math.min(x, board.width - 8 - width));
		float height = Math.min(choices.length * rowHeight + 2 * pad, board.height - 16);
		// Below the anchor by default.
		float listY = y + anchorHeight;
		if (listY + height > board.height) {
			listY = Math.max(8, y - height); // Placé au-dessus si pas de place.
		}
		if (listY + height > board.height) {
			listY = board.height - 8 - height;
		}
		FrameLayout root = new FrameLayout(activity);
		root.setClickable(true);
		// A tap outside the list closes it without choosing.
		root.setOnClickListener(view -> closeDialog());
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackground(new LauncherKit.FrameDrawable(activity.art.bitmap("edit-border.9.png"),
				px(pad)).filled(0xFF000000).fillInset(px(pad * 0.4f)).fallback(0xFF03040A)
				.line(activity.art.line()));
		list.setPadding(px(pad), px(pad), px(pad), px(pad));
		// Taps on the list padding are consumed here, so they never reach root and close it.
		list.setClickable(true);
		for (int i = 0; i < choices.length; i++) {
			TextView row = rowTexts[i];
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(px(rowPad), 0, px(8), 0);
			markRow(row, i == selected);
			int choice = i;
			onTap(row, false, view -> {
				// Close first so dialog is null and onChoice can open a new dialog.
				closeDialog();
				onChoice.accept(choice);
			});
			list.addView(row, new LinearLayout.LayoutParams(-1, px(rowHeight)));
		}
		ScrollView scroll = new ScrollView(activity);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
		place(root, scroll, x, listY, width, height);
		activity.root.addView(root, new FrameLayout.LayoutParams(-1, -1));
		dialog = root;
		// Row 0 is already at the top. For others, with rowDp 96 at scale 1, selected 5 and a 400
		// px scroll, the offset is 480 - 152 = 328. The call is posted because the scroll height
		// is 0 until layout.
		if (selected > 0) {
			final float rowDp = rowHeight;
			// Centre the selected row.
			scroll.post(() -> scroll.scrollTo(0,
					px(selected * rowDp) - (scroll.getHeight() - px(rowDp)) / 2));
		}
	}

	public void showExit() {
		// Only YES finishes the activity. NO just closes.
		showQuestion(getString(R.string.launcher_exit), null,
				new CharSequence[] { glueLabel("NO", getString(R.string.game_no)), glueLabel("YES", getString(R.string.game_yes)) },
				new Runnable[] { null, activity::finish }, activity.art.bitmap("dialog-question.png"));
	}

	public void showKeyboard(EditText field) {
		field.requestFocus();
		// Posted so the keyboard is requested after focus has been taken.
		field.post(() -> showSoftInput(field));
	}

	public void showMessage(CharSequence prompt, String initial) {
		showQuestion(prompt, initial,
				new CharSequence[] { glueLabel("OK", getString(R.string.game_ok)) },
				new Runnable[] { null });
	}

	/**
	 * Colour swatches in a grid of at most eight columns, the selected one
	 * framed in gold, taken ones dimmed.
	 */
	private void showPalette(String[] labels, int selected, int[] colors, boolean[] taken, IntConsumer gm) {
		LauncherBoard board = activity.board;
		boolean tablet = board.tablet;
		float gap = tablet ? 20 : 14;
		float edge = tablet ? 90 : 60;
		// For example, 12 colours give perRow 8 and rows 2.
		int perRow = Math.min(8, colors.length);
		int rows = (colors.length + perRow - 1) / perRow;
		// Cells are at most 104 dp (150 on tablets). They shrink so a full row fits in board width
		// minus 32.
		float cell = Math.min(tablet ? 150 : 104, (board.width - 32 - 2 * edge
				- (perRow - 1) * gap) / perRow);
		FrameLayout box = dialogBox(perRow * cell + (perRow - 1) * gap + 2 * edge,
				Math.min(rows * cell + (rows - 1) * gap + 2 * edge, board.height - 32));
		// Null while another dialog is open.
		if (box == null) {
			return;
		}
		for (int i = 0; i < colors.length; i++) {
			GradientDrawable chip = new GradientDrawable();
			chip.setColor(colors[i]);
			chip.setStroke(px(i == selected ? 7 : 2),
					i == selected ? activity.art.gold() : 0xB0000000);
			View swatch = new View(activity);
			swatch.setBackground(chip);
			CharSequence label = LauncherKit.glueText(labels[i]);
			swatch.setContentDescription(label);
			swatch.setTooltipText(label);
			// A taken swatch is dimmed and gets no tap action, unless it is the current selection.
			if (taken != null && taken[i] && i != selected) {
				swatch.setAlpha(TAKEN_ALPHA);
				swatch.setLongClickable(true);
			}
			else {
				int color = i;
				onTap(swatch, false, v -> {
					closeDialog();
					gm.accept(color);
				});
			}
			// For example, with perRow 8, index 10 goes in column 2, row 1.
			place(box, swatch, edge + (i % perRow) * (cell + gap),
					edge + (i / perRow) * (cell + gap), cell, cell);
		}
	}

	public void closeDialog() {
		if (dialog != null) {
			// Hide the keyboard before removal, while the overlay still has a window token.
			hideKeyboard(dialog);
			activity.root.removeView(dialog);
			dialog = null;
		}
		if (dialogField != null) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		// Reset per-dialog state so the next dialog starts unlocked, with no field and no fold.
		openBox = null;
		dialogField = null;
		dialogFold = null;
		dialogButtons = null;
		dialogLocked = false;
		// One queued question per close. It is posted, so it runs after closeThenRun's action. If
		// that action opened a dialog, the question queues itself again.
		Runnable next = queuedQuestions.poll();
		if (next != null) {
			// Ask the next queued question later, if the activity is still alive.
			activity.root.post(() -> runIfActivityAlive(next));
		}
	}

	public FrameLayout dialogBox(float width, float height) {
		// Callers must handle null: only one dialog may be open.
		if (dialog != null) {
			return null;
		}
		LauncherBoard board = activity.board;
		FrameLayout busy = new FrameLayout(activity);
		busy.setBackgroundColor(0xAB000000);
		busy.setClickable(true); // Empêche les taps de tomber derrière.
		busy.setOnClickListener(view -> {
			if (!dialogLocked) {
				closeDialog();
			}
		});
		FrameLayout box = new FrameLayout(activity);
		box.setClickable(true); // Un tap dans la case n'atteint pas le fond.
		float border = board.tablet ? 48 : 32;
		box.setBackground(new LauncherKit.FrameDrawable(activity.art.bitmap("dialog-border.9.png"), px(border))
				// Tile the background bitmap instead of stretching it.
				.tiled(activity.art.bitmap("dialog-background.png"), px(board.tablet ? 256 : 128))
				.fillInset(px(border * 0.4f)).fallback(0xEB03040A)
				.line(activity.art.line()));
		place(busy, box, (board.width - width) / 2, (board.height - height) / 2, width, height);
		activity.root.addView(busy, new FrameLayout.LayoutParams(-1, -1));
		// With animators disabled, the box simply appears at full size and full alpha.
		if (ValueAnimator.areAnimatorsEnabled()) {
			// Fade the scrim in and grow the box from slightly smaller.
			busy.setAlpha(0);
			box.setScaleX(0.94f);
			box.setScaleY(0.94f);
			busy.animate().alpha(1).setDuration(DIALOG_MILLIS);
			box.animate().scaleX(1).scaleY(1).setDuration(DIALOG_MILLIS);
		}
		// closeDialog removes this overlay, which takes the box with it.
		dialog = busy;
		openBox = box;
		return box;
	}

	/** Dismiss the soft keyboard shown for {@code anchor}'s window. */
	public void hideKeyboard(View anchor) {
		InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (ime != null) {
			ime.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
		}
	}

	public void showQuestion(CharSequence prompt, String prefill, CharSequence[] labels,
			Runnable[] actions, Bitmap picture, int lines, boolean large) {
		// Re-ask with the same arguments once the open dialog closes.
		if (dialog != null) {
			queuedQuestions.add((Runnable) () -> showQuestion(prompt, prefill, labels, actions,
					picture, lines, large));
			return;
		}
		LauncherBoard board = activity.board;
		float width = board.tablet ? 1200 : 900;
		float height = large ? board.tablet ? 860 : 640 : board.tablet ? 620 : 440;
		FrameLayout busy = dialogBox(width, height);
		if (busy == null) {
			return;
		}
		float pad = board.tablet ? 80 : 56;
		// border keeps the original inset for the right and bottom edges, while pad grows past the
		// icon.
		float border = pad;
		if (picture != null) {
			float size = board.tablet ? 160 : 112;
			ImageView icon = new ImageView(activity);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setImageBitmap(picture);
			place(busy, icon, pad, board.tablet ? 90 : pad, size, size);
			pad += size + (board.tablet ? 40 : 24);
		}
		int align = picture != null ? Gravity.START : Gravity.CENTER;
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView primary = lines(prompt,
				picture != null ? board.body * 1.25f : board.title, activity.art.text(),
				picture != null ? 3 : 2);
		primary.setGravity(align);
		column.addView(primary, new LinearLayout.LayoutParams(-1, -2));
		if (prefill != null && !prefill.isEmpty()) {
			TextView extra = lines(prefill, board.body, activity.art.text2(), lines);
			extra.setGravity(align);
			LinearLayout.LayoutParams spread = new LinearLayout.LayoutParams(-1, -2);
			spread.topMargin = px(board.tablet ? 32 : 20);
			column.addView(extra, spread);
		}
		float top = board.tablet ? 100 : 64;
		place(busy, column, pad, top, width - border - pad, -1);
		// Buttons side by side, equal width, centred.
		float buttonPad = board.tablet ? 32 : 24;
		float row = board.tablet ? 480 : 360;
		// Buttons shrink so all fit between the borders. For example, phone width 900 with 2
		// labels gives (900 - 112 - 24) / 2 = 382, capped to 360, so ends is 744 and the first
		// button sits at x 78.
		row = Math.min(row, (width - 2 * border - buttonPad * (labels.length - 1)) / labels.length);
		float ends = row * labels.length + buttonPad * (labels.length - 1);
		float y = height - border - board.buttonH;
		for (int i = 0; i < labels.length; i++) {
			// A null action only closes the dialog.
			Runnable action = actions[i];
			place(busy, button(labels[i], board.buttonH, board.buttonText, v -> closeThenRun(action)),
					(width - ends) / 2 + i * (row + buttonPad), y, row, board.buttonH);
		}
	}

	/** Lift the open dialog above the soft keyboard whenever the window insets change. */
	public void trackOnscreenKeyboard() {
		activity.getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
			liftDialog(insets);
			// Pass the insets on so the decor view still applies them.
			return view.onApplyWindowInsets(insets);
		});
	}

	/**
	 * Declare the text field of the open dialog. On API 30+ the window stops
	 * adjusting and {@link #liftDialog} follows the keyboard instead; older
	 * versions move the box up near the top of the screen.
	 */
	public void typeInDialog(View field) {
		dialogField = field;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			return;
		}
		View box = openBox;
		if (box != null) {
			// Posted so getTop is valid after layout. This moves the box to 12 px (32 on tablets)
			// from its parent's top.
			box.post(() -> box.setTranslationY(px(activity.board.tablet ? 32 : 12) - box.getTop()));
		}
	}

	public void showQuestion(CharSequence prompt, String prefill, CharSequence[] labels,
			Runnable[] actions, Bitmap picture) {
		showQuestion(prompt, prefill, labels, actions, picture, 3, false);
	}

	public void showQuestion(CharSequence prompt, String prefill, CharSequence[] labels,
			Runnable[] actions) {
		showQuestion(prompt, prefill, labels, actions, null);
	}

}
