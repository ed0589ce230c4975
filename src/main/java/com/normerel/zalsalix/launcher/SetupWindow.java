package com.normerel.zalsalix.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A window the user is being asked for: what it says, what it looks like, and
 * what may be asked of it.
 *
 * <p>Pure data: a press comes back as an {@link Act}, and what it does stays
 * with the caller.
 */
public final class SetupWindow {

	/**
	 * What may be asked of the user.
	 */
	public enum Act {
		CANCEL, CHOOSE_FOLDER, ANOTHER_FOLDER, CONTINUE, IMPORT, RETRY,
		CLOSE, START_OVER, RESUME, PLAY, ASK_DELETE_ORIGINALS, KEEP_ORIGINALS,
		DELETE_ORIGINALS, REPORT, IMPORT_FILE, ALLOW_ACCESS, USE_APP_FOLDER
	}

	/**
	 * The picture of the window.
	 */
	public enum Art {
		INSTALLED, FOUND
	}

	/**
	 * How a line is set.
	 */
	public enum Row {
		NAME, DETAIL, TEXT, STATUS
	}

	/**
	 * A line of text, set as its {@link Row}.
	 */
	public static final class Line {
		public final Row row;
		public final String text;

		public Line(final Row row, final String text) {
			this.row = row;
			this.text = text;
		}
	}

	/**
	 * A button: the act it stands for, its text and where it is set.
	 */
	public static final class Button {
		/**
		 * The act a press comes back with.
		 */
		public final Act act;

		/**
		 * The text shown.
		 */
		public final String label;

		/**
		 * Extra words for the button; null for the buttons that need none.
		 */
		public final String tip;

		/**
		 * Drawn as the one action the setup is waiting for.
		 */
		public final boolean primary;

		/**
		 * Set to the right edge.
		 */
		public final boolean right;

		/**
		 * Drawn as a link.
		 */
		public final boolean link;

		public Button(final Act act, final String label, final String tip, final boolean primary,
			final boolean right, final boolean link) {
			this.act = act;
			this.label = label;
			this.tip = tip;
			this.primary = primary;
			this.right = right;
			this.link = link;
		}
	}

	/**
	 * A step, reported in the step's own words. {@link #fraction} is the
	 * step's progress through its own work, clamped to [0,1].
	 */
	public static final class Step {
		public final String label;
		public final double fraction;
		public final String percent;

		public Step(final String label, final double fraction, final String percent) {
			this.label = label;
			// Clamped here, so 1.5 is stored as 1.0 and -0.2 as 0.0. A NaN fraction passes both
			// Math calls unchanged, and done() then reports false.
			this.fraction = Math.max(0.0, Math.min(1.0, fraction));
			this.percent = percent;
		}

		/**
		 * Nothing about this step is still happening.
		 */
		public boolean done() {
			// Compares the clamped value, so any fraction given as 1.0 or above counts as done.
			return this.fraction >= 1.0;
		}
	}

	public final Art art;
	public final String title;
	private final List<Line> lines = new ArrayList<>();
	private final List<Step> steps = new ArrayList<>();
	private final List<Button> buttons = new ArrayList<>();

	/**
	 * The card's first line; empty when the window says none.
	 */
	public String game = "";

	/**
	 * The two notes shown with the progress, left and right; empty when
	 * there is none.
	 */
	public String noteLeft = "";
	public String noteRight = "";
	/**
	 * Stays false until icon() is called; nothing sets it back.
	 */
	public boolean icon;

	public SetupWindow(final String title, final Art art) {
		this.title = title;
		this.art = art;
	}

	/**
	 * The buttons, in the order they were added.
	 */
	public List<Button> buttons() {
		// A read-only view of the live list, so buttons added later still show through it; callers
		// cannot add or remove buttons.
		return Collections.unmodifiableList(this.buttons);
	}

	/**
	 * A plain button set to the right edge.
	 */
	public SetupWindow end(final Act act, final String label) {
		// Not primary and not a link. It sets on the right like the primary, but with no tip.
		this.buttons.add(new Button(act, label, null, false, true, false));
		return this;
	}

	/**
	 * Sets the card's first line; null leaves it empty.
	 */
	public SetupWindow game(final String game) {
		this.game = game == null ? "" : game;
		return this;
	}

	/**
	 * True once {@code act} stands among the buttons.
	 */
	public boolean has(final Act act) {
		// Returns on the first match; the same act may stand on more than one button.
		for (final Button button : this.buttons) {
			if (button.act == act) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for the icon to be drawn.
	 */
	public SetupWindow icon() {
		this.icon = true;
		return this;
	}

	public SetupWindow left(final Act act, final String label) {
		return left(act, label, null);
	}

	public SetupWindow left(final Act act, final String label, final String tip) {
		// Left-hand buttons are never primary and never links.
		this.buttons.add(new Button(act, label, tip, false, false, false));
		return this;
	}

	/**
	 * Adds a line; null or empty text is skipped.
	 */
	public SetupWindow line(final Row row, final String text) {
		// Dropping empty text keeps a missing string from leaving a blank row in the window.
		if (text != null && !text.isEmpty()) {
			this.lines.add(new Line(row, text));
		}
		return this;
	}

	/**
	 * The lines, in the order they were added.
	 */
	public List<Line> lines() {
		return Collections.unmodifiableList(this.lines);
	}

	/**
	 * Set to the right edge and drawn as a link, and never primary.
	 */
	public SetupWindow link(final Act act, final String label) {
		this.buttons.add(new Button(act, label, null, false, true, true));
		return this;
	}

	/**
	 * Sets both notes; null leaves a note empty.
	 */
	public SetupWindow notes(final String left, final String right) {
		this.noteLeft = left == null ? "" : left;
		this.noteRight = right == null ? "" : right;
		return this;
	}

	public SetupWindow right(final Act act, final String label) {
		return right(act, label, null);
	}

	/**
	 * The primary button, set to the right edge.
	 */
	public SetupWindow right(final Act act, final String label, final String tip) {
		// Always marks its button primary. There is no left-hand or link form of a primary button.
		this.buttons.add(new Button(act, label, tip, true, true, false));
		return this;
	}

	/**
	 * Adds a step with its own percentage text; null leaves it empty.
	 */
	public SetupWindow step(final String label, final double fraction, final String percent) {
		// The label is stored as given, even null; only the percentage text is defaulted.
		this.steps.add(new Step(label, fraction, percent == null ? "" : percent));
		return this;
	}

	/**
	 * The steps, in the order they were added.
	 */
	public List<Step> steps() {
		return Collections.unmodifiableList(this.steps);
	}
}
