package com.normerel.zalsalix.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * A plain text copy of {@code launcher-settings.txt} that records only the
 * data folder, stored beside the shared profile folder.
 */
public final class LauncherSettingsMirror {

	public static final String FILE = "launcher-settings.txt";
	private static final String CURRENT_VERSION = "1";
	private static final String VERSION = "version";
	private static final String DATA_FOLDER = "dataFolder";

	private LauncherSettingsMirror() {
	}

	/**
	 * The mirror file in the parent of the shared folder derived from
	 * {@code preferencesFolder}.
	 */
	public static File file(final File preferencesFolder) {
		return new File(ProfileStorage.sharedFolder(preferencesFolder).getParentFile(), FILE);
	}

	/** The recorded data folder, or {@code null} when absent or unreadable. */
	public static String readDataFolder(final File file) {
		if ((file == null) || !file.isFile()) {
			return null;
		}
		final Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(file.toPath())) {
			properties.load(input);
		}
		catch (final IOException | RuntimeException ioE) {
			return null;
		}
		// A missing or different version line reads as unset, so content in another format is
		// never taken as a folder.
		if (!CURRENT_VERSION.equals(properties.getProperty(VERSION))) {
			return null;
		}
		final String dataFolder = properties.getProperty(DATA_FOLDER);
		return ((dataFolder == null) || dataFolder.isEmpty()) ? null : dataFolder;
	}

	/**
	 * Records {@code dataFolder} when it differs from the stored one. The content
	 * is written to a {@code .part} file first and then moved over the mirror.
	 *
	 * @return false when the value could not be written; true when it was
	 * written or already matched.
	 */
	public static boolean writeDataFolder(final File file, final String dataFolder) {
		if ((file == null) || (dataFolder == null) || dataFolder.isEmpty()) {
			return false;
		}
		// An unchanged value is not rewritten. An unreadable or wrongly versioned mirror counts as
		// different and is replaced.
		if (dataFolder.equals(readDataFolder(file))) {
			return true;
		}
		final Properties properties = new Properties();
		properties.setProperty(VERSION, CURRENT_VERSION);
		properties.setProperty(DATA_FOLDER, dataFolder);
		final File folder = file.getParentFile();
		final File part = new File(folder, FILE + ".part");
		try {
			// A null parent, from a bare file name, skips folder creation.
			if ((folder != null) && !folder.isDirectory() && !folder.mkdirs()) {
				return false;
			}
			final ByteArrayOutputStream content = new ByteArrayOutputStream();
			properties.store(content, null);
			Files.write(part.toPath(), content.toByteArray());
			// The mirror is replaced only after the full content is on disk in the part file.
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (final IOException | RuntimeException ioE) {
			// Any failure removes the part file, so a later write starts fresh.
			part.delete();
			return false;
		}
	}

}
