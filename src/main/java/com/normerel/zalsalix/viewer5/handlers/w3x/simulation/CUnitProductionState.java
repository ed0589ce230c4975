package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Building-production state — construction progress, the worker, the rally
 * point and the build/upgrade queue.
 */
final class CUnitProductionState {
	float buildTimeOverride;
	boolean constructionConsumesWorker;
	boolean constructing = false;
	float constructionProgress;
	float constructionDamage;

	boolean constructingPaused = false;
	AbilityTarget rallyPoint;

	boolean workerInside;
	War3ID upgradeIdType = null;
	final List<War3ID> upgradedFromTypeIds = new ArrayList<>();
	/**
	 * Seven slots; buildQueue, buildQueueTypes and buildQueueHeroToken are parallel arrays indexed
	 * by the same slot and must change together.
	 */
	final War3ID[] buildQueue = new War3ID[7];
	final CUnit.QueueItemType[] buildQueueTypes = new CUnit.QueueItemType[7];
	final boolean[] buildQueueHeroToken = new boolean[7];
	boolean queuedUnitFoodPaid = false;
	CUnit worker;
	/** Workers that help build besides the worker. */
	int powerWorkers;
}
