package com.dorvarex.w3prep;

/** Thrown when the user cancels a pack. */
public final class PackCancelledException extends Exception {

    /**
     * A fixed id keeps the serialized form's version stable while the class stays unchanged.
     */
    private static final long serialVersionUID = 1L;
}
