/*
 * Widget predicate with two shared instances: one accepts every widget, the other only those not
 * dead.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

public interface CWidgetFilterFunction {
	CWidgetFilterFunction ACCEPT_ALL = new CWidgetFilterFunction() {
		@Override
		public boolean call(final CWidget unit) {
			return true;
		}
	};
	CWidgetFilterFunction ACCEPT_ALL_LIVING = new CWidgetFilterFunction() {
		@Override
		public boolean call(final CWidget unit) {
			// A null widget would throw here.
			return !unit.isDead();
		}
	};

	boolean call(CWidget unit);
}
