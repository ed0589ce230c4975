/*
 * Checks unit damage rules on small tables. These cover attack-type ratios against defense types
 * from the Misc row, armor reduction and its negative form, armor counting only against normal
 * damage, and unit damaged triggers running before player ones. They also cover a full attack
 * whose misses come from the simulation's seed and a damage-taken listener, and kill bounties
 * drawn from dice on the seed. Expected values are worked out in the test from the same formulas,
 * and a java.util.Random on the same seed replays the game's draws.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.brewmaster.CBuffDrunkenHaze;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

public class CUnitDamageTest {
	/**
	 * Fields are name-value pairs; an odd count throws on fields[i + 1].
	 */
	static Element row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
		return element;
	}

	@Test
	public void attackTypeAgainstDefenseTypeAndArmorScaleTheDamage() {
		final DataTable units = new DataTable(null);
		// 'hfoo' has 5 armor of medium type and 'hpea' has -2 armor of large type.
		row(units, "hfoo", "HP", "1000", "def", "5", "defType", "medium");
		row(units, "hpea", "HP", "1000", "def", "-2", "defType", "large");
		// DefenseArmor 0.06 is the per-point factor in the armor formulas; the pierce list
		// supplies the 0.75 against medium that the checks use.
		final Element misc = row(new DataTable(null), "Misc", "DefenseArmor", "0.06", "DamageBonusPierce",
				"1,0.75,1,0.35,1,0.5,0.05,1");
		final CSimulation game = new CSimulation(units, new DataTable(null), new DataTable(null), misc);
		final CUnit armored = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 0, 0);
		final CUnit weak = game.createUnitSimple(War3ID.fromString("hpea"), 0, 0, 0, 0);
		final CAttackDamageFlags flags = new CAttackDamageFlags(true);
		// Pierce deals 75% to medium; 5 armor leaves 1 - 0.3/1.3 of it.
		assertEquals(100 * 0.75f * (1 - (0.3f / 1.3f)),
				armored.damage(game, weak, flags, CAttackType.PIERCE, CDamageType.NORMAL, null, 100), 0.01f);
		// Armor counts only against normal damage.
		assertEquals(75f, armored.damage(game, weak, flags, CAttackType.PIERCE, CDamageType.FIRE, null, 100), 0.01f);
		// Negative armor raises the damage (2 - 0.94^2); chaos has no ratios listed, so it deals full.
		assertEquals(100 * (2 - (0.94f * 0.94f)),
				weak.damage(game, armored, flags, CAttackType.CHAOS, CDamageType.NORMAL, null, 100), 0.01f);
		// Only the chaos hit touched this unit: 100 × (2 - 0.8836) = 111.64 taken off its 1000.
		assertEquals(1000 - 111.64f, weak.getLife(), 0.01f);

		// The unit's damaged triggers, then its owner's, see the hit after the rules.
		final GlobalScope globalScope = new GlobalScope();
		final List<String> fired = new ArrayList<>();
		final Trigger unitTrigger = new Trigger();
		unitTrigger.addCondition((scope, triggerScope) -> fired.add("unit "
				+ Math.round(CommonTriggerExecutionScope.of(triggerScope).getDamageEvent().getDamage())));
		final Trigger playerTrigger = new Trigger();
		playerTrigger.addCondition((scope, triggerScope) -> fired
				.add("player " + (CommonTriggerExecutionScope.of(triggerScope).getDamageEvent().getTarget() == armored)));
		armored.addEvent(new CWidgetEvent(globalScope, armored, unitTrigger, JassGameEventsWar3.EVENT_UNIT_DAMAGED,
				null));
		game.getPlayer(0).addEvent(new CPlayerEvent(globalScope, game.getPlayer(0), playerTrigger,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_DAMAGED, null));
		armored.damage(game, weak, flags, CAttackType.PIERCE, CDamageType.FIRE, null, 100);
		globalScope.runThreads();
		// The unit's trigger ran before its owner's, and both saw the hit after the rules.
		assertEquals("[unit 75, player true]", fired.toString());
	}

	@Test
	public void anAttackPassesTheListenersArmorAndTableAndEvasionMissesOnTheSeed() {
		final DataTable units = new DataTable(null);
		// The attacker has one 20-damage pierce weapon with a one-second cooldown and 90 range;
		// the defender is created at x 50, inside that range.
		row(units, "hfoo", "HP", "1000", "weapsOn", "1", "dmgplus1", "20", "rangeN1", "90", "cool1", "1", "atkType1",
				"pierce", "sight", "800");
		row(units, "hpea", "HP", "1000", "def", "5", "defType", "medium", "abilList", "AEev", "sight", "800");
		final DataTable abilities = new DataTable(null);
		// DataA1 0.5 is the evasion chance the test replays below.
		row(abilities, "AEev", "code", "AEev", "DataA1", "0.5");
		final Element misc = row(new DataTable(null), "Misc", "DefenseArmor", "0.06", "DamageBonusPierce",
				"1,0.75,1,0.35,1,0.5,0.05,1");
		final CSimulation game = new CSimulation(units, abilities, new DataTable(null), misc);
		// A fixed seed makes the misses the same on every run.
		game.setRandomSeed(1337);
		final CUnit attacker = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 0, 0);
		final CUnit defender = game.createUnitSimple(War3ID.fromString("hpea"), 1, 50, 0, 0);
		// The attacker is hazed (a quarter of its strikes miss), and the defender's damage-taken
		// listener halves what reaches it.
		attacker.add(game, new CBuffDrunkenHaze(game.getHandleIdAllocator().createId(), War3ID.fromString("BNdh"), 0,
				0.25f, 0, 0));
		defender.addDamageTakenModificationListener((simulation, source, target, flags, attackType, damageType,
				result) -> {
			result.setDamageMultiplier(0.5f);
			return result;
		});
		assertTrue(attacker.order(game, 851983, defender));
		// A strike each second, on turns 1, 21, ... 181: ten strikes.
		for (int i = 0; i < 181; i++) {
			game.update();
		}
		// Each strike draws the haze's chance, then, if it still lands, the evasion's; on seed 1337.
		final Random seeded = new Random(1337);
		int hits = 0;
		for (int strike = 0; strike < 10; strike++) {
			// The && skips the evasion draw when the haze has already missed, so the draws stay in
			// step with the game's.
			if ((seeded.nextFloat() >= 0.25f) && (seeded.nextFloat() >= 0.5f)) {
				hits++;
			}
		}
		// Requires the seed to give both hits and misses, so both paths are exercised.
		assertTrue((hits > 0) && (hits < 10));
		// 20 pierce: 75% on medium, 5 armor leaves 1 - 0.3/1.3 of it, and the listener half.
		assertEquals(1000 - (hits * 20 * 0.75f * (1 - (0.3f / 1.3f)) * 0.5f), defender.getLife(), 0.01f);
	}

	@Test
	public void aKillPaysTheKillersPlayerTheBountyOnTheSeedWhenTheDeadUnitsOwnerGivesBounties() {
		final DataTable units = new DataTable(null);
		row(units, "hfoo", "HP", "100");
		// The creep has 10 HP, a base gold bounty of 5, two six-sided dice, and a lumber bounty of
		// 3.
		row(units, "nwlf", "HP", "10", "bountyplus", "5", "bountydice", "2", "bountysides", "6", "lumberbountyplus",
				"3");
		final CSimulation game = new CSimulation(units, new DataTable(null), new DataTable(null),
				row(new DataTable(null), "Misc"));
		game.setRandomSeed(42);
		final CUnit killer = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 0, 0);
		final CUnit creep = game.createUnitSimple(War3ID.fromString("nwlf"), 1, 500, 0, 0);
		final CUnit other = game.createUnitSimple(War3ID.fromString("nwlf"), 2, -500, 0, 0);
		// Only player 1 gives bounty; the creep owned by player 2 pays nothing below.
		game.getPlayer(1).setPlayerState(game, CPlayerState.GIVES_BOUNTY, 1);
		final CPlayer player = game.getPlayer(0);
		final CAttackDamageFlags flags = new CAttackDamageFlags(true);
		// The Misc row lists neither armor factors nor ratios, so 100 chaos goes through in full
		// and kills the 10-HP creep.
		creep.damage(game, killer, flags, CAttackType.CHAOS, CDamageType.NORMAL, null, 100);
		// The base, and two dice of 1 to 6 on the seed.
		final Random seeded = new Random(42);
		// Each nextInt(6) is 0 to 5, and the +2 lifts each die to 1 to 6; draws of 3 and 0, for
		// example, give 5 + 2 + 3 = 10.
		final int gold = 5 + 2 + seeded.nextInt(6) + seeded.nextInt(6);
		assertTrue(creep.isDead());
		assertEquals(gold, player.getGold());
		assertEquals(3, player.getLumber());
		// A player that gives no bounty pays none.
		other.damage(game, killer, flags, CAttackType.CHAOS, CDamageType.NORMAL, null, 100);
		assertTrue(other.isDead());
		assertEquals(gold, player.getGold());
		assertEquals(3, player.getLumber());
	}
}
