package net.zalsalix.lan.maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsalix.lan.protocol.LanData;

/**
 * Answers one question: does this LAN map exist somewhere on this machine?
 *
 * The map folders are walked for files of the right size, then those candidates get
 * hashed and compared against the host's sha256 and crc32. Hashes are cached by path
 * and checked against size and mtime, so the walk costs little after the first scan.
 */
public final class LanMapIndex {

    /**
     * Source of map files held inside archives. find calls it outside the lock, so calls may come
     * from several threads at once.
     */
    public interface VirtualMaps {
        /** Change witness; stamp() != a cached result's stamp invalidates it. */
        long stamp();

        /** Archive paths whose file name equals this one. */
        List pathsNamed(String baseName);

        /** Archive paths whose size is exactly this. */
        List pathsOfSize(long size);

        /** Extracts one archive entry to a file. null on failure. */
        File extract(String archivePath) throws IOException;
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Caps the cache in two places: when loading, and in hashOf, which clears the cache once it
     * reaches this size.
     */
    private static final int MAX_CACHE_ENTRIES = 4096;

    public final File cacheFile;
    public final File downloadDir;
    /** Map folders to probe, in the order they were added. */
    public final ArrayList<File> roots = new ArrayList<File>();
    /** Supplies entries from archives; may be null. */
    public VirtualMaps virtualMaps;

    /** path or "data:" key -> size, mtime, sha256, crc32 */
    public final HashMap<String, Entry> cache = new HashMap<String, Entry>();
    /**
     * Set whenever the cache gains an entry. save() writes only when this is set, and clears it
     * before writing.
     */
    public boolean dirty;

    /**
     * For disk files, modified is the file's mtime. For "data:" keys it holds the VirtualMaps
     * stamp from when the entry was hashed.
     */
    public static final class Entry {
        public long size;
        public long modified;
        public int crc32;
        public byte[] sha256;
    }

    /**
     * @param cacheFile file to read and write the hash cache, or null
     * @param downloadDir directory of downloaded maps, also searched
     */
    /** The maps of the game data that the index also searches, or null. */
    public synchronized void setVirtualMaps(VirtualMaps virtualMaps) {
        this.virtualMaps = virtualMaps;
    }

    public LanMapIndex(File cacheFile, File downloadDir) {
        this.cacheFile = cacheFile;
        this.downloadDir = downloadDir;
        // Without a readable cache file the index starts empty and hashes files on demand.
        if (cacheFile == null || !cacheFile.isFile()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(cacheFile), UTF8));
            try {
                String line;
                // Reading stops once MAX_CACHE_ENTRIES entries are held; the rest of the file is
                // not loaded.
                while ((line = reader.readLine()) != null && cache.size() < MAX_CACHE_ENTRIES) {
                    String[] parts = line.split("\t");
                    // Expected fields are key, size, mtime, hex sha256 and unsigned crc32,
                    // separated by tabs. A key containing a tab splits into more fields, so its
                    // line is skipped.
                    if (parts.length != 5) {
                        continue;
                    }
                    try {
                        Entry entry = new Entry();
                        entry.size = Long.parseLong(parts[1]);
                        entry.modified = Long.parseLong(parts[2]);
                        entry.sha256 = MapHash.fromHex(parts[3]);
                        // Parsed as long because the value is stored unsigned; 4294967295 becomes
                        // -1 as an int.
                        entry.crc32 = (int) Long.parseLong(parts[4]);
                        // fromHex returns null for text that is not hex, and anything but 32 bytes
                        // is not a SHA-256, so such lines are skipped.
                        if (entry.sha256 != null && entry.sha256.length == 32) {
                            cache.put(parts[0], entry);
                        }
                    } catch (NumberFormatException ignore) {
                        // skip the line
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException ignore) {
            // A read error discards everything loaded so far instead of keeping a partial cache.
            cache.clear();
        }
    }

    /** Roots are consulted in the order they are added. */
    public synchronized void addRoot(File root) {
        roots.add(root);
    }

    /**
     * Removes ".part" files older than a week from the download directory.
     */
    public synchronized void cleanStaleParts() {
        File[] files = downloadDir == null ? null : downloadDir.listFiles();
        if (files == null) {
            return;
        }
        // Seven days is 604,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".part")
                    && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }

    /**
     * @param info as received in the map list
     * @return an existing, verified file, or null if the map has to be downloaded.
     */
    public File find(LanData.MapInfo info) throws IOException {
        // Without a hash or a positive size there is nothing to verify against, so no search is
        // done.
        if (info.sha256.length == 0 || info.size <= 0) {
            return null;
        }
        VirtualMaps pool;
        // Guards roots, virtualMaps and the cache.
        synchronized (this) {
            // --- Phase 1: files on disk -------------------------------------------
            ArrayList<File> candidates = new ArrayList<File>();
            // One counter is shared by every root and the download directory, so the 20000-entry
            // budget covers the whole walk. Later roots only get what earlier ones leave.
            int[] visited = new int[1];
            for (File root : roots) {
                collect(root, 0, info.size, candidates, visited);
            }
            collect(downloadDir, 0, info.size, candidates, visited);
            // Collections.sort is stable, so within each group the walk order, and thus root
            // order, is kept.
            Collections.sort(candidates, new Comparator<File>() {
                public int compare(File a, File b) {
                    // Files wearing the same name as the host's map go first.
                    boolean aNamed = a.getName().equalsIgnoreCase(info.name);
                    boolean bNamed = b.getName().equalsIgnoreCase(info.name);
                    if (aNamed != bNamed) {
                        return aNamed ? -1 : 1;
                    }
                    return 0;
                }
            });

            for (File candidate : candidates) {
                // hashOf and save touch the cache without locking and rely on the caller holding
                // this monitor, as here.
                Entry entry = hashOf(candidate);
                // Every candidate already has the right size, so sha256 and crc32 must both agree.
                if (Arrays.equals(entry.sha256, info.sha256) && entry.crc32 == info.crc32) {
                    // Persist new hashes before returning.
                    save();
                    return candidate;
                }
            }
            save();
            // Captured under the lock so that phase 2 works with one pool even if virtualMaps is
            // reassigned meanwhile.
            pool = virtualMaps;
        }
        // --- Phase 2, outside the lock: virtual entries ------------------------
        // Extraction is slow, so it runs without holding the lock.
        File found = null;
        if (pool != null) {
            // Candidates by name first, then by size.
            ArrayList<String> candidates = new ArrayList<String>();
            if (!info.name.isEmpty()) {
                candidates.addAll(pool.pathsNamed(info.name));
            }
            // A path already listed by name is not added again, which keeps name matches ahead of
            // size matches.
            for (String p : (List<String>) pool.pathsOfSize(info.size)) {
                if (!candidates.contains(p)) {
                    candidates.add(p);
                }
            }
            for (String path : candidates) {
                String key = "data:" + path;
                Entry entry;
                synchronized (this) {
                    entry = cache.get(key);
                }
                // A virtual entry is reused only while the pool's stamp still equals the one
                // recorded when it was hashed.
                if (entry == null || entry.modified != pool.stamp()) {
                    File temp = pool.extract(path);
                    // An extract of the wrong size is skipped before the costly hash.
                    if (temp == null || temp.length() != info.size) {
                        continue;
                    }
                    MapHash.Result result = MapHash.compute(temp, null);
                    entry = new Entry();
                    entry.size = result.size;
                    entry.modified = pool.stamp();
                    entry.sha256 = result.sha256;
                    entry.crc32 = result.crc32;
                    synchronized (this) {
                        cache.put(key, entry);
                        dirty = true;
                    }
                    if (entry.size != info.size || !Arrays.equals(entry.sha256, info.sha256)
                            || entry.crc32 != info.crc32) {
                        continue;
                    }
                    found = temp;
                    break;
                }
                if (entry.size == info.size && Arrays.equals(entry.sha256, info.sha256)
                        && entry.crc32 == info.crc32) {
                    // The cached hash matches; extract a fresh copy for the caller.
                    found = pool.extract(path);
                    break;
                }
            }
        }
        // Phase 2 may have added entries. They are saved under the lock, like every other save.
        synchronized (this) {
            save();
        }
        return found;
    }

    /**
     * Appends files of exactly size bytes whose names pass checkName. visited[0] counts every
     * directory entry examined.
     */
    public static void collect(File dir, int depth, int size, ArrayList<File> out,
            int[] visited) {
        if (dir == null || depth > 6) {
            // Bounded depth, which also stops symlink loops.
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // The walk itself is budgeted, not just the hashing.
            if (++visited[0] > 20000) {
                return;
            }
            // Directories count against the budget too.
            if (child.isDirectory()) {
                collect(child, depth + 1, size, out, visited);
                continue;
            }
            if (child.length() != size) {
                continue;
            }
            // Only files with a valid map name are candidates.
            if (MapHash.checkName(child.getName()) != null) {
                continue;
            }
            // Drops a path already found through an overlapping root. File equality compares
            // paths, not the files they point to.
            if (!out.contains(child)) {
                out.add(child);
            }
        }
    }

    /**
     * Returns the cached hash while size and mtime are unchanged; otherwise it reads the whole
     * file. The caller must hold this monitor.
     */
    public Entry hashOf(File file) throws IOException {
        String key = file.getAbsolutePath();
        long size = file.length();
        long modified = file.lastModified();
        Entry entry = cache.get(key);
        if (entry != null && entry.size == size && entry.modified == modified) {
            return entry;
        }
        MapHash.Result result = MapHash.compute(file, null);
        entry = new Entry();
        entry.size = result.size;
        entry.modified = modified;
        entry.sha256 = result.sha256;
        entry.crc32 = result.crc32;
        // Clearing everything means the following lookups rehash until the cache fills up again.
        if (cache.size() >= MAX_CACHE_ENTRIES) {
            // Keeps the cache bounded: start over when it is full.
            cache.clear();
        }
        cache.put(key, entry);
        dirty = true;
        return entry;
    }

    /**
     * The caller must hold this monitor, because the cache is iterated without further locking.
     */
    public void save() {
        if (!dirty || cacheFile == null) {
            return;
        }
        // Cleared before writing, so a failed write is not retried until the cache changes again.
        dirty = false;
        // Write beside the target, then move: a crash mid-write must not leave a truncated
        // file where a good one was.
        File temp = new File(cacheFile.getPath() + ".tmp");
        try {
            File parent = cacheFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), UTF8);
            try {
                for (Map.Entry<String, Entry> item : cache.entrySet()) {
                    Entry entry = item.getValue();
                    // Virtual entries have no file to check; vanished disk files are dropped.
                    if (!item.getKey().startsWith("data:") && !new File(item.getKey()).exists()) {
                        continue;
                    }
                    // crc32 is written unsigned
                    writer.write(item.getKey() + "\t" + entry.size + "\t" + entry.modified
                            + "\t" + MapHash.hex(entry.sha256) + "\t"
                            + (entry.crc32 & 0xffffffffL) + "\n");
                }
            } finally {
                writer.close();
            }
            // REPLACE_EXISTING lets the move overwrite the previous cache file.
            Files.move(temp.toPath(), cacheFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignore) {
            temp.delete();
            // the cache is only an optimization
        }
    }
}
