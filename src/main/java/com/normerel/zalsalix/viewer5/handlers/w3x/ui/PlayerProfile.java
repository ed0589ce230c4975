/*
 * Holds one profile name that cannot change after construction; PlayerProfileManager matches
 * profiles by this name.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * One of the game's player profiles, known by its name.
 */
public class PlayerProfile {
	private final String name;

	public PlayerProfile(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
