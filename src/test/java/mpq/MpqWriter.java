/*
 * Builds an MPQ archive in memory from queued file records and writes it to disk. add and
 * addPacked only queue records. write appends a (listfile), lays out each file's data, fills the
 * hash and block tables and encrypts them, then fills in the 32-byte header reserved at the start.
 * Within each sector, pack runs before crypt.
 */
package mpq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import mpq.util.Cryption;

/** Test helper: writes a small version 1 archive with 512-byte sectors. */
public final class MpqWriter
{
    /**
     * Method bytes written in front of packed data; STORED data never goes through pack, so it
     * gets no method byte.
     */
    public static final int STORED = 0, ZLIB = 2, PKWARE = 8, BZIP2 = 0x10;

    /**
     * Records of {name, data, method, encrypted, singleUnit, packed}. Only add with a locale adds
     * a seventh element, and write uses the record length both to leave such files out of the
     * (listfile) and to fill the locale field of the hash entry.
     */
    private final List<Object[]> files = new ArrayList<>();

    /** Adds a file; {@code singleUnit} makes it one block. */
    public MpqWriter add(String name, byte[] data, int method, boolean encrypted, boolean singleUnit)
    {
        files.add(new Object[] { name, data, method, encrypted, singleUnit, null });
        return this;
    }

    /** Adds a file of one sector whose packed form under the method's mask is given. */
    public MpqWriter addPacked(String name, byte[] data, int method, byte[] packed)
    {
        // packed replaces whatever pack would compute for each sector, so it only fits files of
        // one sector.
        files.add(new Object[] { name, data, method, false, false, packed });
        return this;
    }

    /** The 16-bit samples of a mono and a stereo sound, and their Huffman-wrapped ADPCM sectors (the shared test vectors). */
    public static final byte[] MONO_PCM = HexFormat.of().parseHex("0000000000000000DB041E09F60B6109E404FAFF24FBE1F609F49EF61BFB0500BB4B3F5042B843B04600460046004600"),
            STEREO_PCM = HexFormat.of().parseHex("00000000000000000000000000000000DB04BDFD1E0937FBF60B33FA610965FBE404AEFDFAFFF0FF24FB7602E1F6A50409F4D7059EF6C2041BFB3D0205000E00BB4B20DA3F50CFD742B8972443B01B294600F1FB4600ACFF4600ACFF4600ACFF");

    /** Adds the two sounds as wave files, each one sector under Huffman and ADPCM (mask 0x41, 0x81). */
    public MpqWriter addSounds()
    {
        // Each mask combines two method bits; pack writes the mask as the method byte in front of
        // the given data.
        return addPacked("Sound\\Mono.wav", MONO_PCM, 0x41, HexFormat.of().parseHex("071972EEFBBEFBEA3D2E543BF7F75DD7457317D2EDFBBE54"))
                .addPacked("Sound\\Stereo.wav", STEREO_PCM, 0x81, HexFormat.of().parseHex("071972CEB9EFFBBEEFBBEF47C3C5B39D0FAD7AD3B3EFFA0B6F5DD745BBAE2BCBA90B5D4BF99E3EF77DDF970A"));
    }

    public MpqWriter add(String name, String text)
    {
        return add(name, text.getBytes(StandardCharsets.UTF_8), STORED, false, false);
    }

    /** Adds a stored file in a locale; the (listfile) leaves it out. */
    public MpqWriter add(String name, String text, int locale)
    {
        files.add(new Object[] { name, text.getBytes(StandardCharsets.UTF_8), STORED, false, false, null, locale });
        return this;
    }

    /** Adds a (listfile) of the names so far and writes the archive. */
    public Path write(Path path) throws IOException
    {
        StringBuilder names = new StringBuilder();
        // Records of length 7 carry a locale and are skipped; names are separated by CRLF.
        for (Object[] file : files) if (file.length < 7) names.append(file[0]).append("\r\n");
        // The (listfile) is queued like any stored file, so it counts toward the table sizes
        // computed next.
        add("(listfile)", names.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Placeholder for the header, filled in once the table offsets are known.
        out.write(new byte[32]);
        // A power of two above the number of files, so linear probing always finds a free slot; 9
        // files give 18, then 16, then 32 slots.
        int hashSize = Integer.highestOneBit(files.size() * 2) * 2;
        ByteBuffer hash = le(hashSize * 16);
        // Every field starts at -1, and a block index of -1 marks a free slot.
        for (int i = 0; i < hashSize * 4; i++) hash.putInt(-1);
        ByteBuffer block = le(files.size() * 16);
        for (int b = 0; b < files.size(); b++)
        {
            Object[] f = files.get(b);
            String name = (String) f[0];
            byte[] data = (byte[]) f[1];
            int method = (Integer) f[2];
            boolean encrypted = (Boolean) f[3], single = (Boolean) f[4];
            byte[] packed = (byte[]) f[5];
            // The file key is hash type 3 of the name after its last backslash; sector s is
            // encrypted with key + s.
            byte[] base = name.substring(name.lastIndexOf('\\') + 1).getBytes(StandardCharsets.UTF_8);
            int key = Cryption.HashString(base, 3);
            // The top bit is always set, plus one bit each for compressed, encrypted and single
            // unit.
            int flags = 0x80000000 | (method != STORED ? 0x200 : 0) | (encrypted ? 0x10000 : 0) | (single ? 0x1000000 : 0);
            int start = out.size();
            // Single-unit and stored files get no sector offset table. A single unit is packed
            // whole, and stored data is cut into 512-byte sectors that are written as they are.
            if (single || method == STORED)
            {
                int sectors = single ? 1 : (data.length + 511) / 512;
                for (int s = 0; s < sectors; s++)
                {
                    byte[] raw = single ? data : java.util.Arrays.copyOfRange(data, s * 512, Math.min(data.length, s * 512 + 512));
                    out.write(crypt(method == STORED ? raw : pack(raw, method, packed), encrypted, key + s));
                }
            }
            else
            {
                int sectors = (data.length + 511) / 512;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // One offset per sector plus the end, each counted from the file's start: 1200
                // bytes give 3 sectors, a 16-byte table and a first offset of 16.
                ByteBuffer table = le(sectors * 4 + 4);
                for (int s = 0; s < sectors; s++)
                {
                    table.putInt(sectors * 4 + 4 + body.size());
                    body.write(crypt(pack(java.util.Arrays.copyOfRange(data, s * 512, Math.min(data.length, s * 512 + 512)), method, packed), encrypted, key + s));
                }
                table.putInt(sectors * 4 + 4 + body.size());
                // The offset table is encrypted with key - 1.
                out.write(crypt(table.array(), encrypted, key - 1));
                body.writeTo(out);
            }
            // Block entry: data offset, size on disk, unpacked size, flags.
            block.putInt(start).putInt(out.size() - start).putInt(data.length).putInt(flags);
            byte[] upper = name.toUpperCase().getBytes(StandardCharsets.UTF_8);
            // Hash type 0 of the upper-cased full path picks the starting slot. Types 1 and 2 fill
            // the two name check fields, followed by the locale (0 unless given) and the block
            // index.
            int at = Cryption.HashString(upper, 0) & (hashSize - 1);
            while (hash.getInt(at * 16 + 12) != -1) at = (at + 1) & (hashSize - 1);
            hash.putInt(at * 16, Cryption.HashString(upper, 1)).putInt(at * 16 + 4, Cryption.HashString(upper, 2))
                    .putInt(at * 16 + 8, f.length < 7 ? 0 : (Integer) f[6]).putInt(at * 16 + 12, b);
        }
        int hashOffset = out.size();
        // Both tables are encrypted with hash type 3 of their fixed names.
        out.write(crypt(hash.array(), true, Cryption.HashString("(hash table)".getBytes(), 3)));
        int blockOffset = out.size();
        out.write(crypt(block.array(), true, Cryption.HashString("(block table)".getBytes(), 3)));
        byte[] archive = out.toByteArray();
        // Header: signature, size 32, archive size, two zero shorts for the format and the sector
        // shift (512-byte sectors), then table offsets and entry counts. flip then copies it over
        // the placeholder.
        le(32).put(new byte[] { 'M', 'P', 'Q', 0x1A }).putInt(32).putInt(archive.length).putShort((short) 0)
                .putShort((short) 0).putInt(hashOffset).putInt(blockOffset).putInt(hashSize).putInt(files.size())
                .flip().get(archive, 0, 32);
        return Files.write(path, archive);
    }

    private static ByteBuffer le(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The method byte and the packed data. */
    private static byte[] pack(byte[] raw, int method, byte[] packed) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A packed sector starts with the method byte, followed by the given packed bytes if any,
        // else zlib or bzip2 output.
        out.write(method);
        if (packed != null) out.write(packed);
        else if (method == ZLIB)
        {
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            byte[] buffer = new byte[raw.length + 64];
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        else if (method == BZIP2)
            try (BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(out))
            {
                bzip.write(raw);
            }
        // data that packing doesn't shrink is stored as it is
        return out.size() < raw.length ? out.toByteArray() : raw;
    }

    private static byte[] crypt(byte[] data, boolean encrypted, int key)
    {
        // Unencrypted data is returned as it is; encrypted data is changed in place and the same
        // array is returned.
        if (!encrypted) return data;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int seed = 0xEEEEEEEE;
        // Only whole 4-byte words are encrypted; a trailing 1 to 3 bytes stay plain.
        for (int i = 0; i + 4 <= data.length; i += 4)
        {
            // The seed advances by an entry from the table's fifth 256-entry section, chosen by
            // the key's low byte.
            seed += Cryption.CRYPT_TABLE[0x400 + (key & 0xFF)];
            int plain = buffer.getInt(i);
            buffer.putInt(i, plain ^ (key + seed));
            key = ((~key << 0x15) + 0x11111111) | (key >>> 0x0B);
            // The next seed depends on the plain word, so decryption must run forward in the same
            // order.
            seed = plain + seed + (seed << 5) + 3;
        }
        return data;
    }
}
