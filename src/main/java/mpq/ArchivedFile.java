/*
 * Holds one archived file's sizes, absolute position, flags, decryption key and sector layout, as
 * MPQArchive.lookupHash2 fills them in. ArchivedFileExtractor reads blocks from this object. Under
 * a lock on this object, the extractor loads blockOffsets once and then sets ready.
 */
package mpq;

/**
 * One file of an archive, as the block table and its name describe it. Streams over the file
 * share its layout: they set the last fields under its lock.
 */
public final class ArchivedFile
{
    public static final int IMPLODED = 0x100;
    public static final int COMPRESSED = 0x200;
    public static final int ENCRYPTED = 0x10000;
    public static final int FIX_KEY = 0x20000;
    public static final int SINGLE_UNIT = 0x1000000;
    public static final int EXISTS = 0x80000000;

    public int fileSize;
    public int compressedSize;
    /** The data's position in the channel. */
    public long fileOffset;
    /** The compression flags (IMPLODED or COMPRESSED), 0 for stored data. */
    public int compression;
    public int flags;
    /** The key of the first sector, when the file is encrypted. */
    public int key;
    public boolean singleUnit;
    public boolean layoutChecked;
    /** Whether blockOffsets holds the sector offset table, or none is needed. */
    public boolean ready;
    public int blockShift;
    public int archiveShift;
    public int[] blockOffsets;

    /** The number of sectors of the archive's sector size the file needs. */
    public int sectorCount()
    {
        // Rounds up, computing in long so large sizes cannot overflow. For example, archiveShift 3
        // gives 4096-byte sectors, and a 10000-byte file needs (10000 + 4095) >> 12 = 3 sectors.
        return (int) ((fileSize + (512L << archiveShift) - 1) >> (9 + archiveShift));
    }

    /** The size of one block: the whole file for a single unit. */
    public int sectorSize()
    {
        // Math.max keeps an empty single-unit file from giving a block size of zero.
        return singleUnit ? Math.max(fileSize, 1) : 512 << blockShift;
    }

    public boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }
}
