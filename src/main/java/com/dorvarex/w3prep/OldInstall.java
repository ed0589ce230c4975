package com.dorvarex.w3prep;

import mpq.ArchivedFile;
import mpq.ArchivedFileExtractor;
import mpq.ArchivedFileStream;
import mpq.HashLookup;
import mpq.MPQArchive;
import mpq.MPQException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An old Warcraft III install (before 1.30), seen as one file set over its MPQ archives. */
public final class OldInstall implements OldFiles, Closeable {

    /** The known old-game names, shipped for archives that carry no listfile. */
    private static final String KNOWN_NAMES = "/extractor/old-game-names.txt";

    /** The archives in the order they are opened; a later one wins over an earlier one. */
    private static final List<String> ARCHIVES =
        Arrays.asList("war3.mpq", "war3local.mpq", "war3x.mpq", "war3xlocal.mpq", "war3patch.mpq");

    /** The language codes of the old game. */
    static final List<String> LANGUAGES = Arrays.asList(
        "deDE", "esES", "esMX", "frFR", "itIT", "plPL", "ptBR",
        "ruRU", "koKR", "zhTW", "zhCN", "jaJP");

    /** The language in the [battle.net] block of an old install's config.txt. */
    private static final Pattern BATTLE_NET_LANGUAGE =
        Pattern.compile("(?is)\\[battle\\.net\\][^\\[]*?langid\\s*=\\s*'([a-z]{4})'");

    /** The open channels, parallel to the archives and to their names. */
    private final List<SeekableByteChannel> channels = new ArrayList<>();
    /**
     * channels, archives and archiveNames share indices: entry i of each belongs to the same file.
     */
    private final List<MPQArchive> archives = new ArrayList<>();
    private final ArchivedFileExtractor extractor = new ArchivedFileExtractor();
    private final List<String> archiveNames = new ArrayList<>();
    private final FolderAccess folder;

    private OldInstall(FolderAccess folder) {
        this.folder = folder;
    }

    /** A file in the old install's archives, with its size. */
    public static final class OldFile {

        private final String name;
        private final long size;

        public OldFile(String name, long size) {
            this.name = name;
            this.size = size;
        }

        /** The file's path inside the archives. */
        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }

    /** The index of the last archive that has {@code name}, or -1 when none of them has it. */
    private int archiveOf(String name) {
        // Slashes become backslashes before hashing, so "a/b" and "a\b" find the same entry.
        HashLookup key = new HashLookup(name.replace('/', '\\'));
        // Searching from the end makes a later archive, such as war3patch.mpq, override an earlier
        // one. A lookup that throws counts as absent.
        for (int i = archives.size() - 1; i >= 0; i--) {
            try {
                archives.get(i).lookupHash(key);
                return i;
            } catch (MPQException notHere) {
                // try the earlier archive
            }
        }
        return -1;
    }

    /** Whether the folder holds an old game, one with a war3.mpq file. */
    public static boolean isOldGame(FolderAccess folder) {
        try {
            FolderAccess.Child archive = folder.child("war3.mpq");
            return archive != null && !archive.isFolder();
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** The file names the old game has, one per line, a line starting '#' ignored. */
    public static List<String> knownNames() throws IOException {
        try (InputStream in = OldInstall.class.getResourceAsStream(KNOWN_NAMES)) {
            // A missing resource is an error, not an empty list.
            if (in == null) {
                throw new IOException("the list of known file names is missing");
            }
            List<String> out = new ArrayList<>();
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = lines.readLine()) != null; ) {
                // Lines are not trimmed here; blank lines are kept and dropped later by
                // listFiles().
                if (!line.startsWith("#")) {
                    out.add(line);
                }
            }
            return out;
        }
    }

    public static String languageOf(String config) {
        // The match cannot leave the [battle.net] block, because the gap before langid excludes
        // '['. Case is ignored, and the id must be four letters in single quotes.
        Matcher named = BATTLE_NET_LANGUAGE.matcher(config);
        if (!named.find()) {
            return null;
        }
        String id = named.group(1);                    // language then country, "enUS"
        // Any four letters are accepted and not checked against LANGUAGES: "ENUS" and "enus" both
        // give "enUS".
        String countryLang = id.substring(0, 2).toLowerCase(Locale.ROOT)
            + id.substring(2).toUpperCase(Locale.ROOT);
        return countryLang.equals("jaJA") ? "jaJP" : countryLang; // jaJA is taken as jaJP
    }

    /** Opens the archives of the old install in {@code folder}.
     *  @throws PackException When the folder can't be read, holds no war3.mpq, or its archives can't be opened. */
    public static OldInstall open(FolderAccess folder) {
        Map<String, String> named = new HashMap<>();
        try {
            for (FolderAccess.Child child : folder.children()) {
                // Keys are lower case so the lookups below ignore case; files are opened under
                // their real spelling.
                named.put(child.getName().toLowerCase(Locale.ROOT), child.getName());
            }
        } catch (IOException unlistable) {
            // sneakyThrow never returns. The throw lets the compiler see the method end here, and
            // the checked PackException leaves without a throws clause.
            throw sneakyThrow(new PackException(PackException.Kind.OLD_INSTALL,
                "The folder " + folder.describe() + " could not be read.", unlistable));
        }
        if (!named.containsKey("war3.mpq")) {
            // .build.info only picks the message; both cases fail the same way.
            throw sneakyThrow(new PackException(PackException.Kind.OLD_INSTALL,
                named.containsKey(".build.info")
                    ? "This is a game of version 1.30 or newer. Pick a Warcraft III folder from before 1.30, the one with war3.mpq."
                    : "This folder has no war3.mpq. Pick the folder of an old Warcraft III (before 1.30) that contains war3.mpq."));
        }
        OldInstall install = new OldInstall(folder);
        try {
            // Missing archives are skipped, so indices follow opening order, not positions in
            // ARCHIVES. Use archiveNames for names.
            for (String name : ARCHIVES) {
                String present = named.get(name);
                if (present != null) {
                    SeekableByteChannel channel = folder.open(present);
                    // The channel is recorded before the MPQArchive is built, so close() in the
                    // catch still closes it if the constructor throws.
                    install.channels.add(channel);
                    install.archives.add(new MPQArchive(channel));
                    install.archiveNames.add(name);
                }
            }
        } catch (IOException | MPQException | RuntimeException broken) {
            install.close(); // close the archives that did open
            throw sneakyThrow(new PackException(PackException.Kind.OLD_INSTALL,
                "The archives in " + folder.describe() + " could not be read ("
                    + broken.getClass().getSimpleName() + "). Nothing was written.", broken));
        }
        return install;
    }

    /** Reads the whole of {@code name} from the archive at {@code index}. */
    private byte[] readFrom(int index, String name) throws IOException {
        try {
            ArchivedFile file = archives.get(index).lookupHash2(new HashLookup(name.replace('/', '\\')));
            try (ArchivedFileStream contents = new ArchivedFileStream(channels.get(index), extractor, file)) {
                ByteBuffer out = ByteBuffer.allocate((int) contents.size());
                while (out.hasRemaining() && contents.read(out) > 0) {
                    // a read, possibly partial, until the buffer is full or the file ends
                }
                // A stream that stops before filling the declared size gives an error, never a
                // partial array.
                if (out.hasRemaining()) {
                    throw new IOException("the archive ended early");
                }
                return out.array();
            }
        } catch (MPQException mpq) {
            // MPQ failures become IOException, so listFiles() treats an unreadable listfile like a
            // missing one.
            throw new IOException(mpq);
        }
    }

    @Override
    public void close() {
        // Close errors are ignored so that every channel gets closed. archiveNames is kept, so
        // hasFrozenThrone() still answers afterwards.
        for (SeekableByteChannel channel : channels) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
        channels.clear();
        archives.clear();
    }

    /** The picked folder. */
    public FolderAccess getAccess() {
        return folder;
    }

    public Path getFolder() {
        return folder.toPath();
    }

    /** Whether any archive has {@code name}. */
    @Override
    public boolean has(String name) {
        return archiveOf(name) >= 0;
    }

    /** Whether the expansion's war3x.mpq was opened. */
    public boolean hasFrozenThrone() {
        return archiveNames.contains("war3x.mpq");
    }

    /** The install's language from its config.txt, or null when it can't be read or names none. */
    public String language() {
        try {
            // config.txt is read from the archives, not from the folder.
            return languageOf(new String(read("config.txt"), StandardCharsets.UTF_8));
        } catch (IOException noConfig) {
            return null;
        }
    }

    /** Every file of the archives by its lower-cased path, with its size.
     *  The names come from each archive's listfile, plus the known-names list when an archive has none. */
    public Map<String, OldFile> listFiles() throws IOException {
        List<String> names = new ArrayList<>();
        boolean known = false;
        // However many archives lack a listfile, the known-names list is added only once.
        for (int a = 0; a < archives.size(); a++) {
            try {
                // ISO-8859-1 maps every byte to one character, so decoding never fails. Entries
                // are split at CR, LF and ';'.
                String listing = new String(readFrom(a, "(listfile)"), StandardCharsets.ISO_8859_1);
                for (String name : listing.split("[\r\n;]+")) {
                    names.add(name);
                }
            } catch (IOException unreadable) {
                known = true;                          // this archive has none, fall back to the known names
            }
        }
        if (known) {
            names.addAll(knownNames());
        }
        Map<String, OldFile> files = new HashMap<>();
        for (String raw : names) {
            String name = raw.trim().replace('/', '\\');
            // Names starting '(' are skipped, including "(listfile)" itself. Listed names that no
            // archive holds are dropped below by size -1.
            if (name.isEmpty() || name.startsWith("(")) {
                continue;
            }
            if (files.containsKey(name.toLowerCase(Locale.ROOT))) {
                continue; // the first spelling of a name wins
            }
            // The size comes from the last archive that has the name, the same archive read()
            // uses.
            long size = size(name);
            if (size >= 0) {
                files.put(name.toLowerCase(Locale.ROOT), new OldFile(name, size));
            }
        }
        return files;
    }

    /** One file's bytes, from the last archive that has it. */
    @Override
    public byte[] read(String name) throws IOException {
        int archive = archiveOf(name);
        if (archive >= 0) {
            return readFrom(archive, name);
        }
        throw new IOException("not in the old install");
    }

    /** The file's size, without decompressing it, or -1 when absent. */
    @Override
    public long size(String name) {
        int index = archiveOf(name);
        if (index < 0) {
            return -1;
        }
        try {
            return archives.get(index).lookupHash2(new HashLookup(name.replace('/', '\\'))).fileSize;
        } catch (MPQException error) {
            return -1;
        }
    }

    public static boolean isOldGame(Path folder) {
        return isOldGame(FolderAccess.of(folder));
    }

    public static OldInstall open(Path folder) {
        return open(FolderAccess.of(folder));
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is not checked at runtime, so thrown leaves as it is. At call sites T
        // is inferred as RuntimeException, so callers need no throws clause.
        throw (T) thrown;
    }
}
