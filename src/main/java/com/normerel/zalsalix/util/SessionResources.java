package com.normerel.zalsalix.util;

import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.utils.Disposable;

/**
 * Owns session-scoped resources, so that closing a session disposes everything
 * tracked in it.
 *
 * Sessions nest: begin() opens one, and its Scope's dispose() closes it and
 * disposes its resources. Resources are attributed to the last opened (or
 * resumed) session. Sessions left open by an application instance other than
 * the current Gdx.app are dropped on the next begin().
 */
public final class SessionResources {
    /**
     * Open sessions in opening order; the last one receives tracked resources.
     */
    private static final java.util.List<Scope> OPEN = new java.util.ArrayList<>();

    private SessionResources() {
    }

    /** Opens a session. Must be balanced by a dispose(). */
    public static synchronized Scope begin() {
        // drop frames leaked by other application instances
        java.util.Iterator<Scope> it = OPEN.iterator();
        while (it.hasNext()) {
            // Compared by identity. Dropped sessions are only unlisted; their resources are not
            // disposed here.
            if (it.next().app != com.badlogic.gdx.Gdx.app) {
                it.remove();
            }
        }
        final Scope scope = new Scope(com.badlogic.gdx.Gdx.app);
        OPEN.add(scope);
        return scope;
    }

    public static synchronized void end(final Scope scope) {
        // Removes one occurrence. Sessions opened after this one stay open, and the last of them
        // becomes the tracking target.
        OPEN.remove(scope);
    }

    /**
     * Re-opens an existing session without allocating a new one: a session that
     * is not open is put back on top; one that is already open stays where it is.
     */
    public static synchronized void resume(final Scope scope) {
        if (scope == null) {
            return;
        }
        // Listing a scope twice would make one end() leave it open.
        if (!OPEN.contains(scope)) {
            OPEN.add(scope);
        }
    }

    /** Tracks a resource against the live session. No session open: caller owns it. */
    public static synchronized <T extends Disposable> T track(final T resource) {
        if (!OPEN.isEmpty() && resource != null) {
            final Scope top = OPEN.get(OPEN.size() - 1);
            top.resources.add(resource);
        }
        return resource;
    }

    /**
     * Disposes one resource now: unregisters it from every open frame, so its
     * session's dispose() won't dispose it a second time, and frees it immediately.
     */
    public static synchronized void release(final Disposable resource) {
        if (resource == null) {
            return;
        }
        for (final Scope s : OPEN) {
            // List.remove drops one occurrence, so a resource tracked twice in one session stays
            // listed once.
            s.resources.remove(resource);
        }
        // Disposed even if no open session tracked it.
        resource.dispose();
    }

    public static final class Scope {
        private final java.util.List<Disposable> resources = new java.util.ArrayList<>();
        private final com.badlogic.gdx.Application app;

        private Scope(final com.badlogic.gdx.Application app) {
            this.app = app;
        }

        /** Disposes every tracked resource and closes the session. */
        public void dispose() {
            // Closing first means release() or track() called from a resource's dispose() no
            // longer touches this list while it is iterated.
            end(this);
            for (final Disposable d : this.resources) {
                d.dispose();
            }
            this.resources.clear();
        }

        /** A scope for the given application that is not open yet; open it with resume(). */
        public Scope(final AndroidApplicationBase base) {
            this((com.badlogic.gdx.Application) base);
        }
    }
}
