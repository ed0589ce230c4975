/*
 * Gives the script a force that is at once a list of players and a handle. The list part holds the
 * players, and the handle part keeps an id, a reference count and one-way flags for release and
 * for keeping the id. Because it is an ArrayList, its equals and hashCode go by the players held,
 * not by the handle id.
 */
package com.normerel.zalsalix.parsers.jass.triggers;

import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;

import java.util.ArrayList;

/**
 * A live {@code force}: the players a script gathers, in the order they were added (a player
 * added twice is held twice).
 */
public class CForce extends ArrayList<CPlayerJass> implements CAllocatedHandle {
	private boolean handleIdKept;
	private boolean handleReleased;
	private int referenceCount;
	private int handleId;

	@Override
	public int getHandleId() {
		return this.handleId;
	}

	@Override
	public void setHandleId(final int handleId) {
		this.handleId = handleId;
	}

	@Override
	public boolean releaseHandle() {
		// Only the first release returns true, and later calls change nothing and return false.
		if (this.handleReleased) {
			return false;
		}
		this.handleReleased = true;
		return true;
	}

	@Override
	public void keepHandleId() {
		this.handleIdKept = true;
	}

	@Override
	public boolean isHandleIdKept() {
		return this.handleIdKept;
	}

	@Override
	public int changeReferenceCount(final int delta) {
		// Returns the count after adding delta, which may be negative; starting from 0, a delta of
		// 1 then -1 returns 1 then 0.
		this.referenceCount += delta;
		return this.referenceCount;
	}

	@Override
	public int getReferenceCount() {
		return this.referenceCount;
	}

}
