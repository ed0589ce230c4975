/*
 * Describes a compound data source as an ordered list of descriptors, and each createDataSource
 * call builds one new source per descriptor in list order.
 */
package com.normerel.zalsalix.datasources;

import java.util.ArrayList;
import java.util.List;

public class CompoundDataSourceDescriptor implements DataSourceDescriptor {

	private final List<DataSourceDescriptor> dataSourceDescriptors;

	public CompoundDataSourceDescriptor(final List<DataSourceDescriptor> dataSourceDescriptors) {
		this.dataSourceDescriptors = dataSourceDescriptors;
	}

	@Override
	public DataSource createDataSource() {
		final java.util.ArrayList<DataSource> sources = new java.util.ArrayList<>();
		for (final DataSourceDescriptor descriptor : this.dataSourceDescriptors) {
			sources.add(descriptor.createDataSource());
		}
		return new CompoundDataSource(sources);
	}

	@Override
	public String getDisplayName() {
		return "CompoundDataSourceDescriptor";
	}

	@Override
	public DataSourceDescriptor duplicate() {
		// Copies only the list, so the descriptors are shared with the original; the constructor
		// keeps the caller's list itself.
		return new CompoundDataSourceDescriptor(new ArrayList<>(this.dataSourceDescriptors));
	}

}
