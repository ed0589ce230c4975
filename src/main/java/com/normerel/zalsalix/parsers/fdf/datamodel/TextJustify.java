/*
 * Keep this order, since each ordinal is its script number; LEFT is 3.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

/**
 * Text alignment, in the order of the script's alignment constants: the
 * vertical ones (0..2) come before the horizontal ones (3..5).
 */
public enum TextJustify {
	TOP, MIDDLE, BOTTOM, LEFT, CENTER, RIGHT;
}
