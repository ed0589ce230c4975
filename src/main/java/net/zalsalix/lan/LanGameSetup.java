/*
 * Serializes and parses the setup the host sends. write emits every field in a fixed order and
 * read consumes them in that same order, so the two methods must change together. read rejects
 * zero turn parameters, and write rejects a bad token hash length or an oversized header.
 * commandSlot and participant scan the roster in list order.
 */
package net.zalsalix.lan;

import java.util.ArrayList;

import net.zalsalix.lan.protocol.ByteReader;
import net.zalsalix.lan.protocol.ByteWriter;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanProtocolException;

/**
 * The full game setup the host sends: identity, rules, map info, the slot
 * grid, the roster with each participant's token hash, the host order and
 * the host's header bytes.
 */
public final class LanGameSetup {

    public long gameId;
    public long seed;
    /**
     * Sent as a single byte by write, and read rejects 0, so a usable value lies between 1 and
     * 255. syncLimit follows the same rule.
     */
    public short turnSteps = 2;
    public int syncLimit = 10;
    public LanData.Options options = new LanData.Options();
    public LanData.MapInfo map = new LanData.MapInfo();
    public final ArrayList<LanData.SlotInfo> slots = new ArrayList<>();
    public final ArrayList<LanData.ParticipantInfo> participants = new ArrayList<>();
    /** Participant ids in the order the host lists them. */
    public int[] hostOrder = new int[0];
    public byte[] header = new byte[0];

    /** The command slot of this participant; 255 when it is unknown or owns
     *  none. Role 0 uses its own slot, role 2 gets 32 plus its position in
     *  the roster. */
    public final int commandSlot(int participantId) {
        // The loop index is the roster position, so a watcher's slot depends on list order. A
        // role-2 entry at index 3 yields WATCHER_SLOT_BASE + 3.
        for (int i = 0; i < participants.size(); i++) {
            LanData.ParticipantInfo p = participants.get(i);
            if (p.id == participantId) {
                if (p.role == 0) {
                    return p.slot;
                }
                if (p.role == 2) {
                    return LanProtocol.WATCHER_SLOT_BASE + i;
                }
                // A matching participant whose role is neither 0 nor 2 also gets 255.
                return 255;
            }
        }
        return 255;
    }

    /** A participant by engine id, or null. */
    public final LanData.ParticipantInfo participant(int id) {
        // With duplicate ids, the first entry in the roster wins.
        for (LanData.ParticipantInfo p : participants) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    public final void write(ByteWriter w) throws LanProtocolException {
        w.i64(gameId);
        w.i64(seed);
        w.u8(turnSteps);
        w.u8(syncLimit);
        options.write(w);
        map.write(w);
        w.u16(slots.size());
        for (LanData.SlotInfo s : slots) {
            s.write(w);
        }
        w.u16(participants.size());
        for (LanData.ParticipantInfo p : participants) {
            // This check runs per participant after earlier fields are already in w. A bad hash
            // here fails the whole write partway through.
            if (p.tokenHash.length != LanProtocol.SHA256_BYTES) {
                throw new LanProtocolException("bad token hash length");
            }
            w.u8(p.id);
            w.string(LanProtocol.MAX_PLAYER_NAME, p.name);
            w.u8(p.role);
            w.u8(p.slot);
            // The 45-character address limit matches the limit read passes to r.name.
            w.string(45, p.address);
            w.u16(p.listenPort);
            w.u8(p.controlScheme);
            w.bytes(p.tokenHash);
        }
        // A 16-bit count is followed by one byte per id. Ids are not checked against the roster.
        w.u16(hostOrder.length);
        for (int id : hostOrder) {
            w.u8(id);
        }
        // The header is checked only after everything else is written.
        if (header.length > LanProtocol.MAX_HEADER_EXTRA) {
            throw new LanProtocolException("header too long");
        }
        w.bytes(header);
    }

    public static LanGameSetup read(ByteReader r) throws LanProtocolException {
        LanGameSetup s = new LanGameSetup();
        s.gameId = r.i64();
        s.seed = r.i64();
        s.turnSteps = (short) r.u8();
        s.syncLimit = r.u8();
        // This runs before options and map are read, so bad turn parameters fail before the rest
        // of the buffer is consumed.
        if (s.turnSteps < 1 || s.syncLimit < 1) {
            throw new LanProtocolException("bad turn parameters");
        }
        s.options = LanData.Options.read(r);
        s.map = LanData.MapInfo.read(r);
        int slotCount = r.count(LanProtocol.MAX_SLOTS, 14);
        for (int i = 0; i < slotCount; i++) {
            s.slots.add(LanData.SlotInfo.read(r));
        }
        int participantCount = r.count(LanProtocol.MAX_PARTICIPANTS, 8);
        for (int i = 0; i < participantCount; i++) {
            LanData.ParticipantInfo p = new LanData.ParticipantInfo();
            p.id = r.u8();
            p.name = r.name(LanProtocol.MAX_PLAYER_NAME);
            p.role = r.u8(2);
            p.slot = r.u8();
            p.address = r.name(45);
            p.listenPort = r.u16();
            p.controlScheme = r.u8(LanProtocol.CONTROL_KBM);
            p.tokenHash = r.fixed(LanProtocol.SHA256_BYTES);
            s.participants.add(p);
        }
        // The host order uses the same maximum as the participant count, but its ids are not
        // matched to any participant.
        int orderCount = r.count(LanProtocol.MAX_PARTICIPANTS, 1);
        s.hostOrder = new int[orderCount];
        for (int i = 0; i < orderCount; i++) {
            s.hostOrder[i] = r.u8();
        }
        // The header is read last and passes the same MAX_HEADER_EXTRA limit that write enforces.
        s.header = r.bytes(LanProtocol.MAX_HEADER_EXTRA);
        return s;
    }
}
