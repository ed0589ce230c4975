/*
 * Loads the campaign menu catalogue from a text table in a data source and builds one Entry for
 * each section named in the Index row's CampaignList. Extra Reforged missions can be merged in
 * from a second table. load picks the table and then always calls withReforged, which stores the
 * data source that missionMapFilename later needs. The static helpers decide from a progress
 * Snapshot whether a campaign or mission is open, won or listed; custom campaigns use their own
 * progress and visibility flags instead. customEntry matches a loaded War3Campaign to a built-in
 * section so it can borrow that section's menu data.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.parsers.w3x.w3f.War3CampaignW3f;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress.CampaignList;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress.Snapshot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

public final class CampaignCatalog {
	/**
	 * Number given to every custom entry; catalogue entries are numbered densely from zero, so it
	 * stays apart from them while the table has fewer than 1000 campaigns.
	 */
	public static final int CUSTOM_CAMPAIGN = 1000;
	private static final String COMBINED_FILE = "UI\\CampaignInfoClassic.txt";
	private static final String REFORGED_FILE = "UI\\CampaignInfoReforged.txt";
	/**
	 * If any one of these maps exists in the data source, the catalogue reports that Forsaken
	 * Kingdom is present.
	 */
	private static final String[] FORSAKEN_KINGDOM_MAPS = new String[] { "Campaign\\ForsakenKingdom\\HumanRe01.w3xd",
			"Campaign\\ForsakenKingdom\\UndeadRe01.w3xd", "Campaign\\ForsakenKingdom\\HumanRe01.w3x",
			"Campaign\\ForsakenKingdom\\UndeadRe01.w3x" };
	/**
	 * Matched case-insensitively anywhere in a campaign's name and description; a hit moves a
	 * Human campaign with no background match to the HumanEx section.
	 */
	private static final Pattern BLOOD_ELVES = Pattern
			.compile("blood[\\s-]*el(f|ves|ven)|sin['\u2019]?\\s*dorei|quel['\u2019]?\\s*thalas|silvermoon",
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private final DataTable strings;
	private final CampaignList list;
	private final boolean classicList;
	private final boolean unified;
	/**
	 * Holds every name from the Index row, including names that have no section of their own.
	 */
	private final String[] campaignList;
	/**
	 * Parallel to campaignList, with null where a name has no row, so a CampaignList of A,B,C with
	 * B missing gives [A, null, C].
	 */
	private final CampaignMenuData[] datas;
	/**
	 * Only the rows that exist, numbered by position in this list; in the A,B,C example C is entry
	 * 1 even though it is index 2 in campaignList.
	 */
	private final List<Entry> entries;
	/**
	 * Set by withReforged and left null when the Reforged table is absent; hasReforgedMaps and
	 * missionMapFilename test for that null.
	 */
	private DataTable reforgedStrings;
	private DataSource dataSource;
	private boolean forsakenKingdom;

	private CampaignCatalog(final DataTable strings, final CampaignList list, final boolean classicList,
			final boolean unified) {
		this.strings = strings;
		this.list = list;
		this.classicList = classicList;
		this.unified = unified;

		final HashedGameObject indexRow = strings.get("Index");
		// Without an Index row the catalogue is empty rather than failing.
		if (indexRow == null) {
			campaignList = new String[0];
			datas = new CampaignMenuData[0];
			entries = Collections.emptyList();
			return;
		}

		campaignList = indexRow.getFieldAsList("CampaignList").toArray(new String[0]);
		datas = new CampaignMenuData[campaignList.length];
		final java.util.ArrayList<Entry> builtEntries = new java.util.ArrayList<>();
		for (int i = 0; i < campaignList.length; i++) {
			final Element element = strings.get(campaignList[i]);
			if (element != null) {
				datas[i] = new CampaignMenuData(element);
				builtEntries.add(new Entry(datas[i], builtEntries.size(), campaignList[i]));
			}
		}
		entries = Collections.unmodifiableList(builtEntries);
	}

	/**
	 * Maps a custom campaign's background index to a section name; 12 and 13 reuse Human and
	 * Undead, and any other unlisted index yields null, which sends customEntry to the race
	 * fallback.
	 */
	private static String backgroundSection(final int backgroundIndex) {
		switch (backgroundIndex) {
		case 0:
			return "Tutorial";
		case 1:
			return "Human";
		case 2:
			return "Orc";
		case 3:
			return "Undead";
		case 4:
			return "NightElf";
		case 8:
			return "NightElfEx";
		case 9:
			return "HumanEx";
		case 10:
			return "UndeadEx";
		case 11:
			return "OrcEx";
		case 12:
			return "Human";
		case 13:
			return "Undead";
		default:
			return null;
		}
	}

	public static boolean hasForsakenKingdom(final DataSource dataSource) {
		for (final String map : FORSAKEN_KINGDOM_MAPS) {
			if (dataSource.has(map)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If selectedFile is missing, the combined classic table is read and the catalogue is marked
	 * unified. Otherwise an "_exp" anywhere in the lowercased name selects the Frozen Throne list,
	 * and classicList is true only for the non-expansion list.
	 */
	public static CampaignCatalog load(final DataSource dataSource, final String selectedFile) throws IOException {
		final DataTable strings = new DataTable(StringBundle.EMPTY);
		if (!dataSource.has(selectedFile)) {
			try (InputStream stream = dataSource.getResourceAsStream(COMBINED_FILE)) {
				strings.readTXT(stream, true);
			}
			return new CampaignCatalog(strings, CampaignList.COMBINED, false, true).withReforged(dataSource);
		}

		try (InputStream stream = dataSource.getResourceAsStream(selectedFile)) {
			strings.readTXT(stream, true);
		}
		final boolean expansion = selectedFile.toLowerCase(java.util.Locale.ROOT).contains("_exp");
		return new CampaignCatalog(strings,
				expansion ? CampaignList.FROZEN_THRONE : CampaignList.REIGN_OF_CHAOS,
				!expansion, false).withReforged(dataSource);
	}

	private static String raceSection(final int interfaceRace) {
		switch (interfaceRace) {
		case 0:
			return "Human";
		case 1:
			return "Orc";
		case 2:
			return "Undead";
		case 3:
			return "NightElf";
		default:
			return null;
		}
	}

	/**
	 * Tries the file for the given offset and then the other one, so an offset of 1 tries f(1) and
	 * then f(0). If neither exists the first candidate is returned anyway. The swap only works for
	 * offsets 0 and 1.
	 */
	public static String campaignFile(final DataSource dataSource, final IntFunction<String> campaignFile,
			final int expCampaignOffset) {
		final String candidate = campaignFile.apply(expCampaignOffset);
		if (dataSource.has(candidate)) {
			return candidate;
		}
		final String fallback = campaignFile.apply(1 - expCampaignOffset);
		return dataSource.has(fallback) ? fallback : candidate;
	}

	public static boolean isCompleted(final Entry entry, final Snapshot progress) {
		return isCompleted(entry, progress, false);
	}

	public static boolean isCompleted(final Entry entry, final Snapshot progress, final boolean reforged) {
		// A campaign counts as complete when its last mission is won; with no missions the index
		// is -1, which isMissionWon only accepts for custom entries.
		return isMissionWon(entry, entry.getMissions(reforged).size() - 1, progress, reforged);
	}

	public static boolean isMissionListed(final Entry entry, final int mission, final boolean reforged,
			final boolean selectedEntry, final Snapshot progress) {
		// The selected entry lists every mission in range, whether or not progress has unlocked
		// it.
		return mission >= 0 && mission < entry.getMissions(reforged).size()
				&& (selectedEntry || isMissionOpen(entry, mission, progress));
	}

	public static boolean isMissionOpen(final Entry entry, final int mission, final Snapshot progress) {
		if (entry.isCustom()) {
			return mission >= 0 && mission < entry.visibleFromStart.length && (entry.visibleFromStart[mission]
					|| entry.customProgress.isCustomCampaignButtonVisible(mission));
		}
		// Mission 0 is open whenever the campaign itself is open.
		return isOpen(entry, progress) && (mission == 0 || progress.isMissionAvailable(entry.number, mission));
	}

	public static boolean isMissionWon(final Entry entry, final int mission, final Snapshot progress) {
		return isMissionWon(entry, mission, progress, false);
	}

	public static boolean isMissionWon(final Entry entry, final int mission, final Snapshot progress,
			final boolean reforged) {
		if (entry.isCustom()) {
			return entry.customProgress.isMissionWon(entry.number, mission);
		}

		// Won state is judged only against the real snapshot, never the one passed in.
		final Snapshot real = progress.real();
		if (real.isMissionWon(entry.number, mission)) {
			return true;
		}
		final int lastMission = entry.getMissions(reforged).size() - 1;
		// An earlier mission counts as won once the next one is open; with missions 0 to 4,
		// mission 2 is won if mission 3 is open.
		if (mission < lastMission) {
			return isMissionOpen(entry, mission + 1, real);
		}
		// The last mission is won if the ending cinematic is available, or if the next campaign is
		// available and this mission is open; any index past the end is not won.
		return mission == lastMission && (real.isEndingCinematicAvailable(entry.number)
				|| real.isCampaignAvailable(entry.number + 1) && isMissionOpen(entry, mission, real));
	}

	public static boolean isOpen(final Entry entry, final Snapshot progress) {
		return entry.isCustom() || entry.data.isDefaultOpen() || progress.isCampaignAvailable(entry.number);
	}

	public static Entry customEntry(final CampaignMenuData data, final String section, final File file,
			final boolean[] missionVisibility, final Snapshot progress, final String picture) {
		final Entry entry = new Entry(data, CUSTOM_CAMPAIGN, section);
		entry.customFile = file;
		// Copied so that later writes to the caller's array do not change which missions are
		// visible.
		entry.visibleFromStart = missionVisibility.clone();
		entry.customProgress = progress;
		entry.customPicture = picture;
		return entry;
	}

	public static boolean tellsOfBloodElves(final String text) {
		return text != null && BLOOD_ELVES.matcher(text).find();
	}

	/**
	 * Only ever extends missions. A Reforged row with no more missions than the classic row is
	 * ignored. With 8 classic and 10 Reforged missions, entries 0 to 7 stay classic and 8 and 9
	 * are appended from the Reforged row.
	 */
	private CampaignCatalog withReforged(final DataSource dataSource) throws IOException {
		this.dataSource = dataSource;
		forsakenKingdom = hasForsakenKingdom(dataSource);
		if (!dataSource.has(REFORGED_FILE)) {
			return this;
		}
		reforgedStrings = new DataTable(StringBundle.EMPTY);
		try (InputStream stream = dataSource.getResourceAsStream(REFORGED_FILE)) {
			reforgedStrings.readTXT(stream, true);
		}
		for (final Entry entry : entries) {
			final Element row = reforgedStrings.get(entry.section);
			if (row == null) {
				continue;
			}
			final List<CampaignMission> missions = entry.data.getMissions();
			final List<CampaignMission> reforges = new CampaignMenuData(row).getMissions();
			if (reforges.size() <= missions.size()) {
				continue;
			}
			final java.util.ArrayList<CampaignMission> merged = new java.util.ArrayList<>(missions);
			merged.addAll(reforges.subList(missions.size(), reforges.size()));
			entry.reforgedMissions = Collections.unmodifiableList(merged);
		}
		return this;
	}

	public Entry customEntry(final War3Campaign campaign, final Snapshot progress) {
		final War3CampaignW3f info = campaign.getInfo();
		final String race = raceSection(info.getInterfaceRace());
		final String atmosphere = backgroundSection(info.getBackgroundIndex());
		String section = atmosphere != null ? atmosphere : null;
		Entry campaignEntry = section == null ? null : entryOfSection(section);
		// The blood elf check runs only when the background gave no entry and the interface race
		// is Human.
		if (campaignEntry == null && "Human".equals(race)
				&& tellsOfBloodElves(campaign.getName() + "\n" + campaign.text(info.getDescription()))) {
			section = "HumanEx";
			campaignEntry = entryOfSection(section);
		}
		// Race fallback: expansion campaigns try the race's Ex section first, then the plain race
		// section.
		if (race != null && campaignEntry == null) {
			if (info.isExpansion()) {
				section = race + "Ex";
				campaignEntry = entryOfSection(section);
			}
			if (campaignEntry == null) {
				section = race;
				campaignEntry = entryOfSection(section);
			}
		}

		final List<War3CampaignW3f.Button> buttons = info.getButtons();
		final List<CampaignMission> missions = new java.util.ArrayList<>();
		// Kept in step with missions, one flag for each campaign button.
		final boolean[] visibility = new boolean[buttons.size()];
		for (int i = 0; i < buttons.size(); i++) {
			final War3CampaignW3f.Button button = buttons.get(i);
			missions.add(new CampaignMission(campaign.text(button.getChapter()), campaign.text(button.getTitle()),
					button.getMapPath()));
			visibility[i] = button.isVisibleFromStart();
		}

		String author = campaign.text(info.getAuthor());
		// An empty author falls back to the difficulty text in the author line.
		if (author.isEmpty()) {
			author = campaign.text(info.getDifficulty());
		}
		final CampaignMenuData data = new CampaignMenuData(author, campaign.getName(),
				campaignEntry == null ? null : campaignEntry.data, missions);
		final String preview = info.getPreviewImage();
		// The section is empty when nothing matched. A preview picture is kept only if it is named
		// and present in the campaign's own contents.
		final Entry entry = customEntry(data, campaignEntry == null ? "" : campaignEntry.section, campaign.getFile(),
				visibility, progress,
				preview != null && !preview.isEmpty() && campaign.getContents().has(preview) ? preview : null);
		entry.variableDifficulty = info.isVariableDifficulty();
		return entry;
	}

	/** Returns the catalogue row, if any, for {@code section} ({@code Human}, {@code OrcEx}, ...). */
	public Entry entryOfSection(final String section) {
		for (final Entry entry : entries) {
			if (entry.section.equalsIgnoreCase(section)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns the array the catalogue holds, so writes through it are seen here too.
	 */
	public String[] getCampaignList() {
		return this.campaignList;
	}

	public CampaignMenuData[] getDatas() {
		return this.datas;
	}

	/** Campaigns in catalogue order. */
	public List<Entry> getEntries() {
		return this.entries;
	}

	/**
	 * Returns null outside the catalogue range, which includes custom entries numbered
	 * CUSTOM_CAMPAIGN.
	 */
	public Entry getEntry(final int number) {
		return number >= 0 && number < entries.size() ? entries.get(number) : null;
	}

	public CampaignList getList() {
		return this.list;
	}

	public DataTable getStrings() {
		return this.strings;
	}

	public boolean hasReforgedMaps() {
		return reforgedStrings != null;
	}

	public boolean hasForsakenKingdom() {
		return forsakenKingdom;
	}

	public boolean isClassicList() {
		return this.classicList;
	}

	public boolean isUnified() {
		return this.unified;
	}

	/**
	 * The unified mode takes priority over the classic list when choosing which menu index to read
	 * from progress.
	 */
	public int menuCampaignNumber(final Snapshot progress) {
		return unified ? progress.getCombinedMenuCampaignIndex()
				: classicList ? progress.getClassicMenuCampaignIndex() : progress.getMenuCampaignIndex();
	}

	public String missionMapFilename(final Entry entry, final int mission, final boolean reforged) {
		final List<CampaignMission> missions = entry.getMissions(reforged);
		if (mission < 0 || mission >= missions.size()) {
			return null;
		}
		// The Reforged table may name a different map for a built-in mission; it is used only when
		// the reforged flag is set and the table was loaded.
		if (reforged && reforgedStrings != null && !entry.isCustom()) {
			final HashedGameObject row = reforgedStrings.get(entry.section);
			if (row != null) {
				// Reads the value at index 2 of the Mission<n> field and uses it only if it is
				// non-empty and the data source has that file; otherwise the mission's own map is
				// used.
				final String reforge = row.getField("Mission" + mission, 2);
				if (!reforge.isEmpty() && dataSource.has(reforge)) {
					return reforge;
				}
			}
		}
		return missions.get(mission).getMapFilename();
	}

	/**
	 * Unlike entryOfSection, this is an exact, case-sensitive match on section names.
	 */
	public Set<Integer> numbersOf(final Set<String> sections) {
		final Set<Integer> numbers = new HashSet<>();
		for (final Entry entry : entries) {
			if (sections.contains(entry.section)) {
				numbers.add(entry.number);
			}
		}
		return numbers;
	}

	/**
	 * One campaign row together with the number progress uses for it. Custom campaigns also carry
	 * their file, picture, own progress and visibility flags, which are set only through
	 * customEntry.
	 */
	public static final class Entry {
		private final CampaignMenuData data;
		private final int number;
		private final String section;
		private List<CampaignMission> reforgedMissions;
		private File customFile;
		private String customPicture;
		private Snapshot customProgress;
		/** Which custom missions are shown before being unlocked. */
		private boolean[] visibleFromStart;
		/**
		 * Defaults to true; only the War3Campaign form of customEntry replaces it with the
		 * campaign's own setting.
		 */
		private boolean variableDifficulty = true;

		private Entry(final CampaignMenuData data, final int number, final String section) {
			this.data = data;
			this.number = number;
			this.section = section;
			// Starts as the classic list, so getMissions(true) matches the classic missions unless
			// withReforged merges a longer list.
			reforgedMissions = data.getMissions();
		}

		/** The last argument is ignored. */
		public Entry(final CampaignMenuData data, final int number, final String section, final int ignored) {
			this(data, number, section);
		}

		public File getCustomFile() {
			return customFile;
		}

		public String getCustomPicture() {
			return customPicture;
		}

		public CampaignMenuData getData() {
			return data;
		}

		public List<CampaignMission> getMissions(final boolean reforged) {
			return reforged ? reforgedMissions : data.getMissions();
		}

		public int getNumber() {
			return number;
		}

		public String getSection() {
			return section;
		}

		public boolean isCustom() {
			return customFile != null;
		}

		public boolean isVariableDifficulty() {
			return variableDifficulty;
		}

		public Snapshot progress(final Snapshot current) {
			// Custom entries answer with their own stored progress, and built-in entries use the
			// snapshot passed in.
			return customProgress != null ? customProgress : current;
		}
	}
}
