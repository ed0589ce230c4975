/*
 * Shows one text entry of a list box: the constructor builds a string frame inside the item's
 * parent frame, and setValuesFromProperty later fills its text and color from a string property.
 * remove tears down both the base item and that frame.
 */
package com.normerel.zalsalix.util;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SingleStringFrame;

public class ListItemStringDisplay extends AbstractListItemDisplay {
	private SingleStringFrame stringFrame;

	public ListItemStringDisplay(final ListBoxFrame parentListBox, final String rawValue, final GameUI uiScene,
			final Viewport viewport) {
		super(ListItemEnum.ITEM_STRING, rawValue, parentListBox, uiScene, viewport);
		// Starts white, left-aligned and vertically centered, in the list box's own font, so an
		// item matches the box until a property changes it.
		this.stringFrame = new SingleStringFrame(null, super.parentFrame, Color.WHITE, TextJustify.LEFT,
				TextJustify.MIDDLE, parentListBox.getFrameFont());
		this.stringFrame.addSetPoint(
				new SetPoint(FramePoint.TOPLEFT, super.parentFrame, FramePoint.LEFT, 0.0f, 0.0f));
		super.parentFrame.add(this.stringFrame);
	}

	@Override
	public void remove(final GameUI gameUI) {
		super.remove(gameUI);
		gameUI.remove(this.stringFrame);
	}

	@Override
	public void setValuesFromProperty(final AbstractListItemProperty abstractListItemProperty) {
		if (!compareType(abstractListItemProperty)) {
			return;
		}
		final ListItemStringProperty textItem = (ListItemStringProperty) abstractListItemProperty;

		final String text = textItem.getRawValue();
		this.stringFrame.setText(text);
		final Color color = textItem.getColor();
		this.stringFrame.setColor(color == null ? Color.WHITE : color);
	}

}
