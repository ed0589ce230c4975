/*
 * Computes CRC-32 checksums of a simulation by rendering units, players, items, destructables,
 * projectiles, timers, random state, handle allocation, pathing queues and Jass/AI globals as text
 * lines, then joining per-segment CRCs by CRC combination into one value per category and a total.
 * Static methods, set up from system properties or configure, append a summary line every INTERVAL
 * ticks to a log file and can write per-line detail files; Sliced spreads one checksum over up to
 * PHASES consecutive ticks. Per-simulation GameLines caches let unchanged unit rows, destructable
 * blocks and global blocks reuse stored CRCs instead of being rendered again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.GlobalScopeAssignable;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.interpreter.ast.value.ArrayJassValue;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.zalsalix.parsers.jass.JassAIEnvironment;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing.CPathfindingProcessor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Per-tick checksum of a {@link CSimulation}.
 * <p>
 * Enable from the command line with {@code -Dzalsalix.checksum=file}, which
 * appends a line of checksums every {@link #INTERVAL} ticks to that file.
 * {@code -Dzalsalix.checksum.detail} may list ticks (such as {@code 100,200-220})
 * whose hashed lines are written to separate detail files.
 */
public final class SimulationChecksum {
    /**
     * Read once when the class loads; configure falls back to these values whenever it is given an
     * empty or null argument.
     */
    private static final String COMMAND_LINE_FILE = System.getProperty("zalsalix.checksum");
    private static final String COMMAND_LINE_DETAIL = System.getProperty("zalsalix.checksum.detail");
    /**
     * Property names that configure sets or clears, so the settings in force can be read back as
     * system properties.
     */
    public static final String PROPERTY = "zalsalix.checksum";
    public static final String DETAIL_PROPERTY = "zalsalix.checksum.detail";
    /**
     * record writes a summary only on ticks divisible by this, for example 0, 20 and 40, plus the
     * tick that follows gameEnded.
     */
    public static final int INTERVAL = 20;

    // Number of phases a sliced checksum is split into.
    static final int PHASES = 23;
    /**
     * Phases 0 to 6 hash fixed parts and phases 7 to 14 hash AI scopes, two phases for each of the
     * AI_GROUPS groups, so 7 + 4 * 2 = 15; the UNIT_CHUNKS unit phases 15 to 22 bring the total to
     * PHASES.
     */
    static final int NON_UNIT_PHASES = 15;
    static final int UNIT_CHUNKS = 8;
    static final int AI_GROUPS = 4;
    /**
     * Destructables and runs of non-array globals are cached in blocks of at most this many rows,
     * so one changed row re-renders only its block.
     */
    private static final int BLOCK = 64;

    /**
     * The order of these names matches the index constants below; summary prints each category's
     * CRC under its name, and detail lines are labelled with it.
     */
    private static final String[] CATEGORIES = { "units", "order", "players", "items", "destructables", "projectiles",
            "timers", "random", "handles", "pathing", "jass", "ai", "tick" };
    private static final int UNIT = 0;
    private static final int ORDER = 1;
    private static final int PLAYER = 2;
    private static final int ITEM = 3;
    private static final int DESTRUCTABLE = 4;
    private static final int PROJECTILE = 5;
    private static final int TIMER = 6;
    private static final int RANDOM = 7;
    private static final int HANDLES = 8;
    private static final int PATHING = 9;
    private static final int JASS = 10;
    private static final int AI = 11;
    private static final int TICK = 12;

    /**
     * fileName, enabled and detailTicks start from the command-line properties; configure replaces
     * all three, and the writer fields below are changed only while the class lock is held.
     */
    private static String fileName = COMMAND_LINE_FILE;
    private static boolean enabled = notEmpty(COMMAND_LINE_FILE);
    private static Set<Integer> detailTicks = parseTicks(COMMAND_LINE_DETAIL);
    /**
     * Caches for each simulation, locked on the map itself rather than on the class; an entry is
     * created on first use and dropped by gameClosed.
     */
    private static final Map<CSimulation, GameLines> GAME_LINES = new HashMap<>();
    private static Writer writer;
    private static CSimulation current;
    /**
     * Set by gameEnded so the next record writes an end marker and a summary for that tick even
     * when it is not a multiple of INTERVAL.
     */
    private static CSimulation ended;
    /**
     * Name of the file opened by startGame in this run; a later game writing to the same existing
     * file appends instead of truncating it.
     */
    private static String startedFile;
    /**
     * Number of game sections in the current file; it numbers the "# game" headers and, from the
     * second game on, the detail file names.
     */
    private static int games;
    private static boolean shutdownHook;

    /**
     * Multiplies two polynomials over GF(2) modulo the CRC-32 polynomial, with the bit order
     * reflected as in the CRC itself: bit 31 is x^0 and bit 0 is x^31. For each set term of first,
     * from x^0 upwards, the current multiple of second is added by XOR, and the loop stops once no
     * higher term of first is left.
     */
    private static int multiplyModP(int first, int second) {
        int product = 0;
        for (int bit = Integer.MIN_VALUE;; bit >>>= 1) {
            if ((first & bit) != 0) {
                product ^= second;
                if (((bit - 1) & first) == 0) {
                    return product;
                }
            }
            // Multiplies second by x: a right shift raises every term by one, and an x^31 term
            // shifted out is reduced by folding in the polynomial.
            int feedback = second & 1;
            second >>>= 1;
            if (feedback != 0) {
                second ^= 0xEDB88320;
            }
        }
    }

    private static final int POLYNOMIAL = 0xEDB88320;
    /**
     * Entry n holds x^(2^n) modulo the polynomial, filled by repeated squaring in the static
     * block; crcShift builds any byte-length operator from products of these.
     */
    private static final int[] X_POWER_2N = new int[32];

    /**
     * Combines the CRC of a prefix with the CRC of the segment that follows it,
     * given the shift operator for that segment's length.
     */
    public static int combine(int left, int right, int shift) {
        // Gives the CRC of the two segments joined: the prefix CRC is shifted past the segment's
        // length and XORed with the segment CRC. For example CRC("ab") = combine(CRC("a"),
        // CRC("b"), crcShift(1)); with a zero prefix the result is just right, which is why
        // per-category CRCs can start at zero.
        return multiplyModP(shift, left) ^ right;
    }

    /**
     * Table-driven standard CRC-32 (start 0xFFFFFFFF, reflected polynomial, final complement),
     * giving the same value as java.util.zip.CRC32 for the first length bytes, so rows hashed here
     * combine correctly with segments hashed by CRC32.
     */
    public static int crc32(byte[] bytes, int length) {
        int crc = 0xFFFFFFFF;
        for (int index = 0; index < length; index++) {
            // The byte is sign-extended when XORed into crc, but the & 0xFF keeps only its low
            // eight bits as the table index.
            crc = (crc >>> 8) ^ CRC_TABLE[(crc ^ bytes[index]) & 0xFF];
        }
        return ~crc;
    }

    private static final int[] CRC_TABLE = new int[256];
    static {
        // Builds the byte table: each entry is its index pushed through eight bit steps of the CRC
        // register, reducing by the polynomial whenever a set bit is shifted out.
        for (int bit = 0; bit < 256; bit++) {
            int value = bit;
            for (int index = 0; index < 8; index++) {
                int feedback = value & 1;
                value >>>= 1;
                if (feedback != 0) {
                    value ^= POLYNOMIAL;
                }
            }
            CRC_TABLE[bit] = value;
        }

        // Each squaring doubles the exponent, so index 1 holds x^2, index 3 holds x^8 (one byte)
        // and index n holds x^(2^n).
        int power = 0x40000000; // x^1, the shift for one zero bit.
        X_POWER_2N[0] = power;
        for (int index = 1; index < X_POWER_2N.length; index++) {
            power = multiplyModP(power, power);
            X_POWER_2N[index] = power;
        }
    }

    /**
     * Hashes every part in one pass with no file output and returns the combined total; IO
     * failures from the serialising of random state are rethrown unchecked.
     */
    public static int compute(CSimulation simulation) {
        SimulationChecksum checksum = new SimulationChecksum();
        try {
            checksum.hash(simulation);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return checksum.total;
    }

    /**
     * Returns x^(8 * bytes) modulo the polynomial, the operator combine needs for a segment of
     * that many bytes. Each set bit k of bytes multiplies in X_POWER_2N[3 + k], that is x^(8 *
     * 2^k); for 3 bytes, bits 0 and 1 give x^8 * x^16 = x^24. Zero bytes returns x^0, which leaves
     * a CRC unchanged.
     */
    public static int crcShift(long bytes) {
        int result = 0x80000000;
        int bit = 3; // x^8, the shift for one byte.
        long value = bytes;
        while (value != 0) {
            if ((value & 1) != 0) {
                // The mask keeps the index inside the 32-entry table for lengths with high bits
                // set.
                result = multiplyModP(X_POWER_2N[bit & 31], result);
            }
            value >>>= 1;
            bit++;
        }
        return result;
    }

    /**
     * Non-empty arguments are unquoted and win over the command-line values; the result is
     * mirrored into the system properties and then applied under the class lock, closing an open
     * writer when the file changes.
     */
    public static void configure(String file, String details) {
        String configuredFile = notEmpty(file) ? unquote(file) : COMMAND_LINE_FILE;
        String configuredDetail = notEmpty(details) ? unquote(details) : COMMAND_LINE_DETAIL;
        if (notEmpty(configuredFile)) {
            System.setProperty(PROPERTY, configuredFile);
        }
        else {
            System.clearProperty(PROPERTY);
        }
        if (notEmpty(configuredDetail)) {
            System.setProperty(DETAIL_PROPERTY, configuredDetail);
        }
        else {
            System.clearProperty(DETAIL_PROPERTY);
        }
        synchronized (SimulationChecksum.class) {
            // String.valueOf turns a null file into "null", so disabling output with an open
            // writer still compares unequal and closes it.
            if ((writer != null) && !String.valueOf(configuredFile).equals(fileName)) {
                close();
            }
            fileName = configuredFile;
            detailTicks = parseTicks(configuredDetail);
            enabled = notEmpty(configuredFile);
        }
    }

    /**
     * Whitespace-only text and a pair of empty quotes count as empty, so they disable output just
     * like null.
     */
    private static boolean notEmpty(String value) {
        return (value != null) && !unquote(value).isEmpty();
    }

    /**
     * enabled is read without the lock as a cheap check on every step; record itself is
     * synchronized.
     */
    public static void afterStep(CSimulation simulation) {
        if (enabled) {
            record(simulation);
        }
    }

    /**
     * When this simulation owns the open writer, a pending end is recorded before closing so the
     * end marker and final summary reach the file; its caches are dropped in every case.
     */
    public static synchronized void gameClosed(CSimulation simulation) {
        if ((writer != null) && (current == simulation)) {
            if (ended == simulation) {
                record(simulation);
            }
            close();
        }
        if (ended == simulation) {
            ended = null;
        }
        synchronized (GAME_LINES) {
            GAME_LINES.remove(simulation);
        }
    }

    /**
     * Only marks the simulation currently being written; the next record for it, from afterStep or
     * gameClosed, writes the end marker.
     */
    public static synchronized void gameEnded(CSimulation simulation) {
        if (enabled && (writer != null) && (current == simulation)) {
            ended = simulation;
        }
    }

    /**
     * Returns the cache holder for a simulation, creating it on first use under the map's lock.
     */
    private static GameLines gameLines(CSimulation simulation) {
        synchronized (GAME_LINES) {
            return GAME_LINES.computeIfAbsent(simulation, key -> new GameLines());
        }
    }

    /**
     * Switching to another simulation, or writing after a close, starts a new game section first,
     * so alternating simulations each get a fresh "# game" header. Any IO failure logs the error
     * and turns recording off until configure enables it again.
     */
    private static synchronized void record(CSimulation simulation) {
        try {
            int tick = simulation.getGameTurnTick();
            if ((simulation != current) || (writer == null)) {
                startGame(simulation, tick);
            }
            boolean gameEnded = ended == simulation;
            if (gameEnded) {
                ended = null;
                writer.write("# end tick " + tick + "\n");
            }
            // Ticks between intervals produce nothing unless the game just ended, in which case
            // the end tick gets a summary too.
            if ((tick % INTERVAL != 0) && !gameEnded) {
                return;
            }
            SimulationChecksum checksum = new SimulationChecksum();
            // A listed tick also writes each hashed line with its own CRC to a file such as
            // sum.txt.detail-200.txt, or sum.txt.detail-2-200.txt for the second game in the same
            // file.
            if (detailTicks.contains(tick)) {
                File detail = new File(
                        fileName + ".detail-" + (games > 1 ? games + "-" : "") + tick + ".txt");
                checksum.detail = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(detail), StandardCharsets.UTF_8));
            }
            try {
                checksum.hash(simulation);
            }
            finally {
                if (checksum.detail != null) {
                    checksum.detail.close();
                }
            }
            writer.write(checksum.summary(tick));
            writer.flush();
        }
        catch (IOException e) {
            enabled = false;
            Log.error(e);
        }
    }

    /**
     * Closes any previous writer, creates missing parent directories and opens the file; the first
     * game of a run truncates it, later games writing to the same existing file append.
     */
    private static void startGame(CSimulation simulation, int tick) throws IOException {
        if (writer != null) {
            close();
        }
        File file = new File(fileName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Keep appending when the file started earlier in this run is reopened.
        boolean append = fileName.equals(startedFile) && file.isFile();
        // A truncated or new file starts its game numbering again at one.
        if (!append) {
            games = 0;
        }
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append),
                StandardCharsets.UTF_8));
        startedFile = fileName;
        // The hook is registered once per run and closes whatever writer is open when the JVM
        // exits.
        if (!shutdownHook) {
            shutdownHook = true;
            Runtime.getRuntime()
                    .addShutdownHook(new Thread(SimulationChecksum::closeAtExit, "checksum close"));
        }
        current = simulation;
        // games is incremented before writing, so the first header reads "# game 1 tick T".
        writer.write("# game " + ++games + " tick " + tick + "\n");
        writer.flush();
    }

    /**
     * Runs on the shutdown hook thread and takes the class lock so it cannot close the writer in
     * the middle of a record.
     */
    private static synchronized void closeAtExit() {
        if (writer != null) {
            close();
        }
    }

    /**
     * Not synchronized itself; every caller already holds the class lock. Clearing current makes
     * the next record start a new game section.
     */
    private static void close() {
        try {
            writer.close();
        }
        catch (IOException e) {
            Log.error(e);
        }
        writer = null;
        current = null;
    }

    /**
     * Trims and removes one pair of surrounding double quotes, so "\"out.txt\"" becomes out.txt; a
     * lone quote character is kept because the length must be at least two.
     */
    private static String unquote(String value) {
        String result = value.trim();
        return (result.length() >= 2) && result.startsWith("\"") && result.endsWith("\"")
                ? result.substring(1, result.length() - 1)
                : result;
    }

    /**
     * Parses ticks separated by commas, semicolons or spaces; "100,200-220" gives 100 and 200 to
     * 220 inclusive. A range whose end is below its start adds nothing, and a part that is not a
     * number throws NumberFormatException.
     */
    private static Set<Integer> parseTicks(String value) {
        Set<Integer> result = new HashSet<>();
        if (!notEmpty(value)) {
            return result;
        }
        String text = unquote(value);
        for (String part : text.split("[,; ]+")) {
            // The dash is searched from the second character, so a leading minus such as "-5" is
            // read as a negative tick rather than a range.
            int dash = part.indexOf('-', 1);
            if (dash > 0) {
                int from = Integer.parseInt(part.substring(0, dash));
                int to = Integer.parseInt(part.substring(dash + 1));
                for (int tick = from; tick <= to; tick++) {
                    result.add(tick);
                }
            }
            else if (!part.isEmpty()) {
                result.add(Integer.parseInt(part));
            }
        }
        return result;
    }

    /**
     * Zero-pads to eight lowercase hex digits, so 0x1a2b prints as 00001a2b and negative values
     * keep all eight digits.
     */
    private static String hex(int value) {
        String result = Integer.toHexString(value);
        return "00000000".substring(result.length()) + result;
    }

    public static ChecksumSteps sliced(int interval) {
        return new Sliced(interval);
    }

    /**
     * Spreads one checksum over consecutive ticks starting at each multiple of interval, running a
     * contiguous share of the PHASES phases per tick; afterStep must be called on every tick for a
     * checksum to finish.
     */
    static final class Sliced implements ChecksumSteps {
        private final int interval;
        private final int slices;
        private SimulationChecksum checksum;
        private int lastTick = -1;
        private boolean lastFinished;
        private int startTick = -1;
        private int next;
        private int value;
        private int finishedStart;

        public Sliced(int interval) {
            this.interval = interval;
            // Using no more slices than interval ticks lets every slice finish before the next
            // multiple of interval starts a new checksum; interval 1 runs all 23 phases on one
            // tick.
            this.slices = Math.max(1, Math.min(interval, PHASES));
        }

        @Override
        public boolean afterStep(CSimulation simulation) {
            int tick = simulation.getGameTurnTick();
            // A repeated call for the same tick returns the earlier result without advancing the
            // slices.
            if (tick == lastTick) {
                return lastFinished;
            }
            lastTick = tick;
            lastFinished = false;
            // A multiple of interval always discards any unfinished checksum and starts a new one
            // with slice 0 on this tick.
            if ((tick % interval) == 0) {
                checksum = new SimulationChecksum();
                startTick = tick;
                next = 0;
            }
            if ((checksum != null) && (tick == startTick + next)) {
                try {
                    // Slice n covers phases n * 23 / slices up to (n + 1) * 23 / slices; with 20
                    // slices, slice 0 runs phase 0 and slice 19 runs phases 21 and 22, so every
                    // phase runs once and in order.
                    int from = next * PHASES / slices;
                    int to = (next + 1) * PHASES / slices;
                    for (int phase = from; phase < to; phase++) {
                        checksum.hashPhase(simulation, phase);
                    }
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                next++;
                // After the last slice the total and its start tick are published, and value and
                // startTick keep them until another checksum finishes.
                if (next == slices) {
                    value = checksum.total;
                    finishedStart = startTick;
                    checksum = null;
                    lastFinished = true;
                }
                return lastFinished;
            }
            // Reached when no checksum is running or a tick was skipped; the partial checksum is
            // dropped and nothing is published until the next multiple of interval.
            checksum = null;
            return false;
        }

        @Override
        public int startTick() {
            return finishedStart;
        }

        @Override
        public int value() {
            return value;
        }
    }

    /**
     * Category that update batches the current line under and that a reused block's CRC is added
     * to.
     */
    private int category;
    /**
     * While set, the builder methods record tagged ints into fingerprintValues instead of
     * appending text; hashRow sets it around each cached row.
     */
    private boolean fingerprint;
    private int fingerprintLength;
    /**
     * Tag-and-operand ints for the row being fingerprinted; the layout of each tag is fixed by
     * write.
     */
    private int[] fingerprintValues = new int[256];
    /**
     * Interns strings for the fingerprint so that names and text values compare as ints.
     */
    private RowCache fingerprintStrings;
    private final CRC32 segment = new CRC32();
    /**
     * Category of the bytes waiting in pending, or -1 before any line has been added.
     */
    private int pendingCategory = -1;
    private int pendingLength;
    /**
     * Consecutive lines of one category are gathered here, 64 KiB at most, and hashed as a single
     * segment by flush.
     */
    private final byte[] pending = new byte[1 << 16];
    /**
     * Per-category CRCs, indexed like CATEGORIES, each covering that category's bytes in hashing
     * order.
     */
    final int[] crcs = new int[CATEGORIES.length];
    /**
     * CRC of every hashed byte in hashing order, across all categories; pending bytes count only
     * after flush.
     */
    int total;
    /**
     * While a block is being rendered, every added segment is also combined into capturedCrc and
     * capturedLength so Blocks can store and later replay the block.
     */
    private boolean capturing;
    private int capturedCrc;
    private long capturedLength;
    /**
     * Open only for detail ticks; when set, each line is also written to it in readable form, and
     * the unit and destructable caches are bypassed.
     */
    private Writer detail;
    /**
     * The exact text that is hashed; start clears it for each new line.
     */
    private final StringBuilder line = new StringBuilder(256);
    private final ByteArrayOutputStream randomBytes = new ByteArrayOutputStream(256);
    private byte[] bytes = new byte[256];
    /**
     * Bytes of the line last encoded, either the reusable bytes buffer or a fresh UTF-8 array for
     * non-ASCII text.
     */
    private byte[] encoded;
    /**
     * Detail-only text for the same line, with floats and reals printed in decimal beside their
     * hex bits.
     */
    private final StringBuilder readable = new StringBuilder();
    /**
     * Carried from unit chunk 0 to the later chunks of a sliced checksum and cleared after the
     * last one.
     */
    private CUnit[] sliceUnits;
    private RowEmitter sliceEmitter;
    private RowCache sliceRows;
    private boolean sliceRowsKept;

    /**
     * In fingerprint mode only the interned id is recorded; write later turns it back into the
     * same "key=" text.
     */
    public SimulationChecksum name(String key) {
        if (fingerprint) {
            take(FP_NAME_STRING, fingerprintStrings.id(key));
            return this;
        }
        line.append(key).append('=');
        if (detail != null) {
            readable.append(key).append('=');
        }
        return this;
    }

    private SimulationChecksum name(int key) {
        if (fingerprint) {
            take(FP_NAME_INT, key);
            return this;
        }
        line.append(key).append('=');
        if (detail != null) {
            readable.append(key).append('=');
        }
        return this;
    }

    /**
     * Flushes pending bytes first so the returned total covers every line ended so far.
     */
    public int checksumSoFar() {
        flush();
        return total;
    }

    public void value(int value) {
        if (fingerprint) {
            take(FP_VALUE_INT, value);
            return;
        }
        line.append(value).append(' ');
        if (detail != null) {
            readable.append(value).append(' ');
        }
    }

    /**
     * In fingerprint mode the category is not stored here; write calls start again when the row is
     * replayed, which sets it and clears the line.
     */
    private void start(int category, String name) {
        if (fingerprint) {
            take(FP_START, category, fingerprintStrings.id(name));
            return;
        }
        this.category = category;
        line.setLength(0);
        line.append(name).append(' ');
        if (detail != null) {
            readable.setLength(0);
            readable.append(name).append(' ');
        }
    }

    /**
     * Both modes produce the text "1" or "0", so a replayed row matches one rendered directly.
     */
    public void value(boolean value) {
        if (fingerprint) {
            take(FP_VALUE_INT, value ? 1 : 0);
            return;
        }
        value(value ? "1" : "0");
    }

    /**
     * A missing id becomes "-" in both modes; the fingerprint keeps only the id's int value, from
     * which write rebuilds it.
     */
    public void value(War3ID id) {
        if (fingerprint) {
            if (id == null) {
                take(FP_VALUE_NO_ID);
                return;
            }
            take(FP_VALUE_ID, id.getValue());
            return;
        }
        value(id == null ? "-" : id.toString());
    }

    /**
     * Floats are hashed as raw bit patterns in hex, so the text does not depend on decimal
     * formatting and 0.0 and -0.0 differ; 1.0f is written as 3f800000.
     */
    public void value(float value) {
        int bits = Float.floatToIntBits(value);
        if (fingerprint) {
            take(FP_VALUE_FLOAT, bits);
            return;
        }
        appendHex(line, bits).append(' ');
        if (detail != null) {
            appendHex(readable.append(value).append('('), bits).append(") ");
        }
    }

    /**
     * Writes hex without leading zeros but keeps at least one digit: 0 gives "0", 0x1a gives "1a"
     * and 0x3f800000 gives "3f800000".
     */
    private static StringBuilder appendHex(StringBuilder text, int value) {
        int digit = 28;
        while ((digit > 0) && (((value >>> digit) & 0xF) == 0)) {
            digit -= 4;
        }
        while (digit >= 0) {
            text.append(HEX_DIGITS.charAt((value >>> digit) & 0xF));
            digit -= 4;
        }
        return text;
    }

    private static final String HEX_DIGITS = "0123456789abcdef";

    public void value(String text) {
        if (fingerprint) {
            take(FP_VALUE_STRING, fingerprintStrings.id(text));
            return;
        }
        line.append(text).append(' ');
        if (detail != null) {
            readable.append(text).append(' ');
        }
    }

    /**
     * Used only for Jass globals and has no fingerprint branch; reals are doubles and are hashed
     * by their 64-bit pattern in hex, and types not listed fall back to a code from
     * SimulationTypeCodes.
     */
    private void value(JassValue value) {
        if (value == null) {
            value("null");
            return;
        }
        if (value instanceof IntegerJassValue) {
            value(((IntegerJassValue) value).getValue());
            return;
        }
        if (value instanceof RealJassValue) {
            double real = ((RealJassValue) value).getValue();
            line.append(Long.toHexString(Double.doubleToLongBits(real))).append(' ');
            if (detail != null) {
                readable.append(Long.toHexString(Double.doubleToLongBits(real))).append('(').append(real)
                        .append(") ");
            }
            return;
        }
        if (value instanceof BooleanJassValue) {
            value(((BooleanJassValue) value).getValue());
            return;
        }
        if (value instanceof StringJassValue) {
            value(String.valueOf(((StringJassValue) value).getValue()));
            return;
        }
        if (value instanceof HandleJassValue) {
            value(handle(((HandleJassValue) value).getJavaValue()));
            return;
        }
        value(SimulationTypeCodes.of(value, "value"));
    }

    /**
     * Turns a handle's Java object into stable text: an enum becomes its ordinal as "enum3", a
     * CHandle its id as "h42", a player "player1", and a collection its elements' ids in iteration
     * order, each followed by a comma, as "[12,null,]".
     */
    private static String handle(Object object) {
        if (object == null) {
            return "null";
        }
        if (object instanceof Enum) {
            return "enum" + ((Enum<?>) object).ordinal();
        }
        if (object instanceof CHandle) {
            return "h" + ((CHandle) object).getHandleId();
        }
        if (object instanceof CPlayer) {
            return "player" + ((CPlayer) object).getId();
        }
        if (object instanceof Collection) {
            StringBuilder builder = new StringBuilder("[");
            for (Object element : (Collection<?>) object) {
                builder.append(element instanceof CHandle ? Integer.toString(((CHandle) element).getHandleId())
                        : element == null ? "null" : SimulationTypeCodes.of(element, "object"));
                builder.append(',');
            }
            return builder.append(']').toString();
        }
        return SimulationTypeCodes.of(object, "object");
    }

    /**
     * Runs one phase of a sliced checksum: 0 to 6 hash the fixed parts, 7 to 14 the AI scopes and
     * 15 to 22 the unit chunks. Units come last here but first in hash, so a sliced total covers a
     * different byte order from compute's and the two are not expected to match.
     */
    public void hashPhase(CSimulation simulation, int phase) throws IOException {
        switch (phase) {
            case 0:
                hashPlayers(simulation);
                hashItems(simulation);
                break;
            case 1:
                hashDestructables(simulation);
                break;
            case 2:
                hashProjectiles(simulation);
                break;
            case 3:
                hashTimers(simulation);
                break;
            case 4:
                hashRandom(simulation);
                break;
            case 5:
                HandleIdAllocator handles = simulation.getHandleIdAllocator();
                begin(HANDLES, "handles", "next").i("next", handles.getNextId())
                        .i("handle", handles.getNextHandleId())
                        .i("free", handles.getFreeHandleIdCount()).end();
                hashPathing(simulation);
                begin(TICK, "tick", "tick").i("tick", simulation.getGameTurnTick()).end();
                break;
            case 6:
                hashJass(JASS, "jass", simulation, simulation.getGlobalScope());
                break;
            default:
                // Phase 9, for example, gives aiPhase 2: the first half of the blocks of every AI
                // scope in group 1, such as player 5's.
                if (phase < NON_UNIT_PHASES) {
                    int aiPhase = phase - 7;
                    hashAi(simulation, aiPhase / 2, aiPhase % 2);
                }
                else {
                    hashUnitChunk(simulation, phase - NON_UNIT_PHASES);
                }
                break;
        }
        // Each phase ends with a flush so its pending bytes are counted before the next phase runs
        // on a later tick.
        flush();
    }

    /**
     * Hashes every part in a fixed order; because the total is a CRC over all bytes in sequence,
     * reordering these calls changes every total.
     */
    private void hash(CSimulation simulation) throws IOException {
        hashUnits(simulation);
        hashPlayers(simulation);
        hashItems(simulation);
        hashDestructables(simulation);
        hashProjectiles(simulation);
        hashTimers(simulation);
        hashRandom(simulation);
        HandleIdAllocator handles = simulation.getHandleIdAllocator();
        begin(HANDLES, "handles", "next").i("next", handles.getNextId())
                .i("handle", handles.getNextHandleId())
                .i("free", handles.getFreeHandleIdCount()).end();
        hashPathing(simulation);
        hashJass(JASS, "jass", simulation, simulation.getGlobalScope());
        // Each player with an AI script gets a scope labelled "ai" plus the player id, in
        // player-list order.
        for (CPlayer player : simulation.getPlayers()) {
            JassAIEnvironment ai = player.getAiScript();
            if (ai != null) {
                hashJass(AI, "ai" + player.getId(), simulation, ai.getGlobalScope());
            }
        }
        begin(TICK, "tick", "tick").i("tick", simulation.getGameTurnTick()).end();
        flush();
    }

    /**
     * Formats "tick total" followed by "name=crc" for each category, in CATEGORIES order, ending
     * with a newline.
     */
    private String summary(int tick) {
        StringBuilder builder = new StringBuilder();
        builder.append(tick).append(' ').append(hex(total));
        for (int index = 0; index < CATEGORIES.length; index++) {
            builder.append(' ').append(CATEGORIES[index]).append('=').append(hex(crcs[index]));
        }
        return builder.append('\n').toString();
    }

    /**
     * One line per player with resources, a bitmask of alliance types toward each other player
     * index, the ids of selected units and both tech-tree maps.
     */
    private void hashPlayers(CSimulation simulation) throws IOException {
        List<CPlayer> players = simulation.getPlayers();
        for (CPlayer player : players) {
            begin(PLAYER, "player", player.getId()).i("gold", player.getGold())
                    .i("lumber", player.getLumber()).i("foodCap", player.getFoodCap())
                    .i("foodUsed", player.getFoodUsed());
            // Bit n of the mask is set when the alliance type with ordinal n holds; players with
            // no alliance at all are left out, which keeps lines short.
            for (int other = 0; other < players.size(); other++) {
                int alliances = 0;
                for (CAllianceType type : CAllianceType.VALUES) {
                    if (player.hasAlliance(other, type)) {
                        alliances |= 1 << type.ordinal();
                    }
                }
                if (alliances != 0) {
                    name("ally", other, "").value(alliances);
                }
            }
            // The selected ids are appended straight to the line, one per comma, and separator
            // then closes the list with a space.
            name("selection");
            for (CUnit unit : player.getSelection().getUnits()) {
                line.append(unit.getHandleId()).append(',');
                if (detail != null) {
                    readable.append(unit.getHandleId()).append(',');
                }
            }
            separator();
            techtree("unlocked", player.getTechtreeUnlockedLevels());
            techtree("inProgress", player.getTechtreeInProgressCounts());
            end();
        }
    }

    /**
     * Sorting the ids by value keeps the text independent of the map's iteration order.
     */
    private void techtree(String section, Map<War3ID, Integer> values) {
        War3ID[] ids = values.keySet().toArray(new War3ID[0]);
        Arrays.sort(ids, Comparator.comparingInt(War3ID::getValue));
        for (War3ID id : ids) {
            i(section + "." + id, values.get(id));
        }
    }

    /**
     * Adds one space, recorded as its own tag in fingerprint mode.
     */
    private void separator() {
        if (fingerprint) {
            take(FP_SEPARATOR);
            return;
        }
        line.append(' ');
        if (detail != null) {
            readable.append(' ');
        }
    }

    /**
     * An order line records the unit list as it stands, then unit rows follow sorted by handle id,
     * so a change of list order alone changes only the order category.
     */
    private void hashUnits(CSimulation simulation) throws IOException {
        List<CUnit> list = simulation.getUnits();
        begin(ORDER, "order", "units").i("count", list.size());
        for (CWidget unit : list) {
            line.append(unit.getHandleId()).append(',');
            if (detail != null) {
                readable.append(unit.getHandleId()).append(',');
            }
        }
        end();

        CUnit[] units = list.toArray(new CUnit[0]);
        Arrays.sort(units, Comparator.comparingInt(CUnit::getHandleId));
        RowEmitter emit = (checksum, row) -> checksum.unitRow(simulation, (CUnit) row);
        // Detail ticks render every row so each one reaches the detail file; the row cache is
        // neither read nor updated.
        if (detail != null) {
            for (CUnit unit : units) {
                plainRow(unit, emit);
            }
            return;
        }
        GameLines lines = gameLines(simulation);
        RowCache rows;
        synchronized (lines) {
            if (lines.units == null) {
                lines.units = new RowCache();
            }
            rows = lines.units;
        }
        // Locking the cache keeps two checksums of the same simulation from updating its rows at
        // once.
        synchronized (rows) {
            hashRows(rows, units, emit);
        }
    }

    /**
     * Hashes one of the unit chunks of a sliced checksum; the first chunk also
     * hashes the unit order and prepares the sorted units for the others.
     */
    private void hashUnitChunk(CSimulation simulation, int chunk) throws IOException {
        // Chunk 0 must run first on the same instance: it writes the order line, takes a sorted
        // snapshot of the units and opens the cache generation. Later chunks hash those snapshot
        // units at the state they have on their own tick.
        if (chunk == 0) {
            List<CUnit> units = simulation.getUnits();
            begin(ORDER, "order", "units").i("count", units.size());
            for (CUnit unit : units) {
                line.append(unit.getHandleId()).append(',');
            }
            end();
            sliceUnits = units.toArray(new CUnit[0]);
            Arrays.sort(sliceUnits, Comparator.comparingInt(CUnit::getHandleId));
            sliceEmitter = (checksum, row) -> checksum.unitRow(simulation, (CUnit) row);
            GameLines lines = gameLines(simulation);
            synchronized (lines) {
                if (lines.units == null) {
                    lines.units = new RowCache();
                }
                sliceRows = lines.units;
            }
            synchronized (sliceRows) {
                sliceRowsKept = sliceRows.start();
            }
        }
        int count = sliceUnits.length;
        // Chunk k covers units count * k / 8 up to count * (k + 1) / 8; with 20 units chunk 0
        // takes 0 to 1 and chunk 7 takes 17 to 19. The long product cannot overflow.
        int first = (int) ((long) count * chunk / UNIT_CHUNKS);
        int last = (int) ((long) count * (chunk + 1) / UNIT_CHUNKS);
        synchronized (sliceRows) {
            for (int index = first; index < last; index++) {
                if (sliceRowsKept) {
                    hashRow(sliceRows, sliceUnits[index], sliceEmitter);
                }
                else {
                    plainRow(sliceUnits[index], sliceEmitter);
                }
            }
            // The cache generation is finished only once, after the last chunk, and only when
            // chunk 0 found the cache in use rather than bypassed.
            if ((chunk == UNIT_CHUNKS - 1) && sliceRowsKept) {
                sliceRows.finish(count);
            }
        }
        if (chunk == UNIT_CHUNKS - 1) {
            sliceUnits = null;
            sliceRows = null;
            sliceEmitter = null;
        }
    }

    /**
     * Everything here goes through begin, the typed setters, name(key, id, suffix) and value,
     * which all have fingerprint branches, and starts with begin; that is what lets hashRow record
     * the row and replay it, and text appended straight to line would bypass both.
     */
    public void unitRow(CSimulation simulation, CUnit unit) {
        begin(UNIT, "unit", unit.getHandleId()).id("type", unit.getTypeId())
                .i("owner", unit.getPlayerIndex()).f("x", unit.getX())
                .f("y", unit.getY()).f("facing", unit.getFacing())
                .f("fly", unit.getFlyHeight()).f("life", unit.getLife())
                .f("mana", unit.getMana()).b("dead", unit.isDead())
                .b("hidden", unit.isHidden()).b("paused", unit.isPaused())
                .f("build", unit.getConstructionProgress()).i("gold", unit.getGold())
                .i("userData", unit.getTriggerEditorCustomValue());
        // The behavior and order target are written as codes or handle ids rather than object
        // text, so the line stays comparable from one checksum to the next.
        s("behavior", SimulationTypeCodes.of(unit.getCurrentBehavior(), "?"));
        COrder order = unit.getCurrentOrder();
        if (order == null) {
            s("order", "-");
        }
        else {
            i("order", order.getOrderId()).i("orderAbility", order.getAbilityHandleId());
            target("target", order.getTarget(simulation));
        }
        i("queue", unit.getOrderQueue().size());
        CAbilityHero hero = unit.getHeroData();
        if (hero != null) {
            i("level", hero.getHeroLevel()).i("xp", hero.getXp());
        }
        CAbilityInventory inventory = unit.getInventoryData();
        if (inventory != null) {
            for (int slot = 0; slot < inventory.getItemCapacity(); slot++) {
                CWidget item = inventory.getItemInSlot(slot);
                name("slot", slot, "").value(item == null ? 0 : item.getHandleId());
            }
            // Loadout slots 0 to 8 are checked, and only occupied ones are written.
            for (int slot = 0; slot < 9; slot++) {
                CWidget item = inventory.getItemInLoadoutSlot(slot);
                if (item != null) {
                    name("worn", slot, "").value(item.getHandleId());
                }
            }
        }
        // Each ability's entries are keyed by its handle id, as in "a12.level=3"; a cooldown of
        // zero is left out.
        for (CAbilityView ability : unit.getAbilities()) {
            int key = ability.getHandleId();
            name("a", key, "").value(ability.getAlias());
            if (ability instanceof CLevelingAbility) {
                name("a", key, ".level").value(((CLevelingAbility) ability).getLevel());
            }
            if (ability instanceof CBuff) {
                name("a", key, ".left").value(((CBuff) ability).getDurationRemaining(simulation, unit));
            }
            int cooldown = unit.getCooldownRemainingTicks(simulation, ability.getAlias());
            if (cooldown != 0) {
                name("a", key, ".cooldown").value(cooldown);
            }
            name("a", key, ".disabled").value(ability.isDisabled());
            if (ability instanceof AbstractCAbility) {
                Map<String, String> fields = ((AbstractCAbility) ability).getScriptFields();
                if (!fields.isEmpty()) {
                    // The TreeMap sorts script fields by name so the text does not depend on the
                    // map's order.
                    for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
                        name("a", key, ".field." + field.getKey()).value(field.getValue());
                    }
                }
            }
        }
    }

    /**
     * A handle target is written as its id, any other target as its coordinates, and a missing one
     * as "-".
     */
    private void target(String name, AbilityTarget target) {
        if (target == null) {
            s(name, "-");
        }
        else if (target instanceof CHandle) {
            i(name, ((CHandle) target).getHandleId());
        }
        else {
            f(name + ".x", target.getX()).f(name + ".y", target.getY());
        }
    }

    /**
     * Items sorted by handle id, one line each; holder is 0 for an item not held by a unit.
     */
    private void hashItems(CSimulation simulation) throws IOException {
        CItem[] items = simulation.getItems().toArray(new CItem[0]);
        Arrays.sort(items, Comparator.comparingInt(CItem::getHandleId));
        for (CItem item : items) {
            CWidget holder = item.getContainedUnit();
            begin(ITEM, "item", item.getHandleId()).id("type", item.getTypeId())
                    .f("x", item.getX()).f("y", item.getY()).f("life", item.getLife())
                    .i("charges", item.getCharges()).b("hidden", item.isHidden())
                    .i("holder", holder == null ? 0 : holder.getHandleId()).end();
        }
    }

    /**
     * Destructables are hashed in blocks of BLOCK rows; a block whose rows still match the stored
     * handle ids, types, positions and life reuses its stored CRC instead of being rendered.
     */
    private void hashDestructables(CSimulation simulation) throws IOException {
        List<CDestructable> list = simulation.getDestructables();
        CDestructable[] destructables = list.toArray(new CDestructable[0]);
        Arrays.sort(destructables, Comparator.comparingInt(CDestructable::getHandleId));
        if (detail != null) {
            for (CDestructable destructable : destructables) {
                destructableLine(destructable);
                end();
            }
            return;
        }
        GameLines lines = gameLines(simulation);
        DestructableLines cached;
        synchronized (lines) {
            cached = lines.destructables;
            // A different sorted set of destructables throws the whole cache away, so every block
            // is rendered again.
            if ((cached == null) || !Arrays.equals(cached.order, destructables)) {
                cached = new DestructableLines(destructables);
                lines.destructables = cached;
            }
        }
        synchronized (cached) {
            // Set before the loop because a reused block is added under the current category
            // before any line has been started.
            category = DESTRUCTABLE;
            for (int first = 0; first < destructables.length; first += BLOCK) {
                int block = first / BLOCK;
                int last = Math.min(first + BLOCK, destructables.length);
                // A block counts only if it was stored valid and every row still matches, checked
                // row by row.
                boolean unchanged = cached.blocks.valid[block];
                for (int index = first; unchanged && (index < last); index++) {
                    unchanged = cached.matches(index, destructables[index]);
                }
                if (unchanged) {
                    cached.blocks.add(this, block);
                    continue;
                }
                // Flushes earlier bytes and starts capturing, so the stored CRC covers exactly
                // this block's lines.
                startBlock();
                for (int index = first; index < last; index++) {
                    destructableLine(destructables[index]);
                    end();
                    cached.keep(index, destructables[index]);
                }
                // Re-rendered destructable blocks are always cacheable because matches checks
                // every value their lines contain; a field added to destructableLine must also be
                // added to matches and keep.
                cached.blocks.end(this, block, true);
            }
        }
    }

    /**
     * The line holds handle id, type, position and life; end is called by the caller.
     */
    private void destructableLine(CDestructable destructable) {
        begin(DESTRUCTABLE, "destructable", destructable.getHandleId())
                .id("type", destructable.getDestType().getTypeId())
                .f("x", destructable.getX()).f("y", destructable.getY())
                .f("life", destructable.getLife());
    }

    /**
     * Projectiles are keyed by list position, not handle, after a count line; only CProjectile
     * adds its source and positions.
     */
    private void hashProjectiles(CSimulation simulation) throws IOException {
        List<CEffect> projectiles = simulation.getProjectiles();
        begin(PROJECTILE, "projectiles", "count").i("count", projectiles.size()).end();
        int index = 0;
        for (CEffect effect : projectiles) {
            begin(PROJECTILE, "projectile", index++).s("class",
                    SimulationTypeCodes.of(effect, "?"));
            if (effect instanceof CProjectile) {
                CProjectile projectile = (CProjectile) effect;
                CWidget source = projectile.getSource();
                i("source", source == null ? 0 : source.getHandleId())
                        .f("x", projectile.getX()).f("y", projectile.getY())
                        .f("targetX", projectile.getTargetX()).f("targetY", projectile.getTargetY());
            }
            end();
        }
    }

    /**
     * Render-only timers are left out of both counts and rows; added timers are counted but not
     * listed.
     */
    private void hashTimers(CSimulation simulation) throws IOException {
        int active = 0;
        for (CTimer timer : simulation.getActiveTimers()) {
            if (!timer.isRenderOnly()) {
                active++;
            }
        }
        int added = 0;
        for (CTimer timer : simulation.getAddedTimers()) {
            if (!timer.isRenderOnly()) {
                added++;
            }
        }
        begin(TIMER, "timers", "count").i("active", active).i("added", added).end();
        int index = 0;
        // The index counts only the timers hashed, so render-only timers do not shift the
        // numbering.
        for (CTimer timer : simulation.getActiveTimers()) {
            if (timer.isRenderOnly()) {
                continue;
            }
            begin(TIMER, "timer", index++).s("class", SimulationTypeCodes.of(timer, "?"))
                    .i("fire", timer.getEngineFireTick()).f("timeout", timer.getTimeoutTime())
                    .b("repeats", timer.isRepeats()).end();
        }
    }

    /**
     * Hashes the Java serialised form of both random generators, so their full internal state
     * affects the checksum.
     */
    private void hashRandom(CSimulation simulation) throws IOException {
        randomBytes.reset();
        // Closing the stream flushes its buffered data into randomBytes before the bytes are read.
        try (ObjectOutputStream streams = new ObjectOutputStream(randomBytes)) {
            streams.writeObject(simulation.getSeededRandom());
            streams.writeObject(simulation.getCombatRandomIfMade());
        }
        CRC32 crc = new CRC32();
        crc.update(randomBytes.toByteArray());
        begin(RANDOM, "random", "seed").s("state", hex((int) crc.getValue())).end();
    }

    /**
     * One line per non-null processor, keyed by player index, listing each queued job in queue
     * order.
     */
    private void hashPathing(CSimulation simulation) throws IOException {
        CPathfindingProcessor[] processors = simulation.getPathfindingProcessors();
        for (int playerIndex = 0; playerIndex < processors.length; playerIndex++) {
            CPathfindingProcessor processor = processors[playerIndex];
            if (processor == null) {
                continue;
            }
            List<CPathfindingProcessor.PathfindingJob> jobs = processor.getMoveQueue();
            begin(PATHING, "pathing", playerIndex).i("queue", jobs.size())
                    .i("nextTurn", processors[playerIndex].getNextTurn())
                    .i("jobId", processors[playerIndex].getPathfindJobId());
            int index = 0;
            for (CPathfindingProcessor.PathfindingJob job : jobs) {
                CWidget ignored = job.getIgnoreIntersectionsWithThisUnit();
                name("job", index, "").value(ignored == null ? 0 : ignored.getHandleId());
                name("job", index, ".x").value(job.getStartX());
                name("job", index, ".y").value(job.getStartY());
                name("job", index, ".turn").value(job.getTurn());
                name("job", index, ".started").value(job.isJobStarted());
                index++;
            }
            end();
        }
    }

    /**
     * Hashes every block of the scope as one phase.
     */
    private void hashJass(int category, String code, CSimulation simulation, GlobalScope scope) throws IOException {
        hashJass(category, code, simulation, scope, 0, 1);
    }

    /**
     * Finds or builds the block layout for this scope; a different label, variable count or global
     * id count rebuilds it. Holding the lock on the layout while hashing keeps concurrent
     * checksums of one simulation from mixing their block updates.
     */
    private void hashJass(int category, String code, CSimulation simulation, GlobalScope scope, int phase,
            int phases) throws IOException {
        if (scope == null) {
            return;
        }
        List<GlobalScopeAssignable> variables = scope.getIndexedGlobals();
        Map<String, Integer> ids = scope.getGlobalIds();
        GameLines lines = gameLines(simulation);
        ScopeLines cached;
        synchronized (lines) {
            cached = lines.scopes.get(scope);
            if ((cached == null) || !cached.scope.equals(code) || (cached.names.length != variables.size())
                    || (cached.idCount != ids.size())) {
                cached = new ScopeLines(code, names(variables.size(), ids), ids.size(), variables);
                lines.scopes.put(scope, cached);
            }
        }
        synchronized (cached) {
            hashJass(category, code, variables, cached, phase, phases);
        }
    }

    /**
     * Hashes this phase's share of the scope's blocks, reusing a block's stored CRC when every
     * variable still holds the same value object.
     */
    private void hashJass(int category, String code, List<GlobalScopeAssignable> variables, ScopeLines cached,
            int phase, int phases) throws IOException {
        // Set first because reused blocks are added under the current category before any line
        // starts.
        this.category = category;
        long blockCount = cached.starts.length - 1;
        // Phase p of n covers blocks blockCount * p / n up to blockCount * (p + 1) / n; with 7
        // blocks and 2 phases that is blocks 0 to 2, then 3 to 6.
        int block = (int) (blockCount * phase / phases);
        int limit = (int) (blockCount * (phase + 1) / phases);
        for (; block < limit; block++) {
            int first = cached.starts[block];
            int last = cached.starts[block + 1];
            // Detail ticks render every variable so each line reaches the detail file; the cache
            // is not touched.
            if (detail != null) {
                for (int index = first; index < last; index++) {
                    jassLine(category, code, cached.names[index], index, value(variables.get(index)));
                }
                continue;
            }
            boolean immutable = cached.blocks.valid[block];
            for (int index = first; immutable && (index < last); index++) {
                // Identity is enough to detect a change because only values judged immutable are
                // stored; a reassigned variable holds a different object and forces a render.
                immutable = cached.values[index] == value(variables.get(index));
            }
            if (immutable) {
                cached.blocks.add(this, block);
                continue;
            }
            startBlock();
            immutable = true;
            for (int index = first; index < last; index++) {
                JassValue value = value(variables.get(index));
                jassLine(category, code, cached.names[index], index, value);
                // A block holding any mutable value, such as an array or a unit handle, is stored
                // as not cacheable and is rendered on every checksum.
                if (isImmutable(value)) {
                    cached.values[index] = value;
                }
                else {
                    immutable = false;
                }
            }
            cached.blocks.end(this, block, immutable);
        }
    }

    /**
     * Array elements judged default are left out of the line: null, integer 0, real +0.0 by raw
     * bits (so -0.0 is written), false, and handles with no Java value; strings are never default.
     */
    private static boolean isDefault(JassValue value) {
        if (value == null) {
            return true;
        }
        if (value instanceof IntegerJassValue) {
            return ((IntegerJassValue) value).getValue() == 0;
        }
        if (value instanceof RealJassValue) {
            return Double.doubleToRawLongBits(((RealJassValue) value).getValue()) == 0L;
        }
        if (value instanceof BooleanJassValue) {
            return !((BooleanJassValue) value).getValue();
        }
        return (value instanceof HandleJassValue) && (((HandleJassValue) value).getJavaValue() == null);
    }

    /**
     * An array writes only its non-default elements as "key=value", for example "jass count 1=5 ";
     * any other value writes "v=value". A variable without a name uses "#" and its index.
     */
    private void jassLine(int category, String code, String name, int variable, JassValue value) throws IOException {
        begin(category, code, name == null ? "#" + variable : name);
        if (value instanceof ArrayJassValue) {
            ArrayJassValue array = (ArrayJassValue) value;
            for (int key = 0, length = array.storedLength(); key < length; key++) {
                JassValue element = array.get(key);
                if (!isDefault(element)) {
                    name(key);
                    value(element);
                }
            }
        }
        else {
            name("v");
            value(value);
        }
        end();
    }

    /**
     * Inverts the name-to-index map; indexes beyond count are ignored and unnamed slots stay null.
     */
    private static String[] names(int count, Map<String, Integer> ids) {
        String[] result = new String[count];
        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            if (entry.getValue() < count) {
                result[entry.getValue()] = entry.getKey();
            }
        }
        return result;
    }

    /**
     * Players are grouped by id modulo AI_GROUPS, and each player's scope is split into two halves
     * selected by phase.
     */
    private void hashAi(CSimulation simulation, int group, int phase) throws IOException {
        for (CPlayer player : simulation.getPlayers()) {
            JassAIEnvironment ai = player.getAiScript();
            if ((ai == null) || ((player.getId() % AI_GROUPS) != group)) {
                continue;
            }
            hashJass(AI, "ai" + player.getId(), simulation, ai.getGlobalScope(), phase, 2);
        }
    }

    /**
     * Hashes rows through the cache when it is in use; while the cache is being bypassed each row
     * is rendered and hashed directly, and finish is then not called.
     */
    public void hashRows(RowCache cache, Object[] rows, RowEmitter emitter) throws IOException {
        if (!cache.start()) {
            for (Object row : rows) {
                plainRow(row, emitter);
            }
            return;
        }
        for (Object row : rows) {
            hashRow(cache, row, emitter);
        }
        cache.finish(rows.length);
    }

    /**
     * Records the row as a fingerprint; on a miss the fingerprint is replayed into text, hashed
     * and stored, on a hit the stored CRC is reused. Either way the row adds the same bytes that
     * rendering it would.
     */
    private void hashRow(RowCache cache, Object row, RowEmitter emitter) {
        fingerprint = true;
        fingerprintLength = 0;
        fingerprintStrings = cache;
        try {
            emitter.emit(this, row);
        }
        finally {
            // Reset in finally so a failing emitter does not leave later lines recording
            // fingerprints.
            fingerprint = false;
        }
        RowCache.Row saved = cache.rows.get(row);
        if ((saved == null) || !saved.matches(fingerprintValues, fingerprintLength)) {
            cache.misses++;
            if (saved == null) {
                saved = new RowCache.Row();
                cache.rows.put(row, saved);
            }
            // Replay works only because strings are interned and ids are never reassigned, so
            // stored fingerprints keep pointing at the same text.
            write(fingerprintValues, fingerprintLength, cache);
            int length = encodeLine();
            saved.set(fingerprintValues, fingerprintLength, crc32(encoded, length), length,
                    cache.shift(length));
        }
        else {
            cache.hits++;
        }
        // Marks the row as seen in this generation so finish keeps it.
        saved.seen = cache.generation;
        // Pending bytes must be hashed before the stored CRC is combined in, or the row would be
        // counted ahead of earlier lines.
        flush();
        // Cached rows always count under the units category, whatever category their line starts
        // with.
        add(UNIT, saved.crc, saved.bytes, saved.shift);
    }

    /**
     * Each typed setter writes "key=value " and returns this so a row can be chained from begin.
     */
    public SimulationChecksum b(String key, boolean value) {
        name(key).value(value);
        return this;
    }

    public SimulationChecksum i(String key, int value) {
        name(key).value(value);
        return this;
    }

    public SimulationChecksum id(String key, War3ID value) {
        name(key).value(value);
        return this;
    }

    /**
     * Values whose text cannot change while the same object is held: primitives, strings, and
     * handles to enums, converted constants or other non-handle, non-collection objects. Handles
     * to CHandle objects and collections count as mutable.
     */
    private static boolean isImmutable(JassValue value) {
        if ((value == null) || (value instanceof IntegerJassValue) || (value instanceof RealJassValue)
                || (value instanceof BooleanJassValue) || (value instanceof StringJassValue)) {
            return true;
        }
        if (value instanceof HandleJassValue) {
            Object java = ((HandleJassValue) value).getJavaValue();
            return (java instanceof Enum) || (java instanceof ConvertedConstant)
                    || (!(java instanceof CHandle) && !(java instanceof Collection));
        }
        return false;
    }

    /**
     * A missing variable reads as null, which is written as "null".
     */
    private static JassValue value(GlobalScopeAssignable assignable) {
        return (assignable == null) ? null : assignable.getValue();
    }

    public SimulationChecksum f(String key, float value) {
        name(key).value(value);
        return this;
    }

    public SimulationChecksum s(String key, String value) {
        name(key).value(value);
        return this;
    }

    /**
     * Writes one key built from three parts, so "a", 12 and ".level" give "a12.level=".
     */
    public SimulationChecksum name(String key, int id, String suffix) {
        if (fingerprint) {
            take(FP_NAME_PARTS, fingerprintStrings.id(key), id, fingerprintStrings.id(suffix));
            return this;
        }
        line.append(key).append(id).append(suffix).append('=');
        if (detail != null) {
            readable.append(key).append(id).append(suffix).append('=');
        }
        return this;
    }

    /**
     * Starts a new line as "code id ", clearing any previous text; every line and row must begin
     * with a begin call.
     */
    private SimulationChecksum begin(int category, String code, String id) {
        start(category, code);
        if (fingerprint) {
            take(FP_KEY_STRING, fingerprintStrings.id(id));
            return this;
        }
        line.append(id).append(' ');
        if (detail != null) {
            readable.append(id).append(' ');
        }
        return this;
    }

    public SimulationChecksum begin(int category, String code, int id) {
        start(category, code);
        if (fingerprint) {
            take(FP_KEY_INT, id);
            return this;
        }
        line.append(id).append(' ');
        if (detail != null) {
            readable.append(id).append(' ');
        }
        return this;
    }

    /**
     * Grows by doubling when fewer than four slots remain; no tag takes more than four ints, so
     * the follow-up writes in the longer overloads always fit.
     */
    private void take(int type) {
        if ((fingerprintLength + 4) > fingerprintValues.length) {
            fingerprintValues = Arrays.copyOf(fingerprintValues, fingerprintValues.length << 1);
        }
        fingerprintValues[fingerprintLength++] = type;
    }

    private void take(int type, int value) {
        take(type);
        fingerprintValues[fingerprintLength++] = value;
    }

    private void take(int type, int left, int right) {
        take(type, left);
        fingerprintValues[fingerprintLength++] = right;
    }

    private void take(int type, int first, int second, int third) {
        take(type, first, second);
        fingerprintValues[fingerprintLength++] = third;
    }

    /**
     * Tags of the fingerprint format; START is followed by two ints, NAME_PARTS by three,
     * SEPARATOR and VALUE_NO_ID by none, and the rest by one.
     */
    private static final int FP_START = 1;
    private static final int FP_KEY_INT = 2;
    private static final int FP_KEY_STRING = 3;
    private static final int FP_NAME_STRING = 4;
    private static final int FP_NAME_INT = 5;
    private static final int FP_NAME_PARTS = 6;
    private static final int FP_SEPARATOR = 7;
    private static final int FP_VALUE_INT = 8;
    private static final int FP_VALUE_FLOAT = 9;
    private static final int FP_VALUE_STRING = 10;
    private static final int FP_VALUE_ID = 11;
    private static final int FP_VALUE_NO_ID = 12;

    /**
     * Rebuilds the row's text from its fingerprint, producing the same characters as the direct
     * builder calls; the first tag must be START, since only start clears the line.
     */
    private void write(int[] values, int length, RowCache cache) {
        for (int index = 0; index < length;) {
            switch (values[index]) {
            case FP_START:
                start(values[index + 1], cache.string(values[index + 2]));
                index += 3;
                break;
            case FP_KEY_INT:
                line.append(values[index + 1]).append(' ');
                index += 2;
                break;
            case FP_KEY_STRING:
                line.append(cache.string(values[index + 1])).append(' ');
                index += 2;
                break;
            case FP_NAME_STRING:
                line.append(cache.string(values[index + 1])).append('=');
                index += 2;
                break;
            case FP_NAME_INT:
                line.append(values[index + 1]).append('=');
                index += 2;
                break;
            case FP_NAME_PARTS:
                line.append(cache.string(values[index + 1])).append(values[index + 2])
                        .append(cache.string(values[index + 3])).append('=');
                index += 4;
                break;
            case FP_SEPARATOR:
                line.append(' ');
                index++;
                break;
            case FP_VALUE_INT:
                line.append(values[index + 1]).append(' ');
                index += 2;
                break;
            case FP_VALUE_FLOAT:
                appendHex(line, values[index + 1]).append(' ');
                index += 2;
                break;
            case FP_VALUE_STRING:
                line.append(cache.string(values[index + 1])).append(' ');
                index += 2;
                break;
            case FP_VALUE_ID:
                line.append(new War3ID(values[index + 1]).toString()).append(' ');
                index += 2;
                break;
            case FP_VALUE_NO_ID:
                line.append("- ");
                index++;
                break;
            default:
                // Any other int means the read position has lost step with the tag layout.
                throw new IllegalStateException("Unknown value " + values[index]);
            }
        }
    }

    /**
     * A zero-length segment would leave every CRC unchanged, so it is skipped; otherwise it is
     * combined into its category, the total and any block being captured.
     */
    private void add(int chunk, int crc, long bytes, int shift) {
        if (bytes == 0) {
            return;
        }
        crcs[chunk] = combine(crcs[chunk], crc, shift);
        total = combine(total, crc, shift);
        if (capturing) {
            capturedCrc = combine(capturedCrc, crc, shift);
            capturedLength += bytes;
        }
    }

    /**
     * Renders one row through its emitter in text mode and hashes it like any other line.
     */
    public void plainRow(Object row, RowEmitter emitter) throws IOException {
        emitter.emit(this, row);
        end();
    }

    // Encodes the current line, taking a fast path while it stays ASCII.
    private int encodeLine() {
        int length = line.length();
        byte[] buffer = this.bytes;
        if (buffer.length < length) {
            buffer = new byte[Math.max(length, buffer.length << 1)];
            this.bytes = buffer;
        }
        for (int index = 0; index < length; index++) {
            char character = line.charAt(index);
            // The first non-ASCII character re-encodes the whole line as UTF-8, so "é" becomes two
            // bytes, and the reusable buffer is not used for it.
            if (character >= '\u0080') {
                buffer = line.toString().getBytes(StandardCharsets.UTF_8);
                length = buffer.length;
                break;
            }
            buffer[index] = (byte) character;
        }
        encoded = buffer;
        return length;
    }

    /**
     * Adds the current line to the pending batch; on detail ticks it also writes the category,
     * that line's own CRC and its readable text.
     */
    private void end() throws IOException {
        int length = encodeLine();
        byte[] data = encoded;
        update(data, length);
        if (detail != null) {
            CRC32 crc = new CRC32();
            crc.update(data, 0, length);
            detail.write(CATEGORIES[category]);
            detail.write(' ');
            detail.write(hex((int) crc.getValue()));
            detail.write(' ');
            detail.write(readable.toString().trim());
            detail.write('\n');
        }
    }

    /**
     * Starting a new category, or running out of room, flushes the batch first so segments keep
     * their order and each holds a single category.
     */
    private void update(byte[] data, int length) {
        if ((category != pendingCategory) || ((pendingLength + length) > pending.length)) {
            flush();
            pendingCategory = category;
        }
        // A line longer than the whole buffer is hashed on its own; pending was just flushed, so
        // order is kept.
        if (length > pending.length) {
            hashSegment(data, length);
            return;
        }
        System.arraycopy(data, 0, pending, pendingLength, length);
        pendingLength += length;
    }

    private void flush() {
        if (pendingLength > 0) {
            hashSegment(pending, pendingLength);
            pendingLength = 0;
        }
    }

    /**
     * The segment CRC joins the category and the total through add, using an operator for its byte
     * length.
     */
    private void hashSegment(byte[] data, int length) {
        segment.reset();
        segment.update(data, 0, length);
        add(pendingCategory, (int) segment.getValue(), length, crcShift(length));
    }

    /**
     * Flushing first keeps earlier lines out of the captured block.
     */
    private void startBlock() {
        flush();
        capturing = true;
        capturedCrc = 0;
        capturedLength = 0;
    }

    /**
     * Renders one row through the checksum's builder methods; hashRow calls it in fingerprint mode
     * and plainRow in text mode.
     */
    interface RowEmitter {
        void emit(SimulationChecksum checksum, Object row);
    }

    /**
     * Stores, for each destructable in sorted order, its type and four ints (handle id and the
     * bits of x, y and life), which are exactly the values its line contains.
     */
    private static final class DestructableLines {
        private final CDestructable[] order;
        private final int[] values;
        private final War3ID[] types;
        private final Blocks blocks;

        public DestructableLines(CDestructable[] order) {
            this.order = order;
            this.types = new War3ID[order.length];
            this.values = new int[order.length << 2];
            // Leaves room for at least every full or partial block; 130 destructables give three
            // blocks.
            this.blocks = new Blocks((order.length + BLOCK) / BLOCK);
        }

        public boolean matches(int index, CDestructable destructable) {
            int offset = index << 2;
            return (types[index] == destructable.getDestType().getTypeId())
                    && (values[offset] == destructable.getHandleId())
                    && (values[offset + 1] == Float.floatToIntBits(destructable.getX()))
                    && (values[offset + 2] == Float.floatToIntBits(destructable.getY()))
                    && (values[offset + 3] == Float.floatToIntBits(destructable.getLife()));
        }

        public void keep(int index, CDestructable destructable) {
            int offset = index << 2;
            types[index] = destructable.getDestType().getTypeId();
            values[offset] = destructable.getHandleId();
            values[offset + 1] = Float.floatToIntBits(destructable.getX());
            values[offset + 2] = Float.floatToIntBits(destructable.getY());
            values[offset + 3] = Float.floatToIntBits(destructable.getLife());
        }
    }

    /**
     * Splits a scope's variables into blocks: each array variable forms a block alone, and the
     * variables between arrays are split into runs of at most BLOCK.
     */
    private static final class ScopeLines {
        private final String scope;
        private final String[] names;
        private final int idCount;
        private final JassValue[] values;
        private final int[] starts;
        private final Blocks blocks;

        public ScopeLines(String scope, String[] names, int idCount,
                List<GlobalScopeAssignable> variables) {
            this.scope = scope;
            this.names = names;
            this.idCount = idCount;
            this.values = new JassValue[names.length];
            // Each variable can start at most two blocks, so 2n + 1 boundaries always suffice.
            int[] boundaries = new int[(names.length << 1) + 1];
            int write = 0;
            int first = 0;
            for (int variable = 0; variable < names.length; variable++) {
                // Each array global gets a block of its own.
                if (value(variables.get(variable)) instanceof ArrayJassValue) {
                    if (first < variable) {
                        boundaries[write++] = first;
                    }
                    boundaries[write++] = variable;
                    first = variable + 1;
                }
                else if ((variable - first) == BLOCK) {
                    boundaries[write++] = first;
                    first = variable;
                }
            }
            if (first < names.length) {
                boundaries[write++] = first;
            }
            boundaries[write++] = names.length;
            starts = Arrays.copyOf(boundaries, write);
            blocks = new Blocks(starts.length - 1);
        }
    }

    /**
     * Per block, whether it may be reused, with its captured CRC, byte length and combine
     * operator.
     */
    private static final class Blocks {
        private final boolean[] valid;
        private final int[] crcs;
        private final long[] lengths;
        private final int[] operators;

        public Blocks(int blocks) {
            this.valid = new boolean[blocks];
            this.crcs = new int[blocks];
            this.lengths = new long[blocks];
            this.operators = new int[blocks];
        }

        /**
         * Flushes pending lines first, then adds the stored block under the target's current
         * category.
         */
        public void add(SimulationChecksum target, int block) {
            target.flush();
            target.add(target.category, crcs[block], lengths[block], operators[block]);
        }

        /**
         * Ends a capture; a block is reusable only when its caller allows it and it produced
         * bytes.
         */
        public void end(SimulationChecksum source, int block, boolean cacheable) {
            source.flush();
            source.capturing = false;
            valid[block] = cacheable && (source.capturedLength > 0);
            crcs[block] = source.capturedCrc;
            lengths[block] = source.capturedLength;
            operators[block] = crcShift(source.capturedLength);
        }
    }

    /**
     * Keeps a fingerprint and CRC for each row so unchanged rows need not be
     * rendered and hashed again.
     */
    static final class RowCache {
        /**
         * Below MIN_UNITS rows the cache is never dropped; lengths under SHIFTS bytes have their
         * combine operators memoised.
         */
        private static final int MIN_UNITS = 32;
        private static final int SHIFTS = 4096;

        // Number of checksums that bypass the cache after it was dropped.
        private static final int SKIPPED_CHECKSUMS = 3;

        /**
         * Raised by each start that uses the cache; rows seen in earlier generations can be pruned
         * by finish.
         */
        int generation;
        int hits;
        int misses;
        /**
         * Number of coming start calls that still bypass the cache.
         */
        private int skip;
        /**
         * True when the cache already held rows at start, so a run of misses means the rows
         * changed rather than a first fill.
         */
        private boolean warm;
        final Map<Object, Row> rows = new HashMap<>();
        /**
         * ids and strings form a two-way intern table that only grows, which keeps every stored
         * fingerprint's ids valid.
         */
        private final Map<String, Integer> ids = new HashMap<>();
        private final List<String> strings = new ArrayList<>();
        private final int[] shifts = new int[SHIFTS];
        private final boolean[] shiftKnown = new boolean[SHIFTS];

        /**
         * One cached row: its fingerprint, and the CRC, byte length and combine operator of the
         * text it produced.
         */
        static final class Row {
            int crc;
            long bytes;
            int shift;
            int valueCount;
            int seen;
            int[] values = new int[0];

            /**
             * Equal only when the fingerprint has the same length and the same ints in order.
             */
            public boolean matches(int[] other, int length) {
                if (valueCount != length) {
                    return false;
                }
                for (int index = 0; index < length; index++) {
                    if (values[index] != other[index]) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Reuses the array when it is large enough; only the first valueCount entries are
             * meaningful.
             */
            public void set(int[] source, int length, int crc, int bytes, int shift) {
                int[] target = values;
                if (target.length < length) {
                    target = new int[length];
                    values = target;
                }
                System.arraycopy(source, 0, target, 0, length);
                valueCount = length;
                this.crc = crc;
                this.bytes = bytes;
                this.shift = shift;
            }
        }

        /** Returns false while the cache is being bypassed. */
        public boolean start() {
            if (skip > 0) {
                skip--;
                return false;
            }
            generation++;
            hits = 0;
            misses = 0;
            // A cache that starts empty never counts as warm, so its first fill cannot trigger a
            // drop.
            warm = !rows.isEmpty();
            return true;
        }

        /**
         * Returns the string's existing id or appends it with the next free id.
         */
        public int id(String value) {
            Integer result = ids.get(value);
            if (result == null) {
                result = strings.size();
                ids.put(value, result);
                strings.add(value);
            }
            return result;
        }

        public void finish(int count) {
            // A warm cache that mostly missed is dropped and bypassed for a few checksums.
            if (warm && (count >= MIN_UNITS) && ((misses * SKIPPED_CHECKSUMS) > (count << 1))) {
                skip = SKIPPED_CHECKSUMS;
                rows.clear();
                return;
            }
            // Rows not seen in this generation are pruned only when the cache holds more rows than
            // were hashed.
            if (rows.size() > count) {
                rows.values().removeIf(row -> (row.seen != generation));
            }
        }

        /**
         * Operators for lengths under SHIFTS are computed once and kept; longer lengths are
         * computed each time.
         */
        public int shift(int bytes) {
            if (bytes >= SHIFTS) {
                return crcShift(bytes);
            }
            if (!shiftKnown[bytes]) {
                shifts[bytes] = crcShift(bytes);
                shiftKnown[bytes] = true;
            }
            return shifts[bytes];
        }

        public String string(int id) {
            return strings.get(id);
        }
    }

    /**
     * Caches for one simulation, each guarded by its own lock, shared by every checksum of that
     * simulation and dropped by gameClosed.
     */
    static final class GameLines {
        private RowCache units;
        private DestructableLines destructables;
        private final Map<GlobalScope, ScopeLines> scopes = new HashMap<>();
    }
}
