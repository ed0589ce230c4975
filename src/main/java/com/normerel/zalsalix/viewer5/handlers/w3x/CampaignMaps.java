package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.Locale;

/**
 * Decides from its path whether a map belongs to a campaign.
 */
public final class CampaignMaps {
	private CampaignMaps() {
	}

	/**
	 * @param filepath full map filepath
	 * @return true if {@code filepath} is a campaign map, i.e. lives under a
	 *         {@code campaign/} folder
	 */
	public static boolean isCampaignMap(final String filepath) {
		if (filepath == null) {
			return false;
		}
		// Lowercasing and turning backslashes into slashes lets "Maps\Campaign\x.w3m" match; the
		// contains check catches campaign folders at any depth.
		final String lower = filepath.toLowerCase(Locale.ROOT).replace('\\', '/');
		return lower.startsWith("campaign/") || lower.startsWith("maps/campaign/")
				|| lower.contains("/campaign/");
	}
}
