/*
 * Decodes and encodes the messages of a LAN game protocol. Discovery datagrams begin with a
 * four-byte magic value, and stream message bodies are picked by a numeric type. Every decoder
 * reads through a ByteReader, hands it limits on each field and calls expectEnd, so bodies with
 * leftover bytes are rejected. Runtime failures while parsing surface as LanProtocolException. The
 * same type also holds string-formatting helpers for index checks, logging that picks its route
 * from the volatile sink, compare-and-set helpers that lock on an AbstractResolvableFuture, and
 * instance methods that return fixed defaults.
 */
package androidx.tracing;

import androidx.concurrent.futures.AbstractResolvableFuture;
import androidx.concurrent.futures.AbstractResolvableFuture$Listener;
import androidx.concurrent.futures.AbstractResolvableFuture$Waiter;

import com.normerel.zalsalix.android.AndroidLanNetwork;
import com.normerel.zalsalix.android.AndroidLanNetwork$$ExternalSyntheticLambda0;
import com.normerel.zalsalix.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.maps.MapHash$Result;
import net.zalsalix.lan.protocol.ByteReader;
import net.zalsalix.lan.protocol.ByteWriter;
import net.zalsalix.lan.protocol.LanCodec$GameAnnounce;
import net.zalsalix.lan.protocol.LanCodec$GameGone;
import net.zalsalix.lan.protocol.LanCodec$GamePortrait;
import net.zalsalix.lan.protocol.LanCodec$Search;
import net.zalsalix.lan.protocol.LanData$ChecksumGroup;
import net.zalsalix.lan.protocol.LanData$CmdEntry;
import net.zalsalix.lan.protocol.LanData$GameInfo;
import net.zalsalix.lan.protocol.LanData$LagEntry;
import net.zalsalix.lan.protocol.LanData$Options;
import net.zalsalix.lan.protocol.LanData$TurnData;
import net.zalsalix.lan.protocol.LanMessages$AppState;
import net.zalsalix.lan.protocol.LanMessages$CaughtUp;
import net.zalsalix.lan.protocol.LanMessages$Chat;
import net.zalsalix.lan.protocol.LanMessages$Checksum;
import net.zalsalix.lan.protocol.LanMessages$Cmd;
import net.zalsalix.lan.protocol.LanMessages$Countdown;
import net.zalsalix.lan.protocol.LanMessages$Desync;
import net.zalsalix.lan.protocol.LanMessages$GameEnd;
import net.zalsalix.lan.protocol.LanMessages$Go;
import net.zalsalix.lan.protocol.LanMessages$Hello;
import net.zalsalix.lan.protocol.LanMessages$HostChanged;
import net.zalsalix.lan.protocol.LanMessages$HostOptions;
import net.zalsalix.lan.protocol.LanMessages$HostSetup;
import net.zalsalix.lan.protocol.LanMessages$HostSlot;
import net.zalsalix.lan.protocol.LanMessages$Kicked;
import net.zalsalix.lan.protocol.LanMessages$Lag;
import net.zalsalix.lan.protocol.LanMessages$Leave;
import net.zalsalix.lan.protocol.LanMessages$LoadProgress;
import net.zalsalix.lan.protocol.LanMessages$LobbyState;
import net.zalsalix.lan.protocol.LanMessages$MapChunk;
import net.zalsalix.lan.protocol.LanMessages$MapRequest;
import net.zalsalix.lan.protocol.LanMessages$MapStatus;
import net.zalsalix.lan.protocol.LanMessages$MigrateHello;
import net.zalsalix.lan.protocol.LanMessages$MigrateWelcome;
import net.zalsalix.lan.protocol.LanMessages$Ping;
import net.zalsalix.lan.protocol.LanMessages$PlayerState;
import net.zalsalix.lan.protocol.LanMessages$Pong;
import net.zalsalix.lan.protocol.LanMessages$Presence;
import net.zalsalix.lan.protocol.LanMessages$Ready;
import net.zalsalix.lan.protocol.LanMessages$Redirect;
import net.zalsalix.lan.protocol.LanMessages$Reject;
import net.zalsalix.lan.protocol.LanMessages$Rejoin;
import net.zalsalix.lan.protocol.LanMessages$Resync;
import net.zalsalix.lan.protocol.LanMessages$SlotRequest;
import net.zalsalix.lan.protocol.LanMessages$Start;
import net.zalsalix.lan.protocol.LanMessages$Turn;
import net.zalsalix.lan.protocol.LanMessages$TurnBlock;
import net.zalsalix.lan.protocol.LanMessages$TurnDone;
import net.zalsalix.lan.protocol.LanMessages$TurnFill;
import net.zalsalix.lan.protocol.LanMessages$TurnFillRequest;
import net.zalsalix.lan.protocol.LanMessages$Vote;
import net.zalsalix.lan.protocol.LanMessages$Welcome;
import net.zalsalix.lan.protocol.LanProtocolException;

/** A parsed LAN message. */
public abstract class Trace {
    public static Method sIsTagEnabledMethod;
    public static long sTraceTagApp;
    /**
     * Volatile so that info and warn, which may run on any thread, see the latest assignment. When
     * non-null, log lines go through AndroidLanNetwork instead of Log, and the message is passed
     * there without the "LAN: " prefix.
     */
    public static volatile AndroidLanNetwork$$ExternalSyntheticLambda0 sink;

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value. Otherwise
     * the result is whatever first.equals(second) returns, so an equals that is not symmetric
     * decides by the first argument.
     */
    public static boolean areEqual(final Object first, final Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Builds the message for an index that failed a position check. A negative index is reported
     * first. Otherwise the index is assumed to be above size, so badPositionIndex(7, 5, "end
     * index") gives "end index (7) must not be greater than size (5)". A negative size produces no
     * message; it throws IllegalArgumentException instead.
     */
    public static String badPositionIndex(final int index, final int size, final String desc) {
        if (index < 0) {
            return lenientFormat("%s (%s) must not be negative", desc, index);
        }
        if (size >= 0) {
            return lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size);
        }
        throw new IllegalArgumentException("negative size: " + size);
    }

    /**
     * Passes only when 0 <= start <= end <= size. On failure the message blames start if start
     * lies outside 0..size, then end if end lies outside 0..size, and only then the ordering. For
     * example, start 3, end 2, size 5 gives "end index (2) must not be less than start index (3)".
     * With a negative size, the badPositionIndex call throws IllegalArgumentException before any
     * IndexOutOfBoundsException is built.
     */
    public static void checkPositionIndexes(final int start, final int end, final int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start >= 0 && start <= size
                    ? end >= 0 && end <= size
                    ? lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                    : badPositionIndex(end, size, "end index")
                    : badPositionIndex(start, size, "start index"));
        }
    }

    /**
     * Parses length bytes of body from offset 0 as a message of the given type. Any
     * RuntimeException raised while reading, such as running past the data, is turned into a
     * LanProtocolException whose text includes the original exception.
     */
    public static Trace decodeBody(final int type, final int length, final byte[] body) throws LanProtocolException {
        try {
            return read(type, new ByteReader(body, 0, length));
        } catch (RuntimeException e) {
            throw new LanProtocolException("malformed message: " + e);
        }
    }

    /** Returns null for packets that do not carry the LAN magic. */
    public static Trace decodeDatagram(final int length, final byte[] data) throws LanProtocolException {
        // Five bytes is the minimum: four of magic plus one type byte. The upper limit of 1200
        // matches the buffer size encodeDatagram writes into.
        if (length >= 5 && length <= 1200) {
            // magicAt tests the first four bytes of the whole array, not a range bounded by
            // length.
            if (magicAt(data)) {
                try {
                    // Starts after the magic and covers the remaining length - 4 bytes, so the
                    // first read is the datagram type.
                    ByteReader reader = new ByteReader(data, 4, length - 4);
                    int datagramType = reader.u8();
                    Trace trace;
                    switch (datagramType) {
                        case 1:
                            trace = new LanCodec$Search(reader.u16());
                            break;
                        case 2:
                            trace = new LanCodec$GameAnnounce(LanData$GameInfo.read(reader));
                            break;
                        case 3:
                            trace = new LanCodec$GameGone(reader.i64());
                            break;
                        case 4:
                            trace = new LanCodec$GamePortrait(reader.i64(), reader.name(64));
                            break;
                        default:
                            throw new LanProtocolException("unknown datagram type " + datagramType);
                    }
                    // A datagram with bytes left after its fields is malformed, even when every
                    // field parsed.
                    reader.expectEnd();
                    return trace;
                } catch (RuntimeException e) {
                    throw new LanProtocolException("malformed datagram: " + e);
                }
            }
        } else if (length >= 4 && length <= 65535 && magicAt(data)) {
            throw new LanProtocolException("datagram length out of range");
        }
        return null;
    }

    public static byte[] encodeDatagram(final Trace trace) throws LanProtocolException {
        // The 1200-byte capacity is the same upper bound decodeDatagram accepts.
        ByteWriter writer = new ByteWriter(1200);
        writer.i32(1462976844);
        // The type byte comes from the message's own type(), and decodeDatagram dispatches on it:
        // 1 Search, 2 GameAnnounce, 3 GameGone, 4 GamePortrait.
        writer.u8(trace.type());
        if (trace instanceof LanCodec$Search) {
            writer.u16(((LanCodec$Search) trace).protocolVersion);
        } else if (trace instanceof LanCodec$GameAnnounce) {
            // The order and the string limits written below are the wire layout of an
            // announcement, so any change here must be mirrored wherever GameInfo is read.
            // Booleans travel as one byte, 1 or 0.
            LanData$GameInfo info = ((LanCodec$GameAnnounce) trace).info;
            writer.i64(info.gameId);
            writer.u16(info.protocolVersion);
            writer.string(32, info.engineVersion);
            writer.string(48, info.buildCommit);
            writer.string(15, info.hostName);
            writer.string(31, info.gameName);
            writer.string(64, info.mapName);
            writer.string(64, info.mapTitle);
            writer.i32(info.mapSize);
            writer.u16(info.mapWidth);
            writer.u16(info.mapHeight);
            writer.bytes(info.mapSha256);
            writer.i32(info.mapCrc32);
            writer.u8(info.observers);
            writer.u8(info.lockTeams ? 1 : 0);
            writer.u8(info.teamsTogether ? 1 : 0);
            writer.u8(info.fullSharedControl ? 1 : 0);
            writer.u8(info.randomRaces ? 1 : 0);
            writer.u8(info.players);
            writer.u8(info.maxPlayers);
            writer.u8(info.state);
            writer.u8(info.hostId);
            writer.u16(info.tcpPort);
            writer.u8(info.speed);
        } else if (trace instanceof LanCodec$GameGone) {
            writer.i64(((LanCodec$GameGone) trace).gameId);
        } else {
            // Any other message type cannot be sent as a datagram.
            if (!(trace instanceof LanCodec$GamePortrait)) {
                throw new LanProtocolException("unknown datagram");
            }
            LanCodec$GamePortrait portrait = (LanCodec$GamePortrait) trace;
            writer.i64(portrait.gameId);
            writer.string(64, portrait.portrait);
        }
        // Returns the writer's array directly when it is exactly full, and otherwise copies out
        // only the len bytes written.
        int len = writer.len;
        byte[] buf = writer.buf;
        if (len == buf.length) {
            return buf;
        }
        return Arrays.copyOf(buf, len);
    }

    /**
     * Packs a kind group and a slot into one int, with 10000 separating the groups. Kind 0 maps to
     * group 0, kind 2 to group 1, and every other kind to group 2. Slot 255 is replaced by id +
     * 1000. For example, kind 2, slot 255, id 7 gives 10000 + 1007 = 11007, and kind 0, slot 3
     * gives 3. Keys stay distinct across groups only while the second term stays below 10000.
     */
    public static int hostKey(final int kind, final int slot, final int id) {
        return (kind == 0 ? 0 : kind == 2 ? 1 : 2) * 10000 + (slot == 255 ? id + 1000 : slot);
    }

    /**
     * Logs at information level: false as the first argument to the sink path marks it as not a
     * warning, and no exception is attached.
     */
    public static void info(final String message) {
        if (sink != null) {
            AndroidLanNetwork.$r8$lambda$dI7HXkofF_gQpIjuq4P_AQLXEfs(false, message, null);
            return;
        }
        Log.info("LAN: ".concat(message));
    }

    /**
     * Replaces each literal "%s" with the next argument, in order. Other format specifiers are
     * copied unchanged. For example, lenientFormat("%s of %s", 1) gives "1 of %s". The builder is
     * presized at template length plus 16 characters per argument.
     */
    public static String lenientFormat(final String template, final Object... args) {
        StringBuilder builder = new StringBuilder(template.length() + (args.length << 4));
        int argIndex = 0;
        int templateStart = 0;
        for (; argIndex < args.length; argIndex++) {
            int placeholder = template.indexOf("%s", templateStart);
            if (placeholder == -1) {
                break;
            }
            builder.append(template, templateStart, placeholder);
            builder.append(lenientToString(args[argIndex]));
            templateStart = placeholder + 2;
        }
        // Copies the template text after the last placeholder used. If arguments ran out first,
        // any remaining "%s" placeholders stay as they are.
        builder.append(template, templateStart, template.length());
        // Arguments without a placeholder are appended in square brackets.
        if (argIndex < args.length) {
            // For example, lenientFormat("x", 1, 2) gives "x [1, 2]": the first extra argument is
            // preceded by " [", the later ones by ", ".
            String separator = " [";
            while (argIndex < args.length) {
                builder.append(separator);
                builder.append(lenientToString(args[argIndex]));
                argIndex++;
                separator = ", ";
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Never throws from toString, so that building an error message cannot itself fail. If
     * toString throws an Exception, the failure is logged as a warning and a marker is returned
     * instead, in the form "<ClassName@hexIdentityHash threw ExceptionClass>".
     */
    public static String lenientToString(final Object value) {
        if (value == null) {
            return "null";
        }
        try {
            return value.toString();
        } catch (Exception e) {
            String objectToString = new StringBuilder(value.getClass().getName()).append('@')
                    .append(Integer.toHexString(System.identityHashCode(value))).toString();
            Logger.getLogger("com.google.common.base.Strings")
                    .log(Level.WARNING, "Exception during lenientFormat for ".concat(objectToString), e);
            return "<" + objectToString + " threw " + e.getClass().getName() + ">";
        }
    }

    /**
     * Reads the first four bytes as a big-endian int. Each byte is masked with 0xff so negative
     * bytes do not sign-extend, and the result is compared with the protocol's magic constant.
     * Arrays shorter than four bytes never match.
     */
    public static boolean magicAt(final byte[] data) {
        return data.length >= 4
                && ((data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff) == 1462976844;
    }

    /**
     * Dispatches on the message type number. Each case builds one message from the reader and then
     * calls expectEnd, so a body longer than its fields is rejected. The numeric arguments to the
     * ByteReader calls are the limits passed to that reader. Unknown types throw
     * LanProtocolException.
     */
    public static Trace read(final int type, final ByteReader reader) throws LanProtocolException {
        switch (type) {
            case 1: {
                // A Hello must repeat the magic inside its body, in addition to its message type.
                if (reader.i32() != 1462976844) {
                    throw new LanProtocolException("bad magic");
                }
                LanMessages$Hello hello = new LanMessages$Hello();
                // Only protocol version 3 has its remaining fields parsed; for any other version,
                // the fields after the version stay unset.
                if ((hello.protocolVersion = reader.u16()) == 3) {
                    hello.engineVersion = reader.name(32);
                    hello.buildCommit = reader.name(48);
                    hello.officialBuild = reader.bool();
                    hello.dataChecksum = reader.i64();
                    hello.playerName = reader.name(15);
                    hello.portrait = reader.name(64);
                    hello.listenPort = reader.u16();
                    hello.controlScheme = reader.u8(1);
                    hello.wantedRole = (short) reader.u8(2);
                    // The rejoin map data is optional and present only when this flag byte is
                    // true. It consists of a size, 16 fixed bytes and a non-negative checksum.
                    if (reader.bool()) {
                        MapHash$Result result = new MapHash$Result();
                        result.size = reader.i64();
                        result.sha256 = reader.fixed(16);
                        result.crc32 = reader.i32(0, Integer.MAX_VALUE);
                        hello.rejoin = result;
                    }
                }
                if (hello.protocolVersion == 3) {
                    reader.expectEnd();
                    return hello;
                }
                // Other protocol versions: skip the rest so the caller can reject by version.
                reader.pos = reader.end;
                return hello;
            }
            case 2: {
                LanMessages$Welcome welcome = new LanMessages$Welcome();
                welcome.participantId = reader.u8();
                welcome.slotToken = reader.fixed(16);
                welcome.gameId = reader.i64();
                welcome.ownerId = reader.u8();
                welcome.gameState = (short) reader.u8(3);
                welcome.lobby = LanMessages$LobbyState.read(reader);
                reader.expectEnd();
                return welcome;
            }
            case 3: {
                LanMessages$Reject reject = new LanMessages$Reject();
                // The three strings start out empty and are then overwritten by the reads below.
                reject.text = "";
                reject.hostVersion = "";
                reject.redirectHost = "";
                reject.reason = (short) reader.u8(8);
                reject.text = reader.string(80);
                reject.hostVersion = reader.name(32);
                reject.redirectHost = reader.name(64);
                reject.redirectPort = reader.u16();
                reader.expectEnd();
                return reject;
            }
            case 4: {
                LanMessages$Ping ping = new LanMessages$Ping(reader.i64());
                reader.expectEnd();
                return ping;
            }
            case 5: {
                LanMessages$Pong pong = new LanMessages$Pong(reader.i64());
                reader.expectEnd();
                return pong;
            }
            case 10: {
                // The second field has a limit of 1 passed to u8.
                LanMessages$PlayerState state = new LanMessages$PlayerState(reader.u8(), reader.u8(1));
                reader.expectEnd();
                return state;
            }
            case 11: {
                LanMessages$LobbyState state = LanMessages$LobbyState.read(reader);
                reader.expectEnd();
                return state;
            }
            case 12: {
                LanMessages$SlotRequest request = new LanMessages$SlotRequest(reader.u8(), reader.u8(),
                        reader.u8(), reader.u8(), reader.u8(100));
                reader.expectEnd();
                return request;
            }
            case 13: {
                LanMessages$HostSlot slot = new LanMessages$HostSlot(reader.u8(), reader.u8(4), reader.u8(2));
                reader.expectEnd();
                return slot;
            }
            case 14: {
                LanMessages$HostOptions options = new LanMessages$HostOptions(LanData$Options.read(reader));
                reader.expectEnd();
                return options;
            }
            case 15: {
                LanMessages$Ready ready = new LanMessages$Ready(reader.bool());
                reader.expectEnd();
                return ready;
            }
            case 16: {
                LanMessages$Chat chat = new LanMessages$Chat(reader.u8(2), reader.u8(), reader.string(255));
                reader.expectEnd();
                return chat;
            }
            case 17: {
                // The map offset is bounded by 536870912 for both requests and chunks. Each chunk
                // carries at most 16384 data bytes.
                LanMessages$MapRequest request = new LanMessages$MapRequest(reader.i32(0, 536870912));
                reader.expectEnd();
                return request;
            }
            case 18: {
                int offset = reader.i32(0, 536870912);
                int totalSize = reader.i32(0, 536870912);
                LanMessages$MapChunk chunk = new LanMessages$MapChunk(offset, totalSize, reader.bytes(16384));
                reader.expectEnd();
                return chunk;
            }
            case 19: {
                LanMessages$MapStatus status = new LanMessages$MapStatus(reader.u8(2), reader.u8(100));
                reader.expectEnd();
                return status;
            }
            case 20: {
                // Types 20, 22, 25, 26 and 47 all become Go with codes 4, 1, 3, 0 and 2
                // respectively. Their bodies must be empty, so expectEnd fails on any payload.
                LanMessages$Go go = new LanMessages$Go((byte) 4);
                reader.expectEnd();
                return go;
            }
            case 21: {
                LanMessages$Countdown countdown = new LanMessages$Countdown(reader.u8());
                reader.expectEnd();
                return countdown;
            }
            case 22: {
                LanMessages$Go go = new LanMessages$Go((byte) 1);
                reader.expectEnd();
                return go;
            }
            case 23: {
                LanMessages$Start start = new LanMessages$Start(LanGameSetup.read(reader));
                reader.expectEnd();
                return start;
            }
            case 24: {
                LanMessages$LoadProgress progress = new LanMessages$LoadProgress(reader.u8(), reader.u8(100));
                reader.expectEnd();
                return progress;
            }
            case 25: {
                LanMessages$Go go = new LanMessages$Go((byte) 3);
                reader.expectEnd();
                return go;
            }
            case 26: {
                LanMessages$Go go = new LanMessages$Go((byte) 0);
                reader.expectEnd();
                return go;
            }
            case 27: {
                LanMessages$Leave leave = new LanMessages$Leave(reader.u8(1));
                reader.expectEnd();
                return leave;
            }
            case 28: {
                LanMessages$Kicked kicked = new LanMessages$Kicked(reader.string(80));
                reader.expectEnd();
                return kicked;
            }
            case 29: {
                LanMessages$HostSetup setup = new LanMessages$HostSetup(reader.u8(), reader.u8(), reader.u8(),
                        reader.u8(), reader.u8(100));
                reader.expectEnd();
                return setup;
            }
            case 40: {
                // A command's first field must be at least 1, and its payload is read with a limit
                // of 2048.
                LanMessages$Cmd cmd = new LanMessages$Cmd(reader.i32(1, Integer.MAX_VALUE), reader.bytes(2048));
                reader.expectEnd();
                return cmd;
            }
            case 41: {
                LanMessages$TurnDone done = new LanMessages$TurnDone(reader.i32(0, Integer.MAX_VALUE));
                reader.expectEnd();
                return done;
            }
            case 42: {
                LanMessages$Checksum checksum = new LanMessages$Checksum(reader.i32(0, Integer.MAX_VALUE),
                        reader.i32());
                reader.expectEnd();
                return checksum;
            }
            case 43: {
                LanMessages$AppState state = new LanMessages$AppState(reader.u8(3));
                reader.expectEnd();
                return state;
            }
            case 44: {
                LanMessages$Vote vote = new LanMessages$Vote(reader.u8(1));
                reader.expectEnd();
                return vote;
            }
            case 45: {
                LanMessages$Turn turn = new LanMessages$Turn(LanData$TurnData.read(reader));
                reader.expectEnd();
                return turn;
            }
            case 46: {
                // The list is read as a count followed by that many three-field entries. Here
                // count gets 24 and 6 as its arguments.
                int count = reader.count(24, 6);
                ArrayList<LanData$LagEntry> list = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    list.add(new LanData$LagEntry(reader.u8(), reader.u8(3), reader.i32(0, Integer.MAX_VALUE)));
                }
                LanMessages$Lag lag = new LanMessages$Lag(list);
                reader.expectEnd();
                return lag;
            }
            case 47: {
                LanMessages$Go go = new LanMessages$Go((byte) 2);
                reader.expectEnd();
                return go;
            }
            case 48: {
                LanMessages$Presence presence = new LanMessages$Presence(reader.u8(), reader.u8(3));
                reader.expectEnd();
                return presence;
            }
            case 49: {
                // A desync report holds a turn, then a list of groups. Each group is a hash
                // followed by its own member count and that many one-byte member ids.
                int turn = reader.i32(0, Integer.MAX_VALUE);
                int count = reader.count(24, 6);
                ArrayList<LanData$ChecksumGroup> list = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    int hash = reader.i32();
                    int memberCount = reader.count(24, 1);
                    int[] members = new int[memberCount];
                    for (int member = 0; member < memberCount; member++) {
                        members[member] = reader.u8();
                    }
                    list.add(new LanData$ChecksumGroup(hash, members));
                }
                LanMessages$Desync desync = new LanMessages$Desync(turn, list);
                reader.expectEnd();
                return desync;
            }
            case 50: {
                LanMessages$HostChanged changed = new LanMessages$HostChanged(reader.u8(),
                        reader.i32(0, Integer.MAX_VALUE));
                reader.expectEnd();
                return changed;
            }
            case 51: {
                LanMessages$GameEnd end = new LanMessages$GameEnd(reader.u8());
                reader.expectEnd();
                return end;
            }
            case 52: {
                // The second field may be -1 as well as any non-negative value.
                LanMessages$Resync resync = new LanMessages$Resync(reader.u8(3), reader.i32(-1, Integer.MAX_VALUE));
                reader.expectEnd();
                return resync;
            }
            case 60: {
                // A rejoin is a full game setup followed by four non-negative ints, read in the
                // order passed to the constructor.
                LanGameSetup setup = LanGameSetup.read(reader);
                LanMessages$Rejoin rejoin = new LanMessages$Rejoin(setup,
                        reader.i32(0, Integer.MAX_VALUE),
                        reader.i32(0, Integer.MAX_VALUE),
                        reader.i32(0, Integer.MAX_VALUE),
                        reader.i32(0, Integer.MAX_VALUE));
                reader.expectEnd();
                return rejoin;
            }
            case 61: {
                LanMessages$CaughtUp up = new LanMessages$CaughtUp(reader.i32(0, Integer.MAX_VALUE), reader.i32());
                reader.expectEnd();
                return up;
            }
            case 62: {
                int turnCount = reader.u16();
                int rawLength = reader.i32(0, 1048576);
                byte[] deflated = reader.bytes(60000);
                // The turn count must be 1..1024, and the inflated size must allow at least 9
                // bytes per turn. For example, 10 turns with rawLength 80 is rejected, since 10 *
                // 9 = 90 > 80. The product is computed as a long.
                if (turnCount == 0 || turnCount > 1024 || turnCount * 9L > rawLength) {
                    throw new LanProtocolException("bad turn block");
                }
                // The buffer is sized by the declared length, which is capped at 1048576 by the
                // read above, never by what the compressed data would expand to.
                byte[] raw = new byte[rawLength];
                Inflater inflater = new Inflater();
                try {
                    inflater.setInput(deflated);
                    int filled;
                    int inflated;
                    // Inflates until the buffer is full or the stream ends. The loop stops early
                    // when no bytes come out and the inflater needs more input or a dictionary,
                    // which happens when the compressed data is truncated.
                    for (filled = 0; filled < rawLength && !inflater.finished(); filled += inflated) {
                        inflated = inflater.inflate(raw, filled, rawLength - filled);
                        if (inflated == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                            break;
                        }
                    }
                    // Both conditions are needed. Filled below rawLength means the data was too
                    // short. A stream that has not finished after filling the buffer means it
                    // holds more than the declared size.
                    if (filled != rawLength || !inflater.finished()) {
                        throw new LanProtocolException("turn block does not match its size");
                    }
                } catch (DataFormatException e) {
                    throw new LanProtocolException("turn block damaged: " + e.getMessage());
                } finally {
                    // Runs on success and on every failure, so the Inflater's native resources are
                    // always released.
                    inflater.end();
                }
                ByteReader rawReader = new ByteReader(raw, 0, rawLength);
                // Capacity is capped at 256 so a large declared count does not preallocate a large
                // list before any turns are parsed.
                ArrayList<LanData$TurnData> list = new ArrayList<>(Math.min(turnCount, 256));
                for (int index = 0; index < turnCount; index++) {
                    LanData$TurnData data = LanData$TurnData.read(rawReader);
                    // Turn numbers must rise by exactly one. For example, 5, 6, 7 is accepted,
                    // while 5, 7 is rejected.
                    if (!list.isEmpty() && data.n != list.get(list.size() - 1).n + 1) {
                        throw new LanProtocolException("turn block is not consecutive");
                    }
                    list.add(data);
                }
                // The inflated bytes must be consumed exactly by turnCount turns. The outer reader
                // is then checked separately at the end.
                rawReader.expectEnd();
                // The block keeps the compressed bytes and the raw length as well as the parsed
                // turns.
                LanMessages$TurnBlock block = new LanMessages$TurnBlock(list, rawLength, deflated);
                reader.expectEnd();
                return block;
            }
            case 70: {
                int protocolVersion = reader.u8();
                byte[] slotToken = reader.fixed(16);
                int applied = reader.i32(-1, Integer.MAX_VALUE);
                // The tail hash is read before the command list but passed last to the
                // constructor, so the wire order and the argument order differ.
                int tailTurnHash = reader.u16();
                int count = reader.count(4096, 7);
                // Preallocation is capped at 64 even though the count may be larger. Each entry is
                // a one-byte value, an int of at least 1, and a payload read with a limit of 2048.
                ArrayList<LanData$CmdEntry> list = new ArrayList<>(Math.min(count, 64));
                for (int index = 0; index < count; index++) {
                    list.add(new LanData$CmdEntry(reader.u8(), reader.i32(1, Integer.MAX_VALUE), reader.bytes(2048)));
                }
                LanMessages$MigrateHello hello = new LanMessages$MigrateHello(protocolVersion, slotToken, applied,
                        list, tailTurnHash);
                reader.expectEnd();
                return hello;
            }
            case 71: {
                LanMessages$MigrateWelcome welcome = new LanMessages$MigrateWelcome(reader.i32(0, Integer.MAX_VALUE));
                reader.expectEnd();
                return welcome;
            }
            case 72: {
                LanMessages$Redirect redirect = new LanMessages$Redirect(reader.name(64), reader.u16());
                reader.expectEnd();
                return redirect;
            }
            case 73: {
                LanMessages$TurnFillRequest request = new LanMessages$TurnFillRequest(
                        reader.i32(0, Integer.MAX_VALUE), reader.i32(0, Integer.MAX_VALUE));
                reader.expectEnd();
                return request;
            }
            case 74: {
                int count = reader.count(4096, 9);
                // Each turn is parsed by LanData$TurnData.read directly from the message body,
                // with no inflating as in type 62. Preallocation is again capped at 64.
                ArrayList<LanData$TurnData> list = new ArrayList<>(Math.min(count, 64));
                for (int index = 0; index < count; index++) {
                    list.add(LanData$TurnData.read(reader));
                }
                LanMessages$TurnFill fill = new LanMessages$TurnFill(list);
                reader.expectEnd();
                return fill;
            }
            default:
                throw new LanProtocolException("unknown message type " + type);
        }
    }

    /**
     * Same routing as info, but it passes true and the exception to the sink path, or calls
     * Log.warn with the "LAN: " prefix when no sink is set.
     */
    public static void warn(final String message, final Exception e) {
        if (sink != null) {
            AndroidLanNetwork.$r8$lambda$dI7HXkofF_gQpIjuq4P_AQLXEfs(true, message, e);
            return;
        }
        Log.warn("LAN: ".concat(message), e);
    }

    public int available() throws IOException {
        return 0;
    }

    public boolean casListeners(final AbstractResolvableFuture future, final AbstractResolvableFuture$Listener expect) {
        // On success, the listeners field is set to TOMBSTONE, not to a caller-supplied value.
        AbstractResolvableFuture$Listener update = AbstractResolvableFuture$Listener.TOMBSTONE;
        // Locking on the future makes the compare and the write one step with respect to every
        // caller that locks the same future, such as casValue and casWaiters.
        synchronized (future) {
            if (future.listeners != expect) {
                return false;
            }
            future.listeners = update;
        }
        return true;
    }

    /**
     * Sets value only if it still holds exactly the expected reference; identity is compared, not
     * equals. Returns false and leaves value unchanged otherwise.
     */
    public boolean casValue(final AbstractResolvableFuture future, final Object expect, final Object value) {
        synchronized (future) {
            if (future.value != expect) {
                return false;
            }
            future.value = value;
        }
        return true;
    }

    /**
     * Replaces the waiter list head only if it is still the expected reference. Callers retry on
     * false.
     */
    public boolean casWaiters(final AbstractResolvableFuture future, final AbstractResolvableFuture$Waiter expect,
            final AbstractResolvableFuture$Waiter update) {
        synchronized (future) {
            if (future.waiters != expect) {
                return false;
            }
            future.waiters = update;
        }
        return true;
    }

    public boolean hasData() {
        return false;
    }

    /**
     * A plain field write with no lock.
     */
    public void putNext(final AbstractResolvableFuture$Waiter waiter, final AbstractResolvableFuture$Waiter next) {
        waiter.next = next;
    }

    /**
     * A plain field write with no lock, like putNext.
     */
    public void putThread(final AbstractResolvableFuture$Waiter waiter, final Thread thread) {
        waiter.thread = thread;
    }

    public int sizeHint() {
        return 0;
    }

    public int state() {
        return 1;
    }

    /**
     * The default type number. encodeDatagram writes this value as the datagram type byte.
     */
    public int type() {
        return 2;
    }

    /**
     * Writes nothing by default.
     */
    public void write(final ByteWriter writer) throws LanProtocolException {
    }

    /**
     * A zero-length read succeeds and returns 0. Any other length throws IllegalStateException.
     */
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        throw new IllegalStateException("Cannot read in this state");
    }
}
