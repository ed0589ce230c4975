/*
 * Runs one deferred action for a participant of a LanHost. Kind 0 calls streamMore for it. Any
 * other kind sets its presence to 1, but only if it still has no connection and is in state 0.
 */
package net.zalsalix.lan.host;

public final class ParticipantRunnable implements Runnable {
    public final byte kind;
    public final LanHost host;
    public final LanHost.Participant participant;

    public ParticipantRunnable(final LanHost lanHost, final LanHost.Participant participant, final byte kind) {
        this.kind = kind;
        this.host = lanHost;
        this.participant = participant;
    }

    @Override
    public final void run() {
        final LanHost lanHost = this.host;
        switch (kind) {
            case 0:
                lanHost.streamMore(participant);
                return;
            default:
                // The check happens when the task runs, so a participant who reconnected or
                // changed state meanwhile is left unchanged.
                if (participant.conn == null && participant.state == 0) {
                    lanHost.setPresence(participant, 1);
                }
                return;
        }
    }
}
