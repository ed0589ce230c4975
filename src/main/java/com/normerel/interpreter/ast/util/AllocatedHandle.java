package com.normerel.interpreter.ast.util;

/**
 * Base implementation of {@link CAllocatedHandle} that keeps the handle id, its
 * flags and the reference count in plain fields.
 */
public abstract class AllocatedHandle implements CAllocatedHandle {
	private boolean handleReleased;
	private boolean handleIdKept;
	private int handleId;
	private int referenceCount;

	@Override
	public int changeReferenceCount(final int by) {
		this.referenceCount += by;
		return this.referenceCount;
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}

	@Override
	public int getReferenceCount() {
		return this.referenceCount;
	}

	@Override
	public boolean isHandleIdKept() {
		return this.handleIdKept;
	}

	@Override
	public void keepHandleId() {
		this.handleIdKept = true;
	}

	@Override
	public boolean releaseHandle() {
		if (this.handleReleased) {
			return false;
		}
		this.handleReleased = true;
		return true;
	}

	@Override
	public void setHandleId(final int handleId) {
		this.handleId = handleId;
	}
}
