/*
 * Manages player profiles across two key-value stores. The engine store holds the ordered name
 * list ("ProfileCount" plus "ProfileN_Name" slots) and the current profile. The launcher store
 * holds per-profile fields under keys of the form "profile.<field>.<name>". Each profile also has
 * a folder under the saves root, named with CSaveStorage.safeName, which holds saved games, a
 * stats file and a match log. A lone "WorldEdit" entry with no id and no folder is a placeholder,
 * which the first created profile replaces. create, delete, rename, select and the setters other
 * than setIconTier and setUnseen finish by calling changed().
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Profiles {
	public static final String DEFAULT_CAMPAIGN_MAPS = "reforged";
	public static final String ENGINE_DEFAULT = "WorldEdit";
	public static final String ENGINE_PREFERENCES = "WarsmashWC3Engine";
	public static final String RETIRED_PREFIX = ".deleted-";
	public static final int MAX_NAME = 15;
	private static final String STATS_FILE = "stats";

	/**
	 * Launcher fields that delete removes and rename carries over. A per-profile field missing
	 * from this list would be left behind on rename or delete.
	 */
	static final String[] FIELDS = { "id", "portrait", "created", "used", "campaignmaps", "icon", "unseen",
			"icontier" };

	/**
	 * Deletes children before their parent. Failures are only logged.
	 */
	private static void deleteTree(File file) {
		final File[] children = file.listFiles();
		if (children != null) {
			for (final File child : children) {
				deleteTree(child);
			}
		}
		if (file.exists() && !file.delete()) {
			LauncherLog.w("Unable to delete " + file);
		}
	}

	/**
	 * A name whose safe form is empty maps to the "Player" folder.
	 */
	public static File folder(File saveRoot, String name) {
		final String safe = CSaveStorage.safeName(name);
		return new File(saveRoot, safe.isEmpty() ? "Player" : safe);
	}

	// Moves the profile's folder aside under a free ".deleted-" name, or creates
	// that folder as a marker when the profile has none.
	public static boolean retire(File saveRoot, String name) {
		// Unlike folder(name), this refuses a name whose safe form is empty.
		final String safe = CSaveStorage.safeName(name);
		if (safe.isEmpty()) {
			return false;
		}
		final File folder = new File(saveRoot, safe);
		File spot = new File(saveRoot, RETIRED_PREFIX + safe);
		// If ".deleted-Bob" is taken, the next tries are ".deleted-Bob-2", then ".deleted-Bob-3".
		for (int serial = 2; spot.exists(); serial++) {
			spot = new File(saveRoot, RETIRED_PREFIX + safe + "-" + serial);
		}
		return folder.isDirectory() ? folder.renameTo(spot) : spot.mkdirs();
	}

	/**
	 * Checks only the unnumbered ".deleted-" entry.
	 */
	public static boolean retired(File saveRoot, String name) {
		final String safe = CSaveStorage.safeName(name);
		return !safe.isEmpty() && new File(saveRoot, RETIRED_PREFIX + safe).exists();
	}

	/**
	 * Uses the raw name, not its safe form. For example, key("Ana", "id") gives "profile.id.Ana".
	 */
	public static String key(String name, String field) {
		return "profile." + field + "." + name;
	}

	// Whether a game result belongs in the profile's match log.
	public static boolean logs(GameResult result) {
		return result != null && result.profile != null && !result.profile.isEmpty() && !result.failed()
				&& result.result != null && !"exit".equals(result.result) && !"crash".equals(result.result)
				&& !"load".equals(result.source) && !"replay".equals(result.source);
	}

	private final LauncherStore engine;
	private final LauncherStore launcher;
	private final File saves;

	public Profiles(LauncherStore engine, LauncherStore launcher, File saves) {
		this.engine = engine;
		this.launcher = launcher;
		this.saves = saves;
	}

	private boolean isPlaceholder(String name) {
		return ENGINE_DEFAULT.equals(name) && !launcher.contains(key(name, "id")) && !folder(name).exists();
	}

	public boolean any() {
		final List<String> all = names();
		// False when there are no names, or when the only name is the placeholder.
		return !all.isEmpty() && (all.size() > 1 || !isPlaceholder(all.get(0)));
	}

	public String campaignMaps(String name) {
		return launcher.getString(campaignMapsKey(name), DEFAULT_CAMPAIGN_MAPS);
	}

	public static String campaignMapsKey(String name) {
		return key(name, "campaignmaps");
	}

	// Called after every change; does nothing by default.
	public void changed() {
	}

	/**
	 * Works on the trimmed name, which must already equal its own safe form and be at most
	 * MAX_NAME characters. Names are compared case-insensitively by safe form, since folders use
	 * that form; "except" lets a profile keep its own name. For example, "Bob" is TAKEN when "bob"
	 * exists.
	 */
	public NameProblem check(String proposed, String except) {
		final String name = proposed.trim();
		if (name.isEmpty()) {
			return NameProblem.EMPTY;
		}
		if (name.length() > MAX_NAME || !CSaveStorage.safeName(name).equals(name)) {
			return NameProblem.CHARACTERS;
		}
		for (final String other : names()) {
			if (!other.equals(except) && CSaveStorage.safeName(other).equalsIgnoreCase(name)) {
				return NameProblem.TAKEN;
			}
		}
		return NameProblem.NONE;
	}

	public void create(String name, int portrait, boolean select) {
		name = name.trim();
		final List<String> all = names();
		// The placeholder is dropped and the new profile is always selected.
		if (all.size() == 1 && isPlaceholder(all.get(0))) {
			all.clear();
			select = true;
		}
		all.add(name);
		writeNames(all);
		// Eight random bytes give a 16-character lowercase hex id.
		final byte[] random = new byte[8];
		new SecureRandom().nextBytes(random);
		final StringBuilder id = new StringBuilder();
		for (final byte b : random) {
			id.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		}
		launcher.edit().putString(key(name, "id"), id.toString()).putInt(key(name, "portrait"), portrait)
				.putLong(key(name, "created"), System.currentTimeMillis()).apply();
		if (select) {
			select(name);
		}
		changed();
	}

	public long created(String name) {
		return launcher.getLong(key(name, "created"), 0);
	}

	public String current() {
		final List<String> all = names();
		final String current = engine.getString(CURRENT_PROFILE, ENGINE_DEFAULT);
		// Keeps the stored choice if it is listed, or if the list is empty (then it defaults to
		// "WorldEdit"). Otherwise it falls back to the first name.
		return all.contains(current) || all.isEmpty() ? current : all.get(0);
	}

	private static final String CURRENT_PROFILE = "CurrentProfile";

	public void delete(String name) {
		final List<String> all = names();
		// The last remaining profile is never deleted, and an unknown name changes nothing.
		if (all.size() <= 1 || !all.remove(name)) {
			return;
		}
		writeNames(all);
		// The folder is deleted first, so retire then finds no folder and creates the ".deleted-"
		// marker.
		deleteTree(folder(name));
		retire(saves, name);
		final LauncherStore.Edit edit = launcher.edit();
		for (final String field : FIELDS) {
			edit.remove(key(name, field));
		}
		edit.apply();
		// If the deleted profile was current, the first remaining profile is selected.
		if (name.equals(engine.getString(CURRENT_PROFILE, null))) {
			select(all.get(0));
		}
		changed();
	}

	public LauncherStore engineStore() {
		return engine;
	}

	public List<ProfileGame> games(String name, CampaignCatalog campaigns) {
		return ProfileGame.of(matches(name), campaigns);
	}

	public String icon(String name) {
		return launcher.getString(key(name, "icon"), "");
	}

	public int iconTier(String name) {
		return launcher.getInt(key(name, "icontier"), 0);
	}

	public LauncherStore launcherStore() {
		return launcher;
	}

	public List<MatchLog.Match> matches(String name) {
		return new MatchLog(folder(name)).read();
	}

	/**
	 * Empty or missing slots are skipped, so the returned indices can differ from the stored slot
	 * numbers.
	 */
	public List<String> names() {
		final int count = engine.getInt("ProfileCount", 0);
		final List<String> result = new ArrayList<String>();
		for (int index = 0; index < count; index++) {
			final String saved = engine.getString("Profile" + index + "_Name", null);
			if (saved != null && !saved.isEmpty()) {
				result.add(saved);
			}
		}
		return result;
	}

	public int portrait(String name) {
		return launcher.getInt(key(name, "portrait"), 0);
	}

	// Appends one line (time, result, race index) to the profile's stats file.
	public void record(String profile, String result, int best) {
		// Each line holds the time, the result and the race index, separated by tabs; statistics
		// reads this same format.
		final File stats = new File(folder(profile), STATS_FILE);
		final String line = System.currentTimeMillis() + "\t" + result + "\t" + best + "\n";
		try {
			stats.getParentFile().mkdirs();
			// The match log takes over the statistics written before it, but not this game, which
			// recordMatch logs with its score.
			stats.createNewFile();
			new MatchLog(folder(profile)).migrate();
			Files.write(stats.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (final IOException failed) {
			LauncherLog.w("Unable to record the game in the statistics", failed);
		}
	}

	public void recordMatch(GameResult result, int keep) {
		recordMatch(result, keep, null);
	}

	public void recordMatch(GameResult result, int keep, CampaignCatalog campaigns) {
		if (!logs(result)) {
			return;
		}
		// A missing or zero finish time is replaced by the current time.
		long played = result.finished;
		if (played <= 0) {
			played = System.currentTimeMillis();
		}
		final MatchLog.Match match = MatchLog.Match.of(result, keep, played);
		if ("campaign".equals(result.source)) {
			// Campaign games get their map key made canonical through the catalog, so entries from
			// one campaign share a key.
			match.mapKey = CampaignKeys.canonical(campaigns, match.mapKey, result.campaign);
		}
		new MatchLog(folder(result.profile)).append(match);
	}

	// Renames the profile's folder, its entry in the name list and its stored
	// fields. Returns false if the folder could not be renamed.
	public boolean rename(String oldName, String rawName) {
		final String newName = rawName.trim();
		final File from = folder(oldName);
		final File to = folder(newName);
		// A profile with no folder yet is still renamed.
		if (from.exists() && !from.renameTo(to)) {
			LauncherLog.w("Unable to rename " + from);
			return false;
		}
		final List<String> all = names();
		// oldName must be in the list; otherwise indexOf gives -1 and set throws.
		all.set(all.indexOf(oldName), newName);
		writeNames(all);
		final LauncherStore.Edit edit = launcher.edit();
		for (final String field : FIELDS) {
			final String staleKey = key(oldName, field);
			if (launcher.contains(staleKey)) {
				final Object value = launcher.get(staleKey);
				// Only String, Integer and Long values are copied to the new key; the old key is
				// removed in every case.
				if (value instanceof String) {
					edit.putString(key(newName, field), (String) value);
				} else if (value instanceof Integer) {
					edit.putInt(key(newName, field), (Integer) value);
				} else if (value instanceof Long) {
					edit.putLong(key(newName, field), (Long) value);
				}
				edit.remove(staleKey);
			}
		}
		edit.apply();
		if (oldName.equals(engine.getString(CURRENT_PROFILE, null))) {
			engine.edit().putString(CURRENT_PROFILE, newName).commit();
		}
		changed();
		return true;
	}

	/**
	 * Counts only files directly in the folder whose names end in ".w3z", in any letter case.
	 */
	public int savedGames(String name) {
		int result = 0;
		final File[] files = folder(name).listFiles();
		if (files == null) {
			return 0;
		}
		for (final File file : files) {
			if (file.getName().toLowerCase(Locale.ROOT).endsWith(".w3z")) {
				result++;
			}
		}
		return result;
	}

	public void select(String name) {
		// Also stamps the "used" time for the chosen profile.
		engine.edit().putString(CURRENT_PROFILE, name).commit();
		launcher.edit().putLong(key(name, "used"), System.currentTimeMillis()).apply();
		changed();
	}

	public void setCampaignMaps(String name, String key) {
		launcher.edit().putString(campaignMapsKey(name), key).apply();
		changed();
	}

	public void setIcon(String name, String key) {
		launcher.edit().putString(key(name, "icon"), key).apply();
		changed();
	}

	// Saved only when it changes.
	public void setIconTier(String name, int tier) {
		if (iconTier(name) != tier) {
			launcher.edit().putInt(key(name, "icontier"), tier).apply();
		}
	}

	public void setPortrait(String name, int portrait) {
		launcher.edit().putInt(key(name, "portrait"), portrait).apply();
		changed();
	}

	// Saved only when it changes.
	public void setUnseen(String name, int unseen) {
		if (unseen(name) != unseen) {
			launcher.edit().putInt(key(name, "unseen"), unseen).apply();
		}
	}

	// Games played and victories per race index, read from the stats file.
	public int[][] statistics(String name, int races) {
		// For each race index, result[race][0] counts games and result[race][1] counts victories.
		// Lines with fewer than three fields or an out-of-range race are skipped. A race that is
		// not a number stops the reading, and the counts so far are kept. For example, the line
		// "…\tvictory\t1" with races=4 adds 1 to both result[1][0] and result[1][1].
		final int[][] result = new int[races][2];
		final File stats = new File(folder(name), STATS_FILE);
		if (stats.isFile()) {
			try {
				for (final String line : Files.readAllLines(stats.toPath(), StandardCharsets.UTF_8)) {
					final String[] fields = line.split("\t");
					if (fields.length < 3) {
						continue;
					}
					final int race = Integer.parseInt(fields[2]);
					if (race < 0 || race >= races) {
						continue;
					}
					result[race][0]++;
					if ("victory".equals(fields[1])) {
						result[race][1]++;
					}
				}
			} catch (final IOException | RuntimeException failed) {
				LauncherLog.w("Unable to read the statistics", failed);
			}
		}
		return result;
	}

	public int unseen(String name) {
		return launcher.getInt(key(name, "unseen"), 0);
	}

	/**
	 * Rewrites the slots and removes any slot beyond the new size. For example, with 3 stored
	 * names and 2 given, slot 2 is removed and the count becomes 2.
	 */
	public void writeNames(List<String> all) {
		final int count = engine.getInt("ProfileCount", 0);
		final LauncherStore.Edit edit = engine.edit();
		for (int index = 0; index < Math.max(count, all.size()); index++) {
			if (index < all.size()) {
				edit.putString("Profile" + index + "_Name", all.get(index));
			} else {
				edit.remove("Profile" + index + "_Name");
			}
		}
		edit.putInt("ProfileCount", all.size());
		edit.commit();
	}

	public File folder(String name) {
		return folder(saves, name);
	}

	public enum NameProblem {
		NONE, EMPTY, TAKEN, CHARACTERS
	}
}
