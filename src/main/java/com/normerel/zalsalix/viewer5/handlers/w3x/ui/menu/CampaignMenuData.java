/*
 * Holds one campaign's menu data. It is built either from a table section or, for a campaign
 * outside the table, from given missions plus the look of another campaign. All fields are final
 * and the mission list is wrapped unmodifiable, so an instance does not change after construction.
 * The cinematics and the fog may be null.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu;

import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.FogSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the campaign menu shows of one campaign: its header and name, its missions, its three
 * cinematics, and the skin fields of its backdrop and ambient sound. It is read from one section
 * of a campaign info table, where {@code Mission0}, {@code Mission1}, ... each hold a header, a
 * name and a map file, and {@code IntroCinematic}, {@code OpenCinematic} and {@code EndCinematic}
 * each hold a header, a name and then the names of their movies. The backdrop's fog is read from
 * the fields {@code BackgroundFogStyle}, {@code BackgroundFogStart}... as a fog row is.
 */
public class CampaignMenuData {
	private final String header;
	private final String name;
	private final String background;
	private final String ambientSound;
	private final FogSettings backgroundFogSettings;
	private final int cursor;
	private final boolean defaultOpen;
	private final CampaignMission introCinematic;
	private final CampaignMission openCinematic;
	private final CampaignMission endCinematic;
	private final List<CampaignMission> missions;

	public CampaignMenuData(final Element campaign) {
		this.header = campaign.getField("Header");
		this.name = campaign.getField("Name");
		this.background = campaign.getField("Background");
		this.ambientSound = campaign.getField("AmbientSound");
		// Fog is parsed only when BackgroundFogStyle has a value; otherwise the settings stay
		// null.
		this.backgroundFogSettings = campaign.hasFieldValue("BackgroundFogStyle")
				? FogSettings.parse(campaign, "BackgroundFog", ZalsalixConstants.GAME_VERSION)
				: null;
		this.cursor = campaign.getFieldValue("Cursor");
		// Any nonzero DefaultOpen value counts as open, so 2 is as open as 1.
		this.defaultOpen = campaign.getFieldValue("DefaultOpen") != 0;
		this.introCinematic = cinematic(campaign, "IntroCinematic");
		this.openCinematic = cinematic(campaign, "OpenCinematic");
		this.endCinematic = cinematic(campaign, "EndCinematic");
		final List<CampaignMission> missions = new ArrayList<>();
		// Missions are numbered from 0, and the first number without a field ends the list.
		for (int i = 0; campaign.hasField("Mission" + i); i++) {
			final List<String> values = campaign.getFieldAsList("Mission" + i);
			// A short mission row is padded by value with empty strings, so a row holding only a
			// header and a name yields a mission whose map file is empty.
			missions.add(new CampaignMission(value(values, 0), value(values, 1), value(values, 2)));
		}
		// The list is built whole before it is wrapped, so callers of getMissions cannot add or
		// remove missions.
		this.missions = Collections.unmodifiableList(missions);
	}

	/**
	 * A campaign that is not in the table, such as a custom one. It takes the backdrop, ambient
	 * sound and cursor of the campaign it stands beside, when there is one, and has no cinematics.
	 */
	public CampaignMenuData(final String header, final String name, final CampaignMenuData look,
			final List<CampaignMission> missions) {
		this.header = header;
		this.name = name;
		// With look null, the backdrop, sound and fog are null and the cursor is 0.
		this.background = look == null ? null : look.background;
		this.ambientSound = look == null ? null : look.ambientSound;
		this.backgroundFogSettings = look == null ? null : look.backgroundFogSettings;
		this.cursor = look == null ? 0 : look.cursor;
		this.defaultOpen = false;
		this.introCinematic = null;
		this.openCinematic = null;
		this.endCinematic = null;
		// The given missions are copied before wrapping, so later changes to the caller's list do
		// not reach this object.
		this.missions = Collections.unmodifiableList(new ArrayList<>(missions));
	}

	/** A cinematic row, or null when the section has no such field or it names no movie. */
	private static CampaignMission cinematic(final Element campaign, final String field) {
		final List<String> values = campaign.getFieldAsList(field);
		// A cinematic needs at least a header, a name and one movie. A row of two values yields
		// null rather than a cinematic without movies.
		if (values.size() < 3) {
			return null;
		}
		// The third value is used both as the mission's third field and as the first movie of the
		// list. For the values header, name, m1, m2 the movie list is m1, m2.
		return new CampaignMission(values.get(0), values.get(1), values.get(2),
				Collections.unmodifiableList(new ArrayList<>(values.subList(2, values.size()))));
	}

	private static String value(final List<String> values, final int index) {
		// A missing position reads as an empty string, never as null.
		return index < values.size() ? values.get(index) : "";
	}

	public String getAmbientSound() {
		return this.ambientSound;
	}

	/** The backdrop's fog, or null when the campaign's section has none. */
	public FogSettings getBackgroundFogSettings() {
		return this.backgroundFogSettings;
	}

	public String getBackground() {
		return this.background;
	}

	public int getCursor() {
		return this.cursor;
	}

	public CampaignMission getEndCinematic() {
		return this.endCinematic;
	}

	public String getHeader() {
		return this.header;
	}

	public CampaignMission getIntroCinematic() {
		return this.introCinematic;
	}

	public List<CampaignMission> getMissions() {
		return this.missions;
	}

	public String getName() {
		return this.name;
	}

	public CampaignMission getOpenCinematic() {
		return this.openCinematic;
	}

	public boolean isDefaultOpen() {
		return this.defaultOpen;
	}
}
