/*
 * Callback interface that FDF frames use to report mouse button, wheel, hover and click events,
 * with each call naming the originating frame.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * Receives event-handler notifications dispatched by FDF frames.
 */
public interface FrameEventSink {
	void mouseDown(UIFrame source);

	void mouseUp(UIFrame source);

	void mouseWheel(UIFrame source, float delta);

	void mouseEnter(UIFrame source);

	void mouseLeave(UIFrame source);

	void click(UIFrame source);
}
