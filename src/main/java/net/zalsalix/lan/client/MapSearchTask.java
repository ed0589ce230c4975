/*
 * Runs on the daemon thread that checkMap starts and looks up a local copy of the map. An
 * IOException or runtime failure becomes a null result, and the result is always handed back to
 * the loop with this task, which keeps the generation it started for.
 */
package net.zalsalix.lan.client;


import java.io.File;
import java.io.IOException;

import net.zalsalix.lan.host.HostTask;
import net.zalsalix.lan.maps.LanMapIndex;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.transport.LanLog;

/** Searches the map index off the loop thread and hands the result back to the loop. */
public final class MapSearchTask implements Runnable {
	public final LanClient owner;
	public final LanMapIndex index;
	public final LanData.MapInfo info;
	public final int generation;

	public MapSearchTask(LanClient owner, LanMapIndex index, LanData.MapInfo info, int generation) {
		this.owner = owner;
		this.index = index;
		this.info = info;
		this.generation = generation;
	}

	@Override
	public final void run() {
		File found;
		try {
			found = index.find(info);
		} catch (IOException | RuntimeException e) {
			LanLog.warn("map search failed", e);
			found = null;
		}
		owner.loop.execute(new HostTask(this, found, (byte) 14));
	}
}
