/*
 * Sets out the click and pointer callbacks a frame must answer, plus the sound key for its clicks;
 * QueueIcon implements them and sends its slot index from onClick.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.command;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * A frame that takes clicks and follows the pointer.
 */
public interface ClickableFrame extends UIFrame {
	void onClick(int button);

	void mouseDown(GameUI gameUI, Viewport viewport);

	void mouseUp(GameUI gameUI, Viewport viewport);

	void mouseEnter(GameUI gameUI, Viewport viewport);

	void mouseExit(GameUI gameUI, Viewport viewport);

	void mouseDragged(GameUI rootFrame, Viewport viewport, float x, float y);

	/**
	 * The sound played on a click, as named in the interface sound table.
	 */
	String getSoundKey();
}
