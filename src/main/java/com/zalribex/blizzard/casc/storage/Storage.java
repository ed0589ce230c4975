/*
 * Reads a local blob store. The constructor loads the newest index file of each bucket into a map
 * from a key prefix to data file number, offset and stored size. getBlob uses that map to find a
 * blob, checks its BLTE signature and parses its bank table into a Blob, which then reads,
 * verifies or streams the banks. Data files are opened on first use and cached in dataFiles. Their
 * channels stay open until close, and once close has run, channel() refuses to open any more. read
 * is the shortcut that decodes a whole blob into a new heap buffer.
 */
package com.zalribex.blizzard.casc.storage;

import com.zalribex.blizzard.casc.nio.DataNotLocalException;
import com.zalribex.blizzard.casc.nio.HashMismatchException;
import com.zalribex.blizzard.casc.nio.LittleHashBlockProcessor;
import com.zalribex.blizzard.casc.nio.MalformedCASCStructureException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The local storage of an install's Data/data folder: the index files, which tell where each blob
 * lies, and the data.NNN files, which hold the blobs in BLTE form.
 */
public class Storage
{
	/** Each blob in a data file follows a header: its reversed key, size, flags and checksums. */
	private static final int BLOB_HEADER_SIZE = 30;
	/**
	 * Compared with the first four bytes after the blob header, read as a big-endian int.
	 */
	private static final int BLTE_MAGIC = 0x424C5445;

	private final Path folder;
	/** The location of each blob by the leading bytes of its key: data file, offset and size. */
	private final Map<ByteBuffer, long[]> locations = new HashMap<>();
	/**
	 * Maps a data file number to its DataFile. Entries are added only by dataFile, and close
	 * closes their channels; both hold the Storage lock.
	 */
	private final Map<Integer, DataFile> dataFiles = new HashMap<>();
	/**
	 * Overwritten by each index read, so the last index read sets it. Lookups cut keys to this
	 * length so they match the map's keys.
	 */
	private int keySize;
	private boolean closed;

	public Storage(final Path folder, final boolean useMemoryMapping) throws IOException
	{
		this.folder = folder;
		// Index files are named by their bucket and version in hex; the newest of each bucket
		// counts.
		final Map<String, String> newest = new TreeMap<>();
		// The pattern matches ten-character names ending in .idx. The TreeMap keeps buckets in the
		// order of their two-character prefix.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "??????????.idx"))
		{
			for (final Path file : files)
			{
				final String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
				// Lower-cased names of equal length compare like their hex values, so the greater
				// string is the newer one; for example, 0100000002.idx wins over 0100000001.idx.
				newest.merge(name.substring(0, 2), name, (a, b) -> a.compareTo(b) > 0 ? a : b);
			}
		}
		for (final String name : newest.values())
		{
			readIndex(folder.resolve(name), useMemoryMapping);
		}
	}

	private void readIndex(final Path file, final boolean useMemoryMapping) throws IOException
	{
		final ByteBuffer buffer;
		if (useMemoryMapping)
		{
			try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ))
			{
				// A mapping stays valid after its channel is closed, so the channel is closed as
				// soon as the mapping exists.
				buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			}
		}
		else
		{
			buffer = ByteBuffer.wrap(Files.readAllBytes(file));
		}
		final LittleHashBlockProcessor blocks = new LittleHashBlockProcessor();
		// Header: version (2 bytes), bucket, extra bytes, then the byte counts of an entry's size,
		// offset and key, and how many offset bits are the offset within the data file.
		final ByteBuffer header = blocks.getBlock(buffer);
		final int sizeBytes = header.get(4), offsetBytes = header.get(5), offsetBits = header.get(7);
		keySize = header.get(6);
		// The entries block starts at the next 16-byte boundary.
		buffer.position((buffer.position() + 15) & ~15);
		final ByteBuffer entries = blocks.getBlock(buffer);
		final int entrySize = keySize + offsetBytes + sizeBytes;
		// A partial entry at the end of the block is ignored, because the loop needs a whole
		// entry.
		for (int at = 0; at + entrySize <= entries.limit(); at += entrySize)
		{
			final byte[] key = new byte[keySize];
			long position = 0, size = 0;
			for (int i = 0; i < keySize; i++)
			{
				key[i] = entries.get(at + i);
			}
			// The position is big-endian: data file number above the offset bits. The size is
			// little-endian and counts the blob header.
			for (int i = 0; i < offsetBytes; i++)
			{
				// With 5 offset bytes and 30 offset bits, the position 0x0140000010 splits below
				// into data file 5 and offset 0x10.
				position = (position << 8) | (entries.get(at + keySize + i) & 0xff);
			}
			for (int i = sizeBytes - 1; i >= 0; i--)
			{
				size = (size << 8) | (entries.get(at + keySize + offsetBytes + i) & 0xff);
			}
			// putIfAbsent keeps the first entry seen for a key, so when buckets are read in prefix
			// order, the lower bucket's entry wins.
			locations.putIfAbsent(ByteBuffer.wrap(key),
					new long[] { position >>> offsetBits, position & ((1L << offsetBits) - 1), size });
		}
	}

	/**
	 * @return whether the blob with this encoding key is in the local storage
	 */
	public boolean hasBlob(final byte[] key)
	{
		// The key is cut to the index key length, so a full key finds the entry stored under its
		// prefix. ByteBuffer equality and hashing use only the remaining bytes.
		return locations.containsKey(ByteBuffer.wrap(key, 0, Math.min(keySize, key.length)));
	}

	/**
	 * Finds a blob and reads its BLTE header.
	 *
	 * @param size the decoded size, used only for a blob without a bank table; -1 if not known
	 */
	public Blob getBlob(final byte[] key, final long size) throws IOException
	{
		final long[] location = locations.get(ByteBuffer.wrap(key, 0, Math.min(keySize, key.length)));
		if (location == null)
		{
			throw new DataNotLocalException("data missing from local storage");
		}
		final DataFile file = dataFile((int) location[0]);
		// The BLTE data starts right after the fixed blob header at the indexed offset.
		final long start = location[1] + BLOB_HEADER_SIZE;
		final ByteBuffer head = ByteBuffer.allocate(8);
		// Reads the signature and the header size, both big-endian because the buffer keeps its
		// default byte order.
		readFully(file.channel(), head, start);
		if (head.getInt(0) != BLTE_MAGIC)
		{
			throw new MalformedCASCStructureException("no BLTE blob at " + start + " of data file " + location[0]);
		}
		// The header size includes the 8 bytes just read, so the table is headerSize - 8 bytes
		// long and the banks start at start + headerSize.
		final int headerSize = head.getInt(4);
		if (headerSize == 0)
		{
			// A single bank without a table runs to the end of the blob. Stored bytes tell their
			// own size; other modes need the size from the caller.
			final long encoded = location[2] - BLOB_HEADER_SIZE - 8;
			final ByteBuffer mode = ByteBuffer.allocate(1);
			readFully(file.channel(), mode, start + 8);
			// For any other mode the caller's size is used, and a size of -1 fails the check
			// below.
			final long decoded = mode.get(0) == 'N' ? encoded - 1 : size;
			if (decoded < 0)
			{
				throw new MalformedCASCStructureException("unknown size of a blob without a bank table");
			}
			return new Blob(file, start + 8, new BLTEContent[] { new BLTEContent(encoded, decoded, null) });
		}
		// Table: flags, 24-bit bank count, then per bank its encoded and decoded sizes and MD5.
		final ByteBuffer table = ByteBuffer.allocate(headerSize - 8);
		readFully(file.channel(), table, start + 8);
		// Only flag 0x0F is accepted. Its table entries are 24 bytes each: the encoded size, the
		// decoded size and a 16-byte MD5.
		if (table.get(0) != 0x0F)
		{
			throw new MalformedCASCStructureException("unsupported BLTE table flags " + table.get(0));
		}
		// The bank count is the low 24 bits of the first table int, under the flag byte.
		final BLTEContent[] banks = new BLTEContent[table.getInt(0) & 0xFFFFFF];
		for (int i = 0, at = 4; i < banks.length; i++, at += 24)
		{
			final byte[] checksum = new byte[16];
			for (int j = 0; j < 16; j++)
			{
				checksum[j] = table.get(at + 8 + j);
			}
			// Both sizes are masked so they read as unsigned 32-bit values.
			banks[i] = new BLTEContent(table.getInt(at) & 0xFFFFFFFFL, table.getInt(at + 4) & 0xFFFFFFFFL, checksum);
		}
		return new Blob(file, start + headerSize, banks);
	}

	/**
	 * @return a whole blob, decoded, ready to be read
	 */
	public ByteBuffer read(final byte[] key, final long size) throws IOException
	{
		final Blob blob = getBlob(key, size);
		final ByteBuffer buffer = ByteBuffer.allocate((int) blob.getSize());
		// Checksums are not checked on this path.
		blob.read(buffer, false);
		// flip makes the decoded bytes readable from position 0.
		buffer.flip();
		return buffer;
	}

	/**
	 * Synchronized so that two threads asking for the same number share one DataFile and its
	 * channel.
	 */
	private synchronized DataFile dataFile(final int number)
	{
		return dataFiles.computeIfAbsent(number,
				n -> new DataFile(folder.resolve(String.format("data.%03d", n))));
	}

	public synchronized void close() throws IOException
	{
		// Set first, under the same lock that channel() takes, so no channel opens after close has
		// run. The DataFile objects stay in the map.
		closed = true;
		for (final DataFile file : dataFiles.values())
		{
			if (file.channel != null)
			{
				file.channel.close();
			}
		}
	}

	private static void readFully(final FileChannel channel, final ByteBuffer buffer, final long position)
			throws IOException
	{
		final int offset = buffer.position();
		while (buffer.hasRemaining())
		{
			// A positional read leaves the channel's own position alone, so threads can share one
			// channel. The file offset moves forward with the bytes read so far: after 3 bytes,
			// the next read starts at position + 3.
			if (channel.read(buffer, position + buffer.position() - offset) < 0)
			{
				// A negative count means the file ended before the buffer was full.
				throw new EOFException("unexpected end of data file");
			}
		}
	}

	/**
	 * A data file, opened when first read.
	 */
	private final class DataFile implements BankInputStream.DataFile
	{
		private final Path path;
		private FileChannel channel;

		DataFile(final Path path)
		{
			this.path = path;
		}

		@Override
		public FileChannel channel() throws ClosedChannelException, MalformedCASCStructureException
		{
			// Locks the enclosing Storage, the lock close also takes, so a channel is never opened
			// after close.
			synchronized (Storage.this)
			{
				if (closed)
				{
					throw new ClosedChannelException();
				}
				if (channel == null)
				{
					try
					{
						channel = FileChannel.open(path, StandardOpenOption.READ);
					}
					catch (final NoSuchFileException e)
					{
						// A missing data file is reported the same way as a missing index entry:
						// the data is not local.
						throw new DataNotLocalException("data file missing: " + path.getFileName());
					}
					catch (final IOException e)
					{
						throw new MalformedCASCStructureException("cannot open " + path.getFileName(), e);
					}
				}
				return channel;
			}
		}
	}

	/**
	 * A blob in a data file: where its banks start, and what its header says of them.
	 */
	public static final class Blob
	{
		private final BankInputStream.DataFile file;
		private final long offset;
		private final BLTEContent[] banks;

		Blob(final BankInputStream.DataFile file, final long offset, final BLTEContent[] banks)
		{
			this.file = file;
			this.offset = offset;
			this.banks = banks;
		}

		/**
		 * @return the decoded size
		 */
		public long getSize()
		{
			// Adds up the decoded bank sizes; a blob with no banks has size 0.
			long size = 0;
			for (final BLTEContent bank : banks)
			{
				size += bank.getDecompressedSize();
			}
			return size;
		}

		public InputStream open()
		{
			return new BankInputStream(file, offset, banks);
		}

		/**
		 * Decodes the blob into the buffer, from its position.
		 *
		 * @param verify whether each bank's encoded bytes are first checked against its MD5
		 */
		public void read(final ByteBuffer buffer, final boolean verify) throws IOException
		{
			if (verify)
			{
				verify();
			}
			try (InputStream in = open())
			{
				// The chunk is at most 64 KiB and at least 1 byte, so an empty blob still gets a
				// usable array.
				final byte[] chunk = new byte[(int) Math.max(1, Math.min(1 << 16, getSize()))];
				int read;
				// The loop stops on a count of 0 or -1. buffer.put throws if the buffer has less
				// room than the decoded size.
				while ((read = in.read(chunk)) > 0)
				{
					buffer.put(chunk, 0, read);
				}
			}
		}

		private void verify() throws IOException
		{
			final MessageDigest md5;
			try
			{
				md5 = MessageDigest.getInstance("MD5");
			}
			catch (final NoSuchAlgorithmException e)
			{
				throw new IllegalStateException(e);
			}
			long at = offset;
			for (final BLTEContent bank : banks)
			{
				// Banks lie back to back after the header, so each bank's encoded bytes are read
				// at a running offset.
				final byte[] encoded = new byte[(int) bank.getCompressedSize()];
				readFully(file.channel(), ByteBuffer.wrap(encoded), at);
				// A bank without a checksum, as in a table-less blob, is read but not checked.
				// digest resets the MessageDigest for the next bank.
				if (bank.getChecksum() != null && !Arrays.equals(md5.digest(encoded), bank.getChecksum()))
				{
					throw new HashMismatchException("BLTE bank at " + at + " does not match its checksum");
				}
				at += encoded.length;
			}
		}
	}
}
