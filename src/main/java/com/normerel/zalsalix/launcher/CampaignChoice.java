package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMenuData;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * How the launcher picks campaigns, missions, maps and their pictures. Game data only - nothing
 * here touches the rendering framework.
 */
public final class CampaignChoice {
	/** Number of coming-soon slots listed under the Forsaken section. */
	public static final int FORSAKEN_CAMPAIGNS = 2;
	public static final float RECORDING_ASPECT = 16 / 9f;
	public static final int SECTION_REIGN = 0;
	public static final int SECTION_FROZEN = 1;
	public static final int SECTION_FORSAKEN = 2;
	public static final int SECTION_CUSTOM = 3;

	private CampaignChoice() {
	}

	/**
	 * One line of a campaign list: a gap, a section header, a campaign or a coming-soon slot.
	 */
	public static final class ListLine {
		public static final int GAP = 0;
		public static final int SECTION = 1;
		public static final int CAMPAIGN = 2;
		public static final int COMING = 3;
		public final int kind;
		public final int index;
		public final CampaignCatalog.Entry entry;

		private ListLine(final int kind, final int index, final CampaignCatalog.Entry entry) {
			this.kind = kind;
			this.index = index;
			this.entry = entry;
		}
	}

	/** The field name, suffixed with the edition's game version when it has one. */
	public static String backdropField(final String field, final String edition) {
		// -1 is the "no version" default. For example, field "backdrop" with version 2 →
		// "backdrop_V2".
		final int version = LauncherKeys.editionGameVersion(edition, -1);
		if (version < 0) {
			return field;
		}
		return field + "_V" + version;
	}

	/**
	 * The open campaigns, with a header wherever the section changes and a gap between groups,
	 * followed by the Forsaken section's coming-soon slots when the catalog has them.
	 */
	public static List<ListLine> campaignList(final CampaignCatalog catalog, final CCampaignProgress.Snapshot progress) {
		final ArrayList<ListLine> out = new ArrayList<>();
		// -1 matches no section, so the first open campaign always gets a header.
		int section = -1;
		// Starting "after a gap" keeps the list from opening with a gap.
		boolean afterGap = true;
		int index = 0;
		for (final CampaignMenuData data : catalog.getDatas()) {
			// Null datas are group separators. They take no entry index, which keeps index in step
			// with getEntry.
			if (data == null) {
				if (!afterGap) {
					out.add(new ListLine(ListLine.GAP, 0, null));
					afterGap = true;
				}
				continue;
			}
			final CampaignCatalog.Entry entry = catalog.getEntry(index++);
			if (CampaignCatalog.isOpen(entry, progress)) {
				if (section(entry) != section) {
					section = section(entry);
					// A gap goes before a new header only if something was added since the last
					// gap.
					if (!afterGap) {
						out.add(new ListLine(ListLine.GAP, 0, null));
					}
					out.add(new ListLine(ListLine.SECTION, section, null));
				}
				out.add(new ListLine(ListLine.CAMPAIGN, 0, entry));
				afterGap = false;
			}
		}
		// A list with no open campaign stays empty, with no Forsaken slots either.
		if (out.size() > 0) {
			// Without Forsaken slots, a gap left by a final separator is removed.
			if (catalog.hasForsakenKingdom()) {
				if (!afterGap) {
					out.add(new ListLine(ListLine.GAP, 0, null));
				}
				out.add(new ListLine(ListLine.SECTION, SECTION_FORSAKEN, null));
				// The slot number goes in ListLine.index.
				for (int slot = 0; slot < FORSAKEN_CAMPAIGNS; slot++) {
					out.add(new ListLine(ListLine.COMING, slot, null));
				}
			}
			else if (afterGap) {
				// drop the trailing gap
				out.remove(out.size() - 1);
			}
		}
		return out;
	}

	/** The custom campaigns under their own section header, or nothing when there are none. */
	public static List<ListLine> customCampaignList(final List<CampaignCatalog.Entry> customs) {
		final ArrayList<ListLine> out = new ArrayList<>();
		if (!customs.isEmpty()) {
			out.add(new ListLine(ListLine.SECTION, SECTION_CUSTOM, null));
			for (final CampaignCatalog.Entry entry : customs) {
				out.add(new ListLine(ListLine.CAMPAIGN, 0, entry));
			}
		}
		return out;
	}

	/** The menu scene shown behind a campaign section. */
	public static String campaignScene(final String section) {
		// The match ignores case. Any unknown section falls back to "roc_prologue".
		switch (section.toLowerCase(Locale.ROOT)) {
		case "human":
			return "roc_human";
		case "undead":
			return "roc_undead";
		case "orc":
			return "roc_orc";
		case "nightelf":
			return "roc_nightelf";
		case "humanex":
			return "tft_human";
		case "undeadex":
			return "tft_undead";
		case "orcex":
			return "tft_orc";
		case "nightelfex":
			return "tft_nightelf";
		default:
			return "roc_prologue";
		}
	}

	/** Whether the section is a Frozen Throne one. */
	public static int section(final CampaignCatalog.Entry entry) {
		// Case-insensitive suffix test: "HumanEx" → SECTION_FROZEN, "Human" → SECTION_REIGN. It
		// never returns the Forsaken or custom section.
		return entry.getSection().toLowerCase(Locale.ROOT).endsWith("ex") ? SECTION_FROZEN : SECTION_REIGN;
	}

	/** The file name of a custom campaign, or {@code null} for a game campaign. */
	public static String customChoice(final CampaignCatalog.Entry entry) {
		return entry.isCustom() ? entry.getCustomFile().getName() : null;
	}

	/** The file name of a custom campaign path, or {@code null}. */
	public static String customChoice(final String path) {
		if (path == null) {
			return null;
		}
		// Only the last path element is kept, for example "a/b/C.w3n" → "C.w3n".
		return new File(path).getName();
	}

	/**
	 * The custom campaign of the chosen file, or {@code null} when none is chosen.
	 */
	public static CampaignCatalog.Entry chosenCustomCampaign(final GameCatalog.Campaigns campaigns, final String chosen) {
		return (chosen == null) ? null : campaigns.customCampaign(chosen);
	}

	/** The chosen game campaign; the custom choice 1000 falls back to the menu's campaign. */
	public static CampaignCatalog.Entry chosenGameCampaign(final GameCatalog.Campaigns campaigns, final Integer chosen) {
		// 1000 marks the custom choice. Passing null makes chosenCampaign start from the menu's
		// campaign.
		return chosenCampaign(campaigns.catalog, campaigns.progress,
				((chosen != null) && (chosen == 1000)) ? null : chosen);
	}

	/**
	 * The chosen campaign if open, else the menu's campaign if open, else the first open one.
	 */
	public static CampaignCatalog.Entry chosenCampaign(final CampaignCatalog catalog, final CCampaignProgress.Snapshot progress,
			final Integer chosen) {
		final int menuCampaign = catalog.menuCampaignNumber(progress);
		// The chosen campaign is tried first, then the menu's. Failing both, the first open entry
		// in catalog order is used, and null only when none is open.
		final int[] candidates = { (chosen != null) ? chosen : menuCampaign, menuCampaign };
		for (final int candidate : candidates) {
			final CampaignCatalog.Entry entry = catalog.getEntry(candidate);
			if ((entry != null) && CampaignCatalog.isOpen(entry, progress)) {
				return entry;
			}
		}
		for (final CampaignCatalog.Entry entry : catalog.getEntries()) {
			if (CampaignCatalog.isOpen(entry, progress)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The chosen custom campaign when 1000 is chosen and it exists, else the chosen game campaign.
	 */
	public static CampaignCatalog.Entry chosenCampaign(final GameCatalog.Campaigns campaigns, final Integer chosen, final String custom) {
		// A 1000 choice whose file is missing falls through to a game campaign, which again treats
		// 1000 as no choice.
		if ((chosen != null) && (chosen == 1000)) {
			final CampaignCatalog.Entry onDisk = chosenCustomCampaign(campaigns, custom);
			if (onDisk != null) {
				return onDisk;
			}
		}
		return chosenGameCampaign(campaigns, chosen);
	}

	/** The chosen map if listed, else the first listed map, or {@code null} when none is. */
	public static String chosenMap(final String chosen, final List<GameCatalog.MapEntry> maps) {
		for (final GameCatalog.MapEntry map : maps) {
			// The comparison is exact and case-sensitive. A null choice never matches, so the
			// first map is used.
			if (map.path.equals(chosen)) {
				return chosen;
			}
		}
		if (maps.isEmpty()) {
			return null;
		}
		return maps.get(0).path;
	}

	/** The index of the last open mission, or -1 when none is open. */
	public static int furthestMission(final CampaignCatalog.Entry entry, final CCampaignProgress.Snapshot progress,
			final boolean reforged) {
		final List<CampaignMission> missions = entry.getMissions(reforged);
		int furthest = -1;
		// Every mission is scanned, so a closed mission does not hide a later open one.
		for (int i = 0; i < missions.size(); i++) {
			if (CampaignCatalog.isMissionOpen(entry, i, progress)) {
				furthest = i;
			}
		}
		return furthest;
	}

	/** Whether the path is a campaign loading screen picture inside a subfolder. */
	public static boolean missionPicture(final String path) {
		// Case-sensitive. Another backslash must follow the prefix, so pictures directly in the
		// campaign folder are excluded.
		return path.startsWith("webui\\loadingscreen\\campaign\\") && path.endsWith(".jpg")
				&& (path.indexOf('\\', "webui\\loadingscreen\\campaign\\".length()) >= 0);
	}

	/**
	 * The pictures matched to the briefings, parallel to them, all taken from the folder that most
	 * briefings' best matches lie in.
	 */
	public static <T> List<T> missionPictures(final List<String> briefings, final Map<String, T> pictures) {
		final ArrayList<T> out = new ArrayList<>();
		// Null-filled up front so the result stays parallel to the briefings and all-null when
		// nothing matches.
		for (int i = 0; i < briefings.size(); i++) {
			out.add(null);
		}
		if (pictures.isEmpty()) {
			return out;
		}
		final ArrayList<List<String>> taught = new ArrayList<>();
		for (final String briefing : briefings) {
			taught.add(words(briefing));
		}
		// Count how many briefings pick their best picture from each folder.
		final HashMap<String, Integer> tallies = new HashMap<>();
		for (final List<String> briefing : taught) {
			final String folder = bestPicture(briefing, pictures.keySet(), null);
			if (folder != null) {
				// The folder keeps its trailing backslash, as bestPicture's prefix test needs. A
				// file with no backslash tallies under "".
				tallies.merge(folder.substring(0, folder.lastIndexOf('\\') + 1), 1, Integer::sum);
			}
		}
		String majority = null;
		for (final Map.Entry<String, Integer> tally : tallies.entrySet()) {
			// Strict > keeps whichever tied folder comes first in HashMap order.
			if ((majority == null) || (tally.getValue() > tallies.get(majority))) {
				majority = tally.getKey();
			}
		}
		// Every briefing is matched again within the majority folder only. Briefings with no
		// shared word there stay null.
		for (int i = 0; (majority != null) && (i < briefings.size()); i++) {
			final String file = bestPicture(taught.get(i), pictures.keySet(), majority);
			out.set(i, (file == null) ? null : pictures.get(file));
		}
		return out;
	}

	/**
	 * The file whose name shares the most words with the briefing, optionally limited to files
	 * directly inside {@code requiredFolder}; {@code null} when none shares any.
	 */
	private static String bestPicture(final List<String> briefing, final Collection<String> files, final String requiredFolder) {
		String best = null;
		int bestMatch = 0;
		for (final String file : files) {
			// Files outside the folder, or in a subfolder of it, are skipped.
			if ((requiredFolder != null) && (!file.startsWith(requiredFolder) || (file.indexOf('\\', requiredFolder.length()) >= 0))) {
				continue;
			}
			// Only the file name is matched, not the folders above it.
			final List<String> fileWords = words(file.substring(file.lastIndexOf('\\') + 1));
			int match = 0;
			for (final String word : briefing) {
				// A word repeated in the briefing scores once per occurrence.
				if (fileWords.contains(word)) {
					match++;
				}
			}
			// Strict > keeps the first file with the top score. A zero score never wins, so no
			// overlap gives null.
			if (match > bestMatch) {
				bestMatch = match;
				best = file;
			}
		}
		return best;
	}

	/** The lower-case words of three letters or more, without "the" and "and". */
	private static List<String> words(final String briefing) {
		final ArrayList<String> out = new ArrayList<>();
		// ".jpg" is removed first so the extension is not a word, and only ASCII letters survive.
		// For example, "The Fall of Lordaeron.jpg" → [fall, lordaeron]. Empty pieces from leading
		// separators fail the length test.
		for (final String word : briefing.toLowerCase(Locale.ROOT).replace(".jpg", "").split("[^a-z]+")) {
			if ((word.length() >= 3) && !"the".equals(word) && !"and".equals(word)) {
				out.add(word);
			}
		}
		return out;
	}

	/** The picture best matching one briefing, or {@code null}. */
	public static <T> T missionPicture(final String briefing, final Map<String, T> pictures) {
		final String best = bestPicture(words(briefing), pictures.keySet(), null);
		return (best == null) ? null : pictures.get(best);
	}

	/** The folder of a map path, with forward slashes and without a leading "maps" folder. */
	public static String mapFolder(final String path) {
		final String fine = path.replace('\\', '/');
		final int cut = fine.lastIndexOf('/');
		final String folder = (cut < 0) ? "" : fine.substring(0, cut);
		// A leading "maps" element is dropped whatever its case, but only as a whole element. For
		// example, "Maps\Download\x.w3x" → "Download", "maps/x.w3x" → "", "mapsx/a.w3x" → "mapsx".
		// Math.min covers a folder of exactly "maps".
		return (folder.regionMatches(true, 0, "maps", 0, 4) && ((folder.length() == 4) || (folder.charAt(4) == '/')))
				? folder.substring(Math.min(folder.length(), 5)) : folder;
	}

	/** The campaign name without a trailing " Campaign". */
	public static String shortCampaign(final CharSequence longName) {
		final String long2 = longName.toString();
		// 9 is the length of " Campaign".
		return long2.endsWith(" Campaign") ? long2.substring(0, long2.length() - 9) : long2;
	}

	/** Known folders get fixed casing; other all-lower-case names are capitalized. */
	public static String folderName(final String folder) {
		switch (folder) {
		case "download":
			return "Download";
		case "scenario":
			return "Scenario";
		case "frozenthrone":
			return "FrozenThrone";
		default:
			// ".." and mixed-case names are kept as given.
			return ("..".equals(folder) || !folder.equals(folder.toLowerCase(Locale.ROOT))) ? folder
					: (Character.toUpperCase(folder.charAt(0)) + folder.substring(1));
		}
	}

	/**
	 * Where a view narrower than the scene stands in it, 0 at the scene's left edge and 1 at its
	 * right, so that the model at modelX (a fraction of the scene's width) is as near the view's
	 * centre as the scene allows.
	 */
	public static float modelFocus(final float modelX, final float viewAspect, final float sceneAspect) {
		final float view = viewAspect / sceneAspect;
		if (view >= 1) {
			return 0.5f;
		}
		return Math.max(0, Math.min(1, (modelX - view / 2) / (1 - view)));
	}

	/** Seconds as hh:mm:ss. */
	public static String elapsed(final float span) {
		// Fractions are truncated and negatives clamp to zero. For example, 3725.9 → "01:02:05".
		// Hours do not wrap, so 100 hours print three digits.
		final int total = Math.max(0, (int) span);
		return String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
	}

	/** The number of slots of type 1 or 2 (player slots) on the map. */
	public static int players(final GameCatalog.MapDetails details) {
		int players = 0;
		for (final GameCatalog.Slot slot : details.slots) {
			if ((slot.type == 1) || (slot.type == 2)) {
				players++;
			}
		}
		return players;
	}

	/**
	 * The menu's campaign if open, else the last started open campaign, else the first open one.
	 */
	public static CampaignCatalog.Entry playedCampaign(final CampaignCatalog catalog, final CCampaignProgress.Snapshot progress) {
		// The menu's campaign wins outright when it is open.
		final CampaignCatalog.Entry recorded = catalog.getEntry(catalog.menuCampaignNumber(progress));
		if ((recorded != null) && CampaignCatalog.isOpen(recorded, progress)) {
			return recorded;
		}
		CampaignCatalog.Entry entry = null;
		CampaignCatalog.Entry begun = null;
		for (final CampaignCatalog.Entry candidate : catalog.getEntries()) {
			if (!CampaignCatalog.isOpen(candidate, progress)) {
				continue;
			}
			if (entry == null) {
				entry = candidate;
			}
			// The last started open campaign in catalog order wins, else the first open one.
			if (started(candidate, progress)) {
				begun = candidate;
			}
		}
		return (begun != null) ? begun : entry;
	}

	/**
	 * Whether the campaign is open and, if it is open by default, its second mission is open too.
	 */
	public static boolean started(final CampaignCatalog.Entry entry, final CCampaignProgress.Snapshot progress) {
		// Mission index 1 is the second mission. A campaign that is not open by default counts as
		// started as soon as it is open.
		return CampaignCatalog.isOpen(entry, progress)
				&& (!entry.getData().isDefaultOpen() || CampaignCatalog.isMissionOpen(entry, 1, progress));
	}
}
