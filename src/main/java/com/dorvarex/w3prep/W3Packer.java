package com.dorvarex.w3prep;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The whole tool behind one surface: opening a game source, describing, verifying, planning and
 * writing it.
 */
public final class W3Packer {
    /** Bytes of memory planned for each worker. */
    static final long BYTES_PER_WORKER = 314572800L;

    /** Memory held back for the system before any is handed to workers. */
    static final long SYSTEM_RESERVE = 1610612736L;

    /** The most workers that are suggested. */
    public static final int MAX_WORKERS = 3;

    private W3Packer() {
    }

    /** @return the state of the install pointer recorded in {@code output} */
    public static PointerState checkPointer(Path output) {
        return SourceCheck.checkPointer(output);
    }

    /** Commits what was written to {@code output}. */
    public static void commit(Path output) throws IOException {
        FolderWriter.commit(output);
    }

    /** Reads and describes the source. */
    public static SourceInfo describe(Source source) throws IOException {
        return SourceCheck.describe(source.getStorage());
    }

    /** @return how many bytes writing {@code plan} to {@code output} needs */
    public static long neededBytes(Path output, PackPlan plan) throws IOException {
        return FolderWriter.neededBytes(output, plan);
    }

    /**
     * Opens the game behind {@code access} and lists its files once, closing the storage again when
     * that fails.
     *
     * @throws PackException when {@code access} is not the Warcraft III folder
     */
    public static Source open(FolderAccess access) throws PackException, IOException {
        GameStorage storage = openStorage(access);
        try {
            // Listing once here makes a broken install fail now, and the storage is closed before
            // the same error is rethrown rather than left open.
            storage.listEntries();
        } catch (IOException | RuntimeException error) {
            storage.close();
            throw error;
        }
        return new Source(access, storage);
    }

    /**
     * Opens an old install from its MPQ archives, otherwise a CASC install from its folder path.
     *
     * @throws PackException when {@code access} is not the Warcraft III folder
     */
    private static GameStorage openStorage(FolderAccess access) throws PackException, IOException {
        // The old-install check runs first, so .build.info is only looked at when it fails.
        if (OldInstall.isOldGame(access)) {
            return MpqGameStorage.open(access);
        }
        FolderAccess.Child buildInfo = access.child(".build.info");
        // A folder named .build.info does not count.
        if (buildInfo == null || buildInfo.isFolder()) {
            throw new PackException(PackException.Kind.NOT_AN_INSTALL, "This folder has neither war3.mpq nor .build.info. Pick the Warcraft III folder.");
        }
        Path folder = access.toPath();
        // An access with no file system path cannot host a CASC storage, which is opened from a
        // path.
        if (folder == null) {
            throw new PackException(PackException.Kind.NOT_AN_INSTALL, "This is a Reforged install. It is read in place from its folder path, not through a picked folder.");
        }
        return new CascGameStorage(folder);
    }

    /**
     * Decides what goes into the pack from the storage's file listing.
     */
    public static PackPlan planClassic(Source source, PackOptions options)
            throws PackException, IOException {
        GameStorage storage = source.getStorage();
        return new PackPlanner(storage.listEntries(), storage.getVersion(), storage)
                .planClassic(options);
    }

    /**
     * @return the state of {@code output} with respect to {@code plan}
     */
    public static FolderWriter.Status status(Path output, PackPlan plan) throws IOException {
        return FolderWriter.status(output, plan);
    }

    /**
     * How many workers this machine's memory pays for. 0 when not even one fits after the reserve.
     */
    public static int suggestedWorkers(long totalMemory) {
        // The reserve is 1.5 GiB and each worker 300 MiB, so one worker needs 1925185536 bytes in
        // total; below that, including a total under the reserve, the answer is 0.
        long free = totalMemory - SYSTEM_RESERVE;
        if (free < BYTES_PER_WORKER) {
            return 0;
        }
        // 4 GiB leaves 2684354560 bytes, room for 8 workers, capped at 3; 2 GiB gives 1. The cap
        // keeps the cast in int range.
        return (int) Math.min(MAX_WORKERS, free / BYTES_PER_WORKER);
    }

    /**
     * Checks the source's storage at the given level.
     */
    public static Verification verify(Source source, Verification.Level level, Progress progress)
            throws PackCancelledException, IOException {
        return SourceCheck.verify(source.getStorage(), level, progress);
    }

    /**
     * Writes {@code plan} to {@code output} with the given number of workers.
     *
     * <p>The first reader borrows the source's own storage, which stays open; each further reader
     * opens the game again.
     *
     * @throws PackCancelledException when cancelled
     * @throws PackException          when a reader cannot be opened or the output cannot be written
     */
    public static PackWriter.Written write(Source source, PackPlan plan, Path output, int workers, Progress progress)
            throws PackCancelledException, PackException, IOException {
        // compareAndSet hands the borrowed storage to exactly one reader even when workers ask at
        // the same time.
        AtomicBoolean first = new AtomicBoolean();
        FolderWriter.StorageFactory storages = () -> {
            if (first.compareAndSet(false, true)) {
                // Wrapped so the writer closing its reader leaves the source's storage open.
                return new Borrowed(source.getStorage());
            }
            GameStorage reader = openStorage(source.getAccess());
            // Each extra reader is listed before use, as open() does for the first.
            reader.listEntries();
            return reader;
        };
        progress.setPhase(Progress.Phase.COPY);
        PackWriter.Written written = FolderWriter.write(plan, storages, workers, output, progress, false);
        // On any failure the phase is left at COPY.
        if (written.getFailures().isEmpty()) {
            progress.setPhase(Progress.Phase.DONE);
        }
        return written;
    }

    /**
     * Records in {@code output} a pointer to the source's install. Only a CASC source with a folder
     * path has one.
     */
    public static void writePointer(Source source, SourceInfo info, Verification verification, Path output)
            throws IOException {
        // The kind comes from info, not from the source; a non-CASC or pathless source throws
        // IllegalStateException before anything is written.
        if (!"casc".equals(info.getKind()) || source.getFolder() == null) {
            throw new IllegalStateException("A pointer is written for a CASC game with a folder path only.");
        }
        SourceCheck.writePointer(info, verification, source.getFolder(), output);
    }

    /**
     * Checks the source's storage at the given level against {@code info}.
     *
     * @throws PackCancelledException when cancelled
     */
    public static Verification verify(Source source, SourceInfo info, Verification.Level level, Progress progress)
            throws PackCancelledException, IOException {
        return SourceCheck.verify(source.getStorage(), info, level, progress);
    }

    /** Opens the game in {@code folder}. */
    public static Source open(Path folder) throws PackException, IOException {
        return open(FolderAccess.of(folder));
    }

    public static final class Source implements Closeable {
        private final FolderAccess folder;
        private final GameStorage storage;


        public Source(FolderAccess folder, GameStorage storage) {
            super();
            this.folder = folder;
            this.storage = storage;
        }

        @Override
        public void close() throws IOException {
            // This also ends the storage the Borrowed reader uses, so close only after write has
            // returned.
            storage.close();
        }

        /** @return the access the source was opened from */
        public FolderAccess getAccess() {
            return folder;
        }

        public Path getFolder() {
            return folder.toPath();
        }

        public String getGameVersion() {
            return storage.getVersion();
        }

        public String getKind() {
            // A storage with no source name is taken to be CASC.
            return storage.getSource() != null ? storage.getSource() : "casc";
        }

        public String getLocale() {
            return storage.getLocale();
        }

        /**
         * The one storage of this source; every read of the source goes through it.
         */
        public GameStorage getStorage() {
            return storage;
        }
    }

    /**
     * State of the install pointer found in an output folder.
     */
    public enum PointerState {
        OK,
        UPDATED,
        MOVED,
        BROKEN
    }

    /**
     * Lends the source's storage to one writer. Closing it does nothing: the handle belongs to the
     * {@link Source}.
     */
    private static final class Borrowed implements GameStorage {
        private final GameStorage storage;

        public Borrowed(GameStorage storage) {
            super();
            this.storage = storage;
        }
        @Override
        public void close() {
            // The owner closes it.
        }

        @Override
        public String getVersion() {
            return storage.getVersion();
        }

        @Override
        public List<StorageEntry> listEntries() throws IOException {
            return storage.listEntries();
        }

        @Override
        public byte[] read(String path) throws IOException {
            return storage.read(path);
        }

    }
}
