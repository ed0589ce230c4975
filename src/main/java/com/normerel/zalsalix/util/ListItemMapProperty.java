/*
 * An entry type for maps whose constructor passes only the kind and raw value to
 * AbstractListItemProperty.
 */
package com.normerel.zalsalix.util;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;

/**
 * A list entry that names a map by its path.
 */
public class ListItemMapProperty extends AbstractListItemProperty {
	public ListItemMapProperty(final ListItemEnum dataType, final String rawValue, final GameUI gameUI,
			final DataSource dataSource) {
		super(dataType, rawValue);
	}
}
