/*
 * Applies a new slot layout and map to a LanHost lobby. It returns false and changes nothing
 * unless the host is in state 0 and the layout has enough free slots for the occupants it pushes
 * out. Otherwise it grows the slot list and moves displaced occupants into free slots. It then
 * trims the list, clamps teams, stores the new config, and resets map transfers and participant
 * readiness. Finally it raises the revision and broadcasts the lobby.
 */
package net.zalsalix.lan.host;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanProtocol;

public final class LobbyUpdate implements Callable {
    public final LanHost host;
    public final boolean syncWarning;
    public final LanData.MapInfo mapInfo;
    public final int maxSlots;
    public final File file;
    public final int playerMask;

    public LobbyUpdate(final LanHost lanHost, final int maxSlots, final int playerMask, final LanData.MapInfo mapInfo, final File file, final boolean syncWarning) {
        this.host = lanHost;
        this.maxSlots = maxSlots;
        this.playerMask = playerMask;
        this.mapInfo = mapInfo;
        this.file = file;
        this.syncWarning = syncWarning;
    }

    @Override
    public final Object call() {
        final LanHost lanHost = this.host;
        if (lanHost.state != 0) {
            return false;
        }
        final TreeMap<Integer, LanHost.Participant> participants = lanHost.participants;
        // For example, a requested 0 becomes 1 and anything above MAX_SLOTS becomes MAX_SLOTS, so
        // at least one slot is always laid out.
        final int maxSlots = Math.max(1, Math.min(this.maxSlots, LanProtocol.MAX_SLOTS));
        final ArrayList<LanData.SlotInfo> slots = lanHost.slots;
        // occupied slots that no longer fit the new layout
        int displaced = 0;
        final Iterator<LanData.SlotInfo> iterator = slots.iterator();
        while (iterator.hasNext()) {
            final LanData.SlotInfo slotInfo = iterator.next();
            // An occupied slot is displaced if its index is at or past the new count or its bit is
            // not defined in playerMask.
            if (slotInfo.kind == 2 && (slotInfo.index >= maxSlots || !LanHost.defined(playerMask, slotInfo.index))) {
                ++displaced;
            }
        }
        // free slots available in the new layout
        int free = 0;
        for (int index = 0; index < maxSlots; ++index) {
            // Indices past the current list count as free because they are created below. Kind 4
            // counts too, because defined kind 4 slots are turned into kind 0 below.
            if (LanHost.defined(playerMask, index) && (index >= slots.size() || slots.get(index).kind == 0 || slots.get(index).kind == 4)) {
                ++free;
            }
        }
        // This guarantees that freeSlots.remove(0) in the move loop never runs out of free slots.
        if (displaced > free) {
            return false;
        }
        // The length before growth is kept so the move loop also visits old slots that the trim
        // will remove.
        final int size = slots.size();
        while (slots.size() < maxSlots) {
            final LanData.SlotInfo e = new LanData.SlotInfo();
            e.index = slots.size();
            e.color = lanHost.colorFree(e.index, null);
            int team;
            if (playerMask != 0) {
                // Example: with playerMask 0b1011 and index 3, the bits below are 0b0111 & 0b1011
                // = 0b0011, two bits, so the team is 2. A zero mask gives each slot its own index
                // as its team.
                team = Integer.bitCount((1 << e.index) - 1 & playerMask);
            }
            else {
                team = e.index;
            }
            e.team = team;
            slots.add(e);
        }
        final ArrayList<LanData.SlotInfo> freeSlots = new ArrayList<LanData.SlotInfo>();
        for (int i = 0; i < maxSlots; ++i) {
            final LanData.SlotInfo slot = slots.get(i);
            if (LanHost.defined(playerMask, i) && slot.kind == 4) {
                slot.kind = 0;
            }
            if (LanHost.defined(playerMask, i) && slot.kind == 0) {
                freeSlots.add(slot);
            }
        }
        // move displaced occupants into free slots
        for (int max = Math.max(size, maxSlots), i = 0; i < max; ++i) {
            final LanData.SlotInfo old = slots.get(i);
            if (i >= maxSlots || !LanHost.defined(playerMask, i)) {
                if (old.kind == 2) {
                    final LanData.SlotInfo target = freeSlots.remove(0);
                    target.kind = 2;
                    target.participantId = old.participantId;
                    target.race = old.race;
                    // The team is clamped to the new slot count. colorFree gets the old colour
                    // together with the target slot, and the participant's slot index is updated
                    // to follow the move.
                    target.team = Math.min(old.team, maxSlots - 1);
                    target.handicap = old.handicap;
                    target.color = lanHost.colorFree(old.color, target);
                    final LanHost.Participant participant = participants.get(old.participantId);
                    if (participant != null) {
                        participant.slot = target.index;
                    }
                }
                // Slots at or past maxSlots are left alone because the trim below removes them.
                // Only undefined slots inside the layout are marked kind 4 and emptied.
                if (i < maxSlots) {
                    old.kind = 4;
                    old.participantId = LanProtocol.NO_PARTICIPANT;
                    old.name = "";
                    old.ready = false;
                }
            }
        }
        while (slots.size() > maxSlots) {
            slots.remove(slots.size() - 1);
        }
        // A second clamp against offeredSlots, at least 1, so every team index stays below that
        // count.
        final int max2 = Math.max(1, lanHost.offeredSlots());
        for (final LanData.SlotInfo slotInfo5 : slots) {
            slotInfo5.team = Math.min(slotInfo5.team, max2 - 1);
        }
        final LanHost.Config config = lanHost.config;
        final LanData.MapInfo map = this.mapInfo;
        config.map = map;
        final File mapFile = this.file;
        config.mapFile = mapFile;
        config.maxSlots = maxSlots;
        config.playerMask = playerMask;
        config.syncWarning = this.syncWarning;
        final MapServer maps = lanHost.maps;
        final int size2 = map.size;
        // Transfers for the old map are cancelled before the server is pointed at the new file and
        // size. Every participant's map status and ready flag is then reset, so nothing from the
        // previous map carries over.
        maps.cancelAll();
        maps.file = mapFile;
        maps.size = size2;
        final Iterator<LanHost.Participant> iterator4 = participants.values().iterator();
        while (iterator4.hasNext()) {
            final LanHost.Participant participant2 = iterator4.next();
            participant2.mapStatus = -1;
            participant2.ready = false;
        }
        // A running countdown is cancelled, because every participant has just been marked not
        // ready.
        if (lanHost.countingDown) {
            lanHost.cancelCountdown();
        }
        ++lanHost.rev;
        lanHost.broadcastLobby();
        return true;
    }
}
