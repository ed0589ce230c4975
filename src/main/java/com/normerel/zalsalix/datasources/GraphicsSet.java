package com.normerel.zalsalix.datasources;

/**
 * A graphics set: its name in the ini, the package folders it layers, and its quality names.
 */
public enum GraphicsSet {
	/**
	 * No layered packages at all.
	 */
	CLASSIC("Classic", new String[0], new String[] {"sd"}),
	/**
	 * The {@code _hd.w3mod} package before {@code _de.w3mod}, qualities {@code hd} then {@code de}.
	 */
	REFORGED("Reforged", new String[] {"_hd.w3mod", "_de.w3mod"}, new String[] {"hd", "de"}),
	/**
	 * The {@code _de.w3mod} package before {@code _hd.w3mod}, qualities {@code de} then {@code hd}.
	 */
	DE("DE", new String[] {"_de.w3mod", "_hd.w3mod"}, new String[] {"de", "hd"});

	/**
	 * Model whose presence inside the first package shows that the set's content is installed.
	 */
	static final String PACKAGE_MARK = "units\\human\\footman\\footman.mdx";

	public static GraphicsSet fromIniName(final String name) {
		if (name == null) {
			return CLASSIC;
		}
		// Trimmed and compared without case, so " reforged " finds REFORGED. Null and unknown
		// names fall back to CLASSIC.
		final String key = name.trim().toLowerCase(java.util.Locale.ROOT);
		for (final GraphicsSet graphicsSet : values()) {
			if (graphicsSet.iniName.toLowerCase(java.util.Locale.ROOT).equals(key)) {
				return graphicsSet;
			}
		}
		return CLASSIC;
	}

	private final String iniName;

	private final String[] packages;

	private final String[] qualities;

	GraphicsSet(final String iniName, final String[] packages, final String[] qualities) {
		this.iniName = iniName;
		this.packages = packages;
		this.qualities = qualities;
	}

	public String getIniName() {
		return iniName;
	}

	public String getMarkPath() {
		return packages.length == 0 ? null : packages[0] + "\\" + PACKAGE_MARK;
	}

	/**
	 * The package folders of the set, in order.
	 */
	public String[] getPackages() {
		// Returns a copy, so callers cannot change the arrays shared by every use of the constant.
		return packages.clone();
	}

	public String[] getQualities() {
		return qualities.clone();
	}

	/**
	 * True when the set needs no packages or the source has the mark model inside its first package.
	 */
	public boolean isAvailable(final DataSource source) {
		if (packages.length == 0) {
			return true;
		}
		// Only the first package is checked, so DE checks _de.w3mod and REFORGED checks _hd.w3mod.
		return source.has(getMarkPath());
	}
}
