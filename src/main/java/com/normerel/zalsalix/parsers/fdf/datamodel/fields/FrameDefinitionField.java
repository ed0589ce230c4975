package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

/**
 * The value of one named field of a frame definition; each kind of FDF element
 * has its own class.
 */
public interface FrameDefinitionField {
}
