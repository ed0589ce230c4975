/*
 * Keeps the value it is given and passes it to setFrameByRatio. With value 0.5, the inherited
 * sequence is held at its midpoint.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.normerel.zalsalix.viewer5.Scene;

/**
 * A status bar drawn by a model (the FDF type STATUSBAR): its value, from 0 to 1, holds the
 * model's sequence at that part of its length.
 */
public class StatusBarSpriteFrame extends SpriteFrame {
	private float value;

	public StatusBarSpriteFrame(final String name, final UIFrame parent, final Scene scene) {
		super(name, parent, scene);
	}

	public void setValue(final float value) {
		this.value = value;
		setFrameByRatio(value);
	}

	public float getValue() {
		return this.value;
	}
}
