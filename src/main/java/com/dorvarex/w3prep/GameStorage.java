package com.dorvarex.w3prep;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Read-only access to the game installation's files.
 */
public interface GameStorage extends Closeable {

    /** Names of entries that could not be read; none by default. */
    default List<String> getUnreadableNames() {
        // The returned list is immutable, so callers must copy it before adding to it.
        return Collections.emptyList();
    }

    /** Lists every file the installation provides. */
    List<StorageEntry> listEntries() throws IOException;

    /** A block check over the given names; not available by default. */
    default BlockCheck calibrate(List<String> hdNames) {
        // Callers get a value rather than null when the storage cannot check blocks.
        return BlockCheck.notAvailable();
    }

    /** The installation's locale, or null when it is unknown. */
    default String getLocale() {
        return null;
    }

    /** The installation version, or null when it is unknown. */
    String getVersion();

    /** Reads the file content. */
    byte[] read(String logicalPath) throws IOException;

    /** Where the input is read from, or null. */
    default String getSource() {
        return null;
    }
}
