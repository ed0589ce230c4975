/*
 * Carries one deferred call. Built with a LanHost, it calls retireWhenSent with deadline and the
 * stored Runnable. Built with a LanClient, it reports deadline and the map's size to
 * onMapProgress. Each constructor sets kind itself, so kind always matches the types of owner and
 * done.
 */
package net.zalsalix.lan.host;

import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.protocol.LanData;

public final class DeferredRunnable implements Runnable {
    public final byte kind;
    public final long deadline;
    public final Object owner;
    public final Object done;

    public DeferredRunnable(final LanClient lanClient, final long deadline, final LanData.MapInfo mapInfo) {
        this.kind = 1;
        this.owner = lanClient;
        this.deadline = deadline;
        this.done = mapInfo;
    }

    public DeferredRunnable(final LanHost lanHost, final Runnable runnable, final long deadline) {
        this.kind = 0;
        this.owner = lanHost;
        this.done = runnable;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((LanHost) owner).retireWhenSent(deadline, (Runnable) done);
                return;
            default:
                ((LanClient) owner).listener.onMapProgress(deadline, ((LanData.MapInfo) done).size);
                return;
        }
    }
}
