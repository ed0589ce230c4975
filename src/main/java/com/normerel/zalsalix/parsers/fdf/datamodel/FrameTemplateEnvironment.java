/*
 * Two HashMaps filled by the set methods and read by the getters; the environment does no parsing
 * itself.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

import java.util.HashMap;
import java.util.Map;

/**
 * The frame templates and strings read from FDF files: each top-level frame by
 * its name, and each StringList entry by its key. A later definition of a name
 * replaces the earlier one.
 */
public class FrameTemplateEnvironment {
	private final Map<String, FrameDefinition> frames = new HashMap<>();
	/**
	 * Missing keys fall back to the key, so an undefined string shows its key instead of null; for
	 * example, getDecoratedString("X") returns "X" until "X" is set.
	 */
	private final Map<String, String> decoratedStrings = new HashMap<>();

	/**
	 * The template of that name, or null.
	 */
	public FrameDefinition getFrame(final String name) {
		return this.frames.get(name);
	}

	public void setFrame(final String name, final FrameDefinition frame) {
		this.frames.put(name, frame);
	}

	/**
	 * The string of that key; the key itself when no StringList has it.
	 */
	public String getDecoratedString(final String key) {
		return this.decoratedStrings.getOrDefault(key, key);
	}

	public void setDecoratedString(final String key, final String value) {
		this.decoratedStrings.put(key, value);
	}
}
