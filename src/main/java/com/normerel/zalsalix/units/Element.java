/*
 * A DataTable row whose fields live in the inherited hash map, linked back to its table so that
 * getTable can return it.
 */
package com.normerel.zalsalix.units;

/**
 * A section of a {@link DataTable}: one [Section] of a .txt file or one row of an SLK table.
 */
public class Element extends HashedGameObject {
	private final DataTable table;

	public Element(final String id, final DataTable table) {
		super(id);
		this.table = table;
	}

	/** True when the field is present and not empty. */
	public boolean hasFieldValue(final String field) {
		// Relies on getField giving "" for an absent field, so absent and empty fields are treated
		// alike.
		return !getField(field).isEmpty();
	}

	@Override
	public DataTable getTable() {
		return this.table;
	}
}
