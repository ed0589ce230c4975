/*
 * Handles .mdx resources for a viewer: construct creates an MdxModel for each file, and load
 * registers a BlpHandler on the viewer and returns whether that worked. The handler also holds
 * state that all its models share: SLK tables cached by path, and one set of drawing programs made
 * on first request.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.handlers.ModelHandler;
import com.normerel.zalsalix.viewer5.handlers.blp.BlpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads MDX models for a viewer (with the textures they name), keeps the game
 * tables that their event objects look up, and the programs that draw them.
 */
public class MdxHandler extends ModelHandler {
	private final Map<String, DataTable> tables = new HashMap<>();
	private MdxShaders shaders;

	public MdxHandler() {
		this.extensions.add(".mdx");
	}

	@Override
	public boolean load(final ModelViewer viewer) {
		// Models load their textures through the viewer.
		return viewer.addHandler(new BlpHandler());
	}

	/** The programs that draw the models of the viewer, built on first use. */
	MdxShaders shaders(final ModelViewer viewer) {
		// Made from the first caller's viewer; later calls get the same programs, whatever viewer
		// they pass.
		if (this.shaders == null) {
			this.shaders = new MdxShaders(viewer.webGL);
		}
		return this.shaders;
	}

	@Override
	public Resource construct(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
			final String fetchUrl) {
		return new MdxModel(this, viewer, extension, pathSolver, fetchUrl);
	}

	/**
	 * The SLK table of the viewer's data, read once; empty when the data lacks
	 * it or it cannot be read.
	 */
	public synchronized DataTable getTable(final ModelViewer viewer, final String path) {
		DataTable table = this.tables.get(path);
		// The table is cached even when the path is missing or the read fails, so the check and
		// any error log happen once per path; synchronized makes concurrent callers share one
		// table per path.
		if (table == null) {
			table = new DataTable(null);
			if (viewer.dataSource.has(path)) {
				// try-with-resources closes the stream whether or not readSLK throws.
				try (InputStream stream = viewer.dataSource.getResourceAsStream(path)) {
					table.readSLK(stream);
				}
				catch (final IOException exception) {
					Log.error("Could not read " + path, exception);
				}
			}
			this.tables.put(path, table);
		}
		return table;
	}
}
