/*
 * Drives HeroArenaRoster with a stub Source of two players with one hero each, at 20 ticks a
 * second. Between updates the test sets fields on the stub to move the enemy hero through unseen,
 * seen, out of sight, dead, revived and dead again. Each update call passes a wall-clock time in
 * milliseconds; the roster asks the Source for players, alliances and each hero's state, which
 * hero fills in through its out object.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the hero arena's bar shows: an enemy hero stays unknown until the player has seen
 * it, and once known stays so out of sight; a hero's revival learned from its side's last one is
 * an estimate counted down from its death.
 */
public class HeroArenaRosterTest {
	/** Player 0 and its hero 10 against player 1 and its hero 20, 20 ticks a second. */
	private static final class Game implements HeroArenaRoster.Source {
		int tick;
		boolean enemySeen;
		boolean enemyVisible;
		boolean enemyDead;
		int enemyDeathTick;

		@Override
		public void begin() {
		}

		@Override
		public int playerCount() {
			return 2;
		}

		@Override
		public boolean isObserver(final int player) {
			return false;
		}

		@Override
		public boolean isNeutral(final int player) {
			return false;
		}

		@Override
		public int referencePlayer() {
			return 0;
		}

		@Override
		public boolean allied(final int viewer, final int other) {
			// Each player is allied only with itself, so player 1 is player 0's enemy.
			return viewer == other;
		}

		@Override
		public int heroesKilled(final int player) {
			return 0;
		}

		@Override
		public int playerColor(final int player) {
			return player;
		}

		@Override
		public int heroCount(final int player) {
			return 1;
		}

		@Override
		public boolean hero(final int player, final int index, final HeroArenaRoster.Hero out) {
			final boolean enemy = player == 1;
			out.id = enemy ? 20 : 10;
			out.unit = "hero " + out.id;
			out.player = player;
			out.name = enemy ? "Gorvak" : "Aldric";
			out.level = 3;
			out.life = 1;
			out.dead = enemy && this.enemyDead;
			// The player's own hero is always seen and visible; the enemy hero follows the flags.
			out.seen = !enemy || this.enemySeen;
			out.visible = !enemy || this.enemyVisible;
			out.deathTick = enemy ? this.enemyDeathTick : 0;
			return true;
		}

		@Override
		public float altarSeconds(final int altarId) {
			return -1;
		}

		@Override
		public int timerCount() {
			return 0;
		}

		@Override
		public String timerTitle(final int which) {
			return null;
		}

		@Override
		public float timerSeconds(final int which) {
			return -1;
		}

		@Override
		public int tick() {
			return this.tick;
		}

		@Override
		public float secondsPerTick() {
			return 0.05f;
		}

		@Override
		public String playerName(final int player) {
			return "Player " + player;
		}
	}

	@Test
	public void anEnemyHeroIsKnownOnceSeenAndItsRevivalIsEstimatedFromTheLastOne() {
		final HeroArenaRoster roster = new HeroArenaRoster();
		final Game game = new Game();
		long ms = 0;
		// The first update returns true; a call 100 ms later is expected to return false, while
		// the later calls move time on by 500 ms each.
		assertTrue(roster.update(game, ms));
		assertTrue(roster.isArena());
		assertTrue(roster.ally(0).known);
		assertFalse(roster.enemy(0).known);
		assertFalse(roster.update(game, ms + 100));

		game.enemySeen = true;
		game.enemyVisible = true;
		roster.update(game, ms += 500);
		game.enemySeen = false;
		game.enemyVisible = false;
		roster.update(game, ms += 500);
		// Once seen, the enemy stays known after it leaves sight and keeps its name, while
		// visibleNow reports current sight.
		assertTrue(roster.enemy(0).known);
		assertFalse(roster.enemy(0).visibleNow);
		assertEquals("Gorvak", roster.enemy(0).heroName);

		// Dead from tick 1000 to 1600: 30 seconds. Dead again at 2000, at 2200 it is back in 20.
		game.enemyDead = true;
		game.enemyDeathTick = 1000;
		game.tick = 1100;
		roster.update(game, ms += 500);
		// With no earlier revival to go by, the roster has no estimate and shows NO_TIME.
		assertEquals(HeroArenaRoster.NO_TIME, roster.enemy(0).reviveSeconds);
		game.enemyDead = false;
		game.tick = 1600;
		roster.update(game, ms += 500);
		game.enemyDead = true;
		game.enemyDeathTick = 2000;
		game.tick = 2200;
		roster.update(game, ms += 500);
		assertTrue(roster.enemy(0).dead);
		// The learned revival time is 1600 - 1000 = 600 ticks × 0.05 s = 30 s; at 2200, 200 ticks
		// (10 s) after the death at 2000, 30 - 10 = 20 s remain, and the time is flagged as
		// approximate.
		assertEquals(20, roster.enemy(0).reviveSeconds);
		assertTrue(roster.enemy(0).approximate);
	}
}
