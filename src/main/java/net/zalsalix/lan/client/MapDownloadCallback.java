package net.zalsalix.lan.client;


import java.io.File;

import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLog;

/** Reports a map download back to its client, unless a newer map has replaced it meanwhile. */
public final class MapDownloadCallback {
	/**
	 * Typed as Object; the code always casts owner to LanClient and info to LanData.MapInfo.
	 */
	public Object owner;
	public int generation;
	public Object info;

	public final void onFailed(int reason, String why) {
		LanClient client = (LanClient) owner;
		// A failure from a replaced offer is ignored.
		if (generation != client.mapGeneration) return;
		LanLog.warn("Map download failed: " + why, null);
		client.download = null;
		// State 4 lets checkMap retry even an identical offer.
		client.mapState = 4;
		client.sendMapStatus(2, 0);
		int mapState = client.mapState;
		LanData.MapInfo mapInfo = client.mapInfo;
		File mapFile = client.mapFile;
		client.fire(new MapStateEvent(client, mapState, mapInfo, mapFile, reason));
		LanConnection c = client.conn;
		// closeAfterFlush lets MapStatus(2) reach the host before the connection closes.
		if (c != null) c.closeAfterFlush("Map download failed");
	}
}
