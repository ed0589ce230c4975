/*
 * Parses the decrypted hash table into parallel arrays, one slot per 16-byte entry. It finds a
 * name by linear probing from the name's start index. Each slot holds a 64-bit hash built from two
 * 32-bit words, a locale and a block index.
 */
package mpq;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The archive's hash table: for each name's hash, its locale and its entry in the block table.
 */
public final class HashTable
{
    /** A block index that marks the end of a chain. */
    private static final int EMPTY = 0xFFFFFFFF;
    /** A block index that marks a deleted file; the chain goes on past it. */
    private static final int DELETED = 0xFFFFFFFE;

    private final long[] hashes;
    private final short[] locales;
    private final int[] blocks;

    /**
     * Reads the decrypted table; its entry count is a power of two.
     */
    public HashTable(ByteBuffer table)
    {
        table.order(ByteOrder.LITTLE_ENDIAN);
        int size = table.remaining() / 16;
        hashes = new long[size];
        locales = new short[size];
        blocks = new int[size];
        for (int i = 0; i < size; i++)
        {
            long first = table.getInt() & 0xFFFFFFFFL;
            // The second word becomes the high half. The first is masked so its sign bit does not
            // spill into the upper half.
            hashes[i] = ((long) table.getInt() << 32) | first;
            locales[i] = table.getShort();
            table.getShort(); // platform
            blocks[i] = table.getInt();
        }
    }

    /**
     * The block index of the name, or -1. An entry in the given locale wins over a neutral one
     * (locale 0), which wins over any other.
     */
    public int lookup(HashLookup name, int locale)
    {
        int size = blocks.length;
        int found = -1;
        int rank = 0;
        // Probing starts at the name's index and wraps using size - 1, which works because size is
        // a power of two. It stops at an empty slot or once every slot has been seen. For example,
        // size 8 and index 13 start at slot 5.
        for (int i = 0, at = name.index & (size - 1); i < size && blocks[at] != EMPTY; i++, at = (at + 1) & (size - 1))
        {
            if (blocks[at] == DELETED || hashes[at] != name.hash) continue;
            // Locale is compared unsigned; the rank is 3 for the wanted locale, 2 for neutral and
            // 1 for any other. Only a strictly higher rank replaces the current result, so the
            // first slot of the best rank wins.
            int thisRank = (locales[at] & 0xFFFF) == locale ? 3 : locales[at] == 0 ? 2 : 1;
            if (thisRank > rank)
            {
                rank = thisRank;
                found = blocks[at];
            }
        }
        return found;
    }
}
