/*
 * Carries a starting game's map as a path string, the other form of CurrentNetGameMapLookup, held
 * unchanged for getPath.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup;

/** The map of a game that starts, by its path in the game's data (or on disk). */
public final class CurrentNetGameMapLookupPath implements CurrentNetGameMapLookup {
	private final String path;

	public CurrentNetGameMapLookupPath(final String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}
}
