/*
 * A single-method callback that CRegionManager.checkRegionsAt calls once for each region found.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region;

/**
 * Called for each region of an enumeration; returning true stops it.
 */
public interface CRegionEnumFunction {
	boolean call(CRegion region);
}
