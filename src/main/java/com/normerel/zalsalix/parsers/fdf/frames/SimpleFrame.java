/*
 * Adds no behaviour to AbstractUIFrame, so it lays out and renders exactly as that base class
 * does.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

/**
 * A frame that only holds other frames: the FDF types SIMPLEFRAME and FRAME.
 */
public class SimpleFrame extends AbstractUIFrame {
	public SimpleFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}
}
