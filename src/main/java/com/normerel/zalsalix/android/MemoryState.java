/*
 * Records the process's memory state as one-line snapshots. Each snapshot covers system free and
 * total memory, the process PSS with its heap summaries, and the Java heap. note logs each
 * timestamped line and keeps the last forty in RECENT. It then rewrites the whole file from
 * RECENT, so the file holds exactly this process's recent lines. The asynchronous variants run on
 * one low-priority daemon thread, so the notes they queue run in order. Both snapshot and pssKb
 * raise the shared peak PSS, which only resetPeak lowers.
 */
package com.normerel.zalsalix.android;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.normerel.zalsalix.parsers.fdf.DataSourceFDFParserBuilder;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a record of the process's memory usage, in the log and in a file
 * that outlives the process.
 */
final class MemoryState {
    private static final String TAG = "Zalsalix";
    private static final String FILE = "memory-state.txt";
    /**
     * RECENT is trimmed to this many lines, and the file is rewritten from it, so the file never
     * holds more.
     */
    private static final int KEEP_LINES = 40;
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);
    /**
     * Guarded by its own monitor, since note can run on the caller's thread and on the sampler
     * thread at once.
     */
    private static final ArrayDeque<String> RECENT = new ArrayDeque<>();

    private MemoryState() {
    }

    /** Name of a {@code ComponentCallbacks2.TRIM_MEMORY_*} level, or the number itself. */
    public static String levelName(final int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "RUNNING_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "BACKGROUND";
            default: return Integer.toString(level);
        }
    }

    /** Timestamp, caption and snapshot; one line, added to the recent lines, which replace the file. */
    public static void note(final Context context, final String caption) {
        try {
            previous(context);
            final String line;
            // SimpleDateFormat keeps mutable state, so formatting is serialized on the shared
            // instance.
            synchronized (TIME) {
                line = TIME.format(new Date()) + ' ' + caption + " | " + snapshot(context);
            }
            Log.i(TAG, "Memory " + line);
            final String all;
            synchronized (RECENT) {
                RECENT.addLast(line);
                // Drops the oldest lines; with forty kept, adding a forty-first removes the first.
                while (RECENT.size() > KEEP_LINES) {
                    RECENT.removeFirst();
                }
                // The trailing newline is removed again by the trim in previous.
                all = String.join("\n", RECENT) + '\n';
            }
            final File file = new File(context.getFilesDir(), FILE);
            // Opening without append truncates the file. A new process starts with an empty
            // RECENT, so its first note leaves only that one line in the file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(all.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (final IOException | RuntimeException error) {
            Log.w(TAG, "Unable to note the memory state", error);
        }
    }

    /** The lines in the file, or null when there is none. */
    public static String previous(final Context context) {
        try {
            final File file = new File(context.getFilesDir(), FILE);
            // A missing file yields null rather than an empty string, and recent passes that on.
            return file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()
                    : null;
        }
        catch (final IOException | RuntimeException error) {
            Log.w(TAG, "Unable to read the memory state", error);
            return null;
        }
    }

    /** Free and total memory, PSS and the heap; one line. */
    public static String snapshot(final Context context) {
        final StringBuilder line = new StringBuilder(220);
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            // Shifting by 20 turns bytes into whole megabytes, rounding down; 1,610,612,736 bytes
            // prints as 1536MB.
            line.append("avail=").append(memory.availMem >> 20).append("MB")
                .append(" threshold=").append(memory.threshold >> 20).append("MB")
                .append(" low=").append(memory.lowMemory)
                .append(" total=").append(memory.totalMem >> 20).append("MB");
        }
        final Debug.MemoryInfo process = new Debug.MemoryInfo();
        Debug.getMemoryInfo(process);
        // Total PSS is in kilobytes, so the shift by 10 below gives megabytes, and the peak is
        // kept in kilobytes.
        final long pss = process.getTotalPss();
        peakPssKb = Math.max(peakPssKb, pss);
        final Runtime runtime = Runtime.getRuntime();
        line.append(" | pss=").append(pss >> 10).append("MB")
            .append(" java=").append(summary(process, "summary.java-heap"))
            .append(" native=").append(summary(process, "summary.native-heap"))
            .append(" graphics=").append(summary(process, "summary.graphics"))
            .append(" code=").append(summary(process, "summary.code"))
            .append(" | heap=").append((runtime.totalMemory() - runtime.freeMemory()) >> 20).append('/')
                .append(runtime.maxMemory() >> 20).append("MB");
        return line.toString();
    }

    private static String summary(final Debug.MemoryInfo info, final String key) {
        try {
            // The stat is a decimal string in kilobytes; a missing or non-numeric value prints as
            // "?" instead of failing the whole line.
            return (Long.parseLong(info.getMemoryStat(key)) >> 10) + "MB";
        }
        catch (final NumberFormatException | NullPointerException error) {
            return "?";
        }
    }

    /** Our PSS now, in kB; raises the peak. */
    public static long pssKb() {
        final Debug.MemoryInfo process = new Debug.MemoryInfo();
        Debug.getMemoryInfo(process);
        final long pss = process.getTotalPss();
        peakPssKb = Math.max(peakPssKb, pss);
        return pss;
    }

    /**
     * Volatile so peakPssKb sees writes made on the sampler thread.
     */
    private static volatile long peakPssKb;

    /** The largest PSS seen since the last {@link #resetPeak()}, in kB. */
    public static long peakPssKb() {
        return peakPssKb;
    }

    /** Clears the peak. */
    public static void resetPeak() {
        peakPssKb = 0;
    }

    /** Samples the PSS on the sampler thread. */
    public static void samplePeakAsync() {
        SAMPLER.execute(MemoryState::pssKb);
    }

    /**
     * A single worker runs queued tasks one at a time in submission order; as a daemon it does not
     * keep the process alive.
     */
    private static final ExecutorService SAMPLER = Executors.newSingleThreadExecutor(work -> {
        final Thread thread = new Thread(work, "memory-state");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /** {@link #note} on the sampler thread. */
    public static void noteAsync(final Context context, final String caption) {
        // The queued task holds the application context, not the caller's, which may be an
        // activity.
        final Context app = context.getApplicationContext();
        SAMPLER.execute(() -> note(app, caption));
    }

    /** The recent lines of this process, or else those in the file. */
    public static String recent(final Context context) {
        synchronized (RECENT) {
            // Lines from this process win over the file; unlike previous, the result has no trim
            // applied.
            if (!RECENT.isEmpty()) {
                return String.join("\n", RECENT);
            }
        }
        return previous(context);
    }

    /** Note the caption, reclaim what we can, then note again after a collection. */
    public static void release(final Context context, final String caption) {
        // Queued first, so the note before reclaiming runs on the sampler ahead of the collected
        // note queued below.
        noteAsync(context, caption);
        ImageUtils.dropPrefetched();
        HashedGameObject.releaseSharedValues();
        DataSourceFDFParserBuilder.releaseParsed();
        // Running the collection on the sampler keeps it off the caller's thread and after the
        // first note.
        SAMPLER.execute(() -> {
            System.gc();
            note(context, caption + ", collected");
        });
    }
}
