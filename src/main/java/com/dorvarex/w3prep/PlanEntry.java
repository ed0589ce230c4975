/*
 * Holds one immutable planned file: either a source path copied under a layer, or inline bytes
 * written by the tool itself. Inline entries are made only through inline, which marks the layer
 * "tool", takes the size from the content, and clones the array on the way in and in
 * getInlineContent on the way out.
 */
package com.dorvarex.w3prep;

/**
 * One planned file: a ZIP path plus a source location, or inline byte content
 * for files the tool itself writes.
 */
public final class PlanEntry {

    private final String zipPath;
    private final String sourcePath;
    private final String layer;
    private final long size;
    private final byte[] inlineContent;

    public PlanEntry(String zipPath, String sourcePath, String layer, long size) {
        this(zipPath, sourcePath, layer, size, null);
    }

    private PlanEntry(String zipPath, String sourcePath, String layer, long size, byte[] inlineContent) {
        this.zipPath = zipPath;
        this.sourcePath = sourcePath;
        this.layer = layer;
        this.size = size;
        this.inlineContent = inlineContent;
    }

    public static PlanEntry inline(String zipPath, byte[] content) {
        // The clone keeps later changes to the caller's array from altering the entry or
        // disagreeing with its recorded size.
        return new PlanEntry(zipPath, null, "tool", content.length, content.clone());
    }

    public byte[] getInlineContent() {
        return inlineContent == null ? null : inlineContent.clone();
    }

    public String getLayer() {
        return layer;
    }

    public long getSize() {
        return size;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getZipPath() {
        return zipPath;
    }

    public boolean isInline() {
        // A null inline array means a source-backed entry; the report relies on this to leave
        // tool-written files out of its tallies.
        return inlineContent != null;
    }
}
