/*
 * Lists the two kinds of list box entry, strings and maps.
 */
package com.normerel.zalsalix.util;

/** The kinds of entry a list box holds. */
public enum ListItemEnum {
	ITEM_STRING, ITEM_MAP
}
