/*
 * Declares one operation that maps a uniform block index to a float array.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

public interface GroundFog {

	float[] bindGroundFog(int uniformBlockIndex);

}
