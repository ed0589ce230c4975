/*
 * One Runnable whose byte kind picks the job. Kind 0 runs on a LanHost and either keeps waiting
 * for players to load or calls go(). Kind 1 passes timeout to the LanClient listener's
 * onCountdown. Any other kind treats timeout as a turn number and sends TurnDone for it to the
 * client's connection.
 */
package net.zalsalix.lan.host;

import java.util.Iterator;

import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLoop;

public final class CountdownEvent implements Runnable {
    public final byte kind;
    public final int timeout;
    public final Object owner;

    public CountdownEvent(final Object owner, final int timeout, final byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final LanHost lanHost = (LanHost) owner;
                // Cleared first because this event has now fired; the field is set again only if a
                // new wait is scheduled below.
                lanHost.loadTimer = null;
                if (lanHost.state != 1) {
                    return;
                }
                final long nowMs = LanLoop.nowMs();
                final long loadStartedMs = lanHost.loadStartedMs;
                final long n = timeout;
                // keep waiting while someone still reports load progress, up to five timeouts in total
                if (nowMs - loadStartedMs < 5L * n) {
                    final Iterator<LanHost.Participant> iterator = lanHost.participants.values().iterator();
                    while (iterator.hasNext()) {
                        final LanHost.Participant participant = iterator.next();
                        // One participant is enough to keep waiting: it must be connected, not
                        // loaded, in state 0, and have reported progress within the last timeout
                        // ms. The new event uses loadTimeoutMs from the loop timings as its own
                        // timeout.
                        if (participant.conn != null && !participant.loaded && participant.state == 0 && nowMs - participant.loadProgressMs < n) {
                            final int loadTimeoutMs = lanHost.loop.timings.loadTimeoutMs;
                            lanHost.loadTimer = lanHost.loop.schedule(loadTimeoutMs, new CountdownEvent(lanHost, loadTimeoutMs, (byte) 0));
                            return;
                        }
                    }
                }
                // Reached once the five-timeout limit has passed or no participant is still making
                // progress.
                lanHost.go();
                return;
            }
            case 1:
                ((LanClient) owner).listener.onCountdown(timeout);
                return;
            default: {
                final LanClient client = (LanClient) owner;
                if (!client.held) {
                    final LanConnection conn = client.conn;
                    // Only a higher turn than ackedSentTo is sent, so repeated or out-of-order
                    // events send nothing. While the client is held, nothing is sent and
                    // ackedSentTo is left unchanged.
                    if (conn != null && timeout > client.ackedSentTo) {
                        client.ackedSentTo = timeout;
                        conn.send(new LanMessages.TurnDone(timeout));
                    }
                }
                return;
            }
        }
    }
}
