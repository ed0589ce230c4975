package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.StringBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The data sources listing a found game's art, mounted in place from its
 * folder.
 */
public final class GameArtSource {
	private GameArtSource() {
	}

	/**
	 * Builds the data-source table for a game folder: a single CASC source, or
	 * the MPQ archives it holds in a fixed order.
	 *
	 * @return the table, or null when there is nothing to mount
	 */
	public static String dataSources(final File dataFolder, final boolean casc) {
		final StringBuilder out = new StringBuilder("[DataSources]\n");
		if (casc) {
			// A CASC folder is one source whose prefixes come from the folder itself.
			return out.append("Count=1\nType00=CASC\n").append("Path00=\"").append(dataFolder.getAbsolutePath())
					.append("\"\n").append("Prefixes00=")
					.append(DataFolderCheck.cascPrefixes(dataFolder)).append('\n').toString();
		}
		final File[] archives = dataFolder.listFiles();
		// listFiles gives null when the path is not a readable directory.
		if (archives == null) {
			return null;
		}
		// archives in the order they are mounted
		final String[] wanted = { "war3.mpq", "war3local.mpq", "war3x.mpq", "war3xlocal.mpq", "war3patch.mpq" };
		final StringBuilder sources = new StringBuilder();
		int count = 0;
		for (final String name : wanted) {
			for (final File archive : archives) {
				// Names are lowered with Locale.ROOT so matching does not change with the user's
				// locale.
				if (archive.isFile() && archive.getName().toLowerCase(Locale.ROOT).equals(name)) {
					// Two-digit keys: the first archive is Type00/Path00, matching the CASC form.
					final String suffix = String.format(Locale.ROOT, "%02d", count);
					sources.append("Type").append(suffix).append("=MPQ\n").append("Path").append(suffix)
							.append("=\"").append(archive.getAbsolutePath()).append("\"\n");
					count++;
				}
			}
		}
		// A table with no archive is reported as null, never as Count=0.
		if (count == 0) {
			return null;
		}
		// Count has to come before the entries, which is why they were gathered separately.
		return out.append("Count=").append(count).append('\n').append(sources).toString();
	}

	/**
	 * Mounts a found game as data sources.
	 *
	 * @return the sources, or null when the layout holds nothing usable or can
	 *         not be opened
	 */
	public static DataSource open(final File dataFolder, final boolean casc, final String version) {
		final String table = dataSources(dataFolder, casc);
		if (table == null) {
			return null;
		}
		try {
			final DataTable dataSources = new DataTable(StringBundle.EMPTY);
			dataSources.readTXT(
					new ByteArrayInputStream(table.getBytes(StandardCharsets.UTF_8)), true);
			return new SharedDataSource(ZalsalixGdxMapScreen.parseDataSources(dataSources, version));
		}
		catch (IOException | RuntimeException | LinkageError exc) {
			LauncherLog.w("The found game's art could not be opened", exc);
			return null;
		}
	}
}
