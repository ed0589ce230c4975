/*
 * Writes a crash log and a session log, packs them with ProblemReport.write, then opens the zip.
 * Each log must sit unchanged under its folder prefix, beside an info entry.
 */
package com.normerel.zalsalix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProblemReportTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aReportIsAZipHoldingTheLogs() throws Exception {
		final File logs = temp.newFolder("logs");
		// CrashReport.fileName names the crash file for a fixed instant in UTC, so the name does
		// not depend on the machine's time zone.
		final File crash = new File(logs, CrashReport.fileName(1_700_000_000_000L, ZoneOffset.UTC));
		Files.write(crash.toPath(), "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
		final File session = new File(logs, "session-1.txt");
		Files.write(session.toPath(), "started".getBytes(StandardCharsets.UTF_8));
		final ProblemReport.Request request = new ProblemReport.Request();
		request.time = 1_700_000_100_000L;
		request.crashLogs.add(crash);
		request.sessionLogs.add(session);

		// The report is written into its own folder, apart from the logs it packs.
		final ProblemReport.Result result = ProblemReport.write(request, temp.newFolder("reports"), ZoneOffset.UTC);

		// isReport must recognise the file name that the writer chose.
		assertTrue(ProblemReport.isReport(result.file.getName()));
		final Map<String, String> entries = new HashMap<>();
		try (ZipFile zip = new ZipFile(result.file)) {
			// Every entry is read fully into a map by name before the zip is closed.
			for (final ZipEntry entry : java.util.Collections.list(zip.entries())) {
				entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals("java.lang.IllegalStateException: boom", entries.get(ProblemReport.CRASH_FOLDER + crash.getName()));
		assertEquals("started", entries.get(ProblemReport.SESSION_FOLDER + "session-1.txt"));
		assertTrue(entries.containsKey(ProblemReport.INFO));
	}
}
