package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.handlers.ModelHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads MDX models for a viewer, and keeps the game tables that their event
 * objects look up.
 */
public class MdxHandler extends ModelHandler {
	private final Map<String, DataTable> tables = new HashMap<>();

	public MdxHandler() {
		this.extensions.add(".mdx");
	}

	@Override
	public boolean load(final ModelViewer viewer) {
		return true;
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
		if (table == null) {
			table = new DataTable(null);
			if (viewer.dataSource.has(path)) {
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
