package com.normerel.zalsalix.android;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/** Repairs shared-preference files that were cut off: every complete entry is kept, and the original file is saved
 *  beside it with a `.corrupt` suffix. A file that still parses is never changed. */
final class PrefsRepair {
	private static final String TAG = "PrefsRepair";

	// One complete stored entry.
	private static final Pattern ENTRY = Pattern.compile(
		"<(?:int|long|float|boolean) name=\"[^\"]*\" value=\"[^\"]*\" */>"
			+ "|<string name=\"[^\"]*\" value=\"[^\"]*\" */>|<string name=\"[^\"]*\">[^<]*</string>"
			+ "|<set name=\"[^\"]*\"(?: */>|>(?:\\s*<string>[^<]*</string>)*\\s*</set>)");

	private PrefsRepair() {
	}

	// Whether the file ends with </map> and parses to its end.
	private static boolean isWhole(final byte[] contents) {
		// A cut-off file usually lacks the closing tag, so the full parse is skipped for it.
		// Trailing whitespace is ignored.
		if (!new String(contents, StandardCharsets.UTF_8).trim().endsWith("</map>")) {
			return false;
		}
		try {
			final XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(new ByteArrayInputStream(contents), null);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// a malformed file throws before the end is reached
			}
			return true;
		}
		catch (final Exception e) {
			return false;
		}
	}

	public static void run(final Context context) {
		final File[] preferences = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
		if (preferences == null) {
			return;
		}
		for (final File preference : preferences) {
			// Only .xml files are checked, so the .corrupt and .part files are never checked.
			// Empty files hold nothing to keep.
			if (!preference.getName().endsWith(".xml") || preference.length() == 0) {
				continue;
			}
			try {
				final byte[] bytes = Files.readAllBytes(preference.toPath());
				if (!isWhole(bytes)) {
					// The original is copied before anything is rewritten. An older .corrupt copy
					// is overwritten.
					final File evidence = new File(preference.getPath() + ".corrupt");
					Files.copy(preference.toPath(), evidence.toPath(), StandardCopyOption.REPLACE_EXISTING);
					final StringBuilder repaired = new StringBuilder(
						"<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
					// Only complete entries match, so an entry cut off at the end is dropped.
					final Matcher entry = ENTRY.matcher(new String(bytes, StandardCharsets.UTF_8));
					while (entry.find()) {
						repaired.append("    ").append(entry.group()).append('\n');
					}
					repaired.append("</map>\n");
					// The repaired text is written to a side file first, and the preference file
					// is replaced only once it is fully written.
					final File staged = new File(preference.getPath() + ".part");
					Files.write(staged.toPath(), repaired.toString().getBytes(StandardCharsets.UTF_8));
					Files.move(staged.toPath(), preference.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Log.w(TAG, preference.getName()
						+ " was cut off; kept the whole settings, the original is " + preference.getName()
						+ ".corrupt");
				}
			}
			catch (final IOException | RuntimeException e) {
				// A failure on one file is logged, and the remaining files are still processed.
				Log.e(TAG, "Unable to repair " + preference, e);
			}
		}
	}
}
