package com.dorvarex.w3prep;

import java.io.IOException;

/** The files of an old game. */
public interface OldFiles {

    /** The file's size, or -1 when the old game lacks it. */
    long size(String name);

    boolean has(String name);

    /** The whole file, in the old game's bytes. */
    byte[] read(String name) throws IOException;

    /** {@code name} when present, else the same name with another sound extension that is present, or null. */
    default String findSound(String name) {
        // An existing name is always returned unchanged. Other extensions are tried in the order
        // .wav, .mp3, .flac, .ogg.
        if (has(name)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        for (String extension : new String[] { ".wav", ".mp3", ".flac", ".ogg" }) {
            String other = name.substring(0, dot) + extension;
            if (has(other)) {
                return other;
            }
        }
        return null;
    }
}
