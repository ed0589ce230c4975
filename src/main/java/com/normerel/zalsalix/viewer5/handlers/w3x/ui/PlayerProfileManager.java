/*
 * Loads the profile names from preferences at construction and drops empty and repeated ones. It
 * always ends with at least one profile and a current profile that is in the list. Every change
 * (add, remove, new current profile) rewrites the whole list through save and flushes it, so the
 * stored keys follow the list's order. Making a profile current also hands its name to
 * CSaveStorage before saving.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Preferences;
import com.normerel.zalsalix.launcher.Profiles;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's player profiles, kept in the engine's preferences as the launcher reads them
 * ({@link Profiles}): "ProfileCount", "Profile&lt;n&gt;_Name" and "CurrentProfile". With none
 * stored, the engine's default profile is made. The current profile's folder holds its saves.
 */
public class PlayerProfileManager {
	private static final String CURRENT_PROFILE = "CurrentProfile";

	private final Preferences preferences;
	private final List<PlayerProfile> profiles = new ArrayList<>();
	private String currentProfile;

	public PlayerProfileManager(final Preferences preferences) {
		this.preferences = preferences;
		final int count = preferences.getInteger("ProfileCount", 0);
		for (int index = 0; index < count; index++) {
			final String name = preferences.getString("Profile" + index + "_Name", "");
			// Empty names and names already loaded are skipped, so a name stored twice is kept
			// only once, in its first place.
			if (!name.isEmpty() && !hasProfile(name)) {
				this.profiles.add(new PlayerProfile(name));
			}
		}
		if (this.profiles.isEmpty()) {
			this.profiles.add(new PlayerProfile(Profiles.ENGINE_DEFAULT));
		}
		final String current = preferences.getString(CURRENT_PROFILE, "");
		// A stored current profile that is no longer in the list falls back to the first one;
		// because setCurrentProfile saves, the cleaned list is written back at once.
		setCurrentProfile(hasProfile(current) ? current : this.profiles.get(0).getName());
	}

	public List<PlayerProfile> getProfiles() {
		// This is the live list: changes made through it are not stored until the next call that
		// saves.
		return this.profiles;
	}

	public boolean hasProfile(final String name) {
		for (final PlayerProfile profile : this.profiles) {
			if (profile.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public void addProfile(final String name) {
		this.profiles.add(new PlayerProfile(name));
		save();
	}

	public void removeProfile(final PlayerProfile profile) {
		this.profiles.remove(profile);
		save();
	}

	public String getCurrentProfile() {
		return this.currentProfile;
	}

	/** Makes the profile current: the saves, options and campaign progress are then its own. */
	public void setCurrentProfile(final String name) {
		this.currentProfile = name;
		CSaveStorage.setProfile(name);
		save();
	}

	private void save() {
		this.preferences.putInteger("ProfileCount", this.profiles.size());
		for (int index = 0; index < this.profiles.size(); index++) {
			this.preferences.putString("Profile" + index + "_Name", this.profiles.get(index).getName());
		}
		// Only the key one past the end is removed: after a removal leaves two of three profiles,
		// Profile0 and Profile1 are rewritten and Profile2 goes.
		this.preferences.remove("Profile" + this.profiles.size() + "_Name");
		this.preferences.putString(CURRENT_PROFILE, this.currentProfile);
		this.preferences.flush();
	}
}
