package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import java.util.Locale;

/**
 * A Hero Arena summary: two columns of heroes, the reference player's side and
 * the opposing side, built from live hero state.
 * <p>
 * Everything is read off the simulation during a rate limited scan and stored in
 * plain caches that the renderer reads between updates.
 * <p>
 * Kept free of libGDX and the simulation; the handler feeds it a {@link Source}.
 */
final class HeroArenaRoster {

	/** At most this many rows a side; further heroes are counted as overflow. */
	static final int MAX_SLOTS = 12;

	/** Learned respawn times shorter than this are not used for an estimate. */
	static final float MIN_LEARNED_SECONDS = 4f;

	/**
	 * Minimum gap in milliseconds between two scans; isDue compares it with the time of the last
	 * scan that ran.
	 */
	static final long UPDATE_MS = 500L;

	/**
	 * Capacity of the seen-hero list and of the death table; once either is full, further heroes
	 * are not added to it.
	 */
	private static final int TRACKED = 48;

	/** Hero levels are clamped to 0..MAX_LEVEL for the learned respawn table. */
	static final int MAX_LEVEL = 50;

	/**
	 * Negative so the ">= 0" checks in reviveOf treat it as "no time"; slots reset to it on clear.
	 */
	static final int NO_TIME = -1;

	private final Slot[] allies = makeSlots();
	private final Slot[] enemies = makeSlots();
	private int allyCount;
	private int enemyCount;
	private int allyKills;
	private int enemyKills;
	/** Heroes that were not drawn because the column ran out of room. */
	private int allyOverflow;
	private int enemyOverflow;

	private final Hero scratch = new Hero();
	private final Hero counting = new Hero();

	/**
	 * Heroes seen at least once; an enemy listed here stays readable in later scans even when not
	 * seen now.
	 */
	private final int[] seenIds = new int[TRACKED];
	private int seenCount;

	// Deaths observed, kept until the hero is seen alive again.
	private final int[] deathIds = new int[TRACKED];
	private final int[] deathTicks = new int[TRACKED];
	private final int[] deathLevels = new int[TRACKED];
	private final boolean[] deathSides = new boolean[TRACKED]; // true = ally column
	private final boolean[] deathAlive = new boolean[TRACKED]; // mark/sweep for this scan
	private int deathCount;

	/** Learned respawn, in ticks, per level 0..MAX_LEVEL; index 0 is the ally column, 1 the enemy column. */
	private final int[][] learned = new int[2][MAX_LEVEL + 1];

	/**
	 * Half of Long.MIN_VALUE keeps "nowMs - lastUpdateMs" from overflowing, so the first call is
	 * always due; with Long.MIN_VALUE itself, 0 minus it would wrap negative and never be due.
	 */
	private long lastUpdateMs = Long.MIN_VALUE / 2;
	private long scoreChangedMs = Long.MIN_VALUE / 2;

	/** What the roster scans the game through, primitives in and out. */
	interface Source {
		void begin();

		int playerCount();

		boolean isObserver(int player);

		boolean isNeutral(int player);

		default boolean mapComputer(int player) {
			return false;
		}

		/** Whether the slot holds a player in this game. */
		default boolean plays(int player) {
			return true;
		}

		int referencePlayer();

		boolean allied(int viewer, int other);

		int heroesKilled(int player);

		int playerColor(int player);

		int heroCount(int player);

		/**
		 * Fills {@code out} with the index'th hero of the player. Returns false when
		 * that hero should not be used.
		 */
		boolean hero(int player, int index, Hero out);

		float altarSeconds(int altarId);

		int timerCount();

		String timerTitle(int which);

		float timerSeconds(int which);

		int tick();

		float secondsPerTick();

		String playerName(int player);
	}

	/** One hero as observed this scan. {@link #unit} stays opaque to this class. */
	static final class Hero {
		int id;
		Object unit;
		int player;
		String name;
		int level;
		int skillPoints;
		float life;
		boolean dead;
		boolean visible;
		boolean seen;
		int deathTick;
	}

	/** One drawable row. {@link #unit} stays opaque to this class. */
	static final class Slot {
		Object unit;
		boolean known;
		boolean enemy;
		boolean dead;
		boolean visibleNow;
		boolean mine;
		int player;
		int level;
		int skillPoints;
		float life;
		/** {@link #NO_TIME} until a revive is known; #approximate says whether it was estimated. */
		int reviveSeconds = NO_TIME;
		boolean approximate;
		int color;
		String heroName;
		String playerName;

		public void clear() {
			unit = null;
			known = false;
			dead = false;
			visibleNow = false;
			mine = false;
			level = 0;
			skillPoints = 0;
			life = 0;
			reviveSeconds = NO_TIME;
			approximate = false;
			heroName = null;
			playerName = null;
		}
	}

	public Slot ally(int index) {
		return allies[index];
	}

	public Slot enemy(int index) {
		return enemies[index];
	}

	public int allyCount() {
		return allyCount;
	}

	public int enemyCount() {
		return enemyCount;
	}

	public int allyKills() {
		return allyKills;
	}

	public int enemyKills() {
		return enemyKills;
	}

	/** Heroes left out of the column because it was full. */
	public int allyOverflow() {
		return allyOverflow;
	}

	public int enemyOverflow() {
		return enemyOverflow;
	}

	/** True when both columns hold at least one hero. */
	public boolean isArena() {
		return allyCount > 0 && enemyCount > 0;
	}

	/** The time of the last scan in which the kill score changed. */
	public long scoreChangedMs() {
		return scoreChangedMs;
	}

	public boolean isDue(long nowMs) {
		return nowMs - lastUpdateMs >= UPDATE_MS;
	}

	/**
	 * Rebuilds both columns when due.
	 *
	 * @return false when the rate limit skipped the scan, true when it ran.
	 */
	public boolean update(Source source, long mapMs) {
		if (!isDue(mapMs)) {
			return false;
		}
		// Stamped before the scan, so a scan that finds no reference player still waits a full
		// UPDATE_MS.
		lastUpdateMs = mapMs;

		source.begin();
		int players = source.playerCount();
		int referee = referenceOf(source, players);
		// Counts are reset before the reference check; slots keep stale data, but with zero counts
		// no row is read.
		allyCount = 0;
		enemyCount = 0;
		allyOverflow = 0;
		enemyOverflow = 0;
		if (referee < 0) {
			// No reference player: blank both columns and the score with them.
			allyKills = 0;
			enemyKills = 0;
			return true;
		}

		int tick = source.tick();
		float secsPerTick = source.secondsPerTick();
		// Clears every death record's alive flag; learn sets it again for heroes still dead this
		// scan, and dropGone removes the rest.
		markPresent();

		// Map computers only count on a side that has no other contestants.
		int enemyPeople = 0;
		int allyPeople = 0;
		for (int p = 0; p < players; p++) {
			if (!contestant(source, p) || source.mapComputer(p)) {
				continue;
			}
			if (p == referee || source.allied(referee, p)) {
				allyPeople++;
			}
			else {
				enemyPeople++;
			}
		}

		// Kill total of the reference player's side, compared with allyKills to detect a score
		// change.
		int counted = 0;
		int enemyKilled = 0;
		for (int p = 0; p < players; p++) {
			if (!contestant(source, p)) {
				continue;
			}
			boolean ally = p == referee || source.allied(referee, p);
			// Needs the people counts from the first loop, which is why two passes are made.
			if (source.mapComputer(p) && (ally ? allyPeople : enemyPeople) > 0) {
				continue;
			}

			if (ally) {
				counted += source.heroesKilled(p);
			}
			else {
				enemyKilled += source.heroesKilled(p);
			}

			// Only the first usable hero of each player gets a row.
			int count = source.heroCount(p);
			for (int i = 0; i < count; i++) {
				// scratch is refilled on every call, so addHero copies what it keeps into the
				// slot.
				if (source.hero(p, i, scratch)) {
					addHero(source, scratch, ally, referee, tick, secsPerTick);
					break;
				}
			}
		}

		// Must run after every hero has gone through learn, or records of heroes still dead would
		// be dropped.
		dropGone();
		if (counted != allyKills || enemyKilled != enemyKills) {
			// The first nonzero score is a change; staying at zero is not.
			if (allyKills != 0 || enemyKills != 0 || counted != 0 || enemyKilled != 0) {
				scoreChangedMs = mapMs;
			}
			allyKills = counted;
			enemyKills = enemyKilled;
		}
		return true;
	}

	private static Slot[] makeSlots() {
		Slot[] slots = new Slot[MAX_SLOTS];
		for (int i = 0; i < MAX_SLOTS; i++) {
			slots[i] = new Slot();
		}
		return slots;
	}

	/** A player who takes part: not an observer, not neutral, and in the game. */
	private static boolean contestant(Source source, int player) {
		return !source.isObserver(player)
			&& !source.isNeutral(player)
			&& source.plays(player);
	}

	private int deathIndex(int id) {
		for (int i = 0; i < deathCount; i++) {
			if (deathIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	private boolean wasSeen(int id) {
		for (int i = 0; i < seenCount; i++) {
			if (seenIds[i] == id) {
				return true;
			}
		}
		return false;
	}

	private void dropGone() {
		for (int i = deathCount - 1; i >= 0; i--) {
			if (!deathAlive[i]) {
				removeDeath(i);
			}
		}
	}

	/**
	 * Swaps the last record into the gap, so order is not kept; dropGone walks backwards so the
	 * moved record has already been checked.
	 */
	private void removeDeath(int index) {
		int last = deathCount - 1;
		deathIds[index] = deathIds[last];
		deathTicks[index] = deathTicks[last];
		deathLevels[index] = deathLevels[last];
		deathSides[index] = deathSides[last];
		deathAlive[index] = deathAlive[last];
		deathCount = last;
	}

	/**
	 * Records a death the first time a hero is seen dead, and when the hero is seen
	 * alive again stores the ticks between death and revival for its side and the
	 * level it died at.
	 */
	private void learn(Hero hero, boolean ally, int tick) {
		int record = deathIndex(hero.id);
		if (!hero.dead) {
			if (record >= 0) {
				// Ticks from death to being seen alive, e.g. died at 1000 and alive at 1600 gives
				// 600.
				int learnedTicks = tick;
				learnedTicks -= deathTicks[record];
				int level = deathLevels[record];
				if (level < 0) {
					level = 0;
				}
				else if (level > MAX_LEVEL) {
					level = MAX_LEVEL;
				}
				if (learnedTicks > 0) {
					// Stored under the side and level recorded at death, overwriting any earlier
					// value.
					learned[deathSides[record] ? 0 : 1][level] = Math.round(learnedTicks);
				}
				removeDeath(record);
			}
			return;
		}
		if (record < 0) {
			record = deathCount;
			// Table full: the death goes unrecorded and this hero gets no learned estimate.
			if (record >= TRACKED) {
				return;
			}
			deathCount = record + 1;
			deathIds[record] = hero.id;
			// A deathTick of zero or less counts as unknown and the current tick stands in.
			deathTicks[record] = hero.deathTick > 0 ? hero.deathTick : tick;
			deathLevels[record] = hero.level;
			deathSides[record] = ally;
		}
		deathAlive[record] = true;
	}

	/**
	 * Uses its own Hero so that filling it does not overwrite scratch, which is the hero being
	 * added when this runs from timerSeconds.
	 */
	private int ownHeroCount(Source source, int player) {
		int count = source.heroCount(player);
		int heroes = 0;
		for (int i = 0; i < count; i++) {
			if (source.hero(player, i, counting)) {
				++heroes;
			}
		}
		return heroes;
	}

	/**
	 * @return whether {@code name} appears in {@code label} as a whole word,
	 *         ignoring colour codes and case.
	 */
	public static boolean names(String label, String name) {
		if (label == null || name == null || name.trim().isEmpty()) {
			return false;
		}
		String haystack = stripColors(label).toLowerCase(Locale.ROOT);
		String needle = stripColors(name).trim().toLowerCase(Locale.ROOT);
		if (needle.isEmpty()) {
			return false;
		}
		int at = 0;
		// Example: "Paladin revives" matches "paladin", but "Paladins" does not, since the
		// following 's' is a letter.
		while ((at = haystack.indexOf(needle, at)) >= 0) {
			int end = at + needle.length();
			boolean leftBoundary = at == 0 || !Character.isLetterOrDigit(haystack.charAt(at - 1));
			boolean rightBoundary = end == haystack.length() || !Character.isLetterOrDigit(haystack.charAt(end));
			if (leftBoundary && rightBoundary) {
				return true;
			}
			// Moves one character on rather than past the match, so overlapping candidates are
			// still tried.
			at++;
		}
		return false;
	}

	/**
	 * The configured reference player if usable, otherwise the first contestant
	 * with heroes, or -1.
	 */
	private int referenceOf(Source source, int players) {
		int configured = source.referencePlayer();
		// Unlike the fallback, the configured player needs neither plays() nor any heroes.
		if (configured >= 0 && configured < players
			&& !source.isObserver(configured) && !source.isNeutral(configured)) {
			return configured;
		}
		for (int p = 0; p < players; p++) {
			if (contestant(source, p) && source.heroCount(p) > 0) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * @return the text with "|c" colour codes and "|r" resets removed.
	 */
	public static String stripColors(String raw) {
		if (raw.indexOf('|') < 0) {
			return raw;
		}
		StringBuilder out = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '|' && i + 1 < raw.length()) {
				char code = raw.charAt(i + 1);
				// A colour code needs "|c" plus eight more characters; a shorter "|c" tail is kept
				// as text. Example: "|cffff0000Hero|r" becomes "Hero".
				if ((code == 'c' || code == 'C') && i + 10 <= raw.length()) {
					// With the loop's own increment this skips all ten characters.
					i += 9; // "|cAARRGGBB"
					continue;
				}
				if (code == 'r' || code == 'R') {
					i++;
					continue;
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	private float timerSeconds(Source source, Hero hero) {
		int n = source.timerCount();
		if (n == 0) {
			return NO_TIME;
		}
		for (int i = 0; i < n; i++) {
			// A timer naming the hero wins over one naming the player.
			if (names(source.timerTitle(i), hero.name)) {
				return source.timerSeconds(i);
			}
		}
		// A timer named after the player only identifies the hero when the player has just one.
		String player = source.playerName(hero.player);
		if (ownHeroCount(source, hero.player) == 1) {
			for (int i = 0; i < n; i++) {
				if (names(source.timerTitle(i), player)) {
					return source.timerSeconds(i);
				}
			}
		}
		return NO_TIME;
	}

	private void markPresent() {
		for (int i = 0; i < deathCount; i++) {
			deathAlive[i] = false;
		}
	}

	private void addHero(Source source, Hero hero, boolean ally, int referee, int tick,
		float secsPerTick) {
		Slot[] side = ally ? allies : enemies;
		int next = ally ? allyCount : enemyCount;

		// Seen heroes and deaths are tracked even when the column is already full.
		boolean unseenBefore = !wasSeen(hero.id);
		if (hero.seen && unseenBefore && seenCount < TRACKED) {
			seenIds[seenCount++] = hero.id;
		}

		learn(hero, ally, tick);

		if (next >= MAX_SLOTS) {
			if (ally) {
				allyOverflow++;
			}
			else {
				enemyOverflow++;
			}
			return;
		}
		if (ally) {
			allyCount++;
		}
		else {
			enemyCount++;
		}

		Slot slot = side[next];
		slot.clear();

		slot.player = hero.player;
		slot.enemy = !ally;
		slot.mine = hero.player == referee;
		slot.color = source.playerColor(hero.player);
		// unseenBefore was taken before this hero was recorded, so a hero seen now is readable
		// through hero.seen.
		boolean readable = ally || hero.seen || !unseenBefore;
		slot.known = ally || readable;
		slot.dead = hero.dead;

		if (readable) {
			slot.unit = hero.unit;
			slot.heroName = hero.name;
			slot.playerName = source.playerName(hero.player);
			slot.level = hero.level;
			slot.skillPoints = hero.skillPoints;
			slot.life = hero.life;
			// Ally rows always count as visible.
			slot.visibleNow = ally || hero.visible;
		}
		if (hero.dead) {
			reviveOf(source, hero, slot, ally, tick, secsPerTick);
		}
	}

	private void reviveOf(Source source, Hero hero, Slot slot, boolean ally, int tick,
		float secsPerTick) {
		// Sources in order: altar time, then a named timer, then an estimate from learned
		// respawns.
		float altar = source.altarSeconds(hero.id);
		if (altar >= 0) {
			slot.reviveSeconds = Math.round(altar);
			return;
		}

		float timers = timerSeconds(source, hero);
		if (timers >= 0) {
			slot.reviveSeconds = Math.round(timers);
			return;
		}

		// Otherwise estimate from a previously learned respawn time.
		int level = hero.level;
		if (level < 0) {
			level = 0;
		}
		else if (level > MAX_LEVEL) {
			level = MAX_LEVEL;
		}
		int measured = learned[ally ? 0 : 1][level];
		if (measured <= 0) {
			return;
		}
		// Example: 60 learned ticks at 0.05 s per tick is 3 s, under the 4 s minimum, so no
		// estimate.
		if (measured * secsPerTick < MIN_LEARNED_SECONDS) {
			return;
		}
		// The death tick is needed; a hero the full table could not record has none.
		int index = deathIndex(hero.id);
		if (index < 0) {
			return;
		}
		// Learned time minus time already dead, e.g. (600 - 200) ticks * 0.05 s = 20 s.
		float seconds = (measured - (tick - deathTicks[index])) * secsPerTick;
		if (seconds <= 0) {
			return;
		}
		slot.reviveSeconds = Math.round(seconds);
		slot.approximate = true;
	}
}
