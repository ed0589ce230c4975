package com.dorvarex.w3prep;

import com.zalribex.blizzard.casc.info.Info;
import com.zalribex.blizzard.casc.nio.HashMismatchException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks at a game: what it is, what it contains, and whether the download
 * is complete. The game folder is only read; nothing here ever writes
 * into it.
 *
 * Everything is derived from the file listing itself, so the same checks
 * work for the current game layout and for the old .mpq one.
 */
final class SourceCheck {

    /** Kind stored in a Source Pointer, see {@link PackageManifest}. */
    static final String KIND_POINTER = "pointer";

    /**
     * Files that verify must check before trusting a source: without them
     * the game cannot run. Expressed as root-relative paths, so the same list
     * works for any root the game keeps its files under.
     */
    private static final List<String> REQUIRED =
            Arrays.asList("units\\unitdata.slk", "scripts\\common.j", "scripts\\blizzard.j");

    /** Files sampled from the first graphics set, and from every other group, in a standard check. */
    private static final int SAMPLE_CLASSIC = 20;
    private static final int SAMPLE_OTHER = 5;

    private SourceCheck() {
    }

    /**
     * Reads one field of the Active record in a .build.info file, or null
     * when the field is missing or empty. Only the first active record counts.
     */
    public static String activeField(Info buildInfo, String field) {
        // Without an Active column every record counts as active, so the first record is used.
        int active = buildInfo.getFieldIndex("Active");
        int column = buildInfo.getFieldIndex(field);
        if (column == -1) {
            return null;
        }
        // The loop stops at the first active record even when its value there is empty; a later
        // active record is never consulted.
        for (int row = 0; row < buildInfo.getRecordCount(); row++) {
            if (active != -1 && !"1".equals(buildInfo.getField(row, active))) {
                continue;
            }
            String value = buildInfo.getField(row, column);
            return value == null || value.isEmpty() ? null : value;
        }
        return null;
    }

    /** What became of a Source Pointer's build, without reading a game file. */
    public static W3Packer.PointerState checkPointer(Path folder) {
        // Every failure maps to a state instead of an exception: an unreadable or foreign manifest
        // is BROKEN, an unreadable game folder is MOVED.
        Map<String, String> manifest;
        try {
            manifest = readManifest(folder.resolve("w3-package.txt"));
        } catch (IOException e) {
            return W3Packer.PointerState.BROKEN;
        }
        String location = manifest.get("location");
        if (!KIND_POINTER.equals(manifest.get("kind")) || location == null || location.isEmpty()) {
            return W3Packer.PointerState.BROKEN;
        }
        // The game's .build.info is expected directly inside the recorded location.
        Path buildInfo = Paths.get(location).resolve(".build.info");
        String buildKey;
        try {
            if (!Files.isRegularFile(buildInfo)) {
                return W3Packer.PointerState.MOVED;
            }
            // A .build.info that cannot be parsed counts as MOVED as well, the same as a missing
            // one.
            buildKey = activeField(new Info(ByteBuffer.wrap(Files.readAllBytes(buildInfo))), "Build Key");
        } catch (IOException | RuntimeException e) {
            return W3Packer.PointerState.MOVED;
        }
        String recorded = manifest.get("buildKey");
        // A pointer recorded without a build key cannot be compared and is taken as OK. A game
        // that now names no active build while one was recorded counts as UPDATED, since
        // equals(null) is false.
        if (recorded == null || recorded.isEmpty() || recorded.equals(buildKey)) {
            return W3Packer.PointerState.OK;
        }
        return W3Packer.PointerState.UPDATED;
    }

    /** Reads a source and reports what it is, what is in it and what is missing. */
    public static SourceInfo describe(GameStorage source) throws IOException {
        List<StorageEntry> entries = source.listEntries();
        Layout layout = layout(entries);
        List<SourceInfo.Problem> problems = new ArrayList<>();

        boolean cascSource = source instanceof CascGameStorage;

        // what graphics are present, and how complete the download is
        List<SourceInfo.GraphicsSetInfo> sets = new ArrayList<>();
        long totalBytes = 0;
        long localBytes = 0;
        int files = 0;
        for (Map.Entry<String, List<StorageEntry>> set : layout.sets.entrySet()) {
            // Sizes are taken before the empty check; an empty set, such as the sd set layout
            // always creates, adds nothing and is not listed.
            long[] size = sizes(set.getValue());
            if (set.getValue().isEmpty()) {
                continue;
            }
            sets.add(new SourceInfo.GraphicsSetInfo(set.getKey(), set.getValue().size(), size[0], size[1]));
            files += set.getValue().size();
            totalBytes += size[0];
            localBytes += size[1];

            int missing = (int) set.getValue().stream().filter(file -> !file.isLocal()).count();
            if (missing > 0) {
                // Only missing sd files block a pack; missing hd or de files are reported but do
                // not.
                boolean required = "sd".equals(set.getKey());
                problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.NOT_DOWNLOADED, required, missing,
                        missing + " files of the " + set.getKey().toUpperCase(Locale.ROOT)
                                + " graphics are not downloaded yet. Let the game launcher finish."));
            }
        }

        // speech, only described
        List<String> locales = new ArrayList<>();
        for (Map.Entry<String, List<StorageEntry>> locale : layout.locales.entrySet()) {
            long[] size = sizes(locale.getValue());
            files += locale.getValue().size();
            totalBytes += size[0];
            localBytes += size[1];
            // A language counts as available only when all of its bytes are downloaded.
            if (size[1] >= size[0]) {
                locales.add(localeName(locale.getKey()));
            }
        }

        String language = source.getLocale();
        String buildKey = null;
        String branch = null;

        if (cascSource) {
            CascGameStorage casc = (CascGameStorage) source;
            buildKey = casc.buildInfoField("Build Key");
            branch = casc.buildInfoField("Branch");
            String tags = casc.buildInfoField("Tags");
            // Without Tags, or without a text locale in them, the language falls back to the
            // single complete speech language, if there is exactly one.
            Matcher locale = TEXT_LOCALE.matcher(tags == null ? "" : tags);
            if (locale.find()) {
                language = localeName(locale.group(1).toLowerCase(Locale.ROOT));
            } else if (locales.size() == 1) {
                language = locales.get(0);
            }

            if (buildKey == null) {
                problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.INACTIVE_BUILD, false, 0,
                        "The game names no active build. Start the game launcher once to repair it."));
            }
            // Missing speech files of the game's own language block, unlike the other languages,
            // which are only described.
            if (language != null && layout.locales.containsKey(language.toLowerCase(Locale.ROOT))) {
                int missing = (int) layout.locales.get(language.toLowerCase(Locale.ROOT)).stream()
                        .filter(file -> !file.isLocal()).count();
                if (missing > 0) {
                    problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.NOT_DOWNLOADED, true, missing,
                            missing + " files of the " + language + " language are not downloaded yet."
                                    + " Let the game launcher finish."));
                }
            }
        } else if (language != null) {
            // Outside CASC the storage's own locale is listed without any download check.
            locales.add(language);
        }

        // a source with nothing we know how to read is not an incomplete
        // source: that is a game version this launcher does not know yet
        if (layout.classicRoots.isEmpty()) {
            problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.UNSUPPORTED_VERSION, true, 0,
                    "This game version keeps its files in a way this launcher does not know yet."));
        } else if (requiredPaths(layout, entries).size() < REQUIRED.size()) {
            int missing = REQUIRED.size() - requiredPaths(layout, entries).size();
            problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.REQUIRED_MISSING, true, missing,
                    "Files the game cannot run without are missing. Repair the game in its launcher."));
        }

        int unreadable = source.getUnreadableNames().size();
        if (unreadable > 0) {
            problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.UNREADABLE_NAMES, false, unreadable,
                    unreadable + " file names could not be read; those files are left out."));
        }

        // A CASC game always counts as including The Frozen Throne; only the .mpq layout can be
        // Reign of Chaos alone.
        boolean hasTft = cascSource || (source instanceof MpqGameStorage
                && ((MpqGameStorage) source).getInstall().hasFrozenThrone());
        String edition = hasTft ? SELECTION_EDITION : "roc";
        if (source instanceof MpqGameStorage && "roc".equals(edition)) {
            problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.TFT_REQUIRED, true, 0,
                    "This game has Reign of Chaos only. Install The Frozen Throne and pick the folder again."));
        }

        // kind is casc for CASC storage; other storages report their own, with casc as the
        // fallback when they report none.
        return new SourceInfo(cascSource ? "casc" : (source.getSource() != null ? source.getSource() : "casc"),
                source.getVersion(), buildKey, branch, language, locales, edition, sets, features(layout.set("sd")),
                files, totalBytes, localBytes, problems);
    }

    private static final String SELECTION_EDITION = "roc+tft";

    /**
     * Matches a four-letter code followed by the literal text "text?", e.g. "deDE text?" gives
     * deDE.
     */
    private static final Pattern TEXT_LOCALE = Pattern.compile("([a-zA-Z]{4}) text\\?");

    /** Reforged features the game keeps in its graphics folder, recorded by name. */
    public static String features(List<StorageEntry> sdFiles) {
        boolean ui = false;
        boolean meta = false;
        boolean campaign = false;
        boolean movies = false;
        for (StorageEntry file : sdFiles) {
            String path = file.getPath().toLowerCase(Locale.ROOT);
            // drop the leading root folder to get the path the game keeps the file under
            path = path.substring(path.indexOf('\\') + 1);
            ui |= path.startsWith("webui\\");
            meta |= "achievement\\achievements.json".equals(path);
            campaign |= "ui\\campaigninforeforged.txt".equals(path);
            movies |= path.startsWith("movies\\");
        }
        // Names come out in a fixed order, and the result is an empty string when none is found.
        List<String> names = new ArrayList<>();
        if (ui) {
            names.add("reforgedUI");
        }
        if (meta) {
            names.add("achievements");
        }
        if (campaign) {
            names.add("reforgedCampaign");
        }
        if (movies) {
            names.add("movies");
        }
        return String.join(",", names);
    }

    /**
     * Sorts a game's files into graphics sets and speech.
     * <p>
     * The recognised roots are the current game layout (war3.w3mod with its
     * _hd/_de mods and locales) and the old .mpq one. Anything else is not
     * game content and is left out.
     */
    public static Layout layout(List<StorageEntry> entries) {
        // Creating sd before any entry keeps it first in the insertion-ordered sets; verify
        // samples the first set with SAMPLE_CLASSIC.
        Layout layout = new Layout();
        layout.set("sd"); // show sd even before anything is downloaded
        for (StorageEntry entry : entries) {
            String lc = entry.getPath().toLowerCase(Locale.ROOT);
            if (lc.startsWith("war3.w3mod\\")) {
                if (!layout.classicRoots.contains("war3.w3mod\\")) {
                    layout.classicRoots.add("war3.w3mod\\");
                }
                // Locale folders also live under war3.w3mod, so they are matched before everything
                // else there falls to sd.
                Matcher voice = REFORGED_LOCALE.matcher(lc);
                if (voice.matches()) {
                    // Keys are the lower-case four-letter code, e.g. enus.
                    layout.locales.computeIfAbsent(voice.group(1), t -> new ArrayList<>()).add(entry);
                } else if (lc.startsWith("war3.w3mod\\_hd.w3mod\\")) {
                    layout.set("hd").add(entry);
                } else if (lc.startsWith("war3.w3mod\\_de.w3mod\\")) {
                    layout.set("de").add(entry);
                } else {
                    layout.set("sd").add(entry);
                }
            } else {
                // Locale archives such as enus-war3local.mpq are matched first; their hyphen would
                // keep them out of the plain .mpq pattern below anyway.
                Matcher voice = ARCHIVE_LOCALE.matcher(lc);
                if (voice.matches()) {
                    layout.locales.computeIfAbsent(voice.group(1), t -> new ArrayList<>()).add(entry);
                } else if (lc.matches("[a-z0-9_]+\\.mpq\\\\.*")) {
                    // The root keeps its trailing backslash so it can be prefixed directly to the
                    // REQUIRED paths.
                    String root = lc.substring(0, lc.indexOf('\\') + 1);
                    if ("war3.mpq\\".equals(root) && !layout.classicRoots.contains(root)) {
                        layout.classicRoots.add(root);
                    }
                    layout.set("sd").add(entry);
                }
                // everything else is not game content
            }
        }
        return layout;
    }

    private static final Pattern REFORGED_LOCALE =
            Pattern.compile("war3\\.w3mod\\\\_locales\\\\([a-z]{4})\\.w3mod\\\\.*");
    private static final Pattern ARCHIVE_LOCALE =
            Pattern.compile("([a-z]{4})-war3local\\.mpq\\\\.*");

    /** Turns a lower-case code such as enus into the displayed enUS. */
    public static String localeName(String code) {
        // Expects at least two characters; a shorter code throws. enus becomes enUS.
        return code.substring(0, 2) + code.substring(2).toUpperCase(Locale.ROOT);
    }

    /** Fields of a Source Pointer for a game, in manifest key order. */
    public static Map<String, String> pointerFields(SourceInfo info, Verification verification, Path folder) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("format", "2");
        fields.put("kind", KIND_POINTER);
        fields.put("packer", "w3-packer " + PackerInfo.version());
        fields.put("tool", PackerInfo.tool());
        fields.put("rules", "classic=1");
        fields.put("source", info.getKind());
        // Stored absolute so checkPointer finds the game regardless of the working directory it
        // later runs from.
        fields.put("location", folder.toAbsolutePath().normalize().toString());
        // checkPointer compares this key with the game's active Build Key to tell whether the game
        // was updated.
        fields.put("buildKey", info.getBuildKey());
        fields.put("branch", info.getBranch());
        // The placeholder unknown is stored as null rather than as a version.
        fields.put("gameVersion", "unknown".equals(info.getGameVersion()) ? null : info.getGameVersion());
        fields.put("sourceBuild", info.getSourceBuild());
        fields.put("edition", info.getEdition());
        fields.put("locale", info.getLocale());
        fields.put("locales", String.join(",", info.getLocales()));
        fields.put("sets", info.getSetNames());
        fields.put("features", info.getFeatures());
        fields.put("verified", verification != null ? verification.getLevel().name().toLowerCase(Locale.ROOT) : null);
        // a verification's findings replace the initial ones when it exists
        List<SourceInfo.Problem> findings = verification != null ? verification.getProblems() : info.getProblems();
        List<String> problems = new ArrayList<>();
        for (SourceInfo.Problem problem : findings) {
            problems.add(problem.toString());
        }
        // Each finding is written in its short form, e.g. NOT_DOWNLOADED!12: for twelve blocking
        // missing files.
        fields.put("problems", String.join(",", problems));
        return fields;
    }

    /** Reads the key=value lines of a Source Pointer's manifest file. */
    public static Map<String, String> readManifest(Path manifestPath) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        // Lines are split on \n only; trim strips a trailing \r from values, but keys are kept as
        // written.
        for (String line : new String(Files.readAllBytes(manifestPath), StandardCharsets.UTF_8).split("\n")) {
            int separator = line.indexOf('=');
            // A line with no '=' or starting with one is skipped; a repeated key keeps its last
            // value.
            if (separator > 0) {
                values.put(line.substring(0, separator), line.substring(separator + 1).trim());
            }
        }
        return values;
    }

    /** The required files a source actually holds, by their real path. */
    public static List<String> requiredPaths(Layout layout, List<StorageEntry> entries) {
        Map<String, StorageEntry> byPath = new LinkedHashMap<>();
        for (StorageEntry entry : entries) {
            // Lower-cased keys make the lookup case-insensitive, matching the lower-case roots and
            // REQUIRED; paths differing only by case keep the last entry.
            byPath.put(entry.getPath().toLowerCase(Locale.ROOT), entry);
        }
        List<String> result = new ArrayList<>();
        for (String required : REQUIRED) {
            // Roots are tried in the order they were found; the first downloaded copy wins, so
            // each required file is listed at most once and the result never exceeds
            // REQUIRED.size().
            for (String root : layout.classicRoots) {
                StorageEntry entry = byPath.get(root + required);
                if (entry != null && entry.isLocal()) {
                    // The entry's original spelling is returned, not the lower-cased key.
                    result.add(entry.getPath());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns {total, downloaded} bytes; a file counts toward downloaded only as a whole.
     */
    private static long[] sizes(List<StorageEntry> files) {
        long total = 0;
        long local = 0;
        for (StorageEntry file : files) {
            total += file.getSize();
            if (file.isLocal()) {
                local += file.getSize();
            }
        }
        return new long[]{total, local};
    }

    /**
     * Checks a source against corruption without writing anything.
     * <p>
     * Quick only returns the findings already known. Standard additionally
     * reads the required files, plus a spread sample of every graphics set
     * and of the chosen language. Full reads every file of those groups.
     * Files that are not downloaded are skipped.
     */
    public static Verification verify(GameStorage storage, SourceInfo info, Verification.Level level, Progress progress)
            throws PackCancelledException, IOException {
        // Starts from describe's findings, so a verification's problem list always contains them.
        List<SourceInfo.Problem> problems = new ArrayList<>(info.getProblems());
        if (level == Verification.Level.QUICK) {
            // QUICK reads nothing, so all counts are zero.
            return new Verification(level, 0, 0, 0, problems);
        }

        List<StorageEntry> entries = storage.listEntries();
        Layout layout = layout(entries);
        List<String> paths = new ArrayList<>(requiredPaths(layout, entries));

        // Sets in layout order put sd at index 0; the chosen language, if any, is the last group.
        List<List<StorageEntry>> groups = new ArrayList<>(layout.sets.values());
        if (info.getLocale() != null && layout.locales.containsKey(info.getLocale().toLowerCase(Locale.ROOT))) {
            groups.add(layout.locales.get(info.getLocale().toLowerCase(Locale.ROOT)));
        }
        for (int index = 0; index < groups.size(); index++) {
            List<StorageEntry> local = new ArrayList<>();
            for (StorageEntry entry : groups.get(index)) {
                if (entry.isLocal()) {
                    local.add(entry);
                }
            }
            if (level == Verification.Level.FULL) {
                for (StorageEntry entry : local) {
                    paths.add(entry.getPath());
                }
            } else {
                // Standard takes at most SAMPLE_CLASSIC from the first group and SAMPLE_OTHER from
                // each other; a group with no downloaded files contributes nothing.
                int wanted = Math.min(local.size(), index == 0 ? SAMPLE_CLASSIC : SAMPLE_OTHER);
                for (int sample = 0; sample < wanted; sample++) {
                    // Spreads picks evenly: with 100 files and 5 wanted, indexes 0, 20, 40, 60,
                    // 80. The long product keeps sample * size from overflowing int.
                    paths.add(local.get((int) ((long) sample * local.size() / wanted)).getPath());
                }
            }
        }

        Map<String, Long> sizes = new LinkedHashMap<>();
        for (StorageEntry entry : entries) {
            sizes.put(entry.getPath(), entry.getSize());
        }

        progress.setPhase(Progress.Phase.VERIFY);
        int checked = 0;
        int bad = 0;
        int unreadable = 0;
        // The set drops paths that are both required and sampled, so no file is read twice, and
        // keeps their order.
        for (String path : new LinkedHashSet<>(paths)) {
            progress.checkCancelled();
            progress.setCurrentFile(path);
            try {
                // Only reading is needed: a hash mismatch counts as damaged, any other failure as
                // unreadable.
                storage.read(path);
                checked++;
            } catch (HashMismatchException e) {
                bad++;
            } catch (IOException | RuntimeException e) {
                unreadable++;
            }
            // Progress advances for failed reads too; a path missing from sizes advances by 0.
            progress.fileCopied(sizes.getOrDefault(path, 0L));
        }
        if (bad > 0) {
            problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.HASH_MISMATCH, true, bad,
                    bad + " files are damaged. Repair the game in its launcher (Scan and Repair)."));
        }
        if (unreadable > 0) {
            problems.add(new SourceInfo.Problem(SourceInfo.Problem.Code.UNREADABLE_FILES, true, unreadable,
                    unreadable + " files could not be read. Repair the game in its launcher (Scan and Repair)."));
        }

        progress.setPhase(Progress.Phase.DONE);
        // The checked total counts damaged files but not unreadable ones.
        return new Verification(level, checked + bad, bad, unreadable, problems);
    }

    /** Writes a Source Pointer for a game into an output folder. */
    public static void writePointer(SourceInfo info, Verification verification, Path folder, Path output)
            throws IOException {
        Files.createDirectories(output);
        Path manifest = output.resolve("w3-package.txt");
        // Writing to .part and moving it over keeps an existing manifest whole if writing fails.
        Path part = output.resolve("w3-package.txt.part");
        Files.write(part, PackageManifest.template(pointerFields(info, verification, folder)));
        // ATOMIC_MOVE makes the swap all-or-nothing; on a file system that cannot do it,
        // Files.move throws instead.
        Files.move(part, manifest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Describes a source and verifies it. */
    public static Verification verify(GameStorage storage, Verification.Level level, Progress progress)
            throws PackCancelledException, IOException {
        return verify(storage, describe(storage), level, progress);
    }

    /** Everything a source holds, sorted into what matters to a pack. */
    static final class Layout {
        /**
         * Insertion-ordered, with sd always first.
         */
        final Map<String, List<StorageEntry>> sets = new LinkedHashMap<>();
        /**
         * Sorted by code, so languages are listed alphabetically.
         */
        final Map<String, List<StorageEntry>> locales = new TreeMap<>();
        /** Roots the classic game files are kept under. */
        final List<String> classicRoots = new ArrayList<>();

        /**
         * Creates the set on first use, so asking for a set lists it even when it stays empty.
         */
        public List<StorageEntry> set(String name) {
            return sets.computeIfAbsent(name, t -> new ArrayList<>());
        }
    }
}
