/*
 * Tags each FrameDefinition by kind, read back through getFrameClass.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

/**
 * What an FDF block defines: a frame, or one of the components Texture,
 * String and Layer.
 */
public enum FrameClass {
	Frame, Texture, String, Layer;
}
