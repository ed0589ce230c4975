package com.normerel.zalsalix.parsers.jass.triggers;

/** A unit pool of the map's script: unit types with weights. */
public final class CUnitPool extends CTypePool {
}
