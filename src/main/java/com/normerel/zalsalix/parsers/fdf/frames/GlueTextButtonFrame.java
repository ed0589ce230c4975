/*
 * Keeps a reference to a glue button's text frame and adds that frame as a child, so the button's
 * own child handling lays it out and draws it.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

/**
 * A menu button with a text frame on it (FDF type GLUETEXTBUTTON).
 */
public class GlueTextButtonFrame extends GlueButtonFrame {
	private UIFrame buttonText;

	public GlueTextButtonFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	public UIFrame getButtonText() {
		return this.buttonText;
	}

	/**
	 * Sets the frame that shows the button's text; it is drawn over the button.
	 */
	public void setButtonText(final UIFrame buttonText) {
		this.buttonText = buttonText;
		add(buttonText);
	}
}
