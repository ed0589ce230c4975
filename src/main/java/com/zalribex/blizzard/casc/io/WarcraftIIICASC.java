/*
 * Opens a CASC install in a fixed order: parse .build.info, choose a record, read the build config
 * it names, open the storage, then decode the encoding file and the root into a FileSystem. If any
 * step after the storage opens fails, the storage is closed again; close releases it later.
 * FileSystem reads through that storage, so its reads need this object to still be open. It builds
 * its index of named files by normalized path once, when it is constructed.
 */
package com.zalribex.blizzard.casc.io;

import com.zalribex.blizzard.casc.info.Info;
import com.zalribex.blizzard.casc.nio.MalformedCASCStructureException;
import com.zalribex.blizzard.casc.storage.EncodingFile;
import com.zalribex.blizzard.casc.storage.Storage;
import com.zalribex.blizzard.casc.vfs.VirtualFileSystem;
import com.zalribex.blizzard.casc.vfs.VirtualFileSystem.PathResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CASC install read where it is: its .build.info names the active build, whose build config
 * in Data/config names the encoding file and the root; the blobs are found through the index
 * files of Data/data.
 */
public class WarcraftIIICASC
{
	private final Info buildInfo;
	private final int activeRecordIndex;
	private final Storage storage;
	private final FileSystem rootFileSystem;

	/**
	 * Opens the install's active build.
	 *
	 * @param useMemoryMapping whether the index files are memory mapped rather than read
	 */
	public WarcraftIIICASC(final Path installFolder, final boolean useMemoryMapping) throws IOException
	{
		this(installFolder, useMemoryMapping, null, false);
	}

	/**
	 * Opens the active build of a product.
	 *
	 * @param subProduct the product, as the Product field of .build.info names it, or null for any
	 * @param cacheExtractedData whether files read whole are kept in memory for later reads
	 */
	public WarcraftIIICASC(final Path installFolder, final boolean useMemoryMapping, final String subProduct,
			final boolean cacheExtractedData) throws IOException
	{
		buildInfo = new Info(ByteBuffer.wrap(Files.readAllBytes(installFolder.resolve(".build.info"))));
		activeRecordIndex = chooseRecord(subProduct);
		final String buildKey = buildInfo.getField(activeRecordIndex, buildInfo.getFieldIndex("Build Key"));
		// The first four hex characters form the two folder levels of the config path, so a
		// shorter key cannot locate its file. For the key abcd1234 the path is
		// Data/config/ab/cd/abcd1234.
		if (buildKey.length() < 4)
		{
			throw new MalformedCASCStructureException("no build key in .build.info");
		}
		final Map<String, String[]> config = readConfig(installFolder.resolve("Data").resolve("config")
				.resolve(buildKey.substring(0, 2)).resolve(buildKey.substring(2, 4)).resolve(buildKey));
		storage = new Storage(installFolder.resolve("Data").resolve("data"), useMemoryMapping);
		try
		{
			// The build config gives the encoding file's encoding key, and the root's content
			// key, which the encoding file maps to its encoding key.
			final EncodingFile encoding = new EncodingFile(storage.read(configKey(config, "encoding", 1), -1));
			final byte[] root = encoding.getEncodingKey(configKey(config, "root", 0));
			final List<byte[]> nestedRoots = new ArrayList<>();
			// Every config entry named vfs- followed by digits contributes its second value as a
			// nested root key. Since the map is a HashMap, these keys are collected in no defined
			// order.
			for (final String name : config.keySet())
			{
				if (name.matches("vfs-\\d+"))
				{
					nestedRoots.add(configKey(config, name, 1));
				}
			}
			rootFileSystem = new FileSystem(new VirtualFileSystem(storage, storage.read(root, -1), nestedRoots),
					cacheExtractedData);
		}
		catch (final IOException | RuntimeException e)
		{
			// Closing here keeps a failed open from leaving the storage open, because the caller
			// never gets an object to close; the exception is then rethrown.
			storage.close();
			throw e;
		}
	}

	/**
	 * The first active record of the product; else its first record, so that an install whose
	 * build is not marked active still opens.
	 */
	private int chooseRecord(final String subProduct) throws MalformedCASCStructureException
	{
		// A missing Active column makes the first matching record the choice, and a missing
		// Product column makes every record match.
		final int active = buildInfo.getFieldIndex("Active"), product = buildInfo.getFieldIndex("Product");
		int chosen = -1;
		for (int row = 0; row < buildInfo.getRecordCount(); row++)
		{
			if (subProduct != null && product != -1 && !subProduct.equals(buildInfo.getField(row, product)))
			{
				continue;
			}
			if (active == -1 || "1".equals(buildInfo.getField(row, active)))
			{
				return row;
			}
			if (chosen == -1)
			{
				// Only the first matching record is kept. With rows 0 and 2 matching and neither
				// active, row 0 is returned.
				chosen = row;
			}
		}
		// This Build Key check is what lets the constructor use that column's index without
		// testing it for -1.
		if (chosen == -1 || buildInfo.getFieldIndex("Build Key") == -1)
		{
			throw new MalformedCASCStructureException("no build in .build.info for product " + subProduct);
		}
		return chosen;
	}

	/**
	 * Reads a config file: lines of "name = value value ...", with '#' starting a comment line.
	 */
	private static Map<String, String[]> readConfig(final Path file) throws IOException
	{
		final Map<String, String[]> config = new HashMap<>();
		for (final String line : Files.readAllLines(file, StandardCharsets.UTF_8))
		{
			// Only the first '=' splits the name from the value, so values may contain further '='
			// signs. Lines without '=' are ignored.
			final int equals = line.indexOf('=');
			if (!line.startsWith("#") && equals != -1)
			{
				// A later line with the same name replaces the earlier one, and an empty value
				// yields an array of one empty string.
				config.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim().split("\\s+"));
			}
		}
		return config;
	}

	private static byte[] configKey(final Map<String, String[]> config, final String name, final int index)
			throws MalformedCASCStructureException
	{
		final String[] values = config.get(name);
		if (values == null || values.length <= index)
		{
			throw new MalformedCASCStructureException("the build config has no " + name + " key");
		}
		// Each pair of hex characters becomes one byte, so "0a1b" yields 0x0a, 0x1b. An odd final
		// character is dropped, and a non-hex character throws NumberFormatException.
		final byte[] key = new byte[values[index].length() / 2];
		for (int i = 0; i < key.length; i++)
		{
			key[i] = (byte) Integer.parseInt(values[index].substring(2 * i, 2 * i + 2), 16);
		}
		return key;
	}

	public Info getBuildInfo()
	{
		return buildInfo;
	}

	/**
	 * @return the record of the build info that was opened
	 */
	public int getActiveRecordIndex()
	{
		return activeRecordIndex;
	}

	public FileSystem getRootFileSystem()
	{
		return rootFileSystem;
	}

	public void close() throws IOException
	{
		storage.close();
	}

	/**
	 * The files of the root, found by their paths, which are matched without regard to ASCII
	 * case and with '/' taken as '\'.
	 */
	public class FileSystem
	{
		private final VirtualFileSystem vfs;
		private final List<String> files = new ArrayList<>();
		private final Map<String, PathResult> byPath = new HashMap<>();
		private final Map<PathResult, byte[]> extracted;

		FileSystem(final VirtualFileSystem vfs, final boolean cacheExtractedData)
		{
			this.vfs = vfs;
			// A ConcurrentHashMap lets concurrent readFileData calls fill the cache without
			// outside locking. When caching is off the map is null, and every read goes to
			// storage.
			extracted = cacheExtractedData ? new ConcurrentHashMap<>() : null;
			for (final PathResult entry : vfs.getEntries())
			{
				if (entry.isFile() && !entry.isTVFS())
				{
					try
					{
						final String path = entry.getPath();
						files.add(path);
						// putIfAbsent keeps the first entry among paths that differ only in case
						// or slash direction, so "A/b" and "a\B" both resolve to whichever came
						// first.
						byPath.putIfAbsent(normalize(path), entry);
					}
					catch (final CharacterCodingException e)
					{
						// A path that is not valid UTF-8 cannot be asked for by name.
					}
				}
			}
		}

		private String normalize(final String path)
		{
			// Indexing and lookups both pass through this one rule, so changing it changes both
			// together.
			return path.toLowerCase(Locale.US).replace('/', '\\');
		}

		/**
		 * @return the paths of the files that have names
		 */
		public List<String> enumerateFiles()
		{
			return new ArrayList<>(files);
		}

		/**
		 * @return every entry, the TVFS roots and files whose names are not UTF-8 included
		 */
		public List<PathResult> enumerateEntries()
		{
			return vfs.getEntries();
		}

		public PathResult resolveStoredFile(final String path) throws IOException
		{
			final PathResult file = byPath.get(normalize(path));
			if (file == null)
			{
				throw new FileNotFoundException(path);
			}
			return file;
		}

		/**
		 * @return whether the file is listed and its data is in the local storage
		 */
		public boolean isReadableFile(final String path) throws IOException
		{
			final PathResult file = byPath.get(normalize(path));
			return file != null && file.existsInStorage();
		}

		public ByteBuffer readFileData(final String path) throws IOException
		{
			return readFileData(resolveStoredFile(path));
		}

		/**
		 * @return the whole file, in a buffer of its size
		 */
		public ByteBuffer readFileData(final PathResult file) throws IOException
		{
			final byte[] cached = extracted == null ? null : extracted.get(file);
			if (cached != null)
			{
				// Cached bytes are cloned on each call, so a caller writing into the returned
				// buffer does not alter later reads.
				return ByteBuffer.wrap(cached.clone());
			}
			final ByteBuffer data = file.readFile(null, false);
			data.flip();
			if (extracted != null)
			{
				// A separate copy of the first limit bytes is cached, so later changes to the
				// returned buffer do not reach the cache.
				extracted.put(file, Arrays.copyOf(data.array(), data.limit()));
			}
			return data;
		}

		public InputStream openFileStream(final String path, final long minBytes) throws IOException
		{
			return openFileStream(resolveStoredFile(path), minBytes);
		}

		/**
		 * @return a stream of a file of at least minBytes, or null when the file is smaller, is kept
		 *         in memory, or cannot be streamed; readFileData reads those
		 */
		public InputStream openFileStream(final PathResult file, final long minBytes) throws IOException
		{
			// While caching is on, streams are never opened, so every file goes through
			// readFileData and its cache.
			return file.getFileSize() < minBytes || extracted != null ? null : file.openStream();
		}
	}
}
