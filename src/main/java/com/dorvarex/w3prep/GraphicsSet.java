package com.dorvarex.w3prep;

/**
 * The graphics sets, each assembled into a package of its own.
 */
public enum GraphicsSet {

    /**
     * The arguments are the folder in the game data, the label shown to the user and the package
     * file name, in that order.
     */
    DE("_de.w3mod", "DE set", "w3-data-set-de.zip"),
    HD("_hd.w3mod", "HD set", "w3-data-set-hd.zip");

    private final String folder;
    private final String label;
    private final String packageName;

    GraphicsSet(String folder, String label, String packageName) {
        this.folder = folder;
        this.label = label;
        this.packageName = packageName;
    }

    /** The set's folder in the game data. */
    public String getFolder() {
        return folder;
    }

    /** The name shown to the user. */
    public String getLabel() {
        return label;
    }

    /** The file name of the set's package. */
    public String getPackageName() {
        return packageName;
    }
}
