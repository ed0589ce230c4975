/*
 * Derives the lookup keys for an archive entry name from the upper-cased UTF-8 bytes of the name.
 * Hash types 2 and 1 are packed into one 64-bit value with type 2 in the high half, type 0 gives
 * the table index, and lookup keeps the bytes after the last backslash or slash.
 */
package mpq;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import mpq.util.Cryption;

public final class HashLookup implements Serializable
{
    public final byte[] lookup;
    public final long hash;
    public final int index;

    public HashLookup(String lookupString)
    {
        int[] crypt = Cryption.CRYPT_TABLE;
        //make the string uppercase, then convert to bytes
        byte[] lookupStringBytes = lookupString.toUpperCase(Locale.US).getBytes(StandardCharsets.UTF_8);
        long hash = Cryption.HashString(lookupStringBytes, 2);
        hash <<= 32;
        // The mask stops a negative low hash from sign-extending over the high 32 bits.
        hash |= (Cryption.HashString(lookupStringBytes, 1) & 0xFFFFFFFFL);
        this.hash = hash;
        index = Cryption.HashString(lookupStringBytes, 0);
        // keep only the part after the last path separator
        int start = 0;
        for (int i = lookupStringBytes.length - 1; i >= 0; i--)
            if (lookupStringBytes[i] == 0x5C || lookupStringBytes[i] == 0x2F)
            {
                start = i + 1;
                break;
            }
        // For "dir\\file.txt" this copies "FILE.TXT"; a name with no separator is copied whole.
        lookup = new byte[lookupStringBytes.length - start];
        System.arraycopy(lookupStringBytes, start, lookup, 0, lookup.length);
    }
}
