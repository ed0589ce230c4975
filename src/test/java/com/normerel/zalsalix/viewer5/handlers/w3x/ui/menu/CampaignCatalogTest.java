/*
 * Checks campaign lookup against files written into a temporary folder and read through a folder
 * data source. The skin names one campaign file per game version; the catalog parses that file's
 * index into entries, plus a slot array that keeps gaps, and the data content check reports what
 * content is missing. Each test writes only the files it needs, so missing files and keys are part
 * of what is checked.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.launcher.DataContentCheck;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress.CampaignList;

public class CampaignCatalogTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Resolves the path under the temp root, creates its parent folders and writes each line as
	 * UTF-8 followed by a line separator.
	 */
	private void write(final String path, final String... lines) throws IOException {
		final Path file = this.temp.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/** The launcher's way: the skin names the campaign file per game version, the catalog reads it. */
	@Test
	public void listsTheCampaignsAndMissionsTheSkinsCampaignFileNames() throws IOException {
		// Both versions are named, but only the version 1 file is written below, so version 0
		// names an absent file.
		write("UI/war3skins.txt", "[Default]", "CampaignFile_V0=UI\\CampaignInfo.txt",
				"CampaignFile_V1=UI\\CampaignInfo_Exp.txt");
		write("UI/CampaignInfo_Exp.txt", "[Index]", "CampaignList=NightElfEx,,HumanEx,Missing", "[NightElfEx]",
				"Header=Act One", "Name=Terror of the Tides", "DefaultOpen=1",
				"IntroCinematic=\"Prologue\",\"The Intro\",\"IntroX\",\"IntroY\"",
				"Mission0=\"Chapter One\",\"Rise of the Naga\",\"Maps\\Campaign\\NightElfX01.w3x\"",
				"Mission1=\"Chapter Two\",\"The Broken Isles\",\"Maps\\Campaign\\NightElfX02.w3x\"", "[HumanEx]",
				"Header=Act Two", "Name=Curse of the Blood Elves",
				"Mission0=\"Chapter One\",\"Misconceptions\",\"Maps\\Campaign\\HumanX01.w3x\"");
		final DataSource data = new FolderDataSource(this.temp.getRoot().toPath());
		final Element skin = GameUI.loadSkin(data, 1).getSkin();

		// The lambda reads CampaignFile for the asked version from the skin, here version 1.
		final String file = CampaignCatalog.campaignFile(data, version -> GameUI.trySkinField(skin, "CampaignFile", version), 1);
		assertEquals("UI\\CampaignInfo_Exp.txt", file);
		// The classic file is absent, so the other version's file stands in.
		assertEquals(file, CampaignCatalog.campaignFile(data, version -> GameUI.trySkinField(skin, "CampaignFile", version), 0));

		final CampaignCatalog catalog = CampaignCatalog.load(data, file);
		// The list kind is taken from reading this file.
		assertEquals(CampaignList.FROZEN_THRONE, catalog.getList());
		final List<CampaignCatalog.Entry> entries = catalog.getEntries();
		// CampaignList has four slots: NightElfEx, an empty one, HumanEx and Missing. Only two of
		// them have sections, so there are two entries.
		assertEquals(2, entries.size());
		assertEquals("NightElfEx", entries.get(0).getSection());
		assertEquals("Terror of the Tides", entries.get(0).getData().getName());
		assertEquals("Curse of the Blood Elves", entries.get(1).getData().getName());
		assertEquals("Act Two", entries.get(1).getData().getHeader());
		// Separators and sections without a row leave gaps in the data.
		assertNull(catalog.getDatas()[1]);
		assertNull(catalog.getDatas()[3]);

		final CampaignMenuData nightElves = entries.get(0).getData();
		assertTrue(nightElves.isDefaultOpen());
		assertFalse(entries.get(1).getData().isDefaultOpen());
		final List<CampaignMission> missions = nightElves.getMissions();
		assertEquals(2, missions.size());
		assertEquals("Chapter Two", missions.get(1).getHeader());
		assertEquals("The Broken Isles", missions.get(1).getMissionName());
		// Mission index 1 yields the third quoted field of Mission1.
		assertEquals("Maps\\Campaign\\NightElfX02.w3x", catalog.missionMapFilename(entries.get(0), 1, false));
		// The intro's second field is its name; every field after the third is a movie, so there
		// are two here.
		assertEquals("The Intro", nightElves.getIntroCinematic().getMissionName());
		assertArrayEquals(new Object[] { "IntroX", "IntroY" }, nightElves.getIntroCinematic().getMovies().toArray());
		// No OpenCinematic key is written, so it stays null.
		assertNull(nightElves.getOpenCinematic());
	}

	/** A skin without CampaignFile sends the data check to the default campaign list. */
	@Test
	public void dataCheckFallsBackToTheDefaultCampaignListWithoutTheSkinField() throws IOException {
		// This skin has no CampaignFile key at all.
		write("UI/war3skins.txt", "[Default]", "MainMenuLogo=UI\\Logo.mdx");
		write("UI/CampaignInfo.txt", "[Index]", "CampaignList=Human", "[Human]", "Name=The Scourge of Lordaeron",
				"Mission0=\"Chapter One\",\"The Defense of Strahnbrad\",\"Maps\\Campaign\\Human01.w3m\"");
		write("Maps/Campaign/Human01.w3m", "map");
		final DataSource data = new FolderDataSource(this.temp.getRoot().toPath());

		// The null is cast to String to pick the overload.
		final List<DataContentCheck.Problem> problems = DataContentCheck.check(data, (String) null);
		assertFalse(problems.contains(DataContentCheck.Problem.NO_CAMPAIGN_LIST));
		assertFalse(problems.contains(DataContentCheck.Problem.NO_CAMPAIGN_MAPS));
		// No melee map is written, so that problem is reported while both campaign problems are
		// not.
		assertTrue(problems.contains(DataContentCheck.Problem.NO_MELEE_MAPS));
	}
}
