/*
 * Base for one row of a list box. The constructor makes a SimpleFrame owned by the given
 * ListBoxFrame and adds it there. Subclasses fill the row through setValuesFromProperty, and
 * remove takes the row out through the GameUI.
 */
package com.normerel.zalsalix.util;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;

/**
 * The frames that show one entry of a list box, in a row frame that the list box places; each
 * kind of entry has its own display, which takes the values of properties of its kind.
 */
public abstract class AbstractListItemDisplay {
	protected final ListItemEnum dataType;
	protected final SimpleFrame parentFrame;

	public AbstractListItemDisplay(final ListItemEnum dataType, final String rawValue, final ListBoxFrame parentListBox,
			final GameUI gameUI, final Viewport viewport) {
		this.dataType = dataType;
		// The row frame is created and added to the list box at once, so a display joins the list
		// as soon as it is constructed.
		this.parentFrame = new SimpleFrame(null, parentListBox);
		parentListBox.add(this.parentFrame);
	}

	public SimpleFrame getParentFrame() {
		return this.parentFrame;
	}

	/**
	 * Takes the row out of the list box.
	 */
	public void remove(final GameUI gameUI) {
		gameUI.remove(this.parentFrame);
	}

	/**
	 * Whether the property is of the kind this display shows.
	 */
	public boolean compareType(final AbstractListItemProperty property) {
		// Compared by identity, which is exact for enum constants.
		return property.getItemType() == this.dataType;
	}

	public abstract void setValuesFromProperty(AbstractListItemProperty abstractListItemProperty);
}
