/*
 * Serializable description of a maps-folder source that keeps only the folder path string and
 * builds a fresh MapsFolderDataSource from it on demand. Equality and hashing go by that string
 * alone.
 */
package com.normerel.zalsalix.datasources;

import java.nio.file.Paths;
import java.util.Objects;

public class MapsFolderDataSourceDescriptor implements DataSourceDescriptor {
	private static final long serialVersionUID = 6081326115346722305L;
	private final String folderPath;

	public MapsFolderDataSourceDescriptor(String folderPath) {
		this.folderPath = folderPath;
	}

	@Override
	public DataSource createDataSource() {
		return new MapsFolderDataSource(Paths.get(this.folderPath));
	}

	@Override
	public DataSourceDescriptor duplicate() {
		return new MapsFolderDataSourceDescriptor(this.folderPath);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false, while two descriptors whose
		// paths are both null compare equal.
		return (obj instanceof MapsFolderDataSourceDescriptor)
				&& Objects.equals(this.folderPath, ((MapsFolderDataSourceDescriptor) obj).folderPath);
	}

	@Override
	public String getDisplayName() {
		return "Maps of folder: " + this.folderPath;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.folderPath);
	}

}
