/*
 * Pairs a resolved source path with its extension, kept in public mutable fields that the getters
 * return unchanged.
 */
package com.normerel.zalsalix.viewer5;

public class SolvedPath {
	public String finalSrc;
	public String extension;

	/**
	 * Stores both arguments as given, with no null or format checks.
	 */
	public SolvedPath(String finalSrc, String extension) {
		super();
		this.finalSrc = finalSrc;
		this.extension = extension;
	}

	public String getExtension() {
		return this.extension;
	}

	public String getFinalSrc() {
		return this.finalSrc;
	}
}
