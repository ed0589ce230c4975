/*
 * Names each kind of floating text together with the settings key its look is read from. Script
 * code picks a kind by its ordinal, which indexes the shared VALUES array.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * The kinds of floating text that the game shows over units, each with the key of its look
 * (speed, colour, life) in the game's settings. The index in {@link #VALUES} is the script's
 * integer.
 */
public enum TextTagConfigType {
	GOLD("GoldText"),
	LUMBER("LumberText"),
	GOLD_BOUNTY("BountyText"),
	LUMBER_BOUNTY("LumberBountyText"),
	XP("XPText"),
	MISS_TEXT("MissText"),
	CRITICAL_STRIKE("CriticalStrikeText"),
	SHADOW_STRIKE("ShadowStrikeText"),
	MANA_BURN("ManaBurnText");

	/**
	 * Built once, so lookups by the script's integer reuse one array instead of copying values()
	 * on every call.
	 */
	public static final TextTagConfigType[] VALUES = values();

	private final String key;

	TextTagConfigType(final String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}
}
