package com.normerel.zalsalix.util;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.datasources.AssetPathFallback;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.IndependentStream;

import java.io.InputStream;

/** A libGDX {@link FileHandle} whose contents are read from a {@link DataSource}.
 *  
 *  @see #read() */
public class DataSourceFileHandle extends FileHandle {

    /** Lowercase file extensions that mark a resource path as a sound, in the order substitutes are tried. */
    private static final String[] SOUND_EXTENSIONS = new String[]{ ".flac", ".wav", ".ogg", ".mp3" };

    private final DataSource dataSource;

    /**
     * Sound paths are resolved before the handle is built, so path() names the substitute that was
     * actually found.
     */
    public DataSourceFileHandle(final DataSource dataSource, String path) {
        this(resolveSoundPath(dataSource, path), dataSource);
    }

    /** Takes the path as given, without sound path resolution. */
    private DataSourceFileHandle(final String path, final DataSource dataSource) {
        super(path);
        this.dataSource = dataSource;
    }

    /** Whether the path's extension (after the last separator) is one of {@link #SOUND_EXTENSIONS}. */
    public static boolean isSoundPath(final String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' or '\' belongs to a directory name, so "sound.v2/hit" has no
        // extension.
        if (dot == -1 || dot < Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
            return false;
        }
        // Locale.US keeps lowercasing independent of the default locale.
        String extension = path.substring(dot).toLowerCase(java.util.Locale.US);
        for (String candidate : SOUND_EXTENSIONS) {
            if (candidate.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps a path as given, skipping the sound lookup.
     */
    public static DataSourceFileHandle ofResolved(final DataSource dataSource, final String path) {
        return new DataSourceFileHandle(path, dataSource);
    }

    /** For a sound path, the first existing recording among the requested name and the same name with the other
     *  {@link #SOUND_EXTENSIONS}; the request itself when there is none. Other paths are returned unchanged.
     *  <p>
     *  The request's own name leads the list; the differently-coded alternatives follow in {@link #SOUND_EXTENSIONS} order. */
    public static String resolveSoundPath(final DataSource dataSource, final String path) {
        if (!isSoundPath(path)) {
            return path;
        }
        int dot = path.lastIndexOf('.');
        String extension = path.substring(dot).toLowerCase(java.util.Locale.US);
        String stem = path.substring(0, dot);

        // isSoundPath guarantees the extension is one of SOUND_EXTENSIONS, so exactly one is
        // skipped and the array fills. For example, "a/hit.wav" gives hit.wav, hit.flac, hit.ogg,
        // hit.mp3.
        String[] candidates = new String[SOUND_EXTENSIONS.length];
        candidates[0] = path;
        int count = 1;
        for (String preferred : SOUND_EXTENSIONS) {
            if (!preferred.equals(extension)) {
                candidates[count++] = stem + preferred;
            }
        }
        // All candidates are looked up directly before any fallback, so an existing alternate
        // extension wins over a fallback of the request.
        String found = dataSource.findFirst(candidates);
        if (found != null) {
            return found;
        }
        // Nothing found directly: try the asset path fallbacks for each candidate in turn.
        for (int i = 0; i < count; i++) {
            String rescued = AssetPathFallback.find(dataSource, candidates[i]);
            if (rescued != null) {
                return rescued;
            }
        }
        // With no match, the handle keeps the name that was asked for.
        return path;
    }

    public IndependentStream.Opener opener() {
        return dataSource.opener(path());
    }

    @Override
    public String path() {
        return file().getPath();
    }

    @Override
    public InputStream read() {
        return dataSource.getResourceAsStream(path());
    }

    /** Storage key for this file: the plain path, or {@code "path~origin"} when the data source reports an origin for it. */
    public String storageKey() {
        // Different origins give different keys, e.g. "units/a.mdx" with origin "x" becomes
        // "units/a.mdx~x".
        String origin = dataSource.originOf(path());
        String path = path();
        return origin == null ? path : path + '~' + origin;
    }

    /** The storage key of a handle: {@linkplain #storageKey() its own key} for a data-source handle, the
     *  path for any other. */
    public static String storageKey(final FileHandle file) {
        return file instanceof DataSourceFileHandle ? ((DataSourceFileHandle) file).storageKey() : file.path();
    }
}
