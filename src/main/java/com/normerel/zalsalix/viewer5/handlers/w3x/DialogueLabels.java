/*
 * Rewrites sound entries whose FileNames hold dialogue labels into real file paths. The dialogue
 * base SLK tables for seven groups are merged into one table, and a lowercase index is built of
 * facial animation labels that are not themselves row ids. For each entry with an empty or "_"
 * DirectoryBase, every comma-separated name without a dot is looked up first as a row id and then
 * as a facial label. Any match is replaced by that row's Filepath.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.StringBundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Resolves dialogue labels in sound entries to file paths through the dialogue SLKs. */
final class DialogueLabels {
	private static final String[] GROUPS = { "Creeps", "Demon", "Human", "Naga", "NightElf", "Orc", "Undead" };

	private DialogueLabels() {
	}

	public static void resolve(final DataSource dataSource, final DataTable labels, final StringBundle strings)
			throws IOException {
		final DataTable dialogues = new DataTable(strings);
		for (final String suffix : GROUPS) {
			// Missing resources come back as null and are skipped, so any subset of the groups may
			// load.
			try (InputStream input = dataSource.getResourceAsStream("UI\\SoundInfo\\Dialogue" + suffix + "Base.slk")) {
				if (input != null) {
					dialogues.readSLK(input);
				}
			}
		}
		// If no table loaded, every entry is left untouched.
		if (dialogues.keySet().isEmpty()) {
			return;
		}
		final Map<String, HashedGameObject> facialLabels = new HashMap<>();
		for (final String id : dialogues.keySet()) {
			final HashedGameObject row = dialogues.get(id);
			final String facial = row.getField("FacialAnimationLabel");
			// Labels that equal a row id are left out because the direct id lookup already finds
			// that row; a later row with the same lowercased label overwrites an earlier one.
			if (!facial.isEmpty() && dialogues.get(facial) == null) {
				facialLabels.put(facial.toLowerCase(Locale.US), row);
			}
		}
		for (final String id : labels.keySet()) {
			final HashedGameObject row = labels.get(id);
			final String directory = row.getField("DirectoryBase");
			// Entries with a real directory already name files, not labels.
			if (!directory.isEmpty() && !"_".equals(directory)) {
				continue;
			}
			final StringBuilder path = new StringBuilder();
			boolean resolved = false;
			for (String file : row.getField("FileNames").split(",")) {
				file = file.trim();
				// names with an extension are already file names, not labels
				final HashedGameObject source = file.indexOf('.') == -1 ? dialogues.get(file)
						: null;
				final HashedGameObject reference = source != null || file.indexOf('.') != -1 ? source
						: (Element) facialLabels.get(file.toLowerCase(Locale.US));
				if (reference != null) {
					file = reference.getField("Filepath");
					// For example, "Sound/Dialogue/Line.wav" becomes "Sound\Dialogue\Line": the
					// extension is stripped and then the separators are converted.
					final int extension = file.lastIndexOf('.');
					if (extension != -1) {
						file = file.substring(0, extension);
					}
					file = file.replace('/', '\\');
					resolved = true;
				}
				// Unresolved names are kept as trimmed, so a mixed list is only partly rewritten.
				if (path.length() > 0) {
					path.append(',');
				}
				path.append(file);
			}
			// Entries are only changed when at least one name resolved; clearing DirectoryBase
			// makes the paths stand on their own.
			if (resolved) {
				row.setField("DirectoryBase", "");
				row.setField("FileNames", Arrays.asList(path.toString().split(",")));
			}
		}
	}
}
