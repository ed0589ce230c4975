package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.zalsalix.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class CGameCacheSync {
    public static final String PREFIX = "\u0001gamecache";
    private static final byte INTEGER = 0;
    private static final byte REAL = 1;
    private static final byte BOOLEAN = 2;
    private static final byte STRING = 3;

    private static final byte UNIT = 4;

    public static final int MAX_DATA_BYTES = 512;
    private static final int CHUNK_CHARS = 400;
    /** Largest encoded value that is sent, and largest chunk count a receiver accepts. */
    private static final int MAX_VALUE_CHARS = 16384;

    private CGameCacheSync() {
    }

    public static boolean isCacheSync(final String key) {
        return PREFIX.equals(key);
    }

    public static List<String> integer(final CGameCache cache, final String group, final String label) {
        final Integer value = cache == null ? null : cache.getInteger(group, label);
        if (value == null) {
            return new ArrayList<>();
        }
        return encode(INTEGER, cache, group, label, out -> out.writeInt(value));
    }

    public static List<String> real(final CGameCache cache, final String group, final String label) {
        final Float value = cache == null ? null : cache.getReal(group, label);
        if (value == null) {
            return new ArrayList<>();
        }
        return encode(REAL, cache, group, label, out -> out.writeFloat(value));
    }

    public static List<String> bool(final CGameCache cache, final String group, final String label) {
        final Boolean value = cache == null ? null : cache.getBoolean(group, label);
        if (value == null) {
            return new ArrayList<>();
        }
        return encode(BOOLEAN, cache, group, label, out -> out.writeBoolean(value));
    }

    public static List<String> string(final CGameCache cache, final String group, final String label) {
        final String value = cache == null ? null : cache.getString(group, label);
        if (value == null) {
            return new ArrayList<>();
        }
        return encode(STRING, cache, group, label, out -> out.writeUTF(value));
    }

    public static List<String> unit(final CGameCache cache, final String group, final String label) {
        final CStoredUnit value = cache == null ? null : cache.getUnit(group, label);
        if (value == null) {
            return new ArrayList<>();
        }
        return encode(UNIT, cache, group, label, out -> value.write(out));
    }

    private static List<String> encode(final byte action, final CGameCache cache, final String group, final String label,
            final ValueWriter value) {
        final List<String> chunks = new ArrayList<>();
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(action);
            out.writeUTF(cache.getFileName());
            out.writeUTF(group == null ? "" : group);
            out.writeUTF(label == null ? "" : label);
            value.write(out);
            final String encoded = Base64.getEncoder().withoutPadding().encodeToString(bytes.toByteArray());
            // Over-budget values are dropped entirely rather than sent in part.
            if (encoded.length() > MAX_VALUE_CHARS) {
                return chunks;
            }
            final int total = (encoded.length() + CHUNK_CHARS - 1) / CHUNK_CHARS;
            for (int index = 0; index < total; index++) {
                chunks.add(index + "/" + total + "|" + encoded.substring(index * CHUNK_CHARS,
                        Math.min(encoded.length(), (index + 1) * CHUNK_CHARS)));
            }
        } catch (final IOException e) {
            Log.error(e);
            return new ArrayList<>();
        } catch (final RuntimeException e) {
            Log.error(e);
            chunks.clear();
        }
        return chunks;
    }

    private static void apply(final String wire) throws IOException {
        final DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(wire.getBytes(StandardCharsets.US_ASCII))));
        final byte action = in.readByte();
        final CGameCache cache = new CGameCache(in.readUTF());
        final String group = in.readUTF();
        final String label = in.readUTF();
        switch (action) {
        case INTEGER -> cache.storeInteger(group, label, in.readInt());
        case REAL -> cache.storeReal(group, label, in.readFloat());
        case BOOLEAN -> cache.storeBoolean(group, label, in.readBoolean());
        case STRING -> cache.storeString(group, label, in.readUTF());
        case UNIT -> cache.storeUnit(group, label, CStoredUnit.read(in));
        default -> {
        }
        }
    }

    public static final class Receiver {
        private final StringBuilder value = new StringBuilder();
        private int next;

        public void accept(final String chunk) {
            try {
                final int separator = chunk.indexOf('|');
                final int slash = chunk.indexOf('/');
                if (slash < 0 || separator < slash) {
                    reset();
                    return;
                }
                final int index = Integer.parseInt(chunk.substring(0, slash));
                final int total = Integer.parseInt(chunk.substring(slash + 1, separator));
                // Index 0 always starts a new value; any chunk out of sequence discards
                // the partially received value.
                if (index == 0) {
                    reset();
                }
                if (index != next || total <= index || total > MAX_VALUE_CHARS) {
                    reset();
                    return;
                }
                value.append(chunk, separator + 1, chunk.length());
                next++;
                if (next == total) {
                    final String completed = value.toString();
                    reset();
                    apply(completed);
                }
            } catch (IOException | RuntimeException invalid) {
                reset();
                Log.error(invalid);
            }
        }

        private void reset() {
            value.setLength(0);
            next = 0;
        }
    }

    interface ValueWriter {
        void write(DataOutputStream stream) throws IOException;
    }
}
