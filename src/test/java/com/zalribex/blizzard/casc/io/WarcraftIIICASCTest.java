/*
 * Checks WarcraftIIICASC against a tiny install that TinyCascTree writes into a temporary folder.
 * The tests cover build info, the file listing, reads in several forms, hash verification on
 * changed data, and files whose data was never indexed. Each test gets its own folder from the
 * TemporaryFolder rule, and each closes the storage in finally.
 */
package com.zalribex.blizzard.casc.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalribex.blizzard.casc.TinyCascTree;
import com.zalribex.blizzard.casc.nio.DataNotLocalException;
import com.zalribex.blizzard.casc.nio.HashMismatchException;
import com.zalribex.blizzard.casc.vfs.VirtualFileSystem.PathResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WarcraftIIICASCTest
{
	private static final String UNITS = "war3.w3mod\\units\\unitdata.slk";
	private static final String COMMON = "war3.w3mod\\scripts\\common.j";
	private static final byte[] UNIT_DATA = "ID;PWXL;N;E\nC;Y1;X1;K\"hfoo\"\nE\n".repeat(40).getBytes(StandardCharsets.UTF_8);
	private static final byte[] COMMON_J = "native GetUnitX takes unit whichUnit returns real\n".repeat(30)
			.getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Two files go under war3.w3mod, which makes a mod TVFS root, and an empty index.txt sits in
	 * the main root. Paths in notLocal are listed but get no index entries.
	 */
	private Path tree(final String... notLocal) throws IOException
	{
		final Map<String, byte[]> files = new LinkedHashMap<>();
		files.put(UNITS, UNIT_DATA);
		files.put(COMMON, COMMON_J);
		files.put("index.txt", new byte[0]);
		final Path folder = temp.getRoot().toPath();
		TinyCascTree.write(folder, files, notLocal);
		return folder;
	}

	/**
	 * Copies everything from position to limit, which moves the buffer's position to its limit.
	 */
	private static byte[] bytes(final ByteBuffer buffer)
	{
		final byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	@Test
	public void listsAndReadsFiles() throws IOException
	{
		final WarcraftIIICASC casc = new WarcraftIIICASC(tree(), false, "w3", false);
		try
		{
			// The version comes from the Version column of the active record in .build.info.
			assertEquals("1.32.10.18820",
					casc.getBuildInfo().getField(casc.getActiveRecordIndex(), casc.getBuildInfo().getFieldIndex("Version")));
			final WarcraftIIICASC.FileSystem files = casc.getRootFileSystem();
			final List<String> listed = files.enumerateFiles();
			// The listing order isn't relied on, so it is sorted first; mod files appear under
			// their full war3.w3mod path.
			Collections.sort(listed);
			assertEquals(Arrays.asList("index.txt", COMMON, UNITS), listed);
			assertArrayEquals(UNIT_DATA, bytes(files.readFileData("WAR3.W3MOD/Units/UnitData.slk")));
			assertArrayEquals(new byte[0], bytes(files.readFileData("index.txt")));
			final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
			try (InputStream in = files.openFileStream(COMMON, 0))
			{
				in.transferTo(streamed);
			}
			assertArrayEquals(COMMON_J, streamed.toByteArray());
			final ByteBuffer verified = files.resolveStoredFile(UNITS).readFile(null, true);
			// readFile leaves the position after the data, so flip is needed before reading the
			// bytes back.
			verified.flip();
			assertArrayEquals(UNIT_DATA, bytes(verified));
		}
		finally
		{
			casc.close();
		}
	}

	@Test
	public void changedBlobFailsVerification() throws IOException
	{
		final Path folder = tree();
		// The first half of each file is stored as it is, so its bytes can be found and changed.
		final Path data = folder.resolve("Data/data/data.000");
		final byte[] stored = Files.readAllBytes(data);
		// The first 40 bytes of common.j open its plain bank, so the first match is the start of
		// that bank. Flipping one bit ten bytes in changes the content but not the BLTE header.
		final byte[] plain = Arrays.copyOf(COMMON_J, 40);
		for (int i = 0; i < stored.length; i++)
		{
			if (Arrays.equals(Arrays.copyOfRange(stored, i, i + plain.length), plain))
			{
				stored[i + 10] ^= 1;
				break;
			}
		}
		Files.write(data, stored);
		final WarcraftIIICASC casc = new WarcraftIIICASC(folder, false);
		try
		{
			final PathResult common = casc.getRootFileSystem().resolveStoredFile(COMMON);
			try
			{
				common.readFile(null, true);
				fail("changed bytes passed verification");
			}
			catch (final HashMismatchException expected)
			{
			}
			// Without verification the changed data still reads in full: the position equals the
			// file's length.
			assertEquals(COMMON_J.length, common.readFile(null, false).position());
		}
		finally
		{
			casc.close();
		}
	}

	@Test
	public void dataNotLocal() throws IOException
	{
		final WarcraftIIICASC casc = new WarcraftIIICASC(tree(COMMON), false);
		try
		{
			final WarcraftIIICASC.FileSystem files = casc.getRootFileSystem();
			// A file that isn't local is still listed, but it reports as unreadable and absent
			// from storage, and reading it throws DataNotLocalException.
			assertTrue(files.enumerateFiles().contains(COMMON));
			assertFalse(files.isReadableFile(COMMON));
			assertTrue(files.isReadableFile(UNITS));
			assertFalse(files.resolveStoredFile(COMMON).existsInStorage());
			try
			{
				files.readFileData(COMMON);
				fail("data that is not local was read");
			}
			catch (final DataNotLocalException expected)
			{
			}
		}
		finally
		{
			casc.close();
		}
	}
}
