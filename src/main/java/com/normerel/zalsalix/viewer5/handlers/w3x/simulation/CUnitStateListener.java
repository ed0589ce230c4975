/*
 * Lets views follow a unit's shown state: each method names one kind of change and carries no
 * data, so a listener reads what it needs from the unit itself. CUnitStateNotifier is itself a
 * listener, so a unit can hold a single notifier and call it like one listener, while it forwards
 * every call to each subscriber in the set it inherits.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.util.SubscriberSetNotifier;

/**
 * Told when something of a unit that the interface shows has changed.
 */
public interface CUnitStateListener {
	void abilitiesChanged();

	void attacksChanged();

	void heroStatsChanged();

	void hideStateChanged();

	void inventoryChanged();

	void lifeChanged();

	void manaChanged();

	void ordersChanged();

	void queueChanged();

	void rallyPointChanged();

	void upgradesChanged();

	void waypointsChanged();

	/**
	 * A unit's listeners: each change it is told of goes to every subscribed listener, in the
	 * order they subscribed.
	 */
	final class CUnitStateNotifier extends SubscriberSetNotifier<CUnitStateListener> implements CUnitStateListener {
		@Override
		public void abilitiesChanged() {
			// Every method here loops the same way; nothing catches, so an exception from one
			// listener leaves those after it uncalled.
			for (final CUnitStateListener listener : this.set) {
				listener.abilitiesChanged();
			}
		}

		@Override
		public void attacksChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.attacksChanged();
			}
		}

		@Override
		public void heroStatsChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.heroStatsChanged();
			}
		}

		@Override
		public void hideStateChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.hideStateChanged();
			}
		}

		@Override
		public void inventoryChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.inventoryChanged();
			}
		}

		@Override
		public void lifeChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.lifeChanged();
			}
		}

		@Override
		public void manaChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.manaChanged();
			}
		}

		@Override
		public void ordersChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.ordersChanged();
			}
		}

		@Override
		public void queueChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.queueChanged();
			}
		}

		@Override
		public void rallyPointChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.rallyPointChanged();
			}
		}

		@Override
		public void upgradesChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.upgradesChanged();
			}
		}

		@Override
		public void waypointsChanged() {
			for (final CUnitStateListener listener : this.set) {
				listener.waypointsChanged();
			}
		}
	}
}
