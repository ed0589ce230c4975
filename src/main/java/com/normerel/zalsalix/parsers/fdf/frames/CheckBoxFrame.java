/*
 * Adds a checked state to the glue button. A click on an enabled box flips the state and then runs
 * the button's click handling. Rendering draws the check mark after, and so over, everything the
 * button draws.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;

/**
 * A check box of the menus (FDF type GLUECHECKBOX): a button whose click turns its check on or
 * off before the click action runs; the check highlight is drawn while it is checked.
 */
public class CheckBoxFrame extends GlueButtonFrame {
	private UIFrame checkBoxCheckHighlight;
	private UIFrame checkBoxDisabledCheckHighlight;
	private boolean checked;

	public CheckBoxFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	public void setCheckBoxCheckHighlight(final UIFrame checkBoxCheckHighlight) {
		this.checkBoxCheckHighlight = checkBoxCheckHighlight;
	}

	public void setCheckBoxDisabledCheckHighlight(final UIFrame checkBoxDisabledCheckHighlight) {
		this.checkBoxDisabledCheckHighlight = checkBoxDisabledCheckHighlight;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(final boolean checked) {
		this.checked = checked;
	}

	@Override
	public void onClick(final int button) {
		if (isEnabled()) {
			// Flipped before the click action runs, so the action reads the new state. A disabled
			// box keeps its state.
			this.checked = !this.checked;
		}
		super.onClick(button);
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// The highlights are not held frames, so they are positioned here, before the held frames.
		for (final UIFrame highlight : new UIFrame[] { this.checkBoxCheckHighlight,
				this.checkBoxDisabledCheckHighlight }) {
			if (highlight != null) {
				highlight.positionBounds(gameUI, viewport);
			}
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		super.internalRender(batch, baseFont, glyphLayout);
		if (this.checked) {
			// A disabled box shows the disabled mark, or the normal one when it has no disabled
			// mark.
			final UIFrame highlight = isEnabled() || (this.checkBoxDisabledCheckHighlight == null)
					? this.checkBoxCheckHighlight
					: this.checkBoxDisabledCheckHighlight;
			if (highlight != null) {
				highlight.render(batch, baseFont, glyphLayout);
			}
		}
	}
}
