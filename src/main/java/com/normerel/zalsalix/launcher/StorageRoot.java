package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;

/** The folder local files are resolved against, when one is set. */
public final class StorageRoot {
	/**
	 * Volatile so a root set on one thread is seen by readers on others.
	 */
	private static volatile File root;

	private StorageRoot() {
	}

	/**
	 * Resolves a path against the root as an absolute handle, or as a
	 * libGDX local file while no root is set.
	 */
	public static FileHandle local(final String path) {
		// Read once, so the null check and the resolve see the same root even if set() runs in
		// between.
		final File root = StorageRoot.root;
		final Files files = Gdx.files;
		return root == null ? files.local(path) : files.absolute(new File(root, path).getPath());
	}

	public static File root() {
		return root;
	}

	/**
	 * Passing null clears the root and sends local() back to libGDX local files.
	 */
	public static void set(final File dir) {
		root = dir;
	}
}
