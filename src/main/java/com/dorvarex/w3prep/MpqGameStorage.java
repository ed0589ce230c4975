/*
 * Presents a pre-1.30 install as one game storage: each file in its MPQ archives is listed and
 * read under war3.w3mod\, and shipped maps found loose in its maps folder are listed under
 * war3.w3mod\maps\. open wraps OldInstall and takes the locale from its config. It takes the
 * version from the first version file holding a fixed-info record, then from a Mac bundle's
 * Info.plist, else "unknown". listEntries builds the list once, caches it and fills looseMaps, so
 * read serves a loose map only after listEntries has run; other names lose the prefix and go to
 * the archives.
 */
package com.dorvarex.w3prep;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The classic game's files: the MPQ archives of an old install, plus its loose maps. Every file
 *  goes to war3.w3mod under its old path, with the maps under maps\. */
public final class MpqGameStorage implements GameStorage {

    /**
     * Tried in this order by readVersion; the first one that is a file and yields a version wins.
     */
    private static final List<String> VERSION_FILES =
        Arrays.asList("game.dll", "warcraft iii.exe", "war3.exe", "frozen throne.exe");
    /**
     * Lower-case names of the first folder under maps whose maps count as shipped, compared with
     * the lower-cased path.
     */
    private static final List<String> SHIPPED_MAP_FOLDERS =
        Arrays.asList("frozenthrone", "scenario", "campaign");
    private static final List<String> MAP_EXTENSIONS = Arrays.asList(".w3m", ".w3x");

    private final OldInstall install;
    /** paths under war3.w3mod\maps\ that come from the loose map folder */
    private final Map<String, LooseFile> looseMaps = new HashMap<>();
    private final String version;
    /** the language of the old install, or null when unknown */
    private final String locale;
    /**
     * The cached result of listEntries, null until a full listing has succeeded.
     */
    private List<StorageEntry> listed;

    private MpqGameStorage(OldInstall install, String version) {
        this.install = install;
        this.version = version;
        this.locale = install.language();
    }

    /** The version stamped into an executable or game.dll, or null when the file carries none. */
    public static String fileVersion(byte[] file) {
        // the resource's fixed-info record: a little-endian signature, then the version
        for (int i = 0; i + 16 <= file.length; i++) {
            if ((file[i] & 0xff) == 0xbd && (file[i + 1] & 0xff) == 0x04
                && (file[i + 2] & 0xff) == 0xef && (file[i + 3] & 0xff) == 0xfe) {
                long game = uint(file, i + 8);
                long patch = uint(file, i + 12);
                return (game >>> 16) + "." + (game & 0xffff) + "."
                    + (patch >>> 16) + "." + (patch & 0xffff);
            }
        }
        return null;
    }

    /**
     * Whether a loose map file counts as shipped: a map, at the maps folder root or
     * under one of the official maps' own folders.
     */
    public static boolean isShippedMap(String maps) {
        // Paths are relative to the maps folder with backslash separators and only the first
        // folder counts, so "Scenario\(2)Foo.w3x" and "FrozenThrone\Sub\a.w3m" pass while
        // "Download\a.w3x" fails.
        String name = maps.toLowerCase(Locale.ROOT);
        if (MAP_EXTENSIONS.stream().noneMatch(name::endsWith)) {
            return false;
        }
        int slash = name.indexOf('\\');
        return slash == -1 || SHIPPED_MAP_FOLDERS.contains(name.substring(0, slash));
    }

    /** The game version written in the Info.plist of a Mac game's .app bundle, or null. */
    private static String macVersion(FolderAccess game) {
        // An exception from any bundle ends the search with null, while a bundle whose plist has
        // no version moves on to the next .app.
        try {
            for (FolderAccess.Child child : game.children()) {
                if (!child.isFolder() || !child.getName().toLowerCase(Locale.ROOT).endsWith(".app")) {
                    continue;
                }
                FolderAccess contents = game.folder(child.getName()).folder("Contents");
                String version = plistVersion(new String(readAll(contents, "Info.plist"), StandardCharsets.UTF_8));
                if (version != null) {
                    return version;
                }
            }
        } catch (IOException | RuntimeException notFound) {
            // no readable bundle version
        }
        return null;
    }

    public static MpqGameStorage open(Path oldInstall) {
        return open(FolderAccess.of(oldInstall));
    }

    public static MpqGameStorage open(FolderAccess oldInstall) {
        OldInstall install = OldInstall.open(oldInstall);
        return new MpqGameStorage(install, readVersion(oldInstall));
    }

    /** The version written in an Info.plist, the bundle version before the short version string. */
    public static String plistVersion(String plist) {
        for (String key : Arrays.asList("CFBundleVersion", "CFBundleShortVersionString")) {
            // The value must start with "1." and hold only dot-separated digits, so
            // <string>1.27.0</string> under CFBundleVersion gives "1.27.0", while a value such as
            // "2.0" is skipped and the short version string is tried.
            Matcher value = Pattern.compile("<key>" + key
                + "</key>\\s*<string>\\s*(1\\.\\d+(?:\\.\\d+)*)\\s*</string>").matcher(plist);
            if (value.find()) {
                return value.group(1);
            }
        }
        return null;
    }

    public static byte[] readAll(FolderAccess folder, String name) throws IOException {
        try (SeekableByteChannel channel = folder.open(name)) {
            // An empty file gives an empty array, and a channel that ends before its reported size
            // throws rather than returning a short array.
            long size = channel.size();
            if (size > Integer.MAX_VALUE) {
                throw new IOException(name + " is too large");
            }
            ByteBuffer bytes = ByteBuffer.allocate((int) size);
            while (bytes.hasRemaining()) {
                if (channel.read(bytes) < 0) {
                    throw new IOException(name + " ended early");
                }
            }
            return bytes.array();
        }
    }

    public static String readVersion(Path oldInstall) {
        return readVersion(FolderAccess.of(oldInstall));
    }

    public static String readVersion(FolderAccess oldInstall) {
        for (String name : VERSION_FILES) {
            try {
                // A missing name or a folder with that name is passed over, and an unreadable file
                // also drops to the next name.
                FolderAccess.Child executable = oldInstall.child(name);
                if (executable == null || executable.isFolder()) {
                    continue;
                }
                String version = fileVersion(readAll(oldInstall, executable.getName()));
                if (version != null) {
                    return version;
                }
            } catch (IOException notReadable) {
                // try the next version file
            }
        }
        String fromPlist = macVersion(oldInstall);
        return fromPlist != null ? fromPlist : "unknown";
    }

    private void addMaps(FolderAccess folder, String inside, List<StorageEntry> out) throws IOException {
        for (FolderAccess.Child child : folder.children()) {
            // found keeps the on-disk spelling and joins folders with backslashes, so read must be
            // given the name exactly as listed.
            String found = inside + child.getName();
            if (child.isFolder()) {
                addMaps(folder.folder(child.getName()), found + "\\", out);
                continue;
            }
            if (!isShippedMap(found)) {
                continue;
            }
            // If an archive also lists this path, both entries appear in the list, and read
            // returns the loose file because it checks looseMaps first.
            String archived = "war3.w3mod\\maps\\" + found;
            looseMaps.put(archived, new LooseFile(folder, child.getName()));
            out.add(new StorageEntry(archived, child.getSize(), true));
        }
    }

    private static long uint(byte[] data, int offset) {
        // Little-endian unsigned 32 bits, masked into a long so a set top bit stays positive:
        // bytes 18 00 01 00 give 0x00010018.
        return (data[offset] & 0xffL) | (data[offset + 1] & 0xffL) << 8
            | (data[offset + 2] & 0xffL) << 16 | (data[offset + 3] & 0xffL) << 24;
    }

    @Override
    public void close() {
        install.close();
    }

    public OldInstall getInstall() {
        return install;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getSource() {
        return "mpq";
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public synchronized List<StorageEntry> listEntries() throws IOException {
        // Built once; later calls return the same unmodifiable list, and looseMaps stays as that
        // build filled it.
        if (listed != null) {
            return listed;
        }
        List<StorageEntry> out = new ArrayList<>();
        for (OldInstall.OldFile file : install.listFiles().values()) {
            out.add(new StorageEntry("war3.w3mod\\" + file.getName(), file.getSize(), true));
        }
        // If an earlier call failed partway, listed stayed null, and clearing drops the loose maps
        // that call had already recorded.
        looseMaps.clear();
        FolderAccess.Child maps = install.getAccess().child("maps");
        if (maps != null && maps.isFolder()) {
            addMaps(install.getAccess().folder(maps.getName()), "", out);
        }
        return listed = Collections.unmodifiableList(out);
    }

    @Override
    public byte[] read(String name) throws IOException {
        // Names are matched exactly here, with no case folding.
        LooseFile map = looseMaps.get(name);
        if (map != null) {
            return readAll(map.folder, map.name);
        }
        // Any other name under the prefix goes to the archives, which read it from the last
        // archive holding it; a name without the prefix is refused.
        if (name.startsWith("war3.w3mod\\")) {
            return install.read(name.substring("war3.w3mod\\".length()));
        }
        throw new IOException("not in the file list");
    }

    private static final class LooseFile {
        final FolderAccess folder;
        final String name;

        public LooseFile(FolderAccess folder, String name) {
            this.folder = folder;
            this.name = name;
        }
    }
}
