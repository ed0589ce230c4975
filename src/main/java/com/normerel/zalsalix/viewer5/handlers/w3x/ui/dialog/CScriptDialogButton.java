package com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;

/**
 * A button of a script's dialog (DialogAddButton): its text and hotkey, and the frames that show
 * it once the dialog's frames hold it.
 */
public class CScriptDialogButton extends AllocatedHandle {
	private GlueTextButtonFrame buttonFrame;
	private StringFrame textFrame;
	private final String text;
	/** The key (a virtual key code of the script) that clicks the button; 0 for none. */
	private final int hotkey;
	/** What a quit button (DialogAddQuitButton) does when clicked: it ends the game. */
	private Runnable quitAction;

	public CScriptDialogButton(final GlueTextButtonFrame buttonFrame, final StringFrame textFrame, final String text,
			final int hotkey) {
		this.buttonFrame = buttonFrame;
		this.textFrame = textFrame;
		this.text = text;
		this.hotkey = hotkey;
	}

	/** The button is shown by these frames from now on. */
	public void attachFrames(final GlueTextButtonFrame buttonFrame, final StringFrame textFrame) {
		this.buttonFrame = buttonFrame;
		this.textFrame = textFrame;
	}

	public GlueTextButtonFrame getButtonFrame() {
		return this.buttonFrame;
	}

	public StringFrame getTextFrame() {
		return this.textFrame;
	}

	public String getText() {
		return this.text;
	}

	public int getHotkey() {
		return this.hotkey;
	}

	/**
	 * The button ends the game when clicked.
	 *
	 * @param scoreScreen whether the action shows the score screen, as it does by itself
	 */
	public void setQuitAction(final boolean scoreScreen, final Runnable quitAction) {
		this.quitAction = quitAction;
	}

	/** What the button does when clicked as a quit button; null for another button. */
	public Runnable getQuitAction() {
		return this.quitAction;
	}
}
