/*
 * Stores one crash log through CrashLogs, then sets up the provider under the package name
 * followed by ".crashlogs". It checks that the provider's query row gives the log's name and byte
 * size, that a traversal URI returns no cursor, and what types the provider reports. It then
 * writes a problem report from CrashLogs' report request and checks that the zip lists the log
 * under the crash folder and the info entry. The log must be stored before the provider is queried
 * and before the report is written, since both read it from the app's storage.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.normerel.zalsalix.launcher.ProblemReport;

/**
 * A crash log of the private folder is offered by the provider, a name outside it
 * gives nothing, and a problem report is a zip holding the logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashLogProviderTest {

	@Test
	public void crashLogsAreListedAndReportedInAZip() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String name = "crash-20261214-210000.txt";
		final byte[] text = "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8);
		CrashLogs.store(app, name, text);
		// The authority must match the one the content URI below is parsed with, or the query
		// would not reach this provider.
		final CrashLogProvider provider = Robolectric.setupContentProvider(CrashLogProvider.class,
				app.getPackageName() + ".crashlogs");
		try (Cursor cursor = provider.query(CrashLogProvider.uri(app, name), null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(name, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// The reported size equals the stored byte count, 37 bytes of ASCII text here.
			assertEquals(text.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		// "%2F" is an encoded slash, so the decoded name climbs one folder up towards
		// shared_prefs; null means no row is given for it.
		assertNull(provider.query(Uri.parse("content://" + app.getPackageName() + ".crashlogs/..%2Fshared_prefs"),
				null, null, null, null));
		assertEquals("text/plain", provider.getType(CrashLogProvider.uri(app, name)));

		// Passing UTC as the zone keeps the report's handling of times the same on any machine.
		final ProblemReport.Result report = ProblemReport.write(CrashLogs.reportRequest(app),
				new File(app.getFilesDir(), "reports"), ZoneOffset.UTC);
		final List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(report.file))) {
			// getNextEntry returns null after the last entry, which ends the loop; only the names
			// are kept.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		assertTrue(entries.toString(), entries.contains(ProblemReport.CRASH_FOLDER + name));
		assertTrue(entries.contains(ProblemReport.INFO));
		// The type is chosen from the file name alone: the ".txt" log gives text/plain and the
		// report's zip name gives application/zip.
		assertEquals("application/zip", CrashLogProvider.type(report.file.getName()));
	}
}
