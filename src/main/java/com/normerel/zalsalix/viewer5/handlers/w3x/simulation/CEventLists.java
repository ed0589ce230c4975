package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.interpreter.ast.util.EventLists;

import java.util.List;

/**
 * Iteration over map-sourced trigger lists, delegating to {@link EventLists#firing}.
 */
public final class CEventLists {
	private CEventLists() {
	}

	/**
	 * Iterates the handlers on a trigger list as {@link EventLists#firing} does.
	 */
	public static <E> Iterable<E> firing(final List<E> handlers) {
		// This adds no behaviour of its own; iteration follows EventLists.firing exactly.
		return EventLists.firing(handlers);
	}
}
