package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

public class CUnitDamageTest {
	private static Element row(final DataTable table, final String id, final String... fields) {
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
		row(units, "hfoo", "HP", "1000", "def", "5", "defType", "medium");
		row(units, "hpea", "HP", "1000", "def", "-2", "defType", "large");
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
		assertEquals("[unit 75, player true]", fired.toString());
	}
}
