/*
 * Lists the eight flags, with no values or behaviour of their own.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

/**
 * The corners and edges of a backdrop's border, as named in the FDF
 * BackdropCornerFlags field ("UL|UR|BL|BR|T|L|B|R").
 */
public enum BackdropCornerFlags {
	UL, UR, BL, BR, T, L, B, R;
}
