package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

/**
 * The game's start time: an instant in UTC seconds and the zone offset from UTC in seconds.
 */
public final class CGameStartTime {
	/** System property giving the start, as UTC seconds or an ISO-8601 instant. */
	public static final String START_PROPERTY = "zalsalix.startTime";

	/** System property giving the offset from UTC, in seconds. */
	public static final String ZONE_PROPERTY = "zalsalix.timeZoneOffset";

	/**
	 * 2023-11-14T22:13:20Z, at UTC.
	 */
	public static final CGameStartTime BEFORE_KEPT = new CGameStartTime(1_700_000_000L, 0);

	private final long seconds;
	private final int zoneOffsetSeconds;

	public CGameStartTime(final long seconds, final int zoneOffsetSeconds) {
		this.seconds = seconds;
		this.zoneOffsetSeconds = zoneOffsetSeconds;
	}

	public static CGameStartTime at(final long epochMillis, final TimeZone zone) {
		final int offsetMs = zone.getOffset(epochMillis);
		// floorDiv rounds down, so -1500 ms becomes -2 s rather than -1. The offset is the zone's
		// at that instant, e.g. 19,800,000 ms gives 19,800 s.
		return new CGameStartTime(Math.floorDiv(epochMillis, 1_000L), offsetMs / 1_000);
	}

	/**
	 * The start time from the system properties, falling back to the current time and default zone.
	 */
	public static CGameStartTime chosen() {
		final CGameStartTime now = now();
		final String startProperty = System.getProperty(START_PROPERTY);
		// Integer.getInteger yields null for a missing or non-numeric value, so a malformed offset
		// quietly falls back to the default zone's.
		final Integer zoneProperty = Integer.getInteger(ZONE_PROPERTY);

		// An empty start counts as unset, but any other unparseable text throws.
		final long seconds = ((startProperty == null) || startProperty.isEmpty()) ? now.seconds
				: parseSeconds(startProperty);
		final int zoneOffsetSeconds = (zoneProperty != null) ? zoneProperty : now.zoneOffsetSeconds;
		return new CGameStartTime(seconds, zoneOffsetSeconds);
	}

	public static CGameStartTime now() {
		return at(System.currentTimeMillis(), TimeZone.getDefault());
	}

	/**
	 * Accepts either whole seconds or an ISO-8601 UTC instant.
	 */
	public static long parseSeconds(final String text) {
		try {
			// Plain numbers are tried first, so digits are always read as seconds, never as a
			// date.
			return Long.parseLong(text.trim());
		} catch (final NumberFormatException notSeconds) {
			try {
				return Instant.parse(text.trim()).getEpochSecond();
			} catch (final DateTimeParseException notDate) {
				throw new IllegalArgumentException(START_PROPERTY + " is neither seconds nor a UTC time: " + text,
						notDate);
			}
		}
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof CGameStartTime)) {
			return false;
		}
		final CGameStartTime that = (CGameStartTime) other;
		return (this.seconds == that.seconds) && (this.zoneOffsetSeconds == that.zoneOffsetSeconds);
	}

	public long getSeconds() {
		return this.seconds;
	}

	public int getZoneOffsetSeconds() {
		return this.zoneOffsetSeconds;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.seconds) * 31 + this.zoneOffsetSeconds;
	}

	/**
	 * The epoch second that many seconds after the game's start.
	 */
	public long secondsAfter(final double afterGameStart) {
		// The cast drops the fraction toward zero: 2.9 adds 2 and -0.5 adds 0.
		return this.seconds + (long) afterGameStart;
	}

	@Override
	public String toString() {
		// Negative offsets carry their own minus sign, so 3600 prints " +3600 s" and -3600 prints
		// " -3600 s".
		return Instant.ofEpochSecond(this.seconds) + (this.zoneOffsetSeconds >= 0 ? " +" : " ")
				+ this.zoneOffsetSeconds + " s";
	}
}
