package com.normerel.zalsalix.launcher;

import java.io.IOException;

/**
 * A load failure that carries the {@link MapIssue} that caused it.
 */
public class MapIssueException extends IOException {
	private final MapIssue issue;

	public MapIssueException(final MapIssue issue, final String detail) {
		// issue must not be null. NO_SCRIPT with detail "x.w3x" gives "This map has no script and
		// cannot be played. (x.w3x)".
		super(issue.english + ((detail == null) || detail.isEmpty() ? "" : " (" + detail + ")"));
		this.issue = issue;
	}

	public MapIssue issue() {
		return this.issue;
	}
}
