/*
 * Keeps every added text as an item, and on each layout splits the items at |n, |N and newlines
 * into a flat list of lines. It sets the scroll bar's range to the number of lines that don't fit.
 * showLines picks the window of lines that matches the bar's value and joins them into the single
 * inner text frame. Layout, adding text and moving the bar all end in showLines, so the shown text
 * follows any of them.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;

/**
 * A text area (FDF type TEXTAREA): lines of text inside an inset, as many as fit, scrolled by its
 * scroll bar. The bar's maximum shows the first lines and its minimum the last ones; with auto
 * scroll, new text scrolls the area to its end.
 */
public class TextAreaFrame extends AbstractUIFrame {
	private final float lineHeight;
	private final StringFrame textFrame;
	private final List<String> items = new ArrayList<>();
	private final List<String> lines = new ArrayList<>();
	private ScrollBarFrame scrollBarFrame;
	private boolean autoScroll = true;

	/**
	 * @param lineHeight the height of a line, in viewport units; 0 shows all lines
	 * @param inset      the space around the text, in viewport units
	 */
	public TextAreaFrame(final String name, final UIFrame parent, final BitmapFont font, final float lineHeight,
			final float inset, final Color color) {
		super(name, parent);
		this.lineHeight = lineHeight;
		// A SingleStringFrame does not wrap, so each split line stays one shown line and the line
		// counting holds.
		this.textFrame = new SingleStringFrame(name + "Text", this, color, TextJustify.LEFT, TextJustify.TOP, font);
		this.textFrame.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this, FramePoint.TOPLEFT, inset, -inset));
		this.textFrame.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, this, FramePoint.BOTTOMRIGHT, -inset, inset));
		add(this.textFrame);
	}

	public ScrollBarFrame getScrollBarFrame() {
		return this.scrollBarFrame;
	}

	/**
	 * Takes the bar that scrolls the area.
	 */
	public void setScrollBarFrame(final ScrollBarFrame scrollBarFrame) {
		this.scrollBarFrame = scrollBarFrame;
		// Moving the bar only changes the window, so the split lines are reused without a new
		// layout.
		scrollBarFrame.setChangeListener((gameUI, viewport, newValue) -> showLines());
	}

	public void setAutoScroll(final boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	/**
	 * Shows only this text.
	 */
	public void setText(final String text, final GameUI gameUI, final Viewport viewport) {
		this.items.clear();
		// Clearing first, then adding one item, makes the shown text only this text.
		addItem(text, gameUI, viewport);
	}

	/**
	 * Adds the text after what the area shows.
	 */
	public void addItem(final String text, final GameUI gameUI, final Viewport viewport) {
		this.items.add(text == null ? "" : text);
		// Layout runs before the bar is moved, so the lines and the bar's range already include
		// the new text.
		positionBounds(gameUI, viewport);
		if (this.autoScroll && (this.scrollBarFrame != null)) {
			// Value 0 shows the last lines, which is the end of the text.
			this.scrollBarFrame.setValue(gameUI, viewport, 0);
		}
		showLines();
	}

	/**
	 * The number of lines that fit in the area.
	 */
	private int visibleLineCount() {
		if ((this.lineHeight <= 0) || (this.textFrame.getFrameFont() == null)) {
			// With no usable line height or font, every line counts as visible and nothing is
			// hidden.
			return Integer.MAX_VALUE;
		}
		// The visible count is the inner height divided by the line height, rounded down and at
		// least 1. For example, 0.1 / 0.012 gives 8 lines.
		return Math.max(1, (int) (this.textFrame.getRenderBounds().height / this.lineHeight));
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		super.innerPositionBounds(gameUI, viewport);
		this.lines.clear();
		for (final String item : this.items) {
			// Limit -1 keeps empty pieces, so "a|n|nb" gives three lines, the middle one empty,
			// and a trailing break adds an empty last line.
			for (final String line : item.split("\\|n|\\|N|\r\n|\r|\n", -1)) {
				this.lines.add(line);
			}
		}
		if (this.scrollBarFrame != null) {
			final int hidden = Math.max(0, this.lines.size() - visibleLineCount());
			this.scrollBarFrame.setMinValue(0);
			// The current value is passed along with the new range.
			this.scrollBarFrame.setRange(hidden, this.scrollBarFrame.getValue());
		}
		showLines();
	}

	/**
	 * Puts the lines at the bar's place into the text.
	 */
	private void showLines() {
		final int visible = visibleLineCount();
		final int hidden = Math.max(0, this.lines.size() - visible);
		final int first = this.scrollBarFrame == null ? 0
				: hidden - Math.min(hidden, this.scrollBarFrame.getValue());
		final StringBuilder text = new StringBuilder();
		// The comparison is done in long because first plus Integer.MAX_VALUE visible lines would
		// overflow int.
		for (int i = first; (i < this.lines.size()) && (i < (first + (long) visible)); i++) {
			if (i > first) {
				text.append('\n');
			}
			text.append(this.lines.get(i));
		}
		this.textFrame.setText(text.toString());
	}
}
