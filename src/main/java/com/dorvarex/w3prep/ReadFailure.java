/*
 * Holds a path and a reason as fixed values; toString joins them as the path followed by the
 * reason in parentheses, e.g. "a.j (missing)".
 */
package com.dorvarex.w3prep;

/** A file of the plan that could not be read from the game, and why. */
public final class ReadFailure {

    private final String path;
    private final String reason;

    public ReadFailure(String path, String reason) {
        this.path = path;
        this.reason = reason;
    }

    /** The file's path in the pack. */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path + " (" + reason + ")";
    }
}
