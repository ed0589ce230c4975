package net.zalsalix.lan.maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import net.zalsalix.lan.protocol.LanData;

/**
 * Validation and hashing of map files shared over LAN. The host transmits size,
 * CRC-32 and SHA-256 of every map; clients compare them against their local files.
 */
public abstract class MapHash {

    /**
     * Compared with the name's upper-cased stem, so "con.w3x" and "Con.W3M" are both rejected.
     */
    public static final String[] RESERVED = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2",
            "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3",
            "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9" };

    /** @return null, or why a map of this name must not be shared */
    public static String checkName(String name) {
        if (name == null || name.isEmpty()) {
            return "empty name";
        }
        // Counted in chars. A 60-char stem plus ".w3x" is exactly 64 and still allowed.
        if (name.length() > 64) {
            return "name too long";
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Rejects control characters, DEL and the characters Windows forbids in file names,
            // including both path separators.
            if (c < 0x20 || c == 0x7F || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return "illegal character in name";
            }
        }
        // a name used as a file name must not point outside its folder
        if (name.contains("..") || name.startsWith(".") || name.startsWith(" ")
                || name.endsWith(".") || name.endsWith(" ")) {
            return "illegal name";
        }
        // Locale.ROOT keeps case folding independent of the default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".w3x") && !lower.endsWith(".w3m")) {
            return "not a map file";
        }
        // Windows reserves these device names even with an extension appended.
        String stem = name.substring(0, name.indexOf('.')).toUpperCase(Locale.ROOT);
        for (String reserved : RESERVED) {
            if (stem.equals(reserved)) {
                return "reserved name";
            }
        }
        return null;
    }

    /** @return null if the data holds an MPQ signature, otherwise why not */
    public static String checkHeader(int length, byte[] head) {
        // The MPQ signature ("MPQ\x1A", or "MPQ\x1B" for a user data block) is looked
        // for on 512-byte boundaries.
        for (int i = 0; i + 32 <= length; i += 512) {
            // Each tested offset needs 32 bytes, the size of an MPQ header. With length 1000, only
            // offsets 0 and 512 are checked.
            if (head[i] == 'M' && head[i + 1] == 'P' && head[i + 2] == 'Q'
                    && (head[i + 3] == 0x1A || head[i + 3] == 0x1B)) {
                return null;
            }
        }
        return "not an MPQ archive";
    }

    /** @return null, or why the received metadata is unusable */
    public static String checkInfo(LanData.MapInfo info) {
        // MapInfo comes over the network: validated, never trusted.
        String badName = checkName(info.name);
        if (badName != null) {
            return badName;
        }
        // 512 MiB is 536,870,912 bytes, which still fits in an int.
        if (info.size <= 0 || info.size > 512 * 1024 * 1024) {
            return "bad size";
        }
        // A SHA-256 digest is exactly 32 bytes.
        if (info.sha256.length != 32) {
            return "no hash";
        }
        return null;
    }

    public static final class Result {
        public long size;
        public int crc32;
        public byte[] sha256;

        public Result(long size, int crc32, byte[] sha256) {
            this.size = size;
            this.crc32 = crc32;
            this.sha256 = sha256;
        }

        public Result() {
            sha256 = new byte[16];
        }
    }

    /**
     * Hash a file once: size, CRC-32 and SHA-256 in one pass.
     *
     * @return null if cancelled
     */
    public static Result compute(File file, BooleanSupplier cancel) throws IOException {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 unavailable", impossible);
        }
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[1 << 16];
        long count = 0;

        InputStream in = new FileInputStream(file);
        try {
            int read;
            // read returns -1 at end of stream. The loop would also stop on 0, which only an empty
            // buffer gives.
            while ((read = in.read(buffer)) > 0) {
                // Checked once per 64 KiB chunk. A cancel returns null rather than a partial
                // result.
                if (cancel != null && cancel.getAsBoolean()) {
                    return null;
                }

                sha256.update(buffer, 0, read);
                crc32.update(buffer, 0, read);
                count += read;
            }
        } finally {
            in.close();
        }

        byte[] digest = sha256.digest();
        // CRC32.getValue ranges over 0..4294967295. The cast keeps the low 32 bits, so values
        // above 2147483647 become negative.
        int checksum = (int) crc32.getValue();
        return new Result(count, checksum, digest);
    }

    /** Builds the shareable info for a local map; throws if the map cannot be shared. */
    public static LanData.MapInfo describe(File file, Result result) throws IOException {
        LanData.MapInfo info = new LanData.MapInfo();
        info.name = file.getName();
        // A 3 GiB file clamps to 2147483647, and checkInfo then rejects it as "bad size".
        info.size = (int) Math.min(result.size, Integer.MAX_VALUE);
        info.sha256 = result.sha256;
        info.crc32 = result.crc32;

        // A map that checkInfo would reject must not be listed.
        String badInfo = checkInfo(info);
        if (badInfo != null) {
            throw new IOException("map cannot be shared: " + badInfo);
        }

        // Look for the MPQ signature in the first megabyte.
        byte[] head = new byte[1 << 20];
        int header = 0;
        InputStream in = new FileInputStream(file);
        try {
            int read;
            // Reads until the buffer is full or the stream ends. header ends as the number of
            // bytes actually read, which checkHeader relies on.
            while (header < head.length && (read = in.read(head, header, head.length - header)) > 0) {
                header += read;
            }
        } finally {
            in.close();
        }
        // Files shorter than 32 bytes never match.
        String headerProblem = checkHeader(header, head);
        if (headerProblem != null) {
            throw new IOException("map cannot be shared: " + headerProblem);
        }

        return info;
    }

    public static byte[] fromHex(String hex) {
        // An odd length cannot form whole bytes. null tells callers the text is not hex.
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts upper and lower case and returns -1 for any other character.
            int hi = Character.digit(hex.charAt(i << 1), 16);
            int lo = Character.digit(hex.charAt((i << 1) + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        // Output is lowercase, two chars per byte: byte -1 gives "ff", which fromHex reads back.
        StringBuilder hex = new StringBuilder(bytes.length << 1);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
