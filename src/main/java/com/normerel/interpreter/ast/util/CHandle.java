/*
 * Lets an engine object report its own script-visible handle id.
 */
package com.normerel.interpreter.ast.util;

/**
 * An engine object that scripts see as a handle with a number.
 */
public interface CHandle {
	int getHandleId();
}
