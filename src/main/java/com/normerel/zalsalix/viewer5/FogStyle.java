/*
 * Four fog falloffs; setStyleByIndex maps an index to their ordinal.
 */
package com.normerel.zalsalix.viewer5;

/**
 * How fog thickens with distance, by its index in map files and scripts
 * (which count from linear).
 */
public enum FogStyle {
	NONE, LINEAR, EXP, EXP2;
}
