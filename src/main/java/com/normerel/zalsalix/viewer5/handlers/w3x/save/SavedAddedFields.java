package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import java.util.Set;

/** Implemented by saved classes that have added fields. */
public interface SavedAddedFields {
	/**
	 * Receives the serialized field names for the implementing class.
	 * 
	 * @param fieldNames Set of fields to serialize for the implementing class.
	 */
	void initAddedFields(final Set<String> fieldNames);
}
