/*
 * Tests unit abilities and buffs, each test starting from a fresh simulation that game() builds
 * from hand-made unit, ability, destructable and misc tables. A test places units for given
 * players, then issues orders by numeric id or adds buffs and auras directly. It advances time
 * with steps and checks life, mana, gold, owner, flags and attack rolls at fixed points. The
 * expected numbers rest on step counts, 20 updates to a second, and on the field values in game(),
 * so changing either moves them. Buffs sit in a unit's ability list, which the two scanning
 * helpers search.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.MdxAssetLoader;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.archimonde.CAbilityFingerOfDeath;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin.CAbilitySacredAura;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin.CBuffCleansingFire;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.seawitch.CAbilityMonsoon;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSlow;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSpellArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

public class SkillsTest {
	/**
	 * Returns a new simulation on each call, so tests share no units, players, gold or time. Every
	 * id passed to createUnitSimple or createDestructable needs a row here.
	 */
	private static CSimulation game() {
		final DataTable units = new DataTable(null);
		// Ufod carries five spells at once and starts with 200 mana, which every mana check counts
		// down from.
		row(units, "Ufod", "HP", "500", "manaN", "200", "mana0", "200", "spd", "300", "movetp", "foot",
				"abilList", "A0fd,A0cy,A0sf,A0tb,A0ch");
		row(units, "hfoo", "HP", "400", "targType", "ground");
		row(units, "hkni", "HP", "800", "weapsOn", "1", "dmgplus1", "20", "atkType1", "normal");
		row(units, "esen", "HP", "100", "spd", "300", "movetp", "foot", "abilList", "A0sm");
		row(units, "uaco", "HP", "200", "abilList", "A0us");
		// A building whose goldcost 200 is what unsummon pays back a share of.
		row(units, "unpl", "HP", "100", "isbldg", "1", "goldcost", "200", "targType", "structure");
		final DataTable abilities = new DataTable(null);
		// Cost1 50 and Cool1 2 show in the first test as mana 200 to 150 and a refusal until 40
		// steps pass; each cast there takes 100 life.
		row(abilities, "A0fd", "code", "ANfd", "levels", "1", "Cost1", "50", "Cool1", "2", "Rng1", "600", "DataC1",
				"100", "targs1", "enemies,ground");
		row(abilities, "A0cy", "code", "Acyc", "levels", "1", "Cost1", "10", "Rng1", "600", "Dur1", "1",
				"BuffID1", "Bcyc", "targs1", "enemies,ground");
		row(abilities, "A0sf", "code", "AEsf", "levels", "1", "DataA1", "50", "DataB1", "1", "Area1", "500", "Dur1",
				"2", "BuffID1", "BEsf", "targs1", "enemies,ground");
		// A missile speed of 1000 covers 50 a step, so the 100 to the target takes about two
		// steps, well within the four the test waits.
		row(abilities, "A0tb", "code", "AHtb", "levels", "1", "Rng1", "600", "Dur1", "1", "DataA1", "100",
				"Missilespeed", "1000", "BuffID1", "BPSE", "targs1", "enemies,ground");
		row(abilities, "A0us", "code", "Auns", "levels", "1", "Rng1", "200", "DataA1", "0.5", "DataB1", "50",
				"targs1", "structure,friend");
		row(abilities, "A0ch", "code", "ANcl", "levels", "1", "Rng1", "600", "DataA1", "1", "DataB1", "1", "DataC1",
				"1", "DataE1", "1", "targs1", "enemies,ground");
		row(abilities, "A0sm", "code", "Ashm", "levels", "1", "DataA1", "1", "DataB1", "1", "DataC1", "1");
		// A creep with a slow, a blademaster, a kodo that devours and a giant that swings trees.
		row(units, "nsat", "HP", "300", "manaN", "100", "mana0", "100", "spd", "270", "movetp", "foot", "weapsOn", "1",
				"dmgplus1", "5", "rangeN1", "100", "cool1", "1", "acquire", "500", "sight", "800", "abilList", "A0sl");
		// hrif's range and acquire are both 300, and it is placed 350 from the creep, so it must
		// walk in before it can fire.
		row(units, "hrif", "HP", "500", "spd", "270", "movetp", "foot", "weapsOn", "1", "dmgplus1", "5", "rangeN1", "300",
				"cool1", "1", "acquire", "300", "sight", "800");
		row(units, "Obla", "HP", "600", "spd", "300", "movetp", "foot", "abilList", "A0mi");
		row(units, "okod", "HP", "900", "spd", "300", "movetp", "foot", "abilList", "A0dv,A0dc");
		row(units, "emtg", "HP", "1000", "spd", "270", "movetp", "foot", "abilList", "A0wc", "weapsOn", "1",
				"weapTp1", "normal", "dmgplus1", "10", "rangeN1", "100", "cool1", "1", "weapTp2", "normal", "dmgplus2",
				"50", "rangeN2", "100", "cool2", "1");
		// Cost1 20 is what the creep's mana drops by, 100 to 80, when it casts.
		row(abilities, "A0sl", "code", "Aslo", "levels", "1", "Cost1", "20", "Rng1", "700", "Dur1", "10", "DataA1",
				"0.5", "DataB1", "0.25", "BuffID1", "Bslo", "targs1", "enemies,ground");
		row(abilities, "A0mi", "code", "AOmi", "levels", "1", "Dur1", "60", "DataA1", "2", "DataB1", "0", "DataC1", "2",
				"BuffID1", "BOmi");
		row(abilities, "A0dv", "code", "Adev", "levels", "1", "Rng1", "200", "BuffID1", "Bdig", "targs1", "enemies,ground");
		row(abilities, "A0dc", "code", "Advc", "levels", "1", "DataB1", "100");
		row(abilities, "A0wc", "code", "Agra", "levels", "1", "Rng1", "200", "DataA1", "0.5", "DataB1", "1", "DataC1",
				"1", "DataD1", "2", "DataE1", "2", "BuffID1", "Bgra");
		// A mine that blasts about it once dead, an infernal that burns what stands near, a banshee that possesses.
		row(units, "n0mi", "HP", "100", "abilList", "A0dd");
		row(units, "ninf", "HP", "1000", "abilList", "A0pi");
		row(units, "Npif", "HP", "1000", "abilList", "A0pi");
		row(units, "uban", "HP", "300", "spd", "300", "movetp", "foot", "abilList", "A0po");
		row(abilities, "A0dd", "code", "Amnx", "levels", "1", "Dur1", "1", "DataA1", "100", "DataB1", "100", "DataC1",
				"300", "DataD1", "25", "targs1", "enemies,ground");
		row(abilities, "A0pi", "code", "ANpi", "levels", "1", "Dur1", "1", "Area1", "200", "DataA1", "10", "BuffID1",
				"BNpi", "targs1", "enemies,ground");
		row(abilities, "A0po", "code", "Apos", "levels", "1", "Rng1", "500", "Dur1", "1", "DataA1", "5", "BuffID1",
				"Bpos,Bpoc", "Missilespeed", "1000", "targs1", "enemies,ground");
		final DataTable destructables = new DataTable(null);
		row(destructables, "LTlt", "HP", "50", "targType", "tree");
		// A unit fights up to 600 from its post, and is sent back after 5 seconds of it past 1000.
		final Element misc = row(new DataTable(null), "Misc", "GuardDistance", "600", "MaxGuardDistance", "1000",
				"GuardReturnTime", "5");
		// Only units, abilities, destructables and misc carry data; the remaining tables are
		// empty.
		return new CSimulation(new War3MapConfig(ZalsalixConstants.MAX_PLAYERS), units, abilities, new DataTable(null),
				destructables, new DataTable(null), misc, null, null, null);
	}

	/**
	 * Adds one row and returns it so callers can hand the Element to populate. Fields are
	 * name/value pairs read two at a time; an odd count would throw on the last name.
	 */
	private static Element row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
		return element;
	}

	/**
	 * Advances the simulation count updates, 20 to a second.
	 */
	private static void steps(final CSimulation game, final int count) {
		for (int i = 0; i < count; i++) {
			game.update();
		}
	}

	@Test
	public void targetedSpellTakesOnlyItsTargetTypesSpendsManaAndCoolsDown() {
		final CSimulation game = game();
		final CUnit caster = game.createUnitSimple(War3ID.fromString("Ufod"), 0, 0, 0, 0);
		final CUnit friend = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 0, 0);
		final CUnit enemy = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 100, 0, 0);
		// "enemies" keeps the caster's own units out.
		assertFalse(caster.order(game, 852230, friend));
		assertTrue(caster.order(game, 852230, enemy));
		// Two steps let the cast land 100 away: 400 - 100 = 300 life, 200 - 50 = 150 mana.
		steps(game, 2);
		assertEquals(300f, enemy.getLife(), 0);
		assertEquals(150f, caster.getMana(), 0);
		// Cooling down for two seconds: the order is refused.
		assertFalse(caster.order(game, 852230, enemy));
		// 40 steps are Cool1's two seconds; after them the same order goes through and takes
		// another 100 life and 50 mana.
		steps(game, 40);
		assertTrue(caster.order(game, 852230, enemy));
		steps(game, 2);
		assertEquals(200f, enemy.getLife(), 0);
		assertEquals(100f, caster.getMana(), 0);
	}

	@Test
	public void cycloneStunsAndShieldsItsTargetUntilTheBuffRunsOut() {
		final CSimulation game = game();
		final CUnit caster = game.createUnitSimple(War3ID.fromString("Ufod"), 0, 0, 0, 0);
		final CUnit enemy = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 100, 0, 0);
		assertTrue(caster.order(game, 852144, enemy));
		// Two steps in, the cyclone holds the target.
		steps(game, 2);
		assertTrue(enemy.isStunned());
		assertTrue(enemy.isInvulnerable());
		// damage returns what was dealt, so 0 shows invulnerability at work, not only a flag.
		assertEquals(0f, enemy.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
				CDamageType.UNIVERSAL, null, 50), 0);
		assertTrue(enemy.getFlyHeight() > 0);
		// 20 steps are Dur1's one second; once the buff ends, stun, shield and lift are all gone.
		steps(game, 20);
		assertFalse(enemy.isStunned());
		assertFalse(enemy.isInvulnerable());
		assertEquals(0f, enemy.getFlyHeight(), 0);
		// The same 50 now lands in full: 400 - 50 = 350.
		enemy.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL, null,
				50);
		assertEquals(350f, enemy.getLife(), 0);
	}

	@Test
	public void starfallStrikesEnemiesInWavesAndMarksThemOnlyWhileItLasts() {
		final CSimulation game = game();
		final CUnit caster = game.createUnitSimple(War3ID.fromString("Ufod"), 0, 0, 0, 0);
		final CUnit friend = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 0, 0);
		final CUnit enemy = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 0, 100, 0);
		// No target: the spell strikes around the caster.
		assertTrue(caster.order(game, 852183, null));
		// Five steps in, the enemy 100 away is marked but not yet hit; the friend, also inside
		// Area1 500, is neither.
		steps(game, 5);
		assertTrue(hasSpellArt(enemy));
		assertFalse(hasSpellArt(friend));
		assertEquals(400f, enemy.getLife(), 0);
		// 50 steps in all are 2.5 seconds, past Dur1's 2.
		steps(game, 45);
		// Two waves in two seconds, then the channel ends and the marks go.
		assertEquals(300f, enemy.getLife(), 0);
		// The enemy's 100 lost is two waves of 50, while the friend inside the area lost nothing.
		assertEquals(400f, friend.getLife(), 0);
		assertFalse(hasSpellArt(enemy));
	}

	/**
	 * Buffs are kept among a unit's abilities, so a mark is found by scanning them for a
	 * CBuffSpellArt; an empty list gives false.
	 */
	private static boolean hasSpellArt(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CBuffSpellArt) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void thunderBoltStunsWhatItHitsAndSlowsOfOneKindDoNotStack() {
		final CSimulation game = game();
		final CUnit caster = game.createUnitSimple(War3ID.fromString("Ufod"), 0, 0, 0, 0);
		final CUnit enemy = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 100, 0, 0);
		// The missile needs about two steps for the 100, so four steps see its 100 damage land:
		// 400 - 100 = 300.
		assertTrue(caster.order(game, 852095, enemy));
		steps(game, 4);
		assertEquals(300f, enemy.getLife(), 0);
		assertTrue(enemy.isStunned());
		// 20 steps are Dur1's one second of stun.
		steps(game, 20);
		assertFalse(enemy.isStunned());

		// Both buffs share the Bslo id. With both on, only the larger 0.5 counts: 300 * (1 - 0.5)
		// = 150, where stacking would give 300 * (1 - 0.25 - 0.5) = 75.
		final CBuffSlow weak = new CBuffSlow(game.getHandleIdAllocator().createId(), War3ID.fromString("Bslo"), 0,
				0.25f, 0.25f);
		final CBuffSlow strong = new CBuffSlow(game.getHandleIdAllocator().createId(), War3ID.fromString("Bslo"),
				0, 0.5f, 0.5f);
		caster.add(game, weak);
		caster.add(game, strong);
		assertEquals(150, caster.getSpeed());
		assertEquals(0.5f, caster.getAttackSpeedMultiplier(), 0);
		// Removing the strong buff lets the weak one apply again, 300 * 0.75 = 225; with neither
		// left, the full 300 returns.
		caster.remove(game, strong);
		assertEquals(225, caster.getSpeed());
		caster.remove(game, weak);
		assertEquals(300, caster.getSpeed());
	}

	@Test
	public void auraShieldsTheFriendsInItsAreaAndLeavesThoseThatGo() {
		final CSimulation game = game();
		final CUnit paladin = game.createUnitSimple(War3ID.fromString("Ufod"), 0, 0, 0, 0);
		final CUnit friend = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 0, 0);
		final CUnit enemy = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 0, 100, 0);
		// Built and populated by hand instead of through game()'s tables; populate reads the row
		// at level 1.
		final CAbilitySacredAura aura = new CAbilitySacredAura(game.getHandleIdAllocator().createId(),
				War3ID.fromString("A0sa"), War3ID.fromString("B0sa"));
		aura.populate(row(new DataTable(null), "A0sa", "Area1", "300", "targs1", "friend,ground", "DataA1", "0.25",
				"DataB1", "50"), 1);
		// One step lets the aura reach the friend 100 away, inside Area1 300.
		paladin.add(game, aura);
		steps(game, 1);
		friend.damage(game, paladin, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
				null, 100);
		enemy.damage(game, paladin, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
				null, 100);
		// The 100 reaches the friend as 75 (400 - 75 = 325), while the enemy, not a friend, takes
		// all of it.
		assertEquals(325f, friend.getLife(), 0);
		assertEquals(300f, enemy.getLife(), 0);
		// A heal of 10 comes in as 15: 325 + 15 = 340.
		friend.heal(game, 10);
		assertEquals(340f, friend.getLife(), 0);

		// Moved to x 1000, outside the 300 area; after 10 steps the aura has let it go and 100
		// lands in full: 340 - 100 = 240.
		friend.setX(1000);
		steps(game, 10);
		friend.damage(game, paladin, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
				null, 100);
		assertEquals(240f, friend.getLife(), 0);
	}

	@Test
	public void unsummonTakesOnlyOwnBuildingsApartForAShareOfTheirCost() {
		final CSimulation game = game();
		final CUnit acolyte = game.createUnitSimple(War3ID.fromString("uaco"), 0, 0, 0, 0);
		final CUnit footman = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 0, 0);
		final CUnit necropolis = game.createUnitSimple(War3ID.fromString("unpl"), 0, 0, 100, 0);
		// The footman is refused as not a structure; the acolyte's own building, 100 away inside
		// Rng1 200, is taken.
		assertFalse(acolyte.order(game, 852210, footman));
		assertTrue(acolyte.order(game, 852210, necropolis));
		steps(game, 2);
		assertTrue(necropolis.isPaused());
		// One second in, the building has lost 50 of its 100 life and the player has 50 gold. A
		// second more ends it: 100 gold, half of goldcost 200, and the building is out of the
		// game.
		steps(game, 20);
		assertEquals(50f, necropolis.getLife(), 0);
		assertEquals(50, game.getPlayer(0).getGold());
		steps(game, 20);
		assertEquals(100, game.getPlayer(0).getGold());
		assertFalse(game.getUnits().contains(necropolis));
	}

	@Test
	public void channelAtAUnitHoldsTheCasterAndItsOtherSpellsUntilItEnds() {
		final CSimulation game = game();
		final CUnit caster = game.createUnitSimple(War3ID.fromString("Ufod"), 0, 0, 0, 0);
		final CUnit enemy = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 100, 0, 0);
		// Looked up before the order so its disabled state can be checked during the channel.
		final CAbility fingerOfDeath = caster.getFirstAbilityOfType(CAbilityFingerOfDeath.class);
		assertTrue(caster.order(game, 852600, enemy));
		steps(game, 2);
		assertTrue(fingerOfDeath.isDisabled());
		// Another spell order is refused while the channel holds the caster.
		assertFalse(caster.order(game, 852230, enemy));
		// After 20 more steps the channel is over and the same order is accepted again.
		steps(game, 20);
		assertFalse(fingerOfDeath.isDisabled());
		assertTrue(caster.order(game, 852230, enemy));
	}

	@Test
	public void damageBuffRaisesOnlyItsOwnUnitsWeaponsWhileItLasts() {
		final CSimulation game = game();
		final CUnit knight = game.createUnitSimple(War3ID.fromString("hkni"), 0, 0, 0, 0);
		final CUnit other = game.createUnitSimple(War3ID.fromString("hkni"), 0, 100, 0, 0);
		// Only the first knight gets the buff, and its 0.5 lifts the flat 20 to 30 (20 * 1.5); the
		// second knight's roll stays 20.
		knight.add(game, new CBuffCleansingFire(game.getHandleIdAllocator().createId(), War3ID.fromString("B0cf"), 1,
				0.5f));
		assertEquals(30, knight.getCurrentAttacks().get(0).roll(game.getSeededRandom()));
		assertEquals(20, other.getCurrentAttacks().get(0).roll(game.getSeededRandom()));
		// 21 steps, just over a second, outlast the buff, so the roll falls back to 20.
		steps(game, 21);
		assertEquals(20, knight.getCurrentAttacks().get(0).roll(game.getSeededRandom()));
	}

	@Test
	public void shadowmeldHidesAnIdleUnitOnlyAtNightUntilItMoves() {
		final CSimulation game = game();
		final CUnit sentinel = game.createUnitSimple(War3ID.fromString("esen"), 0, 0, 0, 0);
		// Two seconds of standing still by day hide nothing, and the order is refused.
		steps(game, 40);
		assertEquals(0, sentinel.getInvisLevels());
		assertFalse(sentinel.order(game, 852131, null));
		// Dusk comes twelve hours of a 24-hour, eight-minute day after the dawn the game begins at.
		steps(game, 4770);
		// 40 + 4770 = 4810 steps, 240.5 seconds, just past the 240 that are half of the
		// eight-minute day.
		assertTrue(game.isNight());
		// 25 more idle steps at night hide the sentinel, and player 1 cannot see it.
		steps(game, 25);
		assertEquals(1, sentinel.getInvisLevels());
		assertFalse(sentinel.isVisible(game, 1));
		// One step of moving drops the invisibility.
		assertTrue(sentinel.order(game, 851986, new AbilityPointTarget(500, 0)));
		steps(game, 1);
		assertEquals(0, sentinel.getInvisLevels());
	}

	@Test
	public void pointSpellOrderedAtAPointWalksIntoRangeSpendsManaAndStrikesThere() {
		final CSimulation game = game();
		final CUnit caster = game.createUnitSimple(War3ID.fromString("Ufod"), 0, 0, 0, 0);
		final CUnit enemy = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 1000, 0, 0);
		final CUnit friend = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 1000, 50, 0);
		// Added by hand, with Cost1 75 and Rng1 300, for a point 1000 away.
		final CAbilityMonsoon monsoon = new CAbilityMonsoon(game.getHandleIdAllocator().createId(),
				War3ID.fromString("A0mo"));
		monsoon.populate(row(new DataTable(null), "A0mo", "Cost1", "75", "Rng1", "300", "Area1", "200", "Dur1", "3",
				"DataA1", "40", "DataB1", "0.5", "targs1", "enemies,ground"), 1);
		caster.add(game, monsoon);
		assertTrue(caster.order(game, 852591, new AbilityPointTarget(1000, 0)));
		// At spd 300 the caster covers 15 a step; after 10 steps it is still 850 from the point,
		// well past Rng1 300.
		steps(game, 10);
		// Still walking towards the point: nothing is paid yet.
		assertEquals(200f, caster.getMana(), 0);
		// 60 steps in all have brought it close enough to cast, and 200 - 75 = 125 has been paid.
		steps(game, 50);
		assertTrue(caster.getX() >= 600);
		assertEquals(125f, caster.getMana(), 0);
		// The enemy at the point loses life; the friend 50 from it, also inside Area1 200, does
		// not.
		steps(game, 60);
		assertTrue(enemy.getLife() < 400);
		assertEquals(400f, friend.getLife(), 0);
	}

	@Test
	public void aCreepSlowsByItselfMirrorImageDevourAndWarClub() {
		CSimulation game = game();
		// A creep shot at strikes back and, fighting, slows its attacker by itself.
		final CUnit creep = game.createUnitSimple(War3ID.fromString("nsat"), ZalsalixConstants.MAX_PLAYERS - 4, 0, 0,
				0);
		// Placed 350 away, facing the creep and beyond its own 300 range, so it walks in first;
		// the creep's acquire 500 covers it.
		final CUnit rifleman = game.createUnitSimple(War3ID.fromString("hrif"), 0, 350, 0, 180);
		assertTrue(rifleman.order(game, 851983, creep));
		// 100 steps, five seconds: the creep has cast its slow once, 100 - 20 = 80 mana.
		steps(game, 100);
		assertTrue(hasAbility(rifleman, CBuffSlow.class));
		assertEquals(80, creep.getMana(), 0.001f);

		// Mirror image: two illusions that take twice the damage and leave no corpse.
		game = game();
		// A fresh simulation, so the unit count below holds only the blademaster and its images.
		final CUnit blademaster = game.createUnitSimple(War3ID.fromString("Obla"), 0, 0, 0, 0);
		assertTrue(blademaster.order(game, 852123, null));
		steps(game, 20);
		assertEquals(3, game.getUnits().size());
		// Takes whichever of indexes 1 and 2 is not the blademaster, which is an image wherever
		// the blademaster sits among the three.
		final CUnit image = game.getUnits().get(game.getUnits().get(1) == blademaster ? 2 : 1);
		assertTrue(image.isIllusion());
		// 100 damage takes 200 from the image.
		image.damage(game, null, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL, null, 100);
		assertEquals(600 - 200, image.getLife(), 0.001f);
		// One step after its death the image is out of the game, leaving no corpse.
		image.kill(game);
		steps(game, 1);
		assertTrue(image.isRemovedFromGame());

		// Devour: the kodo swallows the footman, which is gone from sight and digested in four seconds.
		final CUnit kodo = game.createUnitSimple(War3ID.fromString("okod"), 1, 500, 0, 0);
		final CUnit footman = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 600, 0, 0);
		assertTrue(kodo.order(game, 852104, footman));
		steps(game, 2);
		assertTrue(footman.isHidden());
		// 92 steps in all, 4.6 seconds, cover the four seconds of digesting.
		steps(game, 90);
		assertTrue(footman.isRemovedFromGame());

		// War club: the giant tears up the tree and strikes with its second weapon twice, then with its own.
		final CUnit giant = game.createUnitSimple(War3ID.fromString("emtg"), 1, 0, 500, 0);
		// The tree is 100 from the giant, inside Rng1 200.
		final CDestructable tree = game.createDestructable(War3ID.fromString("LTlt"), 100, 500, 0, 1, 0);
		assertTrue(giant.order(game, 852511, tree));
		steps(game, 12);
		assertTrue(tree.isDead());
		// 12 steps in, the tree is down and the first attack carries the second weapon's 50.
		assertEquals(50, giant.getCurrentAttacks().get(0).getDamageBase());
		// 80 from the giant, inside its rangeN 100.
		final CUnit target = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 580, 0);
		assertTrue(giant.order(game, 851983, target));
		// Two seconds at cool 1 are two strikes of 50, after which the first weapon's own 10 is
		// back.
		steps(game, 40);
		assertEquals(400 - 50 - 50, target.getLife(), 0.001f);
		assertEquals(10, giant.getCurrentAttacks().get(0).getDamageBase());
		// One more second brings a single strike of 10.
		steps(game, 20);
		assertEquals(400 - 50 - 50 - 10, target.getLife(), 0.001f);
	}

	@Test
	public void aMineBlastsWhenDeadAnInfernalBurnsAndABansheeTakesItsTargetOver() {
		final CSimulation game = game();
		// The mine's blast, a second after it dies: full near it, partial further out, none to its own.
		final CUnit mine = game.createUnitSimple(War3ID.fromString("n0mi"), 1, 0, 0, 0);
		final CUnit near = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 50, 0, 0);
		final CUnit far = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 200, 0);
		final CUnit own = game.createUnitSimple(War3ID.fromString("hfoo"), 1, -50, 0, 0);
		// Killed directly; the blast waits out its one second.
		mine.kill(game);
		steps(game, 10);
		assertEquals(400f, near.getLife(), 0);
		// Half a second in nothing had landed; a second and a half in, near, 50 away, has lost 100
		// and far, 200 away, 25, while player 1's own unit beside the mine is untouched.
		steps(game, 20);
		assertEquals(300f, near.getLife(), 0);
		assertEquals(375f, far.getLife(), 0);
		assertEquals(400f, own.getLife(), 0);

		// The infernal burns the enemy beside it each second, and no friend.
		final CUnit infernal = game.createUnitSimple(War3ID.fromString("ninf"), 1, 1000, 0, 0);
		final CUnit burnt = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 1100, 0, 0);
		final CUnit friend = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 1000, 100, 0);
		// 41 steps, just over two seconds, bring three burns of 10: 400 - 30 = 370. The friend 100
		// away belongs to the infernal's player and is spared.
		steps(game, 41);
		assertEquals(370f, burnt.getLife(), 0);
		assertEquals(400f, friend.getLife(), 0);

		// The banshee channels a second and goes into the footman, which becomes its player's.
		final CUnit banshee = game.createUnitSimple(War3ID.fromString("uban"), 1, 0, 1000, 0);
		// 200 from the banshee, inside Rng1 500.
		final CUnit footman = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 200, 1000, 0);
		assertTrue(banshee.order(game, 852196, footman));
		// Half a second in, the footman is still player 0's; after 40 steps in all it is player
		// 1's and the banshee has left the game.
		steps(game, 10);
		assertEquals(0, footman.getPlayerIndex());
		steps(game, 30);
		assertEquals(1, footman.getPlayerIndex());
		assertFalse(game.getUnits().contains(banshee));
	}

	@Test
	public void aBurningHeroLosesItsBuffAsItDiesAndTakesItBackOnceRevived() {
		final CSimulation game = game();
		final CUnit hero = game.createUnitSimple(War3ID.fromString("Npif"), 1, 0, 0, 0);
		// The buff is on the hero from creation; killing it removes the buff at once, and reviving
		// brings it back one step later.
		assertTrue(hasAbility(hero, CBuffSpellArt.class));
		hero.kill(game);
		assertFalse(hasAbility(hero, CBuffSpellArt.class));
		hero.reviveHeroAtPoint(game, 0, 0, false);
		steps(game, 1);
		assertTrue(hasAbility(hero, CBuffSpellArt.class));
	}

	@Test
	public void aTreeIsInReachFromTheEdgeOfItsPathingImage() {
		final CSimulation game = game();
		// Only loadPathingTexture supplies data; the model methods return null and deferring is
		// refused.
		game.getDestructableData().setAssetLoader(new MdxAssetLoader() {
			@Override
			public ArgbImage loadPathingTexture(final String pathingPath) {
				// Four cells by four, all unwalkable.
				final int[] pixels = new int[16];
				Arrays.fill(pixels, 0xFFFF0000);
				return new ArgbImage(4, 4, pixels);
			}

			@Override
			public MdxModel loadModelMdx(final String path) {
				return null;
			}

			@Override
			public MdxModel emptyModel() {
				return null;
			}

			@Override
			public boolean setDeferModelLoadsInGame(final boolean defer) {
				return false;
			}
		});
		final CDestructable tree = game.createDestructable(War3ID.fromString("LTlt"), 0, 0, 0, 1, 0);
		// The 100 passed is less than the 150 to the tree's centre, so the check can pass only if
		// distance is taken from the edge of the pathing image.
		final CUnit footman = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 150, 0, 0);
		// 150 from the tree's middle, 86 from the edge of what it blocks.
		assertTrue(footman.canReach(tree, 100));
	}

	/**
	 * General form of hasSpellArt: true when any ability or buff on the unit is an instance of the
	 * given class, false on an empty list.
	 */
	private static boolean hasAbility(final CUnit unit, final Class<?> type) {
		for (final CAbility ability : unit.getAbilities()) {
			if (type.isInstance(ability)) {
				return true;
			}
		}
		return false;
	}
}
