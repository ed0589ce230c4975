/*
 * Copies the profile roster and each profile's launcher fields into a properties file under the
 * given folder, and rebuilds missing profiles from that copy and from non-empty Save folders.
 * write stores the name count, the names, the current profile and the typed field values. read
 * parses them back into Entries, dropping empty or duplicate names and values it cannot decode.
 * restore merges those names with the folder names, skips any the store already holds by safe-name
 * comparison, then commits the fields, the name list and, for an empty store, the current profile.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Second copy of the profile roster beside the Save folders, used to recover
 * profiles when the stores are lost. Values carry a type prefix (i/l/s); engine
 * keys are prefixed "e." and launcher keys "l.".
 */
public final class ProfileMirror {

	public static final String FILE = "profiles.txt";

	private static final String VERSION = "version";
	private static final String ENGINE = "e.";
	private static final String LAUNCHER = "l.";
	private static final String CURRENT = "CurrentProfile";

	private ProfileMirror() {
		// Static helpers only.
	}

	/**
	 * Both sides pass through safeName and compare ignoring case, so "Bob" and "bob" count as one
	 * profile; restore uses this for every duplicate check.
	 */
	private static boolean containsName(List<String> names, String name) {
		String safe = CSaveStorage.safeName(name);
		for (String candidate : names) {
			if (CSaveStorage.safeName(candidate).equalsIgnoreCase(safe)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first character is the tag write puts on each value, e.g. "i42" gives Integer 42 and
	 * "sAbc" gives "Abc". An unknown tag or a bad number gives null, and read then skips the
	 * field. An empty value would throw here, so read filters those out first.
	 */
	private static Object decode(String value) {
		char tag = value.charAt(0);
		String body = value.substring(1);
		try {
			return tag == 'i' ? (Object) Integer.valueOf(body) : tag == 'l'
				? (Object) Long.valueOf(body) : tag == 's' ? (Object) body : null;
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Profile names taken from non-empty Save folders whose names are already safe.
	 */
	public static List<String> foldersOf(File wtf) {
		ArrayList<String> names = new ArrayList<>();
		File[] folders = new File(wtf, "Save").listFiles();
		if (folders != null) {
			for (File folder : folders) {
				// Plain files and unreadable folders give null children, and empty folders give
				// zero; neither yields a name.
				String[] children = folder.isDirectory() ? folder.list() : null;
				String name = folder.getName();
				if (children != null && children.length > 0 && !name.startsWith(".")
					&& CSaveStorage.safeName(name).equals(name)) {
					names.add(name);
				}
			}
		}
		// Sorting fixes the order in which restore appends folder-only names, whatever order the
		// listing returned.
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/**
	 * Parsed copy of the mirror, or null when it is missing or unreadable.
	 */
	public static Entries read(File wtf) {
		File file = new File(wtf, FILE);
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try {
			properties.load(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
			// A missing count defaults to -1, so the copy counts as absent; a non-numeric count
			// throws and is caught below.
			int count = Integer.parseInt(properties.getProperty(ENGINE + "ProfileCount", "-1"));
			if (count < 0) {
				return null;
			}
			Entries entries = new Entries();
			for (int i = 0; i < count; i++) {
				String name = properties.getProperty(ENGINE + "Profile" + i + "_Name");
				// Exact duplicates are kept once; names differing only in case are not merged
				// here.
				if (name != null && !name.isEmpty() && !entries.names.contains(name)) {
					entries.names.add(name);
				}
			}
			entries.current = properties.getProperty(ENGINE + CURRENT);
			for (String name : entries.names) {
				Map<String, Object> fields = new LinkedHashMap<>();
				// Only fields listed in Profiles.FIELDS are read, so any other stored keys are
				// ignored.
				for (String field : Profiles.FIELDS) {
					String key = Profiles.key(name, field);
					String encoded = properties.getProperty(LAUNCHER + key);
					if (encoded != null && !encoded.isEmpty()) {
						Object value = decode(encoded);
						if (value != null) {
							fields.put(key, value);
						}
					}
				}
				entries.extras.put(name, fields);
			}
			return entries;
		}
		catch (IOException | RuntimeException ex) {
			LauncherLog.w("Unable to read the profile list copy " + file, ex);
			return null;
		}
	}

	/**
	 * Adds profiles from the mirror and the Save folders that the store does not
	 * have yet. Names the mirror lists but the engine retired are kept only when a
	 * Save folder still holds them. When the store had no profiles, the current
	 * profile is restored as well. Returns how many profiles were added.
	 */
	public static int restore(Profiles profiles, File wtf) {
		Entries copy = read(wtf);
		List<String> folders = foldersOf(wtf);
		ArrayList<String> chosen = new ArrayList<>();
		if (copy != null) {
			for (String name : copy.names) {
				// A name the engine retired comes back only when a Save folder still holds it.
				if (!Profiles.retired(new File(wtf, "Save"), name) || containsName(folders, name)) {
					chosen.add(name);
				}
			}
		}
		for (String folder : folders) {
			if (!containsName(chosen, folder)) {
				chosen.add(folder);
			}
		}
		if (chosen.isEmpty()) {
			return 0;
		}
		// With an empty store the current name list is not used, and the registry starts fresh.
		boolean empty = !profiles.any();
		List<String> registry = empty ? new ArrayList<>() : profiles.names();
		LauncherStore.Edit batch = profiles.launcherStore().edit();
		int added = 0;
		for (String name : chosen) {
			// Fields are copied only for newly added names, so profiles already present keep their
			// stored values.
			if (!containsName(registry, name)) {
				registry.add(name);
				added++;
				if (copy != null) {
					Map<String, Object> fields = copy.extras.get(name);
					if (fields != null) {
						for (Map.Entry<String, Object> field : fields.entrySet()) {
							Object value = field.getValue();
							if (value instanceof String) {
								batch.putString(field.getKey(), (String) value);
							}
							else if (value instanceof Integer) {
								batch.putInt(field.getKey(), ((Integer) value).intValue());
							}
							else if (value instanceof Long) {
								batch.putLong(field.getKey(), ((Long) value).longValue());
							}
						}
					}
				}
			}
		}
		// With nothing new, the batch is dropped uncommitted and nothing is written.
		if (added == 0) {
			return 0;
		}
		batch.commit();
		profiles.writeNames(registry);
		if (empty) {
			// The copy's current profile is used only if it made it into the registry; otherwise
			// the first registry name, which is the first mirror name kept or else the first
			// folder name.
			String current = copy != null && copy.current != null && registry.contains(copy.current)
				? copy.current : registry.get(0);
			profiles.engineStore().edit().putString(CURRENT, current).commit();
		}
		return added;
	}

	public static boolean write(Profiles profiles, File wtf) {
		if (!profiles.any()) {
			return false;
		}
		Properties properties = new Properties();
		properties.setProperty(VERSION, "1");
		List<String> names = profiles.names();
		properties.setProperty(ENGINE + "ProfileCount", Integer.toString(names.size()));
		for (int i = 0; i < names.size(); i++) {
			properties.setProperty(ENGINE + "Profile" + i + "_Name",
				names.get(i));
		}
		properties.setProperty(ENGINE + CURRENT, profiles.current());
		LauncherStore store = profiles.launcherStore();
		for (String name : names) {
			// Absent values and values of any other type are not written, so restore will not
			// bring them back.
			for (String field : Profiles.FIELDS) {
				String key = Profiles.key(name, field);
				Object value = store.get(key);
				if (value instanceof String) {
					properties.setProperty(LAUNCHER + key, "s" + value);
				}
				else if (value instanceof Integer) {
					properties.setProperty(LAUNCHER + key, "i" + value);
				}
				else if (value instanceof Long) {
					properties.setProperty(LAUNCHER + key, "l" + value);
				}
			}
		}
		// The whole text is built in memory and passed to ProfileStorage.writeAtomically in one
		// call; a failure while storing returns false before the file is touched.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			properties.store(out, null);
		}
		catch (IOException ex) {
			return false;
		}
		return ProfileStorage.writeAtomically(new File(wtf, FILE), out.toByteArray());
	}

	/**
	 * current may be null; extras maps each name to its decoded fields keyed by Profiles.key, in
	 * name order.
	 */
	static final class Entries {
		String current;
		final List<String> names = new ArrayList<>();
		final Map<String, Map<String, Object>> extras = new LinkedHashMap<>();
	}
}
