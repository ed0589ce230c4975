/*
 * Holds one line of text in a StringBuilder with a cursor index, edits it from key events and
 * mirrors each edit into the held text frame. keyDown moves the cursor or deletes, and keyTyped
 * inserts. Both send edits through changed(), which updates the text frame and runs the change
 * action; setText replaces everything without that action. Render draws the backdrop, the held
 * frames, then, while focused, a cursor bar placed by measuring the text before the cursor. The
 * box takes every click inside its bounds, and the focus flag only decides whether the cursor
 * shows.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;

/**
 * An edit box (FDF type EDITBOX): a line of text typed at a cursor while the box has the focus,
 * shown in its text frame over its backdrop. Without {@link #setFilterAllowAny()} it takes only
 * letters, digits and spaces. Enter runs the enter action; each change runs the change action.
 */
public class EditBoxFrame extends AbstractUIFrame implements ClickableFrame, FocusableFrame {
	private final float editBorderSize;
	private final Color editCursorColor;
	private UIFrame controlBackdrop;
	private StringFrame editTextFrame;
	private final StringBuilder text = new StringBuilder();
	/**
	 * An index between characters, from 0 to the text's length; every key path keeps it in that
	 * range.
	 */
	private int cursor;
	private boolean focused;
	private boolean filterAllowAny;
	private Runnable onChange;
	private Runnable onEnter;
	/**
	 * Used for measuring the cursor's position instead of the layout passed to render.
	 */
	private final GlyphLayout measureLayout = new GlyphLayout();

	/**
	 * @param editBorderSize the space between the edge and the text, in viewport units
	 */
	public EditBoxFrame(final String name, final UIFrame parent, final float editBorderSize,
			final Color editCursorColor) {
		super(name, parent);
		this.editBorderSize = editBorderSize;
		this.editCursorColor = editCursorColor;
	}

	public void setControlBackdrop(final UIFrame controlBackdrop) {
		this.controlBackdrop = controlBackdrop;
	}

	/**
	 * Takes the frame that shows the text; it is drawn over the backdrop.
	 */
	public void setEditTextFrame(final StringFrame editTextFrame) {
		this.editTextFrame = editTextFrame;
		add(editTextFrame);
	}

	public StringFrame getEditTextFrame() {
		return this.editTextFrame;
	}

	public void setFilterAllowAny() {
		this.filterAllowAny = true;
	}

	public void setOnChange(final Runnable onChange) {
		this.onChange = onChange;
	}

	public void setOnEnter(final Runnable onEnter) {
		this.onEnter = onEnter;
	}

	public String getText() {
		return this.text.toString();
	}

	/**
	 * Replaces the text and puts the cursor at its end; the change action does not run.
	 */
	public void setText(final String text, final GameUI gameUI, final Viewport viewport) {
		this.text.setLength(0);
		// Null becomes empty text.
		this.text.append(text == null ? "" : text);
		this.cursor = this.text.length();
		showText(gameUI, viewport);
	}

	private void showText(final GameUI gameUI, final Viewport viewport) {
		if (this.editTextFrame == null) {
			return;
		}
		if (gameUI != null) {
			gameUI.setText(this.editTextFrame, this.text.toString());
		}
		else {
			this.editTextFrame.setText(this.text.toString());
		}
	}

	private void changed() {
		// With no GameUI the text frame is set directly.
		showText(null, null);
		if (this.onChange != null) {
			this.onChange.run();
		}
	}

	/**
	 * An edit box takes the focus while it is shown.
	 */
	@Override
	public boolean isFocusable() {
		return isVisibleOnScreen();
	}

	@Override
	public void onFocusGained() {
		this.focused = true;
	}

	@Override
	public void onFocusLost() {
		this.focused = false;
	}

	@Override
	public boolean keyDown(final int keycode) {
		switch (keycode) {
		case Input.Keys.ENTER:
			if (this.onEnter != null) {
				this.onEnter.run();
			}
			// Enter is consumed even when there is no enter action.
			return true;
		case Input.Keys.DEL:
			if (this.cursor > 0) {
				// DEL removes the character before the cursor and steps back, so "abc" with the
				// cursor at 3 becomes "ab" with the cursor at 2. At 0 nothing changes, but the key
				// is still consumed.
				this.text.deleteCharAt(--this.cursor);
				changed();
			}
			return true;
		case Input.Keys.FORWARD_DEL:
			if (this.cursor < this.text.length()) {
				// Removes the character after the cursor; the cursor stays where it is.
				this.text.deleteCharAt(this.cursor);
				changed();
			}
			return true;
		case Input.Keys.LEFT:
			this.cursor = Math.max(0, this.cursor - 1);
			return true;
		case Input.Keys.RIGHT:
			this.cursor = Math.min(this.text.length(), this.cursor + 1);
			return true;
		case Input.Keys.HOME:
			this.cursor = 0;
			return true;
		case Input.Keys.END:
			this.cursor = this.text.length();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean keyTyped(final char character) {
		// Control characters below space, and 127, are refused.
		if ((character < ' ') || (character == 127)) {
			return false;
		}
		// Refused characters return false and leave the text and cursor unchanged.
		if (!this.filterAllowAny && !Character.isLetterOrDigit(character) && (character != ' ')) {
			return false;
		}
		// Inserts at the cursor and moves the cursor past the new character.
		this.text.insert(this.cursor++, character);
		changed();
		return true;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		if (this.controlBackdrop != null) {
			this.controlBackdrop.positionBounds(gameUI, viewport);
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		if (this.controlBackdrop != null) {
			this.controlBackdrop.render(batch, baseFont, glyphLayout);
		}
		super.internalRender(batch, baseFont, glyphLayout);
		if (this.focused && (this.editTextFrame != null) && (this.editTextFrame.getFrameFont() != null)) {
			// Measures only the characters before the cursor, in the text frame's font, so the
			// width is the cursor's offset from the text frame's left edge.
			this.measureLayout.setText(this.editTextFrame.getFrameFont(), this.text, 0, this.cursor, Color.WHITE, 0,
					0, false, null);
			// The bar is the box's height less the border at top and bottom, and a sixteenth of
			// that wide but at least 1. A box 32 tall with border 4 gives a bar 24 tall and 1.5
			// wide.
			final float height = this.renderBounds.height - (2 * this.editBorderSize);
			batch.setColor(this.editCursorColor);
			batch.draw(BackdropFrame.white(), this.editTextFrame.getRenderBounds().x + this.measureLayout.width,
					this.renderBounds.y + this.editBorderSize, Math.max(1, height / 16), height);
			batch.setColor(Color.WHITE);
		}
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		// The box itself, not its text frame, answers every press inside its bounds, so the text
		// frame never takes a click.
		return this.visible && !isScriptHidden() && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		return touchDown(screenX, screenY, button);
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		return touchDown(screenX, screenY, 0);
	}

	/**
	 * Clicks and pointer moves change nothing here; only keys move the cursor.
	 */
	@Override
	public void onClick(final int button) {
	}

	@Override
	public void mouseDown(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseUp(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseEnter(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseExit(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseDragged(final GameUI gameUI, final Viewport viewport, final float x, final float y) {
	}

	@Override
	public String getSoundKey() {
		return "InterfaceClick";
	}
}
