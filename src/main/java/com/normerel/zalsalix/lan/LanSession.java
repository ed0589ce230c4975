package com.normerel.zalsalix.lan;

import com.badlogic.gdx.Gdx;
import com.normerel.zalsalix.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.RejoinKey;
import net.zalsalix.lan.RejoinStore;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.host.LanHost;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanTimings;
import net.zalsalix.lan.transport.LanDiscovery;
import net.zalsalix.lan.transport.LanFaultInjector;
import net.zalsalix.lan.transport.LanLoop;
import net.zalsalix.lan.transport.LanNetwork;

/**
 * One LAN game's live state: the loops, host, client, and discovery it owns.
 * <p>
 * Each piece is made from this session's own {@link #timings() timings} and its
 * {@link #network() network}. The fault injector, host template and announce
 * flag are read when {@link #openHost} or {@link #connect} runs, so set them
 * before either.
 *
 * @see LanSessions
 */
public final class LanSession {

    private final LanTimings timings;
    private final LanNetwork network;
    private LanLoop hostLoop;
    private LanLoop clientLoop;
    private LanLoop searchLoop;
    private LanDiscovery announcing;
    private LanDiscovery searching;
    private LanHost host;
    private LanClient client;
    private final CopyOnWriteArrayList<LanClient.Listener> listeners = new CopyOnWriteArrayList<>();
    /** Counted down at the end of {@link #close()} - see {@link #awaitClosed}. */
    private final CountDownLatch closedLatch = new CountDownLatch(1);
    /** Fault injector applied to the loops this session creates. */
    private LanFaultInjector faults;
    /**
     * The store games save their rejoin keys into: saved at start, rejoin and host
     * change, cleared on reject reason 8, a kick, a game end, or a deliberate leave.
     */
    private volatile RejoinStore rejoinStore;
    /**
     * Set only by keepKey, so dropKey clears the key this session saved and leaves keys from other
     * sessions in the store.
     */
    private volatile boolean keptKey;
    /**
     * Meaningful only while keptKey is true. keepKey writes it before raising the flag, so a
     * thread that sees the flag also sees this id.
     */
    private volatile long keptGameId;
    /** Host settings handed to clients that connect without a host loop of their own. */
    private volatile LanHost.Config hostTemplate;
    /** Whether this game should put itself on the LAN list at all. */
    private boolean announce;
    /** Set by {@link #close}; keeps the session lock from being taken again. */
    private boolean closed;
    /** Whether this session holds the platform's session lock ({@code LanNetwork#acquireSessionLock}). */
    private boolean sessionLockHeld;

    /** The client, or {@code null} before {@link #connect}. */
    public LanClient client() {
        return client;
    }

    /** The hosted game, or the host this session's client was promoted to. */
    public LanHost host() {
        // A session that opened its own host returns it, even if its client also holds a promoted
        // host.
        LanHost h = host;
        if (h != null) {
            return h;
        }
        LanClient c = client();
        return c == null ? null : c.promotedHost();
    }

    /** The store this session's games save their rejoin keys into. */
    public void setRejoinStore(final RejoinStore store) {
        this.rejoinStore = store;
    }

    /** Saves the client's rejoin key into the store. */
    private void keepKey() {
        // Both fields are read once. With no store or no client, nothing is saved. A null key
        // leaves the earlier kept key on record.
        final RejoinStore store = rejoinStore;
        final LanClient c = client;
        if (store == null || c == null) {
            return;
        }
        final RejoinKey key = c.rejoinKey();
        if (key != null) {
            keptGameId = key.gameId;
            keptKey = true;
            store.save(key);
        }
    }

    /** Forgets the key this game kept: wrong, dead, or unwanted again. */
    private void dropKey() {
        final RejoinStore store = rejoinStore;
        // Clears nothing unless this session saved a key, and clears only that game's id. Calling
        // it twice is harmless.
        if (store != null && keptKey) {
            store.clear(keptGameId);
            keptKey = false;
        }
    }

    /** Host settings saved before the host exists; see {@link #connect}. */
    public void setHostTemplate(final LanHost.Config template) {
        this.hostTemplate = template;
    }

    /** Whether {@link #openHost} should put this game on the LAN list. */
    public void setAnnounce(final boolean announce) {
        this.announce = announce;
    }

    /**
     * Takes the platform's session lock once (and never after {@link #close});
     * {@link #close} releases it.
     */
    private synchronized void holdSession() {
        // Takes the lock at most once. After close released it, the lock is never taken again, so
        // a late search or connect cannot leave it held.
        if (sessionLockHeld || closed) {
            return;
        }
        sessionLockHeld = true;
        network.acquireSessionLock();
    }

    public LanSession(final LanTimings timings, final LanNetwork network) {
        this.timings = timings;
        this.network = network;
    }

    public LanSession(final LanTimings timings) {
        this(timings, LanSessions.network());
    }

    /** This session's platform network - its discovery and its session lock. */
    public LanNetwork network() {
        return network;
    }

    public LanTimings timings() {
        return timings;
    }

    /** Opens the game loop and the host. Returns the bound TCP port. */
    public int openHost(final LanHost.Config config) throws IOException {
        holdSession();
        hostLoop = new LanLoop("lan-host", timings);
        hostLoop.start();
        // The injector is read here, so a later setFaults does not reach this loop.
        if (faults != null) {
            hostLoop.setFaultInjector(faults);
        }
        host = new LanHost(hostLoop, config);
        final int port = host.open();
        // A failed announce is only logged; the host stays open.
        if (announce) {
            try {
                announce();
            } catch (final IOException e) {
                Log.warn("LAN: cannot announce the game: " + e);
            }
        }
        return port;
    }

    /** Starts a fresh LAN search on its own loop. */
    public synchronized void search(final LanDiscovery.Listener listener) throws IOException {
        // A second search shuts the first search and its loop down, so at most one search runs.
        // The lock is reentrant, so calling the synchronized stopSearch here is fine.
        stopSearch();
        holdSession();
        searchLoop = new LanLoop("lan-search", timings);
        searchLoop.start();
        searching = new LanDiscovery(searchLoop, network);
        searching.setListener(listener);
        searching.open();
        searching.search();
    }

    /** Stops the background search and its loop. */
    public synchronized void stopSearch() {
        if (searching != null) {
            searching.close();
            searching = null;
        }
        if (searchLoop != null) {
            searchLoop.shutdown(400);
            searchLoop = null;
        }
    }

    /**
     * Forwards the app's background/foreground state to the client; on returning
     * to the foreground, posts the catch-up pass to the render thread.
     */
    public void appState(final boolean background) {
        final LanClient c = client();
        if (c != null) {
            // The client gets 1 for background and 0 for foreground.
            c.appState(background ? 1 : 0);
        }
        // Read once so that a concurrent setCatchUp cannot change it between the check and the
        // post. Nothing is posted when Gdx.app is null.
        final Runnable r = catchUp;
        if (!background && r != null && Gdx.app != null) {
            Gdx.app.postRunnable(r);
        }
    }

    /** Posted to the render thread when the app returns to the foreground. */
    private volatile Runnable catchUp;

    public void setCatchUp(final Runnable catchUp) {
        this.catchUp = catchUp;
    }

    /**
     * Puts the hosted game on the LAN list through a discovery on the host loop,
     * or on the client loop for a promoted host. Does nothing if already announcing.
     */
    public synchronized void announce() throws IOException {
        final LanHost h = host();
        if (h == null) {
            throw new IllegalStateException("not hosting");
        }
        if (announcing != null) {
            return;
        }
        // A host opened by openHost uses the host loop. A promoted host has only the client loop.
        final LanDiscovery discovery = new LanDiscovery(hostLoop != null ? hostLoop : clientLoop, network);
        discovery.open();
        // Recorded only after open succeeds, so a failed announce can be tried again.
        announcing = discovery;
        h.setDiscovery(discovery);
    }

    /** Takes the session lock without opening anything. */
    public void holdNetwork() {
        holdSession();
    }

    /**
     * Opens the client loop and connects to {@code address}. Missing event executor,
     * host template and host check are filled in; the client's own automatic
     * acknowledgements are turned off.
     */
    public LanClient connect(final LanClient.Config config, final InetSocketAddress address) throws IOException {
        holdSession();
        clientLoop = new LanLoop("lan-client", timings);
        clientLoop.start();
        // A session with a host loop keeps faults on that loop only. Its client loop runs without
        // them.
        if (faults != null && hostLoop == null) {
            clientLoop.setFaultInjector(faults);
        }
        // Only missing values are filled in. The caller's config object is changed in place.
        if (config.events == null) {
            // Client events run on the render thread.
            config.events = new Executor() {
                @Override
                public void execute(final Runnable command) {
                    Gdx.app.postRunnable(command);
                }
            };
        }
        // Only a client in a session that is not hosting gets the template, and only when the
        // config has none.
        if (config.hostTemplate == null && hostLoop == null) {
            config.hostTemplate = hostTemplate;
        }
        if (config.canHost == null) {
            config.canHost = new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    // Checked at each call, so network loss after connecting is seen. A game
                    // joined through the loopback needs no network.
                    return network.isNetworkAvailable() || address.getAddress().isLoopbackAddress();
                }
            };
        }
        // These are forced off on every connect, overriding the caller. The client's
        // acknowledgements, load and caught-up steps are left to listeners. reconnectMs always
        // comes from this session's timings.
        config.autoAck = false;
        config.autoLoad = false;
        config.autoCaughtUp = false;
        config.reconnectMs = timings.reconnectMs;
        client = new LanClient(clientLoop, config, new Forwarding());
        client.connect(address);
        return client;
    }

    public void addListener(final LanClient.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(final LanClient.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Passes each client event to every listener in the order they were added. Rejoin-key
     * bookkeeping runs before listeners are called, so they see the store already updated. The
     * copy-on-write list lets a listener remove itself while being called.
     */
    private final class Forwarding extends LanClient.Listener {
        @Override
        public void onWelcome(LanMessages.Welcome welcome) {
            for (final LanClient.Listener l : listeners) {
                l.onWelcome(welcome);
            }
        }

        @Override
        public void onLobby(LanMessages.LobbyState lobby) {
            for (final LanClient.Listener l : listeners) {
                l.onLobby(lobby);
            }
        }

        @Override
        public void onChat(LanMessages.Chat chat) {
            for (final LanClient.Listener l : listeners) {
                l.onChat(chat);
            }
        }

        @Override
        public void onReject(LanMessages.Reject reject) {
            // Only reason 8 forgets the key. Other rejects keep it.
            if (reject.reason == 8) {
                dropKey();
            }
            for (final LanClient.Listener l : listeners) {
                l.onReject(reject);
            }
        }

        @Override
        public void onKicked(String reason) {
            dropKey();
            for (final LanClient.Listener l : listeners) {
                l.onKicked(reason);
            }
        }

        @Override
        public void onCountdown(int seconds) {
            for (final LanClient.Listener l : listeners) {
                l.onCountdown(seconds);
            }
        }

        @Override
        public void onCountdownCancel() {
            for (final LanClient.Listener l : listeners) {
                l.onCountdownCancel();
            }
        }

        @Override
        public void onStart(LanGameSetup setup) {
            keepKey();
            for (final LanClient.Listener l : listeners) {
                l.onStart(setup);
            }
        }

        @Override
        public void onLoadProgress(int participant, int percent) {
            for (final LanClient.Listener l : listeners) {
                l.onLoadProgress(participant, percent);
            }
        }

        @Override
        public void onGo() {
            for (final LanClient.Listener l : listeners) {
                l.onGo();
            }
        }

        @Override
        public void onLag(List<LanData.LagEntry> laggards) {
            for (final LanClient.Listener l : listeners) {
                l.onLag(laggards);
            }
        }

        @Override
        public void onLagEnd() {
            for (final LanClient.Listener l : listeners) {
                l.onLagEnd();
            }
        }

        @Override
        public void onDesync(LanMessages.Desync desync) {
            for (final LanClient.Listener l : listeners) {
                l.onDesync(desync);
            }
        }

        @Override
        public void onPlayerState(int participant, int controlScheme) {
            for (final LanClient.Listener l : listeners) {
                l.onPlayerState(participant, controlScheme);
            }
        }

        @Override
        public void onGameEnd(int reason) {
            // A game that ended has nothing left to return to.
            dropKey();
            for (final LanClient.Listener l : listeners) {
                l.onGameEnd(reason);
            }
        }

        @Override
        public void onRejoin(LanGameSetup setup, int from, int total) {
            keepKey();
            for (final LanClient.Listener l : listeners) {
                l.onRejoin(setup, from, total);
            }
        }

        @Override
        public void onCaughtUp() {
            for (final LanClient.Listener l : listeners) {
                l.onCaughtUp();
            }
        }

        @Override
        public void onDisconnected(String reason) {
            // Any other disconnect keeps the key; only a deliberate leave forgets it here.
            if ("left".equals(reason)) {
                dropKey();
            }
            for (final LanClient.Listener l : listeners) {
                l.onDisconnected(reason);
            }
        }

        @Override
        public void onResync(int kind, int tick) {
            for (final LanClient.Listener l : listeners) {
                l.onResync(kind, tick);
            }
        }

        @Override
        public void onReconnecting() {
            for (final LanClient.Listener l : listeners) {
                l.onReconnecting();
            }
        }

        @Override
        public void onMigrating() {
            for (final LanClient.Listener l : listeners) {
                l.onMigrating();
            }
        }

        @Override
        public void onHostChanged(int newHost, int firstTurn) {
            keepKey();
            for (final LanClient.Listener l : listeners) {
                l.onHostChanged(newHost, firstTurn);
            }
        }

        @Override
        public void onPromoted(final LanHost promoted) {
            // Announcing is a no-op if it is already running. A failure is logged, and listeners
            // still hear of the promotion.
            try {
                announce();
            } catch (final IOException e) {
                Log.warn("LAN: cannot announce the game after taking it over: " + e);
            }
            for (final LanClient.Listener l : listeners) {
                l.onPromoted(promoted);
            }
        }

        @Override
        public void onReconnected() {
            for (final LanClient.Listener l : listeners) {
                l.onReconnected();
            }
        }

        @Override
        public void onMapState(int state, LanData.MapInfo map, File file, int failure) {
            for (final LanClient.Listener l : listeners) {
                l.onMapState(state, map, file, failure);
            }
        }

        @Override
        public void onMapProgress(long done, int total) {
            for (final LanClient.Listener l : listeners) {
                l.onMapProgress(done, total);
            }
        }
    }

    /**
     * Asks the client to rejoin its game from the start.
     * <p>
     * Calls {@code started} on the first {@code onRejoin}, or {@code failed} on the
     * first reject or disconnect, whichever comes first; {@code failed} runs at once
     * when there is no client.
     */
    public void rejoinInPlace(final Runnable started, final Runnable failed) {
        final LanClient c = client;
        if (c == null) {
            failed.run();
            return;
        }
        // first() lets exactly one of the three events win. The listener then removes itself, so
        // later events never reach it.
        final LanClient.Listener once = new LanClient.Listener() {
            private boolean done;

            private boolean first() {
                if (done) {
                    return false;
                }
                done = true;
                removeListener(this);
                return true;
            }

            @Override
            public void onRejoin(final LanGameSetup setup, final int from, final int total) {
                if (first()) {
                    started.run();
                }
            }

            @Override
            public void onReject(final LanMessages.Reject reject) {
                if (first()) {
                    failed.run();
                }
            }

            @Override
            public void onDisconnected(final String reason) {
                if (first()) {
                    failed.run();
                }
            }
        };
        // Registered before the request is sent, so an early reply is not missed.
        addListener(once);
        c.rejoinFromStart();
    }

    /** Stops searching, releases the session lock and shuts every loop down. */
    public void close() {
        // stopSearch takes the same lock itself, so it runs before the block below.
        stopSearch();
        synchronized (this) {
            // Set before releasing the lock so that no later holdSession takes it again.
            closed = true;
            // Released only if held, so repeated close calls release it once.
            if (sessionLockHeld) {
                sessionLockHeld = false;
                network.releaseSessionLock();
            }
        }
        // The loops are shut down outside the lock.
        if (clientLoop != null) {
            clientLoop.shutdown(400);
        }
        if (hostLoop != null) {
            hostLoop.shutdown(400);
        }
        // Counted down only after every loop's shutdown call has returned. Later calls leave the
        // latch at zero.
        closedLatch.countDown();
    }

    /**
     * Retires the host while other players are still in the game, closing this
     * session on a separate thread once the host is done.
     * <p>
     * Returns whether it did; without a host or other players nothing happens.
     */
    public boolean retire() {
        // Without a host, or with no one else still playing, the caller must close instead.
        final LanHost h = host();
        if (h == null || !h.hasOtherPlayersInGame()) {
            return false;
        }
        h.retire(new Runnable() {
            @Override
            public void run() {
                // close() shuts the host loop down. Running it on a new thread keeps that out of
                // the host's callback.
                new Thread("lan-retired") {
                    @Override
                    public void run() {
                        close();
                    }
                }.start();
            }
        });
        return true;
    }

    /** Waits up to {@code millis} for {@link #close()} to finish. */
    public void awaitClosed(final long millis) {
        try {
            // Returns quietly on timeout as well. An interrupt ends the wait and stays set on the
            // thread.
            closedLatch.await(millis, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fault injector for the loops created after this call. */
    public void setFaults(LanFaultInjector injector) {
        // Loops that already exist keep the injector they had.
        this.faults = injector;
    }

    public LanFaultInjector faults() {
        return faults;
    }
}
