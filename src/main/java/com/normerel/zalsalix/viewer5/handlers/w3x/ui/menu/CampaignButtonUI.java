/*
 * Builds one campaign menu entry as a glue button holding two string frames: a header justified to
 * the top-left and a name justified to the bottom-left.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu;

import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.GlueButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * One entry of a campaign menu: a button that shows a header (the chapter) over a name, both
 * from the FDF string lists, and runs its action when clicked.
 */
public class CampaignButtonUI extends GlueButtonFrame {
	/** The height of an entry on the design screen. */
	static final float HEIGHT = 0.04f;

	public CampaignButtonUI(final String name, final UIFrame parent, final GameUI rootFrame, final String header,
			final String text, final Runnable onClick) {
		super(name, parent);
		// The child frames are named after the button, so each entry's header and name frames get
		// distinct names as long as the button names differ.
		final StringFrame headerText = rootFrame.createStringFrame(name + "Header", this,
				new Color(0.99f, 0.827f, 0.0705f, 1f), TextJustify.LEFT, TextJustify.TOP, 0.011f);
		final StringFrame nameText = rootFrame.createStringFrame(name + "Name", this, Color.WHITE, TextJustify.LEFT,
				TextJustify.BOTTOM, 0.013f);
		rootFrame.setDecoratedText(headerText, header);
		rootFrame.setDecoratedText(nameText, text);
		// Both texts fill the button's whole area, so only their justification keeps the header
		// above the name.
		headerText.setSetAllPoints(true);
		nameText.setSetAllPoints(true);
		setOnClick(onClick);
	}
}
