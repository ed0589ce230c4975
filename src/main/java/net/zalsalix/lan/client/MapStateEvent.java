/*
 * Carries the map state, map info, file and failure code, taken when the event is built, to the
 * listener's onMapState, so later changes to the client do not alter it.
 */
package net.zalsalix.lan.client;

import java.io.File;

import net.zalsalix.lan.protocol.LanData;

public final class MapStateEvent implements Runnable {
	public final LanClient owner;
	public final int state;
	public final LanData.MapInfo info;
	public final File file;
	public final byte failure;

	public MapStateEvent(LanClient owner, int state, LanData.MapInfo info, File file, int failure) {
		this.owner = owner;
		this.state = state;
		this.info = info;
		this.file = file;
		this.failure = (byte) failure;
	}

	@Override
	public final void run() {
		owner.listener.onMapState(state, info, file, failure);
	}
}
