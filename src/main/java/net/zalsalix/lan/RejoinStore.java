package net.zalsalix.lan;

import java.util.List;

/**
 * The rejoin credential store, as the UI sees it.
 */
public interface RejoinStore {

    RejoinKey load(long gameId);

    void save(RejoinKey key);

    void clear(long gameId);

    List<RejoinKey> all();
}
