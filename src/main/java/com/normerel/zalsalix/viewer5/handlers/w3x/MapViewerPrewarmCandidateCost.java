/*
 * Casts each argument to MapViewerPrewarm.Candidate and returns its cost, so any other object
 * throws ClassCastException.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.function.ToLongFunction;

/**
 * Key function returning a candidate's cost.
 */
public final class MapViewerPrewarmCandidateCost implements ToLongFunction {
	@Override
	public long applyAsLong(final Object candidate) {
		return ((MapViewerPrewarm.Candidate) candidate).cost();
	}
}
