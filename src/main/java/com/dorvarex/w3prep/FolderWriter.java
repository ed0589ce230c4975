package com.dorvarex.w3prep;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.zalribex.blizzard.casc.nio.DataNotLocalException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Writes the package into a folder, one file per package file.
 *
 * The build works in a staging folder beside the target and records every file in a journal as it
 * lands, so a stopped build continues from there instead of starting over.
 *
 * The plan is hashed and the hash recorded in the staging folder. A staging folder whose record says
 * a different plan, or that has no record, is rebuilt.
 */
public final class FolderWriter {

    static final String PLAN = ".w3-build-plan";
    static final String JOURNAL = ".w3-build-journal";
    static final String OLD_SUFFIX = ".old";
    private static final String PART_SUFFIX = ".part";
    /** How many of the most recent journal records are checked again before they are trusted. */
    static final int RECHECK = 20;
    static final String STAGING_SUFFIX = ".importing";

    /** 64 MiB kept free beyond the output itself. */
    static final long SPARE_BYTES = 64L * 1024 * 1024;

    private FolderWriter() {
    }

    /**
     * Moves the built folder into place. Whatever was there before is moved aside as a {@code .old}
     * folder and deleted once the new one has taken its place.
     */
    public static void commit(Path target) throws IOException {
        Path staging = stagingFor(target);
        Path old = target.resolveSibling(target.getFileName() + OLD_SUFFIX);
        // Files.move cannot replace a non-empty folder, so a .old left by an earlier commit that
        // stopped midway is cleared before the target moves there.
        deleteTree(old);
        if (Files.exists(target)) {
            move(target, old);
        }
        // Until this move succeeds, the previous folder is still whole under its .old name.
        move(staging, target);
        deleteTree(old);
    }

    /**
     * Removes leftovers from writes that were interrupted while a file was being written: those files
     * are incomplete and, without a journal record, they will be written again.
     */
    private static void deleteParts(Path dir) throws IOException {
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (file.getFileName().toString().endsWith(PART_SUFFIX)) {
                    Files.delete(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path folder, IOException failure) throws IOException {
                Files.delete(folder);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** zip path, size and crc in hex, separated by tabs. */
    public static String journalLine(WrittenFile record) {
        // For example, a 1024-byte file with crc 255 gives "a/b.mdx\t1024\tff". A zip path
        // containing a tab splits into more than three fields, and readJournal skips that line.
        return record.getZipPath() + '\t' + record.getSize() + '\t' + Long.toHexString(record.getCrc());
    }

    /** Whether the file is complete and right: its size and crc match the record. */
    private static boolean matches(Path path, WrittenFile record) throws IOException {
        // The size check runs first so a file of the wrong length is rejected without being read
        // into memory.
        if (!Files.isRegularFile(path) || Files.size(path) != record.getSize()) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(path));
        return crc.getValue() == record.getCrc();
    }

    /** Moves, replacing the target; as one step where the file system supports it. */
    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The space the build needs: the plan's bytes minus what a continuable staging folder already
     *  holds, plus {@link #SPARE_BYTES}. */
    public static long neededBytes(Path target, PackPlan plan) throws IOException {
        Status status = status(target, plan);
        // A STALE folder is deleted before building, so it saves nothing. For example, a 500 MiB
        // plan with 200 MiB recorded needs 300 MiB plus 64 MiB.
        long done = status.state == State.CONTINUE ? status.doneBytes : 0;
        return Math.max(0, plan.getTotalBytes() - done) + SPARE_BYTES;
    }

    /** MD5 over every entry's zip path and content description: inline content is hashed directly,
     *  other entries by source path and size. A planning change then means a rebuild rather than a run
     *  that mixes two plans. */
    public static String planHash(PackPlan plan) {
        MessageDigest md5 = PackWriter.newMd5();
        for (PlanEntry entry : plan.getEntries()) {
            md5.update(entry.getZipPath().getBytes(UTF_8));
            // The zero bytes separate the fields, so shifting characters between the path and the
            // content cannot produce the same byte stream.
            md5.update((byte) 0);
            if (entry.isInline()) {
                md5.update(entry.getInlineContent());
            } else {
                md5.update(entry.getSourcePath().getBytes(UTF_8));
                // Storage content is not hashed, so a changed source file with the same path and
                // size keeps the same plan hash.
                md5.update(Long.toString(entry.getSize()).getBytes(UTF_8));
            }
            md5.update((byte) 0);
        }
        return PackWriter.hex(md5.digest());
    }

    /**
     * Starts or continues a run: discards a folder that was built from another plan (or not from any
     * plan at all), removes unfinished files and rechecks the most recent journal records.
     *
     * @return what the journal already holds.
     */
    private static Map<String, WrittenFile> prepare(Path dir, String planHash) throws IOException {
        Path planFile = dir.resolve(PLAN);
        if (Files.isDirectory(dir) && (!Files.isRegularFile(planFile)
                || !planHash.equals(readText(planFile).trim()))) {
            // A folder without a plan record is treated like a foreign plan, since nothing says
            // which plan its files came from.
            deleteTree(dir);
        }
        Files.createDirectories(dir);
        // These are the .part files of writeAtomically calls that were interrupted. None of them
        // has a journal record.
        deleteParts(dir);

        // A plan file is missing only when the folder is new or was just deleted, so there is
        // nothing to resume.
        if (!Files.isRegularFile(planFile)) {
            writeAtomically(planFile, planHash.getBytes(UTF_8));
            // Synchronized because the workers in write add records from several threads.
            return Collections.synchronizedMap(new LinkedHashMap<String, WrittenFile>());
        }

        // Drop the most recent records whose file no longer matches.
        Map<String, WrittenFile> journal = readJournal(dir);
        List<String> ordered = new ArrayList<>(journal.keySet());
        // Only the last RECHECK records are read back; earlier ones are trusted. For example, with
        // 100 records, indices 80 to 99 are checked. A line torn by a stop is always among the
        // last ones.
        for (int i = Math.max(0, ordered.size() - RECHECK); i < ordered.size(); i++) {
            WrittenFile record = journal.get(ordered.get(i));
            if (!matches(dir.resolve(record.getZipPath()), record)) {
                journal.remove(record.getZipPath());
            }
        }
        // Rewriting drops the removed records from the file and collapses duplicate lines, so
        // appending in write starts from a consistent journal.
        rewriteJournal(dir, journal);
        return Collections.synchronizedMap(journal);
    }

    private static Map<String, WrittenFile> readJournal(Path dir) throws IOException {
        Map<String, WrittenFile> journal = new LinkedHashMap<>();
        Path journalFile = dir.resolve(JOURNAL);
        if (!Files.isRegularFile(journalFile)) {
            return journal;
        }
        for (String line : Files.readAllLines(journalFile, UTF_8)) {
            String[] parts = line.split("\t");
            if (parts.length == 3) {
                try {
                    // The journal keeps no layer or last field, so records read back carry empty
                    // strings there. A repeated zip path keeps its first position and takes the
                    // later values.
                    journal.put(parts[0], new WrittenFile(parts[0], "", Long.parseLong(parts[1]),
                        Long.parseLong(parts[2], 16), ""));
                } catch (NumberFormatException torn) {
                    // A malformed line is skipped.
                }
            }
        }
        return journal;
    }

    private static String readText(Path file) throws IOException {
        return new String(Files.readAllBytes(file), UTF_8);
    }

    private static void rewriteJournal(Path dir, Map<String, WrittenFile> journal) throws IOException {
        StringBuilder content = new StringBuilder();
        for (WrittenFile record : journal.values()) {
            content.append(journalLine(record)).append('\n');
        }
        writeAtomically(dir.resolve(JOURNAL), content.toString().getBytes(UTF_8));
    }

    /** The side folder a build works in, beside the target, until {@link #commit} moves it into place. */
    public static Path stagingFor(Path target) {
        // For example, a target "out/game" is staged in "out/game.importing".
        return target.resolveSibling(target.getFileName() + STAGING_SUFFIX);
    }

    /** What the staging folder of a target holds, and therefore what a run would do there. */
    public enum State {
        /** Nothing: a full build. */
        NONE,
        /** A folder built from the same plan: a build continues where it stopped. */
        CONTINUE,
        /** A folder from another plan or without one: a build rebuilds it. */
        STALE
    }

    /** The state of a target's staging folder, with the files and bytes its journal records. */
    public static final class Status {
        private final State state;
        private final int doneFiles;
        private final long doneBytes;

        public Status(State state, int doneFiles, long doneBytes) {
            this.state = state;
            this.doneFiles = doneFiles;
            this.doneBytes = doneBytes;
        }

        public long getDoneBytes() {
            return doneBytes;
        }

        public int getDoneFiles() {
            return doneFiles;
        }

        public State getState() {
            return state;
        }
    }

    /**
     * Reads a target's staging folder without changing it.
     */
    public static Status status(Path target, PackPlan plan) throws IOException {
        Path staging = stagingFor(target);
        if (!Files.isDirectory(staging)) {
            return new Status(State.NONE, 0, 0);
        }
        Path planFile = staging.resolve(PLAN);
        // This is the same test prepare uses, but here a mismatch is only reported and nothing is
        // deleted.
        if (!Files.isRegularFile(planFile)
                || !planHash(plan).equals(readText(planFile).trim())) {
            return new Status(State.STALE, 0, 0);
        }
        Map<String, WrittenFile> journal = readJournal(staging);
        long bytes = 0;
        for (WrittenFile record : journal.values()) {
            bytes += record.getSize();
        }
        return new Status(State.CONTINUE, journal.size(), bytes);
    }

    /**
     * Checks that every file written under {@code dir} still has the size and crc recorded when it
     * was written.
     */
    public static void verify(Path dir, List<WrittenFile> files, Progress progress)
            throws PackCancelledException, PackException, IOException {
        for (WrittenFile record : files) {
            progress.checkCancelled();
            progress.setCurrentFile(record.getZipPath());
            if (!matches(dir.resolve(record.getZipPath()), record)) {
                throw new PackException(PackException.Kind.WRITE_FAILED,
                    "A file in the package does not match what was written: "
                    + record.getZipPath() + ". The storage may be failing.");
            }
            progress.bytesVerified(record.getSize());
        }
    }

    /** Opens a storage connection; each worker opens its own. */
    public interface StorageFactory {
        GameStorage open() throws PackException, IOException;
    }

    /**
     * Writes the plan into the staging folder of {@code dir}, recording every file in the journal as
     * it lands, so a stopped run can continue. Read failures end the run before the generated files
     * unless {@code continueOnReadErrors}; otherwise all files are verified and the plan and journal
     * are removed.
     */
    public static PackWriter.Written write(PackPlan plan, StorageFactory storages, int maxThreads, Path dir,
                                           Progress progress, boolean continueOnReadErrors)
            throws PackCancelledException, PackException, IOException {
        Path staging = stagingFor(dir);
        Map<String, WrittenFile> journal = prepare(staging, planHash(plan));

        List<PlanEntry> fromStorage = new ArrayList<>();
        List<PlanEntry> generated = new ArrayList<>();
        for (PlanEntry entry : plan.getEntries()) {
            if (entry.isInline()) {
                generated.add(entry);
            } else if (journal.containsKey(entry.getZipPath())) {
                progress.fileCopied(entry.getSize()); // already on disk and already recorded
            } else {
                fromStorage.add(entry);
            }
        }

        List<ReadFailure> readFailures = Collections.synchronizedList(new ArrayList<ReadFailure>());
        List<ReadFailure> notDownloaded = Collections.synchronizedList(new ArrayList<ReadFailure>());
        // Every record is flushed as it is written, so stopping between two files leaves complete lines.
        try (BufferedWriter journalWriter = Files.newBufferedWriter(staging.resolve(JOURNAL), UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            AtomicInteger next = new AtomicInteger();
            // At least one thread, even with no entries or a non-positive maxThreads, as
            // newFixedThreadPool requires. For example, 8 allowed and 3 entries give 3 threads.
            int threads = Math.max(1, Math.min(maxThreads, fromStorage.size()));
            ExecutorService pool = Executors.newFixedThreadPool(threads);
            try {
                List<Future<?>> tasks = new ArrayList<>();
                for (int i = 0; i < threads; i++) {
                    tasks.add(pool.submit(() -> {
                        // Workers take the next entry from a shared counter, each with its own storage.
                        try (GameStorage storage = storages.open()) {
                            // getAndIncrement hands each index to exactly one worker.
                            for (int e = next.getAndIncrement(); e < fromStorage.size(); e = next.getAndIncrement()) {
                                // This is checked before each entry, so after a failure the other
                                // workers stop once their current file is done.
                                if (progress.isCancelled() || (!readFailures.isEmpty() && !continueOnReadErrors)) {
                                    return null;
                                }
                                PlanEntry entry = fromStorage.get(e);
                                progress.setCurrentFile(entry.getSourcePath());
                                byte[] content;
                                try {
                                    // Entries that fail here get no journal record, so the next
                                    // run tries them again.
                                    content = storage.read(entry.getSourcePath());
                                } catch (DataNotLocalException unavailable) {
                                    // Not downloaded by the game yet: reported apart from read failures.
                                    notDownloaded.add(new ReadFailure(entry.getZipPath(),
                                        "not downloaded by the game yet"));
                                    progress.fileCopied(entry.getSize());
                                    continue;
                                } catch (IOException | RuntimeException t) {
                                    readFailures.add(new ReadFailure(entry.getZipPath(), PackWriter.describe(t)));
                                    progress.fileCopied(entry.getSize());
                                    continue;
                                }
                                // The file is complete under its real name before its line is
                                // written, so every journal line names a finished file.
                                WrittenFile record = writeFile(staging, entry, content);
                                // The write and the put share one lock. This keeps lines whole and
                                // keeps the map's order the same as the file's, which the recheck
                                // in prepare relies on.
                                synchronized (journalWriter) {
                                    journalWriter.write(journalLine(record));
                                    journalWriter.newLine();
                                    journalWriter.flush();
                                    journal.put(record.getZipPath(), record);
                                }
                                progress.fileCopied(entry.getSize());
                            }
                            return null;
                        }
                    }));
                }
                for (Future<?> task : tasks) {
                    try {
                        // Failures are rethrown in task order. The finally block then interrupts
                        // the workers still running.
                        task.get();
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof IOException) {
                            throw (IOException) cause;
                        }
                        if (cause instanceof PackException) {
                            throw (PackException) cause;
                        }
                        // Other failures, including unchecked ones, are wrapped, so callers only
                        // see the declared exception types.
                        throw new IOException("a worker failed: " + cause, cause);
                    } catch (InterruptedException cancelled) {
                        Thread.currentThread().interrupt();
                        throw new PackCancelledException();
                    }
                }
            } finally {
                pool.shutdownNow();
            }
        }
        // A cancelled run ends here with the journal kept, so the next run resumes.
        progress.checkCancelled();

        if (!readFailures.isEmpty() && !continueOnReadErrors) {
            // Stop before the generated files and the check; the journal stays for the next run.
            return new PackWriter.Written(new ArrayList<>(journal.values()), readFailures, notDownloaded);
        }

        // This includes files recorded by earlier runs. Generated files are never journaled and
        // are written again on every run.
        List<WrittenFile> written = new ArrayList<>(journal.values());
        for (PlanEntry entry : generated) {
            // Each generated file sees everything written before it, including generated files
            // earlier in the plan.
            byte[] content = PackageManifest.isGenerated(entry.getZipPath())
                ? PackageManifest.contentOf(entry, written)
                : entry.getInlineContent();
            written.add(writeFile(staging, entry, content));
        }

        progress.setPhase(Progress.Phase.VERIFY);
        // Everything is read back here, including the records beyond the recheck window in
        // prepare.
        verify(staging, written, progress);

        // Done: the plan and its journal are only needed by a build in progress.
        Files.deleteIfExists(staging.resolve(JOURNAL));
        Files.deleteIfExists(staging.resolve(PLAN));

        return new PackWriter.Written(written, readFailures, notDownloaded);
    }

    /**
     * Writes content under a temporary name and only then to its real one: an interrupted write must
     * leave no file under a reused name that is not finished.
     */
    private static void writeAtomically(Path file, byte[] content) throws IOException {
        Path part = file.resolveSibling(file.getFileName() + PART_SUFFIX);
        // The default open options truncate a .part left from an earlier attempt.
        try (OutputStream out = Files.newOutputStream(part)) {
            out.write(content);
        }
        move(part, file);
    }

    private static WrittenFile writeFile(Path dir, PlanEntry entry, byte[] content) throws IOException {
        Path destination = dir.resolve(entry.getZipPath());
        Files.createDirectories(destination.getParent());
        writeAtomically(destination, content);
        CRC32 hash = new CRC32();
        hash.update(content);
        // The crc is taken from the bytes in memory; verify compares it with what is on disk.
        return new WrittenFile(entry.getZipPath(), entry.getLayer(), content.length, hash.getValue(), "");
    }
}
