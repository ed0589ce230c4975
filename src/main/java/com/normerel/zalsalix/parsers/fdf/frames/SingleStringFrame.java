/*
 * Overrides only the wrap width of StringFrame. Returning 0 makes the layout ignore both the
 * frame's width and the wrapToAnchors flag, so lines break only at the text's own line breaks.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;

/**
 * The text of a simple frame: one line that is not wrapped at the frame's width, only broken
 * where the text says so.
 */
public class SingleStringFrame extends StringFrame {
	public SingleStringFrame(final String name, final UIFrame parent, final Color color, final TextJustify justifyH,
			final TextJustify justifyV, final BitmapFont frameFont) {
		super(name, parent, color, justifyH, justifyV, frameFont);
	}

	@Override
	protected float getWrapWidth() {
		return 0;
	}
}
