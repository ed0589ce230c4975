package com.normerel.zalsalix.units;

/**
 * A table of game objects by id.
 */
public interface ObjectData {
	GameObject get(String id);
}
