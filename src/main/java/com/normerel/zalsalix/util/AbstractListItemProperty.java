/*
 * Holds a list item's type and its raw text value; createFromType builds the string or map
 * subclass for a given type, and only the map variant receives the UI and data source. Here
 * compare reports every pair as equal and every item as selectable.
 */
package com.normerel.zalsalix.util;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;

public abstract class AbstractListItemProperty {
	protected ListItemEnum dataType;
	protected String rawValue;

	public AbstractListItemProperty(ListItemEnum dataType, String rawValue) {
		this.dataType = dataType;
		this.rawValue = rawValue;
	}

	public int compare(AbstractListItemProperty right) {

		return 0;
	}

	public static AbstractListItemProperty createFromType(String value, ListItemEnum item_type, GameUI gameUI,
			DataSource fileDataSource) {
		switch (item_type) {
			case ITEM_STRING:
				return new ListItemStringProperty(value);
			case ITEM_MAP:
				return new ListItemMapProperty(item_type, value, gameUI, fileDataSource);
		}
		// Any type other than ITEM_STRING or ITEM_MAP yields null.
		return null;
	}

	public boolean isSelectable() {
		return true;
	}

	public ListItemEnum getItemType() {
		return dataType;
	}

	public String getRawValue() {
		return rawValue;
	}
}
