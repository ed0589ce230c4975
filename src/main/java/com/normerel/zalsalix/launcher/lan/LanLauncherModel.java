/*
 * Keeps the state behind the LAN page of the launcher and turns page actions and network events
 * into that state. While no session exists, it runs a LanBrowser, polled from update, that lists
 * discovered games and checks in the background whether their maps are on hand. The create, join
 * and joinByIp methods stop browsing and open a LanSession, either hosting with a local client or
 * connecting to another host. The inner Listener receives client events, moves the Mode from JOIN
 * through LOBBY, COUNTDOWN and LOADING or REJOIN, and rebuilds the lobby view and chat. A game
 * reaches Env.launch only once the map file is in hand and its issue check has answered NONE, and
 * changes bump a version counter that renderers poll.
 */
package com.normerel.zalsalix.launcher.lan;

import com.normerel.zalsalix.lan.LanCommandValidator;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.lan.LanSession;
import com.normerel.zalsalix.lan.LanSessions;
import com.normerel.zalsalix.launcher.GlueText;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.LauncherLog;
import com.normerel.zalsalix.launcher.LauncherSlot;
import com.normerel.zalsalix.launcher.MapIssue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.RejoinKey;
import net.zalsalix.lan.RejoinStore;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.host.LanHost;
import net.zalsalix.lan.maps.LanMapIndex;
import net.zalsalix.lan.maps.MapHash;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanTimings;
import net.zalsalix.lan.transport.LanDiscovery;
import net.zalsalix.lan.transport.LanNetwork;

/**
 * What the LAN page needs to know and do.
 */
public final class LanLauncherModel {
    /** Something the launcher has to reach that a test can substitute. */
    public interface Env {
        /**
         * Sent in both client and host configs, and compared with each listed game's engine
         * version; a mismatch marks the row as another version.
         */
        String engineVersion();

        /**
         * Also part of the version match in refreshGames, together with engineVersion and the
         * protocol version.
         */
        String buildCommit();

        boolean official();

        /**
         * Passed into client and host configs as is; this model does not compare it.
         */
        long dataChecksum();

        /**
         * Cut to its first 15 characters for the client config, and used for the default game name
         * when the create page leaves the name blank.
         */
        String playerName();

        /** The saved portrait; read when a session starts. */
        String portrait();

        /** Whether portraits resolve to Reforged art. */
        default boolean reforgedSkin() {
            return false;
        }

        /**
         * Copied into every client config this model builds.
         */
        int controlScheme();

        /**
         * May return null; rejoin lookups and rejoin host probing then do nothing.
         */
        RejoinStore rejoinStore();

        /**
         * Asked for availability before browsing or hosting, and handed to every new LanSession
         * and LanBrowser.
         */
        LanNetwork network();

        /**
         * Searched off the UI thread by haveMap, and given the parent folder of a chosen map file
         * through addRoot when hosting or changing map.
         */
        LanMapIndex mapIndex();

        /** Reports any issue with the map file; a null answer means the check failed. */
        default void mapIssue(File file, Consumer<MapIssue> done) {
            // Answers at once with NONE, so without an override every map passes the issue check.
            done.accept(MapIssue.NONE);
        }

        /** Whether a map by this name is available locally. */
        boolean hasMapNamed(String map);

        /** Opaque to this model. */
        void launch(LaunchRequest request);

        /**
         * Executor that worker threads and host map callbacks post their results to, so model
         * fields are changed there; the client config also takes it for its events.
         */
        Executor ui();

        /** Whether the game may go on under a new host when the host leaves. */
        boolean hostMigration();
    }

    /**
     * JOIN is the starting mode and the one that leave, kicks, rejects, disconnects and gameEnded
     * go back to; LOBBY or REJOIN follows a welcome, COUNTDOWN a countdown message and LOADING a
     * start message.
     */
    public enum Mode {
        JOIN, CREATE, LOBBY, COUNTDOWN, LOADING, REJOIN
    }

    /** What the create page chose for a new game. */
    public static final class CreateSettings {
        /**
         * Defaults for a new game; create copies each field into the host config, and changeMap
         * reuses map, mapFile, maxSlots, playerMask and syncWarning.
         */
        public int maxSlots = 2;
        public int playerMask;
        public int port = LanProtocol.DEFAULT_PORT;
        /**
         * Countdown length in milliseconds, handed to the host config.
         */
        public int countdownMs = 5000;
        public String gameName = "";
        public int speed = 2;
        public int observers;
        public boolean lockTeams;
        public boolean teamsTogether;
        public boolean fullSharedControl;
        public boolean randomRaces;
        public boolean syncWarning;
        public File mapFile;
        public LanData.MapInfo map;
        /**
         * Anything but NONE makes create and changeMap return the issue text without touching the
         * network.
         */
        public MapIssue issue = MapIssue.NONE;
    }

    /** One line of chat, ready to draw. */
    public static final class ChatLine {
        /**
         * onChat puts "?" here when the sender has no name in the lobby view.
         */
        public final String from; // null for system lines
        public final String text;
        /**
         * Set for lines from addSystem, which also leave from null.
         */
        public final boolean system;

        public ChatLine( final String from, final String text, final boolean system ) {
            this.from = from;
            this.text = text;
            this.system = system;
        }
    }

    /** One game in the browser. */
    public static final class GameRow {
        /**
         * Holds the sender address and the announced GameInfo; join connects to found.address on
         * info.tcpPort.
         */
        public final LanDiscovery.Found found;
        public final String name;
        /**
         * The map title, or the map file name when the title is empty.
         */
        public final String mapLabel;
        public final String line;
        /**
         * Built by LanText.tag from the rejoin, map-from-host and other-version flags, with a
         * build label only for other-version rows.
         */
        public final String tag;
        public final boolean otherVersion;
        public final boolean rejoin; // a game to rejoin
        public final boolean mapFromHost; // joining will fetch this map first
        /**
         * Filled by refreshGames from the announced portrait after construction; the number stays
         * -1 until then.
         */
        public String portraitFile;
        public int portrait = -1;

        public GameRow( final LanDiscovery.Found found, final String mapLabel, final String line, final String tag,
                        final boolean otherVersion, final boolean rejoin, final boolean mapFromHost ) {
            this.found = found;
            this.mapLabel = mapLabel;
            this.name = found.info.gameName;
            this.line = line;
            this.tag = tag;
            this.otherVersion = otherVersion;
            this.rejoin = rejoin;
            this.mapFromHost = mapFromHost;
        }

        /**
         * Game id from the announcement; also the key for rejoin lookups and for the seenGames
         * set.
         */
        public long id() {
            return this.found.info.gameId;
        }

        /**
         * Rows from another version are listed, but join ignores them.
         */
        public boolean joinable() {
            return !this.otherVersion;
        }
    }

    private static final Pattern ADDRESS = Pattern.compile(
            "^\\s*(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?::(\\d{1,5}))?\\s*$");
    /** The most map checks allowed to run at once. */
    private static final int MAX_MAP_CHECKS = 2;
    /**
     * How long a host must sit with at most one human in the lobby before showHostTip turns true.
     */
    private static final long HOST_TIP_MS = 10_000L;
    /**
     * Chat lines beyond this drop from the front, oldest first.
     */
    private static final int MAX_CHAT_LINES = 200;
    /**
     * Least gap between direct probes of stored rejoin hosts.
     */
    private static final long PROBE_MS = 3_000L;
    /**
     * Least gap between rebuilds of the game list from the browser.
     */
    private static final long LIST_REFRESH_MS = 500L;

    private final Env env;
    /**
     * Collects events worth the player's notice; endSession clears it, but the same object serves
     * every session.
     */
    private final LanAttention attention = new LanAttention();

    private LanSession session;
    private Mode mode = Mode.JOIN;
    /**
     * A message for the whole page, handed out once through takeError; ipError belongs beside the
     * join-by-address field and stays until cleared.
     */
    private String error;
    private String ipError;
    /**
     * One listener instance, so endSession can remove exactly what newSession added.
     */
    private final Listener listener = new Listener();

    // ----- join mode -----
    private LanBrowser browser;
    /**
     * Set when the browser cannot start; cleared on the next successful start.
     */
    private String browseError;
    private List<GameRow> games = Collections.emptyList();
    /**
     * Zero forces a probe at the next chance, as startBrowsing does.
     */
    private long lastProbe;
    /**
     * Zero forces a refresh on the next update, as a finished map check does.
     */
    private long lastRefresh;
    /**
     * Ids of every game in the last browser list, including rows that were filtered out; rejoin
     * probing skips the hosts of these games.
     */
    private final Set<Long> seenGames = new HashSet<>();

    // ----- create mode -----
    private boolean connecting;
    /**
     * Time the lobby was entered: set when hosting starts, on promotion, and on welcome for a
     * non-host. It is read only by showHostTip.
     */
    private long hostingSince;

    // ----- in a session -----
    private boolean hosting;
    /**
     * Last lobby message, kept so the next one can be diffed for join, leave and control lines.
     */
    private LanMessages.LobbyState lobbyState;
    private LanLobbyView lobby;
    private final List<ChatLine> chat = new ArrayList<>();
    /**
     * Load percent per participant id, filled by onLoadProgress and cleared only in newSession.
     */
    private final Map<Integer, Integer> loadStates = new HashMap<>();
    /**
     * Upload percent per participant while this client hosts; it is passed to the lobby view only
     * when hosting.
     */
    private final Map<Integer, Integer> sending = new HashMap<>();

    /**
     * Seconds left as a float, counted down by update; countdownShown is the last whole second
     * announced in chat.
     */
    private float countdownLeft;
    private int countdownShown;
    /**
     * Set once Env.launch has been called for this session, so startGame does not launch twice and
     * onDisconnected leaves the connection to the game.
     */
    private boolean launched;
    private boolean welcomed;

    // ----- downloading a map from the host -----
    private int mapState = 0;
    /**
     * Bytes done and the total from the last map progress event; mapPercent turns them into a bar.
     */
    private long mapDone;
    private int mapTotal;
    /**
     * mapFailedText and mapFailedTitle wait for takeMapFailure; mapFailureTitle keeps the title of
     * the failure last taken.
     */
    private String mapFailedText;
    private String mapFailedTitle;
    private String mapFailureTitle;
    /**
     * Null while an issue check is pending or the map is not in hand; starting and readying need
     * NONE.
     */
    private MapIssue mapIssue;
    /**
     * Counter that tags each issue check; bumping it, here or in onMapState, makes any pending
     * answer stale.
     */
    private int mapIssueCheck;

    /** Answered asynchronously so the UI thread never asks the operating system about files. */
    private final Map<String, Boolean> mapChecks = new HashMap<>();
    /**
     * Keys with a lookup in flight, at most MAX_MAP_CHECKS of them.
     */
    private final Set<String> mapChecking = new HashSet<>();

    /**
     * Game setup from the last start or rejoin message; startGame needs it again when the issue
     * check answers late.
     */
    private LanGameSetup setup;

    private int rejoinPercent;
    /** True while the next lobby message answers this player's own Ready request. */
    private boolean ownReadyAsked;
    /**
     * Change counter bumped by touch; if it wraps around, it still reads as a change to a renderer
     * comparing for equality.
     */
    private int version;

    /**
     * Starts nothing by itself; browsing begins when the page is shown or join mode is chosen.
     */
    public LanLauncherModel( final Env env ) {
        this.env = env;
    }

    /** Adds a chat line, keeping only the latest {@link #MAX_CHAT_LINES}. */
    private void addChat( final String from, final String text, final boolean system ) {
        touch();
        this.chat.add(new ChatLine(from, text, system));
        // Example: at 200 lines, adding one makes 201, so index 0 goes and 200 remain.
        while (this.chat.size() > MAX_CHAT_LINES) {
            this.chat.remove(0);
        }
    }

    private void addSystem( final String text ) {
        addChat(null, text, true);
    }

    /** Checks the map in hand for issues; a newer check makes an older answer stale. */
    private void checkMapIssue( final File file ) {
        // Taking the number first lets a later check, or a map state change in onMapState,
        // invalidate this one's answer.
        final int check = ++this.mapIssueCheck;
        // With no file there is nothing to check, so the issue is NONE at once and no callback
        // runs.
        if (file == null) {
            this.mapIssue = MapIssue.NONE;
            return;
        }
        // Null marks the answer as pending; startGame waits and canReady stays false until it
        // arrives.
        this.mapIssue = null;
        this.env.mapIssue(file, found -> {
            // Drops answers that are stale or that arrive after the session has ended.
            if (check != this.mapIssueCheck || this.session == null) {
                return;
            }
            // A null answer means the check itself failed. The map is reported as failed, and a
            // game waiting in LOADING or REJOIN for this answer is abandoned through launchFailed;
            // mapIssue stays null, so readying and starting stay blocked.
            if (found == null) {
                final String message = LanText.mapFailed(5);
                addSystem(message);
                this.mapFailedText = message;
                this.mapFailedTitle = LanText.mapFailedTitle();
                this.attention.onEvent(LanAttention.Event.MAP_FAILED);
                if (this.setup != null && !this.launched && (this.mode == Mode.LOADING || this.mode == Mode.REJOIN)) {
                    launchFailed();
                }
                rebuildLobby();
                return;
            }
            this.mapIssue = found;
            // An issue is shown in chat and queued as a map failure, but the game is still handed
            // to startGame below, which turns a non-NONE issue into launchRefused.
            if (found != MapIssue.NONE) {
                addSystem(LanText.mapIssue(found));
                this.mapFailedText = LanText.mapIssue(found);
                this.mapFailedTitle = LanText.mapIssueTitle();
                this.attention.onEvent(LanAttention.Event.MAP_FAILED);
            }
            // onStart or onRejoin may have arrived while the check was pending; startGame returned
            // then because mapIssue was null, so it is called again now.
            if (this.setup != null && !this.launched && (this.mode == Mode.LOADING || this.mode == Mode.REJOIN)) {
                startGame(this.setup);
            }
            rebuildLobby();
        });
    }

    /**
     * Null outside a session; every send helper checks it.
     */
    private LanClient client() {
        return this.session == null ? null : this.session.client();
    }

    /**
     * Built fresh on each connect from Env, so name or portrait changes take effect in the next
     * session.
     */
    private LanClient.Config clientConfig() {
        final LanClient.Config config = new LanClient.Config();
        config.engineVersion = this.env.engineVersion();
        config.buildCommit = this.env.buildCommit();
        config.officialBuild = this.env.official();
        config.dataChecksum = this.env.dataChecksum();
        final String name = this.env.playerName();
        // Example: a 20-character name keeps its first 15 characters and loses the last 5.
        config.playerName = name.length() > 15 ? name.substring(0, 15) : name;
        // A missing portrait is sent as an empty string.
        config.portrait = this.env.portrait() == null ? "" : this.env.portrait();
        config.controlScheme = this.env.controlScheme();
        config.mapIndex = this.env.mapIndex();
        config.events = this.env.ui();
        return config;
    }

    /**
     * Does nothing while a session exists. Browsing stops first; if the session cannot start, the
     * half-made session is ended, ipError is set and browsing resumes.
     */
    private void connect( final InetSocketAddress address, final RejoinKey rejoinKey ) {
        if (inSession()) {
            return;
        }
        stopBrowsing();
        try {
            final LanSession s = newSession();
            s.setHostTemplate(hostTemplate());
            // connecting stays true until onWelcome, or until endSession clears it.
            this.connecting = true;
            this.hosting = false;
            final LanClient.Config config = clientConfig();
            // Null for a fresh join; a stored key when rejoining a listed game.
            config.rejoinKey = rejoinKey;
            s.connect(config, address);
        } catch ( final IOException | RuntimeException e ) {
            LauncherLog.w("Unable to connect", e);
            endSession();
            this.ipError = LanText.connectFailed();
            startBrowsing();
        }
    }

    /** Say what changed in the per-slot control mode, for a system line. */
    private void controlSchemeLines( final LanMessages.LobbyState before, final LanMessages.LobbyState after,
                                     final Map<Integer, String> names ) {
        // Collects the old scheme per participant id from kind-2 slots and observers; participants
        // new in after are skipped, since lobbyChanged already writes a join line for them.
        final Map<Integer, Integer> was = new HashMap<>();
        for ( final LanData.SlotInfo slot : before.slots ) {
            if (slot.kind == 2) {
                was.put(slot.participantId, slot.controlScheme);
            }
        }
        for ( final LanData.ObserverInfo observer : before.observers ) {
            was.put(observer.participantId, observer.controlScheme);
        }
        for ( final LanData.SlotInfo slot : after.slots ) {
            // The Integer from the map is unboxed against the int, so values are compared, not
            // objects.
            if (slot.kind == 2 && was.containsKey(slot.participantId)
                    && was.get(slot.participantId) != slot.controlScheme) {
                addSystem(LanText
                        .controlSchemeNow(slot.name, slot.controlScheme == 1));
            }
        }
        for ( final LanData.ObserverInfo observer : after.observers ) {
            if (was.containsKey(observer.participantId)
                    && was.get(observer.participantId) != observer.controlScheme) {
                addSystem(LanText.controlSchemeNow(observer.name,
                        observer.controlScheme == 1));
            }
        }
    }

    /**
     * Clears the session fields before ending the session. Chat, load states, setup, launched and
     * map state are left as they are and reset by newSession instead; callers set the mode.
     */
    private void endSession() {
        touch();
        final LanSession s = this.session;
        this.session = null;
        this.hosting = false;
        this.connecting = false;
        this.welcomed = false;
        this.lobby = null;
        this.lobbyState = null;
        this.attention.clear();
        this.sending.clear();
        this.countdownLeft = 0;
        this.countdownShown = 0;
        // The listener is removed before the session ends, so no further event reaches this model
        // for a session it has dropped.
        if (s != null) {
            s.removeListener(this.listener);
            LanSessions.end(s);
        }
    }

    /**
     * Is the map of a listed game in hand? Checked by hash and size in the background; until that
     * answer is in, and when the game gives no hash, the map name decides.
     */
    private boolean haveMap( final LanData.GameInfo info ) {
        // A game without a hash is matched by name alone, and that answer is not cached.
        if (info.mapSha256.length == 0) {
            return this.env.hasMapNamed(info.mapName);
        }
        final String checksum = MapHash.hex(info.mapSha256);
        // The key joins the hex hash and the size as "<hex>/<size>", so two listings of the same
        // file under different names share one cached answer.
        final String key = checksum + "/" + info.mapSize;
        final Boolean cached = this.mapChecks.get(key);
        if (cached != null) {
            return cached.booleanValue();
        }
        // At most two lookups run at once; when both are busy, nothing is recorded and a later
        // refresh asks again. add also refuses a key already in flight.
        if (this.mapChecking.size() < MAX_MAP_CHECKS && this.mapChecking.add(key)) {
            final LanData.MapInfo wanted = new LanData.MapInfo();
            wanted.name = info.mapName;
            wanted.size = info.mapSize;
            wanted.sha256 = info.mapSha256;
            wanted.crc32 = info.mapCrc32;
            final Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    Boolean found = null;
                    try {
                        // Runs on its own thread so the index search does not hold up the UI; a
                        // failure leaves found null.
                        found = LanLauncherModel.this.env.mapIndex().find(wanted) != null;
                    } catch (final IOException | RuntimeException ignore) {
                        found = null;
                    }
                    final Boolean result = found;
                    LanLauncherModel.this.env.ui().execute(new Runnable() {
                        @Override
                        public void run() {
                            // A failed lookup falls back to the name check, and that answer is
                            // cached like a real one.
                            LanLauncherModel.this.mapChecks.put(key,
                                    Boolean.valueOf(result != null ? result.booleanValue() : LanLauncherModel.this.env.hasMapNamed(wanted.name)));
                            LanLauncherModel.this.mapChecking.remove(key);
                            // Zeroing lastRefresh makes the next update rebuild the list with the
                            // new answer.
                            LanLauncherModel.this.lastRefresh = 0;
                        }
                    });
                }
            }, "lan-map-check");
            // A daemon thread, so a pending lookup does not keep the JVM alive at exit.
            worker.setDaemon(true);
            worker.start();
        }
        // Until the lookup answers, the name decides, so a row may first show as having its map
        // and change later.
        return this.env.hasMapNamed(info.mapName);
    }

    /**
     * Host settings without game options or map, handed to each session this model connects as a
     * client.
     */
    private LanHost.Config hostTemplate() {
        final LanHost.Config config = new LanHost.Config();
        config.engineVersion = this.env.engineVersion();
        config.buildCommit = this.env.buildCommit();
        this.env.official();
        config.dataChecksum = this.env.dataChecksum();
        config.commandValidator = new LanCommandValidator();
        // Each config gets a new validator and a header supplier that asks LanGameStart every time
        // get is called.
        config.header = new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                return LanGameStart.header();
            }
        };
        return config;
    }

    private void lobbyChanged( final LanMessages.LobbyState state ) {
        final LanMessages.LobbyState before = this.lobbyState;
        final int self = myId();
        // Attention events are worked out against the old state before it is replaced;
        // ownReadyAsked is consumed here, so it applies to this one message only.
        final List<LanAttention.Event> events = LanAttention.diff(before, state, self, this.ownReadyAsked);
        this.ownReadyAsked = false;
        // The first lobby message of a session sets the baseline and writes no join or leave
        // lines.
        if (before != null) {
            final Map<Integer, String> beforeNames = names(before);
            final Map<Integer, String> afterNames = names(state);
            for ( final Map.Entry<Integer, String> joined : afterNames.entrySet() ) {
                // This player's own arrival is not announced.
                if (!beforeNames.containsKey(joined.getKey()) && joined.getKey().intValue() != self) {
                    addSystem(LanText.joined(joined.getValue()));
                }
            }
            for ( final Map.Entry<Integer, String> left : beforeNames.entrySet() ) {
                if (!afterNames.containsKey(left.getKey())) {
                    // When the owner changed in the same message, a departure is written as a host
                    // handover naming the new owner, or as a plain leave if that owner has no name
                    // in the new state.
                    if (state.ownerId != before.ownerId) {
                        final String host = afterNames.get(Integer.valueOf(state.ownerId));
                        addSystem(host == null ? LanText.left(left.getValue())
                                : LanText.newHost(left.getValue(), host));
                    } else {
                        addSystem(LanText.left(left.getValue()));
                    }
                }
            }
            controlSchemeLines(before, state, afterNames);
        }
        // The new state is stored and the view rebuilt before attention events fire, so anything
        // they trigger sees the new lobby.
        this.lobbyState = state;
        rebuildLobby();
        for ( final LanAttention.Event event : events ) {
            this.attention.onEvent(event);
        }
    }

    /**
     * Gives 255 without a client; onChat then compares senders against that value.
     */
    private int myId() {
        final LanClient client = client();
        return client == null ? 255 : client.participantId();
    }

    /**
     * Maps participant id to name for kind-2 slots and all observers; a null state gives an empty
     * map.
     */
    private static Map<Integer, String> names( final LanMessages.LobbyState state ) {
        final Map<Integer, String> out = new HashMap<>();
        if (state != null) {
            for ( final LanData.SlotInfo slot : state.slots ) {
                if (slot.kind == 2) {
                    out.put(Integer.valueOf(slot.participantId), slot.name);
                }
            }
            for ( final LanData.ObserverInfo observer : state.observers ) {
                out.put(Integer.valueOf(observer.participantId), observer.name);
            }
        }
        return out;
    }

    /**
     * Stored in this.session at once, so endSession in a caller's catch block can end it even if a
     * later step throws. Resets the per-session fields that endSession keeps, then registers the
     * session, its rejoin store and the listener before the caller connects.
     */
    private LanSession newSession() {
        final LanSession s = new LanSession(new LanTimings(), this.env.network());
        this.session = s;
        this.welcomed = false;
        this.launched = false;
        this.lobbyState = null;
        this.lobby = null;
        this.chat.clear();
        this.loadStates.clear();
        this.sending.clear();
        this.mapState = 0;
        this.mapDone = 0;
        this.mapTotal = 0;
        this.setup = null;
        LanSessions.begin(s);
        s.setRejoinStore(this.env.rejoinStore());
        s.addListener(this.listener);
        s.holdNetwork();
        return s;
    }

    /** Parses "a.b.c.d" or "a.b.c.d:port"; the port defaults to 6112. */
    public static InetSocketAddress parseAddress( final String text ) {
        if (text == null) {
            return null;
        }
        final Matcher m = ADDRESS.matcher(text);
        if (!m.matches()) {
            return null;
        }
        final byte[] ip = new byte[4];
        for ( int i = 0; i < 4; i++ ) {
            final int part = Integer.parseInt(m.group(i + 1));
            if (part > 255) {
                return null;
            }
            // The cast keeps the low 8 bits, e.g. 200 becomes byte -56, which getByAddress reads
            // back as 200.
            ip[i] = (byte) part;
        }
        int port = LanProtocol.DEFAULT_PORT;
        // Port 0 and values above 65535, such as 99999, are refused.
        if (m.group(5) != null) {
            port = Integer.parseInt(m.group(5));
            if (port < 1 || port > 65535) {
                return null;
            }
        }
        try {
            // With exactly four bytes, getByAddress makes no network lookup; its checked exception
            // is answered with null.
            return new InetSocketAddress(InetAddress.getByAddress(ip), port);
        } catch ( final UnknownHostException e ) {
            return null;
        }
    }

    private void probeRejoinHosts( final long now ) {
        final RejoinStore store = this.env.rejoinStore();
        // Needs a rejoin store and a running browser, and runs at most once per PROBE_MS.
        if (store == null || this.browser == null || now - this.lastProbe < PROBE_MS) {
            return;
        }
        this.lastProbe = now;
        final Set<InetAddress> hosts = new HashSet<>();
        for ( final RejoinKey key : store.all() ) {
            // Games already in the browser list need no probe; the others are probed at their
            // stored host.
            if (key.host != null && !this.seenGames.contains(Long.valueOf(key.gameId))) {
                final InetSocketAddress address = parseAddress(key.host);
                if (address != null) {
                    hosts.add(address.getAddress());
                }
            }
        }
        if (!hosts.isEmpty()) {
            this.browser.probe(hosts);
        }
    }

    private void rebuildLobby() {
        // Touches even without a lobby state, so chat and map changes still reach renderers;
        // upload percents go to the view only while hosting.
        touch();
        if (this.lobbyState != null) {
            this.lobby = LanLobbyView.of(this.lobbyState, myId(), this.hosting ? this.sending : null,
                    mapPercent(), this.env.reforgedSkin());
        }
    }

    private void refreshGames() {
        final List<GameRow> rows = new ArrayList<>();
        // Every found id is recorded before any filtering, so probing skips the hosts of games
        // that are listed but hidden here.
        this.seenGames.clear();
        for ( final LanDiscovery.Found found : this.browser.games() ) {
            final LanData.GameInfo info = found.info;
            this.seenGames.add(Long.valueOf(info.gameId));
            // Any protocol other than ours, or any engine or commit mismatch, marks the row as
            // another version, and such a row cannot be joined.
            final boolean otherVersion = info.protocolVersion != LanProtocol.PROTOCOL_VERSION
                    || !info.engineVersion.equals(this.env.engineVersion())
                    || !info.buildCommit.equals(this.env.buildCommit());
            boolean rejoin;
            // State 2 rows appear only with a stored rejoin key for that game id, any other state
            // besides 0 is hidden, and state 0 rows are normal joins.
            if (info.state == 2) {
                rejoin = rejoinKeyOf(info.gameId) != null;
                if (!rejoin) {
                    continue;
                }
            } else if (info.state != 0) {
                continue;
            } else {
                rejoin = false;
            }
            // haveMap is not asked for other-version rows, so they start no map lookup.
            final boolean mapFromHost = !otherVersion && !haveMap(info);
            final String map = info.mapTitle.isEmpty() ? info.mapName : info.mapTitle;
            final GameRow row = new GameRow(found, map, LanText.gameLine(GlueText.plain(map), info.players,
                    info.maxPlayers), LanText.tag(rejoin, mapFromHost, otherVersion,
                    otherVersion ? LanText.buildLabel(info.engineVersion, info.buildCommit) : null), otherVersion,
                    rejoin, mapFromHost);
            // Portrait id and file are both derived from the announced portrait and the skin
            // setting.
            row.portrait = LanPortraitId.decode(info.portrait, this.env.reforgedSkin());
            row.portraitFile = LanPortraitId.file(info.portrait, this.env.reforgedSkin());
            rows.add(row);
        }
        // Sorted by name, ignoring case; Collections.sort is stable, so equal names keep their
        // discovery order.
        Collections.sort(rows, new Comparator<GameRow>() {
            @Override
            public int compare( final GameRow a, final GameRow b ) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        // The signature strings together everything a row shows; version is bumped only when it
        // differs, so a refresh every LIST_REFRESH_MS does not force redraws.
        final StringBuilder signature = new StringBuilder();
        for ( final GameRow row : rows ) {
            signature.append(row.id()).append('|').append(row.name).append('|').append(row.line).append('|')
                    .append(row.tag).append('|').append(row.portrait).append('|')
                    .append(row.portraitFile).append(';');
        }
        if (!signature.toString().equals(this.gamesSignature)) {
            this.gamesSignature = signature.toString();
            touch();
        }
        // The list itself is replaced on every refresh, even when the signature matched.
        this.games = rows;
    }
    /**
     * Signature of the last list that bumped the version; stopBrowsing resets it.
     */
    private String gamesSignature = "";

    /**
     * Null when there is no store or no key saved for that game.
     */
    private RejoinKey rejoinKeyOf( final long gameId ) {
        final RejoinStore store = this.env.rejoinStore();
        return store == null ? null : store.load(gameId);
    }

    /**
     * Touches only on a real change.
     */
    private void setMode( final Mode mode ) {
        if (this.mode != mode) {
            this.mode = mode;
            touch();
        }
    }

    /** The launcher slot list for the human and computer slots of a started game. */
    public static String slotsOf( final LanGameSetup setup ) {
        final StringBuilder commands = new StringBuilder();
        for ( final LanData.SlotInfo slot : setup.slots ) {
            final String kind;
            // Only kinds 2 and 3 become launcher slots; other kinds are skipped.
            if (slot.kind == 2) {
                kind = "USER";
            } else if (slot.kind == 3) {
                // Computer level 0 is newbie, 2 is insane, and any other value, such as 1 or 5, is
                // normal.
                kind = slot.computerLevel == 0 ? "COMPUTER_NEWBIE"
                        : slot.computerLevel == 2 ? "COMPUTER_INSANE" : "COMPUTER_NORMAL";
            } else {
                continue;
            }
            // Each slot keeps its own index, so skipped kinds leave gaps rather than shifting
            // later slots.
            new LauncherSlot(slot.index, kind, slot.race, slot.team, slot.color).appendTo(commands);
        }
        return commands.toString();
    }

    private void startBrowsing() {
        // Does nothing if a browser already runs. Without a network the list is emptied and no
        // error is set; a start failure sets browseError and leaves browser null, so the next call
        // tries again.
        if (this.browser != null) {
            return;
        }
        if (!networkAvailable()) {
            this.games = Collections.emptyList();
            return;
        }
        try {
            final LanBrowser b = new LanBrowser(this.env.network(), new LanTimings());
            b.start();
            this.browser = b;
            this.browseError = null;
            // lastProbe is zeroed and a probe runs at once, so stored rejoin hosts are asked
            // without waiting PROBE_MS.
            this.lastProbe = 0;
            probeRejoinHosts(System.currentTimeMillis());
        } catch ( final IOException | RuntimeException e ) {
            LauncherLog.w("The search for LAN games cannot run", e);
            this.browseError = LanText.searchFailed();
        }
    }

    private void startGame( final LanGameSetup setup ) {
        final LanClient client = client();
        final File mapFile = client == null ? null : client.mapFile();
        // No map file yet: a rejoin keeps waiting until mapState is 4, and any other case fails
        // the launch.
        if (mapFile == null) {
            if (this.mode == Mode.REJOIN && this.mapState != 4) {
                // A rejoin waits until its map download has finished or failed.
                return;
            }
            launchFailed();
            return;
        }
        // A pending issue check returns quietly; its answer calls this method again.
        if (this.launched || this.mapIssue == null) {
            return;
        }
        if (this.mapIssue != MapIssue.NONE) {
            launchRefused(this.mapIssue);
            return;
        }
        // launched is set before Env.launch, so a second start or a late issue answer does not
        // launch again.
        this.launched = true;
        final LaunchRequest request = LaunchRequest.lan(this.session, mapFile.getAbsolutePath(),
                slotsOf(setup));
        // The issue check has just passed, so the request is marked as checked.
        request.mapChecked = true;
        this.env.launch(request);
    }

    private void stopBrowsing() {
        // Empties the list and its signature whether or not a browser was running.
        if (this.browser != null) {
            this.browser.close();
            this.browser = null;
        }
        this.games = Collections.emptyList();
        this.gamesSignature = "";
    }

    /** Marks the state as changed; see {@link #version}. */
    private void touch() {
        this.version++;
    }

    /** Keep the lobby rows' upload bar up to date; the status events are what erase it. */
    private void watchMapSending( final LanHost host ) {
        host.mapListener = new LanHost.MapListener() {
            @Override
            public void onMapSending( final int participantId, final long sent, final int total ) {
                // The percent is computed on the calling thread, then posted to the UI executor;
                // e.g. 750 of 1000 gives 75, and a total of 0 or less gives 0.
                final int percent = total <= 0 ? 0 : (int) Math.min(100, (sent * 100L) / total);
                LanLauncherModel.this.env.ui().execute(new Runnable() {
                    @Override
                    public void run() {
                        LanLauncherModel.this.sending.put(participantId, percent);
                        rebuildLobby();
                    }
                });
            }

            @Override
            public void onMapStatus( final int participantId, final int status, final int total ) {
                // Any status other than 1 removes the participant's bar.
                if (status != 1) {
                    LanLauncherModel.this.env.ui().execute(new Runnable() {
                        @Override
                        public void run() {
                            LanLauncherModel.this.sending.remove(participantId);
                            rebuildLobby();
                        }
                    });
                }
            }
        };
    }

    public LanAttention attention() {
        return this.attention;
    }

    public String browseError() {
        return this.browseError;
    }

    /**
     * Needs the lobby mode, a row of one's own, the map in hand and an issue check that answered
     * NONE; a pending check counts as not ready.
     */
    public boolean canReady() {
        return this.mode == Mode.LOBBY && this.lobby != null && this.lobby.mine != null && this.mapReady() && this.mapIssue == MapIssue.NONE;
    }

    /**
     * Only the host may cancel, and only during a countdown; the mode changes when
     * onCountdownCancel arrives.
     */
    public void cancelStart() {
        final LanClient client = client();
        if (client != null && this.hosting && this.mode == Mode.COUNTDOWN) {
            client.send(new LanMessages.CountdownCancel());
        }
    }

    /**
     * Switches the map of a hosted game in the lobby; null on success, else the reason it did not.
     */
    public String changeMap( final CreateSettings settings ) {
        // The settings' own issue is checked before anything else, so it wins over the
        // not-in-lobby message.
        if (settings.issue != MapIssue.NONE) {
            return LanText.mapIssue(settings.issue);
        }
        final LanSession s = this.session;
        if (!this.hosting || s == null || s.host() == null || this.mode != Mode.LOBBY || settings.map == null) {
            return LanText.mapChangeFailed();
        }
        // Let the map index find the new map's folder.
        if (settings.mapFile != null) {
            this.env.mapIndex().addRoot(settings.mapFile.getParentFile());
        }
        // The host's boolean answer becomes null or the failure text.
        return s.host().changeMap(settings.map, settings.mapFile, settings.maxSlots, settings.playerMask,
                settings.syncWarning) ? null : LanText.mapChangeFailed();
    }

    /**
     * A read-only view over the live list, so later lines show through it.
     */
    public List<ChatLine> chat() {
        return Collections.unmodifiableList(this.chat);
    }

    public void clearIpError() {
        this.ipError = null;
    }

    /**
     * Rounds up, e.g. 2.3 seconds left shows as 3; outside a countdown it is 0.
     */
    public int countdownSeconds() {
        return this.mode == Mode.COUNTDOWN ? (int) Math.ceil(this.countdownLeft) : 0;
    }

    /**
     * Checks in this order: existing session, map issue, network; each failure returns text and
     * changes nothing.
     */
    public String create( final CreateSettings settings ) {
        if (inSession()) {
            return LanText.leaveFirst();
        }
        if (settings.issue != MapIssue.NONE) {
            return LanText.mapIssue(settings.issue);
        }
        if (!networkAvailable()) {
            return LanText.noWifi();
        }
        stopBrowsing();
        try {
            // hosting and connecting are set at once; connecting clears on the welcome from this
            // player's own host.
            final LanSession s = newSession();
            this.hosting = true;
            this.connecting = true;
            final LanHost.Config config = new LanHost.Config();
            config.engineVersion = this.env.engineVersion();
            config.buildCommit = this.env.buildCommit();
            this.env.official();
            config.dataChecksum = this.env.dataChecksum();
            // A name of only spaces counts as blank and gets the default built from the player
            // name.
            config.options.gameName = settings.gameName.trim().isEmpty() ? LanText.defaultGameName(this.env.playerName())
                    : settings.gameName.trim();
            config.options.speed = settings.speed;
            config.options.observers = settings.observers;
            config.options.lockTeams = settings.lockTeams;
            config.options.teamsTogether = settings.teamsTogether;
            config.options.fullSharedControl = settings.fullSharedControl;
            config.options.randomRaces = settings.randomRaces;
            config.map = settings.map;
            config.mapFile = settings.mapFile;
            config.syncWarning = settings.syncWarning;
            config.maxSlots = settings.maxSlots;
            config.playerMask = settings.playerMask;
            config.port = settings.port;
            config.countdownMs = settings.countdownMs;
            config.commandValidator = new LanCommandValidator();
            config.header = new Supplier<byte[]>() {
                @Override
                public byte[] get() {
                    return LanGameStart.header();
                }
            };
            if (settings.mapFile != null) {
                // As in changeMap, the map's folder is added to the index, here before the host
                // opens.
                this.env.mapIndex().addRoot(settings.mapFile.getParentFile());
            }
            final int port = s.openHost(config);
            watchMapSending(s.host());
            try {
                // Failing to announce is only logged; the host stays open and the local client
                // still connects.
                s.announce();
            } catch ( final IOException e ) {
                LauncherLog.w("The game cannot be announced on the network", e);
            }
            // hostingSince starts before the local client connects, so the tip timer counts from
            // creation.
            this.hostingSince = System.currentTimeMillis();
            s.connect(clientConfig(), new InetSocketAddress("127.0.0.1", port));
            return null;
        } catch ( final IOException | RuntimeException e ) {
            LauncherLog.w("Unable to host", e);
            endSession();
            return LanText.createFailed(e.getMessage());
        }
    }

    public String error() {
        return this.error;
    }

    /** Called once the launched game is over. */
    public void gameEnded() {
        // Goes back to JOIN without starting the browser; pageShown starts it when the page is
        // seen again.
        endSession();
        setMode(Mode.JOIN);
    }

    /** The games found on the network, as last refreshed. */
    public List<GameRow> games() {
        return this.games;
    }

    public boolean hostCanStart() {
        // Like canReady, but also needs the view's host action to be START.
        return this.mode == Mode.LOBBY && this.lobby != null && this.lobby.hostAction() == LanLobbyView.HostAction.START
                && this.mapReady() && this.mapIssue == MapIssue.NONE;
    }

    /** Sends new game options as the host. */
    public void hostOptions( final LanData.Options options ) {
        final LanClient client = client();
        if (client != null) {
            client.send(new LanMessages.HostOptions(options));
        }
    }

    public void hostPrimary() {
        // Goes through the public startGame, which also checks the lobby view's own canStart.
        if (hostCanStart()) {
            startGame();
        }
    }

    public void hostSetup( final int handicap, final int placement, final int units, final int heroes, final int income ) {
        final LanClient client = client();
        if (client != null) {
            client.send(new LanMessages.HostSetup(handicap, placement, units, heroes, income));
        }
    }

    public void hostSlot( final int participantId, final int action, final int slot ) {
        final LanClient client = client();
        if (client != null) {
            client.send(new LanMessages.HostSlot(participantId, action, slot));
        }
    }

    public boolean inSession() {
        return this.session != null;
    }

    public String ipError() {
        return this.ipError;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public boolean isHosting() {
        return this.hosting;
    }

    public void join( final GameRow row ) {
        // Rows from another version are ignored without a message; a rejoin row looks up its key
        // again, which gives null if the key was removed since the refresh.
        if (!row.joinable()) {
            return;
        }
        this.ipError = null;
        // Connects to the address the announcement came from, on the TCP port it advertised.
        connect(new InetSocketAddress(row.found.address, row.found.info.tcpPort),
                row.rejoin ? rejoinKeyOf(row.id()) : null);
    }

    public void joinByIp( final String address ) {
        // A bad address sets ipError and connects nothing.
        final InetSocketAddress target = parseAddress(address);
        if (target == null) {
            this.ipError = LanText.badAddress();
            return;
        }
        this.ipError = null;
        connect(target, null);
    }

    public void kickWatcher( final int participantId ) {
        hostSlot(participantId, 4, 0);
    }

    public void launchFailed() {
        // Sets the page error before leave, which ends the session and restarts browsing; launched
        // is cleared so the next session does not start out as launched.
        this.error = LanText.launchFailed();
        this.launched = false;
        leave();
    }

    public void launchRefused( final MapIssue issue ) {
        this.error = LanText.mapIssue(issue);
        this.launched = false;
        leave();
    }

    public void leave() {
        final LanClient client = client();
        // The client is told to leave before endSession drops the reference to it; the page then
        // returns to JOIN and browsing resumes.
        if (client != null) {
            client.leave(0);
        }
        endSession();
        setMode(Mode.JOIN);
        startBrowsing();
    }

    /** The question to ask before leaving a hosted game, or null to just leave. */
    public String leaveConfirmation() {
        // Only a host with a lobby view is asked; the next host's name is included only when host
        // migration is on.
        return (!this.hosting || this.lobby == null) ? null
                : LanText.leaveConfirm(this.env.hostMigration() ? this.lobby.nextHostName() : null);
    }

    /** A participant's load progress, or -1 if none has been reported. */
    public int loadPercent( final int participantId ) {
        final Integer loaded = this.loadStates.get(participantId);
        return loaded == null ? -1 : loaded.intValue();
    }

    public LanLobbyView lobby() {
        return this.lobby;
    }

    public File lobbyMapFile() {
        final LanClient client = client();
        // The client's map file, given only while mapState is 3.
        return client == null || this.mapState != 3 ? null
                : client.mapFile();
    }

    public String mapFailureTitle() {
        // Falls back to the generic title when the last taken failure had none, as with a download
        // failure from onMapState, which sets text but no title.
        return this.mapFailureTitle == null ? LanText.mapFailedTitle() : this.mapFailureTitle;
    }

    public MapIssue mapIssue() {
        // A pending check reads as NONE here, while canReady and hostCanStart need the field
        // itself to be NONE.
        return this.mapIssue == null ? MapIssue.NONE : this.mapIssue;
    }

    /** The bar beside the map name while one is moving, or -1 for no bar at all. */
    public int mapPercent() {
        // Only states 1 and 2 show a bar.
        if (this.mapState != 1 && this.mapState != 2) {
            return -1;
        }
        if (this.mapTotal <= 0) {
            return 0;
        }
        // Example: 1,500,000 of 3,000,000 bytes gives 50; the long product keeps large sizes from
        // overflowing, and min caps progress reported past the total.
        return (int) Math.min(100, (this.mapDone * 100L) / this.mapTotal);
    }

    public String mapProgressText() {
        return LanText.mapProgress(this.mapDone, this.mapTotal);
    }

    public boolean mapReady() {
        return this.mapState == 3;
    }

    public int mapState() {
        return this.mapState;
    }

    public Mode mode() {
        return this.mode;
    }

    public boolean networkAvailable() {
        // Asked on every call; the answer is not cached.
        return this.env.network().isNetworkAvailable();
    }

    public void pageHidden() {
        // A session is kept while the page is hidden; only browsing stops.
        this.attention.setPageShown(false);
        if (!inSession()) {
            stopBrowsing();
        }
    }

    public void pageShown() {
        this.attention.setPageShown(true);
        // A lobby or countdown mode left without a session falls back to JOIN before browsing
        // resumes.
        if (!inSession() && (this.mode == Mode.LOBBY || this.mode == Mode.COUNTDOWN)) {
            setMode(Mode.JOIN);
        }
        if (!inSession() && this.mode == Mode.JOIN) {
            startBrowsing();
        }
    }

    public int rejoinPercent() {
        return this.rejoinPercent;
    }

    public void sendChat( final String text ) {
        final LanClient client = client();
        // Null or blank text sends nothing; longer text is cut to 255 characters after trimming.
        final String trimmed = text == null ? "" : text.trim();
        if (client != null && !trimmed.isEmpty()) {
            client.send(new LanMessages.Chat(0, 0, trimmed.length() > 255 ? trimmed.substring(0, 255) : trimmed));
        }
    }

    public LanSession session() {
        return this.session;
    }

    public void setReady( final boolean ready ) {
        final LanClient client = client();
        if (client != null && canReady()) {
            // ownReadyAsked is set before the request, so the next lobby message is read as the
            // answer to it.
            this.ownReadyAsked = true;
            client.setReady(ready);
        }
    }

    /** The setup of the started game, if any. */
    public LanGameSetup setup() {
        return this.setup;
    }

    public void showCreate() {
        if (!inSession()) {
            setMode(Mode.CREATE);
            // Browsing stops on the create page.
            stopBrowsing();
        }
    }

    /** Whether to show the hosting tip: still alone in the lobby after a while. */
    public boolean showHostTip() {
        // hostingSince is also set on welcome for non-hosts, but the hosting check limits the tip
        // to hosts.
        return this.hosting && this.mode == Mode.LOBBY && this.lobby != null && this.lobby.humans <= 1
                && System.currentTimeMillis() - this.hostingSince > HOST_TIP_MS;
    }

    public void showJoin() {
        if (!inSession()) {
            setMode(Mode.JOIN);
            this.ipError = null;
            startBrowsing();
        }
    }

    public void slotRequest( final int slot, final int race, final int team, final int color, final int handicap ) {
        final LanClient client = client();
        if (client != null) {
            client.send(new LanMessages.SlotRequest(slot, race, team, color, handicap));
        }
    }

    public String takeError() {
        // Returns the message once and clears it, so it is shown a single time.
        final String error = this.error;
        this.error = null;
        return error;
    }

    public String takeMapFailure() {
        final String failure = this.mapFailedText;
        this.mapFailedText = null;
        // Moves the pending title into mapFailureTitle as the text is taken, so the title stays
        // readable after the text is consumed.
        this.mapFailureTitle = this.mapFailedTitle;
        this.mapFailedTitle = null;
        return failure;
    }

    public void takeSlot( final int slot ) {
        // Keeps this player's current race, team, colour and handicap; with no own row, team and
        // colour default to the slot number, race to 0 and handicap to 100.
        final LanLobbyView.Row mine = this.lobby == null ? null : this.lobby.mine;
        final int race = mine == null ? 0 : mine.race;
        final int team = mine == null ? slot : mine.team;
        final int color = mine == null ? slot : mine.color;
        final int handicap = mine == null ? 100 : mine.handicap;
        slotRequest(slot, race, team, color, handicap);
    }

    /**
     * Call once per frame with the seconds since the last call; countdownLeft counts in the same
     * seconds that onCountdown sets.
     */
    public void update( final float delta ) {
        this.attention.update(delta);
        if (this.mode == Mode.COUNTDOWN) {
            this.countdownLeft = Math.max(0, this.countdownLeft - delta);
            final int whole = (int) Math.ceil(this.countdownLeft);
            // Example: from 5 with 0.016 per frame, chat gets a line as the value reaches 4, 3, 2
            // and 1; reaching 0 adds none.
            if (whole != this.countdownShown && whole > 0) {
                this.countdownShown = whole;
                addSystem(LanText.countdown(whole));
            }
        }
        if (this.browser != null) {
            final long now = System.currentTimeMillis();
            // The browser is polled every frame; probing and list rebuilding follow at their own
            // slower rates.
            this.browser.poll(now);
            probeRejoinHosts(now);
            if (now - this.lastRefresh >= LIST_REFRESH_MS) {
                this.lastRefresh = now;
                refreshGames();
            }
        }
    }

    /** Cheap: renderers compare it against last frame and rebuild only on change. */
    public int version() {
        return this.version;
    }

    public void watch( final boolean requested ) {
        final LanClient client = client();
        if (client != null) {
            // Asks for slot 253 when requested and 254 otherwise, with race, team and colour zero
            // and handicap 100.
            client.send(new LanMessages.SlotRequest(requested ? 253 : 254, 0, 0, 0,
                    100));
        }
    }

    public void startGame() {
        final LanClient client = client();
        // Only asks the host to start; launching happens later in onStart, through the private
        // startGame.
        if (client != null && this.lobby != null && this.lobby.canStart() && this.mode == Mode.LOBBY
                && this.mapIssue == MapIssue.NONE) {
            client.send(new LanMessages.StartRequest());
        }
    }

    /**
     * Receives client events; it is registered in newSession and removed in endSession, and its
     * methods change model fields directly.
     */
    private final class Listener extends LanClient.Listener {
        @Override
        public void onLobby( final LanMessages.LobbyState state ) {
            lobbyChanged(state);
        }

        @Override
        public void onChat( final LanMessages.Chat chat ) {
            // Sender names come from the current lobby view; an unknown sender or a missing view
            // shows "?".
            final String who = LanLauncherModel.this.lobby == null ? null
                    : LanLauncherModel.this.lobby.nameOf(chat.from);
            addChat(who == null ? "?" : who, chat.text, false);
            // Own messages do not raise attention.
            if (chat.from != myId()) {
                LanLauncherModel.this.attention.onEvent(LanAttention.Event.CHAT);
            }
        }

        @Override
        public void onStart( final LanGameSetup start ) {
            // The setup is stored first, so a late issue answer can call startGame with it.
            LanLauncherModel.this.setup = start;
            setMode(Mode.LOADING);
            startGame(start);
        }

        @Override
        public void onCountdown( final int seconds ) {
            setMode(Mode.COUNTDOWN);
            LanLauncherModel.this.countdownLeft = seconds;
            // countdownShown starts at the full value, so update does not repeat this line.
            LanLauncherModel.this.countdownShown = seconds;
            addSystem(LanText.countdown(seconds));
            LanLauncherModel.this.attention.onEvent(LanAttention.Event.COUNTDOWN);
        }

        @Override
        public void onCountdownCancel() {
            // A cancel outside a countdown is ignored.
            if (LanLauncherModel.this.mode == Mode.COUNTDOWN) {
                setMode(Mode.LOBBY);
                LanLauncherModel.this.countdownLeft = 0;
                addSystem(LanText.countdownCancelled());
            }
        }

        @Override
        public void onWelcome( final LanMessages.Welcome welcome ) {
            LanLauncherModel.this.connecting = false;
            LanLauncherModel.this.welcomed = true;
            // Game state 0 leads to LOBBY and any other value to REJOIN.
            setMode(welcome.gameState == 0 ? Mode.LOBBY : Mode.REJOIN);
            LanLauncherModel.this.ipError = null;
            // A joining player's tip clock also starts here, though showHostTip also checks
            // hosting.
            if (!LanLauncherModel.this.hosting) {
                LanLauncherModel.this.hostingSince = System.currentTimeMillis();
            }
        }

        @Override
        public void onReject( final LanMessages.Reject reject ) {
            final String reason = LanText.reject(reject);
            // joining is read before endSession and setMode. A reject during a join shows only
            // beside the address field, while a reject later also sets the page error.
            final boolean joining = LanLauncherModel.this.mode == Mode.JOIN;
            endSession();
            setMode(Mode.JOIN);
            LanLauncherModel.this.ipError = reason;
            if (!joining) {
                LanLauncherModel.this.error = reason;
            }
            startBrowsing();
        }

        @Override
        public void onDisconnected( final String reason ) {
            // Events that arrive after leaving are ignored.
            if (LanLauncherModel.this.session == null) {
                return;
            }
            // welcomed is read before endSession clears it. Without a welcome, the failure is a
            // connect error beside the address field; after one, it is a lost-host page error.
            final boolean shaking = LanLauncherModel.this.welcomed;
            if (LanLauncherModel.this.mode == Mode.LOADING && LanLauncherModel.this.launched) {
                // Once the game is launched, the connection is left to it.
                return;
            }
            endSession();
            setMode(Mode.JOIN);
            if (!shaking) {
                LanLauncherModel.this.ipError = LanText.connectFailed();
            } else {
                LanLauncherModel.this.error = LanText.lostHost();
            }
            startBrowsing();
        }

        @Override
        public void onKicked( final String reason ) {
            // Ends the session as a disconnect does, with the kicked message as the page error.
            endSession();
            setMode(Mode.JOIN);
            LanLauncherModel.this.error = LanText.kicked();
            startBrowsing();
        }

        @Override
        public void onLoadProgress( final int participantId, final int percent ) {
            // Does not touch the version; readers get the value through loadPercent.
            LanLauncherModel.this.loadStates.put(Integer.valueOf(participantId), Integer.valueOf(percent));
        }

        @Override
        public void onMapProgress( final long done, final int total ) {
            LanLauncherModel.this.mapDone = done;
            LanLauncherModel.this.mapTotal = total;
            // rebuildLobby touches the version and passes the new mapPercent into the view.
            rebuildLobby();
        }

        @Override
        public void onMapState( final int state, final LanData.MapInfo ignored, final File file,
                                final int failure ) {
            // was is kept so messages fire only on transitions.
            final int was = LanLauncherModel.this.mapState;
            LanLauncherModel.this.mapState = state;
            // Any state other than 3 voids the issue and bumps the check counter, so an answer for
            // the previous file is dropped.
            if (state != 3) {
                LanLauncherModel.this.mapIssue = null;
                LanLauncherModel.this.mapIssueCheck++;
            }
            // The downloading line appears once per entry into state 1.
            if (state == 1 && was != 1) {
                addSystem(LanText.downloading());
            } else if (state == 3) {
                // Reaching 3 from 1 or 2 counts as a finished download; reaching it from any other
                // state checks the file without that message.
                if (was == 1 || was == 2) {
                    addSystem(LanText.mapReceived());
                    LanLauncherModel.this.attention.onEvent(LanAttention.Event.MAP_DOWNLOADED);
                }
                // The issue check runs only when entering 3, not on repeated state 3 events.
                if (was != 3) {
                    checkMapIssue(file);
                }
            } else if (state == 4) {
                // The failure text is built from the reported failure code.
                LanLauncherModel.this.mapFailedText =
                        LanText.mapFailed(failure);
                LanLauncherModel.this.attention.onEvent(LanAttention.Event.MAP_FAILED);
            }
            rebuildLobby();
        }

        @Override
        public void onPromoted( final LanHost host ) {
            if (LanLauncherModel.this.session == null) {
                return; // already left
            }
            // A promoted client becomes host: the tip timer restarts and map uploads from the new
            // host are tracked.
            LanLauncherModel.this.hosting = true;
            LanLauncherModel.this.hostingSince = System.currentTimeMillis();
            watchMapSending(host);
            rebuildLobby();
        }

        @Override
        public void onRejoin( final LanGameSetup start, final int rejoined, final int total ) {
            // Like onStart, but in REJOIN mode, where startGame may wait until the map has arrived
            // or failed.
            LanLauncherModel.this.setup = start;
            setMode(Mode.REJOIN);
            LanLauncherModel.this.rejoinPercent = 0;
            startGame(start);
        }
    }
}
