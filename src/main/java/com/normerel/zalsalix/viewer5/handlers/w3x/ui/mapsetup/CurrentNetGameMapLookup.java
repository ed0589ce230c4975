package com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup;

/** How the map of a game that starts is found: by its path in the game's data, or as a file. */
public interface CurrentNetGameMapLookup {
}
