/*
 * Keeps the state of one scoreboard grid: a list of rows, each a list of Item cells, plus a title,
 * a title colour and display and minimize flags. Every mutator ends by calling changed(), which
 * bumps version, so a reader can compare versions to tell whether anything needs redrawing.
 * setColumnCount and setRowCount keep every row exactly columnCount cells long, which is what lets
 * getItem index a row after a plain bounds check. ItemHandle refers to a cell by its position on a
 * board rather than holding the Item itself.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.interpreter.ast.util.AllocatedHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * The Blizzard multiboard. A grid of rows and columns of items, each carrying a
 * bit of text and an optional icon.
 */
public final class CMultiboard extends AllocatedHandle {

	/**
	 * The width a board item occupies when nothing says otherwise.
	 */
	public static final float DEFAULT_ITEM_WIDTH = 0.03f;

	/**
	 * Fields are public and edited in place; code that changes one directly should call
	 * itemChanged so the version moves.
	 */
	public static final class Item {
		public String value = "";

		public int valueColor = 0xFFFFFFFF;

		public String icon = "";

		public boolean showValue = true;

		public boolean showIcon = true;

		public float width = DEFAULT_ITEM_WIDTH;
	}

	private final List<List<Item>> rows = new ArrayList<>();
	private int columnCount;
	/**
	 * displayed and version are volatile, so a thread other than the writer reads their latest
	 * written value.
	 */
	private volatile boolean displayed;
	private boolean minimized;
	private String title = "";
	private int titleColor = 0xFFFFFFFF;
	private volatile int version;

	private void changed() {
		this.version++;
	}

	public void clear() {
		this.rows.clear();
		this.columnCount = 0;
		changed();
	}

	public int getColumnCount() {
		return this.columnCount;
	}

	/**
	 * Returns null for any row or column outside the grid, e.g. row 2 on a two-row board, or any
	 * column after setColumnCount(0).
	 */
	public Item getItem(final int row, final int column) {
		if ((row < 0) || (row >= this.rows.size()) || (column < 0) || (column >= this.columnCount)) {
			return null;
		}
		return this.rows.get(row).get(column);
	}

	public int getRowCount() {
		return this.rows.size();
	}

	/**
	 * Hands out the live list, not a copy; edits made through it do not bump the version.
	 */
	public List<List<Item>> getRows() {
		return this.rows;
	}

	public String getTitle() {
		return this.title;
	}

	public int getTitleColor() {
		return this.titleColor;
	}

	/**
	 * A number that changes whenever anything on the board does.
	 */
	public int getVersion() {
		return this.version;
	}

	public boolean isDisplayed() {
		return this.displayed;
	}

	public boolean isMinimized() {
		return this.minimized;
	}

	public void itemChanged() {
		changed();
	}

	/**
	 * Negative counts clamp to 0. Each row is trimmed from the end or padded with fresh default
	 * Items, so shrinking from 4 to 2 columns drops the last two cells of every row, contents
	 * included.
	 */
	public void setColumnCount(final int count) {
		this.columnCount = Math.max(0, count);
		for (final List<Item> row : this.rows) {
			while (row.size() > this.columnCount) {
				row.remove(row.size() - 1);
			}
			while (row.size() < this.columnCount) {
				row.add(new Item());
			}
		}
		changed();
	}

	public void setDisplayed(final boolean displayed) {
		this.displayed = displayed;
		changed();
	}

	public void setItemsIcon(final String icon) {
		for (final List<Item> row : this.rows) {
			for (final Item item : row) {
				item.icon = icon;
			}
		}
		changed();
	}

	public void setItemsStyle(final boolean showValue, final boolean showIcon) {
		for (final List<Item> row : this.rows) {
			for (final Item item : row) {
				item.showValue = showValue;
				item.showIcon = showIcon;
			}
		}
		changed();
	}

	public void setItemsValue(final String value) {
		for (final List<Item> row : this.rows) {
			for (final Item item : row) {
				item.value = value;
			}
		}
		changed();
	}

	public void setItemsValueColor(final int color) {
		for (final List<Item> row : this.rows) {
			for (final Item item : row) {
				item.valueColor = color;
			}
		}
		changed();
	}

	public void setItemsWidth(final float width) {
		for (final List<Item> row : this.rows) {
			for (final Item item : row) {
				item.width = width;
			}
		}
		changed();
	}

	public void setMinimized(final boolean minimized) {
		this.minimized = minimized;
		changed();
	}

	/**
	 * New rows are built with columnCount fresh Items; removal drops rows from the bottom.
	 */
	public void setRowCount(final int count) {
		final int wanted = Math.max(0, count);
		while (this.rows.size() > wanted) {
			this.rows.remove(this.rows.size() - 1);
		}
		while (this.rows.size() < wanted) {
			final List<Item> row = new ArrayList<>();
			for (int column = 0; column < this.columnCount; column++) {
				row.add(new Item());
			}
			this.rows.add(row);
		}
		changed();
	}

	public void setTitle(final String title) {
		// null is stored as the empty string, so getTitle never returns null.
		this.title = (title == null) ? "" : title;
		changed();
	}

	public void setTitleColor(final int color) {
		this.titleColor = color;
		changed();
	}

	/**
	 * The identity of one item of a board.
	 */
	public static final class ItemHandle extends AllocatedHandle {
		/**
		 * Only the position is kept; getItem looks the cell up on every call.
		 */
		private final CMultiboard board;
		private final int row;
		private final int column;

		public ItemHandle(final CMultiboard board, final int row, final int column) {
			this.board = board;
			this.row = row;
			this.column = column;
		}

		public CMultiboard getBoard() {
			return this.board;
		}

		/**
		 * Returns null once the board has shrunk past this position, and after clear and regrowth
		 * returns whatever new Item now sits there.
		 */
		public Item getItem() {
			return this.board.getItem(this.row, this.column);
		}
	}
}
