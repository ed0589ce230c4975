package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of written checkpoint save files, retaining no more than a
 * configured count; later saves displace the oldest.
 */
public final class CheckpointSaves {
	/**
	 * Newest-last, so trimming takes from the front.
	 */
	private final List<FileHandle> saves = new ArrayList<>();
	/**
	 * -1 means no limit.
	 */
	private int max = -1;

	/**
	 * Sets the retained count and trims immediately toward it, returning the
	 * displaced files. Negative (the default) keeps everything.
	 */
	public List<FileHandle> setMax(final int max) {
		this.max = max;
		return trim();
	}

	public int getMax() {
		return this.max;
	}

	/**
	 * Records a newly written save file and returns the displaced files for
	 * deletion. Recording the same path again refreshes its position but never
	 * returns {@code file}.
	 */
	public List<FileHandle> record(final FileHandle file) {
		for (int i = 0; i < this.saves.size(); i++) {
			// Matched by path, not handle identity.
			if (this.saves.get(i).path().equals(file.path())) {
				this.saves.remove(i);
				break;
			}
		}
		this.saves.add(file);
		return trim();
	}

	/**
	 * Waits for pending background writes before deleting the given files.
	 */
	public static void delete(final List<FileHandle> files) {
		if (files.isEmpty()) {
			return;
		}
		// Lets pending writes finish first so none is still writing a file being deleted.
		CSaveStorage.finishBackgroundWrites();
		for (final FileHandle file : files) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Trims to the maximum, always keeping at least the newest file. Returns the
	 * displaced files.
	 */
	private List<FileHandle> trim() {
		final List<FileHandle> excess = new ArrayList<>();
		if (this.max < 0) {
			return excess;
		}
		// Never empties the list: max 0 keeps the newest. Max 2 with [a,b,c,d] returns [a,b].
		while (this.saves.size() > this.max && this.saves.size() > 1) {
			excess.add(this.saves.remove(0));
		}
		return excess;
	}
}
