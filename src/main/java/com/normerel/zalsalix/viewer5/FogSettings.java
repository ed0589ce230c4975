/*
 * Holds fog parameters and builds them from a data table row. parse looks up each field through
 * key, which prefers a game-version-specific name, and converts the style index, numbers and
 * colour channels into this object. Fields that parse does not read (the height bounds, maxOpacity
 * and drawOverSky) keep their defaults, and copyFrom duplicates every field.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.units.Element;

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
		// Indices are ordinals of FogStyle: 0 none, 1 linear, 2 exp and 3 exp2; 4 or -1 give none.
		this.style = (index >= 0) && (index < styles.length) ? styles[index] : FogStyle.NONE;
	}

	/**
	 * The density of the exponential styles, per world unit.
	 */
	public void setDensityPerUnit(final float density) {
		this.density = density;
	}

	/**
	 * The fog of a table row (such as MiscData's DefaultZFog or MenuZFog) for the game version: a
	 * field "Key_V" + version stands before "Key". Style counts as scripts do (0 linear, 1 and 2
	 * exponential); Start, End and Density are numbers; Color is alpha, red, green and blue from 0 to
	 * 255. A field the row lacks keeps its default.
	 */
	public static FogSettings parse(final Element row, final int gameVersion) {
		return parse(row, "", gameVersion);
	}

	/**
	 * The fog of fields named with the prefix ("BackgroundFog" reads BackgroundFogStyle...), as
	 * {@link #parse(Element, int)} reads a fog row.
	 */
	public static FogSettings parse(final Element row, final String prefix, final int gameVersion) {
		final FogSettings fog = new FogSettings();
		final String style = key(row, prefix + "Style", gameVersion);
		if (row.hasFieldValue(style)) {
			// Table styles count from linear, so 1 is added: 0 becomes LINEAR, 2 becomes EXP2 and
			// -1 becomes NONE.
			fog.setStyleByIndex(1 + row.getFieldValue(style));
		}
		final String start = key(row, prefix + "Start", gameVersion);
		if (row.hasFieldValue(start)) {
			fog.start = row.getFieldFloatValue(start);
		}
		final String end = key(row, prefix + "End", gameVersion);
		if (row.hasFieldValue(end)) {
			fog.end = row.getFieldFloatValue(end);
		}
		final String density = key(row, prefix + "Density", gameVersion);
		if (row.hasFieldValue(density)) {
			fog.setDensityPerUnit(row.getFieldFloatValue(density));
		}
		final String color = key(row, prefix + "Color", gameVersion);
		if (row.hasFieldValue(color)) {
			// Color takes red, green, blue and alpha, so the channels are reordered from the row's
			// alpha-first order and scaled to 0..1: 255 gives 1 and 128 about 0.5.
			fog.color = new Color(row.getFieldValue(color, 1) / 255f, row.getFieldValue(color, 2) / 255f,
					row.getFieldValue(color, 3) / 255f, row.getFieldValue(color, 0) / 255f);
		}
		return fog;
	}

	private static String key(final Element row, final String key, final int gameVersion) {
		// With prefix BackgroundFog and version 1, BackgroundFogStart_V1 is used when the row has
		// it, else BackgroundFogStart.
		final String versioned = key + "_V" + gameVersion;
		return row.hasFieldValue(versioned) ? versioned : key;
	}

	public void copyFrom(final FogSettings other) {
		this.style = other.style;
		// A new Color is made, so changing one setting's colour never changes the other's.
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
