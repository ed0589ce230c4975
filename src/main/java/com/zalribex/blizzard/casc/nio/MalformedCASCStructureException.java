/*
 * Signals CASC data that does not match its own structures. Extending IOException lets it pass
 * through the same throws clauses as read failures, with an optional cause.
 */
package com.zalribex.blizzard.casc.nio;

import java.io.IOException;

/**
 * The storage does not hold what its structures say it should, or holds it in a form that cannot
 * be read.
 */
public class MalformedCASCStructureException extends IOException {

	private static final long serialVersionUID = 1L;

	public MalformedCASCStructureException(final String message) {
		super(message);
	}

	public MalformedCASCStructureException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
