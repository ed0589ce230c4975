package com.normerel.zalsalix.datasources;

import java.io.Serializable;

/**
 * A serializable descriptor designed to allow combining different descriptors
 * together to create unified ones.
 *
 */
public interface DataSourceDescriptor extends Serializable {
	public DataSource createDataSource();

	public String getDisplayName();

	/**
	 * Returns a copy; the compound descriptor copies its list but shares the descriptors in it.
	 */
	DataSourceDescriptor duplicate();
}
