package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.parsers.w3x.w3e.Corner;

/**
 * A terrain corner copied from the map data, with cliff and ramp flags added.
 */
public class CTerrainCorner extends Corner {
	public boolean cliff;
	public boolean hideCliff;
	public boolean openCliff;
	public boolean romp;

	/**
	 * Copies through the Corner constructor; the added flags all start false.
	 */
	public CTerrainCorner(final Corner copyMe) {
		super(copyMe);
	}
}
