package com.normerel.zalsalix.launcher.lan;

import java.util.regex.Pattern;

/**
 * Scans map script text for natives and trigger events that exchange sync
 * data between players.
 */
public final class LanMapScan
{
	/**
	 * Sync natives and the trigger events of the same family.
	 */
	private static final Pattern SYNC = Pattern.compile(
		"\\b(Sync[A-Z][A-Za-z]*|TriggerSync[A-Z][A-Za-z]*|BlzSendSyncData|BlzGetTriggerSync[A-Za-z]*|"
			+ "GetTriggerSync[A-Za-z]*|TriggerRegisterPlayerSyncEvent)\\b");

	private LanMapScan()
	{
	}

	/**
	 * Whether {@code script} mentions any sync native; false for null.
	 *
	 * @param script
	 *            the file's text
	 */
	public static boolean usesSync(final String script)
	{
		// Word boundaries keep longer names out: "MySyncData" does not match, "SyncData" does. Any
		// mention counts, even inside comments or strings.
		return script != null && SYNC.matcher(script).find();
	}
}
