package com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu;

import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.FogSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the campaign menu shows of one campaign: its header and name, its missions, its three
 * cinematics, and the skin fields of its backdrop and ambient sound. It is read from one section
 * of a campaign info table, where {@code Mission0}, {@code Mission1}, ... each hold a header, a
 * name and a map file, and {@code IntroCinematic}, {@code OpenCinematic} and {@code EndCinematic}
 * each hold a header, a name and then the names of their movies. The backdrop's fog comes from the
 * {@code BackgroundFogStyle}, {@code Start}, {@code End}, {@code Density} and {@code Color} fields.
 */
public class CampaignMenuData {
	private final String header;
	private final String name;
	private final String background;
	private final String ambientSound;
	/** Null when the section gives the backdrop no fog. */
	private final FogSettings backgroundFog;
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
		this.backgroundFog = campaign.hasFieldValue("BackgroundFogStyle") ? backgroundFog(campaign) : null;
		this.cursor = campaign.getFieldValue("Cursor");
		this.defaultOpen = campaign.getFieldValue("DefaultOpen") != 0;
		this.introCinematic = cinematic(campaign, "IntroCinematic");
		this.openCinematic = cinematic(campaign, "OpenCinematic");
		this.endCinematic = cinematic(campaign, "EndCinematic");
		final List<CampaignMission> missions = new ArrayList<>();
		// Missions are numbered from 0, and the first number without a field ends the list.
		for (int i = 0; campaign.hasField("Mission" + i); i++) {
			final List<String> values = campaign.getFieldAsList("Mission" + i);
			missions.add(new CampaignMission(value(values, 0), value(values, 1), value(values, 2)));
		}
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
		this.background = look == null ? null : look.background;
		this.ambientSound = look == null ? null : look.ambientSound;
		this.backgroundFog = look == null ? null : look.backgroundFog;
		this.cursor = look == null ? 0 : look.cursor;
		this.defaultOpen = false;
		this.introCinematic = null;
		this.openCinematic = null;
		this.endCinematic = null;
		this.missions = Collections.unmodifiableList(new ArrayList<>(missions));
	}

	/** The fog fields, as the menu fog rows hold them: the style counts from 0 for the first style. */
	private static FogSettings backgroundFog(final Element campaign) {
		final FogSettings fog = new FogSettings();
		fog.setStyleByIndex(1 + campaign.getFieldValue("BackgroundFogStyle"));
		fog.start = campaign.getFieldFloatValue("BackgroundFogStart");
		fog.end = campaign.getFieldFloatValue("BackgroundFogEnd");
		fog.setDensityPerUnit(campaign.getFieldFloatValue("BackgroundFogDensity"));
		if (campaign.hasFieldValue("BackgroundFogColor")) {
			fog.color = new Color(campaign.getFieldValue("BackgroundFogColor", 1) / 255f,
					campaign.getFieldValue("BackgroundFogColor", 2) / 255f,
					campaign.getFieldValue("BackgroundFogColor", 3) / 255f,
					campaign.getFieldValue("BackgroundFogColor", 0) / 255f);
		}
		return fog;
	}

	/** A cinematic row, or null when the section has no such field or it names no movie. */
	private static CampaignMission cinematic(final Element campaign, final String field) {
		final List<String> values = campaign.getFieldAsList(field);
		if (values.size() < 3) {
			return null;
		}
		return new CampaignMission(values.get(0), values.get(1), values.get(2),
				Collections.unmodifiableList(new ArrayList<>(values.subList(2, values.size()))));
	}

	private static String value(final List<String> values, final int index) {
		return index < values.size() ? values.get(index) : "";
	}

	public String getAmbientSound() {
		return this.ambientSound;
	}

	/** The fog of the backdrop, or null for none. */
	public FogSettings getBackgroundFogSettings() {
		return this.backgroundFog;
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
