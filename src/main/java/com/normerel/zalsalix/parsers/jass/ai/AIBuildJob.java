package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;

/** One in-flight structure build: the worker ordered to build, what and where, and when it was ordered. */
public class AIBuildJob {
	private final CUnit worker;
	private final CUnitType type;
	private final float x;
	private final float y;
	/** The town the structure is built for. */
	private final int town;
	/**
	 * Game turn tick at which the order was accepted. The build-job grace period and timeout are
	 * both measured from it.
	 */
	private final int issuedTick;

	public AIBuildJob(CUnit worker, CUnitType type, float x, float y, int town, int issuedTick) {
		this.worker = worker;
		this.type = type;
		this.x = x;
		this.y = y;
		this.town = town;
		this.issuedTick = issuedTick;
	}

	public int getIssuedTick() {
		return this.issuedTick;
	}

	public int getTown() {
		return this.town;
	}

	public CUnitType getType() {
		return this.type;
	}

	/**
	 * Build orders use this id's value as their order id, so the job is matched against the
	 * worker's current order with it.
	 */
	public War3ID getTypeId() {
		return this.type.getTypeId();
	}

	public CUnit getWorker() {
		return this.worker;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}
}
