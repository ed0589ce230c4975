package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Enumeration callback that finds the nearest camp founder for joinCreepCamp.
 */
public final class CreepCampJoiner implements CUnitEnumFunction {
	public final CUnit unit;
	/**
	 * One-element arrays that call writes in place: the distance to the nearest founder, and that
	 * founder.
	 */
	public final double[] distances;
	public final CUnit[] nearest;

	public CreepCampJoiner(
			final CUnit unit,
			final double[] distances,
			final CUnit[] nearest) {
		this.unit = unit;
		this.distances = distances;
		this.nearest = nearest;
	}

	@Override
	public final boolean call(final CUnit other) {
		final CUnit unit = this.unit;
		final double[] founderDistance = this.distances;
		final CUnit[] founder = this.nearest;
		// Nearest camp founder of the same player; ties go to the lower handle id.
		if ((other != unit) && (other.playerIndex == unit.playerIndex) && (other.aggro.creepCamp != null)
			&& (other.aggro.creepCamp.founder() == other)) {
			final double distance = unit.distance(other.getX(), other.getY());
			// Measured center to center, at most 800.
			if ((distance <= 800f)
				&& ((distance < founderDistance[0])
					|| ((distance == founderDistance[0])
						&& (other.getHandleId() < founder[0].getHandleId())))) {
				founder[0] = other;
				founderDistance[0] = distance;
			}
		}
		return false;
	}
}
