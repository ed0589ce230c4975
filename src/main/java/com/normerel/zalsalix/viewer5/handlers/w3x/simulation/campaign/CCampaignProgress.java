package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-profile campaign progress: which campaigns, missions and cinematics are
 * open, which missions were won and at what difficulty, plus the campaign
 * menu's own state. Standard campaign lists and custom campaigns are stored in
 * separate files in the profile folder and loaded lazily on first use.
 */
public final class CCampaignProgress {
	/** Which standard campaigns are being played. */
	public enum CampaignList {
		/**
		 * The constant names are written to the store by name() and read back by valueOf, so
		 * renaming one makes its saved block unknown and it is dropped on load.
		 */
		COMBINED, REIGN_OF_CHAOS, FROZEN_THRONE
	}

	public static final String CUSTOM_STORE_FILE = "CustomCampaigns.w3v";

	/** The whole campaign menu state for one campaign list or custom campaign. */
	static final class Progress {
		/** Which menu last changed its campaign index: MENU_CLASSIC or MENU_EXPANSION. */
		private int lastMenuChoice;
		private boolean tutorialCleared;
		/** Missions available to play: long pack of (campaignIndex, mission). */
		private final Set<Long> missions = new HashSet<>();
		/** Campaigns the player has opened, by campaign index. */
		private final Set<Integer> campaigns = new HashSet<>();
		/** Campaigns whose opening cinematic is available. */
		private final Set<Integer> openingCinematics = new HashSet<>();
		/** Campaigns whose ending cinematic is available. */
		private final Set<Integer> endingCinematics = new HashSet<>();
		/** Missions beaten, long pack of (campaignIndex, mission). */
		private final Set<Long> wonMissions = new HashSet<>();
		/** The highest difficulty each beaten mission was finished at, keyed like wonMissions. */
		private final Map<Long, Integer> wonDifficulties = new HashMap<>();
		/** Campaign index the "Campaigns" button showed, -1 for the normal menu. */
		private int menuCampaignIndex = -1;
		/** Campaign index the "Classic Campaigns" button showed, -1 for the normal menu. */
		private int classicMenuCampaignIndex = -1;
		/** The campaign menu's difficulty default; negative means "not set yet". */
		private int defaultDifficulty = -1;
		/** Custom campaign menu buttons toggled visible. */
		private final Set<Integer> customCampaignButtons = new HashSet<>();

		/**
		 * Reads one progress block. Older versions lack the later fields, which
		 * then keep their defaults.
		 */
		private void read(final DataInputStream input, final int version) throws IOException {
			// Field order here must match write() exactly. Every field added after version 1 is
			// read only behind its version check, so older saves leave it at its default.
			CCampaignProgress.readMissions(input, this.missions);
			// readFlags clears its target first, while readMissions only adds to it; parse always
			// hands in a fresh Progress, so both start empty here.
			CCampaignProgress.readFlags(input, this.campaigns);
			CCampaignProgress.readFlags(input, this.openingCinematics);
			CCampaignProgress.readFlags(input, this.endingCinematics);
			this.tutorialCleared = input.readBoolean();
			this.menuCampaignIndex = input.readInt();
			// Version 1 saves have no classic index, so it stays -1, the normal menu.
			this.classicMenuCampaignIndex = version >= 2 ? input.readInt() : -1;
			if (version >= 4) {
				CCampaignProgress.readMissions(input, this.wonMissions);
			}
			if (version >= 5) {
				this.defaultDifficulty = input.readInt();
				CCampaignProgress.readFlags(input, this.customCampaignButtons);
			}
			if (version >= 6) {
				final int count = input.readInt();
				for (int i = 0; i < count; i++) {
					// The key is read first because it comes before its difficulty in the stream.
					final long mission = input.readLong();
					this.wonDifficulties.put(mission, input.readInt());
				}
			}
		}

		/** Writes one progress block in the current version's layout. */
		private void write(final DataOutputStream output) throws IOException {
			// This is the version 6 layout. A new field must go at the end, with STORE_VERSION
			// raised and a matching version check in read().
			CCampaignProgress.writeMissions(output, this.missions);
			CCampaignProgress.writeFlags(output, this.campaigns);
			CCampaignProgress.writeFlags(output, this.openingCinematics);
			CCampaignProgress.writeFlags(output, this.endingCinematics);
			output.writeBoolean(this.tutorialCleared);
			output.writeInt(this.menuCampaignIndex);
			output.writeInt(this.classicMenuCampaignIndex);
			CCampaignProgress.writeMissions(output, this.wonMissions);
			output.writeInt(this.defaultDifficulty);
			CCampaignProgress.writeFlags(output, this.customCampaignButtons);
			output.writeInt(this.wonDifficulties.size());
			for (final Map.Entry<Long, Integer> entry : this.wonDifficulties.entrySet()) {
				output.writeLong(entry.getKey());
				output.writeInt(entry.getValue());
			}
		}
	}

	private static final String STORE_FILE = "Campaigns.w3v";
	// 2: the classic menu's campaign index. 3: progress blocks are tagged with
	// their campaign list. 4: won missions. 5: default difficulty and custom
	// campaign buttons. 6: the difficulty each beaten mission was won at.
	private static final int STORE_VERSION = 6;
	/** Tag on the per-list last-menu block (appended after the progress blocks). */
	private static final int MENU_ORDER_MARK = 0x4D454E55; // "MENU"
	/**
	 * These are the values kept in lastMenuChoice. Its default of 0 is neither, so
	 * getCombinedMenuCampaignIndex then prefers the "Campaigns" index.
	 */
	private static final int MENU_CLASSIC = 1, MENU_EXPANSION = 2;

	/** The progress of each standard campaign list. */
	private static final Map<CampaignList, Progress> PROGRESS = new java.util.EnumMap<>(CampaignList.class);
	/**
	 * Both loaded flags are set before reading, so a store is read at most once until
	 * forgetLoaded, even if that read throws.
	 */
	private static boolean loaded;
	/** The standard campaign list being played; COMBINED by default. */
	private static CampaignList campaignList = CampaignList.COMBINED;
	/** The progress of each custom campaign, by name. */
	private static final Map<String, Progress> CUSTOM_PROGRESS = new HashMap<>();
	private static boolean customLoaded;
	/** The custom campaign being played, or null for a standard one. */
	private static String customCampaign;

	/** When set, every campaign and mission counts as available. */
	private static volatile boolean allMissionsOpen;

	/** Which standard campaigns are being played this session. */
	public static void setCampaignList(final CampaignList list) {
		campaignList = list;
	}

	/** Selects a custom campaign ({@code null} for a standard one). */
	public static void setCustomCampaign(final String name) {
		customCampaign = name;
	}

	/** The custom campaign being played, or null. */
	public static String getCustomCampaign() {
		return customCampaign;
	}

	private CCampaignProgress() {
	}

	private static Progress current() {
		// a custom campaign keeps its progress in its own store
		if (customCampaign != null) {
			if (!customLoaded) {
				customLoaded = true;
				CSaveStorage.read(CSaveStorage.profileFile(CUSTOM_STORE_FILE), CCampaignProgress::readAllCustom);
			}
			// A name missing from the store gets empty progress. It reaches the disk only on the
			// next save.
			return CUSTOM_PROGRESS.computeIfAbsent(customCampaign, CCampaignProgress::newCustomProgress);
		}
		loadOnce();
		return PROGRESS.computeIfAbsent(campaignList, CCampaignProgress::newProgress);
	}

	/** A fresh custom campaign's progress. */
	private static Progress newCustomProgress(final String campaign) {
		return new Progress();
	}

	/** A fresh campaign list's progress. */
	private static Progress newProgress(final CampaignList list) {
		return new Progress();
	}

	private static void loadOnce() {
		if (!loaded) {
			loaded = true;
			CSaveStorage.read(CSaveStorage.profileFile(STORE_FILE), CCampaignProgress::readAll);
		}
	}

	private static long missionKey(final int campaignIndex, final int mission) {
		// The campaign goes in the high 32 bits. The mission is masked to the low 32 bits so a
		// negative mission cannot sign-extend over the campaign. Example: (2, 3) gives
		// 0x0000000200000003, and (2, -1) gives 0x00000002FFFFFFFF.
		return ((long) campaignIndex << 32) | (mission & 0xFFFFFFFFL);
	}

	/** Parses every campaign list's progress in a store. */
	private static Map<CampaignList, Progress> parse(final DataInputStream input, final CampaignList wanted)
			throws IOException {
		final int version = input.readInt();
		// Version 0 and versions newer than STORE_VERSION are rejected rather than read with the
		// wrong layout.
		if (version < 1 || version > STORE_VERSION) {
			throw new IOException("Unknown campaign progress version");
		}
		final EnumMap<CampaignList, Progress> found = new EnumMap<>(CampaignList.class);
		// Version 1 and 2 stores have a single untagged block and no last-menu block.
		if (version < 3) {
			// no list to name, so it stands for the requested list
			final Progress progress = new Progress();
			progress.read(input, version);
			found.put(wanted, progress);
			return found;
		}
		final int lists = input.readInt();
		for (int i = 0; i < lists; i++) {
			final String name = input.readUTF();
			final Progress progress = new Progress();
			// The block is read before its name is checked, so an unknown list's bytes are still
			// used up and the next block starts in the right place.
			progress.read(input, version);
			try {
				found.put(CampaignList.valueOf(name), progress);
			}
			catch (final IllegalArgumentException notOne) {
				// an unknown list's block: read and dropped
			}
		}
		readMenuOrder(input, found);
		return found;
	}

	/** Reads the per-list last-menu block. Older saves have none. */
	private static void readMenuOrder(final DataInputStream input, final Map<CampaignList, Progress> found)
			throws IOException {
		try {
			// Without the mark, no menu choices are applied and lastMenuChoice stays 0.
			if (input.readInt() != MENU_ORDER_MARK) {
				return;
			}
			final int lists = input.readInt();
			for (int i = 0; i < lists; i++) {
				final String name = input.readUTF();
				final int last = input.readInt();
				try {
					// A name can be valid and still have no block in this store, which leaves
					// found.get with nothing.
					final Progress progress = found.get(CampaignList.valueOf(name));
					if (progress != null) {
						progress.lastMenuChoice = last;
					}
				}
				catch (final IllegalArgumentException notOne) {
					// unknown list name: dropped
				}
			}
		}
		catch (final EOFException noBlock) {
			// older saves end before this block
		}
	}

	/** Parses every custom campaign's progress in a store. */
	private static Map<String, Progress> parseCustom(final DataInputStream input) throws IOException {
		final int version = input.readInt();
		if (version < 1 || version > STORE_VERSION) {
			throw new IOException("Unknown custom campaign progress version");
		}
		final HashMap<String, Progress> campaigns = new HashMap<>();
		// The custom store has no last-menu block, so a reloaded custom campaign's lastMenuChoice
		// is always 0. If a name appears twice, the later block wins.
		final int count = input.readInt();
		for (int i = 0; i < count; i++) {
			final String campaign = input.readUTF();
			final Progress progress = new Progress();
			progress.read(input, version);
			campaigns.put(campaign, progress);
		}
		return campaigns;
	}

	private static void readFlags(final DataInputStream input, final Set<Integer> target) throws IOException {
		target.clear();
		// A zero or negative count reads nothing.
		final int count = input.readInt();
		for (int i = 0; i < count; i++) {
			target.add(input.readInt());
		}
	}

	private static void readMissions(final DataInputStream input, final Set<Long> target) throws IOException {
		final int count = input.readInt();
		for (int i = 0; i < count; i++) {
			target.add(input.readLong());
		}
	}

	private static void writeFlags(final DataOutputStream output, final Set<Integer> values) throws IOException {
		output.writeInt(values.size());
		for (final int value : values) {
			output.writeInt(value);
		}
	}

	private static void writeMissions(final DataOutputStream output, final Set<Long> values) throws IOException {
		output.writeInt(values.size());
		for (final long value : values) {
			output.writeLong(value);
		}
	}

	/**
	 * A read-only view of one progress, optionally with an extra set of campaign
	 * indices treated as unlocked on top of it.
	 */
	public static final class Snapshot {
		private final Progress progress;
		private final Set<Integer> unlocked;

		private Snapshot(final Progress progress) {
			this(progress, Collections.emptySet());
		}

		private Snapshot(final Progress progress, final Set<Integer> unlocked) {
			// A null progress, such as a list or campaign missing from a store, reads as empty
			// progress.
			this.progress = progress != null ? progress : new Progress();
			this.unlocked = unlocked;
		}

		public boolean isCampaignAvailable(final int campaignIndex) {
			return allMissionsOpen || this.unlocked.contains(campaignIndex) || this.progress.campaigns.contains(campaignIndex);
		}

		public boolean isOpeningCinematicAvailable(final int campaignIndex) {
			// Cinematics ignore allMissionsOpen; only the extra unlocked set or the saved flag
			// opens them.
			return this.unlocked.contains(campaignIndex) || this.progress.openingCinematics.contains(campaignIndex);
		}

		public boolean isEndingCinematicAvailable(final int campaignIndex) {
			return this.unlocked.contains(campaignIndex) || this.progress.endingCinematics.contains(campaignIndex);
		}

		public boolean isMissionAvailable(final int campaignIndex, final int mission) {
			return allMissionsOpen || this.unlocked.contains(campaignIndex)
					|| this.progress.missions.contains(missionKey(campaignIndex, mission));
		}

		/** Whether the campaign is in this snapshot's extra unlocked set. */
		public boolean isUnlocked(final int campaignIndex) {
			return this.unlocked.contains(campaignIndex);
		}

		/** The same view without the extra unlocked set. */
		public Snapshot real() {
			// Returns this when there is no extra set, since the view is then already the real
			// one.
			return this.unlocked.isEmpty() ? this : new Snapshot(this.progress);
		}

		/** The same progress with these campaigns also treated as unlocked. */
		public Snapshot unlocking(final Set<Integer> unlocked) {
			// The set is copied, so later changes to the caller's set do not alter this snapshot.
			return new Snapshot(this.progress, new HashSet<>(unlocked));
		}

		/** Whether the mission has been beaten. */
		public boolean isMissionWon(final int campaignIndex, final int mission) {
			return this.progress.wonMissions.contains(missionKey(campaignIndex, mission));
		}

		/** The highest difficulty the mission was finished at, or -1 for one not yet beaten. */
		public int getMissionWonDifficulty(final int campaignIndex, final int mission) {
			return this.progress.wonDifficulties.getOrDefault(missionKey(campaignIndex, mission), -1);
		}

		/** The "Campaigns" button's campaign, -1 for the normal menu. */
		public int getMenuCampaignIndex() {
			return this.progress.menuCampaignIndex;
		}

		/** The "Classic Campaigns" button's campaign, -1 for the normal menu. */
		public int getClassicMenuCampaignIndex() {
			return this.progress.classicMenuCampaignIndex;
		}

		/** The campaign index of whichever menu was last changed, falling back to the other. */
		public int getCombinedMenuCampaignIndex() {
			// Example: with the last choice classic and indexes classic 3, campaigns 2, this gives
			// 3. With classic -1 it gives 2. With both -1 it gives -1.
			if (this.progress.lastMenuChoice == MENU_CLASSIC && this.progress.classicMenuCampaignIndex >= 0) {
				return this.progress.classicMenuCampaignIndex;
			}
			if (this.progress.menuCampaignIndex >= 0) {
				return this.progress.menuCampaignIndex;
			}
			return this.progress.classicMenuCampaignIndex;
		}

		/** Whether a custom campaign menu button is toggled visible. */
		public boolean isCustomCampaignButtonVisible(final int buttonIndex) {
			return allMissionsOpen || this.progress.customCampaignButtons.contains(buttonIndex);
		}
	}

	/** Whether a mission is available to play. */
	public static boolean isMissionAvailable(final int campaignIndex, final int mission) {
		// Unlike Snapshot, this reads the live progress and has no extra unlocked set.
		return allMissionsOpen || current().missions.contains(missionKey(campaignIndex, mission));
	}

	/** Makes every campaign and mission count as available; never written to disk. */
	public static void setAllMissionsOpen(final boolean open) {
		allMissionsOpen = open;
	}

	/** Whether a custom campaign menu button is toggled visible. */
	public static boolean isCustomCampaignButtonVisible(final int buttonIndex) {
		// Unlike the Snapshot method, this does not consult allMissionsOpen.
		return current().customCampaignButtons.contains(buttonIndex);
	}

	/** Whether a campaign is open to play. */
	public static boolean isCampaignAvailable(final int campaignIndex) {
		return allMissionsOpen || current().campaigns.contains(campaignIndex);
	}

	/** Writes every campaign list's progress, followed by the last-menu block. */
	public static void writeAll(final DataOutputStream output) throws IOException {
		// Same layout as the standard branch of save(); both must stay in step with parse.
		output.writeInt(STORE_VERSION);
		output.writeInt(PROGRESS.size());
		for (final Map.Entry<CampaignList, Progress> entry : PROGRESS.entrySet()) {
			output.writeUTF(entry.getKey().name());
			entry.getValue().write(output);
		}
		output.writeInt(MENU_ORDER_MARK);
		output.writeInt(PROGRESS.size());
		for (final Map.Entry<CampaignList, Progress> entry : PROGRESS.entrySet()) {
			output.writeUTF(entry.getKey().name());
			output.writeInt(entry.getValue().lastMenuChoice);
		}
	}

	/** The mirror of {@link #writeAll}: replaces the loaded progress with the stream's. */
	public static void readAll(final DataInputStream input) throws IOException {
		// Parsing happens before the maps are cleared, so a stream that fails to parse leaves the
		// loaded progress as it was.
		final Map<CampaignList, Progress> loaded2 = parse(input, campaignList);
		PROGRESS.clear();
		PROGRESS.putAll(loaded2);
		// Marking the store loaded stops loadOnce from later replacing these records with the
		// file's.
		loaded = true;
	}

	/** Writes every custom campaign's progress. */
	public static void writeAllCustom(final DataOutputStream output) throws IOException {
		output.writeInt(STORE_VERSION);
		output.writeInt(CUSTOM_PROGRESS.size());
		for (final Map.Entry<String, Progress> entry : CUSTOM_PROGRESS.entrySet()) {
			output.writeUTF(entry.getKey());
			entry.getValue().write(output);
		}
	}

	public static void readAllCustom(final DataInputStream input) throws IOException {
		final Map<String, Progress> loaded2 = parseCustom(input);
		CUSTOM_PROGRESS.clear();
		CUSTOM_PROGRESS.putAll(loaded2);
		customLoaded = true;
	}

	/** Reads one campaign list's progress out of a store's bytes, read-only. */
	public static Snapshot readSnapshot(final DataInputStream input, final CampaignList list) throws IOException {
		// Touches neither the loaded progress nor the loaded flags. A list missing from the store
		// gives an empty snapshot.
		return new Snapshot(parse(input, list).get(list));
	}

	/** Reads one custom campaign's progress out of a custom store's bytes, read-only. */
	public static Snapshot readCustomSnapshot(final DataInputStream input, final String campaign) throws IOException {
		return new Snapshot(parseCustom(input).get(campaign));
	}

	/** The campaign progress as it stands right now, read-only. */
	public static Snapshot currentSnapshot() {
		return new Snapshot(current());
	}

	/** A snapshot of empty progress. */
	public static Snapshot emptySnapshot() {
		return new Snapshot(null);
	}

	/** Opens or closes a campaign and saves. */
	public static void setCampaignAvailable(final int campaignIndex, final boolean available) {
		setFlag(current().campaigns, campaignIndex, available);
		// Every save rewrites the whole store for the current kind, not just this record.
		save();
	}

	public static void setOpeningCinematicAvailable(final int campaignIndex, final boolean available) {
		setFlag(current().openingCinematics, campaignIndex, available);
		save();
	}

	public static void setEndingCinematicAvailable(final int campaignIndex, final boolean available) {
		setFlag(current().endingCinematics, campaignIndex, available);
		save();
	}

	public static void setDefaultDifficulty(final int difficulty) {
		current().defaultDifficulty = difficulty;
		save();
	}

	public static int getDefaultDifficulty() {
		return current().defaultDifficulty;
	}

	public static void setCustomCampaignButtonVisible(final int buttonIndex, final boolean visible) {
		setFlag(current().customCampaignButtons, buttonIndex, visible);
		save();
	}

	/** Adds the index to the set, or removes it when not available. */
	private static void setFlag(final Set<Integer> set, final int campaignIndex, final boolean available) {
		if (available) {
			set.add(campaignIndex);
		}
		else {
			set.remove(campaignIndex);
		}
	}

	public static void setMissionAvailable(final int campaignIndex, final int mission, final boolean available) {
		final Set<Long> set = current().missions;
		if (available) {
			set.add(missionKey(campaignIndex, mission));
		}
		else {
			set.remove(missionKey(campaignIndex, mission));
		}
		save();
	}

	/**
	 * Marks the mission beaten and raises the recorded difficulty it was beaten
	 * at (a negative {@code difficulty} only marks the mission). Saves only when
	 * something changed.
	 */
	public static void setMissionWon(final int campaignIndex, final int mission, final int difficulty) {
		final Progress progress = current();
		final long key = missionKey(campaignIndex, mission);
		boolean changed = progress.wonMissions.add(key);
		// The recorded difficulty only rises. Example: with 1 recorded, a win at 0 keeps 1 and a
		// win at 2 records 2. A first win always counts as a change through the add above.
		if (difficulty >= 0 && difficulty > progress.wonDifficulties.getOrDefault(key, -1)) {
			progress.wonDifficulties.put(key, difficulty);
			changed = true;
		}
		if (changed) {
			save();
		}
	}

	public static void setTutorialCleared(final boolean cleared) {
		current().tutorialCleared = cleared;
		save();
	}

	/** Remembers the campaign the "Campaigns" button turned to. */
	public static void setMenuCampaignIndex(final int menuCampaignIndex) {
		final Progress progress = current();
		progress.menuCampaignIndex = menuCampaignIndex;
		// Records which menu changed last, for getCombinedMenuCampaignIndex.
		progress.lastMenuChoice = MENU_EXPANSION;
		save();
	}

	/** Remembers the campaign the "Classic Campaigns" button turned to. */
	public static void setClassicMenuCampaignIndex(final int classicMenuCampaignIndex) {
		final Progress progress = current();
		progress.classicMenuCampaignIndex = classicMenuCampaignIndex;
		progress.lastMenuChoice = MENU_CLASSIC;
		save();
	}

	/** Forgets everything loaded, so the next read comes off the disk again. */
	public static void forgetLoaded() {
		// campaignList and customCampaign are kept. Only the cached records and the loaded flags
		// are reset.
		PROGRESS.clear();
		loaded = false;
		CUSTOM_PROGRESS.clear();
		customLoaded = false;
	}

	/**
	 * Call only after current(). This writes whatever is in memory, so the store must have been
	 * loaded first or its other entries would be overwritten. Each setter calls current() before
	 * save().
	 */
	private static void save() {
		// a custom campaign's records live in their own store
		if (customCampaign != null) {
			// Every custom campaign's record is rewritten, in the same layout as writeAllCustom.
			CSaveStorage.writeAtomically(CSaveStorage.profileFile(CUSTOM_STORE_FILE), output -> {
				output.writeInt(STORE_VERSION);
				output.writeInt(CUSTOM_PROGRESS.size());
				for (final Map.Entry<String, Progress> entry : CUSTOM_PROGRESS.entrySet()) {
					output.writeUTF(entry.getKey());
					entry.getValue().write(output);
				}
			});
			return;
		}
		CSaveStorage.writeAtomically(CSaveStorage.profileFile(STORE_FILE), output -> {
			output.writeInt(STORE_VERSION);
			output.writeInt(PROGRESS.size());
			for (final Map.Entry<CampaignList, Progress> entry : PROGRESS.entrySet()) {
				output.writeUTF(entry.getKey().name());
				entry.getValue().write(output);
			}
			// the last-menu choices follow as one block after the per-list ones
			output.writeInt(MENU_ORDER_MARK);
			output.writeInt(PROGRESS.size());
			for (final Map.Entry<CampaignList, Progress> entry : PROGRESS.entrySet()) {
				output.writeUTF(entry.getKey().name());
				output.writeInt(entry.getValue().lastMenuChoice);
			}
		});
	}
}
