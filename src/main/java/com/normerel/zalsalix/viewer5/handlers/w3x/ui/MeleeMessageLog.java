package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextAreaFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

import java.util.ArrayDeque;

/**
 * The message log dialog. Added lines are kept in a scrolling text area,
 * and OK, Escape or Enter close it again.
 */
final class MeleeMessageLog {

	/** The oldest lines are dropped beyond this. */
	private static final int MAX_LINES = 128;

	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final SimpleFrame holder;
	private final UIFrame dialog;
	private final TextAreaFrame area;
	private final GlueTextButtonFrame okButton;
	private final ArrayDeque<String> lines = new ArrayDeque<>();

	public MeleeMessageLog(final GameUI rootFrame, final Viewport uiViewport) {
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.holder = (SimpleFrame) rootFrame.createSimpleFrame("SmashLogDialog", rootFrame, 0);
		holder.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0, 0));
		this.dialog = rootFrame.createFrame("LogDialog", holder, 0, 0);
		dialog.addSetPoint(new SetPoint(FramePoint.CENTER, holder, FramePoint.CENTER, 0, 0));
		holder.add(dialog);
		// The holder takes the dialog's size so that its CENTER anchor centres the dialog.
		holder.setWidth(dialog.getAssignedWidth());
		holder.setHeight(dialog.getAssignedHeight());
		this.area = (TextAreaFrame) rootFrame.getFrameByName("LogArea", 0);

		this.okButton = (GlueTextButtonFrame) rootFrame.getFrameByName("LogOkButton", 0);
		okButton.setOnClick(() -> setVisible(false));

		holder.setVisible(false);
	}

	/**
	 * Adds a message. Engine line breaks (|n, |N and real newlines) split it
	 * into separate log lines.
	 */
	public void add(final String message) {
		if (message == null || message.isEmpty()) {
			return;
		}
		// "a|nb\nc" gives three lines. A message made only of breaks, such as "|n", adds nothing
		// because String.split drops trailing empty parts.
		for (final String line : message.split("\\|n|\\|N|\n")) {
			lines.addLast(line);
			// Trimming after each line keeps at most MAX_LINES; adding 130 lines to an empty log
			// leaves the last 128.
			while (lines.size() > MAX_LINES) {
				lines.removeFirst();
			}
		}
		// A hidden log is not redrawn; setVisible(true) redraws it on opening.
		if (isVisible()) {
			refresh();
		}
	}

	private void refresh() {
		final StringBuilder text = new StringBuilder();
		for (final String line : lines) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(line);
		}
		area.setText(text.toString(), rootFrame, uiViewport);
		// The area may have no scroll bar.
		if (area.getScrollBarFrame() != null) {
			area.getScrollBarFrame().setValue(rootFrame, uiViewport, 0);
		}
	}

	public void setVisible(final boolean visible) {
		holder.setVisible(visible);
		if (visible) {
			// Bounds are laid out again on every opening, before the text is set.
			holder.positionBounds(rootFrame, uiViewport);
			refresh();
		}
	}

	public boolean isVisible() {
		return holder.isVisible();
	}

	/** Whether the open dialog covers the given point. */
	public boolean contains(final float x, final float y) {
		return isVisible() && ((AbstractRenderableFrame) dialog).getRenderBounds().contains(x, y);
	}

	public UIFrame getFrame() {
		return holder;
	}

	/**
	 * Escape and Enter close the log; other keys go to the OK button's hotkey.
	 */
	public boolean keyDown(final int keycode) {
		if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) {
			setVisible(false);
			return true;
		}
		// Unlike Escape and Enter, other keys report whether the OK hotkey matched.
		return MenuHotkey.press(keycode, okButton);
	}
}
