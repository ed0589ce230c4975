package com.dorvarex.w3prep;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of a check of the source: how thoroughly it was checked, the counts, and the problems found.
 */
public final class Verification {
    /**
     * How much of the storage the check read.
     */
    public enum Level {
        QUICK,
        SAMPLE,
        FULL
    }

    private final Level level;
    private final int checked;
    private final int mismatched;
    private final int unreadable;
    private final List<SourceInfo.Problem> problems;

    /**
     * Counts are stored as given; nothing ties them to the problem list.
     */
    public Verification(Level level, int checked, int mismatched, int unreadable,
                        List<SourceInfo.Problem> problems) {
        this.level = level;
        this.checked = checked;
        this.mismatched = mismatched;
        this.unreadable = unreadable;
        // A read-only view: later changes to the caller's list still show through, and a null list
        // throws.
        this.problems = Collections.unmodifiableList(problems);
    }

    /** @return how many files were checked */
    public int getChecked() {
        return checked;
    }

    /** @return how much of the storage was read */
    public Level getLevel() {
        return level;
    }

    /** @return how many checked files did not match */
    public int getMismatched() {
        return mismatched;
    }

    /** @return every problem found */
    public List<SourceInfo.Problem> getProblems() {
        return problems;
    }

    /** @return how many files could not be read */
    public int getUnreadable() {
        return unreadable;
    }

    /** @return whether any problem is blocking */
    public boolean isBlocked() {
        // False when there are no problems; counts alone never block.
        for (SourceInfo.Problem problem : problems) {
            if (problem.isBlocking()) {
                return true;
            }
        }
        return false;
    }
}
