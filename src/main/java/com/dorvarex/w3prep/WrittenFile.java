package com.dorvarex.w3prep;

/**
 * One file written into a pack: its path in the pack, its layer, its size and its checksums.
 */
public final class WrittenFile {
    private final String zipPath;
    private final String layer;
    private final long size;
    /**
     * A long holds any 32-bit checksum as a non-negative value.
     */
    private final long crc;
    private final String md5;

    /**
     * Nothing is checked; every value is stored as given.
     */
    public WrittenFile(String zipPath, String layer, long size, long crc, String md5) {
        super();
        this.zipPath = zipPath;
        this.layer = layer;
        this.size = size;
        this.crc = crc;
        this.md5 = md5;
    }

    public long getCrc() {
        return crc;
    }

    public String getLayer() {
        return layer;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

    public String getZipPath() {
        return zipPath;
    }
}
