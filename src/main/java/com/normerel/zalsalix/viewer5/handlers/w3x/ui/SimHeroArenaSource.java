/*
 * Adapts a running simulation to the arena roster's Source interface, answering questions about
 * players, alliances, heroes, on-screen timers and hero revive times. begin() takes a snapshot of
 * the visible titled timer dialogs and, for each living unit with an active build queue, the
 * queued time left until each Hero Revive entry. altarSeconds, timerCount, timerTitle and
 * timerSeconds read only that snapshot, so begin must run before them to get current values. The
 * other methods query the simulation on every call, and hero copies one hero's state into a Hero
 * object supplied by the caller.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;

import java.util.List;
import java.util.function.IntSupplier;

/**
 * Read-only view over live simulation state for the arena. Timers come from
 * visible, titled timer dialogs; altar times from the Hero Revive items in each
 * unit's build queue.
 */
final class SimHeroArenaSource implements HeroArenaRoster.Source {

	private final CSimulation simulation;
	private final IntSupplier localPlayer;
	private final int maxPlayers;
	private final List<CTimerDialog> timerDialogs;

	/**
	 * Capacity of the revive snapshot; any revive past the 32nd found in one begin() is dropped,
	 * so altarSeconds reports -1 for that hero.
	 */
	private static final int ALTAR_ENTRIES = 32;
	private final int[] altarHeroes = new int[ALTAR_ENTRIES];
	private final float[] altarSeconds = new float[ALTAR_ENTRIES];
	private int altarCount;
	private int timerCount;
	/**
	 * Holds at most 16 timers per snapshot; the titles array length is the bound begin checks, and
	 * further visible timers are skipped.
	 */
	private final float[] shownTimerSeconds = new float[16];
	private final String[] shownTimerTitles = new String[16];

	public SimHeroArenaSource(final CSimulation simulation, final IntSupplier localPlayer, final int maxPlayers,
			final List<CTimerDialog> timerDialogs) {
		this.simulation = simulation;
		this.localPlayer = localPlayer;
		this.maxPlayers = maxPlayers;
		this.timerDialogs = timerDialogs;
	}

	@Override
	public boolean allied(final int playerIndex, final int other) {
		final CBasePlayer player = this.simulation.getPlayer(playerIndex);
		final CAllianceType passive = CAllianceType.PASSIVE;
		// Requires a passive alliance in both directions; a one-sided alliance returns false.
		return player.hasAlliance(other, passive) && this.simulation.getPlayer(other).hasAlliance(playerIndex, passive);
	}

	@Override
	public float altarSeconds(final int heroId) {
		// Scans only the last snapshot and returns the first match; -1 means no queued revive was
		// found for this hero id.
		for (int i = 0; i < this.altarCount; i++) {
			if (this.altarHeroes[i] == heroId) {
				return this.altarSeconds[i];
			}
		}
		return -1f;
	}

	@Override
	public void begin() {
		// timers: visible dialogs with a title and a non-negative remaining time
		this.timerCount = 0;
		for (final CTimerDialog timer : this.timerDialogs) {
			// The slot check comes first, so once 16 timers are stored no further dialog is
			// queried.
			if ((this.timerCount < this.shownTimerTitles.length) && timer.isVisible() && (timer.getTitle() != null)) {
				final float seconds = timer.getRemainingSeconds(this.simulation);
				if (seconds >= 0) {
					this.shownTimerTitles[this.timerCount] = timer.getTitle();
					this.shownTimerSeconds[this.timerCount] = seconds;
					this.timerCount++;
				}
			}
		}
		// build-queue costs: cumulative remaining seconds up to each Hero Revive item
		this.altarCount = 0;
		for (final CUnit unit : this.simulation.getUnits()) {
			if (!unit.isBuildQueueActive() || unit.isDead()) {
				continue;
			}
			final CUnit.QueueItemType[] queue = unit.getBuildQueueTypes();
			float ahead = 0f;
			// The queue is read up to its first null slot, which marks its end.
			for (int i = 0; (i < queue.length) && (queue[i] != null); i++) {
				final float time = unit.getBuildQueueItemTime(this.simulation, i);
				// The first item counts only its unfinished part: a 30 s item with 12 s of
				// progress adds 18, and a 55 s revive behind it is then stored as 73.
				ahead += (i == 0) ? Math.max(0f, time - unit.getConstructionProgress()) : time;
				if (queue[i] == CUnit.QueueItemType.HERO_REVIVE) {
					if (this.altarCount < ALTAR_ENTRIES) {
						this.altarHeroes[this.altarCount] = unit.getBuildQueue()[i].getValue(); // the hero's id
						this.altarSeconds[this.altarCount] = ahead;
						this.altarCount++;
					}
				}
			}
		}
	}

	@Override
	public boolean hero(final int player, final int index, final HeroArenaRoster.Hero hero) {
		final List<CUnit> heroes = this.simulation.getPlayer(player).getHeroes();
		// An index past the hero list returns false and leaves the Hero object unchanged.
		if (index >= heroes.size()) {
			return false;
		}
		final CUnit unit = heroes.get(index);
		// Illusions, heroes with a hidden hero bar and heroes whose owner index differs from the
		// queried player are rejected before any field is written.
		if ((unit.getHeroData() == null) || unit.isIllusion() || unit.isHideHeroBar()
				|| (unit.getPlayerIndex() != player)) {
			return false;
		}
		final int ref = this.localPlayer.getAsInt();
		hero.id = unit.getHandleId();
		hero.player = player;
		hero.unit = unit;
		hero.name = unit.getHeroData().getProperName();
		hero.dead = unit.isDead();
		hero.seen = unit.isSeenBy(ref);
		// Seen and visible are judged for the local player, and a dead hero is never reported
		// visible.
		hero.visible = !hero.dead && unit.isVisible(this.simulation, ref);
		hero.level = unit.getHeroData().getHeroLevel();
		hero.skillPoints = unit.getHeroData().getSkillPoints();
		final int max = unit.getMaximumLife();
		// Life is a fraction clamped to 0..1, so life above the maximum reports 1, and a maximum
		// of 0 reports 0 instead of dividing.
		hero.life = (max > 0) ? Math.max(0f, Math.min(1f, unit.getLife() / max)) : 0f;
		hero.deathTick = unit.getDeathTurnTick();
		return true;
	}

	@Override
	public int heroCount(final int player) {
		// Counts every hero in the list, including ones hero() rejects, so callers must expect
		// false for some indices.
		return this.simulation.getPlayer(player).getHeroes().size();
	}

	@Override
	public int heroesKilled(final int player) {
		return this.simulation.getPlayer(player).getScore(CPlayerScore.HEROES_KILLED);
	}

	@Override
	public boolean isNeutral(final int player) {
		return this.simulation.isNeutralPlayer(player);
	}

	@Override
	public boolean isObserver(final int player) {
		return this.simulation.getPlayer(player).isObserver();
	}

	@Override
	public boolean mapComputer(final int player) {
		return this.simulation.getPlayer(player).isMapComputer();
	}

	@Override
	public int playerColor(final int player) {
		return this.simulation.getPlayer(player).getColor();
	}

	@Override
	public int playerCount() {
		// The fixed count given to the constructor, not the number of occupied slots.
		return this.maxPlayers;
	}

	@Override
	public String playerName(final int player) {
		return this.simulation.getPlayer(player).getName();
	}

	@Override
	public boolean plays(final int player) {
		final CBasePlayer p = this.simulation.getPlayer(player);
		final CPlayerSlotState state = p.getSlotState();
		// Players who have left still count, but only while controlled by a user or a computer.
		return ((state == CPlayerSlotState.PLAYING) || (state == CPlayerSlotState.LEFT))
				&& ((p.getController() == CMapControl.USER) || (p.getController() == CMapControl.COMPUTER));
	}

	@Override
	public int referencePlayer() {
		return this.localPlayer.getAsInt();
	}

	@Override
	public float secondsPerTick() {
		// Fixed tick length, so tick() times this gives seconds: 200 ticks is 10 s.
		return 0.05f;
	}

	@Override
	public int tick() {
		return this.simulation.getGameTurnTick();
	}

	@Override
	public int timerCount() {
		return this.timerCount;
	}

	@Override
	public String timerTitle(final int i) {
		// The index must be below timerCount; entries past it keep titles from an earlier
		// snapshot.
		return this.shownTimerTitles[i];
	}

	@Override
	public float timerSeconds(final int i) {
		return this.shownTimerSeconds[i];
	}
}
