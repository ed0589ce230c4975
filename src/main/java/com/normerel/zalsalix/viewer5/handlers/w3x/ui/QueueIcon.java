/*
 * Draws one queue icon through a child TextureFrame, which set must supply before the icon is
 * positioned, drawn or given a texture, because those calls go straight to it. Hit testing treats
 * the whole icon as one target: it answers for itself, never a child, when it is visible, not
 * hidden by script and the point is inside its render bounds. A click sends only the fixed slot
 * index to the listener given at construction, and the hover and drag hooks do nothing. Its
 * tooltip has only a name, with a null info line, an empty description and no costs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableActionFrame;

import java.util.function.IntConsumer;

/**
 * A slot of the selected building's production queue: the icon of what is trained or researched
 * there. A click on it hands its slot index on, which cancels that item.
 */
class QueueIcon extends AbstractUIFrame implements ClickableActionFrame {
	private final IntConsumer clickListener;
	private final int index;
	private TextureFrame iconFrame;
	private String toolTip;

	public QueueIcon(final String name, final UIFrame parent, final IntConsumer clickListener, final int index) {
		super(name, parent);
		this.clickListener = clickListener;
		this.index = index;
	}

	public void set(final TextureFrame iconFrame) {
		this.iconFrame = iconFrame;
	}

	public int getIndex() {
		return this.index;
	}

	public void setTexture(final Texture texture) {
		this.iconFrame.setTexture(texture);
	}

	public Texture getTexture() {
		return this.iconFrame.getTexture();
	}

	public void setToolTip(final String toolTip) {
		this.toolTip = toolTip;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// The icon is laid out before the rest of the frame's layout runs.
		this.iconFrame.positionBounds(gameUI, viewport);
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
		// Drawn first, so whatever the base class renders afterwards lands on top of the icon.
		this.iconFrame.render(batch, baseFont, glyphLayout);
		super.internalRender(batch, baseFont, glyphLayout);
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		// Press and release use the same test, so both land on this icon or on nothing.
		return getFrameChildUnderMouse(screenX, screenY);
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		return getFrameChildUnderMouse(screenX, screenY);
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		return this.visible && !isScriptHidden() && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	@Override
	public void onClick(final int button) {
		// The mouse button is ignored: any button sends the slot index.
		this.clickListener.accept(this.index);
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
	public void mouseDragged(final GameUI rootFrame, final Viewport viewport, final float x, final float y) {
	}

	@Override
	public String getSoundKey() {
		// Names the sound table entry played for every click on a queue icon.
		return "InterfaceClick";
	}

	@Override
	public String getToolTip() {
		return this.toolTip;
	}

	@Override
	public String getInfoTip() {
		return null;
	}

	@Override
	public String getUberTip() {
		return "";
	}

	@Override
	public int getToolTipGoldCost() {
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
