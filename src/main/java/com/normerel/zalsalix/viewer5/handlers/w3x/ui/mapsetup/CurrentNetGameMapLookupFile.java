/*
 * Carries a starting game's map as a file on disk, one of the two forms of
 * CurrentNetGameMapLookup, held unchanged for getFile.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup;

import java.io.File;

/** The map of a game that starts, as a file on disk, such as one a host sent. */
public final class CurrentNetGameMapLookupFile implements CurrentNetGameMapLookup {
	private final File file;

	public CurrentNetGameMapLookupFile(final File file) {
		this.file = file;
	}

	public File getFile() {
		return this.file;
	}
}
