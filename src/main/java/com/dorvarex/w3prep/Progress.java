/*
 * Shares packing progress across threads: the worker reports copied, verified and unpacked bytes,
 * the phase and the current file, while observers poll getFraction and the getters. Cancellation
 * is cooperative: cancel only sets a flag, and the work stops when it next calls checkCancelled,
 * which throws. Every field is atomic or volatile, so readers see updates without locking, though
 * related counters may briefly disagree with each other.
 */
package com.dorvarex.w3prep;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters shared between the packing work and its observers: the progress
 * fraction, the current phase and file, and cancellation.
 */
public final class Progress {

    public enum Phase { CHECK_INSTALL, COPY, VERIFY, DESKTOP_FOLDER, DONE }

    private final long totalBytes;
    private final int totalFiles;
    private final boolean desktopFolder;
    private final AtomicLong copiedBytes = new AtomicLong();
    private final AtomicLong verifiedBytes = new AtomicLong();
    private final AtomicLong unpackedBytes = new AtomicLong();
    private final AtomicInteger copiedFiles = new AtomicInteger();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile Phase phase = Phase.CHECK_INSTALL;
    private volatile String currentFile = "";

    public Progress(long totalBytes, int totalFiles, boolean withDesktopFolder) {
        // Clamping to at least 1 keeps getFraction from dividing by zero for an empty plan.
        this.totalBytes = Math.max(1, totalBytes);
        this.totalFiles = totalFiles;
        this.desktopFolder = withDesktopFolder;
    }

    public void bytesUnpacked(long bytes) {
        unpackedBytes.addAndGet(bytes);
    }

    public void bytesVerified(long bytes) {
        verifiedBytes.addAndGet(bytes);
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Work must call this between steps; nothing interrupts it otherwise.
     */
    public void checkCancelled() throws PackCancelledException {
        if (cancelled.get()) {
            throw new PackCancelledException();
        }
    }

    public void fileCopied(long bytes) {
        // The two counters update separately, so a reader may briefly see the bytes added before
        // the file count.
        copiedBytes.addAndGet(bytes);
        copiedFiles.incrementAndGet();
    }

    public long getCopiedBytes() {
        return copiedBytes.get();
    }

    public int getCopiedFiles() {
        return copiedFiles.get();
    }

    public String getCurrentFile() {
        return currentFile;
    }

    /** 0..1: with a desktop folder unpack 26% + copy 62%, otherwise copy 88%; verify adds 12%. */
    public double getFraction() {
        if (phase == Phase.DONE) {
            return 1.0;
        }
        // The weights sum to 1 in both modes; with a desktop folder, 100 total bytes all unpacked
        // and copied and 50 verified give 26 + 62 + 6 = 94, so 0.94.
        double unpackWeight = desktopFolder ? 0.26 : 0;
        double copyWeight = desktopFolder ? 0.62 : 0.88;
        double done = unpackWeight * unpackedBytes.get()
                + copyWeight * copiedBytes.get()
                + 0.12 * verifiedBytes.get();
        // The cap keeps the fraction below 1 until the phase is set to DONE.
        return Math.min(0.999, done / totalBytes);
    }

    public Phase getPhase() {
        return phase;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public void setCurrentFile(String zipPath) {
        this.currentFile = zipPath;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }
}
