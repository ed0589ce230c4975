package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.lan.LanSession;
import com.normerel.zalsalix.lan.LanSessions;

/**
 * Decides whether a new launch must be confirmed because of the LAN session state and, when it must, describes why.
 */
public final class LaunchGuard {
	/** A LAN launch that does not belong to the current session. */
	public static final int REASON_NO_SESSION = 3;
	/** A LAN session is open in this process, without hosting. */
	public static final int REASON_IN_LOBBY = 1;
	/** This process is hosting a LAN match. */
	public static final int REASON_HOSTING = 2;

	/** Returned when a launch needs to be confirmed; null when it is safe to go on. */
	public static final class Blocked {
		/** One of the REASON_* constants. */
		public final int reason;
		/** The session at stake; never null when reason is not REASON_NO_SESSION. */
		public final LanSession lanSession;

		public Blocked(final int reason, final LanSession lanSession) {
			this.reason = reason;
			this.lanSession = lanSession;
		}

		/** True when this process is hosting the session. */
		public boolean hosting() {
			return this.reason == REASON_HOSTING;
		}
	}

	private LaunchGuard() {
	}

	/** Runs the check against the current LAN session. */
	public static Blocked check(final LaunchRequest request) {
		return check(request, LanSessions.current());
	}

	public static Blocked check(final LaunchRequest request, final LanSession session) {
		// A LAN launch is only allowed for the current session.
		if ("lan".equals(request.source())) {
			// A LAN launch passes only when it carries the very session object that is current.
			// Otherwise it is blocked, with a session that may be null.
			return ((session == null) || (request.lanSession != session)) ? new Blocked(REASON_NO_SESSION, session)
					: null;
		}
		// Outside LAN, any open session requires confirmation.
		if (session == null) {
			return null;
		}
		// A session with a host means this process is hosting.
		final int reason = session.host() != null ? REASON_HOSTING : REASON_IN_LOBBY;
		return new Blocked(reason, session);
	}
}
