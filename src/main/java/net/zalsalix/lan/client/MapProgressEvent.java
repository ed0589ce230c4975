/*
 * Carries one map progress report, bytes received and total size, to the listener of the client
 * owning the download callback.
 */
package net.zalsalix.lan.client;

public final class MapProgressEvent implements Runnable {
	public final MapDownloadCallback callback;
	public final long done;
	public final int total;

	public MapProgressEvent(MapDownloadCallback callback, long done, int total) {
		this.callback = callback;
		this.done = done;
		this.total = total;
	}

	@Override
	public final void run() {
		((LanClient) callback.owner).listener.onMapProgress(done, total);
	}
}
