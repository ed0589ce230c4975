/*
 * Builds the path under ReplaceableTextures from the id and the player color number, zero-padded
 * to two digits. It prefers BLP and chooses DDS only when a data source is given that lacks the
 * BLP but has the DDS.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.util.Locale;

import com.normerel.zalsalix.datasources.DataSource;

/**
 * The files that replaceable textures stand for: the team color (replaceable id 1) and team glow
 * (2) of a player color.
 */
public final class ReplaceableIds {
	private ReplaceableIds() {
	}

	/**
	 * The team color or glow texture of the player color: the BLP file, or the DDS file where the
	 * data has only that.
	 */
	public static String getTeamTexturePath(final DataSource dataSource, final int replaceableId, final int teamColor) {
		final String kind = replaceableId == 2 ? "TeamGlow" : "TeamColor";
		// Example: id 1 and team 3 give ReplaceableTextures\TeamColor\TeamColor03. Every id other
		// than 2 maps to team color.
		final String path = String.format(Locale.ROOT, "ReplaceableTextures\\%s\\%s%02d", kind, kind, teamColor);
		if ((dataSource != null) && !dataSource.has(path + ".blp") && dataSource.has(path + ".dds")) {
			return path + ".dds";
		}
		return path + ".blp";
	}
}
