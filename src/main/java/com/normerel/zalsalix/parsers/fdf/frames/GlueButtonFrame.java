/*
 * A clickable button whose look follows three flags: enabled, pushed and mouse over. The pointer
 * callbacks set pushed and mouse over, and pass presses, releases and drags to an optional
 * listener. onClick runs the click action only while the button is enabled. The state backdrops
 * and highlight are not held frames, so this class positions and draws them itself, before the
 * held frames, which therefore appear on top. Hit tests let held frames answer first, then claim
 * the remaining points inside the bounds for the button.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

/**
 * A button of the menus (FDF type GLUEBUTTON): it draws the backdrop of its state (enabled,
 * pushed while held, disabled), a highlight while the pointer is over it, then the frames it
 * holds, and runs its click action when enabled.
 */
public class GlueButtonFrame extends AbstractUIFrame implements ClickableFrame {
	/**
	 * Hears the pointer's presses, releases and drags on the button.
	 */
	public interface ButtonListener {
		void mouseDown(GameUI gameUI, Viewport viewport);

		void mouseUp(GameUI gameUI, Viewport viewport);

		void mouseDragged(GameUI gameUI, Viewport viewport, float mouseX, float mouseY);
	}

	private UIFrame controlBackdrop;
	private UIFrame controlPushedBackdrop;
	private UIFrame controlDisabledBackdrop;
	private UIFrame controlMouseOverHighlight;
	/**
	 * A disabled button draws its disabled backdrop, shows no highlight, ignores clicks and is not
	 * hit.
	 */
	private boolean enabled = true;
	/**
	 * Set by a press and cleared by a release or by the pointer leaving, so a press dragged off
	 * the button no longer looks pushed.
	 */
	private boolean pushed;
	private boolean mouseOver;
	private boolean keyboardFocus;
	private Runnable onClick;
	private ButtonListener buttonListener;

	public GlueButtonFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	public UIFrame getControlBackdrop() {
		return this.controlBackdrop;
	}

	public void setControlBackdrop(final UIFrame controlBackdrop) {
		this.controlBackdrop = controlBackdrop;
	}

	public UIFrame getControlPushedBackdrop() {
		return this.controlPushedBackdrop;
	}

	public void setControlPushedBackdrop(final UIFrame controlPushedBackdrop) {
		this.controlPushedBackdrop = controlPushedBackdrop;
	}

	public UIFrame getControlDisabledBackdrop() {
		return this.controlDisabledBackdrop;
	}

	public void setControlDisabledBackdrop(final UIFrame controlDisabledBackdrop) {
		this.controlDisabledBackdrop = controlDisabledBackdrop;
	}

	public void setControlMouseOverHighlight(final UIFrame controlMouseOverHighlight) {
		this.controlMouseOverHighlight = controlMouseOverHighlight;
	}

	/**
	 * With true, the button is shown highlighted as the one that the keyboard presses.
	 */
	public void setKeyboardFocus(final boolean keyboardFocus) {
		this.keyboardFocus = keyboardFocus;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setOnClick(final Runnable onClick) {
		this.onClick = onClick;
	}

	public void setButtonListener(final ButtonListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	/**
	 * The backdrop drawn in the button's present state; the enabled one where the state has none.
	 */
	private UIFrame currentBackdrop() {
		// Disabled wins over pushed. A disabled button that is held shows its disabled backdrop,
		// or the normal one when it has none. The pushed backdrop shows only while enabled.
		if (!this.enabled && (this.controlDisabledBackdrop != null)) {
			return this.controlDisabledBackdrop;
		}
		if (this.enabled && this.pushed && (this.controlPushedBackdrop != null)) {
			return this.controlPushedBackdrop;
		}
		return this.controlBackdrop;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// All four are positioned every time, not only the one being drawn, so a change of state
		// shows in the right place at once.
		for (final UIFrame backdrop : new UIFrame[] { this.controlBackdrop, this.controlPushedBackdrop,
				this.controlDisabledBackdrop, this.controlMouseOverHighlight }) {
			if (backdrop != null) {
				backdrop.positionBounds(gameUI, viewport);
			}
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		final UIFrame backdrop = currentBackdrop();
		if (backdrop != null) {
			backdrop.render(batch, baseFont, glyphLayout);
		}
		// Keyboard focus shows the same highlight as the pointer being over the button.
		if (this.enabled && (this.mouseOver || this.keyboardFocus) && (this.controlMouseOverHighlight != null)) {
			this.controlMouseOverHighlight.render(batch, baseFont, glyphLayout);
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}

	/**
	 * A frame the button holds and that takes the click, such as an open menu, comes first; then
	 * the button itself while it is enabled.
	 */
	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		final UIFrame hit = super.touchDown(screenX, screenY, button);
		if (hit != null) {
			return hit;
		}
		// A disabled button returns null, so the press goes on to frames drawn under it.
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
		// A held frame that is not clickable, such as a label or backdrop, is reported as the
		// button, so pointing at its text counts as pointing at the button. A clickable held frame
		// is reported as itself.
		return (hit == null) || (hit instanceof ClickableFrame) ? hit : this;
	}

	@Override
	public void onClick(final int button) {
		if (this.enabled && (this.onClick != null)) {
			this.onClick.run();
		}
	}

	@Override
	public void mouseDown(final GameUI gameUI, final Viewport viewport) {
		// Set even while disabled; currentBackdrop ignores it then.
		this.pushed = true;
		if (this.buttonListener != null) {
			this.buttonListener.mouseDown(gameUI, viewport);
		}
	}

	@Override
	public void mouseUp(final GameUI gameUI, final Viewport viewport) {
		this.pushed = false;
		if (this.buttonListener != null) {
			this.buttonListener.mouseUp(gameUI, viewport);
		}
	}

	@Override
	public void mouseEnter(final GameUI gameUI, final Viewport viewport) {
		this.mouseOver = true;
	}

	@Override
	public void mouseExit(final GameUI gameUI, final Viewport viewport) {
		this.mouseOver = false;
		this.pushed = false;
	}

	@Override
	public void mouseDragged(final GameUI gameUI, final Viewport viewport, final float x, final float y) {
		if (this.buttonListener != null) {
			this.buttonListener.mouseDragged(gameUI, viewport, x, y);
		}
	}

	@Override
	public String getSoundKey() {
		return "InterfaceClick";
	}
}
