/*
 * Reports the packer version and tool name from classpath property files, loading both lazily and
 * once under a lock on the first version call. A tool name given through setTool takes precedence
 * over the resource, which takes precedence over "w3-packer " plus the version.
 */
package com.dorvarex.w3prep;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Packer version and tool name, read once from bundled properties resources.
 */
public final class PackerInfo {

    public static final String NAME = "w3-packer";

    /**
     * Only tool is volatile because setTool writes it without the lock; version and resourceTool
     * are written only inside synchronized version.
     */
    private static volatile String tool;
    private static String version;
    private static String resourceTool;

    private PackerInfo() { }

    private static String property(String resource, String key, String fallback) {
        try (InputStream in = PackerInfo.class.getResourceAsStream(resource)) {
            if (in == null) {
                return fallback;
            }
            Properties properties = new Properties();
            properties.load(in);
            String value = properties.getProperty(key, fallback);
            // an unresolved ${...} placeholder counts as missing
            return value == null || value.contains("${") ? fallback : value;
        } catch (IOException ignored) {
            return fallback;
        }
    }

    public static void setTool(String tool) {
        PackerInfo.tool = tool;
    }

    public static String tool() {
        // version is called first so resourceTool is loaded and visible through the lock before it
        // is read below.
        String v = version();
        if (tool != null) {
            return tool;
        }
        return resourceTool != null ? resourceTool : "w3-packer " + v;
    }

    public static synchronized String version() {
        // property falls back to "dev", so version is never null afterwards and the resources are
        // read only once.
        if (version == null) {
            version = property("/w3packer/version.properties", "version", "dev");
            resourceTool = property("/w3packer/tool.properties", "tool", null);
        }
        return version;
    }
}
