package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.BuildInfo;

/**
 * Where a build came from, judged by its signing certificate fingerprint.
 */
public final class BuildOrigin {
	/** Text key of the debug build label. */
	public static final String DEBUG = "build_debug";
	/** Text key of the unofficial build label. */
	public static final String UNOFFICIAL = "build_not_official";
	/** SHA-256 fingerprint of the official signing certificate. */
	public static final String OFFICIAL_CERT_SHA256 = "c1133934fbf93ac25abd6f3a2ee144a577c59386435259991a33a2da7be273e2";

	private BuildOrigin() {
	}

	/** The launcher text of a key, or the key itself when it is empty. */
	public static String text(final String key) {
		// The empty key is the official build's label, so it is passed through rather than looked
		// up.
		return key.isEmpty() ? key : LauncherText.get(key);
	}

	/**
	 * The notice shown for a build label; the unofficial one also names where the source lives.
	 */
	public static String notice(final String key) {
		// Only the unofficial label gets the source location as a text argument.
		return UNOFFICIAL.equals(key) ? LauncherText.get("build_not_official_notice", "source.example/engine") : text(key);
	}

	/**
	 * The label key of a build: {@link #DEBUG}, empty for an official build, else {@link #UNOFFICIAL}.
	 */
	public static String label(final boolean debug, final String signer) {
		// Debug wins over the signer, so a debug build is labeled debug even when it is officially
		// signed.
		if (debug) {
			return DEBUG;
		}
		final String fingerprint = BuildInfo.normalizeFingerprint(signer);
		// An empty normalized fingerprint never counts as official.
		return (!fingerprint.isEmpty() && fingerprint.equals(OFFICIAL_CERT_SHA256)) ? "" : UNOFFICIAL;
	}
}
