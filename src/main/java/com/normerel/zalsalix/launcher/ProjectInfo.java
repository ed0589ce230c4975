package com.normerel.zalsalix.launcher;

/**
 * Who made this, for the parts of the page that name the work.
 */
public final class ProjectInfo {
	/**
	 * CREDIT and AUTHORSHIP are built from NAME and AUTHOR, so changing either changes both.
	 */
	public static final String NAME = "W3AndroidEngine";

	public static final String AUTHOR = "examplemaker";

	/** One line, for an exit dialog. */
	public static final String CREDIT = NAME + " \u00b7 " + AUTHOR;

	/** The same, with the repository named, for an About page. */
	public static final String AUTHORSHIP = NAME + " by " + AUTHOR + " \u2013 "
			+ "https://code.example/examplemaker/W3AndroidEngine";

	/** Where readers can find the engine. */
	public static final String SOURCE_URL = "https://code.example/examplemaker/W3AndroidEngine";

	/**
	 * The source address without its scheme, for display as text.
	 */
	public static final String SOURCE_NAME = "code.example/examplemaker/W3AndroidEngine";

	private ProjectInfo() {
	}
}
