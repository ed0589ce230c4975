package com.normerel.zalsalix.datasources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public interface DataSource {
    void close();

    default File fileOnDisk(final String internalFilePath) {
        return null;
    }

    /**
     * Paths are tried in the order given. The result is null when none exists or no path is given.
     */
    default String findFirst(final String... internalFilePaths) {
        for (final String internalFilePath : internalFilePaths) {
            if (has(internalFilePath)) {
                return internalFilePath;
            }
        }
        return null;
    }

    File getDirectory(String internalFilePath);

    File getFile(String internalFilePath) throws IOException;

    /**
     * A source without a list gives an empty list. Otherwise the result is a new list of the
     * matches, in the order of the source list.
     */
    default Collection<String> getListfile(Predicate<String> accepting) {
        final Collection<String> listfile = getListfile();
        if (listfile == null) {
            return Collections.emptyList();
        }
        final List<String> matching = new ArrayList<>();
        for (final String file : listfile) {
            if (accepting.test(file)) {
                matching.add(file);
            }
        }
        return matching;
    }

    default Collection<String> getListfileByExtension(final String extension) {
        return getListfile(PathFilter.endingWith(extension));
    }

    Collection<String> getListfile();

    InputStream getResourceAsStream(String path);

    boolean has(String internalFilePath);

    /**
     * A view of this source for graphics loading. By default it is this
     * source itself.
     */
    default DataSource graphicsIndependent() {
        return this;
    }

    /**
     * An openable stream that is independent of the other streams, or null.
     */
    default IndependentStream.Opener opener(final String internalFilePath) {
        return null;
    }

    /**
     * A value that shows the file changed when this value changes, or null
     * when this source has no such value.
     */
    default String originOf(final String filePath) {
        return null;
    }

    /**
     * A number that changes when some file of this source changed. 0 means
     * this source cannot be watched.
     */
    default int revision() {
        return 0;
    }

    ByteBuffer read(String internalFilePath);

    /**
     * A path check that can start at an offset into the path.
     * {@link #endingWith} checks the end of the path without case.
     */
    interface PathFilter extends Predicate<String> {
        static PathFilter endingWith(final String extension) {
            final int length = extension.length();
            // The extension has to lie wholly at or after pathOffset. For example, with path
            // "ab.mdx", offset 4 and ".mdx", only 2 chars are left, so the test is false even
            // though the path ends in ".mdx".
            return (path, pathOffset) -> path.length() - pathOffset >= length
                    && path.regionMatches(true, path.length() - length, extension, 0, length);
        }

        static PathFilter of(final Predicate<String> filter) {
            // A PathFilter is returned as it is, so it keeps its own offset handling. Any other
            // predicate sees the substring, which is only copied when the offset is not 0.
            return filter instanceof PathFilter ? (PathFilter) filter
                    : (path, pathOffset) -> filter.test(pathOffset != 0 ? path.substring(pathOffset) : path);
        }

        /**
         * Tests the part of the path that starts at the given offset.
         */
        boolean test(String path, int pathOffset);

        @Override
        default boolean test(final String path) {
            // The whole path is tested, from offset 0.
            return test(path, 0);
        }
    }
}
