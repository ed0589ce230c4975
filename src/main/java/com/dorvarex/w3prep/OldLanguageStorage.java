/*
 * Wraps a game storage so a name can also point at an old game's files: "old-install:" names are
 * read from the old files, "merged:" names read one file from each side and combine them through
 * StringMerge, and every other name, plus the list, version, locale and source, comes from the
 * base storage.
 */
package com.dorvarex.w3prep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class OldLanguageStorage implements GameStorage {

    private final GameStorage base;
    private final OldFiles old;
    static final String OLD = "old-install:";
    static final String MERGED = "merged:";
    private static final char SEPARATOR = '|';

    public OldLanguageStorage(GameStorage base, OldFiles old) {
        this.base = base;
        this.old = old;
    }

    /**
     * mergedSource("a.txt", "b.txt") gives "merged:a.txt|b.txt", the form read takes apart.
     */
    public static String mergedSource(String downloaded, String oldArchive) {
        return MERGED + downloaded + SEPARATOR + oldArchive;
    }

    @Override
    public BlockCheck calibrate(List<String> sample) {
        // Only plain names reach the base storage's calibration.
        List<String> basic = new ArrayList<>();
        for (String entry : sample) {
            if (!entry.startsWith(OLD) && !entry.startsWith(MERGED)) {
                basic.add(entry);
            }
        }
        return base.calibrate(basic);
    }

    @Override
    public void close() {
    }

    @Override
    public String getLocale() {
        return base.getLocale();
    }

    @Override
    public String getSource() {
        return base.getSource();
    }

    @Override
    public List<String> getUnreadableNames() {
        return base.getUnreadableNames();
    }

    @Override
    public String getVersion() {
        return base.getVersion();
    }

    @Override
    public List<StorageEntry> listEntries() throws IOException {
        return base.listEntries();
    }

    @Override
    public byte[] read(String name) throws IOException {
        if (name.startsWith(OLD)) {
            return old.read(name.substring(OLD.length()));
        }
        if (name.startsWith(MERGED)) {
            // merged:<base name>|<old name>, split at the last separator
            int split = name.lastIndexOf(SEPARATOR);
            // The base name may hold '|' but the old name may not: "merged:a|b|c" reads base "a|b"
            // and old "c".
            String inside = name.substring(split + 1);
            return StringMerge.merge(inside, base.read(name.substring(MERGED.length(), split)), old.read(inside)).getText();
        }
        return base.read(name);
    }
}
