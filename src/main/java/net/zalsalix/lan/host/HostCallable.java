/*
 * Answers a yes-or-no question about a LanHost, chosen by kind; any kind other than 0 returns
 * null.
 */
package net.zalsalix.lan.host;

import java.util.concurrent.Callable;

/**
 * Kind 0 asks a LanHost whether other players are still in the game.
 */
public final class HostCallable implements Callable {
    public final byte kind;
    public final Object owner;

    public HostCallable(final Object owner, final byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                final LanHost lanHost = (LanHost) owner;
                // Only states 1 and 2 look at participants; every other state answers false at
                // once.
                if (lanHost.state == 2 || lanHost.state == 1) {
                    for (final LanHost.Participant participant : lanHost.participants.values()) {
                        // The owner's own entry and disconnected participants never count. A match
                        // needs role 0 and state 0 or 2, and the first match returns true.
                        if (participant.conn != null && participant.id != lanHost.ownerId) {
                            if (participant.role == 0 && (participant.state == 0 || participant.state == 2)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                return false;
            }
            default:
                return null;
        }
    }
}
