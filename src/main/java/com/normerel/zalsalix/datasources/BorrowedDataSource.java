/*
 * Forwards each DataSource call unchanged to a delegate supplied by the caller, except close,
 * which does nothing, so only the delegate's owner decides when it is closed. Several views may
 * wrap one delegate, and closing any of them leaves it open.
 */
package com.normerel.zalsalix.datasources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * A view of a data source owned elsewhere.
 *
 * <p>Closing this side does not close the shared source.</p>
 */
public final class BorrowedDataSource implements DataSource {
    /**
     * The delegate is never replaced, so every call reaches the same source; the constructor does
     * not check it for null, so a null delegate fails only on first use.
     */
    private final DataSource data;

    public BorrowedDataSource(final DataSource data) {
        this.data = data;
    }

    @Override
    public File getFile(final String name) throws IOException {
        return data.getFile(name);
    }

    @Override
    public ByteBuffer read(final String name) {
        return data.read(name);
    }

    @Override
    public IndependentStream.Opener opener(final String name) {
        return data.opener(name);
    }

    @Override
    public File getDirectory(final String name) {
        return data.getDirectory(name);
    }

    @Override
    public Collection<String> getListfile() {
        return data.getListfile();
    }

    @Override
    public Collection<String> getListfileByExtension(final String extension) {
        return data.getListfileByExtension(extension);
    }

    @Override
    public Collection<String> getListfile(final Predicate<String> filter) {
        return data.getListfile(filter);
    }

    @Override
    public boolean has(final String name) {
        return data.has(name);
    }

    @Override
    public InputStream getResourceAsStream(final String resource) {
        return data.getResourceAsStream(resource);
    }

    @Override
    public String findFirst(final String... candidates) {
        return data.findFirst(candidates);
    }

    @Override
    public String originOf(final String name) {
        return data.originOf(name);
    }

    @Override
    public File fileOnDisk(final String name) {
        return data.fileOnDisk(name);
    }

    @Override
    public void close() {
        // Intentionally empty: this wrapper does not own the delegate.
    }

    /**
     * Returns the delegate's result as is, not wrapped in a borrowed view, so closing that result
     * is not suppressed here.
     */
    @Override
    public DataSource graphicsIndependent() {
        return data.graphicsIndependent();
    }
}
