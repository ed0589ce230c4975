/*
 * Holds up to seven face frames: four textures and three texts. Layout positions every face before
 * the base layout. Rendering draws one texture (disabled; otherwise pushed while held, if present;
 * otherwise enabled), then the highlight texture when enabled and hovered or lit, then one text,
 * all under the children. mouseDown, mouseUp, mouseEnter and mouseExit set the pushed and hovered
 * flags. Hit tests let children answer first, and the button claims the rest of its bounds only
 * while visible, not script-hidden and enabled.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

/**
 * A button of the game screen (FDF type SIMPLEBUTTON): it draws the texture and the text of its
 * state (enabled, pushed while held, disabled; the highlight ones while the pointer is over it or
 * it is lit), then the frames it holds, and runs its click action when enabled.
 */
public class SimpleButtonFrame extends SimpleFrame implements ClickableFrame {
	private UIFrame enabledTexture;
	private UIFrame pushedTexture;
	private UIFrame disabledTexture;
	private UIFrame highlightTexture;
	private UIFrame buttonText;
	private UIFrame disabledText;
	private UIFrame highlightText;
	/**
	 * A disabled button shows its disabled faces, never highlights, lets presses through and skips
	 * its click action.
	 */
	private boolean enabled = true;
	/**
	 * Set by mouseDown and cleared by mouseUp or by the pointer leaving.
	 */
	private boolean pushed;
	private boolean mouseOver;
	/**
	 * Turns the highlight on without the pointer, through setLit.
	 */
	private boolean lit;
	private Runnable onClick;

	public SimpleButtonFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	public void setControlBackdrop(final UIFrame enabledTexture) {
		this.enabledTexture = enabledTexture;
	}

	public void setControlPushedBackdrop(final UIFrame pushedTexture) {
		this.pushedTexture = pushedTexture;
	}

	public void setControlDisabledBackdrop(final UIFrame disabledTexture) {
		this.disabledTexture = disabledTexture;
	}

	public void setControlMouseOverHighlight(final UIFrame highlightTexture) {
		this.highlightTexture = highlightTexture;
	}

	public UIFrame getButtonText() {
		return this.buttonText;
	}

	public void setButtonText(final UIFrame buttonText) {
		this.buttonText = buttonText;
	}

	public UIFrame getDisabledText() {
		return this.disabledText;
	}

	public void setDisabledText(final UIFrame disabledText) {
		this.disabledText = disabledText;
	}

	public UIFrame getHighlightText() {
		return this.highlightText;
	}

	public void setHighlightText(final UIFrame highlightText) {
		this.highlightText = highlightText;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * With true, the button shows its highlight as if the pointer were over it.
	 */
	public void setLit(final boolean lit) {
		this.lit = lit;
	}

	public void setOnClick(final Runnable onClick) {
		this.onClick = onClick;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// Every face is laid out whether or not it is drawn, so a change of state needs no new
		// layout.
		for (final UIFrame face : new UIFrame[] { this.enabledTexture, this.pushedTexture, this.disabledTexture,
				this.highlightTexture, this.buttonText, this.disabledText, this.highlightText }) {
			if (face != null) {
				face.positionBounds(gameUI, viewport);
			}
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		final boolean highlighted = this.enabled && (this.mouseOver || this.lit);
		// A disabled button with no disabled texture draws no texture at all.
		final UIFrame texture = !this.enabled ? this.disabledTexture
				: this.pushed && (this.pushedTexture != null) ? this.pushedTexture : this.enabledTexture;
		// A disabled button with no disabled text, or a highlighted one with no highlight text,
		// falls back to buttonText.
		final UIFrame text = !this.enabled && (this.disabledText != null) ? this.disabledText
				: highlighted && (this.highlightText != null) ? this.highlightText : this.buttonText;
		// The highlight is drawn over the texture, and the text over both.
		for (final UIFrame face : new UIFrame[] { texture, highlighted ? this.highlightTexture : null, text }) {
			if (face != null) {
				face.render(batch, baseFont, glyphLayout);
			}
		}
		// Children are drawn after the faces, so they appear on top.
		super.internalRender(batch, baseFont, glyphLayout);
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		final UIFrame hit = super.touchDown(screenX, screenY, button);
		if (hit != null) {
			return hit;
		}
		// The same test on release means a release outside the bounds, or on a disabled button,
		// returns null.
		return this.visible && !isScriptHidden() && this.enabled && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		final UIFrame hit = super.touchUp(screenX, screenY, button);
		if (hit != null) {
			return hit;
		}
		return this.visible && !isScriptHidden() && this.enabled && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		final UIFrame hit = super.getFrameChildUnderMouse(screenX, screenY);
		// A child that is not clickable, such as a text, is reported as the button itself, so
		// hover and presses over it go to the button.
		return (hit == null) || (hit instanceof ClickableFrame) ? hit : this;
	}

	@Override
	public void onClick(final int button) {
		if (this.enabled && (this.onClick != null)) {
			// The check of enabled here also stops a click action that arrives after the button
			// was disabled.
			this.onClick.run();
		}
	}

	@Override
	public void mouseDown(final GameUI gameUI, final Viewport viewport) {
		this.pushed = true;
	}

	@Override
	public void mouseUp(final GameUI gameUI, final Viewport viewport) {
		this.pushed = false;
	}

	@Override
	public void mouseEnter(final GameUI gameUI, final Viewport viewport) {
		this.mouseOver = true;
	}

	@Override
	public void mouseExit(final GameUI gameUI, final Viewport viewport) {
		this.mouseOver = false;
		// Leaving also drops the pushed state, so the pushed texture does not stay on when the
		// release happens elsewhere.
		this.pushed = false;
	}

	@Override
	public void mouseDragged(final GameUI gameUI, final Viewport viewport, final float x, final float y) {
	}

	@Override
	public String getSoundKey() {
		return "InterfaceClick";
	}
}
