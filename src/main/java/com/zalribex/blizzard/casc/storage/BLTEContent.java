/*
 * Holds one bank's sizes and checksum as Storage.getBlob reads them from a BLTE header;
 * Blob.getSize adds up the decoded sizes, and Blob.verify steps through the encoded sizes to find
 * each bank's bytes.
 */
package com.zalribex.blizzard.casc.storage;

/**
 * One bank of a BLTE blob, as the blob's header lists it: its encoded size, which counts the mode
 * byte, its decoded size, and the MD5 of its encoded bytes (null when the header has no table).
 */
public class BLTEContent
{
	private final long compressedSize, decompressedSize;
	/**
	 * The array is stored and returned as given, without a copy, so every holder shares it.
	 */
	private final byte[] checksum;

	public BLTEContent(final long compressedSize, final long decompressedSize, final byte[] checksum)
	{
		this.compressedSize = compressedSize;
		this.decompressedSize = decompressedSize;
		this.checksum = checksum;
	}

	public long getCompressedSize()
	{
		return compressedSize;
	}

	public long getDecompressedSize()
	{
		return decompressedSize;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}
}
