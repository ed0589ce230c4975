/*
 * Builds the shared table once at class load. HashString and decryptData both index into it:
 * HashString by type in the first four groups, and decryptData in the fifth, driven by the key.
 */
package mpq.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The hashing and the block cipher of the MoPaQ container format.
 */
public final class Cryption
{
    /**
     * The shared table of the format: 5 groups of 256 values, the first four for the hash types
     * and the last for the cipher.
     */
    public static final int[] CRYPT_TABLE = new int[0x500];

    static
    {
        int seed = 0x00100001;
        // Entries are filled one index at a time across all five groups, entry i of group 0 and
        // then of groups 1 to 4, all from one running seed.
        for (int index1 = 0; index1 < 0x100; index1++)
            for (int index2 = index1, i = 0; i < 5; i++, index2 += 0x100)
            {
                // Two steps of the generator make each entry, the first giving the high 16 bits
                // and the second the low 16.
                seed = (seed * 125 + 3) % 0x2AAAAB;
                int high = (seed & 0xFFFF) << 0x10;
                seed = (seed * 125 + 3) % 0x2AAAAB;
                CRYPT_TABLE[index2] = high | (seed & 0xFFFF);
            }
    }

    private Cryption()
    {
    }

    /**
     * Hashes a name. Type 0 gives the table index, 1 and 2 the two check values, 3 a file key.
     * Lower case ASCII letters hash as upper case.
     */
    public static int HashString(byte[] string, int type)
    {
        int seed1 = 0x7FED7FED;
        int seed2 = 0xEEEEEEEE;
        for (byte b : string)
        {
            int ch = b & 0xFF;
            // Only a to z change; other bytes, including those above 0x7F, hash as they are.
            if (ch >= 'a' && ch <= 'z') ch -= 0x20;
            // (type << 8) + ch picks entry ch of group type.
            seed1 = CRYPT_TABLE[(type << 8) + ch] ^ (seed1 + seed2);
            seed2 = ch + seed1 + seed2 + (seed2 << 5) + 3;
        }
        return seed1;
    }

    /**
     * Decrypts the whole little-endian words from src's position into dst's position; src and
     * dst may be the same buffer. Neither position moves. Bytes after the last whole word are
     * copied as they are.
     */
    public static void decryptData(ByteBuffer src, ByteBuffer dst, int key)
    {
        // The duplicates carry their own positions and byte order; with one buffer, out writes
        // each word where in has just read it.
        ByteBuffer in = src.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = dst.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int seed = 0xEEEEEEEE;
        while (in.remaining() >= 4)
        {
            // Indexed by the key's low byte in the fifth group.
            seed += CRYPT_TABLE[0x400 + (key & 0xFF)];
            int value = in.getInt() ^ (key + seed);
            // The key and seed change after every word, and the seed takes in the decrypted value,
            // so words must be done in order from the first.
            key = ((~key << 0x15) + 0x11111111) | (key >>> 0x0B);
            seed = value + seed + (seed << 5) + 3;
            out.putInt(value);
        }
        // With one buffer, the trailing bytes are already in place.
        if (src != dst) out.put(in);
    }
}
