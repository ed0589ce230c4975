/*
 * Streams the decoded bytes of consecutive BLTE banks that lie one after another in a data file,
 * starting at a given offset. Each bank begins with a mode byte: 'N' means the bytes are stored
 * as-is and 'Z' means they are zlib-compressed. The read and skip methods call nextBytes, which
 * calls openBank to move to the next bank whenever the current bank has no bytes left. All file
 * access goes through readFully, which reads at explicit positions instead of using the channel's
 * own position. One Inflater and its input buffer are reused across banks, and close ends the
 * Inflater.
 */
package com.zalribex.blizzard.casc.storage;

import com.zalribex.blizzard.casc.nio.MalformedCASCStructureException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads continuously through a sequence of BLTE banks. Banks are read from the
 * data file and decoded on the fly.
 */
public class BankInputStream extends InputStream
{
	public interface DataFile
	{
		FileChannel channel() throws ClosedChannelException, MalformedCASCStructureException;
	}

	/**
	 * Caps the compressed input buffer and each stored-bank read at 65536 bytes.
	 */
	private static final int READ_CHUNK = 1 << 16;

	private final DataFile dataFile;
	private final BLTEContent[] banks;
	private Inflater inflater;
	private byte[] input, skipBuffer;
	/**
	 * nextBankOffset is where the next bank starts in the file, dataOffset is the next file byte
	 * to read, and encodedEnd is the end of the current compressed bank; bankLeft and totalLeft
	 * count decoded bytes still owed.
	 */
	private long nextBankOffset, totalLeft, bankLeft, dataOffset, encodedEnd;
	private boolean closed, compressed;
	/**
	 * Starts at -1 so that the first nextBytes call opens bank 0.
	 */
	private int bank = -1;
	private final byte[] single = new byte[1], readOne = new byte[1];

	public BankInputStream(final DataFile dataFile, final long offset, final BLTEContent[] banks)
	{
		this.dataFile = dataFile;
		nextBankOffset = offset;
		this.banks = banks;
		long total = 0;
		for (BLTEContent bank : banks)
		{
			total += bank.getDecompressedSize();
		}
		totalLeft = total;
	}

	/**
	 * Calls inflate until it yields at least one byte, feeding chunks read from dataOffset up to
	 * encodedEnd; a finished stream, a dictionary request or exhausted input before any output
	 * throws.
	 */
	private int inflate(final byte[] dest, final int off, final int len) throws IOException
	{
		try
		{
			while (true)
			{
				int r = inflater.inflate(dest, off, len);
				if (r > 0)
				{
					return r;
				}
				if (inflater.finished() || inflater.needsDictionary())
				{
					break;
				}
				if (inflater.needsInput())
				{
					int n = (int) Math.min(input.length, encodedEnd - dataOffset);
					if (n <= 0)
					{
						break;
					}
					readFully(ByteBuffer.wrap(input, 0, n), dataOffset);
					dataOffset += n;
					inflater.setInput(input, 0, n);
				}
			}
		}
		catch (DataFormatException e)
		{
			throw new MalformedCASCStructureException("zlib inflate exception", e);
		}
		throw new MalformedCASCStructureException("not enough bytes generated");
	}

	private boolean nextBytes() throws IOException
	{
		if (closed)
		{
			throw new IOException("stream closed");
		}
		// Loops so that banks whose decompressed size is zero are passed over; returns false once
		// the last bank is drained.
		while (bankLeft == 0)
		{
			if (bank + 1 >= banks.length)
			{
				return false;
			}
			openBank(bank + 1);
		}
		return true;
	}

	private void openBank(final int bank) throws IOException
	{
		BLTEContent bankSpec = banks[bank];
		long start = nextBankOffset, n = bankSpec.getCompressedSize(), decompressed = bankSpec.getDecompressedSize();
		this.bank = bank;
		// The compressed size includes the mode byte; with start 100 and size 11, the mode byte is
		// at 100, the data runs from 101 to 110, and the next bank starts at 111.
		long next = start + n;
		nextBankOffset = next;
		char mode;
		if (n < 1)
		{
			throw new MalformedCASCStructureException("bank without an encoding mode");
		}
		mode = (char) readByte(start);
		switch (mode)
		{
		case 'N':
			// A stored bank must be exactly one mode byte plus the decompressed size.
			if (n - 1 != decompressed)
			{
				throw new MalformedCASCStructureException("not enough uncompressed bytes");
			}
			compressed = false;
			dataOffset = start + 1;
			break;
		case 'Z':
			if (inflater == null)
			{
				inflater = new Inflater();
				// Sized from the first compressed bank, between 1 and 65536 bytes; later banks
				// reuse this buffer in chunks of its length.
				input = new byte[(int) Math.min(READ_CHUNK, Math.max(n - 1, 1))];
			}
			else
			{
				inflater.reset();
			}
			compressed = true;
			dataOffset = start + 1;
			encodedEnd = next;
			break;
		default:
			throw new UnsupportedEncodingException("unsupported encoding mode: " + mode);
		}
		bankLeft = decompressed;
	}

	private void readFully(final ByteBuffer buffer, final long pos) throws IOException
	{
		FileChannel channel = dataFile.channel();
		int offset = buffer.position();
		while (buffer.hasRemaining())
		{
			// Reads at pos plus the bytes already filled, leaving the channel position untouched.
			if (channel.read(buffer, pos + buffer.position() - offset) < 0)
			{
				throw new EOFException("unexpected end of file");
			}
		}
	}

	private int readByte(final long pos) throws IOException
	{
		readFully(ByteBuffer.wrap(single), pos);
		return single[0] & 0xff;
	}

	@Override
	public int available() throws IOException
	{
		if (closed)
		{
			throw new IOException("stream closed");
		}
		else
		{
			return (int) Math.min(Integer.MAX_VALUE, totalLeft);
		}
	}

	@Override
	public void close()
	{
		if (!closed)
		{
			closed = true;
			if (inflater != null)
			{
				inflater.end();
			}
		}
	}

	@Override
	public int read(final byte[] dest, final int off, final int len) throws IOException
	{
		if (off < 0 || len < 0 || len > dest.length - off)
		{
			throw new IndexOutOfBoundsException();
		}
		if (len == 0)
		{
			return 0;
		}
		if (!nextBytes())
		{
			return -1;
		}
		// Never reads past the current bank, so one call returns bytes from a single bank,
		// possibly fewer than len.
		int m = (int) Math.min(len, bankLeft), r;
		if (compressed)
		{
			r = inflate(dest, off, m);
		}
		else
		{
			r = Math.min(m, READ_CHUNK);
			readFully(ByteBuffer.wrap(dest, off, r), dataOffset);
			dataOffset += r;
		}
		bankLeft -= r;
		totalLeft -= r;
		return r;
	}

	@Override
	public long skip(final long n) throws IOException
	{
		long left = n;
		while (left > 0)
		{
			if (!nextBytes())
			{
				break;
			}
			long got;
			if (compressed)
			{
				byte[] arr = skipBuffer;
				if (arr == null)
				{
					arr = new byte[8192];
					skipBuffer = arr;
				}
				// Compressed data can only be skipped by inflating it; read updates the counters.
				got = read(arr, 0, (int) Math.min(left, arr.length));
			}
			else
			{
				// Stored data is skipped by moving the offset, with no I/O.
				got = Math.min(left, bankLeft);
				dataOffset += got;
				bankLeft -= got;
				totalLeft -= got;
			}
			left -= got;
		}
		return n - Math.max(left, 0);
	}

	@Override
	public int read() throws IOException
	{
		// Delegates to the array read through a one-byte buffer, masking to 0–255.
		if (read(readOne, 0, 1) < 0)
		{
			return -1;
		}
		return readOne[0] & 0xff;
	}
}
