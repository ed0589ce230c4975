/*
 * Makes one icon of a row of units out of frames handed to it through set(): an icon texture, a
 * life bar and a mana bar, laid out and drawn in that order. The icon answers hits with itself
 * rather than with those frames, so the whole area acts as one button. Presses, releases and
 * clicks go to the listener with the icon's fixed index in the row, and the listener decides what
 * they mean for the units. The tooltip texts are only stored and handed back.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableActionFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.MultiSelectionIconListener;

/**
 * An icon of a row of units (the selected units, the hero bar): the unit's icon with its life and
 * mana bars under it. It tells its listener of presses and clicks by its index in the row.
 */
class MultiSelectionIcon extends AbstractUIFrame implements ClickableActionFrame {
	/**
	 * Gets every press, release and click, and tells the icons apart only by their index.
	 */
	private final MultiSelectionIconListener listener;
	/**
	 * The icon's place in its row, fixed when the icon is made.
	 */
	private final int index;
	/**
	 * The three frames are null until set() is called; layout and drawing skip a null frame.
	 */
	private TextureFrame iconFrame;
	private SimpleStatusBarFrame hpBarFrame;
	private SimpleStatusBarFrame manaBarFrame;
	/**
	 * The tips stay null until they are set and are returned unchanged.
	 */
	private String toolTip;
	private String infoTip;
	private String uberTip;

	public MultiSelectionIcon(final String name, final UIFrame parent, final MultiSelectionIconListener listener,
			final int index) {
		super(name, parent);
		this.listener = listener;
		this.index = index;
	}

	/**
	 * The frames the icon draws: its icon, and its life and mana bars (which may be hidden).
	 */
	public void set(final TextureFrame iconFrame, final SimpleStatusBarFrame hpBarFrame,
			final SimpleStatusBarFrame manaBarFrame) {
		// The frames are only stored here; they take their places on the next positionBounds.
		this.iconFrame = iconFrame;
		this.hpBarFrame = hpBarFrame;
		this.manaBarFrame = manaBarFrame;
	}

	public TextureFrame getIconFrame() {
		return this.iconFrame;
	}

	public SimpleStatusBarFrame getHpBarFrame() {
		return this.hpBarFrame;
	}

	public SimpleStatusBarFrame getManaBarFrame() {
		return this.manaBarFrame;
	}

	public void setTexture(final Texture texture) {
		this.iconFrame.setTexture(texture);
	}

	public void setIconColor(final float r, final float g, final float b, final float a) {
		this.iconFrame.setColor(r, g, b, a);
	}

	public void setLifeRatioRemaining(final float ratio) {
		// The ratio is clamped to 0 through 1, so 1.4 fills the bar and -0.2 empties it.
		this.hpBarFrame.setValue(Math.max(0, Math.min(1, ratio)));
	}

	public void setManaRatioRemaining(final float ratio) {
		this.manaBarFrame.setValue(Math.max(0, Math.min(1, ratio)));
	}

	public void setLifeBarVisible(final boolean visible) {
		this.hpBarFrame.setVisible(visible);
	}

	public void setManaBarVisible(final boolean visible) {
		this.manaBarFrame.setVisible(visible);
	}

	public void setToolTip(final String toolTip) {
		this.toolTip = toolTip;
	}

	public void setInfoTip(final String infoTip) {
		this.infoTip = infoTip;
	}

	public void setUberTip(final String uberTip) {
		this.uberTip = uberTip;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// The child frames are laid out before the frame's own layout runs.
		for (final UIFrame frame : new UIFrame[] { this.iconFrame, this.hpBarFrame, this.manaBarFrame }) {
			if (frame != null) {
				frame.positionBounds(gameUI, viewport);
			}
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
		// The bars are drawn after the icon, so they cover it where they overlap.
		for (final UIFrame frame : new UIFrame[] { this.iconFrame, this.hpBarFrame, this.manaBarFrame }) {
			if (frame != null) {
				frame.render(batch, baseFont, glyphLayout);
			}
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		// A hit anywhere in the icon's bounds returns the icon itself, never a child. A hidden or
		// script-hidden icon takes no hit.
		return this.visible && !isScriptHidden() && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		return this.visible && !isScriptHidden() && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		return this.visible && !isScriptHidden() && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public void onClick(final int button) {
		// The mouse button is ignored; only the index goes to the listener.
		this.listener.multiSelectIconClicked(this.index);
	}

	@Override
	public void mouseDown(final GameUI gameUI, final Viewport viewport) {
		this.listener.multiSelectIconPress(this.index);
	}

	@Override
	public void mouseUp(final GameUI gameUI, final Viewport viewport) {
		this.listener.multiSelectIconRelease(this.index);
	}

	@Override
	public void mouseEnter(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseExit(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseDragged(final GameUI rootFrame, final Viewport viewport, final float x, final float y) {
	}

	@Override
	public String getSoundKey() {
		// The sound played when the icon is used.
		return "InterfaceClick";
	}

	@Override
	public String getToolTip() {
		return this.toolTip;
	}

	@Override
	public String getInfoTip() {
		return this.infoTip;
	}

	@Override
	public String getUberTip() {
		return this.uberTip;
	}

	@Override
	public int getToolTipGoldCost() {
		// A unit icon carries no cost, so all four cost getters return zero.
		return 0;
	}

	@Override
	public int getToolTipLumberCost() {
		return 0;
	}

	@Override
	public int getToolTipFoodCost() {
		return 0;
	}

	@Override
	public int getToolTipManaCost() {
		return 0;
	}
}
