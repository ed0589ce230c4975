/*
 * Declares reference-count and handle-id keep, set and release operations extending CHandle.
 */
package com.normerel.interpreter.ast.util;

public interface CAllocatedHandle extends CHandle {
	int changeReferenceCount(int delta);

	int getReferenceCount();

	void keepHandleId();

	void setHandleId(int handleId);

	boolean releaseHandle();

	boolean isHandleIdKept();
}
