/*
 * Builds small game folders with TinyCascTree.write from a map of stored paths to bytes, opens
 * them with CascDataSource under the war3.w3mod prefix and checks lookups through has, read and
 * getFile. Paths are asked for without the prefix, so the source must join the two. Each source is
 * closed in finally once it is opened.
 */
package com.normerel.zalsalix.datasources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalribex.blizzard.casc.TinyCascTree;

public class CascDataSourceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void answersHasAndReadForAFileOfTheTree() throws Exception {
		final Path game = this.temp.newFolder("game").toPath();
		final byte[] slk = "ID;PWXL;N;E\r\nC;X1;Y1;K\"unitID\"\r\nE\r\n".getBytes(StandardCharsets.UTF_8);
		final Map<String, byte[]> files = new TreeMap<>();
		files.put("war3.w3mod\\units\\unitdata.slk", slk);
		files.put("war3.w3mod\\scripts\\common.j", "native Foo takes nothing returns nothing\n".getBytes(StandardCharsets.UTF_8));
		// The alias entry uses forward slashes, while the queries below use backslashes.
		files.put("war3.w3mod\\filealiases.json",
				"[{\"src\":\"units/old.slk\",\"dest\":\"units/unitdata.slk\"}]".getBytes(StandardCharsets.UTF_8));
		TinyCascTree.write(game, files);

		final CascDataSource source = new CascDataSource(game.toString(), new String[] { "war3.w3mod" }, "w3", false);
		try {
			assertTrue(source.has("units\\unitdata.slk"));
			final ByteBuffer read = source.read("units\\unitdata.slk");
			// read returns a buffer, and its remaining bytes are copied out to compare with what
			// was stored.
			final byte[] bytes = new byte[read.remaining()];
			read.get(bytes);
			assertArrayEquals(slk, bytes);
			assertFalse(source.has("units\\nosuchfile.slk"));
			// a name in filealiases.json answers for the file it names
			assertTrue(source.has("units\\old.slk"));
		}
		finally {
			source.close();
		}
	}

	@Test
	public void twoInstallsExtractTheSamePathToTheirOwnFiles() throws Exception {
		final CascDataSource[] sources = new CascDataSource[2];
		for (int i = 0; i < 2; i++) {
			final Path game = this.temp.newFolder("game" + i).toPath();
			// Both installs store the same path, with the texts "install 0" and "install 1".
			TinyCascTree.write(game, Collections.singletonMap("war3.w3mod\\scripts\\common.j",
					("install " + i).getBytes(StandardCharsets.UTF_8)));
			sources[i] = new CascDataSource(game.toString(), new String[] { "war3.w3mod" }, "w3", false);
		}
		try {
			// Both sources extract before either file is read, so if they shared an extraction
			// target, the first install's file would hold the second's text.
			sources[0].getFile("scripts\\common.j");
			sources[1].getFile("scripts\\common.j");
			// getFile is called again for source 0 and must still give its own text.
			assertEquals("install 0", new String(Files.readAllBytes(sources[0].getFile("scripts\\common.j").toPath()),
					StandardCharsets.UTF_8));
		}
		finally {
			sources[0].close();
			sources[1].close();
		}
	}
}
