package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A ref-counted store of sounds keyed by their (case-insensitive) sound file name. Every holder of the same sound
 * file shares ONE sound: the first request loads it, the rest adopt the existing one. A sound is DISPOSED only once
 * it has no holder left AND its play time plus {@link #LINGER_MILLIS} has elapsed, checked by {@link #sweep}.
 * <ul>
 * <li>{@link #acquire}: the sync path -- returns a playable sound (cached after the first request, whether it was
 * found or not) or {@code null}.</li>
 * <li>{@link #acquireLater}: the load-deferred path -- the callback fires immediately for a cached sound,
 * synchronously when {@code laterLoader} declines, else when the sound arrives; a sound that arrives after the entry
 * was already settled synchronously is disposed instead of being registered.</li>
 * <li>{@link #pin}: {@link #acquire} that never disposes.</li>
 * <li>{@link #release}: a holder stopped using its sound -- may start its linger, unless pinned.</li>
 * </ul>
 *
 * @param <S> The concrete sound type.
 */
final class SharedFileSounds<S> {
	/** Milliseconds an idle sound is kept beyond its play length before it is disposed. */
	static final long LINGER_MILLIS = 3_000L;

	private final Function<String, S> loader;
	private final BiPredicate<String, Consumer<S>> laterLoader;
	private final Consumer<S> disposer;
	private final Map<String, Entry<S>> byKey = new HashMap<>();
	/**
	 * Identity lookup: release, holds and fileNameOf only recognise the exact instance handed out,
	 * never an equal copy.
	 */
	private final Map<S, Entry<S>> bySound = new IdentityHashMap<>();
	/** Sounds with no holder, in release order (oldest first) -- swept once their lingers elapse. */
	private final Set<Entry<S>> idle = new LinkedHashSet<>();

	/** A store without a load-deferred path: {@link #acquireLater} always loads through {@code loader}. */
	public SharedFileSounds(final Function<String, S> loader, final Consumer<S> disposer) {
		this(loader, (String fileName, Consumer<S> callback) -> false, disposer);
	}

	/**
	 * {@code loader} resolves a file name synchronously (null when the file can't be found); {@code laterLoader}
	 * accepts a load-deferred request, starts the load and returns true, or returns false without one -- then
	 * {@code loader} is used synchronously. {@code disposer} is called with every sound disposed at expiry.
	 */
	public SharedFileSounds(final Function<String, S> loader, final BiPredicate<String, Consumer<S>> laterLoader,
			final Consumer<S> disposer) {
		this.loader = loader;
		this.laterLoader = laterLoader;
		this.disposer = disposer;
	}

	/**
	 * The entry for {@code fileName}, creating it through the sync {@code loader} when absent. A {@code null}
	 * sound (file not found) is a real, cached result.
	 */
	private Entry<S> entry(final String fileName, final float playSeconds) {
		final String requested = noneIfNull(fileName);
		// Locale.ROOT keeps keys independent of the default locale, so "A.wav" and "a.wav" always
		// share one entry; fileName keeps the first caller's spelling.
		final String key = requested.toLowerCase(Locale.ROOT);
		Entry<S> entry = this.byKey.get(key);
		if (entry == null) {
			final S sound = this.loader.apply(requested);
			// Negative play times clamp to zero; 1.2345 s rounds to 1235 ms.
			entry = new Entry<>(key, requested, sound, Math.round(Math.max(0, playSeconds) * 1000));
			this.byKey.put(key, entry);
			if (sound != null) {
				this.bySound.put(sound, entry);
			}
		}
		else if (entry.waiting != null) {
			// A load-deferred entry another caller started: settle it synchronously (once) and wake its waiters --
			// this caller gets the sound directly, the deferred callbacks get the same sound.
			final S sound = this.loader.apply(requested);
			// Waiting is cleared before the waiters run, so a waiter that re-enters sees a settled
			// entry, and the deferred sound arriving later is disposed by finishLater.
			final List<Consumer<S>> waiting = entry.waiting;
			entry.waiting = null;
			entry.sound = sound;
			if (sound != null) {
				this.bySound.put(sound, entry);
			}
			for (final Consumer<S> waiter : waiting) {
				waiter.accept(sound);
			}
		}
		return entry;
	}

	/**
	 * An asynchronous load arrived for {@code entry}: adopt the sound, or dispose it when the entry was already
	 * settled with another sound.
	 */
	private void finishLater(final Entry<S> entry, final S sound) {
		// Already settled, either synchronously or earlier; a second instance is disposed, but the
		// adopted one is never disposed here.
		if (entry.waiting == null) {
			if (sound != null && sound != entry.sound) {
				this.disposer.accept(sound);
			}
			return;
		}
		// The waiters receive the sound even when it is null (file not found).
		final List<Consumer<S>> waiting = entry.waiting;
		entry.waiting = null;
		entry.sound = sound;
		if (sound != null) {
			this.bySound.put(sound, entry);
		}
		for (final Consumer<S> waiter : waiting) {
			waiter.accept(sound);
		}
	}

	private static String noneIfNull(final String key) {
		return key == null ? "" : key;
	}

	/** A playable sound for {@code fileName}, cached after the first request, or null if it could not be found. */
	public S acquire(final String fileName, final float playSeconds) {
		final Entry<S> entry = entry(fileName, playSeconds);
		// A not-found entry counts no holder and never enters idle, so it stays cached until
		// clear.
		if (entry.sound == null) {
			return null;
		}
		entry.holders++;
		// Re-acquiring an idle sound cancels its pending linger.
		this.idle.remove(entry);
		return entry.sound;
	}

	/**
	 * The load-deferred {@link #acquire}: the callback receives the cached sound now when it has one, registers
	 * now and fires on arrival when a load is in flight (started through {@code laterLoader}), or falls back to the
	 * sync {@code loader} when {@code laterLoader} declines.
	 */
	public void acquireLater(final String fileName, final float playSeconds, final Consumer<S> whenReady) {
		final String requested = noneIfNull(fileName);
		final String key = requested.toLowerCase(Locale.ROOT);
		Entry<S> entry = this.byKey.get(key);
		if (entry == null) {
			entry = new Entry<>(key, requested, null, Math.round(Math.max(0, playSeconds) * 1000));
			entry.waiting = new ArrayList<>();
			this.byKey.put(key, entry);
			final Entry<S> pending = entry;
			// The callback may fire before test returns; then waiting is already null and the else
			// branch below answers at once.
			if (!this.laterLoader.test(requested, sound -> finishLater(pending, sound))) {
				// No later-loading service: settle synchronously right away.
				entry.waiting = null;
				entry.sound = this.loader.apply(requested);
				if (entry.sound != null) {
					this.bySound.put(entry.sound, entry);
				}
			}
		}
		// The holder is counted on registration, before the sound exists.
		if (entry.waiting != null) {
			entry.holders++;
			this.idle.remove(entry);
			entry.waiting.add(whenReady);
		}
		else {
			// Like acquire, a null result counts no holder.
			if (entry.sound != null) {
				entry.holders++;
				this.idle.remove(entry);
			}
			whenReady.accept(entry.sound);
		}
	}

	/** Forgets every entry without disposing any sound. */
	public void clear() {
		// In-flight deferred loads still call finishLater on the forgotten entries.
		this.byKey.clear();
		this.bySound.clear();
		this.idle.clear();
	}

	/** The file name registered for {@code sound}, or null when it isn't stored. */
	public String fileNameOf(final S sound) {
		final Entry<S> entry = sound == null ? null : this.bySound.get(sound);
		return entry == null ? null : entry.fileName;
	}

	/** True when {@code sound} is stored here. */
	public boolean holds(final S sound) {
		return this.bySound.containsKey(sound);
	}

	/** A sound for {@code fileName} (null if it could not be found) that is NEVER disposed. */
	public S pin(final String fileName, final float playSeconds) {
		final Entry<S> entry = entry(fileName, playSeconds);
		// Pinning counts no holder; the pinned flag keeps release from ever adding this entry to
		// idle.
		entry.pinned = true;
		this.idle.remove(entry);
		return entry.sound;
	}

	/** A holder stopped using {@code sound}: may start its linger. */
	public void release(final S sound, final long now) {
		final Entry<S> entry = sound == null ? null : this.bySound.get(sound);
		// A release of an unknown sound, or one beyond its acquires, is ignored, so holders never
		// goes negative.
		if (entry == null || entry.holders <= 0) {
			return;
		}
		entry.holders--;
		if (entry.holders == 0 && !entry.pinned) {
			// Removed on acquire and re-added here, the entry moves to the end of idle, which
			// keeps release order.
			entry.idleSinceMillis = now;
			this.idle.add(entry);
		}
	}

	/** The number of stored (non-null) sounds, pinned ones included. */
	public int size() {
		return this.bySound.size();
	}

	/** Disposes every holder-less sound whose play time and linger have elapsed. */
	public void sweep(final long now) {
		if (this.idle.isEmpty()) {
			return;
		}
		for (final Iterator<Entry<S>> iterator = this.idle.iterator(); iterator.hasNext();) {
			final Entry<S> entry = iterator.next();
			// With playMillis 1500 and a release at 10_000, the sound is disposed by the first
			// sweep at 14_500 or later. The now values passed to release and sweep must come from
			// the same clock.
			if (now - entry.idleSinceMillis >= entry.playMillis + LINGER_MILLIS) {
				// Removing through the iterator avoids a ConcurrentModificationException.
				iterator.remove();
				this.byKey.remove(entry.key);
				this.bySound.remove(entry.sound);
				// The maps are cleared first, so the disposer no longer finds the sound through
				// holds or fileNameOf.
				this.disposer.accept(entry.sound);
			}
		}
	}

	/**
	 * One entry per lowercased key. Its sound is null while not found or while a deferred load is
	 * pending.
	 */
	static final class Entry<S> {
		private final String key;
		private final String fileName;
		private S sound;
		private final long playMillis;
		private int holders;
		private boolean pinned;
		private long idleSinceMillis;
		/** Non-null while an asynchronous load is in flight: holders and later callers await it. */
		private List<Consumer<S>> waiting;

		private Entry(final String key, final String fileName, final S sound, final long playMillis) {
			this.key = key;
			this.fileName = fileName;
			this.sound = sound;
			this.playMillis = playMillis;
		}
	}
}
