/*
 * Holds one campaign menu entry (header, mission name, map filename and movie list), all fixed at
 * construction. An entry counts as a model when its filename ends in .mdl or .mdx in any case.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CampaignMission {
	private final String header;
	private final String missionName;
	private final String mapFilename;
	private final List<String> movies;

	public CampaignMission(final String header, final String missionName, final String mapFilename) {
		// Without an explicit list, the movies are a single-element, unmodifiable list holding the
		// map filename.
		this(header, missionName, mapFilename, Collections.singletonList(mapFilename));
	}

	public CampaignMission(final String header, final String missionName, final String mapFilename, final List<String> movies) {
		this.header = header;
		this.missionName = missionName;
		this.mapFilename = mapFilename;
		this.movies = movies;
	}

	public static boolean isModelEntry(final String filename) {
		if (filename == null) {
			return false;
		}
		// Locale.ROOT keeps lowercasing independent of the default locale, so "UNIT.MDX" matches
		// everywhere.
		final String lowerFilename = filename.toLowerCase(Locale.ROOT);
		return lowerFilename.endsWith(".mdl") || lowerFilename.endsWith(".mdx");
	}

	public String getHeader() {
		return this.header;
	}

	public String getMapFilename() {
		return this.mapFilename;
	}

	public String getMissionName() {
		return this.missionName;
	}

	public List<String> getMovies() {
		return this.movies;
	}

	public boolean isModel() {
		return isModelEntry(this.mapFilename);
	}
}
