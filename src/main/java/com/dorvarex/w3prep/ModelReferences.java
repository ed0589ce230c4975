package com.dorvarex.w3prep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the paths a binary MDX model (MDLX) references: the textures of its TEXS section and the
 * paths of its PREM emitters.
 */
public final class ModelReferences {

    private static final int PATH_SIZE = 260;
    /**
     * 4 + 260 + 4 = 268 bytes per texture record.
     */
    private static final int TEXTURE_SIZE = 4 + PATH_SIZE + 4;
    /** Bytes between the end of an emitter's sized block and its path. */
    private static final int EMITTER_FIELDS = 16;

    private ModelReferences() {
    }

    /** Adds the zero-terminated path of at most {@code PATH_SIZE} bytes at {@code offset}, once. */
    private static void addPath(List<String> paths, byte[] data, int offset) {
        int end = 0;
        // The loop stops after PATH_SIZE bytes even without a terminator. Callers first check that
        // the whole path field lies within its section.
        while (end < PATH_SIZE && data[offset + end] != 0) {
            end++;
        }
        String path = new String(data, offset, end, StandardCharsets.UTF_8).trim();
        if (!path.isEmpty() && !paths.contains(path)) {
            paths.add(path);
        }
    }

    /** Every path the model references; empty for a non-model or one without references. */
    public static List<String> of(byte[] model) {
        List<String> paths = new ArrayList<>();
        if (model.length < 4 || model[0] != 'M' || model[1] != 'D' || model[2] != 'L' || model[3] != 'X') {
            return paths;
        }
        ByteBuffer buffer = ByteBuffer.wrap(model).order(ByteOrder.LITTLE_ENDIAN);
        int position = 4;
        while (position + 8 <= model.length) {
            String tag = new String(model, position, 4, StandardCharsets.US_ASCII);
            // The size is read unsigned so that values above 2^31 do not turn negative, and it is
            // added as a long so the bound check cannot overflow.
            long size = buffer.getInt(position + 4) & 0xFFFFFFFFL;
            int next = position + 8;
            if (next + size > model.length) {
                break;
            }
            int sectionEnd = (int) (next + size);
            if (tag.equals("TEXS")) {
                for (int offset = next; offset + TEXTURE_SIZE <= sectionEnd; offset += TEXTURE_SIZE) {
                    // A fixed-size record: four bytes, the path string, four more bytes.
                    addPath(paths, model, offset + 4);
                }
            } else if (tag.equals("PREM")) {
                // Each record starts with its inclusive size; the path lies EMITTER_FIELDS bytes past
                // the block sized by the second field.
                int record = next;
                while (record + 8 <= sectionEnd) {
                    long inclusive = buffer.getInt(record) & 0xFFFFFFFFL;
                    long nameSize = buffer.getInt(record + 4) & 0xFFFFFFFFL;
                    // Computed as a long, so a huge name size fails the bound check below instead
                    // of wrapping.
                    long id = record + 4 + nameSize + EMITTER_FIELDS;
                    // An inclusive size below 8 is rejected; a zero size would never advance the
                    // record.
                    if (inclusive < 8 || record + inclusive > sectionEnd || id + PATH_SIZE > sectionEnd) {
                        break;
                    }
                    addPath(paths, model, (int) id);
                    record += inclusive;
                }
            }
            position = sectionEnd;
        }
        return paths;
    }
}
