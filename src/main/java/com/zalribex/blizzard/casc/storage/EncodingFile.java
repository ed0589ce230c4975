/*
 * Reads the header of an encoding file once, at construction, into key sizes and the offsets of
 * the content key page index and of the pages. It then maps a content key to an encoding key by
 * reading the buffer in place. A lookup first scans the page index in order to find the one page
 * that can hold the key. It then walks that page's variable-length entries until the key is found,
 * padding is reached or the page runs out. Nothing is copied or cached, so the buffer must not
 * change while this object is in use.
 */
package com.zalribex.blizzard.casc.storage;

import com.zalribex.blizzard.casc.nio.MalformedCASCStructureException;

import java.nio.ByteBuffer;

/**
 * The encoding file, which maps content keys (the MD5 of a file's content) to the encoding keys
 * under which its blobs are stored. Only its content key pages are read.
 */
public class EncodingFile
{
	private final ByteBuffer data;
	private final int contentKeySize, encodingKeySize, pageSize, pageCount, pageIndex, pages;

	public EncodingFile(final ByteBuffer data) throws MalformedCASCStructureException
	{
		this.data = data;
		// All reads here use absolute indexes, so the buffer's position does not matter; the
		// fields read below end at byte 22.
		if (data.limit() < 22 || data.get(0) != 'E' || data.get(1) != 'N')
		{
			throw new MalformedCASCStructureException("not an encoding file");
		}
		// Header, big-endian: "EN", version, key sizes, page sizes in KiB, page counts, a spare
		// byte and the size of the encoding specification strings that follow it.
		contentKeySize = data.get(3) & 0xff;
		encodingKeySize = data.get(4) & 0xff;
		// The header gives the page size in KiB, so a stored value of 4 means 4096-byte pages.
		pageSize = (data.getShort(5) & 0xffff) * 1024;
		pageCount = data.getInt(9);
		// The page index begins after the 22-byte header and the specification strings, whose
		// length is the int at offset 18.
		pageIndex = 22 + data.getInt(18);
		// Each page has an index entry: its first content key and its MD5.
		pages = pageIndex + pageCount * (contentKeySize + 16);
	}

	/**
	 * @return the first encoding key stored for the content key
	 */
	public byte[] getEncodingKey(final byte[] contentKey) throws MalformedCASCStructureException
	{
		// The pages are sorted: the key can only be in the last page whose first key is not
		// above it.
		int page = -1;
		// With page first keys A, C and E and a looked-up key D, the loop stops at page 1 (first
		// key C). A key below A leaves page at -1, and the lookup fails.
		while (page + 1 < pageCount && compare(pageIndex + (page + 1) * (contentKeySize + 16), contentKey) <= 0)
		{
			page++;
		}
		if (page >= 0)
		{
			int at = pages + page * pageSize;
			// Clamped to the buffer, so a short last page is never read past its end.
			final int end = Math.min(at + pageSize, data.limit());
			// Entry: key count, 40-bit file size, the content key, then key count encoding keys. A
			// zero key count pads out the page.
			while (at + 6 + contentKeySize <= end && data.get(at) != 0)
			{
				if (compare(at + 6, contentKey) == 0)
				{
					final byte[] key = new byte[encodingKeySize];
					for (int i = 0; i < key.length; i++)
					{
						key[i] = data.get(at + 6 + contentKeySize + i);
					}
					return key;
				}
				// With a key count of 2 and 16-byte keys of both kinds, the next entry starts 6 +
				// 16 + 2 * 16 = 54 bytes later.
				at += 6 + contentKeySize + (data.get(at) & 0xff) * encodingKeySize;
			}
		}
		throw new MalformedCASCStructureException("content key not in the encoding file");
	}

	private int compare(final int at, final byte[] key)
	{
		for (int i = 0; i < contentKeySize; i++)
		{
			// Bytes are compared as unsigned values, so 0x80 sorts above 0x7F.
			final int difference = (data.get(at + i) & 0xff) - (key[i] & 0xff);
			if (difference != 0)
			{
				return difference;
			}
		}
		return 0;
	}
}
