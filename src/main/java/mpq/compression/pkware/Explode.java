/*
 * Unpacks one buffer in the implode format. explode reads the two header bytes, then one flag bit
 * per item. A literal arrives either as 8 raw bits or through the LITERALS code. A match reads a
 * length through LENGTHS plus extra bits, then a distance through DISTANCES plus low bits, and
 * copies from the output. All reads share one low-bit-first reader, so calls must follow stream
 * order, and the three Code tables are built once and shared by every call.
 */
package mpq.compression.pkware;

/**
 * Decodes the PKWARE Data Compression Library's "implode" format. The data starts with the
 * literal coding (0 plain bytes, 1 coded text) and the dictionary size (4 to 6 bits of
 * distance), then a stream read from the low bit of each byte: a 0 bit and a literal, or a 1
 * bit, a length and a distance. The length 519 ends the data.
 */
public final class Explode
{
    /** Code lengths, as run counts in the high half and lengths in the low half of each byte. */
    private static final int[] LITERAL_LENGTHS = { 11, 124, 8, 7, 28, 7, 188, 13, 76, 4, 10, 8, 12,
            10, 12, 10, 8, 23, 8, 9, 7, 6, 7, 8, 7, 6, 55, 8, 23, 24, 12, 11, 7, 9, 11, 12, 6, 7, 22,
            5, 7, 24, 6, 11, 9, 6, 7, 22, 7, 11, 38, 7, 9, 8, 25, 11, 8, 11, 9, 12, 8, 12, 5, 38, 5,
            38, 5, 11, 7, 5, 6, 21, 6, 10, 53, 8, 7, 24, 10, 27, 44, 253, 253, 253, 252, 252, 252, 13,
            12, 45, 12, 45, 12, 61, 12, 45, 44, 173 };
    private static final int[] LENGTH_LENGTHS = { 2, 35, 36, 53, 38, 23 };
    private static final int[] DISTANCE_LENGTHS = { 2, 20, 53, 230, 247, 151, 248 };
    /**
     * Both tables are indexed by length symbol: symbol 9 gives 12 plus a 2-bit value, so lengths
     * 12 to 15.
     */
    private static final int[] LENGTH_BASE = { 3, 2, 4, 5, 6, 7, 8, 9, 10, 12, 16, 24, 40, 72, 136, 264 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * The largest length there is: base 264 plus an 8-bit extra of 255.
     */
    private static final int END = 519;

    private static final Code LITERALS = new Code(LITERAL_LENGTHS);
    private static final Code LENGTHS = new Code(LENGTH_LENGTHS);
    private static final Code DISTANCES = new Code(DISTANCE_LENGTHS);

    private final byte[] in;
    private int offset;
    private int bitBuffer;
    private int bitCount;

    private Explode(byte[] in)
    {
        this.in = in;
    }

    /**
     * Decodes {@code in} into at most {@code size} bytes; the data ends at its end code or when
     * {@code size} bytes are out.
     *
     * @return the decoded bytes
     */
    public static byte[] explode(byte[] in, int size) throws PKException
    {
        Explode stream = new Explode(in);
        // coded picks how literals arrive: 0 as raw bytes, 1 through LITERALS.
        int coded = stream.bits(8);
        int dictionary = stream.bits(8);
        if (coded > 1) throw new PKException("unknown literal coding " + coded);
        if (dictionary < 4 || dictionary > 6) throw new PKException("unknown dictionary size " + dictionary);
        byte[] out = new byte[size];
        int next = 0;
        while (next < size)
            if (stream.bits(1) == 0) out[next++] = (byte) (coded == 1 ? stream.decode(LITERALS) : stream.bits(8));
            else
            {
                int symbol = stream.decode(LENGTHS);
                int length = LENGTH_BASE[symbol] + stream.bits(LENGTH_EXTRA[symbol]);
                if (length == END) break;
                // A length of 2 always takes 2 low distance bits, and longer matches take as many
                // bits as the dictionary byte says. With 4 bits, a distance code of 3 and low bits
                // of 5 give (3 << 4) + 5 + 1 = 54.
                int low = length == 2 ? 2 : dictionary;
                int distance = (stream.decode(DISTANCES) << low) + stream.bits(low) + 1;
                // A distance reaching past the start of the output has nothing to copy from.
                if (distance > next) throw new PKException("distance too far back");
                // Copying one byte at a time lets a match overlap what it writes: distance 1 with
                // length 5 repeats the last byte five times. The copy also stops at size.
                for (; length > 0 && next < size; length--, next++)
                    out[next] = out[next - distance];
            }
        return next == size ? out : java.util.Arrays.copyOf(out, next);
    }

    private int bits(int need) throws PKException
    {
        while (bitCount < need)
        {
            if (offset == in.length) throw new PKException("data ended early");
            bitBuffer |= (in[offset++] & 0xFF) << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << need) - 1);
        bitBuffer >>>= need;
        bitCount -= need;
        return value;
    }

    /** Reads one code; codes are canonical, stored from their first bit on, with each bit inverted. */
    private int decode(Code table) throws PKException
    {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int length = 1; length < table.count.length; length++)
        {
            // Inverting each bit turns the stored form into the canonical code, which is built
            // first bit on.
            code |= bits(1) ^ 1;
            int count = table.count[length];
            // Canonical codes of one length are consecutive from first, so the offset into this
            // length's run picks the symbol.
            if (code - first < count) return table.symbol[index + code - first];
            index += count;
            // The first code of the next length is the one after this length's last code, shifted
            // one bit left.
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new PKException("bad code");
    }

    /** A canonical code: how many codes each length has, and the symbols in code order. */
    private static final class Code
    {
        /**
         * Indexed by code length; lengths run up to 13.
         */
        final int[] count = new int[14];
        final int[] symbol;

        Code(int[] runs)
        {
            int[] lengths = new int[256];
            int n = 0;
            for (int run : runs)
                for (int i = (run >> 4) + 1; i > 0; i--)
                    lengths[n++] = run & 15;
            symbol = new int[n];
            for (int i = 0; i < n; i++)
                count[lengths[i]]++;
            int[] offsets = new int[count.length];
            // offsets[l] is where the symbols of length l start in symbol, so the next loop fills
            // them in value order within each length.
            for (int length = 1; length + 1 < count.length; length++)
                offsets[length + 1] = offsets[length] + count[length];
            for (int i = 0; i < n; i++)
                symbol[offsets[lengths[i]]++] = i;
        }
    }
}
