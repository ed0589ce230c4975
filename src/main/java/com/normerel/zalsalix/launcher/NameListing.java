package com.normerel.zalsalix.launcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A listing of named entries, loaded once, in which an entry is found by its
 * name regardless of letter case, an exact match being preferred.
 */
public final class NameListing<T> {
	/** Produces the entries of the listing, in their order. */
	public interface Loader<T> {
		List<T> load() throws IOException;
	}

	private final Loader<T> loader;

	private final Function<T, String> nameOf;

	private final Consumer<String> log;

	private List<T> listing;

	private Map<String, List<T>> byName;

	/**
	 * Creates the listing.
	 *
	 * @param loader
	 *            produces the entries the first time they are needed; the result
	 *            is kept until {@link #invalidate()}
	 * @param nameOf
	 *            gives the name of an entry
	 * @param log
	 *            receives a message when several names match in other letter
	 *            cases
	 */
	public NameListing(Loader<T> loader, Function<T, String> nameOf, Consumer<String> log) {
		this.loader = loader;
		this.nameOf = nameOf;
		this.log = log;
	}

	private void load() throws IOException {
		// The listing marks whether the entries are loaded; if the loader throws, nothing is kept
		// and the next call loads again.
		if (listing != null) {
			return;
		}
		List<T> entries = loader.load();
		Map<String, List<T>> index = new HashMap<>();
		for (T entry : entries) {
			// entries are grouped by their lower-case name
			index.computeIfAbsent(nameOf.apply(entry).toLowerCase(Locale.ROOT), key -> new ArrayList<>(1))
				.add(entry);
		}
		this.byName = index;
		this.listing = entries;
	}

	/** The entries in the order of the listing. */
	public synchronized List<T> entries() throws IOException {
		load();
		// Callers get a read-only view; invalidate drops the reference rather than clearing the
		// list.
		return Collections.unmodifiableList(listing);
	}

	/**
	 * Finds an entry by its name, regardless of letter case.
	 *
	 * <p>An accepted entry with exactly that name wins. Otherwise the accepted
	 * entry whose name sorts first wins, the earlier one among equal names; if
	 * several were accepted, this is logged.
	 *
	 * @param name
	 *            the searched name
	 * @param accepts
	 *            whether an entry may be taken
	 * @return the entry, or null if none matches
	 */
	public synchronized T find(String name, Predicate<T> accepts) throws IOException {
		load();
		List<T> group = byName.get(name.toLowerCase(Locale.ROOT));
		if (group == null) {
			return null;
		}
		T fallback = null;
		int accepted = 0;
		for (T entry : group) {
			if (!accepts.test(entry)) {
				continue;
			}
			accepted++;
			String actual = nameOf.apply(entry);
			// An exact name returns at once, with no message even if other entries were accepted.
			if (name.equals(actual)) {
				return entry;
			}
			// compareTo is case-sensitive, so "Map" sorts before "map"; the strict comparison
			// keeps the earlier of equal names.
			if ((fallback == null) || (actual.compareTo(nameOf.apply(fallback)) < 0)) {
				fallback = entry;
			}
		}
		// Reaching here with more than one accepted entry means none had the exact name.
		if ((fallback != null) && (accepted > 1)) {
			log.accept("several names match " + name + " in other letter cases; "
				+ nameOf.apply(fallback) + " is taken");
		}
		return fallback;
	}

	/** Discards the loaded listing, so that the next use loads it again. */
	public synchronized void invalidate() {
		listing = null;
		byName = null;
	}
}
