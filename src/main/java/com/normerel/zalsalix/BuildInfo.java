/*
 * Reads the build identity from a properties resource on the classpath once, caches it in a
 * volatile static, and derives display strings, a build id and a network compatibility id from it.
 * When the resource is missing or unreadable, load parses an empty Properties instead, so current
 * never returns null. parse normalizes each field, and the constructor then keeps the tree hash
 * only for dirty builds and official only for clean builds of a known commit.
 * setSigningCertificate swaps the cached instance for a copy whose official flag depends on a
 * fingerprint match.
 */
package com.normerel.zalsalix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Build identity read from the bundled build properties resource.
 */
public final class BuildInfo {
    public static final String RESOURCE = "/com/normerel/zalsalix/build.properties";

    /**
     * Version of the simulation data, appended to the network compatibility id.
     */
    public static final int SIMULATION_DATA_VERSION = 1;

    public static final String UNKNOWN_COMMIT = "unknown";

    private static volatile BuildInfo current;

    private final String versionName;
    private final int versionCode;
    private final String commit;
    private final boolean dirty;
    private final String tree;
    private final boolean official;
    private final String officialCertificate;

    private BuildInfo(final String versionName, final int versionCode, final String commit, final boolean dirty,
            final String tree, final boolean official, final String officialCertificate) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.commit = commit;
        this.dirty = dirty;
        // The tree hash is kept only for dirty builds, because getBuildId reads it only in that
        // case.
        this.tree = dirty ? tree : "";
        // A build counts as official only when it is also clean and has a recognized commit;
        // official=true with dirty=true gives false.
        this.official = official && !dirty && !UNKNOWN_COMMIT.equals(commit);
        this.officialCertificate = officialCertificate;
    }

    /**
     * Double-checked locking: the volatile field is re-read under the class lock, so concurrent
     * first callers run load only once.
     */
    public static BuildInfo current() {
        BuildInfo info = current;
        if (info == null) {
            synchronized (BuildInfo.class) {
                info = current;
                if (info == null) {
                    info = load();
                    current = info;
                }
            }
        }
        return info;
    }

    private static BuildInfo load() {
        try (InputStream input = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (input != null) {
                final Properties properties = new Properties();
                properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                return parse(properties);
            }
        } catch (final IOException | RuntimeException ignored) {
        }
        // Defaults when nothing was read: versionName "dev", versionCode 0, commit "unknown", not
        // dirty, not official.
        return parse(new Properties());
    }

    public static BuildInfo parse(final Properties p) {
        final String versionName = p.getProperty("versionName", "").trim();
        int versionCode = 0;
        try {
            // A non-numeric versionCode leaves 0.
            versionCode = Integer.parseInt(p.getProperty("versionCode", "0").trim());
        } catch (final NumberFormatException ignored) {
        }
        final String commit = p.getProperty("commit", "").trim().toLowerCase(Locale.ROOT);
        // After lowercasing, the commit must be 4 to 40 hex characters: "ABC123" becomes "abc123",
        // while "main" becomes "unknown".
        final String normalizedCommit = commit.matches("[0-9a-f]{4,40}") ? commit : UNKNOWN_COMMIT;
        final String tree = p.getProperty("tree", "").trim().toLowerCase(Locale.ROOT);
        final String normalizedTree = tree.matches("[0-9a-f]{4,64}") ? tree : "";
        // Boolean.parseBoolean treats only "true", in any case, as true; any other text is false.
        return new BuildInfo(versionName.isEmpty() ? "dev" : versionName, versionCode, normalizedCommit,
                Boolean.parseBoolean(p.getProperty("dirty", "false").trim()), normalizedTree,
                Boolean.parseBoolean(p.getProperty("official", "false").trim()),
                normalizeFingerprint(p.getProperty("officialCertSha256", "")));
    }

    /**
     * Removes every non-hex character and lowercases the rest, so "AB:cd:01" gives "abcd01"; null
     * gives an empty string.
     */
    public static String normalizeFingerprint(final String fingerprint) {
        return fingerprint == null
                ? ""
                : fingerprint.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Marks this build official only if the supplied signing fingerprint matches
     * the one read from the build properties.
     */
    public static void setSigningCertificate(final String sha256) {
        final BuildInfo info = current();
        // A match requires a configured fingerprint, so an empty stored value never matches.
        final boolean trusted = info.officialCertificate != null && !info.officialCertificate.isEmpty()
                && info.officialCertificate.equals(normalizeFingerprint(sha256));
        // Later current() calls see this replacement, and the constructor still clears official
        // for dirty or unknown-commit builds; if nothing has been loaded yet, the current() call
        // above triggers the load first.
        current = new BuildInfo(info.versionName, info.versionCode, info.commit, info.dirty, info.tree, trusted,
                info.officialCertificate);
    }

    /**
     * A dirty build of commit abc123 with version 1.2 gives "v1.2 (abc123+)"; an unknown commit
     * gives just "v1.2".
     */
    public String displayVersion() {
        String s = "v" + this.versionName;
        if (!UNKNOWN_COMMIT.equals(this.commit)) {
            s += " (" + this.commit + (this.dirty ? "+" : "") + ")";
        }
        return s;
    }

    /**
     * Commit id, with the tree hash appended for dirty builds of a known commit.
     */
    public String getBuildId() {
        // A dirty build with commit abc1 and tree ff00 gives "abc1+ff00".
        return this.dirty && !UNKNOWN_COMMIT.equals(this.commit) ? this.commit + "+" + this.tree : this.commit;
    }

    public String getCommit() {
        return this.commit;
    }

    public String getNetworkCompatibilityId() {
        // Version 1.2, commit abc123, dirty, gives "1.2-abc123-dirty-s1".
        return this.versionName + "-" + this.commit + (this.dirty ? "-dirty" : "") + "-s" + SIMULATION_DATA_VERSION;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public boolean hasNetworkIdentity() {
        return !this.dirty && !UNKNOWN_COMMIT.equals(this.commit);
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isNetworkCompatible(final String networkCompatibilityId) {
        // A dirty or unknown-commit build matches no id, including its own.
        return hasNetworkIdentity() && getNetworkCompatibilityId().equals(networkCompatibilityId);
    }

    public boolean isOfficial() {
        return this.official;
    }

    @Override
    public String toString() {
        return displayVersion() + (this.official ? " official" : " unofficial");
    }
}
