/*
 * Copies the Save, Replay and CustomMapData trees between a profile folder and a shared location
 * without overwriting anything. When an existing file differs, it is left in place and the
 * incoming copy goes to a parallel conflicts tree under a numbered name. Every file is written to
 * a ".part" sidecar first and then moved into place, and names ending in ".part" are never copied
 * or verified. copyTree and copyOne hold one static lock, so a copy, its verification and the
 * conflict-folder pruning never interleave between threads. Result gathers the tallies and the
 * paths that failed.
 */
package com.normerel.zalsalix.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProfileStorage {
    public static final String SHARED_PATH = "WC3-Android/Profiles";
    public static final String[] FOLDERS = {"Save", "Replay", "CustomMapData"};
    private static final String PART = ".part";
    /**
     * Status codes returned by copyFile and turned into tallies by count.
     */
    private static final int FAILED = 0, COPIED = 1, SAME = 2;
    private static final Object COPY_LOCK = new Object();

    /**
     * Per-run tally. ok() is true only when no path failed and none is left unverified; conflict
     * copies do not make it false.
     */
    public static final class Result {
        public int copied;
        public int skipped;
        public int conflicts;
        public final List<String> failed = new ArrayList<String>();
        public final List<String> unverified = new ArrayList<String>();

        public boolean ok() {
            return failed.isEmpty() && unverified.isEmpty();
        }
    }

    private ProfileStorage() {
    }

    public static File sharedFolder(File shared) {
        return new File(shared, SHARED_PATH);
    }

    /**
     * Returns the permanent folder only when storage access is granted and the location is
     * external. Otherwise it returns null, which writable reports as not writable.
     */
    public static File choose(boolean storageGranted, File permanent, boolean external) {
        if (!storageGranted || !external) {
            return null;
        }
        return permanent;
    }

    /**
     * Looks only in the three FOLDERS below base, at any depth. A tree made only of empty
     * directories counts as having no files.
     */
    public static boolean hasFiles(File base) {
        for (final String folder : FOLDERS) {
            if (anyFile(new File(base, folder))) {
                return true;
            }
        }
        return false;
    }

    /**
     * listFiles gives null for a missing or unreadable entry, which counts as no file.
     */
    private static boolean anyFile(File file) {
        if (file.isFile()) {
            return true;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (anyFile(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the folder if needed, then writes and removes a one-byte probe file. The answer is
     * true only if the probe is gone afterwards.
     */
    public static boolean writable(File folder) {
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            return false;
        }
        final File probe = new File(folder, ".probe");
        try {
            Files.write(probe.toPath(), new byte[]{1});
            // delete can report false even when the file no longer exists, so the exists check
            // also counts as success.
            return probe.delete() || !probe.exists();
        } catch (final IOException | RuntimeException failed) {
            return false;
        }
    }

    /**
     * If source is not a directory, returns an empty Result, whose ok() is true. The order of
     * steps is copy, then verify over the whole tree, then prune the empty conflict folders.
     */
    public static Result copyTree(File source, File destination, File conflicts) {
        final Result result = new Result();
        if (!source.isDirectory()) {
            return result;
        }

        synchronized (COPY_LOCK) {
            copy(source, destination, conflicts, result);
            verify(source, destination, conflicts, result);
            pruneEmpty(conflicts);
        }
        return result;
    }

    /**
     * Walks source and mirrors each relative path both under destination and under conflicts. A
     * source folder that cannot be listed is recorded as failed and skipped.
     */
    private static void copy(File source, File destination, File conflicts, Result result) {
        final File[] children = source.listFiles();
        if (children == null) {
            result.failed.add(source.getPath());
            return;
        }
        // Sorting makes the visiting order the same on every run.
        Arrays.sort(children);

        for (final File child : children) {
            final File target = new File(destination, child.getName());
            final File backup = new File(conflicts, child.getName());
            if (child.isDirectory()) {
                // If a plain file sits where a directory is needed, mkdirs fails; that subtree is
                // recorded as failed and is not entered.
                if (target.isDirectory() || target.mkdirs()) {
                    copy(child, target, backup, result);
                } else {
                    result.failed.add(target.getPath());
                }
            } else if (!child.getName().endsWith(PART)) {
                // A missing target is copied. An identical target is skipped. A copy already kept
                // in conflicts counts as a conflict and nothing is written. Otherwise a new
                // conflict copy is made. Example: a.w3z differs from the target, and conflicts
                // holds a.w3z and a.w3z.1, both different, so the copy goes to a.w3z.2.
                if (!target.exists()) {
                    count(copyFile(child, target), child, result, false);
                } else if (target.isFile() && sameContent(child, target)) {
                    result.skipped++;
                } else if (keptApart(child, backup)) {
                    result.conflicts++;
                } else {
                    count(copyFile(child, conflictFor(child, backup)), child, result, true);
                }
            }
        }
    }

    // Returns COPIED, SAME or FAILED. The copy goes to a .part sidecar, is checked
    // by size, keeps the source's timestamp and is then moved into place.
    private static int copyFile(File source, File target) {
        if (target.isFile() && sameContent(source, target)) {
            return SAME;
        }
        final File part = new File(target.getPath() + PART);
        try {
            // Creates conflict subfolders only when a file actually has to go there.
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A copy whose size differs from the source is discarded and reported as FAILED.
            if (part.length() != source.length()) {
                part.delete();
                return FAILED;
            }
            part.setLastModified(source.lastModified());
            try {
                // No REPLACE_EXISTING here, so a file that appeared at target during the copy is
                // kept. It counts as SAME if its content matches; otherwise the exception reaches
                // the outer catch and the result is FAILED.
                Files.move(part.toPath(), target.toPath());
            } catch (final FileAlreadyExistsException race) {
                part.delete();
                if (!sameContent(source, target)) {
                    throw race;
                }
                return SAME;
            }
            return COPIED;
        } catch (final IOException | RuntimeException failed) {
            part.delete();
            LauncherLog.w("Unable to copy " + source + " to " + target, failed);
            return FAILED;
        }
    }

    /**
     * Returns base, or the first of base.1 to base.999 that is free or already holds the same
     * content. After 999 it returns base.999 even if that file exists, and copyFile's move then
     * ends in FAILED.
     */
    private static File conflictFor(File source, File base) {
        File candidate = base;
        for (int index = 1; candidate.exists() && !sameContent(source, candidate) && index < 1000; index++) {
            candidate = new File(base.getPath() + "." + index);
        }
        return candidate;
    }

    /**
     * True if base, or any numbered copy before the first missing number, matches source. Numbers
     * after a gap are never looked at.
     */
    private static boolean keptApart(File source, File base) {
        if (sameContent(source, base)) {
            return true;
        }
        for (int index = 1; index < 1000; index++) {
            final File candidate = new File(base.getPath() + "." + index);
            if (!candidate.exists()) {
                return false;
            }
            if (sameContent(source, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static void count(int result, File source, Result tally, boolean asConflict) {
        if (result == FAILED) {
            tally.failed.add(source.getPath());
        } else if (result == SAME) {
            tally.skipped++;
        } else if (asConflict) {
            tally.conflicts++;
        } else {
            tally.copied++;
        }
    }

    public static final String CONFLICTS = "Conflicts";

    /**
     * Returns false if either path is not a file, if the lengths differ, or if reading fails.
     * Otherwise it compares the files in 8192-byte blocks.
     */
    private static boolean sameContent(File first, File second) {
        if (!first.isFile() || !second.isFile() || first.length() != second.length()) {
            return false;
        }
        final byte[] one = new byte[8192];
        final byte[] other = new byte[8192];
        try (InputStream leftStream = Files.newInputStream(first.toPath());
             InputStream rightStream = Files.newInputStream(second.toPath())) {
            while (true) {
                final int left = readFully(leftStream, one);
                final int right = readFully(rightStream, other);
                if (left != right) {
                    return false;
                }
                // Both streams ended together, with no difference found.
                if (left <= 0) {
                    return true;
                }
                for (int index = 0; index < left; index++) {
                    if (one[index] != other[index]) {
                        return false;
                    }
                }
            }
        } catch (final IOException | RuntimeException failed) {
            return false;
        }
    }

    /**
     * Keeps reading until the buffer is full or the stream ends. Both streams then return blocks
     * of the same size even if read returns short counts.
     */
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            final int read = input.read(buffer, count, buffer.length - count);
            if (read < 0) {
                break;
            }
            count += read;
        }
        return count;
    }

    /**
     * Checks that each source file now exists either at its target or among its kept conflict
     * copies. Unlistable folders were already recorded by copy, so they are skipped silently here.
     */
    private static void verify(File source, File destination, File conflicts, Result result) {
        final File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (final File child : children) {
            final File target = new File(destination, child.getName());
            final File backup = new File(conflicts, child.getName());
            if (child.isDirectory()) {
                verify(child, target, backup, result);
            } else if (!child.getName().endsWith(PART)
                    && !sameContent(child, target) && !keptApart(child, backup)) {
                result.unverified.add(child.getPath());
            }
        }
    }

    // Deletes the empty folders below the given one, and the folder itself if it ends up empty.
    public static void pruneEmpty(File folder) {
        // A null folder or one that cannot be listed is left alone.
        final File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (final File child : files) {
            if (child.isDirectory()) {
                pruneEmpty(child);
            }
        }
        // Lists the folder again after its subfolders were pruned, so a folder that held only
        // empty folders is removed too.
        String[] children = folder.list();
        if (children != null && children.length == 0) {
            folder.delete();
        }
    }

    /**
     * Writes to a ".part" sidecar and then replaces target. If any step fails, the sidecar is
     * deleted and false is returned; a failed write leaves target as it was.
     */
    public static boolean writeAtomically(File target, byte[] data) {
        final File part = new File(target.getPath() + PART);
        try {
            target.getParentFile().mkdirs();
            try (OutputStream output = Files.newOutputStream(part.toPath())) {
                output.write(data);
            }
        } catch (final IOException | RuntimeException failed) {
            part.delete();
            LauncherLog.w("Unable to write " + target, failed);
            return false;
        }
        try {
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException | RuntimeException atomicFailed) {
            // Not every file system supports atomic moves; fall back to a plain replace.
            try {
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException | RuntimeException failed) {
                part.delete();
                LauncherLog.w("Unable to write " + target, failed);
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the copyTree rules to a single file, but without a verify pass. A copy that already
     * matches a conflict candidate counts as skipped, not as a conflict. Afterwards the conflict
     * file's parent folder is pruned.
     */
    public static Result copyOne(File source, File target, File conflict) {
        final Result result = new Result();
        if (!source.isFile()) {
            return result;
        }
        synchronized (COPY_LOCK) {
            if (!target.exists()) {
                count(copyFile(source, target), source, result, false);
            } else if (target.isFile() && sameContent(source, target)) {
                result.skipped++;
            } else {
                // conflictFor stops at a copy with equal content, so a match here means the file
                // is already kept.
                final File candidate = conflictFor(source, conflict);
                if (sameContent(source, candidate)) {
                    result.skipped++;
                } else {
                    count(copyFile(source, candidate), source, result, true);
                }
            }
            pruneEmpty(conflict.getParentFile());
        }
        return result;
    }
}
