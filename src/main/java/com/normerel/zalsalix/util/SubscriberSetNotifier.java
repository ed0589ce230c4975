/*
 * Keeps listeners in insertion order without duplicates in a protected set for subclasses to
 * iterate; an empty set hands out the shared empty iterator instead of allocating a new one.
 */
package com.normerel.zalsalix.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SubscriberSetNotifier<LISTENER_TYPE> {
	private static final class SubscriberSet<LISTENER_TYPE> extends LinkedHashSet<LISTENER_TYPE> {
		@Override
		public Iterator<LISTENER_TYPE> iterator() {
			if (this.isEmpty()) {
				return Collections.emptyIterator();
			}
			return super.iterator();
		}
	}

	protected final Set<LISTENER_TYPE> set = new SubscriberSet<>();

	public final void subscribe(final LISTENER_TYPE listener) {
		this.set.add(listener);
	}

	public final void unsubscribe(final LISTENER_TYPE listener) {
		this.set.remove(listener);
	}
}
