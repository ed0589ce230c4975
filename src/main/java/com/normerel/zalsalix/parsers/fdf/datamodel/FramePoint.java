/*
 * Order matters: ordinal % 3 is the column from the left, and ordinal / 3 is the row from the top.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

/**
 * The nine points of a frame's rectangle, in the order of the script's frame
 * point constants (0 is TOPLEFT, 8 is BOTTOMRIGHT).
 */
public enum FramePoint {
	TOPLEFT, TOP, TOPRIGHT, LEFT, CENTER, RIGHT, BOTTOMLEFT, BOTTOM, BOTTOMRIGHT;
}
