/*
 * Opens an archive on a channel. It scans for the header, follows a user data block when one
 * points further on, reads the table positions and sizes, then loads and decrypts the hash and
 * block tables. lookupHash turns a name's hash into a block index. lookupHash2 builds an
 * ArchivedFile with absolute offset, compression, sector shift and key for ArchivedFileExtractor
 * to read. All reads go through a helper that locks the channel around position and read.
 */
package mpq;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;

import mpq.data.FileHeader;
import mpq.util.Cryption;

/**
 * An MoPaQ archive read from a channel: its header (format versions 1 to 4, after an optional
 * user data block), and its hash and block tables. Files are found by the hash of their name.
 */
public final class MPQArchive
{
    /** The locale whose copy of a file is preferred; 0 is the neutral one. */
    public static int preferredLocale;

    /** The header is looked for at each multiple of this many bytes. */
    private static final int HEADER_ALIGNMENT = 512;

    /** Where the archive starts in the channel; positions in it count from here. */
    public final long archiveOffset;
    /** The sector size is 512 bytes shifted left by this. */
    public final int sectorShift;
    public final HashTable hashTable;
    public final BlockTable blockTable;

    public MPQArchive(SeekableByteChannel channel) throws IOException, MPQException
    {
        long size = channel.size();
        ByteBuffer header = null;
        long at = 0;
        while (header == null)
        {
            // The scan fails once fewer than 32 bytes remain at the candidate position.
            if (at + 32 > size) throw new MPQException("no archive header");
            ByteBuffer head = read(channel, at, 32);
            int magic = head.getInt(0);
            if (magic == FileHeader.USERDATA_IDENTIFIER_INT)
                // the user data block names where the archive header is
                at += head.getInt(8) & 0xFFFFFFFFL;
            else if (magic == FileHeader.ARCHIVE_IDENTIFIER_INT)
            {
                // The header size is capped at 0xD0 bytes. A size of 32 or less, or one that runs
                // past the channel, keeps the 32 bytes already read.
                int headerSize = Math.min(head.getInt(4), 0xD0);
                header = headerSize > 32 && at + headerSize <= size ? read(channel, at, headerSize) : head;
            }
            else at += HEADER_ALIGNMENT;
        }
        archiveOffset = at;
        // These offsets are relative to the header start, and the values are little-endian because
        // read sets that order.
        int version = header.getShort(0x0C);
        sectorShift = header.getShort(0x0E);
        long hashOffset = header.getInt(0x10) & 0xFFFFFFFFL;
        long blockOffset = header.getInt(0x14) & 0xFFFFFFFFL;
        int hashEntries = header.getInt(0x18);
        int blockEntries = header.getInt(0x1C);
        long highBlockOffset = 0;
        // Version 1 and later headers carry the high block table position and the upper 16 bits of
        // both table offsets. The capacity check skips these fields when the header was read
        // short.
        if (version >= 1 && header.capacity() >= 0x2C)
        {
            highBlockOffset = header.getLong(0x20);
            hashOffset |= (header.getShort(0x28) & 0xFFFFL) << 32;
            blockOffset |= (header.getShort(0x2A) & 0xFFFFL) << 32;
        }
        // HashTable.lookup wraps using hashEntries - 1, so a count that is not a power of two is
        // refused.
        if (hashEntries <= 0 || Integer.bitCount(hashEntries) != 1 || blockEntries < 0)
            throw new MPQException("bad table sizes");

        hashTable = new HashTable(table(channel, archiveOffset + hashOffset, hashEntries, "(hash table)"));
        // Reads two bytes per block entry, cut to what lies inside the channel.
        ByteBuffer high = highBlockOffset == 0 ? null
                : read(channel, archiveOffset + highBlockOffset, (int) Math.min(blockEntries * 2L, size - archiveOffset - highBlockOffset));
        blockTable = new BlockTable(table(channel, archiveOffset + blockOffset, blockEntries, "(block table)"), high);
    }

    /** Reads a table, what of it lies inside the channel, and decrypts it. */
    private static ByteBuffer table(SeekableByteChannel channel, long position, int entries, String name)
            throws IOException, MPQException
    {
        // A table running past the channel is cut, and length & ~15 drops a partial entry. For
        // example, 100 bytes left gives 96 bytes, which is six entries.
        long length = Math.min(entries * 16L, channel.size() - position);
        if (length < 0) throw new MPQException("a table lies past the end of the archive");
        ByteBuffer table = read(channel, position, (int) (length & ~15));
        // Both tables are decrypted with a key from Cryption.HashString of the table's fixed name,
        // using hash type 3.
        Cryption.decryptData(table, table, Cryption.HashString(name.getBytes(StandardCharsets.US_ASCII), 3));
        return table;
    }

    private static ByteBuffer read(SeekableByteChannel channel, long position, int length) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (channel)
        {
            channel.position(position);
            while (buffer.hasRemaining())
                if (channel.read(buffer) < 0) throw new IOException("the archive ended early");
        }
        // The buffer is flipped so callers read from position 0; BlockTable and HashTable read
        // from the current position.
        buffer.flip();
        return buffer;
    }

    /**
     * The block index of a file.
     *
     * @throws MPQException when the archive has no such file
     */
    public int lookupHash(HashLookup lookup) throws MPQException
    {
        int block = hashTable.lookup(lookup, preferredLocale);
        // A block index outside the table, or one whose EXISTS flag is clear, counts as not found.
        if (block < 0 || block >= blockTable.entries.length
                || (blockTable.entries[block].flags & ArchivedFile.EXISTS) == 0)
            throw new MPQException("file not found");
        return block;
    }

    /**
     * A file of the archive, ready to stream.
     *
     * @throws MPQException when the archive has no such file
     */
    public ArchivedFile lookupHash2(HashLookup lookup) throws MPQException
    {
        BlockTable.Entry entry = blockTable.entries[lookupHash(lookup)];
        ArchivedFile file = new ArchivedFile();
        file.fileSize = entry.fileSize;
        file.compressedSize = entry.compressedSize;
        // Block positions count from the archive start, so the archive's offset in the channel is
        // added.
        file.fileOffset = archiveOffset + entry.filePosition;
        file.flags = entry.flags;
        file.compression = entry.flags & (ArchivedFile.IMPLODED | ArchivedFile.COMPRESSED);
        file.singleUnit = file.hasFlag(ArchivedFile.SINGLE_UNIT);
        file.archiveShift = sectorShift;
        file.blockShift = sectorShift;
        if (file.hasFlag(ArchivedFile.ENCRYPTED))
        {
            // An encrypted file's key is hashed from its name. With FIX_KEY, the key is adjusted
            // by the low 32 bits of the position and then by the file size.
            file.key = Cryption.HashString(lookup.lookup, 3);
            if (file.hasFlag(ArchivedFile.FIX_KEY)) file.key = (file.key + (int) entry.filePosition) ^ file.fileSize;
        }
        // Single-unit and uncompressed files need no offset table, so they start ready; the
        // extractor loads the table for all other files.
        file.ready = file.singleUnit || file.compression == 0;
        return file;
    }
}
