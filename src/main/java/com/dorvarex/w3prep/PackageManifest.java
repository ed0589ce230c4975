/*
 * Produces the bytes of the two generated package files: a sorted listing of every packaged file,
 * and a key=value manifest whose last line is the crc32 of that listing. The caller builds an
 * ordered field map with fields, renders it with template, and stores the result as the manifest
 * entry's inline content; contentOf later rebuilds the listing from the written files and either
 * returns it or appends its checksum to that template. The manifest's checksum matches the listing
 * only when both come from the same written-file list. edition and features are derived purely
 * from zip path prefixes and exact paths in the plan.
 */
package com.dorvarex.w3prep;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The package manifest ({@code w3-package.txt}) and the file listing
 * ({@code w3-package-files.txt}) whose crc32 the manifest carries.
 */
public final class PackageManifest {

    public static final String MANIFEST = "w3-package.txt";
    public static final String FILE_LIST = "w3-package-files.txt";

    public static final int FORMAT = 2;
    public static final String RULES = "classic=1";

    private PackageManifest() { }

    /** "1.27.a.21337" becomes 21337; anything unrecognized becomes null. */
    public static String buildOf(String gameVersion) {
        // Splits on a literal dot, so "1.27.a.21337" gives four fields; "1.27" has too few and
        // "1.27.a.b" fails the digits check, and both return null.
        String[] fields = gameVersion.split("\\.");
        if (fields.length >= 4) {
            String last = fields[fields.length - 1];
            if (last.matches("\\d+")) {
                return last;
            }
        }
        return null;
    }

    /**
     * The file listing for the listing entry; for the manifest entry, its
     * template followed by the listing's crc.
     */
    public static byte[] contentOf(PlanEntry entry, List<WrittenFile> files) {
        byte[] list = fileList(files);
        // The suffix test matches the listing name at any depth, such as "x/w3-package-files.txt".
        if (isFileList(entry.getZipPath())) {
            return list;
        }
        // Every other entry is treated as the manifest, so it must be an inline entry whose
        // content is the rendered template.
        return manifest(entry.getInlineContent(), list);
    }

    /** "roc+tft" when any custom_v1 or melee_v1 content is planned, otherwise "roc". */
    public static String edition(List<PlanEntry> entries) {
        boolean tft = false;
        for (PlanEntry entry : entries) {
            String path = entry.getZipPath();
            if (path.startsWith("custom_v1/")
                    || path.startsWith("melee_v1/")
                    || path.startsWith("_balance/custom_v1.w3mod/")) {
                tft = true;
                break;
            }
        }
        return tft ? "roc+tft" : "roc";
    }

    /** Capability tokens: which UI and content layers the plan carries. */
    public static String features(List<PlanEntry> entries) {
        boolean reforged = false;
        boolean achievements = false;
        boolean campaign = false;
        boolean movies = false;
        for (PlanEntry entry : entries) {
            String path = entry.getZipPath();
            if (path.startsWith("webui/")) {
                reforged = true;
            }
            if ("achievement/achievements.json".equals(path)) {
                achievements = true;
            }
            if ("ui/campaigninforeforged.txt".equals(path)) {
                campaign = true;
            }
            if (path.startsWith("movies/")) {
                movies = true;
            }
        }
        // Tokens always come out in this fixed order, whatever order the entries appear in; with
        // none the result is "", which template then drops.
        List<String> features = new ArrayList<>();
        if (reforged) {
            features.add("reforgedUI");
        }
        if (achievements) {
            features.add("achievements");
        }
        if (campaign) {
            features.add("reforgedCampaign");
        }
        if (movies) {
            features.add("movies");
        }
        return String.join(",", features);
    }

    /** The planned manifest fields, in output order. */
    public static Map<String, String> fields(String gameVersion, String source, String locale,
                                             String profile, List<PlanEntry> plan, int entryCount) {
        // Insertion order is kept, so it becomes the line order of the manifest.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("format", Integer.toString(FORMAT));
        fields.put("packer", "w3-packer " + PackerInfo.version());
        fields.put("tool", PackerInfo.tool());
        fields.put("rules", RULES);
        fields.put("source", source);
        // A null, empty or "unknown" version drops both version lines; a version such as "1.27"
        // keeps gameVersion but buildOf gives null, so only sourceBuild is dropped.
        boolean known = gameVersion != null && !gameVersion.isEmpty() && !"unknown".equals(gameVersion);
        fields.put("gameVersion", known ? gameVersion : null);
        fields.put("sourceBuild", known ? buildOf(gameVersion) : null);
        fields.put("edition", edition(plan));
        fields.put("locale", locale);
        fields.put("features", features(plan));
        fields.put("profile", profile);
        fields.put("entries", Integer.toString(entryCount));
        return fields;
    }

    /**
     * The manifest without the checksum line; null and empty values are left out.
     * {@link #manifest} appends the checksum of the file listing.
     */
    public static byte[] template(Map<String, String> fields) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Skips null and empty values, for example an empty features string or an unknown
            // sourceBuild.
            if (field.getValue() != null && !field.getValue().isEmpty()) {
                out.append(field.getKey()).append('=').append(field.getValue()).append('\n');
            }
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isFileList(String zipPath) {
        return zipPath.endsWith(FILE_LIST);
    }

    public static boolean isGenerated(String zipPath) {
        // With no slash, lastIndexOf gives -1 and the whole path is the name; either way only an
        // exact file name counts, at any depth.
        String name = zipPath.substring(zipPath.lastIndexOf('/') + 1);
        return FILE_LIST.equals(name) || MANIFEST.equals(name);
    }

    public static boolean isMarker(String relative) {
        String name = relative.substring(relative.lastIndexOf('/') + 1);
        // Prefix match on the file name only, so any name starting with the marker text is
        // excluded from the listing.
        return name.startsWith("w3-datapacker");
    }

    /** Manifest body: the template followed by the crc32 of the file listing. */
    public static byte[] manifest(byte[] template, byte[] fileList) {
        CRC32 crc = new CRC32();
        crc.update(fileList);
        // %n would give "\r\n" on some platforms; removing '\r' keeps the '\n' endings that
        // template uses, so a crc of 0x1a2b gives "checksum=crc32:00001a2b\n" everywhere.
        String checksum = String.format("checksum=crc32:%08x%n", crc.getValue()).replace("\r", "");
        byte[] tail = checksum.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[template.length + tail.length];
        System.arraycopy(template, 0, out, 0, template.length);
        System.arraycopy(tail, 0, out, template.length, tail.length);
        return out;
    }

    /** One sorted line per packaged file: path, byte size, crc32 in hex. */
    public static byte[] fileList(List<WrittenFile> files) {
        List<WrittenFile> sorted = new ArrayList<>();
        for (WrittenFile file : files) {
            // Generated files and markers are left out, so the listing never describes itself or
            // the manifest that carries its checksum.
            if (!isGenerated(file.getZipPath()) && !isMarker(file.getZipPath())) {
                sorted.add(file);
            }
        }
        // Ordinal String order makes the listing, and therefore its crc, independent of the order
        // files were written; uppercase sorts before lowercase.
        sorted.sort((left, right) -> left.getZipPath().compareTo(right.getZipPath()));
        StringBuilder out = new StringBuilder();
        for (WrittenFile file : sorted) {
            // Each line is "path size crc", with the crc as eight zero-padded lowercase hex
            // digits.
            out.append(file.getZipPath()).append(' ').append(file.getSize()).append(' ')
                    .append(String.format("%08x", file.getCrc())).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }
}
