/*
 * Decodes one sound sector, keeping two values per channel in two arrays: the current sample and
 * an index into STEPS. It first writes each channel's opening sample, then walks the code bytes,
 * handing each to the next channel in turn. It stops when the input ends or when another sample
 * would not fit in size bytes.
 */
package mpq.compression;

/**
 * Decodes the ADPCM coding of sound sectors (mask 0x40 for one channel, 0x80 for two): a byte of
 * 0, the shift of the rounding term, a first 16-bit sample for each channel, then a code byte for
 * each step, the channels in turn. A code moves a channel's sample by its step, which the code
 * then makes larger or smaller; 0x80 repeats the sample with a smaller step, 0x81 makes the step
 * larger and gives no sample. The output is 16-bit little-endian samples, the channels in turn.
 */
public final class ADPCM
{
    private static final int[] STEPS = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
            80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
            544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
            2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
            12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
    private static final int[] INDEX_CHANGES = {
            -1, 0, -1, 4, -1, 2, -1, 6, -1, 1, -1, 5, -1, 3, -1, 7, -1, 1, -1, 5, -1, 3, -1, 7, -1, 2, -1, 4,
            -1, 6, -1, 8 };
    /**
     * Each channel's step index starts here.
     */
    private static final int FIRST_INDEX = 44;

    private ADPCM()
    {
    }

    /**
     * Decodes the sector {@code in} of {@code channels} channels into at most {@code size} bytes.
     *
     * @return the decoded bytes
     */
    public static byte[] decode(byte[] in, int channels, int size)
    {
        byte[] out = new byte[size];
        int next = 0;
        // This shift sets the base term step >> shift that every difference starts from.
        int shift = in[1];
        int[] samples = new int[channels];
        int[] indexes = new int[channels];
        int offset = 2;
        for (int channel = 0; channel < channels; channel++, offset += 2)
        {
            // The sample is assembled little-endian and cast to short so it is sign-extended.
            samples[channel] = (short) ((in[offset] & 0xFF) | (in[offset + 1] << 8));
            indexes[channel] = FIRST_INDEX;
            if (next + 2 <= size) next = put(out, next, samples[channel]);
        }
        for (int channel = 0; offset < in.length && next + 2 <= size; offset++)
        {
            int code = in[offset] & 0xFF;
            if (code == 0x81)
            {
                // 0x81 changes only the step and skips the channel advance, so the next code goes
                // to the same channel.
                indexes[channel] = Math.min(indexes[channel] + 8, STEPS.length - 1);
                continue;
            }
            if (code == 0x80) indexes[channel] = Math.max(indexes[channel] - 1, 0);
            else
            {
                int step = STEPS[indexes[channel]];
                // The difference is the base term plus step >> bit for each of the low six bits
                // that is set. For example, step 16, shift 1 and code 0x05 give 8 + 16 + 4 = 28.
                int difference = step >> shift;
                for (int bit = 0; bit < 6; bit++)
                    if ((code & (1 << bit)) != 0) difference += step >> bit;
                // Bit 6 picks the sign, and the result is clamped to the 16-bit range.
                samples[channel] = (code & 0x40) != 0 ? Math.max(samples[channel] - difference, Short.MIN_VALUE)
                        : Math.min(samples[channel] + difference, Short.MAX_VALUE);
                // The low five bits select the change from INDEX_CHANGES, and the index is clamped
                // to stay inside STEPS.
                indexes[channel] = Math.min(Math.max(indexes[channel] + INDEX_CHANGES[code & 0x1F], 0), STEPS.length - 1);
            }
            // Code 0x80 reaches this line too, so it writes the unchanged sample.
            next = put(out, next, samples[channel]);
            channel = (channel + 1) % channels;
        }
        // When the input ends early, the output is cut to the bytes actually written.
        return next == size ? out : java.util.Arrays.copyOf(out, next);
    }

    private static int put(byte[] out, int next, int sample)
    {
        out[next] = (byte) sample;
        out[next + 1] = (byte) (sample >> 8);
        return next + 2;
    }
}
