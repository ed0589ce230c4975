/*
 * Checks the data-source layer against real files in a temporary folder: a plain folder, an HD
 * overlay laid over it, a subfolder view, and a compound source whose first member wins. It then
 * checks that a data package zip is imported into a folder and that an entry pointing outside that
 * folder is refused when the package is opened. The helpers below build every fixture under the
 * JUnit temporary root.
 */
package com.normerel.zalsalix.datasources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.launcher.DataPackage;

public class DataSourcesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static Path write(final Path folder, final String path, final String text) throws IOException {
		// Backslashes become slashes so that game-style paths resolve to nested folders on every
		// platform; the parents are created first because Files.write does not create them.
		final Path file = folder.resolve(path.replace('\\', '/'));
		Files.createDirectories(file.getParent());
		return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(final ByteBuffer data) {
		// Decodes the buffer's remaining bytes as UTF-8, and passes a null read through as null so
		// that assertNull works on a missing file.
		return data == null ? null : StandardCharsets.UTF_8.decode(data).toString();
	}

	@Test
	public void folderSourcesAnswerHasReadAndLists() throws Exception {
		final Path base = temp.newFolder("base").toPath();
		write(base, "Units\\UnitData.slk", "classic units");
		write(base, "UI\\WorldEditGameStrings.txt", "strings");
		write(base, "Maps\\Test\\war3map.j", "map script");
		// The mark file makes the folder carry the Reforged overlay; the ten characters cut from
		// the mark path match the length of the "_hd.w3mod\" prefix written back in front of them.
		write(base, "_hd.w3mod\\" + GraphicsSet.REFORGED.getMarkPath().substring(10), "mark");
		write(base, "_hd.w3mod\\units\\human\\footman\\footman.mdx", "hd footman");
		write(base, "_hd.w3mod\\units\\unitdata.slk", "hd units");
		final Path patch = temp.newFolder("patch").toPath();
		write(patch, "ui\\worldeditgamestrings.txt", "patched strings");

		final FolderDataSource folder = new FolderDataSource(base);
		// Lookups ignore case and separator: the file was written as Units\UnitData.slk and is
		// found by a lower-case backslash name here and by a forward-slash name below.
		assertTrue(folder.has("units\\unitdata.slk"));
		assertEquals("classic units", text(folder.read("Units/UnitData.slk")));
		assertFalse(folder.has("units\\missing.slk"));
		// Both UnitData.slk files count, the classic one and the HD copy, so the listing reaches
		// into subfolders.
		assertEquals(2, folder.getListfileByExtension(".slk").size());

		final DataSource layered = LayeredDataSource.wrap(folder, GraphicsSet.REFORGED);
		// The layered view prefers the HD copy where one exists and falls back to the base file
		// otherwise, as the strings file shows.
		assertEquals("hd units", text(layered.read("Units\\UnitData.slk")));
		assertEquals("strings", text(layered.read("UI\\WorldEditGameStrings.txt")));

		final DataSource map = new SubdirDataSource(folder, "Maps" + File.separator + "Test" + File.separator);
		assertTrue(map.has("war3map.j"));
		assertEquals("map script", text(map.read("war3map.j")));
		assertEquals(Collections.singletonList("war3map.j"), map.getListfileByExtension(".j"));

		// The patch folder is asked first, so its lower-case strings file hides the base one; the
		// listing still has two .txt names, one from each source.
		final CompoundDataSource compound = new CompoundDataSource(Arrays.asList(new FolderDataSource(patch), folder));
		assertEquals("patched strings", text(compound.read("UI\\WorldEditGameStrings.txt")));
		assertEquals("classic units", text(compound.read("Units\\UnitData.slk")));
		assertNull(compound.read("units\\missing.slk"));
		assertEquals(2, compound.getListfileByExtension(".txt").size());
	}

	private File zip(final String... namesAndTexts) throws IOException {
		final File zip = temp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	@Test
	public void dataZipIsImportedAndUnsafeNamesRefused() throws Exception {
		final File target = new File(temp.getRoot(), "data");
		try (DataPackage data = DataPackage.open(zip(DataPackage.MARKER, "tool=test\nentries=3\n",
				"units/UnitData.slk", "units", "ui/WorldEditGameStrings.txt", "strings"))) {
			data.importInto(target, (bytes, total, files, count) -> {
			}, () -> false);
		}
		assertEquals("units", new String(Files.readAllBytes(target.toPath().resolve("units/UnitData.slk")),
				StandardCharsets.UTF_8));
		try {
			// Opening alone must throw for the ../x entry, before any import, and the check below
			// confirms that no file x appeared beside the target.
			DataPackage.open(zip(DataPackage.MARKER, "tool=test\n", "../x", "escape")).close();
			fail();
		}
		catch (final DataPackage.ImportException expected) {
			assertEquals(DataPackage.Problem.UNSAFE_PATH, expected.problem);
		}
		assertFalse(new File(temp.getRoot(), "x").exists());
	}
}
