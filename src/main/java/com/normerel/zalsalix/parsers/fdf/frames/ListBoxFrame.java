/*
 * Keeps the entries as property objects and rebuilds one display row per entry whenever the list
 * changes, then lays the rows out. Layout works out how many rows fit and how many entries are
 * hidden. It gives that hidden count to the scroll bar as its maximum and turns the bar's value
 * into the first shown entry; the bar's change listener runs layout again. Rendering draws a
 * translucent band under the selected row when that row is on screen. Pointer handling maps a
 * screen height to an entry index that the following click selects.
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
import com.normerel.zalsalix.util.AbstractListItemDisplay;
import com.normerel.zalsalix.util.AbstractListItemProperty;
import com.normerel.zalsalix.util.ListItemStringDisplay;
import com.normerel.zalsalix.util.ListItemStringProperty;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

/**
 * A list box (FDF type LISTBOX): its entries in rows inside a border, as many as fit, scrolled by
 * its scroll bar (whose maximum shows the first rows); a click on a row that can be selected
 * selects it, marks it and tells the listener.
 */
public class ListBoxFrame extends AbstractUIFrame implements ClickableFrame {
	/**
	 * Hears the selection of a list box change.
	 */
	public interface ListBoxSelelectionListener {
		void onSelectionChanged(int index, String value);
	}

	/**
	 * White at a quarter alpha; it is drawn before the children, so the rows' text lies over the
	 * band.
	 */
	private static final Color SELECTION = new Color(1, 1, 1, 0.25f);
	private BitmapFont frameFont;
	private final float itemHeight;
	private final float border;
	/**
	 * Entries and displays stay in step: displays[i] shows items[i], and showItems rebuilds the
	 * displays after every change to the entries.
	 */
	private final List<AbstractListItemProperty> items = new ArrayList<>();
	private final List<AbstractListItemDisplay> displays = new ArrayList<>();
	private ScrollBarFrame scrollBarFrame;
	private ListBoxSelelectionListener selectionListener;
	/**
	 * -1 means no selection; removeItem shifts it so that it keeps pointing at the same entry.
	 */
	private int selectedIndex = -1;
	/**
	 * Entry under the last press or release, or -1 when that point was not over a row; onClick
	 * reads it.
	 */
	private int pointerIndex = -1;
	/**
	 * Index of the entry in the top row of the window; only layout sets it.
	 */
	private int firstShown;

	/**
	 * @param itemHeight the height of a row, in viewport units
	 * @param border     the space around the rows, in viewport units
	 */
	public ListBoxFrame(final String name, final UIFrame parent, final BitmapFont frameFont, final float itemHeight,
			final float border) {
		super(name, parent);
		this.frameFont = frameFont;
		this.itemHeight = itemHeight;
		this.border = border;
	}

	public BitmapFont getFrameFont() {
		return this.frameFont;
	}

	public void setFrameFont(final BitmapFont frameFont) {
		this.frameFont = frameFont;
	}

	public void setScrollBarFrame(final ScrollBarFrame scrollBarFrame) {
		this.scrollBarFrame = scrollBarFrame;
		// Every move of the bar runs layout again, so scrolling updates firstShown and which rows
		// are visible.
		scrollBarFrame.setChangeListener((gameUI, viewport, newValue) -> positionBounds(gameUI, viewport));
	}

	public void setSelectionListener(final ListBoxSelelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * Selects the row without telling the listener; -1 selects none.
	 */
	public void setSelectedIndex(final int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * The value of the selected entry, or null.
	 */
	public String getSelectedItem() {
		// The range check makes an index from setSelectedIndex that is past the entries, or a list
		// that has since shrunk, give null instead of throwing.
		return (this.selectedIndex >= 0) && (this.selectedIndex < this.items.size())
				? this.items.get(this.selectedIndex).getRawValue()
				: null;
	}

	public void addItem(final String item, final GameUI gameUI, final Viewport viewport) {
		this.items.add(new ListItemStringProperty(item));
		showItems(gameUI, viewport);
	}

	/**
	 * Removes the entry; the selection moves with the entries after it, and is lost with it.
	 */
	public void removeItem(final int index, final GameUI gameUI, final Viewport viewport) {
		// Example: with entries a, b, c and c selected (2), removing entry 0 moves the selection
		// to 1, which is still c.
		this.items.remove(index);
		if (this.selectedIndex == index) {
			this.selectedIndex = -1;
		}
		else if (this.selectedIndex > index) {
			this.selectedIndex--;
		}
		showItems(gameUI, viewport);
	}

	public void setItems(final List<AbstractListItemProperty> items, final GameUI gameUI, final Viewport viewport) {
		this.items.clear();
		this.items.addAll(items);
		showItems(gameUI, viewport);
	}

	/**
	 * Makes a row for each entry, then lays them out.
	 */
	private void showItems(final GameUI gameUI, final Viewport viewport) {
		// Old rows leave the UI before new ones are made, so no stale row stays on screen.
		for (final AbstractListItemDisplay display : this.displays) {
			display.remove(gameUI);
		}
		this.displays.clear();
		for (final AbstractListItemProperty item : this.items) {
			final AbstractListItemDisplay display = new ListItemStringDisplay(this, item.getRawValue(), gameUI,
					viewport);
			display.setValuesFromProperty(item);
			this.displays.add(display);
		}
		positionBounds(gameUI, viewport);
	}

	/**
	 * The number of rows that fit in the border.
	 */
	private int rowsShown() {
		// Example: height 100, border 10 and itemHeight 20 give (100 - 20) / 20 = 4 rows. At least
		// one row counts as shown even when none fit, and an itemHeight of 0 or less shows every
		// entry.
		return this.itemHeight > 0
				? Math.max(1, (int) ((this.renderBounds.height - (2 * this.border)) / this.itemHeight))
				: this.items.size();
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		final int rows = rowsShown();
		// Example: 10 entries and 4 rows leave 6 hidden, which becomes the bar's maximum.
		final int hidden = Math.max(0, this.items.size() - rows);
		if (this.scrollBarFrame != null) {
			this.scrollBarFrame.setMinValue(0);
			// setRange keeps the bar's current value but clamps it into 0..hidden, so shrinking
			// the list pulls the scroll position back in range.
			this.scrollBarFrame.setRange(hidden, this.scrollBarFrame.getValue());
			// The bar's maximum stands for the top. With 6 hidden, value 6 gives firstShown 0 (the
			// first four entries), and value 0 gives firstShown 6 (the last four).
			this.firstShown = hidden - Math.min(hidden, this.scrollBarFrame.getValue());
		}
		else {
			this.firstShown = 0;
		}
		for (int i = 0; i < this.displays.size(); i++) {
			final SimpleFrame row = this.displays.get(i).getParentFrame();
			final int place = i - this.firstShown;
			// Rows outside the window are still given points below but are hidden, so they take no
			// space on screen.
			row.setVisible((place >= 0) && (place < rows));
			row.clearFramePointAssignments();
			row.setHeight(this.itemHeight);
			// Offsets count from the list's top-left corner, with down as negative. A row above
			// the window gets a negative place and so a y above the top edge.
			final float y = -this.border - (place * this.itemHeight);
			row.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this, FramePoint.TOPLEFT, this.border, y));
			row.addSetPoint(new SetPoint(FramePoint.TOPRIGHT, this, FramePoint.TOPRIGHT, -this.border, y));
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	/**
	 * The entry of the row at that height, or -1.
	 */
	private int itemAt(final float screenX, final float screenY) {
		if ((this.itemHeight <= 0) || !this.renderBounds.contains(screenX, screenY)) {
			return -1;
		}
		// Distance down from the top edge inside the border. Example: top at 500, border 10 and
		// pointer at 465 give 25; with itemHeight 20 that is row 1 of the window.
		final float fromTop = (this.renderBounds.y + this.renderBounds.height) - this.border - screenY;
		final int index = this.firstShown + (int) Math.floor(fromTop / this.itemHeight);
		// Rejects the top border, points below the last shown row and blank space past the last
		// entry.
		return (fromTop >= 0) && ((index - this.firstShown) < rowsShown()) && (index < this.items.size()) ? index
				: -1;
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		// Position of the selected row in the window; the band is drawn only while that position
		// is on screen.
		final int place = this.selectedIndex - this.firstShown;
		if ((this.selectedIndex >= 0) && (place >= 0) && (place < rowsShown())) {
			batch.setColor(SELECTION);
			// The band's bottom is the top edge less the border less (place + 1) rows, and the
			// band spans the width inside the border on both sides.
			batch.draw(BackdropFrame.white(), this.renderBounds.x + this.border,
					(this.renderBounds.y + this.renderBounds.height) - this.border - ((place + 1) * this.itemHeight),
					this.renderBounds.width - (2 * this.border), this.itemHeight);
			// Resets the batch colour so later draws are not tinted.
			batch.setColor(Color.WHITE);
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		// A child frame that takes the press comes before the list itself.
		final UIFrame hit = super.touchDown(screenX, screenY, button);
		if (hit != null) {
			return hit;
		}
		if (!this.visible || !this.renderBounds.contains(screenX, screenY)) {
			return null;
		}
		// Any press inside the list claims it, even in the border, where pointerIndex becomes -1
		// and the click is ignored.
		this.pointerIndex = itemAt(screenX, screenY);
		return this;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		// A release runs the same hit test, so the entry under the release is the one onClick
		// selects.
		return touchDown(screenX, screenY, button);
	}

	@Override
	public void onClick(final int button) {
		// Presses outside the rows and entries that are not selectable change nothing. Clicking
		// the already selected entry still tells the listener.
		if ((this.pointerIndex < 0) || !this.items.get(this.pointerIndex).isSelectable()) {
			return;
		}
		this.selectedIndex = this.pointerIndex;
		if (this.selectionListener != null) {
			this.selectionListener.onSelectionChanged(this.selectedIndex, getSelectedItem());
		}
	}

	/**
	 * Pointer movement carries no position here; row tracking happens only in touchDown and
	 * touchUp.
	 */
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
		// Same click sound key as the other clickable frames in this package.
		return "InterfaceClick";
	}
}
