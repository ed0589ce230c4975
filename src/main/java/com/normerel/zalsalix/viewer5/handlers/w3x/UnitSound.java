package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.DataSourceFileHandle;

/**
 * A sound set entry of the unit and interface sound tables. So far only the file lookup its
 * callers share is here.
 */
public class UnitSound {
	/**
	 * The recording for a sound path, under its own name or another sound extension, or null when
	 * the data source holds none.
	 *
	 * @param dataSource where the sound files are read
	 * @param path the sound's asset path
	 */
	public static FileHandle soundFile(final DataSource dataSource, final String path) {
		final String resolved = DataSourceFileHandle.resolveSoundPath(dataSource, path);
		if (!dataSource.has(resolved)) {
			return null;
		}
		return DataSourceFileHandle.ofResolved(dataSource, resolved);
	}
}
