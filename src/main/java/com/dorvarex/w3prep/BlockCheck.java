package com.dorvarex.w3prep;

/**
 * whether this storage's files carry block checksums that match the expected format, judged by
 * sampling files before the copy starts; when they do not, files are read with the verification
 * off.
 */
public final class BlockCheck {

  /** how many files are sampled. */
  public static final int SAMPLE_SIZE = 20;

  private final int matched;
  private final int mismatched;
  private final int unreadable;
  private final boolean enabled;

  public BlockCheck(int matched, int mismatched, int unreadable) {
    this.matched = matched;
    this.mismatched = mismatched;
    this.unreadable = unreadable;
    // enabled is fixed here from the counts and never changes; unreadable files have no say in it.
    this.enabled = decide(matched, mismatched);
  }

  /**
   * the threshold: the format is present if anything verified at all, not only when most files
   * do.
   */
  public static boolean decide(int matched, int mismatched) {
    return matched > 0;
  }

  public static BlockCheck notAvailable() {
    // all counts are zero, so enabled is false and describe reports checksums as not available.
    return new BlockCheck(0, 0, 0);
  }

  /** one line for the copy log, saying what was found and what it means. */
  public String describe() {
    // unreadable files count toward the total, e.g. 12 matched, 3 mismatched and 5 unreadable
    // gives "12 of 20".
    int sampled = matched + mismatched + unreadable;
    if (sampled == 0) {
      return "block checksums: not available, files are checked by reading the package back";
    }
    if (enabled) {
      return "block checksums: on (" + matched + " of " + sampled
          + " sample files matched)";
    }
    return "block checksums: off, this storage does not match the expected checksum format"
        + " (" + mismatched + " of " + sampled
        + " sample files differ but decode fine); files are checked by reading the package back";
  }

  public int getMatched() {
    return matched;
  }

  public int getMismatched() {
    return mismatched;
  }

  public int getUnreadable() {
    return unreadable;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
