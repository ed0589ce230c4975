/*
 * Holds the immutable result of describing a game source: its identity fields, the download totals
 * for each graphics set, and the Problem findings. A Problem carries a code, a blocking flag, a
 * count and a message for the player, and its toString gives the short token that is joined into a
 * manifest field. isBlocked, getSetNames and getSourceBuild derive their answers from the stored
 * fields. The lists are kept as read-only views, so nothing can change them through this object.
 */
package com.dorvarex.w3prep;

import java.util.Collections;
import java.util.List;

/**
 * Everything a check collects about a game source: what it is, what it
 * contains and whether the download is complete. The findings are plain
 * data, and the words of the messages are written for a player, not a
 * developer: they say what to do in the game launcher.
 */
public final class SourceInfo {

    /** One finding. Blocking ones prevent a pack. */
    public static final class Problem {
        public enum Code {
            NOT_DOWNLOADED,
            UNREADABLE_NAMES,
            HASH_MISMATCH,
            UNREADABLE_FILES,
            REQUIRED_MISSING,
            INACTIVE_BUILD,
            UNSUPPORTED_VERSION,
            TFT_REQUIRED
        }

        private final Code code;
        /**
         * A blocking finding is enough to make isBlocked report true for the whole source.
         */
        private final boolean blocking;
        /**
         * Number of files the finding concerns, or 0 when there is no count to give.
         */
        private final int count;
        private final String message;

        public Problem(Code code, boolean blocking, int count, String message) {
            this.code = code;
            this.blocking = blocking;
            this.count = count;
            this.message = message;
        }

        public Code getCode() {
            return code;
        }

        public int getCount() {
            return count;
        }

        public String getMessage() {
            return message;
        }

        public boolean isBlocking() {
            return blocking;
        }

        @Override
        public String toString() {
            // The count is left out when it is zero. For example, HASH_MISMATCH, blocking, with
            // count 3 gives "HASH_MISMATCH!3:", while INACTIVE_BUILD, not blocking, with count 0
            // gives just "INACTIVE_BUILD".
            return code + (blocking ? "!" : "") + (count > 0 ? count + ":" : "");
        }
    }

    /** What the game has downloaded for one graphics set. */
    public static final class GraphicsSetInfo {
        private final String name;
        private final int files;
        private final long bytes;
        /**
         * The part of bytes that is already on disk; it is never expected to be more than bytes.
         */
        private final long localBytes;

        public GraphicsSetInfo(String name, int files, long bytes, long localBytes) {
            this.name = name;
            this.files = files;
            this.bytes = bytes;
            this.localBytes = localBytes;
        }

        public long getBytes() {
            return bytes;
        }

        public int getFiles() {
            return files;
        }

        public long getLocalBytes() {
            return localBytes;
        }

        public String getName() {
            return name;
        }

        /**
         * Compares bytes, not file counts. A set with 0 of 0 bytes also counts as complete.
         */
        public boolean isComplete() {
            return localBytes >= bytes;
        }
    }

    private final String kind;
    private final String gameVersion;
    private final String buildKey;
    private final String branch;
    /**
     * The single chosen language, which may be null, as opposed to the locales list of every
     * language the source holds.
     */
    private final String locale;
    private final List<String> locales;
    private final String edition;
    private final List<GraphicsSetInfo> sets;
    /** Comma separated names of reforged features found among the sd graphics. */
    private final String features;
    private final int files;
    private final long totalBytes;
    private final long localBytes;
    private final List<Problem> problems;

    public SourceInfo(String kind, String gameVersion, String buildKey, String branch, String locale,
                      List<String> locales, String edition, List<GraphicsSetInfo> sets, String features,
                      int files, long totalBytes, long localBytes, List<Problem> problems) {
        this.kind = kind;
        this.gameVersion = gameVersion;
        this.buildKey = buildKey;
        this.branch = branch;
        this.locale = locale;
        // A view of the caller's list, not a copy: it cannot be changed through this object.
        this.locales = Collections.unmodifiableList(locales);
        this.edition = edition;
        this.sets = Collections.unmodifiableList(sets);
        this.features = features;
        this.files = files;
        this.totalBytes = totalBytes;
        this.localBytes = localBytes;
        this.problems = Collections.unmodifiableList(problems);
    }

    public String getBranch() {
        return branch;
    }

    public String getBuildKey() {
        return buildKey;
    }

    public String getEdition() {
        return edition;
    }

    public String getFeatures() {
        return features;
    }

    public int getFiles() {
        return files;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getKind() {
        return kind;
    }

    public long getLocalBytes() {
        return localBytes;
    }

    public String getLocale() {
        return locale;
    }

    public List<String> getLocales() {
        return locales;
    }

    public List<Problem> getProblems() {
        return problems;
    }

    /** Comma separated names of the graphics sets, in display order. */
    public String getSetNames() {
        StringBuilder joined = new StringBuilder();
        for (GraphicsSetInfo set : sets) {
            // Puts a comma before every name except the first. With no sets the result is an empty
            // string.
            joined.append(joined.length() == 0 ? "" : ",").append(set.getName());
        }
        return joined.toString();
    }

    public List<GraphicsSetInfo> getSets() {
        return sets;
    }

    /** The build the source claims to be, for the manifest. */
    public String getSourceBuild() {
        // An "unknown" version gives null and is never passed to buildOf.
        return "unknown".equals(gameVersion) ? null : PackageManifest.buildOf(gameVersion);
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isBlocked() {
        // Stops at the first blocking problem. An empty list gives false, so a source with no
        // findings is not blocked.
        for (Problem problem : problems) {
            if (problem.isBlocking()) {
                return true;
            }
        }
        return false;
    }
}
