/*
 * Maps a pool number and a handle id to an object. Pool 0 ids from firstDenseId up to firstDenseId
 * + MAX_DENSE - 1 go into an array indexed by id minus firstDenseId. Every other pair goes into a
 * LongObjectMap keyed by both numbers. Each store is created on the first non-null put that needs
 * it, and putting null removes the entry.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import java.util.Arrays;

public final class ScriptHandleTable {

    private static final int DENSE_POOL = 0;
    private static final int MAX_DENSE = 1 << 26;

    private final int firstDenseId;
    private Object[] dense;
    private LongObjectMap sparse;

    public ScriptHandleTable(final int firstDenseId) {
        this.firstDenseId = firstDenseId;
    }

    public Object get(final int pool, final int handleId) {
        if (isDense(pool, handleId)) {
            final int index = handleId - this.firstDenseId;
            // An id past the array's current end reads as absent.
            return this.dense == null || index >= this.dense.length ? null : this.dense[index];
        }
        return this.sparse == null ? null : this.sparse.get(key(pool, handleId));
    }

    public void put(final int pool, final int handleId, final Object handle) {
        if (isDense(pool, handleId)) {
            final int index = handleId - this.firstDenseId;
            if (handle == null) {
                remove(pool, handleId);
                return;
            }
            if (this.dense == null) {
                this.dense = new Object[Math.max(1024, index + 1)];
            } else if (index >= this.dense.length) {
                // Growth at least doubles: from 1024 slots, index 1500 gives 2048 slots, while
                // index 5000 gives 5001.
                this.dense = Arrays.copyOf(this.dense, Math.max(index + 1, this.dense.length << 1));
            }
            this.dense[index] = handle;
            return;
        }
        if (this.sparse == null) {
            if (handle == null) {
                return;
            }
            this.sparse = new LongObjectMap();
        }
        this.sparse.put(key(pool, handleId), handle);
    }

    public void remove(final int pool, final int handleId) {
        if (isDense(pool, handleId)) {
            final int index = handleId - this.firstDenseId;
            if (this.dense != null && index < this.dense.length) {
                this.dense[index] = null;
            }
        } else if (this.sparse != null) {
            this.sparse.remove(key(pool, handleId));
        }
    }

    private boolean isDense(final int pool, final int handleId) {
        return pool == DENSE_POOL && handleId >= this.firstDenseId && (handleId - this.firstDenseId) < MAX_DENSE;
    }

    private static long key(final int pool, final int handleId) {
        // The pool fills the high 32 bits; masking keeps a negative id from sign-extending over
        // them, so pool 1 with id -1 gives 0x1FFFFFFFF.
        return (((long) pool) << 32) | (handleId & 0xffffffffL);
    }
}
