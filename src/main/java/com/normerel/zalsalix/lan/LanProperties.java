package com.normerel.zalsalix.lan;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Applies zalsalix.lan.* and zalsalix.replay.record keys from a map's settings as
 * system properties.
 *
 * The ones in force are tracked and cleared on the next apply, so no map ever inherits
 * another map's settings.
 */
public final class LanProperties
{
	private static final String PREFIX = "zalsalix.lan.";
	private static final List<String> applied = new ArrayList<>();

	private LanProperties()
	{
	}

	public static synchronized void apply(final GameObject mapInfo)
	{
		// Clears the previous map's keys first, so a null map still removes them.
		for (final String name : applied)
		{
			System.clearProperty(name);
		}
		applied.clear();
		if (mapInfo == null)
		{
			return;
		}
		for (final String key : mapInfo.keySet())
		{
			// Lower-cased with Locale.ROOT, so matching and the property name do not depend on the
			// default locale.
			final String name = key.toLowerCase(Locale.ROOT);
			if (name.startsWith(PREFIX) || name.equals("zalsalix.replay.record"))
			{
				System.setProperty(name, mapInfo.getField(key));
				applied.add(name);
				Log.warn("LAN test setting " + name + "=" + mapInfo.getField(key));
			}
		}
	}
}
