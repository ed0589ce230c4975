/*
 * Holds one text tag kind's settings, set once through the constructor and read through getters.
 * The colour object and velocity array are returned as given, not copied.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.graphics.Color;

/**
 * How a kind of text tag floats up (gold, lumber, bounty, critical strike...), from the misc data:
 * its colour, velocity, lifetime, when it starts to fade and its text height.
 */
public class TextTagConfig {
	private final Color color;
	private final float[] velocity;
	private final float lifetime;
	private final float fadeStart;
	private final float height;

	public TextTagConfig(final Color color, final float[] velocity, final float lifetime, final float fadeStart,
			final float height) {
		this.color = color;
		this.velocity = velocity;
		this.lifetime = lifetime;
		this.fadeStart = fadeStart;
		this.height = height;
	}

	public Color getColor() {
		return this.color;
	}

	public float[] getVelocity() {
		return this.velocity;
	}

	public float getLifetime() {
		return this.lifetime;
	}

	public float getFadeStart() {
		return this.fadeStart;
	}

	public float getHeight() {
		return this.height;
	}
}
