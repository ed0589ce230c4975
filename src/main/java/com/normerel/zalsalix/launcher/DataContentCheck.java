package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.CompoundDataSource;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks whether a data folder holds what play needs: the scripts, the other required files, a
 * campaign list with a playable campaign map, and a melee map.
 */
public final class DataContentCheck {
	private DataContentCheck() {
	}

	/** A problem found in the game data, with its message key. */
	public enum Problem {
		UNSUPPORTED_VERSION("data_content_old_version"),
		SCRIPTS("data_content_scripts"),
		REQUIRED_FILES("data_content_required"),
		NO_CAMPAIGN_LIST("data_content_no_campaigns"),
		NO_CAMPAIGN_MAPS("data_content_no_campaign_maps"),
		NO_MELEE_MAPS("data_content_no_melee_maps");

		public final String message;

		Problem(String message) {
			this.message = message;
		}
	}

	/** The campaign list used when the skin names none. */
	private static final String DEFAULT_CAMPAIGN_FILE = "UI\\CampaignInfo.txt";

	/**
	 * These files are also in REQUIRED. check reports their absence only as SCRIPTS.
	 */
	private static final String[] SCRIPTS = { "Scripts\\common.j", "Scripts\\Blizzard.j" };

	/** The files the game cannot start without; the scripts are reported on their own. */
	private static final String[] REQUIRED = {
			"Scripts\\common.j",
			"Scripts\\Blizzard.j",
			"UI\\war3skins.txt",
			"UI\\MiscData.txt",
			"Units\\CommandFunc.txt",
			"Units\\CommandStrings.txt",
	};

	/** A melee map path, {@code maps\[folders\](N)Name.w3x}, optionally followed by {@code \war3map.w3i}. */
	private static final Pattern MELEE_MAP = Pattern
			.compile("^maps\\\\(?:[^\\\\]+\\\\)*\\(\\d+\\)[^\\\\]*\\.w3[xm](?:\\\\war3map\\.w3i)?$");

	/** Whether a listfile path is a melee map, with either kind of path separator and any case. */
	private static boolean isMeleeMapName(String path) {
		// For example, "Maps/Download/(2)Arena.w3m" becomes "maps\download\(2)arena.w3m", which
		// matches.
		return MELEE_MAP.matcher(path.replace('/', '\\').toLowerCase(Locale.ROOT)).matches();
	}

	/** Whether the problems keep the launcher from starting: missing scripts or required files. */
	public static boolean blocksLauncher(Collection<Problem> problems) {
		return problems.contains(Problem.SCRIPTS) || problems.contains(Problem.REQUIRED_FILES);
	}

	/**
	 * Checks a data folder of the given kind. A CASC store only reports an unsupported version; other
	 * folders use the cached result when there is one and otherwise check the files and cache the
	 * result.
	 */
	public static List<Problem> check(DataFolderCheck.Kind kind, File root) {
		if (kind == DataFolderCheck.Kind.CASC) {
			if (DataFolderCheck.isUnsupportedCasc(root)) {
				return Collections.singletonList(Problem.UNSUPPORTED_VERSION);
			}
			return Collections.emptyList();
		}
		if (kind == DataFolderCheck.Kind.NONE) {
			return Collections.emptyList();
		}
		// Problem.valueOf throws on a name no longer in the enum. The folder is then checked again
		// and its cache rewritten.
		List<String> cached = DataFolderCheck.cachedProblems(root);
		if (cached != null) {
			try {
				ArrayList<Problem> problems = new ArrayList<>();
				for (String name : cached) {
					problems.add(Problem.valueOf(name));
				}
				return problems;
			} catch (IllegalArgumentException stale) {
				// an unknown problem name: check the folder again below
			}
		}
		try {
			// The cast picks the catalog-path overload, and a null path means the skin's campaign
			// list is used.
			List<Problem> problems = check(folderSource(kind, root), (String) null);
			// a folder prepared with a melee profile is not expected to hold campaign maps
			if (preparedMeleeOnly(root)) {
				problems.remove(Problem.NO_CAMPAIGN_MAPS);
			}
			ArrayList<String> names = new ArrayList<>();
			for (Problem problem : problems) {
				names.add(problem.name());
			}
			DataFolderCheck.cacheProblems(root, names);
			return problems;
		} catch (RuntimeException unreadable) {
			Log.error(unreadable);
			return Collections.emptyList();
		}
	}

	/**
	 * The folder, together with its locale layer when it has one, as one data source.
	 */
	private static DataSource folderSource(DataFolderCheck.Kind kind, File root) {
		ArrayList<DataSource> sources = new ArrayList<>();
		sources.add(new FolderDataSource(root.toPath()));
		File renamedTables = DataFolderCheck.localeLayerOf(kind, root);
		if (renamedTables != null) {
			sources.add(new FolderDataSource(renamedTables.toPath()));
		}
		return new CompoundDataSource(sources);
	}

	/**
	 * Whether any mission of the catalog, in either map variant, has a map file without issues.
	 */
	private static boolean hasCampaignMap(DataSource data, CampaignCatalog catalog) {
		for (CampaignCatalog.Entry entry : catalog.getEntries()) {
			// Each mission is tried without and then with the hd variant. The first map without
			// issues ends the search.
			int missions = entry.getMissions(true).size();
			for (int mission = 0; mission < missions; mission++) {
				for (boolean hd : new boolean[] { false, true }) {
					String filename = catalog.missionMapFilename(entry, mission, hd);
					// Null names and non-map names are skipped before MapIssue reads anything.
					if (filename != null && isMapName(filename)
							&& MapIssue.ofData(data, filename) == MapIssue.NONE) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Whether the source's listfile names any melee map. */
	private static boolean hasMeleeMap(DataSource data) {
		Collection<String> listed = data.getListfile(DataContentCheck::isMeleeMapName);
		// A source without a listfile counts as having no melee map.
		return listed != null && !listed.isEmpty();
	}

	/** Whether a path ends in a map extension. */
	private static boolean isMapName(String path) {
		String lower = path.toLowerCase(Locale.ROOT);
		return lower.endsWith(".w3x") || lower.endsWith(".w3m");
	}

	/** Whether a path is one of the {@link #SCRIPTS}. */
	private static boolean isScript(String path) {
		for (String script : SCRIPTS) {
			if (script.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first {@link #REQUIRED} file a plain or local-files folder lacks; {@code null} when none is
	 * missing, for other kinds of data, or when the folder cannot be read.
	 */
	public static String missingRequiredFile(DataFolderCheck.Kind kind, File root) {
		if (kind == DataFolderCheck.Kind.FOLDER || kind == DataFolderCheck.Kind.LOCAL_FILES) {
			try {
				return missingRequiredFile(folderSource(kind, root));
			} catch (RuntimeException unreadable) {
				Log.error(unreadable);
			}
		}
		return null;
	}

	/**
	 * Whether the folder's {@code w3-datapacker.txt} names a profile starting with {@code melee}.
	 */
	private static boolean preparedMeleeOnly(File root) {
		File packerFile = new File(root, "w3-datapacker.txt");
		if (!packerFile.isFile()) {
			return false;
		}
		try {
			// The first "profile" line decides. For example, "profile = Melee" returns true, and
			// later lines are ignored.
			for (String line : Files.readAllLines(packerFile.toPath(), StandardCharsets.UTF_8)) {
				int equals = line.indexOf('=');
				if (equals > 0 && "profile".equalsIgnoreCase(line.substring(0, equals).trim())) {
					return line.substring(equals + 1).trim().toLowerCase(Locale.ROOT).startsWith("melee");
				}
			}
		} catch (IOException | RuntimeException unreadable) {
			// an unreadable file counts as no melee profile
		}
		return false;
	}

	/** The first absent {@link #REQUIRED} file, in its own order. */
	public static String missingRequiredFile(DataSource data) {
		// Unlike check, this reports the scripts too, and the REQUIRED order decides which file is
		// named.
		for (String required : REQUIRED) {
			if (!data.has(required)) {
				return required;
			}
		}
		return null;
	}

	/**
	 * Loads the campaign list, from the given path or else the one the skin names, and checks the
	 * source with it (see {@link #check(DataSource, CampaignCatalog)}).
	 */
	public static List<Problem> check(DataSource data, String catalogPath) {
		CampaignCatalog catalog;
		try {
			if (catalogPath == null) {
				catalogPath = skinCampaignFile(data);
			}
			catalog = CampaignCatalog.load(data, catalogPath);
		} catch (IOException | RuntimeException noCatalog) {
			Log.warn("No campaign list in the game data: " + noCatalog);
			catalog = null;
		}
		return check(data, catalog);
	}

	/** The skin's {@code CampaignFile}, else {@link #DEFAULT_CAMPAIGN_FILE}. */
	private static String skinCampaignFile(DataSource data) {
		try {
			String campaignFile = GameUI.trySkinField(
					GameUI.loadSkin(data, ZalsalixConstants.GAME_VERSION).getSkin(),
					"CampaignFile");
			// A skin without the field gives back the field's name.
			if (!campaignFile.isEmpty() && !"CampaignFile".equals(campaignFile)) {
				return campaignFile;
			}
		} catch (RuntimeException ignored) {
			// without the skin, the default below is used
		}
		return DEFAULT_CAMPAIGN_FILE;
	}

	/**
	 * The problems a data source's files show: scripts present; other required files present;
	 * campaign list present, with a campaign map among it; a melee map present.
	 *
	 * @param catalog
	 *            the campaign list, or {@code null} to report {@link Problem#NO_CAMPAIGN_LIST}
	 */
	public static List<Problem> check(DataSource data, CampaignCatalog catalog) {
		// Problems are listed in a fixed order: scripts, required files, campaign list or maps,
		// then melee maps.
		ArrayList<Problem> problems = new ArrayList<>();
		// SCRIPTS is reported once, however many scripts are missing.
		for (String script : SCRIPTS) {
			if (!data.has(script)) {
				problems.add(Problem.SCRIPTS);
				break;
			}
		}
		// The labelled block stops at the first missing non-script file, so REQUIRED_FILES is
		// added at most once.
		bareScan: {
			for (String required : REQUIRED) {
				if (!data.has(required) && !isScript(required)) {
					problems.add(Problem.REQUIRED_FILES);
					break bareScan;
				}
			}
		}
		// An empty catalog is reported the same as a missing one, and then campaign maps are not
		// checked.
		if (catalog == null || catalog.getEntries().isEmpty()) {
			problems.add(Problem.NO_CAMPAIGN_LIST);
		} else if (!hasCampaignMap(data, catalog)) {
			problems.add(Problem.NO_CAMPAIGN_MAPS);
		}
		if (!hasMeleeMap(data)) {
			problems.add(Problem.NO_MELEE_MAPS);
		}
		return problems;
	}

}
