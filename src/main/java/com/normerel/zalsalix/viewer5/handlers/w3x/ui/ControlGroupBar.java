package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.TouchHudGeometry;
import com.normerel.zalsalix.input.touch.TouchHudLayout;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.VirtualModifiers;
import com.normerel.zalsalix.parsers.fdf.GameUI;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * The HUD's control-group column: a stack of group buttons with the Shift key
 * beside it.
 *
 * <p>Only non-empty groups take a row. While fewer than ten rows are shown, the
 * column ends in a plus button.</p>
 */
final class ControlGroupBar {
	/*
	 * V ranges of the normal, pushed and highlight states in the button texture,
	 * and the right U edge of the button art.
	 */
	private static final float[] NORMAL = { 0.0f, 11f / 64f };
	private static final float[] PUSHED = { 16f / 64f, 27f / 64f };
	private static final float[] HIGHLIGHT = { 48f / 64f, 59f / 64f };
	private static final float BUTTON_RIGHT = 170f / 256f;

	private static final Color TEXT = new Color(1f, 1f, 1f, 1f);
	private static final Color TEXT_HIGHLIGHT = new Color(1f, 0.83f, 0.07f, 1f);

	/** Fraction of a row the labels keep clear of its edges. */
	private static final float ICON_INSET = 0.12f;

	/**
	 * The plus and Shift slots lie outside 0..9 so they never clash with a group slot.
	 */
	static final int PLUS_SLOT = 11;
	static final int SHIFT_SLOT = 10;
	static final int SLOT_COUNT = 10;

	private final Viewport uiViewport;
	private final BooleanSupplier packageInterface;
	private final BooleanSupplier fromBottom;
	private final DoubleSupplier topLimit;
	private final ConsoleTop consoleTop;
	private final Texture buttonTexture;
	private final Texture plusIcon;
	private final BitmapFont shiftFont;

	private final Vector2 temp = new Vector2();
	private final float[] screen = new float[5];
	private final float[] usualRect = new float[4];
	/** The group column's rect: x, y, width, height. */
	private final float[] column = new float[4];
	private final float[] shift = new float[4];
	private float groupScale = 1f;
	private float shiftScale = 1f;
	private boolean growsUp;
	private final GlyphLayout glyphLayout = new GlyphLayout();
	private final int[] rowSlots = new int[SLOT_COUNT];
	private int rowCount;
	/** Set by the frame that measured the rows. */
	private float rowSize;

	/**
	 * -1 means no slot is being dragged.
	 */
	private int draggedSlot = -1;
	private boolean draggedOff;

	public ControlGroupBar(final Viewport uiViewport, final BooleanSupplier packageInterface,
			final BooleanSupplier fromBottom, final DoubleSupplier topLimit, final ConsoleTop consoleTop,
			final Texture buttonTexture, final Texture plusIcon, final BitmapFont shiftFont) {
		this.uiViewport = uiViewport;
		this.packageInterface = packageInterface;
		this.fromBottom = fromBottom;
		this.topLimit = topLimit;
		this.consoleTop = consoleTop;
		this.buttonTexture = buttonTexture;
		this.plusIcon = plusIcon;
		this.shiftFont = shiftFont;
	}

	/** The column's right edge. */
	private float columnRight() {
		return column[0] + column[2];
	}

	/** The column's top edge. */
	private float columnTop() {
		return column[1] + column[3];
	}

	/** Draws text centred in the given box. */
	private void drawCentered(final SpriteBatch batch, final BitmapFont font, final String text, final Color color,
			final float x, final float y, final float width, final float height) {
		font.setColor(color);
		glyphLayout.setText(font, text);
		font.draw(batch, text, x + (width - glyphLayout.width) / 2f, y + (height + glyphLayout.height) / 2f);
	}

	/** Draws one state of the button texture, flipped on V. */
	private void drawRegion(final SpriteBatch batch, final float[] vRange, final float x, final float y,
			final float width, final float height) {
		if (buttonTexture == null) {
			return;
		}
		batch.draw(buttonTexture, x, y, width, height, 0f, vRange[1], BUTTON_RIGHT, vRange[0]);
	}

	/** Draws text over a black shadow offset one unit down-right. */
	private void drawShadowed(final SpriteBatch batch, final BitmapFont font, final String text, final float x,
			final float y) {
		font.setColor(Color.BLACK);
		font.draw(batch, text, x + 1, y - 1);
		font.setColor(TEXT);
		font.draw(batch, text, x, y);
	}

	/**
	 * The number keys run 1..9 then 0 for the tenth: slot 9 is group 0.
	 */
	public static int groupOfSlot(final int slot) {
		return (slot + 1) % SLOT_COUNT;
	}

	private void measure() {
		final boolean portrait = packageInterface.getAsBoolean();
		HudScreen.bounds(uiViewport, portrait, screen);
		final TouchHudLayout layout = TouchHudLayout.effective();

		growsUp = fromBottom.getAsBoolean();
		if (growsUp) {
			placeFromBottom();
		}
		else {
			place(layout, TouchHudLayout.Element.GROUPS, column);
		}
		place(layout, TouchHudLayout.Element.SHIFT, shift);
		// The up-growing column ignores the layout's scale for groups.
		groupScale = growsUp ? 1f : layout.scale(TouchHudLayout.Element.GROUPS);
		shiftScale = layout.scale(TouchHudLayout.Element.SHIFT);
	}

	private void place(final TouchHudLayout layout, final TouchHudLayout.Element element, final float[] out) {
		TouchHudGeometry.usual(element, screen[0], screen[1], screen[2], usualRect);
		layout.place(element, usualRect, screen[0], screen[1], screen[3], screen[4], out);
		out[0] = GameUI.convertX(uiViewport, out[0]);
		out[1] = GameUI.convertY(uiViewport, out[1]);
		out[2] = GameUI.convertX(uiViewport, out[2]);
		out[3] = GameUI.convertY(uiViewport, out[3]);
	}

	/**
	 * The up-growing column: placed from the bottom of the screen, capped below the
	 * top limit, and lifted above the console where the console stands over it.
	 */
	private void placeFromBottom() {
		final float width = TouchHudGeometry.groupColumnTop(screen[2]);
		final float cap = (float) topLimit.getAsDouble();
		final float height = Float.isNaN(cap) ? width
				: Math.min(width,
						0.6f / ((ExtendViewport) uiViewport).getMinWorldHeight() * cap - 0.004f);
		final float floor = screen[3] + 0.004f;
		TouchHudGeometry.groupsFromBottom(screen[1], floor, height, width, column);

		// Lift the column above the console top where it rises over the floor.
		if (screen[1] > 0.8f) {
			final float over = consoleTop.over(Math.max(column[0], 0.8f), screen[1]);
			// A NaN from the console means no console top stands there, so the column keeps its
			// floor; otherwise it moves only when the console top plus one gap is above the floor.
			if (!Float.isNaN(over) && over + 0.004f > floor) {
				column[1] = over + 0.004f;
				// The column is never shorter than its own width, so at least one square row still
				// fits after the lift.
				column[3] = Math.max(column[2], height - column[1]);
			}
		}

		// The lift and the cap are worked out in the same units as the screen bounds, so viewport
		// conversion must come after them.
		column[0] = GameUI.convertX(uiViewport, column[0]);
		column[1] = GameUI.convertY(uiViewport, column[1]);
		column[2] = GameUI.convertX(uiViewport, column[2]);
		column[3] = GameUI.convertY(uiViewport, column[3]);
	}

	/** Call {@link #measure()} first. */
	private void renderColumn(final SpriteBatch batch, final BitmapFont font, final int[] counts,
			final Texture[] icons) {
		// Size all rows, the plus button's included, from the occupied count.
		int occupied = 0;
		// Counts are indexed by group number and need at least ten entries; since slots map
		// one-to-one onto groups, counting by slot gives the same total.
		for (int slot = 0; slot < SLOT_COUNT; slot++) {
			if (counts[slot] != 0) {
				occupied++;
			}
		}
		// One extra row is sized for the plus button, up to ten in all: three occupied groups size
		// four rows, and ten occupied size ten with no plus.
		rowSize = rowSize(Math.min(SLOT_COUNT, occupied + 1));
		final float rowWidth = rowSize;
		final float iconLeft = columnRight() - rowWidth;
		final float pad = rowWidth * ICON_INSET;

		rowCount = 0;
		// Rows follow key order, groups 1 to 9 and then 0.
		for (int slot = 0; slot < SLOT_COUNT; slot++) {
			final int group = groupOfSlot(slot);
			if (counts[group] == 0) {
				continue;
			}
			final float bottom = rowBottom(rowCount);
			// slotAt and overColumn read rowSlots and rowCount as the last render left them;
			// measuring does not refresh them.
			rowSlots[rowCount++] = slot;

			if (icons[group] != null) {
				final boolean dimmed = draggedOff && slot == draggedSlot;
				batch.setColor(1f, 1f, 1f, dimmed ? 0.35f : 1f);
				batch.draw(icons[group], iconLeft, bottom, rowWidth, rowWidth);
				batch.setColor(1f, 1f, 1f, 1f);
			}
			final String count = Integer.toString(counts[group]);
			glyphLayout.setText(font, count);
			drawShadowed(batch, font, count, iconLeft + rowWidth - pad - glyphLayout.width,
					bottom + pad + glyphLayout.height);
			drawShadowed(batch, font, Integer.toString(group), iconLeft + pad, bottom + rowWidth - pad);
		}
		if (rowCount < SLOT_COUNT) {
			final float bottom = rowBottom(rowCount);
			// The plus takes a row only while fewer than ten groups are shown.
			rowSlots[rowCount++] = PLUS_SLOT;
			if (plusIcon != null) {
				batch.draw(plusIcon, iconLeft, bottom, rowWidth, rowWidth);
			}
		}
		font.setColor(Color.WHITE);
	}

	/** Call {@link #measure()} first. */
	private void renderShift(final SpriteBatch batch, final BitmapFont font) {
		if (!TouchInputRouter.shiftShown()) {
			font.setColor(Color.WHITE);
			return;
		}
		final boolean held = VirtualModifiers.getShiftState() == VirtualModifiers.ShiftState.HELD;
		final float bottom = shiftBottom();
		final float width = shiftWidth();
		final float height = shiftHeight();
		final float x = shiftX();

		drawRegion(batch, held ? PUSHED : NORMAL, x, bottom, width, height);
		if (held) {
			// A held key adds the highlight strip additively.
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			drawRegion(batch, HIGHLIGHT, x, bottom, width, height);
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		}

		// Scale the Shift font for the key, then restore it.
		final BitmapFont.BitmapFontData fontData = shiftFont.getData();
		final float scaleX = fontData.scaleX;
		final float scaleY = fontData.scaleY;
		// The scale multiplies the font's current scale; unlike render, this is not restored if
		// drawing throws.
		fontData.setScale(scaleX * shiftScale, scaleY * shiftScale);
		drawCentered(batch, shiftFont, "Shift", held ? TEXT_HIGHLIGHT : TEXT, x, bottom, width, height);

		fontData.setScale(scaleX, scaleY);
		shiftFont.setColor(Color.WHITE);
		font.setColor(Color.WHITE);
	}

	private float rowBottom(final int row) {
		if (growsUp) {
			// Growing up, row n starts n rows and n gaps above the column bottom.
			return column[1] + row * (rowHeight() + rowGap());
		}
		// Growing down, with height h and gap g, row 2's bottom is the top less 3h and 2g.
		return columnTop() - (row + 1) * rowHeight() - row * rowGap();
	}

	private float rowGap() {
		return 0.004f * groupScale;
	}

	private float rowHeight() {
		// Before any render sets rowSize, hit tests fall back to a size as if eleven rows shared
		// the column.
		return rowSize > 0f ? rowSize : rowSize(SLOT_COUNT + 1);
	}

	private float rowSize(final int contentRows) {
		return TouchHudGeometry.groupRowSize(column[2], column[3], rowGap(), contentRows);
	}

	private float shiftBottom() {
		return shift[1];
	}

	private float shiftHeight() {
		return shift[3];
	}

	private float shiftWidth() {
		return shift[2];
	}

	private float shiftX() {
		return shift[0];
	}

	/**
	 * The column's left edge less one row gap, or {@link Float#MAX_VALUE} when the
	 * column's middle lies left of the screen's middle.
	 */
	public float columnLeft() {
		measure();
		final float consoleMiddle = GameUI.convertX(uiViewport,
				(screen[0] + screen[1]) / 2f);
		// A column centred left of the screen's middle reports no left edge, so callers treat it
		// as unbounded.
		if (column[0] + column[2] / 2f < consoleMiddle) {
			return Float.MAX_VALUE;
		}
		return column[0] - GameUI.convertX(uiViewport, 0.004f * groupScale);
	}

	/** Whether a screen point lies over the column's rows. */
	public boolean overColumn(final int screenX, final int screenY) {
		measure();
		temp.set(screenX, screenY);
		uiViewport.unproject(temp);

		final float right = columnRight();
		// n rows have n-1 gaps between them, so three rows span 3h+2g, and no rows span zero.
		final float stackHeight = rowCount * rowHeight() + Math.max(0, rowCount - 1) * rowGap();
		// Only the right-aligned strip one row wide counts, matching where icons are drawn.
		if (!(temp.x <= right && temp.x >= right - rowHeight())) {
			return false;
		}
		return growsUp ? temp.y >= column[1] && temp.y <= column[1] + stackHeight
				: temp.y >= columnTop() - stackHeight && temp.y <= columnTop();
	}

	public void render(final SpriteBatch batch, final BitmapFont font, final int[] counts, final Texture[] icons) {
		measure();
		// Scale the font by the group scale while drawing the column, restoring it
		// afterwards even if drawing throws.
		final BitmapFont.BitmapFontData fontData = font.getData();
		// This is the same data object as fontData, so the finally restores the scale that was
		// just changed.
		final BitmapFont.BitmapFontData restore = font.getData();
		final float scaleX = fontData.scaleX;
		final float scaleY = fontData.scaleY;
		fontData.setScale(scaleX * groupScale, scaleY * groupScale);
		try {
			renderColumn(batch, font, counts, icons);
		}
		finally {
			restore.setScale(scaleX, scaleY);
		}
		renderShift(batch, font);
	}

	/** Marks the slot being dragged; it draws dimmed while dragged off. */
	public void setDragged(final int slot, final boolean off) {
		draggedSlot = slot;
		draggedOff = off;
	}

	/** Map a screen point to the slot whose button holds it, or {@code -1}. */
	public int slotAt(final int screenX, final int screenY) {
		measure();
		temp.set(screenX, screenY);
		uiViewport.unproject(temp);

		final float rowWidth = rowHeight();
		final float right = columnRight();
		final float shiftBottom = shiftBottom();
		final float shiftLeft = shiftX();
		// Shift is tested first, so it wins where it overlaps a row.
		if (TouchInputRouter.shiftShown()
				&& temp.x >= shiftLeft && temp.x <= shiftLeft + shiftWidth()
				&& temp.y >= shiftBottom && temp.y <= shiftBottom + shiftHeight()) {
			return SHIFT_SLOT;
		}

		if (temp.x > right || temp.x < right - rowWidth) {
			return -1;
		}
		for (int row = 0; row < rowCount; row++) {
			final float bottom = rowBottom(row);
			// Rows are square, so the row width is also the hit height.
			if (temp.y >= bottom && temp.y <= bottom + rowWidth) {
				return rowSlots[row];
			}
		}
		return -1;
	}

	/**
	 * Where the console's top edge stands over {@code x}, or {@code NaN} where
	 * there is none.
	 */
	interface ConsoleTop {
		float over(float x, float bandTop);
	}
}
