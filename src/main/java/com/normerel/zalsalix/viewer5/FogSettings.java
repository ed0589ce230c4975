package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.graphics.Color;

/**
 * The fog a scene or a single model screen is drawn with.
 */
public class FogSettings {
	public FogStyle style = FogStyle.NONE;
	public Color color = new Color(0, 0, 0, 1);
	public float density;
	/** Distances where linear fog starts and ends. */
	public float start;
	public float end;
	/** Heights between which the fog lies; equal heights put no bound on it. */
	public float heightMin;
	public float heightMax;
	public float maxOpacity = 1;
	/** Whether the fog covers the sky too. */
	public boolean drawOverSky;

	/**
	 * The style of the index; an index out of the styles gives none.
	 */
	public void setStyleByIndex(final int index) {
		final FogStyle[] styles = FogStyle.values();
		this.style = (index >= 0) && (index < styles.length) ? styles[index] : FogStyle.NONE;
	}

	/**
	 * The density of the exponential styles, per world unit.
	 */
	public void setDensityPerUnit(final float density) {
		this.density = density;
	}

	public void copyFrom(final FogSettings other) {
		this.style = other.style;
		this.color = new Color(other.color);
		this.density = other.density;
		this.start = other.start;
		this.end = other.end;
		this.heightMin = other.heightMin;
		this.heightMax = other.heightMax;
		this.maxOpacity = other.maxOpacity;
		this.drawOverSky = other.drawOverSky;
	}
}
