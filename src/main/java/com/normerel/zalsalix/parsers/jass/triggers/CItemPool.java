package com.normerel.zalsalix.parsers.jass.triggers;

/** An item pool of the map's script: item types with weights. */
public final class CItemPool extends CTypePool {
}
