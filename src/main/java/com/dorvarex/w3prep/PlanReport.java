/*
 * Renders a pack plan as report lines: a headline with the plan's own file count and bytes, a
 * per-layer count line, one line per folder ordered by total size, and up to three example files
 * that were listed but not found. Inline entries are left out of the layer and folder tallies, so
 * those tallies can differ from the headline totals. Each tally is a two-slot array holding a
 * count and a byte sum.
 */
package com.dorvarex.w3prep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The plan report: totals, a by-layer line, the folders by size and the
 * files not found on this install.
 */
public final class PlanReport {

    private PlanReport() { }

    /**
     * Slot 0 counts files and slot 1 sums their bytes for one key.
     */
    private static void add(Map<String, long[]> bucket, String key, long size) {
        long[] stat = bucket.computeIfAbsent(key, unused -> new long[2]);
        stat[0]++;
        stat[1] += size;
    }

    /** The top folder; inside a "_*.w3mod" package, the package plus its first folder. */
    public static String folderOf(String zipPath) {
        // "war3.mpq" gives "(top level files)", "_hd.w3mod/units/a.slk" gives "_hd.w3mod/units",
        // and "_hd.w3mod/a.txt" gives "_hd.w3mod" because it has only two parts.
        String[] parts = zipPath.split("/");
        if (parts.length == 1) {
            return "(top level files)";
        }
        if (parts[0].startsWith("_") && parts[0].endsWith(".w3mod") && parts.length > 2) {
            return parts[0] + "/" + parts[1];
        }
        return parts[0];
    }

    public static List<String> lines(PackPlan plan) {
        // Layers print in the order they are first met in the plan.
        Map<String, long[]> layers = new LinkedHashMap<>();
        // Folders start in alphabetical order; the stable size sort below keeps that order among
        // folders of equal size.
        Map<String, long[]> folders = new TreeMap<>();
        for (PlanEntry entry : plan.getEntries()) {
            if (!entry.isInline()) {
                add(layers, entry.getLayer(), entry.getSize());
                add(folders, folderOf(entry.getZipPath()), entry.getSize());
            }
        }
        List<String> out = new ArrayList<>();
        out.add(plan.getPackageName() + ": " + Sizes.count(plan.getFileCount())
                + " files, " + Sizes.format(plan.getTotalBytes()));

        StringBuilder layerLine = new StringBuilder("  by layer:");
        for (Map.Entry<String, long[]> entry : layers.entrySet()) {
            layerLine.append("  ").append(entry.getKey()).append(' ')
                    .append(Sizes.count(entry.getValue()[0]));
        }
        out.add(layerLine.toString());

        out.add("  by folder, largest first:");
        List<Map.Entry<String, long[]>> ordered = new ArrayList<>(folders.entrySet());
        ordered.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));
        for (Map.Entry<String, long[]> entry : ordered) {
            out.add(String.format("    %-28s %8s files %10s",
                    entry.getKey(), Sizes.count(entry.getValue()[0]), Sizes.format(entry.getValue()[1])));
        }

        if (!plan.getSkipped().isEmpty()) {
            List<String> skipped = plan.getSkipped();
            out.add("  not on this install: " + Sizes.count(skipped.size())
                    + " listed files, for example "
                    + String.join(", ", skipped.subList(0, Math.min(3, skipped.size()))));
        }
        return out;
    }
}
