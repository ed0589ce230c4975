package com.dorvarex.w3prep;

/**
 * One file inside the source storage: its path, its size, and whether it is a local file.
 */
public final class StorageEntry {
    private final String path;
    /**
     * A long, so sizes past Integer.MAX_VALUE fit.
     */
    private final long size;
    private final boolean local;

    /**
     * Nothing is checked; a null path is stored as given.
     */
    public StorageEntry(String path, long size, boolean local) {
        this.path = path;
        this.size = size;
        this.local = local;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isLocal() {
        return local;
    }
}
