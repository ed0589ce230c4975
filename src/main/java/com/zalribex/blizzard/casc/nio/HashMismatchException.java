/*
 * Signals stored bytes that fail their checksum. As a MalformedCASCStructureException, and so an
 * IOException, it is caught wherever those are.
 */
package com.zalribex.blizzard.casc.nio;

/**
 * Stored bytes whose checksum differs from the one recorded for them, as when the data was
 * damaged. Subclass of MalformedCASCStructureException.
 */
public class HashMismatchException extends MalformedCASCStructureException {

	private static final long serialVersionUID = 1L;

	public HashMismatchException(final String message) {
		super(message);
	}

}
