/*
 * Builds the ErrorDialog frame once, hidden, and finds its text and OK button by name. The button
 * hides the dialog and then runs the action stored by the latest showError. Only one action is
 * held, so showing a second message before OK replaces the first action.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * The glue screens' message box (the frame ErrorDialog): a text and an OK button that closes it.
 */
final class MenuDialog {
	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final UIFrame dialog;
	private final StringFrame text;
	private Runnable onOk;

	MenuDialog(final GameUI rootFrame, final Viewport uiViewport) {
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.dialog = rootFrame.createFrame("ErrorDialog", rootFrame, 0, 0);
		this.dialog.setVisible(false);
		// Looked up after createFrame, which is what makes the named child exist.
		this.text = (StringFrame) rootFrame.getFrameByName("ErrorDialogText", 0);
		((GlueTextButtonFrame) rootFrame.getFrameByName("ErrorDialogOkButton", 0)).setOnClick(() -> {
			this.dialog.setVisible(false);
			if (this.onOk != null) {
				this.onOk.run();
			}
		});
	}

	/** Shows the text until OK is clicked, which then runs the action (none for null). */
	public void showError(final String message, final Runnable onOk) {
		this.onOk = onOk;
		this.rootFrame.setText(this.text, message);
		this.dialog.setVisible(true);
		// The layout is redone after showing, so the new text's size is laid out.
		this.dialog.positionBounds(this.rootFrame, this.uiViewport);
	}

	public boolean isShown() {
		return this.dialog.isVisible();
	}
}
