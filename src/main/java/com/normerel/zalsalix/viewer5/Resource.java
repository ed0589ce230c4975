/*
 * Base of every fetched resource: the viewer builds one per solved path and feeds it to loadData.
 * loadData runs the subclass's load and then lateLoad, records success in ok, routes a
 * RuntimeException to error, and tells the viewer through loaded in both cases. Subclasses supply
 * the two load steps and may widen error.
 */
package com.normerel.zalsalix.viewer5;

import com.normerel.zalsalix.util.Log;

import java.io.InputStream;

/**
 * A file the viewer fetched by path: a model, a texture, or anything else a
 * handler builds. The viewer caches one resource per solved path and hands its
 * bytes to {@link #loadData}.
 */
public abstract class Resource {
	public final ModelViewer viewer;
	/**
	 * The extension the handler was chosen by, with its dot, e.g. ".blp".
	 */
	public final String extension;
	public final PathSolver pathSolver;
	/**
	 * The solved path the file was read from, which is also its cache key.
	 */
	public final String fetchUrl;
	/**
	 * Set once the resource loaded without an error, or once a fallback stands in for it.
	 */
	public boolean ok;

	public Resource(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
			final String fetchUrl) {
		this.viewer = viewer;
		this.extension = extension;
		this.pathSolver = pathSolver;
		this.fetchUrl = fetchUrl;
	}

	/**
	 * Loads the resource from its bytes (src may be null for resources built from
	 * other data), then lets it finish with {@link #lateLoad}. An exception from
	 * the load goes to {@link #error}. Either way the viewer is told afterwards, so
	 * what waited for the resource (instances of a model) can go on.
	 */
	public void loadData(final InputStream src, final Object options) {
		try {
			load(src, options);
			// Set before lateLoad, so a lateLoad that throws lands in the catch and ok goes back
			// to false.
			this.ok = true;
			lateLoad();
		}
		catch (final RuntimeException exception) {
			this.ok = false;
			error(exception);
		}
		// Reached after success and after a caught RuntimeException alike; an Error passes both
		// the catch and this call.
		this.viewer.loaded(this);
	}

	public abstract void load(InputStream src, Object options);

	public abstract void lateLoad();

	/**
	 * Reports a resource that could not be read or built. It stays not ok.
	 */
	public void error(final Exception exception) {
		Log.error("Could not load " + this.fetchUrl, exception);
	}
}
