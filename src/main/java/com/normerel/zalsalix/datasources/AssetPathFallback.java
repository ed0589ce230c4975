/*
 * Finds alternative paths a data source can actually serve for a requested asset. find normalizes
 * the path, expands it into texture variants with textureNames and probes the source for each one.
 * If none is found, it probes the same variants under each graphics package folder. The class
 * holds no state, so calls may come in any order.
 */
package com.normerel.zalsalix.datasources;

import java.util.Locale;

/**
 * Finds an alternative path for a data-source asset.
 *
 * <p>Candidates are the normalized path, texture variants of it and their copies inside the graphics packages.
 */
public final class AssetPathFallback {

    /**
     * These folder markers are matched against the lower-cased absolute path in normalize;
     * BUILD_FOLDER is checked only directly after the drive letter.
     */
    private static final String BUILD_FOLDER = "\\bz\\";
    private static final String ART_FOLDER = "\\assets\\art\\";
    private static final String GAME_FOLDER = "\\war3.w3mod\\";
    private static final String IMPORT_FOLDER = "war3mapimported\\";
    private static final String DIFFUSE_SUFFIX = "_diffuse";
    private static final String[] GRAPHICS_PACKAGES = {"_de.w3mod", "_hd.w3mod"};

    private AssetPathFallback() {
    }

    /**
     * Finds a usable path for the requested asset, or null when no candidate exists.
     *
     * <p>Candidates outside the graphics packages are tried before packaged ones; the requested path itself is
     * never returned.
     */
    public static String find(final DataSource source, final String assetPath) {
        if (assetPath == null || assetPath.isEmpty()) {
            return null;
        }
        // Variants come from the normalized path, but the skip test below compares against the raw
        // argument, so a normalized form that differs from the argument can itself be returned.
        final String normal = normalize(assetPath);
        for (final String candidate : textureNames(normal)) {
            if (!candidate.equals(assetPath) && source.has(candidate)) {
                return candidate;
            }
        }

        // Packages are tried in array order, _de before _hd, and every texture variant is tried
        // within one package before the next; for example, a.blp probes _de.w3mod\a.blp first.
        for (final String graphicsPackage : GRAPHICS_PACKAGES) {
            for (final String candidate : textureNames(normal)) {
                final String packaged = concat(graphicsPackage, "\\", candidate);
                if (source.has(packaged)) {
                    return packaged;
                }
            }
        }
        return null;
    }

    public static String normalize(final String path) {
        final StringBuilder builder = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char character = path.charAt(i);
            if (character == '/') {
                character = '\\';
            }
            // Slashes become backslashes, leading separators are dropped and runs of separators
            // are collapsed, so //Units//a.blp becomes Units\a.blp.
            if (character == '\\' && (builder.length() == 0 || builder.charAt(builder.length() - 1) == '\\')) {
                continue;
            }
            builder.append(character);
        }
        final String normal = builder.toString();
        if (normal.length() <= 2 || normal.charAt(1) != ':') {
            return normal;
        }

        final String lowerCase = normal.toLowerCase(Locale.US);
        final int imported = lowerCase.lastIndexOf(IMPORT_FOLDER);
        final int game = lowerCase.lastIndexOf(GAME_FOLDER);
        int build = lowerCase.lastIndexOf(ART_FOLDER);
        if (build != -1) {
            build += ART_FOLDER.length();
        } else if (lowerCase.startsWith(BUILD_FOLDER, 2)) {
            // This is the index just past the drive prefix and bz folder, since C:\bz\ occupies
            // indices 0 to 5.
            build = 6;
        }
        if (imported != -1) {
            return normal.substring(imported);
        }
        if (game != -1) {
            return normal.substring(game + GAME_FOLDER.length());
        }
        // A two-letter resolution folder must follow the build or art folder: C:\bz\hd\x.blp
        // yields _hd.w3mod\x.blp, an sd folder yields the bare file name, and any other folder
        // falls through unchanged.
        if (build != -1 && lowerCase.length() > build + 3 && lowerCase.charAt(build + 2) == '\\') {
            final String resolution = lowerCase.substring(build, build + 2);
            final String fileName = normal.substring(build + 3);
            if ("sd".equals(resolution)) {
                return fileName;
            }
            if ("de".equals(resolution) || "hd".equals(resolution)) {
                return concat("_", resolution, ".w3mod\\", fileName);
            }
        }
        return normal;
    }

    private static String[] textureNames(final String path) {
        final int extensionStart = path.lastIndexOf('.');
        final int pathStart = path.lastIndexOf('\\');
        // A dot before the last separator belongs to a folder name, not an extension.
        if (extensionStart == -1 || extensionStart < pathStart) {
            return new String[] {path};
        }
        final String extension = path.substring(extensionStart).toLowerCase(Locale.US);
        if (!".blp".equals(extension) && !".dds".equals(extension) && !".tga".equals(extension)) {
            return new String[] {path};
        }
        final String stem = path.substring(0, extensionStart);
        if (stem.toLowerCase(Locale.US).endsWith(DIFFUSE_SUFFIX)) {
            return new String[] {path, stem.concat(".dds")};
        }
        // units\a.tga gives units\a.tga, units\a.dds and units\a_diffuse.dds; a stem that already
        // ends in _diffuse gets no second suffix.
        return new String[] {path, stem.concat(".dds"), stem.concat(DIFFUSE_SUFFIX + ".dds")};
    }

    private static String concat(final String... parts) {
        final StringBuilder builder = new StringBuilder();
        for (final String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
