/*
 * Signals a malformed CASC structure error described only by its message.
 */
package com.zalribex.blizzard.casc.nio;

public class DataNotLocalException extends MalformedCASCStructureException {

	private static final long serialVersionUID = 1L;

	public DataNotLocalException(final String message) {
		super(message);
	}

}
