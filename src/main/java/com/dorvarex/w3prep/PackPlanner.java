package com.dorvarex.w3prep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Turns a list of storage entries into the plans of the packages this tool writes. */
public final class PackPlanner {
    static final String ROOT = "war3.w3mod";

    /** Resource listing the package files the Classic plan also takes from the graphics packages. */
    static final String CLASSIC_FALLBACK = "/extractor/classic-fallback.txt";

    static final String DEFAULT_LOCALE = "enus";
    static final String MARKER = "w3-datapacker.txt";
    static final String NOMEDIA = ".nomedia";
    private static final String SET_EXTRA = "/extractor/set-%s-extra.txt";
    private static final String LANGUAGE_TEXT = "ui\\worldeditgamestrings.txt";

    /** Audio containers; one sound may ship in several of them. */
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList("flac", "ogg", "mp3", "wav"));

    /** Menu background scenes kept from webui\\webms\\. */
    private static final List<String> MENU_SCENES = Arrays.asList("mainmenu", "mainmenu_tft",
                                                                  "roc_prologue", "roc_human", "roc_undead", "roc_orc", "roc_nightelf",
                                                                  "tft_nightelf", "tft_human", "tft_undead", "tft_orc");

    /** Fonts that only the CJK locales need. */
    private static final Set<String> CJK_FONTS = new HashSet<>(Arrays.asList("2002.ttf", "2002b.ttf", "bl.ttf",
            "dfheimd.ttf", "dfheilt.ttf", "dfkgothicmd.ttf", "dffn_b31.ttf", "dfst-m3u.ttf",
            "arheigb_bd.ttf", "arheiu20m.ttf", "arheiu20_md.ttf", "arlishuu20_db.ttf",
            "arlishuu30_md.ttf", "ghei00b_t.ttf", "tt5500m_.ttf", "ulei00m.ttf"));

    /** Locales whose text needs the CJK fonts. */
    private static final Set<String> CJK_LOCALES = new HashSet<>(Arrays.asList("kokr", "zhcn", "zhtw", "jajp"));

    /** Single web-ui files kept in the packages. */
    private static final Set<String> WEBUI_FILES = new HashSet<>(Arrays.asList(
            "webui\\common\\homescreen.jpg", "webui\\common\\wc3tft-logo.png",
            "webui\\common\\wc3roc-logo.png",
            "webui\\baseframes\\war3_metal_frame_4k.png", "webui\\baseframes\\war3_stone_bg_landscape_4k.png",
            "webui\\widgets\\buttons\\wc3_btn_blue_normal_4k.png", "webui\\widgets\\buttons\\wc3_btn_blue_down_4k.png",
            "webui\\widgets\\buttons\\wc3_btn_disabled_normal_4k.png", "webui\\widgets\\buttons\\wc3_btn_red_normal_4k.png",
            "webui\\widgets\\buttons\\wc3_btn_red_down_4k.png", "webui\\widgets\\buttons\\wc3_btn_green_normal_4k.png",
            "webui\\widgets\\buttons\\wc3_btn_green_down_4k.png", "webui\\widgets\\buttons\\checkbox-checked.png",
            "webui\\widgets\\buttons\\checkbox-unchecked.png", "webui\\widgets\\buttons\\war3_button_frame_end_left_alt.png",
            "webui\\widgets\\buttons\\war3_button_frame_end_right_alt.png", "webui\\widgets\\slider\\war3_slider_normal_4k.png",
            "webui\\widgets\\textfields\\war3_text_normal_4k.png",
            "webui\\social\\clan\\clan_settings_members_playerrow_bg.png", "webui\\modal\\errormodal\\error_icon.png",
            "webui\\campaign\\campaign-select-border.png", "webui\\campaign\\campaign-select-border_hover.png",
            "webui\\campaign\\campaign-mission-checkmark.png",
            "webui\\ranked\\pm_icon_victory.png", "webui\\ranked\\pm_icon_defeat.png",
            "webui\\ranked\\pm_icon_frame.png", "webui\\ranked\\pm_complete_arrow.png",
            "webui\\ranked\\pm_incomplete_arrow.png",
            "webui\\loadingscreen\\betaloading_screen_v2.jpg", "webui\\loadingscreen\\loadscreen_dragonlineart.png",
            "webui\\loadingscreen\\loadscreen_mapframe.png", "webui\\loadingscreen\\top_center_goth_piece.png",
            "webui\\loadingscreen\\bottom_center_goth_piece.png", "webui\\loadingscreen\\loading-bar-4k.png",
            "webui\\loadingscreen\\loadingscreen-fill-flat.png",
            "webui\\loadingscreen\\loadingscreen-bar-endcap_4k.png"));
    /** Web-ui folders kept as a whole: portraits, crests, profile icons and the rest. */
    private static final List<String> WEBUI_FOLDERS = Arrays.asList(
            "webui\\portraits\\", "webui\\loadingscreen\\campaign\\crests\\", "webui\\profile\\",
            "webui\\scorescreen\\", "webui\\widgets\\playerwidget\\", "webui\\icons\\versus\\",
            "webui\\ranked\\bronzeicons\\", "webui\\ranked\\progressbar\\");
    /** Campaign web-ui art, kept only with the full Classic content. */
    private static final List<String> WEBUI_CAMPAIGN = Arrays.asList(
            "webui\\loadingscreen\\campaign\\roc\\", "webui\\loadingscreen\\campaign\\tft\\",
            "webui\\loadingscreen\\campaign\\roc_credits.jpg");

    /** Folders never packed. */
    private static final List<String> UNUSED_FOLDERS = Arrays.asList(
            "shaders\\", "campaign\\reforged\\", "campaign\\forsakenkingdom\\",
            "maps\\forsakenkingdom\\", "sound\\dialogue\\humanrecamp\\", "sound\\dialogue\\undeadrecamp\\",
            "cinematics\\", "achievement\\", "battlenet\\", "collection\\", "editor\\");

    /** Campaign voice folders, left out of melee-only packages. */
    private static final List<String> CAMPAIGN_DIALOGUE = Arrays.asList(
            "sound\\dialogue\\tutorialcampaign\\", "sound\\dialogue\\humancampaign\\",
            "sound\\dialogue\\orccampaign\\", "sound\\dialogue\\undeadcampaign\\",
            "sound\\dialogue\\nightelfcampaign\\", "sound\\dialogue\\humanexpcamp\\",
            "sound\\dialogue\\orcexpcamp\\", "sound\\dialogue\\undeadexpcamp\\",
            "sound\\dialogue\\nightelfexpcamp\\");

    /** Extensions never packed. */
    private static final Set<String> UNUSED_EXTENSIONS = new HashSet<>(Arrays.asList("pkb", "pkmm", "pkcf"));

    /** The Classic locale, the Classic layers in rising priority, and their names in the plan. */
    private final String locale;
    private final String[] classicLayers;
    private final String[] classicLayerNames;

    private final List<StorageEntry> entries;
    private final String gameVersion;
    /** The storage model files are read from to find the files they name, or null. */
    private final GameStorage storage;
    private Map<String, StorageEntry> packageEntries;
    private final Map<String, List<String>> modelReferences = new HashMap<>();

    public PackPlanner(List<StorageEntry> entries) {
        this(entries, null, null);
    }

    public PackPlanner(List<StorageEntry> entries, String gameVersion) {
        this(entries, gameVersion, null);
    }

    public PackPlanner(List<StorageEntry> entries, String gameVersion, GameStorage storage) {
        this.entries = entries;
        this.gameVersion = gameVersion;
        this.storage = storage;
        // A locale reported by the storage takes precedence over guessing from file counts.
        locale = storage != null && storage.getLocale() != null
                ? storage.getLocale().toLowerCase(Locale.ROOT) : pickLocale(entries);
        // The order is rising priority, and the locale layer wins over _deprecated and root. Both
        // arrays share indexes.
        classicLayers = new String[] {ROOT, ROOT + "\\_deprecated.w3mod", ROOT + "\\_locales\\" + getLocale() + ".w3mod"};
        classicLayerNames = new String[] {"root", "_deprecated", "_locales\\" + getLocale()};
    }

    /** Adds the local CJK fonts of the root layer when a CJK language is packed for a Classic locale that is not CJK. */
    private void addCjkFonts(String locale, String zipFolder, List<PlanEntry> plan, Set<String> taken) {
        // A CJK Classic locale already keeps these fonts in the Classic package, because
        // isExcluded keeps them for CJK locales.
        if (!CJK_LOCALES.contains(locale) || CJK_LOCALES.contains(this.locale)) {
            return;
        }
        for (StorageEntry entry : entries) {
            String path = normalize(entry.getPath());
            // The 7 is the length of \fonts\, so only a file directly in the root fonts folder
            // yields its bare name. Any other path yields "", which is never in CJK_FONTS.
            String font = path.startsWith(ROOT + "\\fonts\\") ? path.substring(ROOT.length() + 7) : "";
            // The font must be local. taken.add skips a font already packed from the locale layer,
            // so no zip path is added twice.
            if (CJK_FONTS.contains(font) && entry.isLocal() && taken.add("fonts\\".concat(font))) {
                plan.add(new PlanEntry(zipFolder + "fonts/" + font, entry.getPath(), "root", entry.getSize()));
            }
        }
    }

    /** Adds the fallback files found in the graphics packages, and, following model references, the package files those models name. Files not stored locally go on the missing list. */
    private void addClassicFallback(List<PlanEntry> plan, PackOptions options, List<String> missing, Set<String> taken) {
        Set<String> fallback = classicFallback();
        if (fallback.isEmpty()) {
            return;
        }
        Map<String, StorageEntry> packageEntries = packageEntries();
        Set<String> visited = new HashSet<>();
        List<String> pending = new ArrayList<>();
        for (String file : fallback) {
            if (packageEntries.containsKey(file)) {
                pending.add(file);
            }
        }
        while (!pending.isEmpty()) {
            String chosen = pending.remove(pending.size() - 1);
            // The same target can be pushed twice before it is first popped, so visits are
            // deduplicated here rather than at push time.
            if (!visited.add(chosen)) {
                continue;
            }
            StorageEntry entry = packageEntries.get(chosen);
            int slash = chosen.indexOf('\\');
            if (isExcluded(chosen.substring(slash + 1), options, locale)) {
                continue;
            }
            // A file that is not local goes on the missing list, and the files its model would
            // name are never reached.
            if (!entry.isLocal()) {
                missing.add(chosen);
                continue;
            }
            plan.add(new PlanEntry(chosen.replace('\\', '/'), entry.getPath(), chosen.substring(0, slash), entry.getSize()));
            for (String reference : referencesOf(chosen, entry)) {
                // This returns null both when nothing is found and when a name is already taken by
                // a Classic file. In either case the reference is not followed.
                String target = findInPackages(reference, taken, packageEntries);
                if (target != null && !visited.contains(target)) {
                    pending.add(target);
                }
            }
        }
    }

    /** Adds the root-layer files listed as a set's extras, under their root-relative paths. */
    private void addSetExtra(GraphicsSet what, List<PlanEntry> plan, List<String> missing) {
        Set<String> extra = setExtra(what);
        for (StorageEntry entry : entries) {
            String path = normalize(entry.getPath());
            if (!path.startsWith(ROOT + "\\")) {
                continue;
            }
            String packagePath = path.substring(ROOT.length() + 1);
            if (!extra.contains(packagePath)) {
                continue;
            }
            if (!entry.isLocal()) {
                missing.add(packagePath);
                continue;
            }
            plan.add(new PlanEntry(packagePath.replace('\\', '/'), entry.getPath(),
                                   packagePath.substring(0, packagePath.indexOf('\\')), entry.getSize()));
        }
    }

    /** The path of an audio file without its extension, or null for any other file. Two files with one stem are the one sound in two containers. */
    private static String audioStem(String path) {
        int dot = path.lastIndexOf('.');
        int separator = path.lastIndexOf('\\');
        // A dot before the last backslash belongs to a folder name, so the path has no extension.
        if (dot == -1 || dot < separator || !AUDIO_EXTENSIONS.contains(path.substring(dot + 1))) {
            return null;
        }
        return path.substring(0, dot);
    }

    /** The package paths listed in the Classic fallback resource; empty when the resource is missing. */
    public static Set<String> classicFallback() {
        return readList(CLASSIC_FALLBACK);
    }

    /** The index of the highest Classic layer a normalized path lies in, or -1 for a path outside them. */
    private int classicLayerOf(String path) {
        // The search runs from the top because the root prefix also matches paths inside the
        // nested layers.
        for (int i = classicLayers.length - 1; i >= 0; i--) {
            if (path.startsWith(classicLayers[i] + "\\")) {
                return i;
            }
        }
        return -1;
    }

    /** Name of the marker file in a language package. */
    static final String LANGUAGE_MARKER = "w3-datapacker-language.txt";

    /** A four-letter locale code with its region in upper case, like enUS; any other code as it is. */
    public static String displayLocale(String code) {
        if (code.length() != 4) {
            return code;
        }
        return code.substring(0, 2) + code.substring(2).toUpperCase(Locale.ROOT);
    }

    /** Drops the audio files whose stem is also found, in another container, in a higher layer. */
    private static void dropLosingAudio(Map<String, StorageEntry> chosen, Map<String, Integer> priority) {
        Map<String, Integer> requestedTopPriority = new HashMap<>();
        for (Map.Entry<String, Integer> entry : priority.entrySet()) {
            String stem = audioStem(entry.getKey());
            if (stem != null) {
                requestedTopPriority.merge(stem, entry.getValue(), Math::max);
            }
        }
        List<String> losers = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : priority.entrySet()) {
            String stem = audioStem(entry.getKey());
            // A file loses only to a strictly higher layer. Example: x.flac in root (0) and x.ogg
            // in _locales (2) drops x.flac. Two containers on the same layer are both kept. The
            // lookup is never null because the first loop saw every stem.
            if (stem != null && entry.getValue() < requestedTopPriority.get(stem)) {
                losers.add(entry.getKey());
            }
        }
        // Losers are collected first and removed afterwards, since removing from priority while
        // iterating it would fail. They must leave priority as well as chosen.
        for (String loser : losers) {
            chosen.remove(loser);
            priority.remove(loser);
        }
    }

    /** The extension, without the dot, of a normalized path, or an empty string. */
    private static String extension(String path) {
        int dot = path.lastIndexOf('.');
        int separator = path.lastIndexOf('\\');
        return dot == -1 || dot < separator ? "" : path.substring(dot + 1);
    }

    /** The package path of the first graphics package file a referenced name resolves to, or null when one of its names is already taken or none is found. */
    public static String findInPackages(String name, Set<String> taken, Map<String, StorageEntry> packages) {
        List<String> names = referenceNames(normalize(name.trim()));
        for (String reference : names) {
            if (taken.contains(reference)) {
                return null;
            }
        }
        // Layer order comes before name order, so _de.w3mod wins with any name variant before
        // _hd.w3mod is tried. Example: units\x.blp checks x.blp, x.dds and x_diffuse.dds in
        // _de.w3mod, then all three in _hd.w3mod.
        for (String layer : GRAPHICS_PACKAGES) {
            for (String reference : names) {
                String path = layer + "\\" + reference;
                if (packages.containsKey(path)) {
                    return path;
                }
            }
        }
        return null;
    }

    /** The first segment of a normalized path. */
    private static String firstSegment(String path) {
        int slash = path.indexOf('\\');
        return slash == -1 ? path : path.substring(0, slash);
    }

    /** Whether a normalized path has a segment that is exactly the one asked. */
    private static boolean hasSegment(String path, String segment) {
        // The regex matches one backslash. Whole segments are compared, so campaigns does not
        // match campaign.
        for (String part : path.split("\\\\")) {
            if (part.equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a normalized layer-relative path is left out of the packages for these options and locale. */
    private static boolean isExcluded(String path, PackOptions options, String locale) {
        String first = firstSegment(path);
        // web-ui paths are decided only by isLauncherWebui, so the unused-folder, font, movie and
        // melee rules never apply to them.
        if (first.equals("webui")) {
            return !isLauncherWebui(path, options);
        }
        for (String folder : UNUSED_FOLDERS) {
            if (path.startsWith(folder)) {
                return true;
            }
        }
        if (UNUSED_EXTENSIONS.contains(extension(path))) {
            return true;
        }
        // CJK fonts are dropped unless the given locale is a CJK one.
        if (first.equals("fonts") && CJK_FONTS.contains(path.substring("fonts\\".length())) && !CJK_LOCALES.contains(locale)) {
            return true;
        }
        if (first.equals("movies")) {
            // When movies are on, any non-.avi movie file passes the width check.
            return !options.isMovies() || !isMovieWidth(path, options.getMovieWidth());
        }
        if (options.getContent() == PackOptions.Content.MELEE_ONLY) {
            if (first.equals("campaign")) {
                return true;
            }
            // Campaign maps are found by a campaign segment at any depth under maps.
            if (first.equals("maps") && hasSegment(path, "campaign")) {
                return true;
            }
            for (String folder : CAMPAIGN_DIALOGUE) {
                if (path.startsWith(folder)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a normalized webui\\ path is kept: the menu scenes, the listed files and folders, and the campaign art with the full Classic content. */
    public static boolean isLauncherWebui(String path, PackOptions options) {
        if (path.startsWith("webui\\webms\\")) {
            String file = path.substring("webui\\webms\\".length());
            for (String scene : MENU_SCENES) {
                // Only exact scene names are kept, either plain or with _sd; other webms are
                // dropped.
                if (file.equals(scene + ".webm") || file.equals(scene + "_sd.webm")) {
                    return true;
                }
            }
            return false;
        }
        // Campaign art is checked before the general folders, and is kept only with FULL_CLASSIC
        // content.
        for (String folder : WEBUI_CAMPAIGN) {
            if (path.startsWith(folder)) {
                return options.getContent() == PackOptions.Content.FULL_CLASSIC;
            }
        }
        for (String folder : WEBUI_FOLDERS) {
            if (path.startsWith(folder)) {
                return true;
            }
        }
        return WEBUI_FILES.contains(path);
    }

    /** Whether a normalized movies\\ path fits the movie width: only .avi files named with a numeric _width suffix are checked, all others pass. */
    public static boolean isMovieWidth(String path, int width) {
        if (!path.endsWith(".avi")) {
            return true;
        }
        int underscore = path.lastIndexOf('_');
        // An underscore in a folder name does not count. Example: movies\intro_1080.avi is kept
        // only for width 1080, while intro.avi and intro_hd.avi always pass.
        if (underscore == -1 || underscore < path.lastIndexOf('\\')) {
            return true;
        }
        // The 4 removes .avi, leaving just the digits after the last underscore.
        String digits = path.substring(underscore + 1, path.length() - 4);
        if (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
            return Integer.parseInt(digits) == width;
        }
        return true;
    }

    /** Whether a top-level folder is a nested layer: _locales or a .w3mod folder starting with an underscore. */
    public static boolean isSubMod(String folder) {
        // && binds tighter than ||, so _locales passes by name alone, and any other folder needs
        // both the leading underscore and .w3mod.
        return folder.equals("_locales") || folder.startsWith("_") && folder.endsWith(".w3mod");
    }

    /** Lowercases a path and turns ':' and '/' into backslashes. */
    public static String normalize(String path) {
        // Every path comparison in this class assumes this form, and list entries are normalized
        // the same way when read.
        return path.toLowerCase(Locale.ROOT).replace(':', '\\').replace('/', '\\');
    }

    /** The files of the graphics packages outside their nested layers, by package path; built once. */
    private Map<String, StorageEntry> packageEntries() {
        // Built lazily on first use and then reused for the planner's lifetime.
        if (packageEntries == null) {
            packageEntries = new HashMap<>();
            for (StorageEntry entry : entries) {
                String path = normalize(entry.getPath());
                if (!path.startsWith(ROOT + "\\")) {
                    continue;
                }
                String packagePath = path.substring(ROOT.length() + 1);
                for (String layer : GRAPHICS_PACKAGES) {
                    if (packagePath.startsWith(layer + "\\")
                            && !isSubMod(firstSegment(packagePath.substring(layer.length() + 1)))) {
                        packageEntries.put(packagePath, entry);
                    }
                }
            }
        }
        return packageEntries;
    }

    /** The locale with the most local files in the _locales layers; enus when it has any or when none is found, and on a tie the alphabetically first. */
    public static String pickLocale(List<StorageEntry> entries) {
        Map<String, Integer> counts = new HashMap<>();
        for (StorageEntry entry : entries) {
            String path = normalize(entry.getPath());
            if (!entry.isLocal() || !path.startsWith(ROOT + "\\_locales\\")) {
                continue;
            }
            String package1 = firstSegment(path.substring((ROOT + "\\_locales\\").length()));
            if (package1.endsWith(".w3mod")) {
                // 6 is the length of .w3mod, so enus.w3mod counts as enus.
                counts.merge(package1.substring(0, package1.length() - 6), 1, Integer::sum);
            }
        }
        // enus is taken whenever it has any local file, even if another locale has more. Only
        // without it does the largest count win, and on a tie the alphabetically first code.
        if (counts.containsKey("enus") || counts.isEmpty()) {
            return "enus";
        }
        String best = null;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (best == null || entry.getValue() > counts.get(best)
                    || entry.getValue().equals(counts.get(best)) && entry.getKey().compareTo(best) < 0) {
                best = entry.getKey();
            }
        }
        return best;
    }

    /** Reads a resource list as a set of normalized paths: one path per line, blank lines and comment lines with # ignored. */
    private static Set<String> readList(String path) {
        Set<String> names = new HashSet<>();
        try (InputStream in = PackPlanner.class.getResourceAsStream(path)) {
            // A missing resource yields an empty set. A read failure is raised as an
            // IllegalStateException.
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        names.add(normalize(line));
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("The file list " + path + " cannot be read", exception);
        }
        return names;
    }

    /** The graphics packages, searched in this order. */
    private static final String[] GRAPHICS_PACKAGES = { "_de.w3mod", "_hd.w3mod" };

    /** Texture extensions whose references may resolve to a .dds. */
    private static final Set<String> TEXTURE_EXTENSIONS = new HashSet<>(Arrays.asList("blp", "dds", "tga", "tif"));
    /** Suffix of a texture's diffuse .dds. */
    private static final String DIFFUSE_SUFFIX = "_diffuse";

    /** The names a reference may resolve to, in the order tried: a .mdl as .mdx; a texture as itself (not a .tif), as .dds and as _diffuse.dds. */
    private static List<String> referenceNames(String name) {
        // Leading backslashes are stripped so that a rooted reference matches the layer-relative
        // keys.
        while (name.startsWith("\\")) {
            name = name.substring(1);
        }
        String extension = extension(name);
        // With no extension, nothing is cut for a dot. Examples: a.tif gives a.dds and
        // a_diffuse.dds; a_diffuse.dds gives only itself; x.mdl gives only x.mdx.
        String base = name.substring(0, name.length() - extension.length() - (extension.isEmpty() ? 0 : 1));
        if (extension.equals("mdl")) {
            return Collections.singletonList(base + ".mdx");
        }
        if (!TEXTURE_EXTENSIONS.contains(extension)) {
            return Collections.singletonList(name);
        }
        List<String> names = new ArrayList<>(3);
        if (!extension.equals("tif")) {
            names.add(name);
        }
        if (!extension.equals("dds")) {
            names.add(base + ".dds");
        }
        if (!base.endsWith(DIFFUSE_SUFFIX)) {
            names.add(base + DIFFUSE_SUFFIX + ".dds");
        }
        return names;
    }

    /** The files an .mdx model names, read once from the storage; empty for other files, without storage or when the model cannot be read. */
    private List<String> referencesOf(String path, StorageEntry entry) {
        if (storage == null || !path.endsWith(".mdx")) {
            return Collections.emptyList();
        }
        // A failed read is also cached as empty, so an unreadable model is read only once per
        // planner.
        return modelReferences.computeIfAbsent(path, unused -> {
            try {
                return ModelReferences.of(storage.read(entry.getPath()));
            } catch (IOException | RuntimeException missing) {
                return Collections.emptyList();
            }
        });
    }

    public static Set<String> setExtra(GraphicsSet what) {
        return readList(String.format(SET_EXTRA, what.name().toLowerCase(Locale.ROOT)));
    }

    /** The locales whose text is downloaded in this install, besides the Classic locale, sorted. */
    public List<String> downloadedLanguages() {
        Set<String> found = new HashSet<>();
        for (StorageEntry entry : entries) {
            String path = normalize(entry.getPath());
            if (!entry.isLocal() || !path.startsWith(ROOT + "\\_locales\\")
                    || !path.endsWith("\\" + LANGUAGE_TEXT)) {
                continue;
            }
            String package1 = firstSegment(path.substring((ROOT + "\\_locales\\").length()));
            // The exact-path check rejects a text file that sits in a deeper folder of the layer,
            // which endsWith alone would accept.
            if (package1.endsWith(".w3mod") && path.equals(ROOT + "\\_locales\\" + package1 + "\\" + LANGUAGE_TEXT)) {
                found.add(package1.substring(0, package1.length() - 6));
            }
        }
        // The Classic locale is left out even when its text is present.
        found.remove(locale);
        List<String> sorted = new ArrayList<>(found);
        java.util.Collections.sort(sorted);
        return sorted;
    }

    public String getLocale() {
        return locale;
    }

    /** The marker text of a language package: tool, game version, profile, locale, whether speech is included, source and entry count. */
    public byte[] languageMarkerText(String locale, PackOptions options, boolean sounds, int entryCount, String source) {
        StringBuilder text = new StringBuilder();
        text.append("tool=").append(PackerInfo.tool()).append('\n');
        // An empty or "unknown" version leaves the gameVersion line out.
        if (gameVersion != null && !gameVersion.isEmpty() && !"unknown".equals(gameVersion)) {
            text.append("gameVersion=").append(gameVersion).append('\n');
        }
        text.append("profile=").append(options.describe()).append('\n');
        text.append("locale=").append(displayLocale(locale)).append('\n');
        text.append("speech=").append(sounds ? "yes" : "no").append('\n');
        if (source != null) {
            text.append("source=").append(source).append('\n');
        }
        text.append("entries=").append(entryCount).append('\n');
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] markerText(PackOptions options, int entryCount) {
        StringBuilder text = new StringBuilder();
        text.append("tool=").append(PackerInfo.tool()).append('\n');
        if (gameVersion != null && !gameVersion.isEmpty() && !"unknown".equals(gameVersion)) {
            text.append("gameVersion=").append(gameVersion).append('\n');
        }
        text.append("profile=").append(options.describe()).append('\n');
        text.append("locale=").append(displayLocale(locale)).append('\n');
        if (storage != null && storage.getSource() != null) {
            text.append("source=").append(storage.getSource()).append('\n');
        }
        text.append("entries=").append(entryCount).append('\n');
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A language package: the local files of the locale's _locales layer under the same folder in the archive, plus CJK fonts when needed and a marker. */
    public PackPlan planLanguage(String locale, PackOptions options) throws PackException {
        locale = locale.toLowerCase(Locale.ROOT);
        String folder = "_locales\\" + locale + ".w3mod";
        String prefix = ROOT + "\\" + folder + "\\";
        String zipFolder = folder.replace('\\', '/') + "/";
        List<PlanEntry> plan = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        boolean strings = false;
        boolean voices = false;
        for (StorageEntry entry : entries) {
            String path = normalize(entry.getPath());
            if (!path.startsWith(prefix)) {
                continue;
            }
            String relative = path.substring(prefix.length());
            // isExcluded gets the packed locale here, so a CJK language keeps the CJK fonts of its
            // own layer.
            if (relative.isEmpty() || isSubMod(firstSegment(relative)) || isExcluded(relative, options, locale)) {
                continue;
            }
            if (!entry.isLocal()) {
                missing.add(relative);
                continue;
            }
            // The locale counts as downloaded only when its text file is local; a non-local copy
            // lands on the missing list instead.
            strings |= relative.equals(LANGUAGE_TEXT);
            voices |= relative.startsWith("sound\\");
            taken.add(relative);
            plan.add(new PlanEntry(zipFolder + relative.replace('\\', '/'), entry.getPath(), folder, entry.getSize()));
        }
        if (!strings) {
            throw new PackException(PackException.Kind.LANGUAGE_NOT_DOWNLOADED, "The " + displayLocale(locale)
                    + " text is not downloaded in this install. Choose the language in the game launcher's"
                    + " settings for Warcraft III, let it download, then try again.");
        }
        addCjkFonts(locale, zipFolder, plan, taken);
        plan.sort(Comparator.comparing(PlanEntry::getZipPath));
        // The marker is added after sorting, so it always comes last; the +1 counts the marker
        // itself.
        plan.add(PlanEntry.inline(LANGUAGE_MARKER, languageMarkerText(locale, options, voices, plan.size() + 1, null)));
        java.util.Collections.sort(missing);
        return new PackPlan("w3-data-lang-" + locale + ".zip", "Language " + displayLocale(locale),
                plan, missing);
    }

    /** A language package built from an old game install, for the files of the Classic locale layer: sounds are taken from the old game, text files are merged with the Classic text. */
    public PackPlan planOldLanguage(OldFiles files, String locale, PackOptions options) throws PackException {
        locale = locale.toLowerCase(Locale.ROOT);
        // Packing the Classic locale again would only duplicate the layer the Classic package
        // already holds.
        if (locale.equals(this.locale)) {
            throw new PackException(PackException.Kind.OLD_INSTALL, "The old game is in "
                    + displayLocale(locale) + ", the language the Classic package has already.");
        }
        String folder = "_locales\\" + locale + ".w3mod";
        String zipFolder = folder.replace('\\', '/') + "/";
        String oldPrefix = "_locales\\" + this.locale;
        List<PlanEntry> plan = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        boolean strings = false;
        boolean voices = false;
        // This can throw NO_CLASSIC_FILES. Only files that the Classic plan took from its own
        // locale layer are replaced. Their zip paths are layer-relative there.
        for (PlanEntry entry : planClassic(options).getEntries()) {
            if (entry.isInline() || !oldPrefix.equals(entry.getLayer())) {
                continue;
            }
            String relative = entry.getZipPath().replace('/', '\\');
            String extension = extension(relative);
            if (AUDIO_EXTENSIONS.contains(extension)) {
                String source = files.findSound(relative);
                if (source == null) {
                    missing.add(relative);
                    continue;
                }
                // The stem is kept, the extension is the old file's container.
                String target = relative.substring(0, relative.lastIndexOf('.'))
                        + source.substring(source.lastIndexOf('.')).toLowerCase(Locale.ROOT);
                taken.add(target);
                plan.add(new PlanEntry(zipFolder + target.replace('\\', '/'), "old-install:" + source,
                        "old game", files.size(source)));
                voices = true;
            } else if (("txt".equals(extension) || "fdf".equals(extension)) && files.has(relative)) {
                // Text files are merged with the Classic text.
                strings |= relative.equals(LANGUAGE_TEXT);
                taken.add(relative);
                plan.add(new PlanEntry(zipFolder + entry.getZipPath(),
                        OldLanguageStorage.mergedSource(entry.getSourcePath(), relative), "merged", entry.getSize()));
            } else {
                missing.add(relative);
            }
        }
        if (!strings) {
            throw new PackException(PackException.Kind.OLD_INSTALL, "The old game has none of the text this"
                    + " tool merges (ui\\worldeditgamestrings.txt is missing).");
        }
        addCjkFonts(locale, zipFolder, plan, taken);
        plan.sort(Comparator.comparing(PlanEntry::getZipPath));
        plan.add(PlanEntry.inline(LANGUAGE_MARKER,
                languageMarkerText(locale, options, voices, plan.size() + 1, "old game")));
        java.util.Collections.sort(missing);
        return new PackPlan("w3-data-lang-" + locale + "-classic.zip",
                "Language " + displayLocale(locale) + " from the old game", plan, missing);
    }

    /** The Classic package: each file from the highest Classic layer that has it locally, the fallback files, a manifest and the marker. */
    public PackPlan planClassic(PackOptions options) throws PackException {
        Map<String, StorageEntry[]> byPath = new HashMap<>();
        for (StorageEntry entry : entries) {
            String path = normalize(entry.getPath());
            int priority = classicLayerOf(path);
            if (priority == -1) {
                continue;
            }
            String relative = path.substring(classicLayers[priority].length() + 1);
            if (relative.isEmpty() || isSubMod(firstSegment(relative)) || isExcluded(relative, options, locale)) {
                continue;
            }
            // Each array slot is a layer index, so a path found in several layers keeps one entry
            // per layer.
            byPath.computeIfAbsent(relative, unused -> new StorageEntry[classicLayers.length])[priority] = entry;
        }

        Map<String, Integer> priority = new HashMap<>();
        Map<String, StorageEntry> chosen = new HashMap<>();
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, StorageEntry[]> entry : byPath.entrySet()) {
            // The highest layer with a local copy wins. A copy in a higher layer that is not local
            // is passed over for a lower local one. The path is missing only when no layer has it
            // locally.
            for (int i = entry.getValue().length - 1; i >= 0; i--) {
                if (entry.getValue()[i] != null && entry.getValue()[i].isLocal()) {
                    priority.put(entry.getKey(), i);
                    chosen.put(entry.getKey(), entry.getValue()[i]);
                    break;
                }
            }
            if (!chosen.containsKey(entry.getKey())) {
                missing.add(entry.getKey());
            }
        }

        // This has to run before the plan is built, because building it reads the layer name from
        // priority for every chosen key.
        dropLosingAudio(chosen, priority);

        List<PlanEntry> plan = new ArrayList<>(chosen.size());
        // This runs before the chosen Classic files are added, with their paths as the taken set.
        // A model reference whose names include a file the Classic layers already supply is not
        // followed, so the Classic copy wins.
        addClassicFallback(plan, options, missing, chosen.keySet());
        boolean units = false;
        boolean ui = false;
        for (Map.Entry<String, StorageEntry> entry : chosen.entrySet()) {
            String zipPath = entry.getKey().replace('\\', '/');
            units |= zipPath.startsWith("units/");
            ui |= zipPath.startsWith("ui/");
            plan.add(new PlanEntry(zipPath, entry.getValue().getPath(),
                    classicLayerNames[priority.get(entry.getKey())], entry.getValue().getSize()));
        }
        // Both units/ and ui/ must come from the Classic layers themselves; fallback files do not
        // count toward this check.
        if (!units || !ui) {
            throw new PackException(PackException.Kind.NO_CLASSIC_FILES,
                    "The Classic game files were not found in this install.");
        }

        plan.add(PlanEntry.inline(NOMEDIA, new byte[0]));
        plan.sort(Comparator.comparing(PlanEntry::getZipPath));
        // The count is taken before the three inline files below are appended, so it already
        // includes them: with 10 sorted entries it is 13. The manifest is built from the sorted
        // plan without those three.
        int entryCount = plan.size() + 3;
        // Without a storage or a reported source, the manifest records casc.
        String source = storage != null && storage.getSource() != null ? storage.getSource() : "casc";
        Map<String, String> manifest = PackageManifest.fields(gameVersion, source, displayLocale(locale),
                options.describe(), plan, entryCount);
        plan.add(PlanEntry.inline("w3-package-files.txt", new byte[0]));
        plan.add(PlanEntry.inline("w3-package.txt", PackageManifest.template(manifest)));
        plan.add(PlanEntry.inline(MARKER, markerText(options, entryCount)));
        Collections.sort(missing);
        return new PackPlan("w3-data-classic.zip", "Classic", plan, missing);
    }

    public PackPlan planSet(GraphicsSet what) {
        String prefix = ROOT + "\\" + what.getFolder() + "\\";
        List<PlanEntry> plan = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (StorageEntry entry : entries) {
            String path = normalize(entry.getPath());
            if (!path.startsWith(prefix)) {
                continue;
            }
            String relative = path.substring(prefix.length());
            String folder = firstSegment(relative);
            // Only the Classic locale's _locales layer is kept. Other nested layers are skipped,
            // as is anything with a movies or webui segment at any depth.
            if (folder.equals("_locales") && !relative.startsWith("_locales\\" + locale + ".w3mod\\")
                    || !folder.equals("_locales") && isSubMod(folder)
                    || hasSegment(relative, "movies") || hasSegment(relative, "webui")) {
                continue;
            }
            if (!entry.isLocal()) {
                missing.add(relative);
                continue;
            }
            // Set files sit under the set folder in the archive, while the extras from addSetExtra
            // keep their root-relative paths.
            String zipPath = what.getFolder() + "/" + relative.replace('\\', '/');
            plan.add(new PlanEntry(zipPath, entry.getPath(), what.getFolder(), entry.getSize()));
        }
        addSetExtra(what, plan, missing);
        // .nomedia is written only when the set has files, so an empty set stays an empty plan.
        if (!plan.isEmpty()) {
            plan.add(PlanEntry.inline(what.getFolder() + "/" + NOMEDIA, new byte[0]));
        }
        plan.sort(Comparator.comparing(PlanEntry::getZipPath));
        Collections.sort(missing);
        return new PackPlan(what.getPackageName(), what.getLabel(), plan, missing);
    }
}
