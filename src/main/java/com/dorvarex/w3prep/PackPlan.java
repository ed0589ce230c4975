package com.dorvarex.w3prep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A finished plan: every file the pack would contain, with where it comes from and how big it is,
 * plus whatever was skipped.
 */
public final class PackPlan {

  private final String packageName;
  private final String label;
  private final List<PlanEntry> entries;
  private final List<String> skipped;
  private final long totalBytes;

  public PackPlan(String packageName, String label, List<PlanEntry> entries, List<String> skipped) {
    this.packageName = packageName;
    this.label = label;
    this.entries = Collections.unmodifiableList(entries);
    this.skipped = Collections.unmodifiableList(skipped);
    // Summed once, inline entries included. The list is only wrapped, so later changes to it do
    // not update this total.
    long total = 0;
    for (PlanEntry entry : entries) {
      total += entry.getSize();
    }
    this.totalBytes = total;
  }

  public List<PlanEntry> getEntries() {
    return entries;
  }

  /** The number of entries that are not inline. */
  public int getFileCount() {
    int count = 0;
    for (PlanEntry entry : entries) {
      if (!entry.isInline()) {
        count++;
      }
    }
    return count;
  }

  public String getLabel() {
    return label;
  }

  public String getPackageName() {
    return packageName;
  }

  public List<String> getSkipped() {
    return skipped;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  /** Source paths of up to twenty evenly spread small real files, for a block check. */
  public List<String> sampleForBlockCheck() {
    List<String> small = new ArrayList<>();
    for (PlanEntry entry : entries) {
      // Empty files and anything over 1 MiB are left out; exactly 1 MiB qualifies.
      if (!entry.isInline() && entry.getSize() > 0 && entry.getSize() <= 1024 * 1024) {
        small.add(entry.getSourcePath());
      }
    }
    List<String> sample = new ArrayList<>();
    int limit = Math.min(20, small.size());
    for (int i = 0; i < limit; i++) {
      // Spreads the picks across the list: with 50 small files and a limit of 20, i = 1, 2, 3 pick
      // indexes 2, 5, 7. The long cast keeps i * size from overflowing.
      sample.add(small.get((int) ((long) i * small.size() / limit)));
    }
    return sample;
  }
}
