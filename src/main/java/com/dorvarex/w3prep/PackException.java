package com.dorvarex.w3prep;

/** A failed pack, with a kind telling why. */
public final class PackException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Why the pack failed. */
    public enum Kind {
        /**
         * OLD_INSTALL covers every failure of OldInstall.open: an unreadable folder, no war3.mpq,
         * or archives that cannot be opened.
         */
        NOT_AN_INSTALL, UNKNOWN_FORMAT, NO_CLASSIC_FILES, NOT_ENOUGH_SPACE, BAD_OUTPUT, GAME_CHANGED,
        WRITE_FAILED, LANGUAGE_NOT_DOWNLOADED, OLD_INSTALL
    }

    private final Kind kind;

    public PackException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public PackException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    /** The reason the pack failed. */
    public Kind getKind() {
        return kind;
    }
}
