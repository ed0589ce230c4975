/*
 * Parses the decrypted block table into 16-byte little-endian entries of position, compressed
 * size, file size and flags, in table order.
 */
package mpq;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The archive's block table: where each stored file lies, its sizes and its flags.
 */
public final class BlockTable
{
    public final Entry[] entries;

    /**
     * Reads the decrypted table; {@code high} holds the upper 16 bits of each position, or is
     * null.
     */
    public BlockTable(ByteBuffer table, ByteBuffer high)
    {
        table.order(ByteOrder.LITTLE_ENDIAN);
        // Trailing bytes too few for a whole entry are ignored.
        entries = new Entry[table.remaining() / 16];
        for (int i = 0; i < entries.length; i++)
        {
            Entry entry = new Entry();
            // This is the unsigned low 32 bits of the position; the high table, when present, adds
            // bits 32 to 47.
            entry.filePosition = table.getInt() & 0xFFFFFFFFL;
            entry.compressedSize = table.getInt();
            entry.fileSize = table.getInt();
            entry.flags = table.getInt();
            // If high runs out of bytes, later entries keep 32-bit positions.
            if (high != null && high.remaining() >= 2)
                entry.filePosition |= (high.order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFFL) << 32;
            entries[i] = entry;
        }
    }

    /**
     * Plain holder for one entry's position, both sizes and flags.
     */
    public static final class Entry
    {
        public long filePosition;
        public int compressedSize;
        public int fileSize;
        public int flags;
    }
}
