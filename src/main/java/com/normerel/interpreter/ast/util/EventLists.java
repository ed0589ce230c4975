package com.normerel.interpreter.ast.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helpers for iterating a list that may be changed by the code run for its
 * elements, such as event handlers that register or remove handlers while they
 * run.
 */
public final class EventLists {
	private EventLists() {
	}

	/**
	 * Returns an iterable over a snapshot of {@code registered} taken at the moment
	 * of this call, in the snapshot's order.
	 *
	 * <p>
	 * An element is yielded only if, when its turn comes, it is still at the same
	 * position in {@code registered} or still contained in it. Elements added after
	 * this call are not yielded.
	 *
	 * <p>
	 * The elements are resolved lazily, just before each is yielded, so {@code
	 * registered} is read at that point in time.
	 */
	public static <E> Iterable<E> firing(final List<E> registered) {
		final ArrayList<E> atFiring = new ArrayList<>(registered);
		// Each iterator starts over the same snapshot, but its checks read registered as it is at
		// that moment.
		return () -> new Iterator<E>() {
			private int index;
			private E upcoming;

			@Override
			public boolean hasNext() {
				// A null element is never yielded, because null marks that nothing is pending; it
				// is skipped like a removed one.
				while (this.upcoming == null && index < atFiring.size()) {
					final E candidate = atFiring.get(index++);
					// Match by position first, then by equality.
					final int position = index - 1;
					if ((position < registered.size() && registered.get(position) == candidate)
							|| registered.contains(candidate)) {
						this.upcoming = candidate;
					}
				}
				return this.upcoming != null;
			}

			@Override
			public E next() {
				// hasNext can be called repeatedly. A found candidate stays pending until next
				// takes it, so extra calls skip nothing.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				final E next = this.upcoming;
				this.upcoming = null;
				return next;
			}
		};
	}
}
