/*
 * Parses a campaign header from a little-endian byte array into fields and two read-only lists.
 * The constructor reads a fixed sequence of ints, floats, NUL-terminated UTF-8 strings and four
 * colour bytes. It then calls readLists at successive 4-byte offsets until the button and map
 * lists consume the data exactly, and readLists sets the lists only when it succeeds. Every
 * failure escapes through sneakyThrow, so an undeclared IOException can reach callers. Getters
 * expose the parsed values, and Button holds one entry of the button list.
 */
package com.normerel.zalsalix.parsers.w3x.w3f;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main header of a campaign.
 */
public final class War3CampaignW3f {
    /**
     * Button flag: the button is visible from the start.
     */
    public static final int BUTTON_VISIBLE = 1;
    /**
     * Campaign flag: the campaign is meant for the expansion.
     */
    public static final int FLAG_EXPANSION = 2;
    /**
     * Campaign flag: the difficulty of this campaign is variable.
     */
    public static final int FLAG_VARIABLE_DIFFICULTY = 1;

    /**
     * The maximum number of additional 4-byte fields skipped while searching for
     * the mission lists.
     */
    private static final int MAX_LATER_FIELDS = 0x10;

    private String name;
    private String difficulty;
    private String author;
    private String description;
    private int flags;
    private int backgroundIndex;
    private String backgroundModel;
    private String previewImage;
    private int ambientSoundIndex;
    private String ambientSound;

    private int fogStyle;
    private float fogStart;
    private float fogEnd;
    private float fogDensity;
    /**
     * Four entries, each in 0..255 because it is read from an unsigned byte.
     */
    private final int[] fogColor = new int[4];

    private int interfaceRace;
    /**
     * Stays the shared empty list until a successful readLists call replaces it.
     */
    private List<Button> buttons = Collections.emptyList();
    private List<String> maps = Collections.emptyList();

    private int version;
    private int campaignVersion;
    private int editorVersion;

    /**
     * Parses campaign information.
     *
     * @param data the bytes that contain campaign information.
     */
    public War3CampaignW3f(final byte[] data) {
        // The outer catch takes every throwable, including the IOExceptions below, and rethrows it
        // unchecked, so callers can receive an IOException this constructor does not declare.
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            try {
                // Read the first fields.
                this.version = buffer.getInt();
                this.campaignVersion = buffer.getInt();
                this.editorVersion = buffer.getInt();
                this.name = string(buffer);
                this.difficulty = string(buffer);
                this.author = string(buffer);
                this.description = string(buffer);
                this.flags = buffer.getInt();
                this.backgroundIndex = buffer.getInt();
                this.backgroundModel = string(buffer);
                this.previewImage = string(buffer);
                this.ambientSoundIndex = buffer.getInt();
                this.ambientSound = string(buffer);
                this.fogStyle = buffer.getInt();
                this.fogStart = buffer.getFloat();
                this.fogEnd = buffer.getFloat();
                this.fogDensity = buffer.getFloat();
                for (int i = 0; i < this.fogColor.length; ++i) {
                    // Masking turns the signed byte into 0..255, so byte -1 is stored as 255.
                    this.fogColor[i] = buffer.get() & 0xFF;
                }
                this.interfaceRace = buffer.getInt();
            } catch (final BufferUnderflowException exception) {
                // string() also underflows when a terminator is missing, so a truncated header and
                // an unterminated string both end up here.
                throw new IOException("The campaign information ends too early", exception);
            }

            // The mission lists may be preceded by a varying number of additional
            // 4-byte fields, so each offset is tried until the lists can be read
            // up to the end of the data.
            boolean found = false;
            final int position = buffer.position();
            // toSkip counts 4-byte fields, so position 120 with toSkip 3 tries offset 132. At most
            // 17 offsets (0..16) are tried, and none past the end of the data. An offset equal to
            // data.length is still tried; there readLists underflows and returns false.
            for (int toSkip = 0; !found && toSkip <= MAX_LATER_FIELDS && (toSkip << 2) + position <= data.length; ++toSkip) {
                final int currentToSkip = toSkip;
                // readLists wraps its own buffer, so a failed attempt leaves no position or field
                // changes behind.
                found = readLists(data, (currentToSkip << 2) + position);
            }
            if (!found) {
                throw new IOException("The campaign's mission list cannot be read (format " + this.version + ')');
            }
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Reads the button count and buttons, then the map count and maps, from the given offset. It
     * returns false on a bad count, truncation or trailing bytes, and the caller then moves on to
     * the next offset.
     */
    private boolean readLists(final byte[] data, final int position) {
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(position);
        try {
            // Retrieve the button definitions.
            int nButtons = buffer.getInt();
            // Each button needs at least 7 bytes (an int plus three terminators), so a count above
            // the remaining bytes cannot fit. The check also stops a garbage count from sizing a
            // huge ArrayList.
            if (nButtons < 0 || nButtons > buffer.remaining()) {
                return false;
            }
            final List<Button> buttons = new ArrayList<>(nButtons);
            while (nButtons-- > 0) {
                buttons.add(new Button(buffer.getInt(), string(buffer), string(buffer), string(buffer)));
            }

            // Retrieve the custom map paths.
            int mapCount = buffer.getInt();
            if (mapCount < 0 || mapCount > buffer.remaining()) {
                return false;
            }
            final List<String> maps = new ArrayList<>(mapCount);
            while (mapCount-- > 0) {
                // Each map entry is two strings; the first is read only to skip it.
                string(buffer);
                maps.add(string(buffer));
            }

            // Ensure we have reached the end of the array buffer.
            if (buffer.hasRemaining()) {
                return false;
            }

            // Fields are assigned only here, after every check has passed.
            this.buttons = Collections.unmodifiableList(buttons);
            this.maps = Collections.unmodifiableList(maps);
            return true;
        } catch (final BufferUnderflowException | IllegalArgumentException exception) {
            // An exception here only means the lists do not parse from this offset, so it becomes
            // a plain false.
            return false;
        }
    }

    /**
     * Reads bytes until the NUL and decodes the bytes before it as UTF-8, leaving the position
     * just after the terminator. For 'A','B',0 starting at 10, the position ends at 13 and the
     * length is 13-1-10 = 2. It indexes buffer.array() with the buffer's own positions, which
     * match because the buffer wraps the whole array from index 0.
     */
    private static String string(final ByteBuffer buffer) {
        final int start = buffer.position();
        for (int i = start; buffer.get() != '\0'; ++i) {
            // Nothing to do here.
        }
        return new String(buffer.array(), start, buffer.position() - 1 - start, StandardCharsets.UTF_8);
    }

    public String getAmbientSound() {
        return this.ambientSound;
    }

    public int getAmbientSoundIndex() {
        return this.ambientSoundIndex;
    }

    public String getAuthor() {
        return this.author;
    }

    public int getBackgroundIndex() {
        return this.backgroundIndex;
    }

    public String getBackgroundModel() {
        return this.backgroundModel;
    }

    public List<Button> getButtons() {
        return this.buttons;
    }

    public int getCampaignVersion() {
        return this.campaignVersion;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDifficulty() {
        return this.difficulty;
    }

    public int getEditorVersion() {
        return this.editorVersion;
    }

    public int getFlags() {
        return this.flags;
    }

    public int[] getFogColor() {
        // Returns a copy, so callers cannot change the stored colour.
        return this.fogColor.clone();
    }

    public float getFogDensity() {
        return this.fogDensity;
    }

    public float getFogEnd() {
        return this.fogEnd;
    }

    public float getFogStart() {
        return this.fogStart;
    }

    public int getFogStyle() {
        return this.fogStyle;
    }

    public int getInterfaceRace() {
        return this.interfaceRace;
    }

    public List<String> getMaps() {
        return this.maps;
    }

    public String getName() {
        return this.name;
    }

    public String getPreviewImage() {
        return this.previewImage;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isExpansion() {
        // Tests bit value 2 of the campaign flags.
        return (this.flags & FLAG_EXPANSION) != 0;
    }

    public boolean isVariableDifficulty() {
        return (this.flags & FLAG_VARIABLE_DIFFICULTY) != 0;
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased and not checked, so the original throwable is thrown unchanged.
        // The RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Immutable entry for one button, built by readLists from an int followed by three strings in
     * the order chapter, title, map path.
     */
    public static final class Button {
        private final int flags;
        private final String chapter;
        private final String title;
        private final String mapPath;

        public Button(final int flags, final String chapter, final String title, final String mapPath) {
            this.flags = flags;
            this.chapter = chapter;
            this.title = title;
            this.mapPath = mapPath;
        }

        /**
         * Gets the title of the chapter represented by this button.
         *
         * @return the chapter title.
         */
        public String getChapter() {
            return this.chapter;
        }

        public int getFlags() {
            return this.flags;
        }

        /**
         * Gets the path to this scenario.
         *
         * @return the scenario path.
         */
        public String getMapPath() {
            return this.mapPath;
        }

        public String getTitle() {
            return this.title;
        }

        public boolean isVisibleFromStart() {
            // Tests bit value 1 of this button's flags.
            return (this.flags & BUTTON_VISIBLE) != 0;
        }
    }
}
