/*
 * Declares a table that gives a GameObject for a string id and the set of ids it holds.
 */
package com.normerel.zalsalix.units;

import java.util.Set;

/**
 * A table of game objects by id.
 */
public interface ObjectData {
	GameObject get(String id);

	/** The ids of the table's objects. */
	Set<String> keySet();
}
