/*
 * Checks how unit abilities are built from ability rows and how they behave over time. The list
 * fields of a unit row become ability instances with per-level cost, cooldown, area and targets. A
 * hero spends skill points under level limits and restores stored skills. A timed buff expires,
 * decouple replaces one unit with two, the move ability accepts a point order, and hardened skin
 * cuts melee damage. game() builds one set of unit, ability and misc rows, find looks an ability
 * up by alias, and every test starts from a fresh game.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.alchemist.CBuffHealingSpray;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CStoredUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

public class AbilitiesTest {
	private static final War3ID VISION = War3ID.fromString("A00U");
	/**
	 * A0xx points at code Xnon, which nothing in these rows defines.
	 */
	private static final War3ID UNKNOWN = War3ID.fromString("A0xx");

	/** Units with the ultravision row A00U (two levels), a hero that can learn it, a misc row. */
	private static CSimulation game() {
		final DataTable units = new DataTable(null);
		// Two listed abilities, one defined and one not, so the wisp ends up holding both.
		row(units, "ewsp", "HP", "120", "abilList", "A00U,A0xx");
		row(units, "Edem", "HP", "500", "STR", "20", "heroAbilList", "A00U,A0xx");
		// ehpr lists A0dc, whose DataA1 and DataB1 name the two unit types it splits into.
		row(units, "ehpr", "HP", "300", "abilList", "A0dc");
		row(units, "earc", "HP", "100", "spd", "200", "movetp", "foot");
		row(units, "ehip", "HP", "200");
		// ekee carries A0hs and a 20-damage weapon, so the same type can both hit and be hit.
		row(units, "ekee", "HP", "400", "abilList", "A0hs", "weapsOn", "1", "dmgplus1", "20", "atkType1", "normal");
		final DataTable abilities = new DataTable(null);
		// Per-level fields end in the level number. Cost1 and Cost2 are 5 and 8, Cool1 and Cool2
		// are 3.5 and 2, and only level 2 has an area.
		row(abilities, "A00U", "code", "Ault", "levels", "2", "reqLevel", "1", "Cost1", "5", "Cost2", "8", "Cool1",
				"3.5", "Cool2", "2", "Area2", "300", "targs1", "air,enemies,invu");
		row(abilities, "A0xx", "code", "Xnon", "levels", "1");
		// The damage test shows DataC1 12 as the amount taken off and DataB1 3 as the least damage
		// left.
		row(abilities, "A0hs", "code", "Assk", "levels", "1", "DataA1", "100", "DataB1", "3", "DataC1", "12",
				"DataD1", "0", "DataE1", "1");
		row(abilities, "A0dc", "code", "Adec", "levels", "1", "DataA1", "earc", "DataB1", "ehip");
		final DataTable misc = new DataTable(null);
		// With reqLevel 1 and HeroAbilityLevelSkip 2, level 2 of A00U waits for hero level 3.
		final Element constants = row(misc, "Misc", "MaxHeroLevel", "10", "NeedHeroXP", "200",
				"NeedHeroXPFormulaA", "1", "NeedHeroXPFormulaB", "100", "HeroAbilityLevelSkip", "2");
		return new CSimulation(units, abilities, new DataTable(null), constants);
	}

	/**
	 * Fields must come as name and value pairs; each pair is written with setField and the row is
	 * stored under id.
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
	 * Returns the first ability whose alias matches, cast to CAbilitySpellBase, or null when none
	 * does.
	 */
	private static CAbilitySpellBase find(final CUnit unit, final War3ID alias) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability.getAlias().equals(alias)) {
				return (CAbilitySpellBase) ability;
			}
		}
		return null;
	}

	@Test
	public void unitGetsTheAbilitiesOfItsListFromTheAbilityData() {
		final CSimulation game = game();
		final CUnit wisp = game.createUnitSimple(War3ID.fromString("ewsp"), 0, 0, 0, 0);
		// The row whose code has no definition is held, doing nothing.
		assertEquals(2, wisp.getAbilities().size());
		final CAbilitySpellBase vision = find(wisp, VISION);
		// getCode gives the row's code field, while the match above was made on the alias, which
		// is the row id.
		assertEquals(War3ID.fromString("Ault"), vision.getCode());
		assertEquals(1, vision.getLevel());
		assertEquals(5, vision.getManaCost());
		assertEquals(3.5f, vision.getCooldown(), 0);
		// targs1 air,enemies,invu becomes AIR, ENEMIES and INVULNERABLE.
		assertEquals(EnumSet.of(CTargetType.AIR, CTargetType.ENEMIES, CTargetType.INVULNERABLE),
				vision.getTargetsAllowed());

		// Setting the level through the ability type rereads the level 2 fields, giving cost 8 and
		// area 300.
		game.getAbilityData().getAbilityType(VISION).setLevel(game, wisp, vision, 2);
		assertEquals(2, vision.getLevel());
		assertEquals(8, vision.getManaCost());
		assertEquals(300f, vision.getAreaOfEffect(), 0);

		assertEquals(2, game.getAbilityData().getLevelCount(VISION));
		// An alias whose code has no definition reports -1 levels, and an id with no row creates
		// no ability.
		assertEquals(-1, game.getAbilityData().getLevelCount(UNKNOWN));
		assertNull(game.getAbilityData().createAbility(War3ID.fromString("Zzzz"), 1));
	}

	@Test
	public void heroLearnsASkillAndLevelsItAsItsLevelAllows() {
		final CSimulation game = game();
		final CUnit hero = game.createUnitSimple(War3ID.fromString("Edem"), 0, 0, 0, 0);
		final CAbilityHero data = hero.getHeroData();

		// Choosing the undefined skill spends nothing, so the hero keeps its single starting
		// point.
		data.selectHeroSkill(game, hero, UNKNOWN);
		assertEquals(1, data.getSkillPoints());
		// A00U costs that point and becomes the only learned hero ability.
		data.selectHeroSkill(game, hero, VISION);
		final CAbilitySpellBase vision = find(hero, VISION);
		assertEquals(1, vision.getLevel());
		assertEquals(0, data.getSkillPoints());
		assertEquals(Arrays.asList(vision), data.getLearnedHeroAbilities());

		// Level 2: a point, but level 2 of the skill needs hero level 3.
		data.setXpQuiet(game, hero, 200);
		data.selectHeroSkill(game, hero, VISION);
		assertEquals(1, vision.getLevel());
		// 500 experience raises the hero enough for one more point and for level 2 of the skill.
		data.setXpQuiet(game, hero, 500);
		data.selectHeroSkill(game, hero, VISION);
		assertEquals(2, vision.getLevel());
		assertEquals(8, vision.getManaCost());
		// Past the last level the point is kept.
		data.selectHeroSkill(game, hero, VISION);
		// Two points less the one spent leaves 1, and the try past level 2 keeps its point.
		assertEquals(1, data.getSkillPoints());
	}

	@Test
	public void storedSkillsAreLearnedAgainUpToTheirLastLevel() {
		final CSimulation game = game();
		final CUnit hero = game.createUnitSimple(War3ID.fromString("Edem"), 0, 0, 0, 0);
		// The stored level 5 is more than A00U's 2 levels, and UNKNOWN has no definition.
		hero.getHeroData().restoreLearnedSkills(game, hero,
				Arrays.asList(new CStoredUnit.StoredSkill(VISION, 5), new CStoredUnit.StoredSkill(UNKNOWN, 1)));
		// Capped at 2, with the undefined skill not learned; restoring spends no point, so the
		// starting 1 is left.
		assertEquals(2, find(hero, VISION).getLevel());
		assertEquals(1, hero.getHeroData().getLearnedHeroAbilities().size());
		assertEquals(1, hero.getHeroData().getSkillPoints());
	}

	@Test
	public void timedBuffRunsOutAsTheGameSteps() {
		final CSimulation game = game();
		final CUnit wisp = game.createUnitSimple(War3ID.fromString("ewsp"), 0, 0, 0, 0);
		// The buff gets a fresh id from the allocator and a duration of 1.0 seconds.
		final CBuffHealingSpray buff = new CBuffHealingSpray(game.getHandleIdAllocator().createId(),
				War3ID.fromString("BNhs"), 1.0f);
		wisp.add(game, buff);
		for (int i = 0; i < 19; i++) {
			game.update();
		}
		assertTrue(wisp.getAbilities().contains(buff));
		// 19 steps of 0.05 leave 0.05 of the second.
		assertEquals(0.05f, buff.getDurationRemaining(game, wisp), 1e-6f);
		game.update();
		// The 20th step ends the buff and removes it from the unit's abilities.
		assertFalse(wisp.getAbilities().contains(buff));
	}

	@Test
	public void decoupleSplitsTheRiderFromItsMountAtTheSameShareOfLife() {
		final CSimulation game = game();
		// 300 HP, cut to 150 below: half its life.
		final CUnit pair = game.createUnitSimple(War3ID.fromString("ehpr"), 0, 64, 32, 90);
		pair.setLife(game, 150);
		// doEffect runs with no target; the pair is removed and an earc rider and an ehip mount
		// are made in its place.
		find(pair, War3ID.fromString("A0dc")).doEffect(game, pair, null);
		assertFalse(game.getUnits().contains(pair));
		assertEquals(2, game.getUnits().size());
		// Half of earc's 100 HP is 50, and half of ehip's 200 HP is 100.
		assertEquals(50f, game.getUnits().get(0).getLife(), 0);
		assertEquals(War3ID.fromString("ehip"), game.getUnits().get(1).getTypeId());
		assertEquals(100f, game.getUnits().get(1).getLife(), 0);
	}

	@Test
	public void unitThatCanMoveWalksWhereItsMoveAbilityIsOrdered() {
		final CSimulation game = game();
		final CUnit archer = game.createUnitSimple(War3ID.fromString("earc"), 0, 0, 0, 0);
		// earc lists no abilities, yet with a speed and a foot move type it holds a move ability
		// first in its list.
		final CAbility move = archer.getAbilities().get(0);
		assertTrue(move instanceof CAbilityMove);
		final AbilityPointTarget point = new AbilityPointTarget(1000, 0);
		final BooleanAbilityTargetCheckReceiver<AbilityPointTarget> receiver = new BooleanAbilityTargetCheckReceiver<>();
		move.checkCanTarget(game, archer, 0, 851983, false, point, receiver);
		assertFalse(receiver.isTargetable());
		// reset() clears the first answer so the second check starts fresh; 851983 was refused for
		// a point and 851986 is accepted.
		move.checkCanTarget(game, archer, 0, 851986, false, point, receiver.reset());
		assertTrue(receiver.isTargetable());

		// begin builds the behavior for the order, and beginBehavior makes it the unit's current
		// one.
		archer.beginBehavior(game, move.begin(game, archer, 0, 851986, false, point));
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		// Speed 200 for 10 steps of 0.05, half a second, covers 100 along x toward 1000.
		assertEquals(100f, archer.getX(), 0.01f);
	}

	@Test
	public void hardenedSkinTakesItsShareOffMeleeAttacksButNotBelowTheMinimum() {
		final CSimulation game = game();
		final CUnit attacker = game.createUnitSimple(War3ID.fromString("ekee"), 0, 0, 0, 0);
		final CUnit target = game.createUnitSimple(War3ID.fromString("ekee"), 1, 50, 0, 0);
		// The launch applies its damage before the next line: 20 less 12 leaves 8, so life falls
		// from 400 to 392.
		attacker.getCurrentAttacks().get(0).launch(game, attacker, target, 20, CBehaviorAttackListener.DO_NOTHING);
		assertEquals(400 - 8, target.getLife(), 0);
		// 10 less 12 would go below the minimum of 3, so 3 is taken.
		attacker.getCurrentAttacks().get(0).launch(game, attacker, target, 10, CBehaviorAttackListener.DO_NOTHING);
		assertEquals(392 - 3, target.getLife(), 0);
		// Ranged attacks and spells are not reduced here.
		target.damage(game, attacker, new CAttackDamageFlags(true), CAttackType.NORMAL, CDamageType.NORMAL, null, 20);
		target.damage(game, attacker, new CSpellDamageFlags(), CAttackType.MAGIC, CDamageType.MAGIC, null, 20);
		// Both 20-point hits pass unchanged: 389 less 40.
		assertEquals(389 - 40, target.getLife(), 0);
	}
}
