/*
 * Builds one single-line string frame per menu item, stacks them from the top inside the border
 * and sizes the menu to fit them. touchDown, touchUp, getFrameChildUnderMouse and mouseDragged map
 * the pointer's height to an item index. Rendering recolours every line each frame, so only that
 * index uses the highlight colour, and onClick passes the same index to the listener. The frame
 * claims every pointer event inside its bounds, including the border, so clicks there reach it
 * with index -1 and are dropped.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.MenuItem;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

/**
 * A menu (FDF type MENU): its items stacked one a line inside a border, the item under the
 * pointer in the highlight colour; a click on an item goes to the listener with its index.
 */
public class MenuFrame extends AbstractUIFrame implements ClickableFrame {
	/**
	 * Hears which item of a menu was clicked.
	 */
	public interface MenuClickListener {
		void onClick(int button, int menuItemIndex);
	}

	private final BitmapFont font;
	/**
	 * Not final: setItemHeight changes it and rebuilds the lines.
	 */
	private float itemHeight;
	private final float border;
	private final Color textColor;
	private final Color highlightColor;
	private final List<MenuItem> items = new ArrayList<>();
	/**
	 * itemFrames[i] shows items[i]; setItems replaces both lists together.
	 */
	private final List<StringFrame> itemFrames = new ArrayList<>();
	private MenuClickListener menuClickListener;
	/**
	 * Item under the pointer, or -1; it drives both the highlight and the click.
	 */
	private int pointerIndex = -1;

	/**
	 * @param itemHeight the height of a line, in viewport units
	 * @param border     the space around the lines, in viewport units
	 */
	public MenuFrame(final String name, final UIFrame parent, final BitmapFont font, final float itemHeight,
			final float border, final Color textColor, final Color highlightColor) {
		super(name, parent);
		this.font = font;
		this.itemHeight = itemHeight;
		this.border = border;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
	}

	/**
	 * Shows these items in place of the ones before; the menu takes their height.
	 */
	public void setItems(final Viewport viewport, final List<MenuItem> items) {
		// Removing the old lines first stops repeated calls from stacking frames.
		for (final StringFrame itemFrame : this.itemFrames) {
			remove(itemFrame);
		}
		this.itemFrames.clear();
		this.items.clear();
		this.items.addAll(items);
		for (int i = 0; i < items.size(); i++) {
			// Names are the menu name plus "Item" plus the index, so they are unique within one
			// menu.
			final StringFrame itemFrame = new SingleStringFrame(this.name + "Item" + i, this, this.textColor,
					TextJustify.LEFT, TextJustify.MIDDLE, this.font);
			itemFrame.setText(items.get(i).getText());
			itemFrame.setHeight(this.itemHeight);
			// Example: with border 5 and itemHeight 20, item 2's top sits 5 + 2 * 20 = 45 below
			// the menu's top.
			itemFrame.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this, FramePoint.TOPLEFT, this.border,
					-this.border - (i * this.itemHeight)));
			itemFrame.addSetPoint(new SetPoint(FramePoint.TOPRIGHT, this, FramePoint.TOPRIGHT, -this.border,
					-this.border - (i * this.itemHeight)));
			this.itemFrames.add(itemFrame);
			add(itemFrame);
		}
		// Three items with those numbers give a height of 2 * 5 + 3 * 20 = 70.
		setHeight((2 * this.border) + (items.size() * this.itemHeight));
	}

	/**
	 * Sets the height of a line, in viewport units, and places the items again.
	 */
	public void setItemHeight(final float itemHeight) {
		this.itemHeight = itemHeight;
		// The items are copied first because setItems clears this.items before it reads its
		// argument; passing the field itself would leave the menu empty.
		setItems(null, new ArrayList<>(this.items));
	}

	public MenuItem getMenuItem(final int index) {
		return this.items.get(index);
	}

	public List<MenuItem> getMenuItems() {
		return this.items;
	}

	public void setMenuClickListener(final MenuClickListener menuClickListener) {
		this.menuClickListener = menuClickListener;
	}

	/**
	 * The item at that height, or -1 outside the lines.
	 */
	private int itemAt(final float screenX, final float screenY) {
		if (!this.renderBounds.contains(screenX, screenY)) {
			return -1;
		}
		final float fromTop = (this.renderBounds.y + this.renderBounds.height) - this.border - screenY;
		// Example: top at 500, border 5 and pointer at 470 give fromTop 25, and floor(25 / 20) =
		// 1.
		final int index = (int) Math.floor(fromTop / this.itemHeight);
		// Rejects the top border and any height below the last line.
		return (fromTop >= 0) && (index < this.items.size()) ? index : -1;
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		if (!this.visible || isScriptHidden() || !this.renderBounds.contains(screenX, screenY)) {
			return null;
		}
		// Recorded for onClick, which runs after the press and release.
		this.pointerIndex = itemAt(screenX, screenY);
		return this;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		return touchDown(screenX, screenY, button);
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		if (!this.visible || isScriptHidden() || !this.renderBounds.contains(screenX, screenY)) {
			return null;
		}
		this.pointerIndex = itemAt(screenX, screenY);
		return this;
	}

	@Override
	public void onClick(final int button) {
		if ((this.pointerIndex >= 0) && (this.menuClickListener != null)) {
			this.menuClickListener.onClick(button, this.pointerIndex);
		}
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		for (int i = 0; i < this.itemFrames.size(); i++) {
			// Every line is set each frame, so the line lit before loses its highlight.
			this.itemFrames.get(i).setColor(i == this.pointerIndex ? this.highlightColor : this.textColor);
		}
		super.internalRender(batch, baseFont, glyphLayout);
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
		// Leaving the menu clears the highlight, and a later click without a new hit test does
		// nothing.
		this.pointerIndex = -1;
	}

	@Override
	public void mouseDragged(final GameUI gameUI, final Viewport viewport, final float x, final float y) {
		// Dragging keeps the index on the item under the pointer.
		this.pointerIndex = itemAt(x, y);
	}

	@Override
	public String getSoundKey() {
		return "InterfaceClick";
	}
}
