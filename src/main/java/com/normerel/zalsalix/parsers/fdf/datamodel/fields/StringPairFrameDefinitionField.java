/*
 * Keeps two strings in their given order, readable as first and second, stored under one key of a
 * FrameDefinition.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

/**
 * A field of two texts.
 */
public class StringPairFrameDefinitionField implements FrameDefinitionField {
	private final String first;
	private final String second;

	public StringPairFrameDefinitionField(final String first, final String second) {
		this.first = first;
		this.second = second;
	}

	public String getFirst() {
		return this.first;
	}

	public String getSecond() {
		return this.second;
	}
}
