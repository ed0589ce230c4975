package com.normerel.zalsalix.launcher;

import com.dorvarex.w3prep.W3Packer;

import java.io.File;

/**
 * A folder whose manifest points at another location instead of holding the
 * data itself.
 */
public final class GamePointer {
	/**
	 * Whether a folder is a pointer and how its remembered location checks out.
	 */
	public enum State {
		/**
		 * This is not a pointing folder.
		 */
		NOT_A_POINTER,
		OK,
		UPDATED,
		MOVED,
		BROKEN
	}

	private GamePointer() {
	}

	public static State check(final File folder) {
		final DataManifest manifest = DataManifest.read(folder);
		if ((manifest == null) || !manifest.isPointer()) {
			return State.NOT_A_POINTER;
		}
		// An empty location is broken without asking the packer.
		if (manifest.location.isEmpty()) {
			return State.BROKEN;
		}
		// Any packer result other than these three counts as broken.
		switch (W3Packer.checkPointer(folder.toPath())) {
			case OK:
				return State.OK;
			case UPDATED:
				return State.UPDATED;
			case MOVED:
				return State.MOVED;
			default:
				return State.BROKEN;
		}
	}

	/**
	 * The location a pointer names.
	 *
	 * @return the location, or null for any folder that is not a pointer or
	 *         names none
	 */
	public static File location(final File folder) {
		if (folder == null) {
			return null;
		}
		final DataManifest manifest = DataManifest.read(folder);
		if ((manifest == null) || !manifest.isPointer() || manifest.location.isEmpty()) {
			return null;
		}
		// The location is used as stored; a relative one resolves against the working directory,
		// not the folder.
		return new File(manifest.location);
	}

	/**
	 * The pointer's location, or the folder itself when it is not a pointer.
	 */
	public static File resolve(final File folder) {
		final File pointed = location(folder);
		// Callers always get a folder back for a non-null folder, even when its pointer is
		// broken.
		return pointed != null ? pointed : folder;
	}
}
