/*
 * Supplies typed arrays through array-constructor references, which Sd uses for its empty tangent
 * arrays.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

/**
 * Makes the arrays of one track value type, for tracks that carry no tangents.
 */
public interface SdArrayDescriptor<TYPE> {
	SdArrayDescriptor<float[]> FLOAT_ARRAY = float[][]::new;
	SdArrayDescriptor<long[]> LONG_ARRAY = long[][]::new;

	TYPE[] create(int length);
}
